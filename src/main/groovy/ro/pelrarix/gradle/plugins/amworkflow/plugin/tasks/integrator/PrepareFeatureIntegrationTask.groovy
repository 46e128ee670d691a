/*
 * Gradle task, without parameters of its own, that builds the feature-integration preparation
 * action from the plugin extension and Git repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.WorkflowType
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

class PrepareFeatureIntegrationTask extends BaseWorkflowTask {
	static final NAME = 'prepareFeatureIntegration'

	PrepareFeatureIntegrationTask() {
		// The description names the continuous task for CONTINUOUS; any other value names
		// IntegrateFeatureTask.
		def dependantTask = (PluginExt.workflowTypeOf(project) == WorkflowType.CONTINUOUS)
		? ContinuousIntegrateFeatureTask.NAME : IntegrateFeatureTask.NAME
		description =	"Guarantees success of '$dependantTask'."
	}

	@Override
	protected Runnable makeDelegate(PluginExt ext, GitRepo git) {
		IntegratorActions.newPrepareFeatureIntegrationAction ext, git
	}
}
