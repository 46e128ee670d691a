/*
 * Gradle task that bumps the version file and tags a new version on a maintenance branch. It reads
 * the maintained version and the version type from project properties and hands both to the
 * integrator action.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class CreateNewMaintenanceVersionTask extends BaseWorkflowTask {

    static final NAME = 'createNewMaintenanceVersion'

    /**
     * The order is relied on: makeDelegate takes the version at index 0 and the version type at
     * index 1. Both entries also appear in the usage text.
     */
    private static final TASK_PARAMS = [ TaskParameters.MAINTAINED_VERSION, TaskParameters.VERSION_TYPE ]

    CreateNewMaintenanceVersionTask() {
        description = 'Updates the version file and applies the version tag on the maintenance branch. ' +
            usage( TASK_PARAMS )
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // Both values are looked up on the project at delegate-building time. The action receives
        // them in list order.
        def maintainedVersion = ProjectUtil.getProperty( project, TASK_PARAMS[ 0 ].id )
        def versionType       = ProjectUtil.getProperty( project, TASK_PARAMS[ 1 ].id )
        IntegratorActions.newCreateNewMaintenanceVersionAction( ext, git, maintainedVersion, versionType)
    }
}
