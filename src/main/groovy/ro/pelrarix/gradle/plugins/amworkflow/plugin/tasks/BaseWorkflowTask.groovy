/*
 * Base for Gradle tasks that validate and read the plugin extension, open a Git repository on the
 * project directory, and pass both to a Runnable that the subclass builds. The repository's
 * central URL and credentials come from the settings block that matches the workflow type. The
 * repository is closed even when the delegate throws.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.git.GrGitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.WorkflowType

abstract class BaseWorkflowTask extends DefaultTask {

    @TaskAction
    def baseTaskAction() {
        PluginExt.validate(project)
        PluginExt ext = PluginExt.extensionOf(project)

        GitRepo git = makeGitRepo(ext)
        // The finally block releases the repository whether run() completes or throws.
        try {
            makeDelegate(ext, git).run()
        } finally {
            git.close()
        }
    }

    private GitRepo makeGitRepo(final PluginExt ext) {
        String central, username, password
        // Cases compare strings, so workflowType must equal a constant's toString exactly; any
        // other value reaches assert false.
        switch (ext.root.workflowType) {
            case WorkflowType.VERSIONED.toString():
                central = ext.versioned.centralGitRepository
                username = ext.versioned.gitUsername
                password = ext.versioned.gitPassword
                break
            case WorkflowType.CONTINUOUS.toString():
                central = ext.continuous.centralGitRepository
                username = ext.continuous.gitUsername
                password = ext.continuous.gitPassword
                break
            default:
                assert false
        }
        // Credentials are passed only when both are non-null and non-empty by Groovy truth;
        // otherwise the repository opens without them.
        username && password ? GrGitRepo.open(project.projectDir.canonicalPath, central, username, password) : GrGitRepo.open(project.projectDir.canonicalPath, central)
    }

    abstract protected Runnable makeDelegate(final PluginExt ext, final GitRepo git)

    /**
     * Each param needs a usage entry; with FEATURE_NAME alone the result is a newline, a tab, then
     * "Usage: <task name> -PfeatureName=<myFeature>".
     */
    protected String usage(final Iterable params) {
        Iterable usages = params.collect { it.usage }
        return "\n\tUsage: $name ${usages.join(' ')}"
    }
}
