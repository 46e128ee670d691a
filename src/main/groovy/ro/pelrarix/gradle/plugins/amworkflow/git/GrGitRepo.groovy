/*
 * Wraps a grgit handle on a local working repository to answer questions about tags, branches,
 * working-tree changes and commit ancestry, and to change them against one named remote, the
 * central repository. Instances come from the static open factories. The credentialed factory puts
 * the username and password into JVM system properties before opening, and close clears them
 * again. Most mutating methods first assert preconditions against fresh branch, tag or status
 * listings, then run one grgit operation. Branch creation resolves its start point to an
 * abbreviated commit id, creates the local branch, pushes it, then makes it track the pushed
 * branch.
 */
package ro.pelrarix.gradle.plugins.amworkflow.git

import org.ajoberstar.grgit.Branch
import org.ajoberstar.grgit.Commit
import org.ajoberstar.grgit.Grgit
import org.ajoberstar.grgit.Tag
import org.ajoberstar.grgit.operation.BranchAddOp
import org.ajoberstar.grgit.operation.BranchChangeOp
import org.ajoberstar.grgit.operation.BranchListOp
import org.ajoberstar.grgit.operation.MergeOp
import org.ajoberstar.grgit.operation.ResetOp
import org.ajoberstar.grgit.util.JGitUtil

public class GrGitRepo implements GitRepo {
	/**
	 * Property names for grgit authentication; they are set by the credentialed open and cleared
	 * by close.
	 */
	private final static GRGIT_PROP_USERNAME = 'org.ajoberstar.grgit.auth.username'
	private final static GRGIT_PROP_PASSWORD = 'org.ajoberstar.grgit.auth.password'
	
	/**
	 * The name grgit gives the current branch when HEAD is detached; currentBranch and
	 * isDetachedHead compare against it.
	 */
	private final static DETACHED_HEAD = 'HEAD'

	private final Grgit grgit
	private final String centralRepoName
	/**
	 * True only after the credentialed open; close checks it before clearing the two properties.
	 */
	private boolean hasCredentials

	private GrGitRepo(String repoDir, String centralRepoName, boolean hasCredentials) {
		grgit = Grgit.open(dir: repoDir)
		this.centralRepoName = centralRepoName
		this.hasCredentials = hasCredentials
	}
	
	/**
	 * Opens without a directory argument; hasCredentials keeps its default false, so close clears
	 * no properties.
	 */
	private GrGitRepo(String centralRepoName) {
		grgit = Grgit.open()
		this.centralRepoName = centralRepoName
	}

	/**
	 * Opens a non-bare git repository without credentials.
	 * @param repoDir path to a non-bare git repo; can be any directory in the local git repo
	 * @param centralRepoName e.g. 'origin'
	 */
	private GrGitRepo(String repoDir, String centralRepoName) {
		this(repoDir, centralRepoName, false)
	}

	/**
	 * Factory method for non-bare git repository.
	 * @param repoDir path to a non-bare git repo; can be any directory in the local git repo
	 * @param centralRepoName e.g. 'origin'
	 */
	public static def open(String repoDir, String centralRepoName) {
		return new GrGitRepo(repoDir, centralRepoName)
	}

	/**
	 * Factory method for non-bare git repository; the credentials are passed to grgit through system properties.
	 * @param repoDir path to a non-bare git repo; can be any directory in the local git repo
	 * @param centralRepoName e.g. 'origin'
	 * @param username
	 * @param password
	 */
	 public static def open(String repoDir, String centralRepoName, String username, String password) {
		// The properties are set before Grgit.open, so opening already sees them, and they stay
		// JVM-wide until close.
		System.setProperty(GRGIT_PROP_USERNAME, username)
		System.setProperty(GRGIT_PROP_PASSWORD, password)
		return new GrGitRepo(repoDir, centralRepoName, true)
	}
	
	/**
	 * The canonical path resolves relative parts and links, so equal roots compare equal as
	 * strings.
	 */
	public String rootDir() { grgit.repository.rootDir.canonicalPath }

	public void close() {
		grgit.close()
		if (hasCredentials) {
			System.clearProperty(GRGIT_PROP_USERNAME)
			System.clearProperty(GRGIT_PROP_PASSWORD)
		}
	}

	public Iterable<String> allTags() { return grgit.tag.list()*.name }

	/**
	 * Keeps each tag whose commit is an ancestor of the current HEAD.
	 */
	public Iterable<String> allAncestorTags() {
		def currentHead = grgit.head()
		def tagRef = grgit.resolve
		def ancestorTags = grgit.tag.list()
				.findAll { grgit.isAncestorOf(tagRef.toCommit(it), currentHead) }
		return ancestorTags*.name
	}

	public boolean isTag(String tagName) { return tagName in allTags() }
	
	public Iterable<String> stagedChanges() {
		return grgit.status().staged.allChanges
	}

	public Iterable<String> unstagedChanges() {
		return grgit.status().unstaged.allChanges
	}

	public Iterable<String> changes() {
		// Staged entries come first, then unstaged ones; a file staged and then edited again
		// appears twice.
		def result = []
		def stat = grgit.status()
		result.addAll(stat.staged.allChanges)
		result.addAll(stat.unstaged.allChanges)
		return result
	}

	public void commitSingleFile(String file, String commitMessage) {
		assert file in changes()
		// The file may be staged itself, since only it is removed before the emptiness check.
		assert stagedChanges().minus(file).isEmpty() // don't commit if other files were staged for commit
		// git-add only if different/new from HEAD
		if (file in unstagedChanges()) {
			grgit.add(patterns: [file])
		}
		grgit.commit(message: commitMessage)
	}

	public void createTag(String tagName) {
		// Creates a lightweight tag; the assert rejects a name already used by a tag.
		assert !(tagName in allTags())
		//noinspection GroovyAssignabilityCheck
		grgit.tag.add(name: tagName, annotate: false)
	}

	public void removeTag(String tagName) {
		assert tagName in allTags()
		grgit.tag.remove(names: [tagName])
	}

	public String commitIdOfTag(String tagName) {
		assert tagName in allTags()
		// The tag is peeled to its commit, and the abbreviated id is what branch creation and
		// relation consume.
		Tag tag = grgit.resolve.toTag(tagName)
		def commit = grgit.resolve.toCommit(tag)
		return commit.abbreviatedId
	}

	public String commitIdOfBranch(String branchName) {
		assert branchName in localBranches()
		// The full refs/heads prefix selects the local branch even if a tag has the same name.
		Branch branch = grgit.resolve.toBranch("refs/heads/${branchName}")
		def commit = grgit.resolve.toCommit(branch)
		return commit.abbreviatedId
	}

	public String commitIdOfRemoteBranch(String remoteBranchName) {
		// a branch name as it appears under remote repo reference, e.g. 'aaa/bbb/ccc'
		// as opposed from its local tracking branch
		assert remoteBranchName in remoteTrackingCentralBranches()
		def resolver = grgit.resolve
		// Since only refs/remotes is prefixed, the argument must carry the remote name, e.g.
		// 'origin/aaa'.
		Branch remoteBranch = resolver.toBranch("refs/remotes/${remoteBranchName}")
		def commit = resolver.toCommit(remoteBranch)
		return commit.abbreviatedId
	}

	public String currentBranch() {
		def currentBranch = grgit.branch.current.name
		// Returns null when detached, so callers must handle that case.
		return currentBranch != DETACHED_HEAD ? currentBranch : null
	}

	public boolean isDetachedHead() { return grgit.branch.current.name == DETACHED_HEAD }

	public void checkoutBranch(String branchName) { grgit.checkout(branch: branchName) }

	public void createLocalAndRemoteBranchAtBranch(String branchName, String startPointBranch) {
		def startPoint = commitIdOfBranch(startPointBranch)
		createLocalAndRemoteBranch(branchName, startPoint)
	}
	public void createLocalAndRemoteBranchAtRemoteBranch(String branchName, String startPointRemoteBranch) {
		def startPoint = commitIdOfRemoteBranch(startPointRemoteBranch)
		createLocalAndRemoteBranch(branchName, startPoint)
	}
	public void createLocalAndRemoteBranchAtTag(String branchName, String startPointTag) {
		def startPoint = commitIdOfTag(startPointTag)
		createLocalAndRemoteBranch(branchName, startPoint)
	}
	// startPoint is commitId, can be anything resolvable, branch, tag, commit etc., no prefix
	private void createLocalAndRemoteBranch(String branchName, String startPoint) {
		// The name must be free both locally and on the central remote, or the push below could
		// clash.
		assert startPoint != null
		assert ! isLocalBranch(branchName)
		assert ! isCentralBranch(branchName)

		// Added without tracking, because the remote branch exists only after the push that
		// follows.
		grgit.branch.add(name: branchName, startPoint: startPoint, mode: BranchAddOp.Mode.NO_TRACK)
		grgit.push(remote: centralRepoName, refsOrSpecs: [branchName])
		def remoteBranchFullName = "refs/remotes/${centralRepoName}/${branchName}"
		// Example: branch 'feature/x' with central 'origin' ends up tracking
		// refs/remotes/origin/feature/x, the ref the push created.
		grgit.branch.change(name: branchName, startPoint: remoteBranchFullName, mode: BranchChangeOp.Mode.TRACK)
	}

	public void createLocalBranchTrackingRemote(String branchName, String remoteBranchName) {
		// example: createLocalBranchTrackingRemote('aaa', 'origin/xxx')
		// createLocalBranchTrackingRemote('aaa', 'origin/bbb/xxx')
		assert ! isLocalBranch(branchName)
		// The remote name must be part of remoteBranchName; the assert stops an unresolved branch.
		Branch remoteBranchObj = grgit.resolve.toBranch("refs/remotes/${remoteBranchName}")
		assert remoteBranchObj != null
		grgit.branch.add(name: branchName, startPoint: remoteBranchObj.fullName, mode: BranchAddOp.Mode.TRACK)
	}

	public boolean isLocalBranchTrackingRemoteBranch(String branchName, String remoteBranchName) {
		assert branchName in localBranches()
		assert remoteBranchName in remoteTrackingCentralBranches()
		Branch branch = grgit.resolve.toBranch(branchName)
		String remoteBranchFullName = 'refs/remotes/'+remoteBranchName
		// False when the branch tracks nothing; otherwise the full ref names must match exactly.
		return branch.trackingBranch ? branch.trackingBranch.fullName == remoteBranchFullName : false
	}

	public void fetchAllBranchesAndPrune() {
		// fetch with pruning, then a plain fetch
		grgit.fetch(remote: centralRepoName, prune: true)
		grgit.fetch(remote: centralRepoName)
	}
	
	public void fetchAllTags() {
		// The refspec copies every remote tag to a local tag of the same name.
		grgit.fetch(remote: centralRepoName, refSpecs: ['refs/tags/*:refs/tags/*'])
	}

	public void removeBranch(String branchName) {
		assert branchName in localBranches()
		// force removes the branch even if it is not merged.
		grgit.branch.remove(names: [branchName], force:true)
	}

	public void removeBranchOnCentral(String branchName) {
		assert isCentralBranch(branchName)
		// A refspec with an empty source deletes the branch on the remote.
		grgit.push(remote: centralRepoName, refsOrSpecs: [":refs/heads/${branchName}"])
	}

	public Iterable<String> localBranches() {
		return grgit.branch.list(mode: BranchListOp.Mode.LOCAL).collect {it.name}
	}

	public Iterable<String> remoteTrackingCentralBranches() {
		def centralTrackingBranches = grgit.branch.list(mode: BranchListOp.Mode.REMOTE)
				.collect {it.name}.findAll { it ==~ /$centralRepoName\/.+/ }
		return centralTrackingBranches
	}

	public boolean isLocalBranch(String branchName) {
		def branches = localBranches()
		return branchName in branches
	}

	public boolean isCentralBranch(String branchName) {
		// Checks the local remote-tracking copy, so it reflects only the last fetch.
		String remoteTrackingBranchName = "${centralRepoName}/${branchName}"
		return remoteTrackingBranchName in remoteTrackingCentralBranches()
	}

	public void pushBranchToCentral(String branchName) {
		assert branchName in localBranches()
		grgit.push(remote: centralRepoName, refsOrSpecs: [branchName])
	}

	public void pushTagsToCentral() {
		grgit.push(remote: centralRepoName, tags: true)
	}

	public void pushBranchToCentralWithTags(String branchName) {
		assert branchName in localBranches()
		grgit.push(remote: centralRepoName, refsOrSpecs: [branchName], tags: true)
	}

	// relation between 2 commit ids
	public GitRepo.Relation relation(String firstCommitId, String secondCommitId) {
		assert firstCommitId != null
		assert secondCommitId != null
		// Equality is textual only; a short and a full id of one commit differ here and go on to
		// resolution.
		if (firstCommitId == secondCommitId) {
			return GitRepo.Relation.SAME
		}

		// No local branch or tag may share the text, so the resolution below cannot pick a ref
		// instead of the commit.
		commitIdIsUnambiguous(firstCommitId)
		commitIdIsUnambiguous(secondCommitId)
		
		Commit firstCommit = grgit.resolve.toCommit(firstCommitId)
		Commit secondCommit = grgit.resolve.toCommit(secondCommitId)
		assert firstCommit != null
		assert secondCommit != null
		// ANCESTOR means the first commit is reachable from the second; DESCENDANT is the reverse;
		// diverged histories give NONE.
		if (JGitUtil.isAncestorOf(grgit.repository, firstCommit, secondCommit)) {
			return GitRepo.Relation.ANCESTOR
		}
		if (JGitUtil.isAncestorOf(grgit.repository, secondCommit, firstCommit)) {
			return GitRepo.Relation.DESCENDANT
		}
		return GitRepo.Relation.NONE
	}

	private void commitIdIsUnambiguous(String commitId) {
		assert !isLocalBranch(commitId): "A branch is named like a commit id: '${commitId}'!"
		assert !isTag(commitId): "A tag is named like a commit id: '${commitId}'!"
	}
	
	public void fastForwardCurrentBranchTo(String someOtherBranch) {
		assert (someOtherBranch in localBranches()) || (someOtherBranch in remoteTrackingCentralBranches())
		// ONLY_FF makes the merge fail rather than create a merge commit when a fast-forward is
		// impossible.
		grgit.merge(head: someOtherBranch, mode: MergeOp.Mode.ONLY_FF)
	}

	public void resetCurrentBranchToCommit(String commitId) {
		// HARD also overwrites the index and working tree, discarding uncommitted changes.
		grgit.reset(commit: commitId, mode: ResetOp.Mode.HARD)
	}
}
