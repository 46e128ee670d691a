/*
 * Discards a feature by deleting its branch on the central repository and, when one exists,
 * locally. Two guards run first and throw a GradleException to abort before anything is deleted.
 * The branch must exist centrally, and it must not sit at the same commit as the central
 * pre-release branch.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

class DiscardFeature extends AbstractFeatureAction {
    DiscardFeature(Configuration conf, GitRepo git, String featureName) {
        super(conf, git, featureName)
    }

    @Override
    protected void runFeatureAction() {
        // Order matters: both checks precede deletion, so a failed check leaves every branch
        // untouched.
        featureMustExist()
        featureMustNotBeDelivered()
        deleteFeatureBranch()
    }

    private void featureMustExist() {
        if (!git.isCentralBranch(featureBranch)) {

            String remotePrefix = conf.centralGitRepository + "/"
            String remoteFeatureBranch = remotePrefix + featureBranch
            // look for a central branch differing only in letter case
            String potentialRemoteFeatureBranch = git.remoteTrackingCentralBranches().find { remoteFeatureBranch.equalsIgnoreCase(it) }

            if (!potentialRemoteFeatureBranch) {
                throw new GradleException("Feature '${featureName}' does not exist!")
            } else {
                // Strips the remote prefix by its length. For example, with central repository
                // 'origin', 'origin/Foo-Bar' sliced from index 7 gives 'Foo-Bar', which is then
                // mapped back to a feature name for the hint.
                String potentialFeatureBranch = potentialRemoteFeatureBranch[remotePrefix.size()..-1]
                String potentialFeature = conf.featureNameFromFeatureBranch(potentialFeatureBranch)
                throw new GradleException("Feature '${featureName}' does not exist! (Did you mean '${potentialFeature}'?)")
            }
        }
    }

    private void featureMustNotBeDelivered() {
        // Skipped when no central pre-release branch exists, so in that case any existing feature
        // can be discarded.
        if (git.isCentralBranch(conf.preReleaseBranch)) {
            def remoteFeatureBranch = "${conf.centralGitRepository}/${featureBranch}"
            def remotePreReleaseBranch = "${conf.centralGitRepository}/${conf.preReleaseBranch}"

            // Equal commit ids are taken to mean the feature was delivered into pre-release but
            // not yet integrated.
            if (git.commitIdOfRemoteBranch(remoteFeatureBranch) == git.commitIdOfRemoteBranch(remotePreReleaseBranch)) {
                throw new GradleException("Cannot delete branch '${featureBranch}' while the feature is delivered but not yet integrated!")
            }
        }
    }

    private void deleteFeatureBranch() {
        // The central branch is removed first. The local branch is deleted only if one exists, so
        // discarding also works where the feature was never checked out.
        git.removeBranchOnCentral(featureBranch)

        if (git.isLocalBranch(featureBranch)) {
            git.removeBranch(featureBranch)
        }
    }
}
