/*
 * Integrator-side step that brings the local release and pre-release branches up to their central
 * counterparts by fast-forward only, then checks that pre-release holds commits beyond release.
 * run stores the branch checked out at the start in initialBranch so that both failure paths can
 * return to it. A failure before pre-release is checked out only restores that branch and
 * rethrows. A failure while syncing or comparing pre-release also deletes pre-release locally and
 * centrally through cancelIntegration, then rethrows with a redelivery notice. Release is synced
 * first, so the ahead check compares against the current central release tip.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

/**
 * Prepares the integration of a delivered feature:
 * 1. the release branch is fast-forwarded to its counterpart in the central repository.
 *
 * 2. the pre-release branch must exist in the central repository, otherwise no feature was delivered.
 *
 * 3. the pre-release branch is fast-forwarded to its counterpart in the central repository and must be
 *    ahead of the release branch; if not, the pre-release branch is removed locally and centrally.
 *
 * On failure the branch that was checked out initially is restored.
 */
class PrepareFeatureIntegration extends BaseAction {

    /**
     * Null until run records it; while it is unset, checkOutInitialBranch does nothing.
     */
    private String initialBranch

    PrepareFeatureIntegration(Configuration conf, GitRepo git) {
        super(conf, git)
    }

    @Override
    void run() {
        repoMustNotHaveChanges()

        fetchFromCentralAndPrune()

        // Recorded before any checkout, so it names the branch the user was on when the task
        // started.
        initialBranch = git.currentBranch()

        mustHaveRemoteReleaseBranch()
        checkOutReleaseBranch()
        try {
            syncReleaseBranchWithUpstream()
            mustHaveRemotePreReleaseBranch()
            checkOutPreReleaseBranch()
        } catch (Exception e) {
            checkOutInitialBranch()
            throw e
        }

        try {
            syncPreReleaseBranchWithUpstream()
            preReleaseBranchMustBeAheadOfReleaseBranch()
        } catch (Exception e) {
            cancelIntegration()
            checkOutInitialBranch()
            throw new GradleException(e.message
                    + '\n\n'
                    + 'Feature integration failed! The feature must be delivered again by the developer after these problems are solved.')
        }

    }

    private void checkOutInitialBranch() {
        // Skips the checkout when nothing was recorded or the user is already there, for example
        // when the task started on the release branch.
        if(initialBranch && git.currentBranch() != initialBranch){
            git.checkoutBranch(initialBranch)
        }
    }

    private void checkOutReleaseBranch() {
        checkOutBranch(conf.releaseBranch)
    }

    private void syncReleaseBranchWithUpstream() {
        syncBranchWithUpstream(conf.releaseBranch)
    }

    private void mustHaveRemotePreReleaseBranch() {
        if (!git.isCentralBranch(conf.preReleaseBranch)) throw new GradleException("No features delivered for release found in the central repository!")
    }

    private void checkOutPreReleaseBranch() {
        checkOutBranch(conf.preReleaseBranch)
    }

    private void syncPreReleaseBranchWithUpstream() {
        syncBranchWithUpstream(conf.preReleaseBranch)
    }

    /**
     * The target must already be checked out, because only the current branch can be
     * fast-forwarded.
     */
    private void syncBranchWithUpstream(def branchName) {
        assert git.currentBranch() == branchName

        def upstreamBranchName = "$conf.centralGitRepository/$branchName"
        // Trace: local at A, upstream at C built on A gives ANCESTOR and a fast-forward to C;
        // local commits not on upstream give DESCENDANT, and diverged histories give NONE; both of
        // those fail.
        def branchToUpstreamRelation = git.relation(git.commitIdOfBranch(branchName), git.commitIdOfRemoteBranch(upstreamBranchName))

        def throwException = false
        switch (branchToUpstreamRelation) {
            case GitRepo.Relation.SAME:
                break
            case GitRepo.Relation.ANCESTOR:
                git.fastForwardCurrentBranchTo(upstreamBranchName)
                break
            case GitRepo.Relation.NONE:
            case GitRepo.Relation.DESCENDANT:
                throwException = true
                break
            default:
                assert false
        }

        if (throwException) throw new GradleException("Branch '$branchName' cannot be sync-ed with its upstream, '$upstreamBranchName', by fast-forwarding!")

    }

    private void preReleaseBranchMustBeAheadOfReleaseBranch() {
        def preRelease = conf.preReleaseBranch
        def release = conf.releaseBranch
        def relation = git.relation(git.commitIdOfBranch(preRelease), git.commitIdOfBranch(release))

        def throwException = false
        // SAME is rejected as well: a pre-release tip equal to release carries no new feature.
        switch (relation) {
            case GitRepo.Relation.DESCENDANT:
                break
            case GitRepo.Relation.SAME:
            case GitRepo.Relation.ANCESTOR:
            case GitRepo.Relation.NONE:
                throwException = true
                break
            default:
                assert false
        }

        if (throwException) {
            throw new GradleException("Pre-release branch '$preRelease' is not ahead of the release branch '$release'!")
        }
    }

    /**
     * Release is checked out first because the local branch being deleted must not be the current
     * one.
     */
    private void cancelIntegration() {
        checkOutReleaseBranch()
        deletePreReleaseBranch()
    }

    private void deletePreReleaseBranch() {
        def preRelease = conf.preReleaseBranch
        if (git.isLocalBranch(preRelease)) {
            assert (git.currentBranch() != preRelease)
            git.removeBranch(preRelease)
            println("Removed branch '$preRelease' from the local repository")
        }
        // Checked separately from the local branch, so a central copy is removed even when no
        // local one exists.
        if (git.isCentralBranch(preRelease)) {
            git.removeBranchOnCentral(preRelease)
            println("Removed branch '$preRelease' from the central repository")
        }
    }
}
