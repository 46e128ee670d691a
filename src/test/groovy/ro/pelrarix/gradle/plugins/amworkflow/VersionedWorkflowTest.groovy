/*
 * Runs the versioned workflow, where release tags are v plus a version, version.properties holds
 * the current version, and older majors get maintenance branches. Each test gets a fresh central
 * seeded with version.properties at 0.0.0, plus dev and integrator clones. The helpers build
 * history directly with git: release commits and tags a version on master, maintainVersionOne
 * releases two majors and creates maintenance_v1, and deliverMaintenanceFeature then delivers one
 * maintenance feature and returns its commit. integrate runs a task as integrator and returns its
 * output, failing on a non-zero exit.
 */
package ro.pelrarix.gradle.plugins.amworkflow

import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.commitAll
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.commitAndPush
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.git
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.gradle

import org.junit.Test

class VersionedWorkflowTest {
    /**
     * The seeded version file gives createNewVersion its starting version, 0.0.0.
     */
    ConsumerBuild build = new ConsumerBuild("workflowType = 'VERSIONED'", ['version.properties': "version='0.0.0'"])
    File dev = build.clone('dev')
    /**
     * The integrator clone is taken before any release, so tasks run there only see later pushes
     * if they fetch from central.
     */
    File integrator = build.clone('integrator')

    /** Commits version.properties at the given version on master, tags it v<version> and pushes both. */
    void release(String version) {
        new File(dev, 'version.properties').text = "version='${version}'"
        commitAll(dev, version)
        git(dev, 'tag', "v${version}")
        // master and the tag are pushed together, bypassing the plug-in.
        git(dev, 'push', '-q', 'origin', 'master', "v${version}")
    }

    /** Releases 1.0.0 and 2.0.0, then creates maintenance_v1 from dev. */
    void maintainVersionOne() {
        release('1.0.0')
        release('2.0.0')
        // Creating maintenance_v1 requires 2.0.0 to be released, which is why both releases come
        // first.
        gradle(dev, 'createMaintenanceBranch', '-PmaintainedVersion=1').ok()
    }

    /** Creates maintenance feature m1 in dev, pushes one commit on it and delivers it. */
    String deliverMaintenanceFeature() {
        maintainVersionOne()
        gradle(dev, 'createMaintenanceFeature', '-PmaintainedVersion=1', '-PfeatureName=m1').ok()
        commitAndPush(dev, 'm1.txt')
        gradle(dev, 'deliverFeature').ok()
        // After commitAndPush, the local branch tip is the commit that was delivered.
        git(dev, 'rev-parse', 'maintenance_v1_feature/m1')
    }

    String centralVersion(String branch) {
        // git show branch:path prints the file as committed on that branch of central.
        git(build.central, 'show', "${branch}:version.properties")
    }

    String integrate(String... args) {
        // The Groovy list is converted to a String array for the varargs parameter.
        gradle(integrator, (['-Prole=INTEGRATOR'] + args.toList()) as String[]).ok().output
    }

    @Test
    void createNewVersionBumpsTheFileAndTagsMaster() {
        // A minor bump from the seeded 0.0.0 gives 0.1.0.
        integrate('createNewVersion', '-PversionType=minor')
        assert centralVersion('master') == "version='0.1.0'"
        assert build.centralTags() == ['v0.1.0']
        // The tag peels to master's tip, so the bump commit itself is the one tagged.
        assert build.centralCommit('v0.1.0^{commit}') == build.centralCommit('master')
        assert git(build.central, 'log', '-1', '--format=%s', 'master') == 'Bump version number to 0.1.0'
    }

    @Test
    void createNewVersionRefusesABadTypeAndAVersionWithoutChanges() {
        gradle(integrator, '-Prole=INTEGRATOR', 'createNewVersion', '-PversionType=huge')
                .fails("Invalid value for 'versionType' property: 'huge', must be one of: major, minor or patch")
        release('1.0.0')
        // v1.0.0 sits at master's tip, so there is nothing to release and no new tag is made.
        gradle(integrator, '-Prole=INTEGRATOR', 'createNewVersion', '-PversionType=patch')
                .fails("Cannot create new version because there are no changes since version '1.0.0'!")
        assert build.centralTags() == ['v1.0.0']
    }

    @Test
    void createNewVersionCanBeRetriedAfterAFailedPush() {
        // A push URL to a path that does not exist makes pushes fail while fetches still read
        // central.
        git(integrator, 'config', 'remote.origin.pushurl', new File(build.root, 'nowhere.git').path)
        gradle(integrator, '-Prole=INTEGRATOR', 'createNewVersion', '-PversionType=minor').fails('Problem pushing to remote.')
        // The failed run leaves no local tag behind, so the retry can create v0.1.0 again.
        assert !git(integrator, 'tag')
        git(integrator, 'config', '--unset', 'remote.origin.pushurl')
        integrate('createNewVersion', '-PversionType=minor')
        // The retry succeeds and central ends with exactly one tag.
        assert build.centralTags() == ['v0.1.0']
    }

    @Test
    void createMaintenanceBranchStartsAtTheHighestVersionOfItsMajor() {
        // Only 1.x is released, so maintaining major 1 is refused.
        release('1.9.0')
        gradle(dev, 'createMaintenanceBranch', '-PmaintainedVersion=1')
                .fails("Maintenance branch 'maintenance_v1' cannot be created before version 2.0.0 is released!")
        release('1.10.0')
        release('2.0.0')
        gradle(dev, 'createMaintenanceBranch', '-PmaintainedVersion=1').ok()
        // The branch starts at the highest 1.x by numeric order, which is 1.10.0, not 1.9.0.
        assert build.centralCommit('maintenance_v1') == build.centralCommit('v1.10.0^{commit}')
        gradle(dev, 'createMaintenanceBranch', '-PmaintainedVersion=1').fails("Maintenance branch 'maintenance_v1' already exists!")
        gradle(dev, 'createMaintenanceBranch', '-PmaintainedVersion=x').fails("Could not convert 'x' to an integer!")
    }

    @Test
    void createMaintenanceFeatureBranchesOffTheMaintenanceBranch() {
        maintainVersionOne()
        gradle(dev, 'createMaintenanceFeature', '-PmaintainedVersion=1', '-PfeatureName=m1').ok()
        // The maintenance feature starts at the tip of maintenance_v1.
        assert build.centralCommit('maintenance_v1_feature/m1') == build.centralCommit('maintenance_v1')
        assert git(dev, 'rev-parse', '--abbrev-ref', 'HEAD') == 'maintenance_v1_feature/m1'
    }

    @Test
    void goToMaintenanceFeatureChecksOutTheCentralBranch() {
        maintainVersionOne()
        File other = build.clone('other')
        gradle(other, 'createMaintenanceFeature', '-PmaintainedVersion=1', '-PfeatureName=m1').ok()
        commitAndPush(other, 'm1.txt')
        // dev has never fetched the other clone's commit, so goToMaintenanceFeature has to get it
        // from central.
        gradle(dev, 'goToMaintenanceFeature', '-PmaintainedVersion=1', '-PfeatureName=m1').ok()
        assert git(dev, 'rev-parse', 'HEAD') == build.centralCommit('maintenance_v1_feature/m1')
    }

    @Test
    void discardMaintenanceFeatureRemovesTheBranch() {
        maintainVersionOne()
        gradle(dev, 'createMaintenanceFeature', '-PmaintainedVersion=1', '-PfeatureName=m1').ok()
        gradle(dev, 'discardMaintenanceFeature', '-PmaintainedVersion=1', '-PfeatureName=m1').ok()
        // Only the feature branch is removed; maintenance_v1 and master stay.
        assert build.centralBranches().sort() == ['maintenance_v1', 'master']
        assert !git(dev, 'branch', '--list', 'maintenance_v1_feature/m1')
    }

    @Test
    void integrateFeatureFastForwardsMasterWithoutATag() {
        gradle(dev, 'createFeature', '-PfeatureName=f1').ok()
        commitAndPush(dev, 'f1.txt')
        gradle(dev, 'deliverFeature').ok()
        String commit = git(dev, 'rev-parse', 'feature/f1')
        integrate('integrateFeature')
        // Integrating a plain feature moves master but creates no version tag; tags come only from
        // createNewVersion.
        assert build.centralCommit('master') == commit
        assert build.centralBranches() == ['master']
        assert build.centralTags().isEmpty()
    }

    @Test
    void integrateMaintenanceFeatureMovesTheMaintenanceBranch() {
        String commit = deliverMaintenanceFeature()
        // Delivery puts maintenance_v1_preRelease at the feature's commit.
        assert build.centralCommit('maintenance_v1_preRelease') == commit
        integrate('integrateMaintenanceFeature', '-PmaintainedVersion=1')
        assert build.centralCommit('maintenance_v1') == commit
        // Both the feature branch and the pre-release branch are removed.
        assert build.centralBranches().sort() == ['maintenance_v1', 'master']
    }

    @Test
    void prepareMaintenanceFeatureIntegrationChecksOutThePreRelease() {
        String commit = deliverMaintenanceFeature()
        integrate('prepareMaintenanceFeatureIntegration', '-PmaintainedVersion=1')
        assert git(integrator, 'rev-parse', '--abbrev-ref', 'HEAD') == 'maintenance_v1_preRelease'
        assert git(integrator, 'rev-parse', 'HEAD') == commit
    }

    @Test
    void cancelMaintenanceIntegrationRemovesThePreRelease() {
        deliverMaintenanceFeature()
        integrate('cancelMaintenanceIntegration', '-PmaintainedVersion=1')
        // Only maintenance_v1_preRelease is removed.
        assert build.centralBranches().sort() == ['maintenance_v1', 'maintenance_v1_feature/m1', 'master']
    }

    @Test
    void showMaintenanceIntegrationStatusNamesTheDeliveredCommit() {
        String commit = deliverMaintenanceFeature()
        // commit[0..6] is the seven-character short id that the status message prints.
        assert integrate('showMaintenanceIntegrationStatus', '-PmaintainedVersion=1')
                .contains("Found a feature delivered for integration with commit id ${commit[0..6]}")
    }

    @Test
    void createNewMaintenanceVersionTagsAPatchOnTheMaintenanceBranch() {
        String commit = deliverMaintenanceFeature()
        integrate('integrateMaintenanceFeature', '-PmaintainedVersion=1')
        integrate('createNewMaintenanceVersion', '-PmaintainedVersion=1', '-PversionType=patch')
        // maintenance_v1 began at v1.0.0, so a patch bump on it gives 1.0.1.
        assert centralVersion('maintenance_v1') == "version='1.0.1'"
        assert build.centralCommit('v1.0.1^{commit}') == build.centralCommit('maintenance_v1')
        // The parent of the bump commit is the integrated commit, so the bump adds exactly one
        // commit on top of it.
        assert build.centralCommit('maintenance_v1^') == commit
        // master is untouched and still reads 2.0.0.
        assert centralVersion('master') == "version='2.0.0'"
    }
}
