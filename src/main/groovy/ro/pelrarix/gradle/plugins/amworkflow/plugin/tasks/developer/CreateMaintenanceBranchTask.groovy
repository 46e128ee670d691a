/*
 * Gradle task that reads a maintained version from project properties and passes it, with the
 * plugin extension and Git repository, to DeveloperActions, returning the resulting
 * maintenance-branch Runnable.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.developer.DeveloperActions
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.BaseWorkflowTask
import ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks.TaskParameters
import ro.pelrarix.gradle.plugins.amworkflow.util.ProjectUtil

class CreateMaintenanceBranchTask extends BaseWorkflowTask {
    static final def NAME = "createMaintenanceBranch"
    /**
     * Shared by the description's usage text and the property lookup; makeDelegate reads index 0
     * as the version, so reordering this list changes what is read.
     */
    private static final def TASK_PARAMS = [TaskParameters.MAINTAINED_VERSION]

    CreateMaintenanceBranchTask(){
        description = "Creates a maintenance branch in the local and central repos. " + usage(TASK_PARAMS)
    }

    protected Runnable makeDelegate(PluginExt ext, GitRepo git){
        def version = ProjectUtil.getProperty(project, TASK_PARAMS[0].id)
        DeveloperActions.newCreateMaintenanceBranchAction(ext, git, version)
    }
}
