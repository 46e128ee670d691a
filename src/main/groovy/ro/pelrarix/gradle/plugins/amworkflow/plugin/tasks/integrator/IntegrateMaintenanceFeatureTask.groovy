/*
 * Gradle task that hands integration of a maintenance feature to an action built by
 * IntegratorActions, passing the plugin extension, the Git repository and the maintained version
 * read from a project property. The task itself only sets its description and builds that action
 * as a Runnable for BaseWorkflowTask.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class IntegrateMaintenanceFeatureTask extends BaseWorkflowTask {
	static final NAME = 'integrateMaintenanceFeature'
	/**
	 * A one-element list, so the same parameter feeds both the usage text in the description and
	 * the property lookup at index 0.
	 */
	private static final TASK_PARAMS = [TaskParameters.MAINTAINED_VERSION]

	IntegrateMaintenanceFeatureTask() {
		description = 'Integrates the currently delivered maintenance feature, if any, into the maintenance branch. ' + usage(TASK_PARAMS)
	}

	@Override
	protected Runnable makeDelegate(PluginExt ext, GitRepo git) {
		def maintainedVersion = ProjectUtil.getProperty project, TASK_PARAMS[0].id
		IntegratorActions.newIntegrateMaintenanceFeatureAction ext, git, maintainedVersion
	}
}
