/*
 * Gradle task that reports integration status through an action built by IntegratorActions from
 * the plugin extension and Git repository. It takes no project parameters, so no usage text is
 * added to its description.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

class ShowIntegrationStatusTask extends BaseWorkflowTask {
	static final NAME = 'showIntegrationStatus'

	ShowIntegrationStatusTask() {
		description =	'Displays whether there is a feature currently delivered for integration.'
	}

	@Override
	protected Runnable makeDelegate(PluginExt ext, GitRepo git) {
		IntegratorActions.newShowIntegrationStatusAction ext, git
	}
}
