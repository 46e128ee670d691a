/*
 * Narrows developer actions to one named feature. The feature branch name is derived from the
 * feature name by the configuration at construction. Names containing '/' are rejected before the
 * subclass's runFeatureAction runs.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import groovy.transform.PackageScope

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

@PackageScope
abstract class AbstractFeatureAction extends AbstractDeveloperAction {

    protected final String featureName
    protected final String featureBranch

    AbstractFeatureAction(Configuration conf, GitRepo git, String featureName) {
        super(conf, git)
        this.featureName = featureName
        this.featureBranch = conf.featureBranchFromFeatureName(featureName)
    }

    @Override
    protected void runDeveloperAction() {
        // This check runs inside the parent's try, after the release branch is checked out, so
        // rejection also switches back to the initial branch.
        if (featureName.contains('/')) {
            throw new GradleException("Feature name cannot contain the '/' character!")
        }
        runFeatureAction()
    }

    protected abstract void runFeatureAction()
}
