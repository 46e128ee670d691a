/*
 * Fetches from the configured central remote with pruning before every action, then hands control
 * to the subclass's runAction. The remote name is read once from the configuration and reused to
 * build remote-tracking branch names. checkOutBranch lets subclasses switch to a branch, creating
 * a local branch that tracks the remote one when none exists.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

/**
 * Superclass for actions that sync with remote before performing their action.
 * It handles connecting to remote and syncing, then prepares the
 * workspace to do the required action.
 */
abstract class SyncingAction extends BaseAction {

  private final String remoteName

  SyncingAction(Configuration conf, GitRepo git) {
    super(conf, git)
    remoteName = conf.centralGitRepository
  }

  @Override
  void run() {
    // Syncing first means runAction sees up-to-date remote-tracking branches.
    syncWithCentral()
    runAction()
  }

  protected abstract void runAction()

  protected final void checkOutBranch(String branchName) {
    def remoteBranchName = "$remoteName/$branchName"

    if (git.isLocalBranch(branchName)) {
      // A local branch with a different upstream is only warned about; its tracking is left
      // unchanged and checkout still proceeds.
      if (!git.isLocalBranchTrackingRemoteBranch(branchName, remoteBranchName)) {
        println "WARNING: Branch '$branchName' exists but doesn't track '$remoteBranchName'..."
      }
    } else {
      println "Creating branch '$branchName' tracking '$remoteBranchName'"
      git.createLocalBranchTrackingRemote(branchName, remoteBranchName)
    }
    println "Checking out branch '$branchName'"
    git.checkoutBranch(branchName)
  }

  private void syncWithCentral() {
    println "Fetching from '$remoteName' and pruning remote-tracking branches that don't exist any more"

    def initialRemoteBranches = git.remoteTrackingCentralBranches()
    git.fetchAllBranchesAndPrune()
    def remoteBranchesAfterPrune = git.remoteTrackingCentralBranches()
    // Groovy minus keeps branches listed before the fetch but gone after it, e.g. [a, b] minus [a]
    // gives [b].
    def removedRemoteBranches = initialRemoteBranches - remoteBranchesAfterPrune

    // Under Groovy truth an empty result is false, so nothing is printed when no branch was
    // pruned.
    if (removedRemoteBranches) {
      println "The following remote branches were pruned: $removedRemoteBranches"
    }
  }
}
