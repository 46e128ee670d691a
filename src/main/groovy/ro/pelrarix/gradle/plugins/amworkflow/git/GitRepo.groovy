/*
 * A local working git repository with one named remote, the central repository, as the workflow
 * actions use it. GrGitRepo implements it on grgit.
 */
package ro.pelrarix.gradle.plugins.amworkflow.git

interface GitRepo {

    /** How the first of two commits stands to the second. */
    enum Relation {
        /** the same commit */
        SAME,
        /** the first is reachable from the second */
        ANCESTOR,
        /** the second is reachable from the first */
        DESCENDANT,
        /** neither is reachable from the other */
        NONE
    }

    String rootDir()
    void close()

    Iterable<String> allTags()
    Iterable<String> allAncestorTags()
    boolean isTag(String tagName)
    void createTag(String tagName)
    void removeTag(String tagName)
    void fetchAllTags()
    void pushTagsToCentral()

    Iterable<String> changes()
    void commitSingleFile(String file, String commitMessage)

    String commitIdOfTag(String tagName)
    String commitIdOfBranch(String branchName)
    String commitIdOfRemoteBranch(String remoteBranchName)
    Relation relation(String firstCommitId, String secondCommitId)

    String currentBranch()
    boolean isDetachedHead()
    void checkoutBranch(String branchName)
    void createLocalAndRemoteBranchAtBranch(String branchName, String startPointBranch)
    void createLocalAndRemoteBranchAtRemoteBranch(String branchName, String startPointRemoteBranch)
    void createLocalAndRemoteBranchAtTag(String branchName, String startPointTag)
    void createLocalBranchTrackingRemote(String branchName, String remoteBranchName)
    boolean isLocalBranchTrackingRemoteBranch(String branchName, String remoteBranchName)
    void fetchAllBranchesAndPrune()
    void removeBranch(String branchName)
    void removeBranchOnCentral(String branchName)
    Iterable<String> localBranches()
    Iterable<String> remoteTrackingCentralBranches()
    boolean isLocalBranch(String branchName)
    boolean isCentralBranch(String branchName)
    void pushBranchToCentral(String branchName)
    void pushBranchToCentralWithTags(String branchName)
    void fastForwardCurrentBranchTo(String someOtherBranch)
    void resetCurrentBranchToCommit(String commitId)
}
