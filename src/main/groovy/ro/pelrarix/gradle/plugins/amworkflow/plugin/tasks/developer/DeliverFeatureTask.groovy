/*
 * Gradle task with no parameters that returns the delivery Runnable from DeveloperActions; only
 * its help text depends on the configured workflow type.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.WorkflowType
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

class DeliverFeatureTask extends BaseWorkflowTask {

    static final def NAME = "deliverFeature"

    DeliverFeatureTask(){
        // The workflow type is compared as the enum, so a CONTINUOUS project gets text naming only
        // feature branches, and any other value gets text that adds maintenance feature branches.
        description = PluginExt.workflowTypeOf(project) == WorkflowType.CONTINUOUS ? "Delivers the currently checked out feature branch for integration." : "Delivers the currently checked out feature branch or maintenance feature branch for integration."
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        DeveloperActions.newDeliverFeatureAction ext, git
    }
}
