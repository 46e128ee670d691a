/*
 * Gradle task that merges the delivered feature, if any, into the main branch by building the
 * integrator action from the extension and Git repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

class IntegrateFeatureTask extends BaseWorkflowTask {

    /**
     * ContinuousIntegrateFeatureTask uses this same name.
     */
    static final NAME = 'integrateFeature'

    IntegrateFeatureTask() {
        description = 'Integrates the currently delivered feature, if any, into the main branch.'
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // No project properties are read.
        IntegratorActions.newIntegrateFeatureAction( ext, git )
    }
}
