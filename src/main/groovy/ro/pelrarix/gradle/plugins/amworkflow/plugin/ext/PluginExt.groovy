/*
 * Reads the plugin's Gradle extension objects through dynamic property lookup and copies their
 * values into typed RootExtension, ContinuousExtension and VersionedExtension objects bundled in a
 * PluginExt. validate checks that the root workflowType names one of the two supported workflows
 * and that no extension registered for the other workflow exists. extensionOf builds the root,
 * continuous and versioned parts in that order, and each builder re-reads workflowType through
 * workflowTypeOf. For either of the two types, the builder for the other type returns null.
 * Repository and branch-like values are rejected with a GradleException when they contain a slash.
 */
package ro.pelrarix.gradle.plugins.amworkflow.plugin.ext

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.TupleConstructor

import org.gradle.api.GradleException
import org.gradle.api.Project

import ro.pelrarix.gradle.plugins.amworkflow.WorkflowPlugin

/**
 * The generated tuple constructor takes root, continuous and versioned in field order, while
 * extensionOf relies on named map arguments instead.
 */
@ToString
@EqualsAndHashCode
@TupleConstructor
class PluginExt {
  RootExtension root
  /**
   * Left null by extensionOf when the workflow type is VERSIONED.
   */
  ContinuousExtension continuous
  /**
   * Left null by extensionOf when the workflow type is CONTINUOUS.
   */
  VersionedExtension versioned

  /**
   * Static method that validates the plugin's root extension and either continuous or versioned extension.
   * It throws an exception if there is any issue. The validations performed:
   * <ul>
   *   <li>Property {@code workflowType} of plugin's root extension is either {@link WorkflowType#VERSIONED} or {@link WorkflowType#CONTINUOUS}</li>
   *   <li>If 'versioned' extension exists, it should be used by the plugin (and the same goes for continuous extension)</li>
   * </ul>
   * This method is used especially for checking if these extensions have valid configurations.
   */
  static void validate(Project project) {
    // The raw value is compared against the constant names as strings before conversion, so a
    // wrong value produces a GradleException naming it; the comparison is case sensitive, so
    // "continuous" is rejected.
    def wt = project."${WorkflowPlugin.ROOT_EXTENSION}".workflowType
    if(wt != WorkflowType.CONTINUOUS.toString() && wt != WorkflowType.VERSIONED.toString()) {
      throw new GradleException("Invalid workflow type: $wt")
    }

    // valueOf cannot fail here because the check above admits only the two constant names.
    def workflowType = WorkflowType.valueOf(wt)

    // findByType yields null when no extension of that type is registered, which Groovy truth
    // treats as false, so only a registered VersionedExtension triggers this error.
    if(workflowType == WorkflowType.CONTINUOUS && project.extensions.findByType(VersionedExtension)) {
      throw new GradleException("Workflow type is 'CONTINUOUS' but versioned configuration found!")
    }

    if(workflowType == WorkflowType.VERSIONED && project.extensions.findByType(ContinuousExtension)) {
      throw new GradleException("Workflow type is 'VERSIONED' but continuous configuration found!")
    }
  }

  /**
   * Producing a {@code WorkflowType} according to the value of property {@code workflowType} of plugin's root extension
   */
  static WorkflowType workflowTypeOf(Project project) {
    // Unlike validate, no name check precedes valueOf, so an unrecognised value surfaces as the
    // enum's IllegalArgumentException.
    def wt = project."${WorkflowPlugin.ROOT_EXTENSION}".workflowType
    def workflowType = WorkflowType.valueOf(wt)
    return workflowType
  }

  /**
   * Producing a {@code PluginExt} instance using the read values from the project's extensions
   */
  static PluginExt extensionOf(Project project) {
    // Each of the three builders calls workflowTypeOf on its own, so the root workflowType
    // property is read three times.
    new PluginExt(
        root: rootExtensionOf(project),
        continuous: continuousExtensionOf(project),
        versioned: versionedExtensionOf(project)
    )
  }

  /**
   * Produce a {@code RootExtension} using the read values from the project's extension
   */
  static RootExtension rootExtensionOf(Project project) {
    new RootExtension(workflowType: workflowTypeOf(project))
  }

  /**
   * Produce a {@code ContinuousExtension} using the read values from the project's extension.
   * If the workflow type declared in the plugin's root extension is VERSIONED, this method returns {@code null} as the
   * continuous configuration is not used.
   */
  static ContinuousExtension continuousExtensionOf(Project project) {
    if(workflowTypeOf(project) == WorkflowType.VERSIONED) return null

    // The continuous settings are reached as a nested property of the root extension, both names
    // coming from WorkflowPlugin constants.
    def ext = project."${WorkflowPlugin.ROOT_EXTENSION}"."${WorkflowPlugin.CONTINUOUS_EXTENSION}"

    def centralGitRepository = ext.centralGitRepository
    def gitUsername = ext.gitUsername
    def gitPassword = ext.gitPassword
    def featureBranchPrefix = ext.featureBranchPrefix
    def preReleaseBranch = ext.preReleaseBranch
    def releaseBranch = ext.releaseBranch
    def releaseTagPrefix = ext.releaseTagPrefix
    def integrationURLTrigger = ext.integrationURLTrigger
    def ciUsername = ext.ciUsername
    def ciPassword = ext.ciPassword
    // Dotted path used only in the slash-check error messages, giving the user the full property
    // path to fix.
    def extStr = "${WorkflowPlugin.ROOT_EXTENSION}.${WorkflowPlugin.CONTINUOUS_EXTENSION}"
    // Only these four values are slash-checked; the tag prefix, credentials and trigger URL are
    // copied as read.
    mustNotContainSlashes "${extStr}.centralGitRepository", centralGitRepository
    mustNotContainSlashes "${extStr}.featureBranchPrefix", featureBranchPrefix
    mustNotContainSlashes "${extStr}.preReleaseBranch", preReleaseBranch
    mustNotContainSlashes "${extStr}.releaseBranch", releaseBranch

    new ContinuousExtension(centralGitRepository: centralGitRepository,
        gitUsername: gitUsername,
        gitPassword: gitPassword,
        featureBranchPrefix: featureBranchPrefix,
        preReleaseBranch: preReleaseBranch,
        releaseBranch: releaseBranch,
        releaseTagPrefix: releaseTagPrefix,
        integrationURLTrigger: integrationURLTrigger,
        ciUsername: ciUsername,
        ciPassword: ciPassword)
  }

  /**
   * Produce a {@code VersionedExtension} using the read values from the project's extension.
   * If the workflow type declared in the plugin's root extension is CONTINUOUS, this method returns {@code null} as the
   * versioned configuration is not used.
   */
  static VersionedExtension versionedExtensionOf(Project project) {
    if(workflowTypeOf(project) == WorkflowType.CONTINUOUS) return null
    
    // The versioned settings are reached as a nested property of the root extension, like the
    // continuous ones.
    def ext = project."${WorkflowPlugin.ROOT_EXTENSION}"."${WorkflowPlugin.VERSIONED_EXTENSION}"

    def centralGitRepository = ext.centralGitRepository
    def gitUsername = ext.gitUsername
    def gitPassword = ext.gitPassword
    def featureBranchPrefix = ext.featureBranchPrefix
    def preReleaseBranch = ext.preReleaseBranch
    def mainBranch = ext.mainBranch
    def versionPrefix = ext.versionPrefix
    def mainIntegrationURLTrigger = ext.mainIntegrationURLTrigger
    def ciUsername = ext.ciUsername
    def ciPassword = ext.ciPassword
    def versionFile = ext.versionFile
    def bumpVersionCommitMessage = ext.bumpVersionCommitMessage
    def maintenanceBranchPrefix = ext.maintenanceBranchPrefix
    def maintenanceIntegrationURLTriggers = ext.maintenanceIntegrationURLTriggers
    def extStr = "${WorkflowPlugin.ROOT_EXTENSION}.${WorkflowPlugin.VERSIONED_EXTENSION}"
    // Six values are slash-checked here; the version file, commit message, credentials and trigger
    // settings are copied as read.
    mustNotContainSlashes "${extStr}.centralGitRepository", centralGitRepository
    mustNotContainSlashes "${extStr}.featureBranchPrefix", featureBranchPrefix
    mustNotContainSlashes "${extStr}.preReleaseBranch", preReleaseBranch
    mustNotContainSlashes "${extStr}.mainBranch", mainBranch
    mustNotContainSlashes "${extStr}.versionPrefix", versionPrefix
    mustNotContainSlashes "${extStr}.maintenanceBranchPrefix", maintenanceBranchPrefix

    new VersionedExtension(
        centralGitRepository: centralGitRepository,
        gitUsername: gitUsername,
        gitPassword: gitPassword,
        featureBranchPrefix: featureBranchPrefix,
        preReleaseBranch: preReleaseBranch,
        mainBranch: mainBranch,
        versionPrefix: versionPrefix,
        mainIntegrationURLTrigger: mainIntegrationURLTrigger,
        ciUsername: ciUsername,
        ciPassword: ciPassword,
        versionFile: versionFile,
        bumpVersionCommitMessage: bumpVersionCommitMessage,
        maintenanceIntegrationURLTriggers: maintenanceIntegrationURLTriggers,
        maintenanceBranchPrefix: maintenanceBranchPrefix
    )
  }

  /**
   * contains is a plain substring test, so "feature/" fails and "feature-" passes, and the thrown
   * message quotes the dotted property path it was given.
   */
  private static void mustNotContainSlashes(String property, String value) {
    if(value.contains("/")) throw new GradleException("The '/' character is not allowed in property '$property'!")
  }
}
