/*
 * Builds the Runnable for each developer workflow task without running it; the caller decides when
 * to invoke run(). Feature create, discard and checkout actions receive a Configuration derived
 * from the whole extension. Their maintenance variants derive it from ext.versioned plus a
 * maintained version, so the same CreateFeature, DiscardFeature and GoToFeature classes serve both
 * cases. Delivery, maintenance branch creation and central sync receive the raw extension instead.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.ConfigurationFactory
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt

/**
 * Provides the core actions for each of the main developer workflow tasks.
 */
public class DeveloperActions {
    /**
     * Create a new feature
     */
    static Runnable newCreateFeatureAction(PluginExt ext, GitRepo git, String featureName) {
        // The same class serves the maintenance variant below; only the way the Configuration is
        // built differs.
        new CreateFeature(ConfigurationFactory.fromExtension(ext), git, featureName)
    }

    /**
     * Delivers a feature
     */
    static Runnable newDeliverFeatureAction(PluginExt ext, GitRepo git) {
        // Unlike the feature actions, no Configuration is derived here; DeliverFeature takes the
        // extension and the repository as they are.
        new DeliverFeature(ext, git)
    }

    /**
     * Discards a feature
     */
    static Runnable newDiscardFeatureAction(PluginExt ext, GitRepo git, String featureName) {
        new DiscardFeature(ConfigurationFactory.fromExtension(ext), git, featureName)
    }

    /**
     * Checkout a feature
     */
    static Runnable newGoToFeatureAction(PluginExt ext, GitRepo git, String featureName) {
        new GoToFeature(ConfigurationFactory.fromExtension(ext), git, featureName)
    }

    /**
     * Creates a new maintenance branch
     */
    static Runnable newCreateMaintenanceBranchAction(PluginExt ext, GitRepo git, String version) {
        // Here the version goes straight to the action, since no Configuration is derived for this
        // action.
        new CreateMaintenanceBranch(ext, git, version)
    }

    /**
     * Creates a new maintenance feature
     */
    static Runnable newCreateMaintenanceFeatureAction(PluginExt ext, GitRepo git, String featureName, String version) {
        // The version is handed to the Configuration factory together with ext.versioned rather
        // than to CreateFeature, so the feature action itself never sees the maintained version.
        new CreateFeature(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, version), git, featureName)
    }

    /**
     * Discards a maintenance feature
     */
    static Runnable newDiscardMaintenanceFeatureAction(PluginExt ext, GitRepo git, String featureName, String version) {
        new DiscardFeature(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, version), git, featureName)
    }

    /**
     * Checkout a maintenance feature
     */
    static Runnable newGoToMaintenanceFeatureAction(PluginExt ext, GitRepo git, String featureName, String version) {
        new GoToFeature(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, version), git, featureName)
    }

    /**
     * Synchronizes with central
     */
    static Runnable newSyncWithCentralAction(PluginExt ext, GitRepo git) {
        new SyncWithCentral(ext, git)
    }
}
