/*
 * Gradle task that reads a maintained version and a feature name from project properties and
 * returns the Runnable DeveloperActions builds to discard that maintenance feature branch.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class DiscardMaintenanceFeatureTask extends BaseWorkflowTask {

    static final def NAME = "discardMaintenanceFeature"
    private static final def TASK_PARAMS = [TaskParameters.MAINTAINED_VERSION, TaskParameters.FEATURE_NAME]

    DiscardMaintenanceFeatureTask(){
        description = "Removes a maintenance feature branch from the local and central repos. " + usage(TASK_PARAMS)
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        // Entries are picked by index, with 1 as the feature name and 0 as the version, matching
        // the factory's argument order of name then version rather than the list order used in the
        // usage text.
        def featureName = ProjectUtil.getProperty(project, TASK_PARAMS[1].id)
        def version = ProjectUtil.getProperty(project, TASK_PARAMS[0].id)
        DeveloperActions.newDiscardMaintenanceFeatureAction ext, git, featureName, version
    }
}
