/*
 * Provides a template run for developer actions. It records the current branch, checks out the
 * release branch, refuses to go on if central holds pseudo-feature branches, and then hands off to
 * runDeveloperAction. If anything inside the try throws, it tries to return to the recorded branch
 * and rethrows the same exception.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import groovy.transform.PackageScope

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

@PackageScope
abstract class AbstractDeveloperAction extends BaseAction {

    private String initialBranch

    AbstractDeveloperAction(Configuration conf, GitRepo git) {
        super(conf, git)
    }

    @Override
    void run() {
        initialBranch = git.currentBranch()

        // This is outside the try, so a failure while checking out the release branch does not
        // trigger the return to the initial branch.
        checkOutReleaseBranch()

        try {
            centralMustNotHavePseudoFeatureBranches()

            runDeveloperAction()
        } catch (Exception e) {
            // go back to the branch that was checked out before the action started
            checkOutInitialBranch()

            throw e
        }
    }

    protected abstract void runDeveloperAction()

    private void checkOutReleaseBranch() {
        checkOutBranch(conf.releaseBranch)
    }

    private void centralMustNotHavePseudoFeatureBranches() {
        final def remotePrefix = conf.centralGitRepository + '/'
        final def remainingRemoteBranches = git.remoteTrackingCentralBranches()
        final def centralPseudoFeatureBranches = remainingRemoteBranches.findAll { remoteBranch ->
            final def branch = remoteBranch[remotePrefix.size()..-1]
            conf.isPseudoFeatureBranch(branch)
        }.collect { remoteBranch ->
            remoteBranch[remotePrefix.size()..-1]
        }
        if (centralPseudoFeatureBranches) {
            throw new GradleException("Illegal pseudo-feature branches found on central: ${centralPseudoFeatureBranches}!")
        }
    }

    private void checkOutInitialBranch() {
        // Skipped when no branch was recorded (null or empty) or when it is already checked out.
        if (initialBranch && initialBranch != git.currentBranch()) {
            String initial = initialBranch
            // Restores only if a local branch of that name still exists, matched ignoring case.
            if (git.localBranches().any { it.equalsIgnoreCase(initial) }) {
                git.checkoutBranch(initialBranch)
            }
        }
    }
}
