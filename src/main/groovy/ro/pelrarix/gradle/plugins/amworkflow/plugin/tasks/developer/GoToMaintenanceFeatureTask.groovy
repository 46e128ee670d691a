/*
 * Gradle task that checks out an existing maintenance feature branch. It reads the maintained
 * version and the feature name from project properties and passes both to a developer action,
 * which it returns as the Runnable delegate for the base task.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class GoToMaintenanceFeatureTask extends BaseWorkflowTask {

    static final NAME = 'goToMaintenanceFeature'

    /**
     * makeDelegate reads this list by position, so index 0 must stay the version and index 1 the
     * feature name; the same list feeds usage for the description.
     */
    private static final TASK_PARAMS = [
            TaskParameters.MAINTAINED_VERSION,
            TaskParameters.FEATURE_NAME
    ]

    GoToMaintenanceFeatureTask() {
        description = 'Checks out an existing maintenance feature branch. The branch must exist in the central repo. ' +
            usage( TASK_PARAMS )
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        def featureName = ProjectUtil.getProperty( project, TASK_PARAMS[ 1 ].id )
        def version     = ProjectUtil.getProperty( project, TASK_PARAMS[ 0 ].id )
        // The action takes the feature name before the version, the reverse of the list order.
        DeveloperActions.newGoToMaintenanceFeatureAction( ext, git, featureName, version )
    }
}
