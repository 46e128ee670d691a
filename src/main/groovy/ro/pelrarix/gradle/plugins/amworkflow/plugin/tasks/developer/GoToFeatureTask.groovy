/*
 * Gradle task that reads a feature name from project properties and returns the DeveloperActions
 * Runnable for checking out that feature branch, using the plugin extension and Git repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class GoToFeatureTask extends BaseWorkflowTask {

    static final def NAME = "goToFeature"
    /**
     * This single parameter is read at index 0 in makeDelegate and is also listed in the usage
     * text appended to the description.
     */
    private static final def TASK_PARAMS = [TaskParameters.FEATURE_NAME]

    GoToFeatureTask(){
        description = "Checks out an existing feature branch. The branch must exist in the central repo. " + usage(TASK_PARAMS)
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        def featureName = ProjectUtil.getProperty(project, TASK_PARAMS[0].id)
        DeveloperActions.newGoToFeatureAction ext, git, featureName
    }
}
