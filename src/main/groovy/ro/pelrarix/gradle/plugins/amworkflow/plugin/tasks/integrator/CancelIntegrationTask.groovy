/*
 * Gradle task that rejects the feature currently delivered for integration. It builds the
 * integrator cancel action from the plugin extension and Git repository and needs no project
 * properties.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

class CancelIntegrationTask extends BaseWorkflowTask {

    static final NAME = 'cancelIntegration'

    CancelIntegrationTask() {
        description = 'Rejects the feature currently delivered for integration, if any. ' +
            'The developer will have to deliver it again.'
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // The description says the cancel applies only if a delivery exists.
        IntegratorActions.newCancelIntegrationAction( ext, git )
    }
}
