/*
 * Starts a new feature by checking the requested feature branch against the existing local and
 * remote-tracking central branches, then creating it from the central release branch and pushing
 * it. The superclass supplies conf, git, featureName and featureBranch, and it invokes
 * runFeatureAction. Each check throws a GradleException, so a failed check stops the action before
 * any branch is created or pushed.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import org.gradle.api.GradleException
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

class CreateFeature extends AbstractFeatureAction {

    CreateFeature(Configuration conf, GitRepo git, String featureName) {
        super(conf, git, featureName)
    }

    @Override
    protected void runFeatureAction() {
        // The checks run first and in this order. The exact-name check must come before the
        // case-insensitive one, so that the later check only reports branches whose names differ
        // in case.
        featureMustNotExist()
        featureBranchMustNotExistWithADifferentCase()
        featureBranchMustNotConflictWithOtherBranches()

        createLocalFeatureBranch()
        pushFeatureBranchToCentral()
    }

    private void featureMustNotExist() {
        // One exception is built up front and thrown whether the branch exists locally or on the
        // central repository.
        def exception = new GradleException("Feature '${featureName}' already exists!")

        if (git.isLocalBranch(featureBranch))
            throw exception

        if (git.isCentralBranch(featureBranch))
            throw exception
    }

    private void featureBranchMustNotExistWithADifferentCase() {
        def branch = git.localBranches().find { featureBranch.equalsIgnoreCase(it) }
        if (branch)
            throw new GradleException("Feature branch '${featureBranch}' already exists with a different case: '${branch}'!")

        // Remote-tracking names carry the central remote's name as a prefix, so the feature branch
        // is compared in that form.
        def remoteFeatureBranch = "${conf.centralGitRepository}/${featureBranch}"
        def remoteBranch = git.remoteTrackingCentralBranches().find { remoteFeatureBranch.equalsIgnoreCase(it) }
        if (remoteBranch)
            throw new GradleException("Remote-tracking feature branch '${remoteFeatureBranch}' already exists with a different case: '${remoteBranch}'!")
    }

    // A branch cannot coexist with its parent path ('a/b' vs 'a') or with branches nested under it ('a/b/...')
    private void featureBranchMustNotConflictWithOtherBranches() {
        def errorMessage = { conflictingBranch ->
            "Feature branch '${featureBranch}' cannot be created, it conflicts with existing branch '${conflictingBranch}'!"
        }

        // Groovy assertions are always enabled, so a feature branch without a slash fails here
        // before the parent path is sliced out.
        assert featureBranch.contains('/')
        // For 'feature/x' this gives the parent 'feature', and the next line gives the prefix
        // 'feature/x/'. Only the immediate parent is tested, so for 'a/b/c' the branch 'a' is not
        // checked.
        def parentBranch = featureBranch[0..featureBranch.lastIndexOf('/') - 1]
        def nestedBranchPrefix = featureBranch + '/'
        def conflictingLocalBranch = git.localBranches().find { branch -> branch == parentBranch || branch.startsWith(nestedBranchPrefix) }
        if (conflictingLocalBranch)
            throw new GradleException(errorMessage(conflictingLocalBranch))

        def remoteParentBranch = "${conf.centralGitRepository}/${parentBranch}"
        def remoteNestedBranchPrefix = "${conf.centralGitRepository}/${nestedBranchPrefix}"
        def conflictingRemoteBranch = git.remoteTrackingCentralBranches()
                .find { branch -> branch == remoteParentBranch || branch.startsWith(remoteNestedBranchPrefix) }
        if (conflictingRemoteBranch)
            throw new GradleException(errorMessage(conflictingRemoteBranch))
    }

    private void createLocalFeatureBranch() {
        def remoteReleaseBranch = "${conf.centralGitRepository}/${conf.releaseBranch}"

        // The new branch is based on the central release branch, then checked out so the working
        // copy moves onto the feature branch.
        git.createLocalAndRemoteBranchAtRemoteBranch(featureBranch, remoteReleaseBranch)
        git.checkoutBranch(featureBranch)
        println "Created branch '${featureBranch}' from '${remoteReleaseBranch}'"
    }

    private void pushFeatureBranchToCentral() {
        def remoteName = conf.centralGitRepository

        git.pushBranchToCentral(featureBranch)
        println "Pushed branch '${featureBranch}' to '${remoteName}'"
    }
}
