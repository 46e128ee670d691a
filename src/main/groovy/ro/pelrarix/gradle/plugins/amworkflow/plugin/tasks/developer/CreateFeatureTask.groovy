/*
 * Gradle task that reads a feature name from project properties and returns the feature-creation
 * Runnable built by DeveloperActions from it, the plugin extension and the Git repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class CreateFeatureTask extends BaseWorkflowTask {

    static final def NAME = "createFeature"
    /**
     * Drives both the usage text in the description and the lookup in makeDelegate, so index 0
     * must stay the feature-name parameter.
     */
    private static final def TASK_PARAMS = [TaskParameters.FEATURE_NAME]

    CreateFeatureTask(){
        description = "Creates a feature branch in the local and central repos, and checks it out. " + usage(TASK_PARAMS)
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        def featureName = ProjectUtil.getProperty(project, TASK_PARAMS[0].id)
        DeveloperActions.newCreateFeatureAction ext, git, featureName
    }

}
