/*
 * Shared groundwork for workflow actions that run as Runnables against a git repository and a
 * configuration, both supplied through the constructor. Subclasses call the protected final
 * helpers. One checks out a branch that tracks the same-named branch on the central remote. One
 * fetches with prune and reports which remote-tracking branches vanished. Two guards throw a
 * GradleException when the release branch is missing on central or the working copy has changes.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

abstract class BaseAction implements Runnable {

    protected final Configuration conf
    protected final GitRepo git

    BaseAction(Configuration conf, GitRepo git) {
        this.conf = conf
        this.git = git
    }

    protected void checkOutBranch(String branchName) {
        // The remote name is built as "<centralGitRepository>/<branch>", so remote "origin" and
        // branch "develop" give "origin/develop".
        def remoteBranchName = "${conf.centralGitRepository}/${branchName}"

        if (git.isLocalBranch(branchName)) {
            if (! git.isLocalBranchTrackingRemoteBranch(branchName, remoteBranchName)) {
                // A mismatched upstream only prints a warning, and the checkout below still goes
                // ahead.
                println "WARNING: Branch '${branchName}' exists but doesn't track '${remoteBranchName}'!"
            }
        } else {
            git.createLocalBranchTrackingRemote(branchName, remoteBranchName)
        }

        git.checkoutBranch(branchName)
    }

    protected final void fetchFromCentralAndPrune() {
        final def initialRemoteBranches = git.remoteTrackingCentralBranches()

        git.fetchAllBranchesAndPrune()

        final def remoteBranchesAfterPrune = git.remoteTrackingCentralBranches()

        // The collection difference keeps only what vanished, so [origin/a, origin/b] minus
        // [origin/a] leaves [origin/b].
        final def removedRemoteBranches = initialRemoteBranches - remoteBranchesAfterPrune

        if (removedRemoteBranches) {
            if (removedRemoteBranches.size() == 1) {
                println 'Pruned remote-tracking branch:'
            } else {
                println 'Pruned remote-tracking branches:'
            }
            removedRemoteBranches.each { println "  ${it}" }
        }
    }

    protected final void mustHaveRemoteReleaseBranch() {
        if (! git.isCentralBranch(conf.releaseBranch)) {
            throw new GradleException("Branch '${conf.releaseBranch}' not found in central repository!")
        }
    }

    protected final void repoMustNotHaveChanges() {
        if (git.changes()) {
            throw new GradleException('Cannot perform task while repo has changes!')
        }
    }
}
