/*
 * Models a major.minor.patch version as an immutable value, sorted by major, then minor, then
 * patch. Strings are parsed only after they match a pattern that rejects leading zeros. The three
 * closures build the next major, minor or patch version, and isConsecutiveTo compares against
 * them.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.versioned

import groovy.transform.Immutable
import groovy.transform.Sortable

@Immutable
@Sortable(includes = ["major", "minor", "patch"])
final class Version {

    /**
     * Each part is 0 or has no leading zero, so "1.02.0" fails and "1.2.0" passes.
     */
    static final def VERSION_FORMAT = /^(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)$/
    
    int major
    int minor
    int patch
    
    /**
     * Lower parts reset to zero, so 1.4.2 gives 2.0.0 here and 1.5.0 for a new minor.
     */
    static final def makeNewMajorFrom = { Version version -> new Version(version.major + 1,0,0) }
    static final def makeNewMinorFrom = { Version version -> new Version(version.major, version.minor + 1, 0) }
    static final def makeNewPatchFrom = { Version version -> new Version(version.major, version.minor, version.patch + 1) }
    
    static final Version fromString(final String versionString) {
        // Groovy asserts always run, so a malformed string throws an AssertionError.
        assert isVersionString(versionString)
        def versionTokens = versionString.tokenize('.')
        assert versionTokens.size() == 3
        def newVersion = new Version(major: versionTokens.get(0) as int, minor: versionTokens.get(1) as int , patch: versionTokens.get(2) as int)
        return newVersion
    }
    
    @Override
    String toString() {
        def versionString = "$major.$minor.$patch"
        assert isVersionString(versionString)
        return versionString
    }
    
    static def isVersionString(final String versionString) {
        versionString ==~ /$VERSION_FORMAT/
    }
    
    // A missing previous version counts as consecutive; otherwise this must be the next major, minor or patch
    boolean isConsecutiveTo(final Version version) {
        // The null check comes first and short-circuits, so the closures never get a null version.
        // For example, 1.3.0 follows 1.2.7, but 1.3.1 does not.
        def isConsecutive = (version == null || this == makeNewMajorFrom(version) || this == makeNewMinorFrom(version)) ||
                        this == makeNewPatchFrom(version)
        return isConsecutive
    }
	
}
