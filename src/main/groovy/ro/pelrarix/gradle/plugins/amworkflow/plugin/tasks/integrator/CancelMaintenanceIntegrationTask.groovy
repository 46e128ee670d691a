/*
 * Gradle task that rejects the maintenance feature currently delivered for one maintained version.
 * It reads that version from a project property and passes it to the integrator cancel action,
 * which it returns as the delegate Runnable.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class CancelMaintenanceIntegrationTask extends BaseWorkflowTask {

    static final NAME = 'cancelMaintenanceIntegration'

    /**
     * This single entry drives both the usage text in the description and the property lookup in
     * makeDelegate.
     */
    private static final TASK_PARAMS = [ TaskParameters.MAINTAINED_VERSION ]

    CancelMaintenanceIntegrationTask() {
        description = 'Rejects the maintenance feature currently delivered for integration, if any. ' +
            'The developer will have to deliver it again. ' +
            usage( TASK_PARAMS )
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // The property is read when the delegate is built, and the value goes to the action as
        // read here.
        def maintainedVersion = ProjectUtil.getProperty( project, TASK_PARAMS[ 0 ].id )
        IntegratorActions.newCancelMaintenanceIntegrationAction( ext, git, maintainedVersion)
    }
}
