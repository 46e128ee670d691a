/*
 * Describes each task parameter as a map of its property id and command-line usage hint, which
 * tasks join into usage messages.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.tasks

/** Task parameters for Task definitions|usages. */
public class TaskParameters {
    /**
     * Every map has id and usage keys; VERSION_TYPE adds a narrower usage_maint and ROLE a fixed
     * value.
     */
    public static final def FEATURE_NAME =
        [id: 'featureName', usage: '-PfeatureName=<myFeature>']

    public static final def MAINTAINED_VERSION =
        [id: 'maintainedVersion', usage: '-PmaintainedVersion=<versionNumber>']

    public static final def VERSION_TYPE =
        [id: 'versionType', usage: '-PversionType=major|minor|patch', usage_maint: '-PversionType=minor|patch']

    public static final def ROLE =
        [id: 'role', value: 'INTEGRATOR', usage: '-Prole=INTEGRATOR']
}
