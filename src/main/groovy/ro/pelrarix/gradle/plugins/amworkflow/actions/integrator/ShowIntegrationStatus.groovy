/*
 * Reports whether a feature is waiting for integration after fetching from the central repository.
 * It prints the commit id of the central pre-release branch when it exists. Otherwise it looks
 * among remote-tracking central branches for a name that matches the pre-release ref ignoring
 * case, and warns that such a branch blocks delivery. Apart from the fetch, it only prints.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

class ShowIntegrationStatus extends BaseAction {
    ShowIntegrationStatus(Configuration conf, GitRepo git) {
        super(conf, git)
    }

    @Override
    void run() {
        fetchFromCentralAndPrune()
        // Remote-tracking ref form, e.g. central "origin" and pre-release "next" give
        // "origin/next"; used for the commit lookup and the case-insensitive search.
        def remotePreReleaseBranch = "$conf.centralGitRepository/$conf.preReleaseBranch"
        if (git.isCentralBranch(conf.preReleaseBranch)) {
            def commitId = git.commitIdOfRemoteBranch(remotePreReleaseBranch)
            println("Found a feature delivered for integration with commit id $commitId")
        }
        else {
            println("No feature delivered for release")
            // a central branch whose name differs from the pre-release branch only in case
            def remotePseudoPreReleaseBranch = git.remoteTrackingCentralBranches().find { remotePreReleaseBranch.equalsIgnoreCase(it) }
            // find returns the first match or null; "origin/Next" would match here, since an exact
            // "origin/next" was already handled above.
            if (remotePseudoPreReleaseBranch) {
                def commitId = git.commitIdOfRemoteBranch(remotePseudoPreReleaseBranch)
                println("WARNING: Branch '$remotePseudoPreReleaseBranch' on commit '$commitId' shadows the pre-release branch! No feature can be delivered unless branch '$remotePseudoPreReleaseBranch' is removed.")
            }
        }
    }
}
