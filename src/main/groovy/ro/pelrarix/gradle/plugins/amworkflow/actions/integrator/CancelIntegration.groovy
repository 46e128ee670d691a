/*
 * Cancels a pending release integration by deleting the pre-release branch locally and on central,
 * after refreshing remote state and confirming that central actually holds that branch.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

/**
 * A {@linkplain BaseAction base action} for cancelling release integrations.
 */
class CancelIntegration extends BaseAction {

    CancelIntegration(
            Configuration conf,
            GitRepo git) {
        super(conf, git)
    }

    @Override
    void run() {
        // Fetching with prune first makes the central-branch check below reflect central's current
        // branches rather than stale tracking refs.
        fetchFromCentralAndPrune()
        if (!git.isCentralBranch(conf.preReleaseBranch)) {
            throw new GradleException('No features delivered for release found in the central repository!')
        }
        deletePreReleaseBranch()
    }

    private void deletePreReleaseBranch() {
        def preRelease = conf.preReleaseBranch
        if (git.isLocalBranch(preRelease)) {
            // Git cannot delete the checked-out branch, so the user is moved to the release branch
            // first. That requires the release branch to exist remotely and the working copy to
            // hold no changes.
            if (git.currentBranch() == preRelease) {
                mustHaveRemoteReleaseBranch()
                repoMustNotHaveChangesOnPreReleaseBranch()
                checkOutBranch conf.releaseBranch
            }
            git.removeBranch preRelease
        }
        git.removeBranchOnCentral preRelease
    }

    private void repoMustNotHaveChangesOnPreReleaseBranch() {
        if (git.changes()) {
            throw new GradleException(
                    'Cannot cancel integration because you are on the pre-release branch ' +
                            'and there are changes!')
        }
    }
}
