/*
 * Delivers the checked-out feature branch by creating a pre-release branch from it on the central
 * repository. run first works out a Configuration and feature name from the current branch, then
 * passes them to an inner worker that runs a fixed sequence of steps. The worker first checks that
 * the feature exists centrally, matches its upstream, is strictly ahead of the release branch, and
 * that no pre-release branch (or case-variant of it) exists. Only then does it push the
 * pre-release branch, delete the local copy and optionally call a CI URL. Every failed check
 * throws GradleException.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.ConfigurationFactory
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo.Relation
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.WorkflowType
import ro.pelrarix.gradle.plugins.amworkflow.util.HttpUtil

class DeliverFeature implements Runnable {
    private final PluginExt ext
    private final GitRepo git
    /**
     * Null until updateContextFromCheckedOutBranch runs; it may be replaced by a
     * maintenance-version configuration there.
     */
    private Configuration conf
    private String featureName

    DeliverFeature(PluginExt ext, GitRepo git) {
        this.ext = ext
        this.git = git
    }

    @Override
    void run() {
        // Must come before the worker is built, because the worker receives conf and featureName
        // as they are at this moment.
        updateContextFromCheckedOutBranch()
        new DeliverFeatureWorker(conf, git, featureName).run()
    }

    /**
     * Throws on detached head or on any branch that is not a feature branch. Otherwise it assigns
     * featureName and returns it; run ignores the returned value.
     */
    private String updateContextFromCheckedOutBranch() {
        def isFeatureBranch = false
        def currentBranch = git.currentBranch()
        if (currentBranch == null) {
            throw new GradleException(
                'Cannot perform task while in detached head!')
        }

        conf = ConfigurationFactory.fromExtension(ext)
        isFeatureBranch = conf.isFeatureBranch(currentBranch)
        // The workflow type is compared with the enum's string form. A branch rejected by the
        // default configuration gets a second chance only in the versioned workflow.
        if (!isFeatureBranch && ext.root.workflowType == WorkflowType.VERSIONED.toString()) {
            def tempConf = ConfigurationFactory.fromVersionedExtension(ext.versioned)
            if (tempConf.versioned.isMaintenanceBranch(currentBranch)) {
                def maintainedVersion = tempConf.versioned.maintainedVersionFromMaintenanceBranch(currentBranch)
                // From here on, the release and pre-release branch names come from this
                // maintenance-version configuration. The branch is then re-tested against it, and
                // the method still throws below if it fails.
                conf = ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, maintainedVersion)
                isFeatureBranch = conf.isFeatureBranch(currentBranch)
            }
        }

        if (isFeatureBranch) {
            return featureName = conf.featureNameFromFeatureBranch(currentBranch)
        } else {
            throw new GradleException("The checked-out branch '${currentBranch}' is not a feature branch, it cannot be delivered!")
        }
    }

    class DeliverFeatureWorker extends AbstractFeatureAction {
        DeliverFeatureWorker(Configuration conf, GitRepo git, String featureName) {
            super(conf, git, featureName)
        }

        /**
         * Steps 1–3a only read state, so a failed check leaves both repositories unchanged. Steps
         * 4–6 modify them in this order.
         */
        @Override
        protected void runFeatureAction() {
            // 1. Ensure feature branch exists on central repo
            featureMustExist()
            // 2. Ensure local and remote branches are in sync with each other and with the release branch
            featureBranchMustBeInSyncWithUpstreamBranch()
            featureBranchMustBeInSyncWithReleaseBranch()
            // 3. Ensure there is no release in progress
            noReleaseMustBeInProgress()
            // 3a. Ensure the pre-release branch does not have an illegal counterpart
            pseudoPreReleaseBranchMustNotExist()
            // 4. Create pre-release branch (and activate it on central repo)
            createAndPushPreReleaseBranch()
            // 5. Delete local pre-release branch to avoid using it by mistake
            removeLocalPreReleaseBranch()
            // 6. Trigger CI release process
            triggerCIJob()
        }

        private void featureMustExist() {
            if (!git.isCentralBranch(featureBranch)) {
                String remoteFeatureBranch = "${conf.centralGitRepository}/${featureBranch}"
                // A case-insensitive match among the central remote-tracking branches lets the
                // error suggest the correctly cased branch name.
                String potentialRemoteFeatureBranch = git.remoteTrackingCentralBranches().find { remoteFeatureBranch.equalsIgnoreCase(it) }
                if (potentialRemoteFeatureBranch) {
                    // Strips the "remote/" prefix. For example, with remote "origin" and match
                    // "origin/Feature-x", the range starts at index 7 and yields "Feature-x".
                    String potentialFeatureBranch = potentialRemoteFeatureBranch[(conf.centralGitRepository.size() + 1)..-1]
                    throw new GradleException("Feature '${featureName}' does not exist in the central repo! (Did you mean to check out the feature branch '${potentialFeatureBranch}' instead?)")
                } else {
                    throw new GradleException("Feature '${featureName}' does not exist in the central repo!")
                }
            }
        }

        private void featureBranchMustBeInSyncWithUpstreamBranch() {
            def remoteName = conf.centralGitRepository
            def remoteFeatureBranch = "${remoteName}/${featureBranch}"
            // SAME passes. ANCESTOR or NONE means the remote has commits missing locally, so the
            // user must merge. DESCENDANT means the local branch is ahead and must be pushed
            // first.
            def localToUpstream = git.relation(git.commitIdOfBranch(featureBranch), git.commitIdOfRemoteBranch(remoteFeatureBranch))
            switch (localToUpstream) {
                case Relation.SAME:
                    break

                // A Groovy case with a list matches when the switch value is one of the list's
                // elements.
                case [Relation.ANCESTOR, Relation.NONE]:
                    throw new GradleException("To deliver the feature, you first need to merge '${remoteFeatureBranch}' to '${featureBranch}'!")

                case Relation.DESCENDANT:
                    throw new GradleException("To deliver the feature, you first need to push changes on branch '${featureBranch}' to the central repository!")

                default:
                    assert false // must never get here...
            }
        }

        private void featureBranchMustBeInSyncWithReleaseBranch() {
            def remoteName = conf.centralGitRepository
            def remoteReleaseBranch = "${remoteName}/${conf.releaseBranch}"
            // The feature must strictly contain the remote release branch. SAME means there is
            // nothing new; ANCESTOR or NONE means release commits are not yet merged.
            def localToRemoteRelease = git.relation(git.commitIdOfBranch(featureBranch), git.commitIdOfRemoteBranch(remoteReleaseBranch))
            switch (localToRemoteRelease) {
                case Relation.SAME:
                    throw new GradleException('Nothing to deliver!')

                case Relation.DESCENDANT:
                    break

                case [Relation.ANCESTOR, Relation.NONE]:
                    throw new GradleException("To deliver the feature, you first need to merge '${remoteReleaseBranch}' to '${featureBranch}'!")

                default:
                    assert false // must never get here...
            }
        }

        private void noReleaseMustBeInProgress() {
            // The pre-release branch existing on the central repo acts as a lock, allowing only
            // one delivery at a time.
            if (git.isCentralBranch(conf.preReleaseBranch)) {
                throw new GradleException(
                    'Another release is in progress... Try again later.')
            }
        }

        private void pseudoPreReleaseBranchMustNotExist() {
            def remotePreReleaseBranch = "${conf.centralGitRepository}/${conf.preReleaseBranch}"
            // a branch differing from the pre-release branch only in letter case
            def remotePseudoPreReleaseBranch = git.remoteTrackingCentralBranches().find { remotePreReleaseBranch != it && remotePreReleaseBranch.equalsIgnoreCase(it) }
            if (remotePseudoPreReleaseBranch) {
                def commitId = git.commitIdOfRemoteBranch(remotePseudoPreReleaseBranch)
                throw new GradleException("Branch '${remotePseudoPreReleaseBranch}' on commit '${commitId}' shadows the pre-release branch! No feature can be delivered unless branch '${remotePseudoPreReleaseBranch}' is removed.")
            }
        }

        private void createAndPushPreReleaseBranch() {
            // The pre-release branch starts at the feature branch tip. The success message prints
            // before cleanup and the CI trigger, so a later failure still follows this message.
            git.createLocalAndRemoteBranchAtBranch(conf.preReleaseBranch, featureBranch)
            println("Feature '${featureName}' was successfully delivered")
        }

        private void removeLocalPreReleaseBranch() {
            // Switches to the release branch before removal, so the pre-release branch is not the
            // checked-out one.
            git.checkoutBranch(conf.releaseBranch)
            git.removeBranch(conf.preReleaseBranch)
        }

        private void triggerCIJob() {
            def url = conf.releaseCIJobURL
            // A null or empty URL skips the trigger. An error response fails the task even though
            // the pre-release branch is already pushed.
            if (url) {
                def response = HttpUtil.httpGet(url, conf.ciUsername, conf.ciPassword)
                if (HttpUtil.isError(response)) {
                    throw new GradleException("Received error code on triggering CI server: ${response.code}\n${response.message}")
                }
                println("Triggered CI release job at '${url}'")
            }
        }
    }
}
