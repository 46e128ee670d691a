/*
 * Gradle task that updates the version file and tags a new version on the main branch. It reads
 * only the version type from a project property and passes it to the integrator action.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.integrator.IntegratorActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class CreateNewVersionTask extends BaseWorkflowTask {

    static final NAME = 'createNewVersion'

    /**
     * With one entry, index 0 is the version type used in makeDelegate and the sole parameter
     * shown by usage.
     */
    private static final TASK_PARAMS = [ TaskParameters.VERSION_TYPE ]

    CreateNewVersionTask() {
        description = 'Updates the version file and applies the version tag on the main branch. ' +
            usage( TASK_PARAMS )
    }

    @Override
    protected Runnable makeDelegate( PluginExt ext, GitRepo git ) {
        // The value is passed to the action as read, with no checks here.
        def versionType = ProjectUtil.getProperty( project, TASK_PARAMS[ 0 ].id )
        IntegratorActions.newCreateNewVersionAction( ext, git, versionType)
    }
}
