/*
 * Creates a maintenance branch for one major version from a command-line value. The outer action
 * parses and checks the major number, builds a configuration for that maintained version, and
 * hands both to an inner worker. The worker runs fixed checks before changing anything: the branch
 * must not exist, even with different letter case, and a release of the next major must already
 * exist. The start point is the highest release tag of that major in version order. Only after the
 * checks pass is the branch created at that tag, checked out and pushed to the central repository.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import groovy.transform.PackageScope
import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.ConfigurationFactory
import ro.pelrarix.gradle.plugins.amworkflow.actions.versioned.Version
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt

class CreateMaintenanceBranch extends AbstractDeveloperAction {
    private final PluginExt ext
    private final GitRepo git
    private final String majorSegmentAsString

    /**
     * The base action gets a configuration built from the whole extension, while the worker later
     * uses one built for the maintained version.
     */
    CreateMaintenanceBranch (PluginExt ext, GitRepo git, String majorSegmentAsString) {
        super(ConfigurationFactory.fromExtension(ext), git)
        this.ext = ext
        this.git = git
        this.majorSegmentAsString = majorSegmentAsString
    }

    @Override
    protected void runDeveloperAction() {
        int majorSegment = 0
        // Any parse failure, such as null or text like "1.x", becomes a GradleException naming the
        // raw input.
        try {
            majorSegment = Integer.valueOf(majorSegmentAsString)
        } catch (Exception e) {
            throw new GradleException(
                "Could not convert '${majorSegmentAsString}' to an integer!")
        }
        // Zero and negative numbers are rejected, so the smallest accepted input is "1".
        if (majorSegment < 1) {
            throw new GradleException(
                'Maintenance branches may only be created starting with version 1!')
        }

        // The raw string is passed rather than the parsed number, so the configuration sees the
        // text exactly as given.
        def workerConf = ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(
            ext.versioned, majorSegmentAsString)

        def worker = new CreateMaintenanceBranchWorker(workerConf, git, majorSegment)
        worker.run()
    }

    @PackageScope
    class CreateMaintenanceBranchWorker implements Runnable {
        private final int majorVersionSegment
        private final Configuration conf
        /**
         * Set only by findStartingPoint, and read when the branch is created, so that step must
         * run first.
         */
        private String startPoint

        CreateMaintenanceBranchWorker(Configuration conf, GitRepo git, int major) {
            this.majorVersionSegment = major
            this.conf = conf
        }

        /**
         * Every check runs before createLocalMaintenanceBranch, so a failed check leaves the
         * repositories unchanged. Tags are fetched before either tag lookup.
         */
        void run() {
            maintenanceBranchMustNotExist()
            maintenanceBranchMustNotExistWithDifferentCase()
            fetchAllTagsFromCentral()
            findStartingPoint()
            nextVersionMustExist()
            createLocalMaintenanceBranch()
            pushMaintenanceBranchToCentral()
        }

        private void maintenanceBranchMustNotExist() {
            def exception = new GradleException(
                "Maintenance branch '${conf.releaseBranch}' already exists!")

            if (git.isLocalBranch(conf.releaseBranch)) {
                throw exception
            }
            if (git.isCentralBranch(conf.releaseBranch)) {
                throw exception
            }
        }

        private void maintenanceBranchMustNotExistWithDifferentCase() {
            def releaseBranch = conf.releaseBranch
            def branch

            // Exact matches were already rejected, so a hit here differs only in letter case, e.g.
            // "Maint-2" against "maint-2".
            branch = git.localBranches().find { releaseBranch.equalsIgnoreCase(it) }
            if (branch) {
                throw new GradleException("Maintenance branch '${releaseBranch}' already exists with a different case: '${branch}'!")
            }

            // Remote-tracking names are compared in the form "<central remote>/<branch>".
            def remoteMaintenanceBranch = "${conf.centralGitRepository}/${releaseBranch}"
            branch = git.remoteTrackingCentralBranches().find{ remoteMaintenanceBranch.equalsIgnoreCase(it) }
            if (branch) {
                throw new GradleException(
                    "Remote-tracking maintenance branch '${remoteMaintenanceBranch}' already " +
                    "exists with a different case: '${branch}'!")
            }
        }

        private void fetchAllTagsFromCentral() {
            git.fetchAllTags()
        }

        private findStartingPoint() {
            def allTags = git.allTags()
            // Keeps release-name tags, turns them into release ids, and keeps those that parse as
            // versions with the requested major. With major 2, "2.0.0" and "2.1.0" stay and
            // "3.0.0" is dropped.
            def allCandidateVersions = allTags
                .findAll { conf.isReleaseName(it) }
                .collect { conf.releaseIdFromReleaseName(it) }
                .findAll {
                    Version.isVersionString(it) &&
                    Version.fromString(it).major == this.majorVersionSegment
                }

            if (!allCandidateVersions) {
                throw new GradleException(
                    "Maintenance branch '${conf.releaseBranch}' cannot be created because no appropriate version tag was found!")
            }

            // The highest candidate by Version ordering is turned back into its tag name.
            startPoint = conf.releaseNameFromReleaseId(allCandidateVersions.max { Version.fromString(it) })
        }

        private void nextVersionMustExist() {
            // Major N may get a branch only once some release of N+1 exists. For major 2, having
            // no 3.x.y tag gives an error naming 3.0.0.
            def nextVersionMajor = this.majorVersionSegment + 1
            def allTags = git.allTags()
            def nextVersionExists = allTags
                .findAll { conf.isReleaseName(it) }
                .collect { conf.releaseIdFromReleaseName(it) }
                .any {
                    Version.isVersionString(it) &&
                    Version.fromString(it).major == nextVersionMajor
                }
            if (!nextVersionExists) {
                def nextVersion = new Version(nextVersionMajor, 0, 0).toString()
                throw new GradleException(
                    "Maintenance branch '${conf.releaseBranch}' cannot be created before version ${nextVersion} is released!")
            }
        }

        private void createLocalMaintenanceBranch() {
            git.createLocalAndRemoteBranchAtTag(conf.releaseBranch, startPoint)
            git.checkoutBranch(conf.releaseBranch)
            println "Created branch '${conf.releaseBranch}' from tag '${startPoint}'"
        }

        private void pushMaintenanceBranchToCentral() {
            def remoteName = conf.centralGitRepository
            git.pushBranchToCentral(conf.releaseBranch)
            println "Pushed branch '${conf.releaseBranch}' to '${remoteName}'"
        }

    }

}
