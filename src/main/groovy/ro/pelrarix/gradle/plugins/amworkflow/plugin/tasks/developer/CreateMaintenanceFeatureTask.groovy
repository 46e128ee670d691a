/*
 * Gradle task that reads a maintained version and a feature name from project properties and
 * returns the maintenance-feature Runnable built by DeveloperActions; the constructor lists both
 * parameters in the help text.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class CreateMaintenanceFeatureTask extends BaseWorkflowTask {

    static final def NAME = "createMaintenanceFeature"
    private static final def TASK_PARAMS = [TaskParameters.MAINTAINED_VERSION, TaskParameters.FEATURE_NAME]

    CreateMaintenanceFeatureTask(){
        description = "Creates a maintenance feature branch in the local and central repos, and checks it out. " + usage(TASK_PARAMS)
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        // Entries are picked by index, with 1 as the feature name and 0 as the version, because
        // the factory below takes the name before the version, the reverse of the order in
        // TASK_PARAMS and the usage text.
        def featureName = ProjectUtil.getProperty(project, TASK_PARAMS[1].id)
        def version = ProjectUtil.getProperty(project, TASK_PARAMS[0].id)
        DeveloperActions.newCreateMaintenanceFeatureAction ext, git, featureName, version
    }
}
