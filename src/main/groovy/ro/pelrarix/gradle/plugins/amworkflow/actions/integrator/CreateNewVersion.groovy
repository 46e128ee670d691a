/*
 * Bumps the project version on the release branch, commits it, tags it and pushes the result to
 * the central repository. The constructor picks the bump closure and the version file; run then
 * checks the working copy and the remote, checks out and syncs the release branch, and finds the
 * highest version tag among ancestors. It then computes the bumped version, validates it, writes
 * and commits it, tags it and pushes. The fields initialBranch, initialReleaseBranchCommitId and
 * createdTag are filled in during run and read by rollBackOnException, which restores the branches
 * and removes the tag if any step throws.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import org.gradle.api.GradleException

import ro.pelrarix.gradle.plugins.amworkflow.actions.BaseAction
import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.actions.versioned.Version
import ro.pelrarix.gradle.plugins.amworkflow.actions.versioned.VersionFile
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

/**
 * Creates a new version.
 */
public class CreateNewVersion extends BaseAction {
    
    /**
     * Chosen once in the constructor, so an unknown version type fails before any git command
     * runs.
     */
    private final Closure<Version> bumper
    private final VersionFile file
    private final String releaseBranch
    
    /**
     * All stay null until run sets them; rollBackOnException skips any step whose value is still
     * unset.
     */
    private String initialBranch
    private String initialReleaseBranchCommitId
    private String createdTag
    
    /**
     * Returned when no ancestor tag parses as a release version; newVersionMustContainChanges
     * skips its check for this value.
     */
    private final static Version NO_VERSION = new Version(0, 0, 0)
    /**
     * Any bumped version that compares below this is rejected in computeAndValidateBumpedVersion.
     */
    private final static Version FIRST_VERSION = new Version(0, 1, 0)
    private final static Map<String, Closure<Version>> bumpers = [
        "major": Version.makeNewMajorFrom,
        "minor": Version.makeNewMinorFrom,
        "patch": Version.makeNewPatchFrom
    ]
    
    public CreateNewVersion(Configuration conf, GitRepo git, String versionType) {
        super(conf, git)
        this.file = new VersionFile(conf.versioned.versionFile, git.rootDir())
        this.bumper = this.getBumper(versionType)
        this.releaseBranch = conf.releaseBranch
    }
    
    /**
     * The lookup is an exact, case-sensitive key match; a null or unlisted type finds nothing and
     * throws.
     */
    private Closure<Version> getBumper(String versionType) {
        def candidate = bumpers.get(versionType)
        if (!candidate)
            throw new GradleException("Invalid value for 'versionType' property: '${versionType}', must be one of: major, minor or patch")
            
        return candidate
    }
    
    @Override
    public void run() {
        // Proceed only if our working copy is clean.
        this.repoMustNotHaveChanges()
        
        // Proceed only if we have a release branch to work on.
        this.mustHaveRemoteReleaseBranch()
        
        // Retrieve everything from remote.
        this.fetchFromCentralAndPrune()
        
        // Remember where we were to get back after processing.
        this.initialBranch = git.currentBranch()
        
        // initialBranch is set before the try, so rollback can always switch back to it.
        try {
            
            // The new version is created on the release branch.
            this.checkOutBranch(this.releaseBranch)
                
            // Before starting to create a new version, ensure there are no unmerged changes from the upstream release branch.
            this.syncReleaseBranchWithUpstream()
            
            // Remember where we are now to get back here if rollback is needed.
            this.initialReleaseBranchCommitId = git.commitIdOfBranch(this.releaseBranch)
            
            def highestAncestorVersion = this.findHighestVersion()
            
            // A bumper may return a version below FIRST_VERSION, and the check for that is done
            // here.
            def bumpedVersion = this.computeAndValidateBumpedVersion(highestAncestorVersion)
            
            // The tag name returned here goes unused; createReleaseTag rebuilds the name from the
            // version file after it is written.
            this.computeAndValidateNewVersionTag(bumpedVersion)
            
            this.newVersionMustContainChanges(highestAncestorVersion)
            
            this.bumpVersionInFile(bumpedVersion)

            this.createReleaseTag()
            
            // Pushing comes last, so an earlier failure changes only the local repository, and
            // rollback restores it.
            this.pushToCentral()
            
        } catch (Exception e) {
            // Rollback runs first, and then the original exception is rethrown so the build still
            // fails with its real cause.
            this.rollBackOnException()
            throw e
        }
    }
    
    private void syncReleaseBranchWithUpstream() {
        def releaseBranch = this.conf.releaseBranch
        assert git.currentBranch() == releaseBranch
        
        def upstreamBranchName = "${this.conf.centralGitRepository}/${releaseBranch}"
            
        // If local equals or is ahead of upstream, nothing is done; if it is behind, it is
        // fast-forwarded; if it has diverged, the build fails.
        switch(git.relation(git.commitIdOfBranch(releaseBranch), git.commitIdOfRemoteBranch(upstreamBranchName))) {
            case [GitRepo.Relation.SAME, GitRepo.Relation.DESCENDANT] : break
            case GitRepo.Relation.ANCESTOR : git.fastForwardCurrentBranchTo(upstreamBranchName); break
            case GitRepo.Relation.NONE : 
                throw new GradleException("Release branch '${releaseBranch}' must be merged with its upstream, '${upstreamBranchName}', before creating a new version!")
            default : assert false // this cannot happen
        }
    }

    private Version findHighestVersion() {
        // Only tags that are release names with a parseable release id count; they are sorted by
        // Version's ordering and the last is the highest.
        Iterable candidates = git.allAncestorTags()
        Iterable versions = candidates.findAll({ candidate -> conf.isReleaseName(candidate) && Version.isVersionString(conf.releaseIdFromReleaseName(candidate)) })
                                 .collect({ versionString -> Version.fromString(conf.releaseIdFromReleaseName(versionString)) })
        return versions ? versions.sort().last() : NO_VERSION
    }

    private Version computeAndValidateBumpedVersion(Version highestAncestorVersion) {
        def bumpedVersion = bumper(highestAncestorVersion)
        if (bumpedVersion < FIRST_VERSION)
            throw new GradleException("Version number less than ${FIRST_VERSION} is not allowed!")
            
        return bumpedVersion
    }

    private String computeAndValidateNewVersionTag(Version bumpedVersion) {
        String versionTag = this.conf.releaseNameFromReleaseId(bumpedVersion.toString())
        if (git.isTag(versionTag)) {
            def commit = git.commitIdOfTag(versionTag)
            throw new GradleException("Version '${bumpedVersion}' already exists; see commit '${commit}'!")
        }
        
        // A case-insensitive scan catches an existing tag that differs from the new one only in
        // letter case.
        def tag = git.allTags().find({ versionTag.equalsIgnoreCase(it) })
        if (tag) {
            def commit = git.commitIdOfTag(tag)
            throw new GradleException("Version tag '${versionTag}' already exists with a different case: '${tag}'; see commit '${commit}'!")
        }
        
        // Cannot create new patch version when a new minor/major version already exists.
        if (bumpedVersion.patch > 0) {
            // For example, a bump to 1.2.3 checks for the tag of the next minor version after it;
            // if that tag exists, the patch is refused.
            def nextMinorVersion = Version.makeNewMinorFrom(bumpedVersion)
            def nextMinorVersionTag = this.conf.releaseNameFromReleaseId(nextMinorVersion.toString())
            if (git.isTag(nextMinorVersionTag))
                throw new GradleException("Cannot create new patch version '${bumpedVersion}' because next minor version ('${nextMinorVersion}') already exists!")
        }
            
        return versionTag
    }
    
    private void newVersionMustContainChanges(Version highestAncestorVersion) {
        if (highestAncestorVersion != NO_VERSION) {
            def highestVersionTag = this.conf.releaseNameFromReleaseId(highestAncestorVersion.toString())
            def commitWithHighestVersionTag = git.commitIdOfTag(highestVersionTag)
            // After the sync, local is the same as upstream or ahead of it, so unpushed local
            // commits count as changes too.
            def commitOnCurrentBranch = git.commitIdOfBranch(this.releaseBranch)
            if (commitOnCurrentBranch == commitWithHighestVersionTag)
                throw new GradleException("Cannot create new version because there are no changes since version '${highestAncestorVersion}'!")
        }
    }
    
    private void bumpVersionInFile(Version bumpedVersion) {
        def currentVersion = file.readVersion()
        // If the file already holds the bumped version, no commit is made, and the tag goes on the
        // current commit.
        boolean fileNeedsUpdate = bumpedVersion != currentVersion
        if (fileNeedsUpdate) { 
            this.file.writeVersion(bumpedVersion)
            git.commitSingleFile(conf.versioned.versionFile, conf.versioned.bumpVersionCommitMessage(bumpedVersion))
        } else
            println("Version in '${conf.versioned.versionFile}' is already bumped, did nothing.")
    }
    
    private void createReleaseTag() {
        def version = this.file.readVersion()
        def tagName = this.conf.releaseNameFromReleaseId(version.toString())
        git.createTag(tagName)
        this.createdTag = tagName
    }
    
    private void rollBackOnException() {
        // The reset happens only if the release branch moved, for example after the version
        // commit. It works because run checked out the release branch before recording this id.
        if (this.initialReleaseBranchCommitId && git.commitIdOfBranch(this.releaseBranch) != this.initialReleaseBranchCommitId) {
            git.resetCurrentBranchToCommit(this.initialReleaseBranchCommitId)
        }

        // A tag left behind would make every retry fail with 'already exists'.
        if (this.createdTag)
            git.removeTag(this.createdTag)
        
        if (this.initialBranch && git.currentBranch() != this.initialBranch)
            git.checkoutBranch(this.initialBranch)
    }
    
    private void pushToCentral() {
        // Pushes the release branch and its tags, including the one just created.
        git.pushBranchToCentralWithTags(this.releaseBranch)
    }
}
