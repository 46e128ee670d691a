/*
 * Adds a Gradle plugin that gives a project a set of workflow tasks which differ by role and by
 * workflow type. At apply time it creates a root 'amworkflow' extension with 'continuous' and
 * 'versioned' child extensions. Tasks are registered only after the project has been evaluated.
 * The role comes from a project property: the integrator value selects integrator tasks, no
 * property selects developer tasks, and any other value fails the build. Within each role,
 * PluginExt.workflowTypeOf picks the continuous or versioned task set, and most tasks depend by
 * name on a sync or prepare task so Gradle runs that one first.
 */
package ro.pelrarix.gradle.plugins.amworkflow

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.ContinuousExtension
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.RootExtension
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.VersionedExtension
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.WorkflowType
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.CreateFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.CreateMaintenanceBranchTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.CreateMaintenanceFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.DeliverFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.DiscardFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.DiscardMaintenanceFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.GoToFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.GoToMaintenanceFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer.SyncWithCentralTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.CancelIntegrationTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.CancelMaintenanceIntegrationTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.ContinuousIntegrateFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.CreateNewMaintenanceVersionTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.CreateNewVersionTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.IntegrateFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.IntegrateMaintenanceFeatureTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.PrepareFeatureIntegrationTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.PrepareMaintenanceFeatureIntegrationTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.ShowIntegrationStatusTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator.ShowMaintenanceIntegrationStatusTask

class WorkflowPlugin implements Plugin<Project> {

	private static final String ROOT_EXTENSION = 'amworkflow'
	private static final String CONTINUOUS_EXTENSION = 'continuous'
	private static final String VERSIONED_EXTENSION = 'versioned'

	private static final String TASK_GROUP_INTEGRATOR = 'Integrator Workflow'
	private static final String TASK_GROUP_CONTINUOUS = 'Continuous Workflow'
	private static final String TASK_GROUP_VERSIONED = 'Versioned Workflow'

	/**
	 * The property name and the only accepted role value both come from TaskParameters.ROLE, so
	 * the build and the tasks use the same key.
	 */
	private static final String PROPERTY_ROLE = TaskParameters.ROLE.id
	private static final String ROLE_INTEGRATOR = TaskParameters.ROLE.value

	void apply(Project project) {
		createExtensions(project)

		// Deferred because the workflow type decides which tasks exist, and the build script fills
		// in the extensions only while it is being evaluated; registering tasks in apply would run
		// before that configuration is complete.
		project.afterEvaluate {
			addTasks(project)
		}
	}

	private void createExtensions(Project project) {
		project.extensions.create(ROOT_EXTENSION, RootExtension)
		// The child extensions hang off the root extension object, which Gradle makes
		// extension-aware when it is created through extensions.create. This is what lets a build
		// script nest 'continuous { }' and 'versioned { }' inside 'amworkflow { }'.
		project."${ROOT_EXTENSION}".extensions.create(CONTINUOUS_EXTENSION, ContinuousExtension)
		project."${ROOT_EXTENSION}".extensions.create(VERSIONED_EXTENSION, VersionedExtension)
	}

	private void addTasks(Project project) {

		// A missing property is the developer case. A present property must equal the integrator
		// value exactly: a value in a different case, or any other role name, reaches the
		// exception below.
		if (project.hasProperty(PROPERTY_ROLE)) {
			def role = project.property(PROPERTY_ROLE)

			if (role == ROLE_INTEGRATOR) {
				addIntegratorTasks(project)
			}
			else {
				// Thrown during configuration, so no task of this build runs when the role is
				// unknown.
				throw new GradleException("Unknown role: '${role}'")
			}
		}

		else {
			// If no role specified, it defaults to 'developer'
			addDeveloperTasks(project)
		}
	}

	private void addIntegratorTasks(Project project) {

		// --- Common stuff ---

		project.task(
				type : PrepareFeatureIntegrationTask,
				group : TASK_GROUP_INTEGRATOR,
				PrepareFeatureIntegrationTask.NAME)

		project.task(
				type : CancelIntegrationTask,
				group : TASK_GROUP_INTEGRATOR,
				CancelIntegrationTask.NAME)

		project.task(
				type : ShowIntegrationStatusTask,
				group : TASK_GROUP_INTEGRATOR,
				ShowIntegrationStatusTask.NAME)


		// --- Specific stuff ---

		def wt = PluginExt.workflowTypeOf(project)
		// The common integrator tasks above are registered for every workflow type. Only one
		// branch runs, so no task name is registered twice.
		switch (wt) {

			case WorkflowType.CONTINUOUS:
				// The continuous workflow registers its own task class under
				// IntegrateFeatureTask.NAME. The integrate command therefore has the same name in
				// both workflows while the behaviour differs.
				project.task(
						type : ContinuousIntegrateFeatureTask,
						group : TASK_GROUP_INTEGRATOR,
						dependsOn : [PrepareFeatureIntegrationTask.NAME],
						IntegrateFeatureTask.NAME)
				break

			case WorkflowType.VERSIONED:
				project.task(
						type : IntegrateFeatureTask,
						group : TASK_GROUP_INTEGRATOR,
						dependsOn : [PrepareFeatureIntegrationTask.NAME],
						IntegrateFeatureTask.NAME)

				// Version creation and the whole maintenance integration set exist only in the
				// versioned workflow.
				project.task(
						type : CreateNewVersionTask,
						group : TASK_GROUP_INTEGRATOR,
						CreateNewVersionTask.NAME)

				project.task(
						type : CreateNewMaintenanceVersionTask,
						group : TASK_GROUP_INTEGRATOR,
						CreateNewMaintenanceVersionTask.NAME)

				project.task(
						type : PrepareMaintenanceFeatureIntegrationTask,
						group : TASK_GROUP_INTEGRATOR,
						PrepareMaintenanceFeatureIntegrationTask.NAME)

				// This task depends on the maintenance prepare task, not the feature prepare task,
				// so the two integration paths stay separate.
				project.task(
						type : IntegrateMaintenanceFeatureTask,
						group : TASK_GROUP_INTEGRATOR,
						dependsOn : [PrepareMaintenanceFeatureIntegrationTask.NAME],
						IntegrateMaintenanceFeatureTask.NAME)

				project.task(
						type : CancelMaintenanceIntegrationTask,
						group : TASK_GROUP_INTEGRATOR,
						CancelMaintenanceIntegrationTask.NAME)

				project.task(
						type : ShowMaintenanceIntegrationStatusTask,
						group : TASK_GROUP_INTEGRATOR,
						ShowMaintenanceIntegrationStatusTask.NAME)
				break

			// Groovy asserts are always on, so an unexpected or null workflow type stops the build
			// with an assertion error instead of leaving the integrator with no type-specific
			// tasks.
			default:
				assert(false)
		}
	}

	private void addDeveloperTasks(Project project) {

		// --- Specific stuff ---

		def wt = PluginExt.workflowTypeOf(project)
		switch (wt) {

			// Every developer task except the sync itself depends on SyncWithCentralTask. As a
			// result, creating, switching to, delivering or discarding a feature always syncs
			// first.
			case WorkflowType.CONTINUOUS:
				// common tasks
				project.task(
						type : SyncWithCentralTask,
						group : TASK_GROUP_CONTINUOUS,
						SyncWithCentralTask.NAME)
				project.task(
						type : CreateFeatureTask,
						group : TASK_GROUP_CONTINUOUS,
						dependsOn : [SyncWithCentralTask.NAME],
						CreateFeatureTask.NAME)
				project.task(
						type : GoToFeatureTask,
						group : TASK_GROUP_CONTINUOUS,
						dependsOn : [SyncWithCentralTask.NAME],
						GoToFeatureTask.NAME)
				project.task(
						type : DeliverFeatureTask,
						group : TASK_GROUP_CONTINUOUS,
						dependsOn : [SyncWithCentralTask.NAME],
						DeliverFeatureTask.NAME)
				project.task(
						type : DiscardFeatureTask,
						group : TASK_GROUP_CONTINUOUS,
						dependsOn : [SyncWithCentralTask.NAME],
						DiscardFeatureTask.NAME)
				break


			// These are the same five developer tasks as the continuous branch, only placed in a
			// different group, so 'gradle tasks' lists them under the versioned heading.
			case WorkflowType.VERSIONED:
				// versioned tasks
				project.task(
						type : SyncWithCentralTask,
						group : TASK_GROUP_VERSIONED,
						SyncWithCentralTask.NAME)
				project.task(
						type : CreateFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						CreateFeatureTask.NAME)
				project.task(
						type : GoToFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						GoToFeatureTask.NAME)
				project.task(
						type : DeliverFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						DeliverFeatureTask.NAME)
				project.task(
						type : DiscardFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						DiscardFeatureTask.NAME)

				// maintenance tasks
				project.task(
						type : CreateMaintenanceBranchTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						CreateMaintenanceBranchTask.NAME)
				project.task(
						type : CreateMaintenanceFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						CreateMaintenanceFeatureTask.NAME)
				project.task(
						type : GoToMaintenanceFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						GoToMaintenanceFeatureTask.NAME)
				project.task(
						type : DiscardMaintenanceFeatureTask,
						group : TASK_GROUP_VERSIONED,
						dependsOn : [SyncWithCentralTask.NAME],
						DiscardMaintenanceFeatureTask.NAME)
				break

			// Same guard as in the integrator path: an unrecognised workflow type fails the build
			// here.
			default:
				assert(false)
		}
	}
}
