/*
 * Maintenance variant of the status task: it reads the maintained version from a project property
 * and passes it, with the extension and Git repository, to IntegratorActions. The Runnable it
 * returns is what BaseWorkflowTask receives from makeDelegate.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class ShowMaintenanceIntegrationStatusTask extends BaseWorkflowTask {
	static final NAME = 'showMaintenanceIntegrationStatus'
	private static final TASK_PARAMS = [TaskParameters.MAINTAINED_VERSION]

	ShowMaintenanceIntegrationStatusTask() {
		description =	'Displays whether there is a maintenance feature currently delivered for integration. ' + usage(TASK_PARAMS)
	}

	@Override
	protected Runnable makeDelegate(PluginExt ext, GitRepo git) {
		// TASK_PARAMS[0] is MAINTAINED_VERSION, and its id names the project property whose value
		// goes straight to the action factory.
		def maintainedVersion = ProjectUtil.getProperty project, TASK_PARAMS[0].id
		IntegratorActions.newShowMaintenanceIntegrationStatusAction ext, git, maintainedVersion
	}
}
