/*
 * Bundles workflow settings (central repository, branch names, name/branch conversion closures, CI
 * job address and credentials, and a nested versioned part) into one value object.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.conf

import groovy.transform.Immutable

@Immutable
class Configuration {
    String centralGitRepository
    /**
     * Paired with featureNameFromFeatureBranch, which maps the other way.
     */
    Closure<String> featureBranchFromFeatureName
    Closure<String> featureNameFromFeatureBranch
    Closure<Boolean> isFeatureBranch
    Closure<Boolean> isPseudoFeatureBranch
    String preReleaseBranch
    String releaseBranch
    Closure<String> releaseNameFromReleaseId
    Closure<String> releaseIdFromReleaseName
    Closure<Boolean> isReleaseName
    String releaseCIJobURL
    String ciUsername
    String ciPassword

    VersionedConfiguration versioned
}
