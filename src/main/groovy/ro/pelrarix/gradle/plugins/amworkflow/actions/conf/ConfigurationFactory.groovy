/*
 * Builds the branch-naming Configuration for the continuous or versioned workflow from the
 * plugin's extension settings, turning configured prefixes into closures that build, split and
 * recognise feature branch names, release tags and maintenance branch names. fromExtension picks
 * the builder by workflow type; the versioned builders also attach a VersionedConfiguration from
 * createVersionedConfiguration. The maintenance builder reuses that object's
 * maintenanceBranchFromMaintainedVersion closure, curried with one version, to rename the feature
 * root and the pre-release and release branches.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.conf

import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.ContinuousExtension
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.PluginExt
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.VersionedExtension
import ro.pelrarix.gradle.plugins.amworkflow.plugin.ext.WorkflowType

/**
 * Constructs a {@link Configuration} based on extension objects as read from the project
 * <p>
 * All the directly configured fields will be set as they are; derived fields will be build from the
 * required parts.
 */
public class ConfigurationFactory {
	/** The delimiter used between a feature branch root and a feature name */
	private final static String DELIM = '/'
	/** The delimiter used between the parts of a maintenance branch name */
	private final static String MAINTENANCE_DELIM = '_'

	/** Using the PluginExt extension construct a new Configuration object.
	 *
	 * @param ext
	 * @return new Configuration object
	 */
	public static Configuration fromExtension(PluginExt ext) {
		// The workflow type is matched as a string against each enum constant's toString(), not
		// against the enum value itself.
		switch (ext.root.workflowType) {
			case WorkflowType.CONTINUOUS.toString():
				return fromContinuousExtension(ext.continuous)
			case WorkflowType.VERSIONED.toString():
				return fromVersionedExtension(ext.versioned)
			default:
				// Groovy checks assert statements at all times, so an unrecognised workflow type
				// throws AssertionError here instead of returning null.
				assert false
				return null
		}
	}


	/** Using the ContinuousExtension extension construct a new Configuration object.
	 *
	 * @param ext
	 * @return new Configuration object
	 */
	public static Configuration fromContinuousExtension(ContinuousExtension ext) {
		// With featureBranchPrefix "feature", fPrefix is "feature/" and sz is 8, so
		// "feature/login" splits to "login". isFeatureBranch needs at least one character after
		// the slash. isPseudoFeatureBranch catches near misses such as "Feature/x": the
		// case-sensitive regex fails, but its first 8 characters equal "feature/" ignoring case.
		String fPrefix = ext.featureBranchPrefix + DELIM
		Integer sz = fPrefix.size()
		new Configuration(
				centralGitRepository: ext.centralGitRepository,

				featureBranchFromFeatureName: { featureName -> fPrefix + featureName },
				featureNameFromFeatureBranch: { featureBranch -> featureBranch[sz..-1] },
				isFeatureBranch: { branch -> branch ==~ fPrefix + '.+' },
				isPseudoFeatureBranch: { String branch -> !(branch ==~ fPrefix + '.+') && branch.size() > sz ? fPrefix.equalsIgnoreCase(branch[0..(sz - 1)]) : false },

				preReleaseBranch: ext.preReleaseBranch,
				releaseBranch: ext.releaseBranch,
				releaseNameFromReleaseId: { releaseId -> ext.releaseTagPrefix + releaseId },
				releaseIdFromReleaseName: { releaseName -> releaseName[ext.releaseTagPrefix.size() ..-1] },
				isReleaseName: { tag -> tag ==~ ext.releaseTagPrefix + '.+' },

				releaseCIJobURL: ext.integrationURLTrigger,

				ciUsername: ext.ciUsername,
				ciPassword: ext.ciPassword,

				// no versioned extension
				versioned: null
		)
	}


	/** Using the VersionedExtension extension construct a new Configuration object.
	 *
	 * @param ext
	 * @return new Configuration object
	 */
	public static Configuration fromVersionedExtension(VersionedExtension ext) {
		// Same feature-branch closures as the continuous builder; here releases come from
		// mainBranch, and tags are built and parsed with versionPrefix.
		String fPrefix = ext.featureBranchPrefix + DELIM
		Integer sz = fPrefix.size()
		new Configuration(
				centralGitRepository: ext.centralGitRepository,

				featureBranchFromFeatureName: { featureName -> fPrefix + featureName },
				featureNameFromFeatureBranch: { featureBranch -> featureBranch[sz..-1] },
				isFeatureBranch: { branch -> branch ==~ fPrefix + '.+' },
				isPseudoFeatureBranch: { String branch -> !(branch ==~ fPrefix + '.+') && branch.size() > sz ? fPrefix.equalsIgnoreCase(branch[0..(sz - 1)]) : false },

				preReleaseBranch: ext.preReleaseBranch,
				releaseBranch: ext.mainBranch,
				releaseNameFromReleaseId: { releaseId -> ext.versionPrefix + releaseId },
				releaseIdFromReleaseName: { releaseName -> releaseName[ext.versionPrefix.size()..-1] },
				isReleaseName: { tag -> tag ==~ ext.versionPrefix + '.+' },

				releaseCIJobURL: ext.mainIntegrationURLTrigger,

				ciUsername: ext.ciUsername,
				ciPassword: ext.ciPassword,

				versioned: createVersionedConfiguration(ext)
		)
	}

	/** Using the VersionedExtension extension construct a new Configuration object for a maintained,
	 *  version branch.
	 *  <p>
	 *  The only difference from the fromVersionedExtension() is the fact that the release branch is
	 *  reconfigured to produce the name of the required maintenance branch.
	 * @param ext
	 * @param maintainedVersion
	 * @return new Configuration object
	 */
	public static Configuration fromVersionedExtensionWithMaintenedVersion(VersionedExtension ext, String maintainedVersion) {
		// Built first so that its maintenance-branch closure can derive this configuration's
		// branch names.
		def versioned = createVersionedConfiguration(ext)

		// Currying fixes the maintained version and leaves the sub-branch argument. With
		// maintenanceBranchPrefix "maint", versionPrefix "v" and version "2", noPrefix("feature")
		// gives "maint_v2_feature", and noPrefix('') gives "maint_v2", because an empty sub-branch
		// adds no delimiter.
		def noPrefix = versioned.maintenanceBranchFromMaintainedVersion.curry(maintainedVersion)
		// Continuing the example, feature branches become "maint_v2_feature/<name>", which keeps
		// them inside that maintenance line.
		String fPrefix = noPrefix(ext.featureBranchPrefix) + DELIM
		Integer sz = fPrefix.size()
		// The CI trigger is looked up by the maintained version converted to int, so a non-numeric
		// version fails here.
		new Configuration(
				centralGitRepository: ext.centralGitRepository,

				featureBranchFromFeatureName: { featureName -> fPrefix + featureName },
				featureNameFromFeatureBranch: { featureBranch -> featureBranch[sz..-1] },
				isFeatureBranch: { branch -> branch ==~ fPrefix + '.+' },
				isPseudoFeatureBranch: { String branch -> !(branch ==~ fPrefix + '.+') && branch.size() > sz ? fPrefix.equalsIgnoreCase(branch[0..(sz - 1)]) : false },

				preReleaseBranch: noPrefix(ext.preReleaseBranch),
				releaseBranch: noPrefix(''),
				releaseNameFromReleaseId: { releaseId -> ext.versionPrefix + releaseId },
				releaseIdFromReleaseName: { releaseName -> releaseName[ext.versionPrefix.size()..-1] },
				isReleaseName: { tag -> tag ==~ ext.versionPrefix + '.+' },

				releaseCIJobURL: ext.maintenanceIntegrationURLTriggers[maintainedVersion as int],

				ciUsername: ext.ciUsername,
				ciPassword: ext.ciPassword,

				versioned: versioned
		)
	}

	/**
	 * The versioned workflow needs to construct additional maintenance branch related strings
	 * <p>The maintenance branches are produced based on main branch name from
	 * released versions. */
	private static VersionedConfiguration createVersionedConfiguration(VersionedExtension ext) {
		// With "maint" and "v", mRoot is "maint_v" and the pattern accepts "maint_v12" or
		// "maint_v12_fix". The version must be a positive number with no leading zero, and group 1
		// captures it, giving "12".
		def mRoot = ext.maintenanceBranchPrefix + MAINTENANCE_DELIM + ext.versionPrefix
		def mPattern = mRoot + '([1-9][0-9]*)' + "(${MAINTENANCE_DELIM}.+)?"
		new VersionedConfiguration(
				versionFile: ext.versionFile,
				bumpVersionCommitMessage: ext.bumpVersionCommitMessage,

				maintenanceBranchFromMaintainedVersion: { maintainedVersion, subBranch -> mRoot + maintainedVersion + (subBranch ? MAINTENANCE_DELIM + subBranch : '') },
				maintainedVersionFromMaintenanceBranch: { maintenanceBranch -> (maintenanceBranch =~ mPattern)[0][1] },
				isMaintenanceBranch: { branch -> branch ==~ mPattern },
				isPseudoMaintenanceBranch: { String branch ->
					int sz = mRoot.size()
					// This flags names that start with mRoot ignoring case but fail the pattern,
					// such as "MAINT_v3" or "maint_v0". A name no longer than mRoot is never
					// flagged.
					!(branch ==~ mPattern) && (branch.size() > sz ? mRoot.equalsIgnoreCase(branch[0..(sz - 1)]) : false)
				}
		)
	}
}
