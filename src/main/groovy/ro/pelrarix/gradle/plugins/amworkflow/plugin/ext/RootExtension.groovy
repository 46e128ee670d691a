/*
 * Holds one workflow type string, with equality, hash code and string form generated from it.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.ext

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString
class RootExtension {
    /** e.g.: VERSIONED|CONTINUOUS */
    String workflowType

    /**
     * Without an argument the type defaults to "VERSIONED".
     */
    public RootExtension(final String workflowType = "VERSIONED") {
        this.workflowType = workflowType
    }
}
