/*
 * Brings the local git repository in line with its central remote: after checks that HEAD is on a
 * branch and the worker's preliminary checks, it fetches, then switches to the release branch and
 * runs a worker that fast-forwards branches and prunes local-only ones. The worker's pass handles
 * the release branch, then feature branches, then the pre-release branch. Versioned projects get
 * extra pruning of maintenance branches and one more worker per maintained version, each built
 * with its own Configuration. The branch checked out at the start is stored in initialBranch and
 * restored at the end, whether the sync succeeded or threw.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import groovy.transform.PackageScope

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.ConfigurationFactory
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt

/**
 * Runs as a single action: each call to run repeats the whole sequence and overwrites
 * initialBranch.
 */
@PackageScope
class SyncWithCentral implements Runnable {
    private final PluginExt ext
    private final GitRepo git
    private final Configuration conf
    /**
     * Stays null until run records it; checkOutInitialBranchOrReleaseBranch asserts it is set, so
     * it must be assigned before any path that restores the branch.
     */
    private String initialBranch

    SyncWithCentral(PluginExt ext, GitRepo git) {
        this.ext = ext
        this.git = git
        // Built once from the extension for the release line; maintenance versions get separate
        // configurations later in run.
        this.conf = ConfigurationFactory.fromExtension(ext)
    }

    void run() {
        // sync release branch by fast-forwarding it to
        // the pointed commit in the remote tracked central repository

        mustNotBeDetachedHead()

        // This worker uses the top-level configuration, so it covers the release, feature and
        // pre-release branches of the main line.
        def mainBranchWorker = new SyncWithCentralWorker(this.conf, this.git)
        mainBranchWorker.repoMustNotHaveChanges()
        mainBranchWorker.fetchFromCentralAndPrune()
        mainBranchWorker.mustHaveRemoteReleaseBranch()
        // Recorded only after the preliminary checks, so a failure in those checks throws before
        // any branch is switched and needs no restore.
        initialBranch = git.currentBranch()
        mainBranchWorker.checkOutBranch conf.releaseBranch
        try {
            mainBranchWorker.run()

            // only if versioned
            if (conf.versioned) {
                // remove local-only maintenance branches, if any, and report them
                removeLocalOnlyMaintenanceBranches()
                // remove local-only pseudo-maintenance branches (differing only by case), if any, and report them
                removeLocalOnlyPseudoMaintenanceBranches()
                // warn about pseudo-maintenance branches found in central
                centralShouldNotHavePseudoMaintenanceBranches()


                // for each maintained version, we must reconfigure configuration
                Iterable maintainedVersions = getMaintainedVersions()
                // Each version gets a fresh Configuration and worker, so the same steps repeat
                // against that version's branch names.
                for (String v in maintainedVersions) {
                    def conf_v = ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, v)
                    def maintenanceBranchWorker = new SyncWithCentralWorker(conf_v, this.git)
                    maintenanceBranchWorker.run()
                }
            }
        }
        catch (Throwable e) {
            // Restores the branch before rethrowing, so a failed sync does not leave the user on
            // the release branch or on a branch the worker checked out.
            checkOutInitialBranchOrReleaseBranch()
            throw e
        }

        // Also needed on success, because fast-forwarding checks out each branch it moves.
        checkOutInitialBranchOrReleaseBranch()
    }

    private void mustNotBeDetachedHead() {
        if (git.isDetachedHead())
            throw new GradleException("Cannot perform task while in detached head!")
    }

    /**
     * Deletes every local branch that the closure accepts and central lacks, and returns one line
     * per branch; returns an empty list when nothing matches.
     */
    private static Collection<String> removeLocalOnlyBranches(
            GitRepo git, Closure<Boolean> matchingCriteria) {

        def report = git.localBranches()
                .findAll { matchingCriteria(it) && ! git.isCentralBranch(it) }
                .collect {branch ->
                    def commit = git.commitIdOfBranch(branch)
                    git.removeBranch(branch)
                    "${branch} (was commit: ${commit})"
                }

        return report
    }

    /**
     * Only reports central branches whose name, after the remote prefix, the closure accepts;
     * nothing is deleted.
     */
    private static Collection<String> illegalCentralBranches(
            GitRepo git, Closure<Boolean> matchingCriteria) {

        def report = git.remoteTrackingCentralBranches()
                .findAll { remoteBranch ->
                    def n = remoteBranch.indexOf('/')
                    // Drops everything up to the first slash, e.g. "origin/Feature/x" gives n = 6
                    // and branch "Feature/x"; without a slash n is -1 and the whole name is kept.
                    def branch = remoteBranch[n+1..-1]

                    matchingCriteria(branch)
                }
                .collect { remoteBranch ->
                    def commit = git.commitIdOfRemoteBranch(remoteBranch)
                    "${remoteBranch} (see commit: ${commit})"
                }

        return report
    }

    private void removeLocalOnlyMaintenanceBranches() {
        // Passing a regex in place of the version makes the returned name a pattern, so ==~
        // matches any positive integer version without a leading zero.
        def removalReport = removeLocalOnlyBranches(git) { it ==~ conf.versioned.maintenanceBranchFromMaintainedVersion("[1-9][0-9]*", "") }
        // The "*" version is used only to show a readable name in the report.
        printLocalOnlyBranchesRemovalReport(conf.versioned.maintenanceBranchFromMaintainedVersion("*", ""), removalReport)
    }

    private void removeLocalOnlyPseudoMaintenanceBranches() {

        def removalReport = removeLocalOnlyBranches(git) { String it ->
            String maintenancePattern = conf.versioned.maintenanceBranchFromMaintainedVersion("[1-9][0-9]*", "")
            // Accepts names that fail the exact match but pass once both sides are lowercased, so
            // only letter case differs; e.g. with pattern "m/[1-9][0-9]*", "M/2" is accepted and
            // "m/2" is not.
            ! (it ==~ maintenancePattern) && it.toLowerCase() ==~ maintenancePattern.toLowerCase()
        }
        printIllegalShadowsRemovalReport(conf.versioned.maintenanceBranchFromMaintainedVersion("*", ""), removalReport)
    }

    private void centralShouldNotHavePseudoMaintenanceBranches() {

        def report = illegalCentralBranches(git) { String it ->
            String maintenancePattern = conf.versioned.maintenanceBranchFromMaintainedVersion("[1-9][0-9]*", "")
            ! (it ==~ maintenancePattern) && it.toLowerCase() ==~ maintenancePattern.toLowerCase()
        }
        printIllegalShadowsOnCentralReport(conf.versioned.maintenanceBranchFromMaintainedVersion("*", ""), report)
    }

    private static void printLocalOnlyBranchesRemovalReport(String what, Collection<String> removalReport) {
        // An empty report is false in Groovy, so nothing is printed when no branch was removed.
        if (removalReport) {
            def count = removalReport.size()
            if (count == 1)
                println "Removed local-only '$what' branch:"
            else
                println "Removed local-only '$what' branches:"

            removalReport.each {
                println "  $it"
            }
        }
    }

    private static void printIllegalShadowsRemovalReport(String what, Collection<String> removalReport) {
        if (removalReport) {
            def count = removalReport.size()
            if (count == 1)
                println "Removed illegal, local-only branch shadowing '$what':"
            else
                println "Removed illegal, local-only branches shadowing '$what':"

            removalReport.each {
                println "  $it"
            }
        }
    }

    private static void printIllegalShadowsOnCentralReport(String what, Collection<String> report) {
        if (report) {
            def count = report.size()
            if (count == 1)
                // This is only a warning; the sync goes on.
                println "WARNING: Found illegal branch in central repository, shadowing '$what'! Some workflow tasks will not work unless this branch is removed:"
            else
                println "WARNING: Found illegal branches in central repository, shadowing '$what'! Some workflow tasks will not work unless these branches are removed:"

            report.each {
                println "  $it"
            }
        }
    }

    private Iterable<String> getMaintainedVersions() {
        // Prefix length of remote name plus slash, e.g. "origin" gives 7, so "origin/x" yields
        // "x".
        Integer sz = (conf.centralGitRepository + '/').size()
        return git.remoteTrackingCentralBranches()
                .findAll {remoteBranch ->
                    assert remoteBranch.size() > sz

                    def branch = remoteBranch[sz..-1]

                    conf.versioned.isMaintenanceBranch(branch)
                }
                .collect { remoteBranch ->
                    def branch = remoteBranch[sz..-1]

                    // toSet drops duplicate versions and sort puts them in ascending order, so
                    // maintenance workers run in that order.
                    conf.versioned.maintainedVersionFromMaintenanceBranch(branch)
                }
                .toSet()
                .sort()
    }

    private void checkOutInitialBranchOrReleaseBranch() {
        assert initialBranch
        if (initialBranch != git.currentBranch()) {
            // The initial branch may have been deleted by the pruning steps, for example a
            // local-only feature branch; then the release branch is checked out instead.
            if (git.isLocalBranch(initialBranch)) {
                git.checkoutBranch(initialBranch)
            }
            else {
                git.checkoutBranch(conf.releaseBranch)
            }
        }
    }

    /**
     * Inner class, so its steps can call the outer class's static removal and report helpers.
     */
    @PackageScope
    class SyncWithCentralWorker extends BaseAction {
        SyncWithCentralWorker(Configuration conf, GitRepo git) {
            super(conf, git)
        }

        @Override
        void run() {
            // Only warns when central lacks the release branch; the remaining steps still run.
            centralShouldHaveReleaseBranch()

            syncReleaseBranchWithUpstreamIfPossible()

            // remove local-only feature branches, if any, and report them
            removeLocalOnlyFeatureBranches()
            // remove local-only pseudo-feature branches, if any, and report them
            removeLocalOnlyPseudoFeatureBranches()
            // fast-forward every local feature branch to its central counterpart, if possible
            syncFeatureBranchesWithUpstreamIfPossible()
            // warn about pseudo-feature branches found in central
            centralShouldNotHavePseudoFeatureBranches() // warn


            // remove pre-release branch if it is only local, and report it
            removeLocalOnlyPreReleaseBranch()
            // remove local-only pseudo-prerelease branches, if any, and report them
            removeLocalOnlyPseudoPreReleaseBranches()
            centralShouldNotHavePseudoPreReleaseBranch() // warn
        }

        private centralShouldHaveReleaseBranch() {
            // if central does not have the release branch, then warn user
            if (!git.isCentralBranch(conf.releaseBranch))
                println "WARNING: Branch '${conf.releaseBranch}' not found in central repository! Some workflow tasks will not work."
        }

        private void syncReleaseBranchWithUpstreamIfPossible() {
            // fast-forward the local release branch to central, then report its state relative to central
            def releaseBranch = conf.releaseBranch
            def remoteReleaseBranch = "${conf.centralGitRepository}/${conf.releaseBranch}"

            // Without a local release branch there is nothing to fast-forward or compare.
            if (git.isLocalBranch(releaseBranch)) {
                syncBranchWithUpstreamIfPossible(releaseBranch, remoteReleaseBranch)
                // Runs after the fast-forward, so it reports only what the fast-forward could not
                // resolve.
                releaseBranchShouldBeSynced()
            }
        }

        private void syncBranchWithUpstreamIfPossible(String branchName, String upstreamBranchName) {
            // private - used for release or features

            def branchToUpstreamRelation = git.relation(
                    git.commitIdOfBranch(branchName),
                    git.commitIdOfRemoteBranch(upstreamBranchName)
            )

            // ANCESTOR means the local commit is an ancestor of the upstream one, so a
            // fast-forward is possible; any other relation leaves the branch untouched.
            if (branchToUpstreamRelation == GitRepo.Relation.ANCESTOR) {
                // The fast-forward acts on the current branch, so the branch must be checked out
                // first.
                git.checkoutBranch(branchName)
                git.fastForwardCurrentBranchTo(upstreamBranchName)
                println "Branch '$branchName' was fast-forwarded to '$upstreamBranchName'"
            }
        }

        private void releaseBranchShouldBeSynced() {
            def branchName = conf.releaseBranch
            def upstreamBranchName = "${conf.centralGitRepository}/${conf.releaseBranch}"

            def branchToUpstreamRelation = git.relation(
                    git.commitIdOfBranch(branchName),
                    git.commitIdOfRemoteBranch(upstreamBranchName)
            )

            switch (branchToUpstreamRelation) {
                // SAME is the synced state and prints nothing.
                case GitRepo.Relation.SAME:
                    break
                case GitRepo.Relation.ANCESTOR:
                    println "Branch '$branchName' is behind its upstream '$upstreamBranchName'"
                    break
                // NONE means neither commit contains the other, so no fast-forward can resolve it.
                case GitRepo.Relation.NONE:
                    println "Branch '$branchName' is diverging from its upstream '$upstreamBranchName'!"
                    break
                case GitRepo.Relation.DESCENDANT:
                    println "Branch '$branchName' is ahead of its upstream '$upstreamBranchName'!"
                    break
                default:
                    // Reached only if the relation is none of the four handled values.
                    assert false
            }
        }

        private void removeLocalOnlyFeatureBranches() {
            // The configuration's feature-branch predicate is passed directly as the matching
            // closure.
            def removalReport = removeLocalOnlyBranches(git, conf.isFeatureBranch)
            printLocalOnlyBranchesRemovalReport(conf.featureBranchFromFeatureName('*'), removalReport)
        }

        private void removeLocalOnlyPseudoFeatureBranches() {
            def removalReport = removeLocalOnlyBranches(git, conf.isPseudoFeatureBranch)
            printIllegalShadowsRemovalReport(conf.featureBranchFromFeatureName('*'), removalReport)
        }

        private void syncFeatureBranchesWithUpstreamIfPossible() {

            // Runs after local-only feature branches were removed, so each remaining feature
            // branch has a central counterpart to compare against.
            git.localBranches()
                    .findAll{ conf.isFeatureBranch(it) }
                    .each{ featureBranch ->
                        def remoteFeatureBranch = "${conf.centralGitRepository}/${featureBranch}"
                        syncBranchWithUpstreamIfPossible(featureBranch, remoteFeatureBranch)
                    }
        }

        private void centralShouldNotHavePseudoFeatureBranches() {
            def report = illegalCentralBranches(git, conf.isPseudoFeatureBranch)
            printIllegalShadowsOnCentralReport(conf.featureBranchFromFeatureName('*'), report)
        }

        private void removeLocalOnlyPreReleaseBranch() {
            // Exact name match only; case variants are handled by the next step.
            def removalReport = removeLocalOnlyBranches(git) { it == conf.preReleaseBranch }
            printLocalOnlyBranchesRemovalReport(conf.preReleaseBranch, removalReport)
        }

        private void removeLocalOnlyPseudoPreReleaseBranches() {
            // Accepts names equal to the pre-release branch ignoring case but not exactly equal.
            def isPseudoPreReleaseBranch = { String it ->
                it != conf.preReleaseBranch && it.equalsIgnoreCase(conf.preReleaseBranch)
            }
            def removalReport = removeLocalOnlyBranches(git, isPseudoPreReleaseBranch)
            printIllegalShadowsRemovalReport(conf.preReleaseBranch, removalReport)
        }

        private void centralShouldNotHavePseudoPreReleaseBranch() {
            // Same case-only test as in removeLocalOnlyPseudoPreReleaseBranches, applied to
            // central branch names.
            def isPseudoPreReleaseBranch = { String it ->
                it != conf.preReleaseBranch && it.equalsIgnoreCase(conf.preReleaseBranch)
            }
            def report = illegalCentralBranches(git, isPseudoPreReleaseBranch)
            printIllegalShadowsOnCentralReport(conf.preReleaseBranch, report)
        }
    }
}
