/*
 * Gradle task that merges the delivered feature, if any, into the release branch through the
 * integrator continuous-integration action. It reads no project properties.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

/** Integrates the delivered feature branch into the release branch. */
class ContinuousIntegrateFeatureTask extends BaseWorkflowTask {

    /**
     * This is the same task name that IntegrateFeatureTask declares.
     */
    static final NAME = 'integrateFeature'

    ContinuousIntegrateFeatureTask() {
        description = 'Integrates the currently delivered feature, if any, into the release branch.'
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // Only the extension and repository are passed, so the action must locate the delivered
        // feature itself.
        IntegratorActions.newContinuousIntegrateFeatureAction( ext, git )
    }
}
