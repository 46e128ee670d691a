package ro.pelrarix.gradle.plugins.amworkflow.actions.conf

import groovy.transform.Immutable

/**
 * Configuration for operations involving versioning.
 */
@Immutable
class VersionedConfiguration {
    /** File where the version from develop is stored. */
    String versionFile
    /** Commit message <code>String</code> used when incrementing the version in develop. */
    Closure<String> bumpVersionCommitMessage
    /** Used for getting a maintenanceBranch <code>String</code> from a <i>base</i> {@code version}. */
    Closure<String> maintenanceBranchFromMaintainedVersion
    /** Used for getting a <i>base</i> version from a concrete {@code branch}. */
    Closure<String> maintainedVersionFromMaintenanceBranch
    /**
     * Decide if a {@code branch} is a maintenance branch.
     * <p>
     * For instance, a <em>maintenance branch</em> could be <em>maintenance/7.1.x</em>
     */
    Closure<Boolean> isMaintenanceBranch
    /**
     * Decide if a {@code branch} is a pseudo-maintenance branch.
     * <p>
     * A <em>pseudo-maintenance branch</em> is a branch from where we can create a patch.
     * For instance, a pseudo-maintenance branch could be <em>hotfix-7.1.2</em>.
     * <p>
     * <b>Note:</b> in the example above, there is no maintenance branch named
     * like <em>maintenance/7.1.x</em> (from which we'd branch for hotfix-7.1.2,
     * and then merge the hotfix back there; maybe at some point we will merge
     * both of them, when maintenance/7.1.x is updated with some fixes.
     */
    Closure<Boolean> isPseudoMaintenanceBranch
}
