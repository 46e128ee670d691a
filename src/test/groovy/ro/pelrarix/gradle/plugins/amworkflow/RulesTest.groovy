/*
 * Checks the rules directly, without running gradle: how Version parses, orders and bumps
 * versions; the names that the continuous and maintenance configurations give to branches and
 * tags; and GrGitRepo.relation on a small local history. The first three tests call the classes
 * directly. The last test builds a throwaway repository with the git command, opens it through
 * GrGitRepo and closes it in finally.
 */
package ro.pelrarix.gradle.plugins.amworkflow

import org.junit.Test
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.ConfigurationFactory
import ro.pelrarix.gradle.plugins.amworkflow.actions.versioned.Version
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.git.GrGitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.ContinuousExtension
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.VersionedExtension

import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.git

/** The rules the tasks rest on: versions, branch naming and commit relations. */
class RulesTest {

    @Test
    void versionsParseSortAndBump() {
        // Parsing compares by value: '1.10.0' gives major 1, minor 10 and patch 0.
        assert Version.fromString('1.10.0') == new Version(1, 10, 0)
        // Leading zeros and strings with only two parts are not version strings.
        assert !Version.isVersionString('1.02.0') && !Version.isVersionString('1.2')
        try {
            Version.fromString('1.02.0')
            assert false
        } catch (AssertionError expected) {
        }
        // Ordering is numeric for each part, so 1.9.0 sorts before 1.10.0, which plain string
        // order would reverse.
        assert ['1.10.0', '1.9.0', '0.1.0'].collect { Version.fromString(it) }.sort()*.toString() == ['0.1.0', '1.9.0', '1.10.0']

        def v = new Version(1, 4, 2)
        // Each bump resets the lower parts: from 1.4.2, a major bump gives 2.0.0, a minor bump
        // 1.5.0 and a patch bump 1.4.3.
        assert Version.makeNewMajorFrom(v).toString() == '2.0.0'
        assert Version.makeNewMinorFrom(v).toString() == '1.5.0'
        assert Version.makeNewPatchFrom(v).toString() == '1.4.3'
        // Consecutive means exactly one bump after the other version: 1.3.0 is the minor bump
        // after 1.2.7, while 1.3.1 is not. With null as the previous version, 0.0.1 counts as
        // consecutive.
        assert new Version(1, 3, 0).isConsecutiveTo(new Version(1, 2, 7))
        assert !new Version(1, 3, 1).isConsecutiveTo(new Version(1, 2, 7))
        assert new Version(0, 0, 1).isConsecutiveTo(null)
    }

    @Test
    void continuousNamesFeatureBranchesAndBuildTags() {
        // Uses the default ContinuousExtension settings.
        def conf = ConfigurationFactory.fromContinuousExtension(new ContinuousExtension())
        assert conf.featureBranchFromFeatureName('login') == 'feature/login'
        assert conf.featureNameFromFeatureBranch('feature/login') == 'login'
        // 'feature/' with an empty name is not a feature branch.
        assert conf.isFeatureBranch('feature/login') && !conf.isFeatureBranch('feature/')
        // A pseudo feature branch resembles a feature branch but differs, here in letter case. The
        // real prefix and an unrelated name are not pseudo.
        assert conf.isPseudoFeatureBranch('Feature/x') && !conf.isPseudoFeatureBranch('feature/x') && !conf.isPseudoFeatureBranch('feat')
        // Continuous release names are build- plus a timestamp, so a version tag such as v1.0.0 is
        // not one.
        assert conf.isReleaseName('build-20261225000000') && !conf.isReleaseName('v1.0.0')
        assert conf.releaseIdFromReleaseName(conf.releaseNameFromReleaseId('123')) == '123'
    }

    @Test
    void maintenanceConfigurationRenamesBranchesWithinItsMajor() {
        // The CI trigger map is keyed by the major version, here 2.
        def ext = new VersionedExtension(maintenanceIntegrationURLTriggers: [2: 'http://127.0.0.1/ci2'])
        def conf = ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext, '2')
        // Every maintenance name carries the maintenance_v2 prefix.
        assert conf.releaseBranch == 'maintenance_v2'
        assert conf.preReleaseBranch == 'maintenance_v2_preRelease'
        assert conf.featureBranchFromFeatureName('fix') == 'maintenance_v2_feature/fix'
        // A plain feature/fix is not a feature branch in the maintenance configuration.
        assert conf.isFeatureBranch('maintenance_v2_feature/fix') && !conf.isFeatureBranch('feature/fix')
        assert conf.releaseCIJobURL == 'http://127.0.0.1/ci2'

        def versioned = conf.versioned
        // The maintained version is read from a derived branch name, preRelease suffix included,
        // and may have several digits.
        assert versioned.maintainedVersionFromMaintenanceBranch('maintenance_v12_preRelease') == '12'
        // maintenance_v0 is not a maintenance branch, so version 0 cannot be maintained.
        assert versioned.isMaintenanceBranch('maintenance_v12') && !versioned.isMaintenanceBranch('maintenance_v0')
        // Wrong case and version 0 look like maintenance branches without being valid ones. A
        // valid branch, or a name that lacks a number, does not count as pseudo.
        assert versioned.isPseudoMaintenanceBranch('MAINTENANCE_v3') && versioned.isPseudoMaintenanceBranch('maintenance_v0')
        assert !versioned.isPseudoMaintenanceBranch('maintenance_v3') && !versioned.isPseudoMaintenanceBranch('maintenance_v')
    }

    @Test
    void relationComparesCommitsByHistory() {
        File dir = File.createTempDir('relation', '')
        git(dir, 'init', '-q', '-b', 'master')
        git(dir, 'config', 'user.name', 'r')
        git(dir, 'config', 'user.email', 'r@localhost')
        // The history is base, then ahead on master, and side branched from base with its own
        // diverged commit, so ahead and side share base but neither contains the other.
        git(dir, 'commit', '-q', '--allow-empty', '-m', 'base')
        git(dir, 'branch', 'base')
        git(dir, 'commit', '-q', '--allow-empty', '-m', 'ahead')
        git(dir, 'checkout', '-q', '-b', 'side', 'base')
        git(dir, 'commit', '-q', '--allow-empty', '-m', 'diverged')

        // The repository has no remote configured, so these checks touch only local commits.
        GitRepo repo = GrGitRepo.open(dir.path, 'origin')
        try {
            def base = repo.commitIdOfBranch('base')
            def ahead = repo.commitIdOfBranch('master')
            def side = repo.commitIdOfBranch('side')
            assert repo.relation(base, base) == GitRepo.Relation.SAME
            // base is reachable from ahead, so base is the ancestor in the first position.
            assert repo.relation(base, ahead) == GitRepo.Relation.ANCESTOR
            assert repo.relation(ahead, base) == GitRepo.Relation.DESCENDANT
            // ahead and side have diverged, so neither is an ancestor of the other.
            assert repo.relation(ahead, side) == GitRepo.Relation.NONE
        } finally {
            // Closing in finally releases the repository even when an assertion fails.
            repo.close()
        }
    }
}
