/*
 * Gradle task that reads a feature name from project properties and returns the Runnable
 * DeveloperActions builds to discard that feature branch, given the plugin extension and Git
 * repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class DiscardFeatureTask extends BaseWorkflowTask {

    static final def NAME = "discardFeature"
    private static final def TASK_PARAMS = [TaskParameters.FEATURE_NAME]

    DiscardFeatureTask(){
        description = "Removes a feature branch from the local and central repos. " + usage(TASK_PARAMS)
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        // Reads index 0 of TASK_PARAMS, the same list that feeds the usage text, so the documented
        // parameter and the looked-up one stay in step.
        def featureName = ProjectUtil.getProperty(project, TASK_PARAMS[0].id)
        DeveloperActions.newDiscardFeatureAction ext, git, featureName
    }
}
