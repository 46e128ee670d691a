/*
 * Each factory method builds one integrator action as a Runnable from the plugin extension and a
 * GitRepo. The methods without a version argument derive the Configuration from the whole
 * extension. The maintenance methods derive it from ext.versioned plus a maintained version, so
 * the same action classes run against that version's branches. Each call creates a new
 * Configuration and a new action.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.ConfigurationFactory
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt

/**
 * Helper class used for creating the various actions.
 *
 */
class IntegratorActions {
	
	static Runnable newCancelIntegrationAction(PluginExt ext, GitRepo git) {
		return new CancelIntegration(ConfigurationFactory.fromExtension(ext), git)
	}
	
	static Runnable newIntegrateFeatureAction(PluginExt ext, GitRepo git) {
		return new IntegrateFeature(ConfigurationFactory.fromExtension(ext), git)
	}
	
	static Runnable newPrepareFeatureIntegrationAction(PluginExt ext, GitRepo git) {
		return new PrepareFeatureIntegration(ConfigurationFactory.fromExtension(ext), git)
	}
	
	static Runnable newShowIntegrationStatusAction(PluginExt ext, GitRepo git) {
		return new ShowIntegrationStatus(ConfigurationFactory.fromExtension(ext), git)
	}
	
	static Runnable newContinuousIntegrateFeatureAction(PluginExt ext, GitRepo git) {
		return new ContinuousIntegrateFeature(ConfigurationFactory.fromExtension(ext), git)
	}
	
	/**
	 * versionType is passed unchanged to CreateNewVersion; it is not checked here.
	 */
	static Runnable newCreateNewVersionAction(PluginExt ext, GitRepo git, String versionType) {
		return new CreateNewVersion(ConfigurationFactory.fromExtension(ext), git, versionType)
	}


	/**
	 * Same cancel action as above, but its Configuration comes from ext.versioned and
	 * maintainedVersion instead of the whole extension.
	 */
	static Runnable newCancelMaintenanceIntegrationAction(PluginExt ext, GitRepo git, String maintainedVersion) {
		return new CancelIntegration(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, maintainedVersion), git)
	}

	/**
	 * Builds the same IntegrateFeature as above, but its branches come from the maintained-version
	 * Configuration.
	 */
	static Runnable newIntegrateMaintenanceFeatureAction(PluginExt ext, GitRepo git, String maintainedVersion) {
		return new IntegrateFeature(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, maintainedVersion), git)
	}

	static Runnable newPrepareMaintenanceFeatureIntegrationAction(PluginExt ext, GitRepo git, String maintainedVersion) {
		return new PrepareFeatureIntegration(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, maintainedVersion), git)
	}

	static Runnable newShowMaintenanceIntegrationStatusAction(PluginExt ext, GitRepo git, String maintainedVersion) {
		return new ShowIntegrationStatus(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, maintainedVersion), git)
	}
	
	/**
	 * Takes both the maintained version, which selects the Configuration, and the version type,
	 * which goes straight to CreateNewVersion.
	 */
	static Runnable newCreateNewMaintenanceVersionAction(PluginExt ext, GitRepo git, String maintainedVersion, String versionType) {
		return new CreateNewVersion(ConfigurationFactory.fromVersionedExtensionWithMaintenedVersion(ext.versioned, maintainedVersion), git, versionType)
	}
}
