/*
 * Holds the workflow's git remote, credentials, branch names, tag prefix and CI trigger settings
 * as mutable string properties. Each has the same default in its field initializer and in its
 * constructor parameter. Groovy's @EqualsAndHashCode and @ToString build equality, hashing and the
 * string form from these properties.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.ext

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * DSL extension that holds the custom configuration
 * of the development and release workflow
 */
@EqualsAndHashCode
@ToString
class ContinuousExtension {
    // the name of the shared git repository
    String centralGitRepository = 'origin'
    /**
     * Credentials default to empty strings rather than null, so readers always receive a String.
     */
    String gitUsername = ''
    String gitPassword = ''

    // prefix added to the feature branches
    String featureBranchPrefix = 'feature'

    // name of the pre release branch
    String preReleaseBranch = 'preRelease'
    // name of the releasing branch
    String releaseBranch = 'master'

    // the prefix to apply to the generated release tag
    String releaseTagPrefix = 'build-'

    String integrationURLTrigger = ''
    String ciUsername = ''
    String ciPassword = ''

    /**
     * Groovy turns the default arguments into overloads filled left to right, so new
     * ContinuousExtension('upstream', 'me') sets only the repository and username and leaves the
     * rest at their defaults.
     */
    ContinuousExtension(String centralGitRepository = 'origin',
                        String gitUsername = '', String gitPassword = '',
                        String featureBranchPrefix = 'feature',
                        String preReleaseBranch = 'preRelease', String releaseBranch = 'master', String releaseTagPrefix = 'build-',
                        String integrationURLTrigger = '', String ciUsername = '', String ciPassword = '') {

        this.centralGitRepository = centralGitRepository
        this.gitUsername = gitUsername
        this.gitPassword = gitPassword
        this.featureBranchPrefix = featureBranchPrefix

        this.preReleaseBranch = preReleaseBranch
        this.releaseBranch = releaseBranch

        this.releaseTagPrefix = releaseTagPrefix

        this.integrationURLTrigger = integrationURLTrigger
        this.ciUsername = ciUsername
        this.ciPassword = ciPassword
    }
}
