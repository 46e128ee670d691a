/*
 * Switches the developer to an existing feature: it verifies the feature branch exists on central,
 * checks out the local feature branch, then compares it with its upstream copy. The existence
 * check runs first, so an unknown feature stops the action before any branch switch. Only a local
 * branch that lags behind upstream is updated, by fast-forward; divergence or unpushed work is
 * just reported.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.developer

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo.Relation

/**
 * A 'go to feature' action
 */
class GoToFeature extends AbstractFeatureAction {
    /**
     * Ctor.
     *
     * @param conf the configuration
     * @param git the {@linkplain GitRepo git repo adapter}
     * @param featureName the ID of the feature to go to
     */
    GoToFeature(
            Configuration conf,
            GitRepo git,
            String featureName) {
        super(conf, git, featureName)
    }

    @Override
    protected void runFeatureAction() {
        featureMustExist()
        checkOutLocalFeatureBranch()
        syncWithUpstreamFeatureBranch()
    }

    private void featureMustExist() {
        // A branch known on central passes. Any other name throws below, and a case-insensitive
        // match on central's tracking branches is used only to suggest the right spelling.
        if (git.isCentralBranch(featureBranch)) return
        String remotePrefix = conf.centralGitRepository + '/'
        String remoteFeatureBranch = remotePrefix + featureBranch
        String potentialRemoteFeatureBranch = git.remoteTrackingCentralBranches().find {
            remoteFeatureBranch.equalsIgnoreCase it
        }
        if (!potentialRemoteFeatureBranch) {
            throw new GradleException("Feature '$featureName' does not exist!")
        } else {
            // Strips the remote prefix: with central 'origin', the match 'origin/Feature-X' minus
            // the 7-character 'origin/' gives 'Feature-X', which is turned back into a feature
            // name for the hint.
            String potentialFeatureBranch = potentialRemoteFeatureBranch[remotePrefix.size()..-1]
            String potentialFeature = conf.featureNameFromFeatureBranch potentialFeatureBranch
            throw new GradleException("Feature '$featureName' does not exist! (Did you mean '$potentialFeature'?)")
        }
    }

    private void checkOutLocalFeatureBranch() {
        checkOutBranch featureBranch
    }

    private void syncWithUpstreamFeatureBranch() {
        def centralName = conf.centralGitRepository
        def upstreamBranchName = "$centralName/$featureBranch"
        def localToUpstreamRelation = git.relation(
                git.commitIdOfBranch(featureBranch),
                git.commitIdOfRemoteBranch(upstreamBranchName))
        // ANCESTOR means the local tip lies behind upstream, so a fast-forward is enough. NONE
        // (diverged) and DESCENDANT (ahead) only print advice and leave the branch untouched.
        switch (localToUpstreamRelation) {
            case Relation.SAME:
                break
            case Relation.ANCESTOR:
                git.fastForwardCurrentBranchTo upstreamBranchName
                break
            case Relation.NONE:
                println "You need to merge '$upstreamBranchName' to '$featureBranch' before continuing work on this feature!"
                break
            case Relation.DESCENDANT:
                println "There are changes on branch '$featureBranch' not yet pushed to '$centralName'!"
                break
            default: assert false
        }
    }

}
