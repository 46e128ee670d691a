/*
 * Maintenance counterpart of the preparation task: it reads the maintained version from a project
 * property and passes it, with the extension and Git repository, to IntegratorActions to build the
 * action. Its description refers to IntegrateMaintenanceFeatureTask through that class's NAME
 * constant.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class PrepareMaintenanceFeatureIntegrationTask extends BaseWorkflowTask {
	static final NAME = 'prepareMaintenanceFeatureIntegration'
	/**
	 * Index 0 of this list supplies the property id read in makeDelegate.
	 */
	private static final TASK_PARAMS = [TaskParameters.MAINTAINED_VERSION]

	PrepareMaintenanceFeatureIntegrationTask() {
		description =	"Guarantees success of '${IntegrateMaintenanceFeatureTask.NAME}'. " + usage(TASK_PARAMS)
	}

	@Override
	protected Runnable makeDelegate(PluginExt ext, GitRepo git) {
		def maintainedVersion = ProjectUtil.getProperty project, TASK_PARAMS[0].id
		IntegratorActions.newPrepareMaintenanceFeatureIntegrationAction ext, git, maintainedVersion
	}
}
