/*
 * Holds the plugin's settings as mutable properties with defaults: the git remote, credentials and
 * branch names, the version file and prefix, a commit-message closure, and the CI trigger URLs and
 * credentials. A caller can build it from positional constructor arguments or set the properties
 * afterwards.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.ext

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * Equality, hash code and string form are generated from all the properties listed below.
 */
@EqualsAndHashCode
@ToString
class VersionedExtension {
    String centralGitRepository = "origin"
    String gitUsername = ""
    String gitPassword = ""
    String featureBranchPrefix = "feature"
    String preReleaseBranch = "preRelease"
    String mainBranch = "master"
    String versionFile = "version.properties"
    String versionPrefix = "v"
    String maintenanceBranchPrefix = "maintenance"
    /**
     * Called with the new version to build the commit text; for example, "1.2.0" gives "Bump
     * version number to 1.2.0".
     */
    Closure<String> bumpVersionCommitMessage = { version -> "Bump version number to ${version}" }
    String mainIntegrationURLTrigger = ""
    Map<String, String> maintenanceIntegrationURLTriggers = [:]
    String ciUsername = ""
    String ciPassword = ""

    /**
     * Groovy generates overloads that drop trailing defaulted parameters, so new
     * VersionedExtension("upstream") changes only the remote name and keeps every other default.
     */
    VersionedExtension(
            String centralGitRepository = "origin",
            String gitUsername = "",
            String gitPassword = "",
            String featureBranchPrefix = "feature",
            String preReleaseBranch = "preRelease",
            String mainBranch = "master",
            String versionFile = "version.properties",
            String versionPrefix = "v",
            String maintenanceBranchPrefix = "maintenance",
            Closure<String> bumpVersionCommitMessage = { version -> "Bump version number to ${version}" },
            String mainIntegrationURLTrigger = "",
            Map<String, String> maintenanceIntegrationURLTriggers = [:],
            String ciUsername = "",
            String ciPassword = ""
    ) {
        // Every property is set from its parameter, so the field initializers above only matter
        // where their values match these defaults.
        this.centralGitRepository = centralGitRepository
        this.gitUsername = gitUsername
        this.gitPassword = gitPassword
        this.featureBranchPrefix = featureBranchPrefix
        this.preReleaseBranch = preReleaseBranch
        this.mainBranch = mainBranch
        this.versionFile = versionFile
        this.versionPrefix = versionPrefix
        this.maintenanceBranchPrefix = maintenanceBranchPrefix
        this.bumpVersionCommitMessage = bumpVersionCommitMessage
        this.mainIntegrationURLTrigger = mainIntegrationURLTrigger
        this.maintenanceIntegrationURLTriggers = maintenanceIntegrationURLTriggers
        this.ciUsername = ciUsername
        this.ciPassword = ciPassword
    }
}
