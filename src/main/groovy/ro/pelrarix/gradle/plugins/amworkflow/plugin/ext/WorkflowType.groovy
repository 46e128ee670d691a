/*
 * The two workflows a project can follow, named by the root extension's workflowType.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.ext

enum WorkflowType {
    CONTINUOUS,
    VERSIONED
}
