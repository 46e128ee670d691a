/*
 * Gradle task that builds the developer action to bring every workflow branch in line with the
 * central repository, using only the plugin extension and Git repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask

class SyncWithCentralTask extends BaseWorkflowTask {

    static final NAME = 'syncWithCentral'

    SyncWithCentralTask() {
        description =
            'Synchronizes all workflow-relevant branches in the local repository with the central repository.'
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // No project properties are read, so no usage text is added to the description.
        DeveloperActions.newSyncWithCentralAction( ext, git )
    }
}
