/*
 * Finishes integrating a feature whose pre-release branch already contains it. run fast-forwards
 * the release branch to pre-release, pushes release to central, then removes every central feature
 * branch whose tip equals the central pre-release tip, and last calls an overridable hook. The
 * finally block removes the pre-release branch locally and on central even if one of those steps
 * throws. All steps share the Configuration and GitRepo passed to the base class.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

/**
 * Perform the final steps needed for integrating a feature: When we get here we already have a pre-release branch containing the feature integrated.
 * So we just have to fast-forward the release branch to the pre-release branch and push it to central then delete the integrated feature branch from central
 * and the pre-release branch (both locally and on central).
 *
 */
class IntegrateFeature extends BaseAction {

	IntegrateFeature(Configuration conf, GitRepo git) {
		super(conf, git)
	}

	@Override
	void run() {
		try {
			fastForwardReleaseBranchToPreRelease()
			pushReleaseToCentral()
			deleteIntegratedFeature()
			postActions()
		} finally {
			// Runs even after a failed step, so no pre-release branch is left behind either way.
			deletePreReleaseBranch()
		}
	}

	/**
	 * Empty hook, called only after the push and feature cleanup succeed, so subclasses can add
	 * final steps.
	 */
	protected void postActions() {}

	private void fastForwardReleaseBranchToPreRelease() {
		git.checkoutBranch(conf.releaseBranch)
		git.fastForwardCurrentBranchTo(conf.preReleaseBranch)
	}

	private void pushReleaseToCentral() {
		git.pushBranchToCentral(conf.releaseBranch)
	}

	private void deleteIntegratedFeature() {
		// Remote-tracking name of the pre-release branch, compared with each feature branch tip
		// below.
		def remotePreReleaseBranch = "${conf.centralGitRepository}/${conf.preReleaseBranch}"
		git.remoteTrackingCentralBranches().each { remoteBranch ->
			def featureBranchMatcher = remoteBranch =~ /${conf.centralGitRepository}\/(${conf.featureBranchFromFeatureName('.+')})/
			// Group 1 drops the central prefix, so the name passed to removeBranchOnCentral is the
			// branch name on central.
			if (featureBranchMatcher.matches()) {
				String remoteBranchTip = git.commitIdOfRemoteBranch(remoteBranch)
				String remotePreReleaseBranchTip = git.commitIdOfRemoteBranch(remotePreReleaseBranch)
				// only a feature branch whose tip is the pre-release tip has been integrated
				if (remoteBranchTip == remotePreReleaseBranchTip) {
					git.removeBranchOnCentral(featureBranchMatcher[0][1])
				}
			}
		}
	}

	private void deletePreReleaseBranch() {
		// Checks out release first, because git refuses to delete the branch that is checked out.
		git.checkoutBranch(conf.releaseBranch)
		git.removeBranch(conf.preReleaseBranch)
		git.removeBranchOnCentral(conf.preReleaseBranch)
	}
}
