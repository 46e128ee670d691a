/*
 * Runs the continuous workflow end to end: each test runs gradle tasks in clones of a fresh
 * consumer build, then checks the branches, tags and HEADs on the bare central repository and in
 * the clones. JUnit creates a new instance for each test method, so every test gets its own
 * ConsumerBuild and dev clone and shares no repository state with the others. The deliver helper
 * chains createFeature, one pushed commit and deliverFeature, and returns the delivered commit id
 * for later assertions. Integrator tasks run with -Prole=INTEGRATOR, and failures are matched by a
 * substring of the task's message.
 */
package ro.pelrarix.gradle.plugins.amworkflow

import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.commitAndPush
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.git
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.gradle

import com.sun.net.httpserver.HttpServer
import org.junit.Test

class ContinuousWorkflowTest {
    /**
     * Central starts with only master and the seed commit that holds build.gradle and .gitignore.
     */
    ConsumerBuild build = new ConsumerBuild("workflowType = 'CONTINUOUS'")
    File dev = build.clone('dev')

    /** Creates feature/name in dev, pushes one commit on it and delivers it. */
    String deliver(File dir, String name) {
        // createFeature leaves feature/name checked out and present on central, so commitAndPush
        // commits on it and its plain push reaches central.
        gradle(dir, 'createFeature', "-PfeatureName=${name}").ok()
        commitAndPush(dir, "${name}.txt")
        // The id is read before delivering because deliverFeature switches the clone back to
        // master.
        String commit = git(dir, 'rev-parse', 'HEAD')
        gradle(dir, 'deliverFeature').ok()
        commit
    }

    @Test
    void createFeatureMakesTheBranchOnCentralAndChecksItOut() {
        gradle(dev, 'createFeature', '-PfeatureName=f1').ok()
        assert 'feature/f1' in build.centralBranches()
        assert git(dev, 'rev-parse', '--abbrev-ref', 'HEAD') == 'feature/f1'
    }

    @Test
    void goToFeatureChecksOutTheCentralFeatureAtItsLatestCommit() {
        // The other clone pushes a commit that dev has never fetched, so goToFeature has to get it
        // from central.
        File other = build.clone('other')
        gradle(other, 'createFeature', '-PfeatureName=f2').ok()
        commitAndPush(other, 'f2.txt')

        gradle(dev, 'goToFeature', '-PfeatureName=f2').ok()
        assert git(dev, 'rev-parse', '--abbrev-ref', 'HEAD') == 'feature/f2'
        // HEAD must match central's current tip, not the point where the feature was created.
        assert git(dev, 'rev-parse', 'HEAD') == build.centralCommit('feature/f2')
        // Feature names are matched case-sensitively, and the error names the existing spelling.
        gradle(dev, 'goToFeature', '-PfeatureName=F2').fails("Feature 'F2' does not exist! (Did you mean 'f2'?)")
    }

    @Test
    void deliverFeaturePushesThePreReleaseBranchAndTriggersTheCiJob() {
        // Records the Authorization header of every request, so the test can check that exactly
        // one trigger was sent and what credentials it carried.
        List<String> requests = []
        // Port 0 makes the system pick a free port, which is read back from server.address to
        // build the trigger URL.
        HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        server.createContext('/job') { exchange ->
            requests << exchange.requestHeaders.getFirst('Authorization')
            // A length of -1 sends the 201 status with no body.
            exchange.sendResponseHeaders(201, -1)
            exchange.close()
        }
        server.start()
        try {
            // A separate build is needed because the trigger URL must already be in build.gradle
            // when central is seeded.
            ConsumerBuild ci = new ConsumerBuild("""workflowType = 'CONTINUOUS'
continuous {
    integrationURLTrigger = 'http://127.0.0.1:${server.address.port}/job'
    ciUsername = 'ci'
    ciPassword = 'secret'
}""")
            File dir = ci.clone('dev')
            String commit = deliver(dir, 'f1')
            assert ci.centralCommit('preRelease') == commit
            assert git(dir, 'rev-parse', '--abbrev-ref', 'HEAD') == 'master'
            // The credentials ci and secret must arrive as "Basic " followed by the base64 of
            // "ci:secret". toString turns the GString into a String so that the list equality
            // holds.
            assert requests == ["Basic ${'ci:secret'.bytes.encodeBase64()}".toString()]
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    void deliverFeatureRefusesWhatCannotBeDelivered() {
        // The refusals are checked in order: a non-feature branch, a feature with no commits, a
        // feature with unpushed commits, and a feature blocked by another delivery.
        gradle(dev, 'deliverFeature').fails("The checked-out branch 'master' is not a feature branch, it cannot be delivered!")
        gradle(dev, 'createFeature', '-PfeatureName=f1').ok()
        // The newly created feature/f1 has no commits beyond master.
        gradle(dev, 'deliverFeature').fails('Nothing to deliver!')
        new File(dev, 'local.txt').text = 'local'
        ConsumerBuild.commitAll(dev, 'local')
        // The commit exists only in dev, so the local feature is ahead of its central branch.
        gradle(dev, 'deliverFeature').fails("To deliver the feature, you first need to push changes on branch 'feature/f1' to the central repository!")
        git(dev, 'push', '-q')
        // The other clone's delivery leaves preRelease on central, which blocks dev's delivery.
        deliver(build.clone('other'), 'f2')
        gradle(dev, 'deliverFeature').fails('Another release is in progress... Try again later.')
    }

    @Test
    void discardFeatureRemovesTheBranchLocallyAndOnCentral() {
        gradle(dev, 'createFeature', '-PfeatureName=f1').ok()
        gradle(dev, 'discardFeature', '-PfeatureName=f1').ok()
        assert !('feature/f1' in build.centralBranches())
        // Empty output from git branch --list is falsy in Groovy, so this asserts that the local
        // branch is gone.
        assert !git(dev, 'branch', '--list', 'feature/f1')
    }

    @Test
    void discardFeatureRefusesADeliveredFeature() {
        // After delivery, preRelease holds the feature's commit, so discarding the feature is
        // refused.
        deliver(dev, 'f1')
        gradle(dev, 'discardFeature', '-PfeatureName=f1')
                .fails("Cannot delete branch 'feature/f1' while the feature is delivered but not yet integrated!")
    }

    @Test
    void syncWithCentralFastForwardsAndDropsLocalOnlyFeatures() {
        gradle(dev, 'createFeature', '-PfeatureName=gone').ok()
        File other = build.clone('other')
        commitAndPush(other, 'news.txt')
        // A refspec with an empty source deletes feature/gone on central, while dev still has it
        // locally.
        git(other, 'push', '-q', 'origin', ':feature/gone')

        gradle(dev, 'syncWithCentral').ok()
        // dev's master has been fast-forwarded to central's master, which now includes news.txt.
        assert git(dev, 'rev-parse', 'master') == build.centralCommit('master')
        // A local feature whose central branch no longer exists is removed.
        assert !git(dev, 'branch', '--list', 'feature/gone')
    }

    @Test
    void integrateFeatureMovesMasterTagsTheBuildAndCleansUp() {
        String commit = deliver(dev, 'f1')
        File integrator = build.clone('integrator')
        gradle(integrator, '-Prole=INTEGRATOR', 'integrateFeature').ok()
        assert build.centralCommit('master') == commit
        // Both feature/f1 and preRelease are gone from central after integration.
        assert build.centralBranches() == ['master']
        // Exactly one tag exists, named build- followed by 14 digits.
        assert build.centralTags().size() == 1 && build.centralTags()[0] ==~ /build-\d{14}/
        // ^{commit} peels the tag to its commit, which must be the delivered one.
        assert build.centralCommit(build.centralTags()[0] + '^{commit}') == commit
    }

    @Test
    void prepareFeatureIntegrationChecksOutTheDeliveredFeature() {
        String commit = deliver(dev, 'f1')
        File integrator = build.clone('integrator')
        gradle(integrator, '-Prole=INTEGRATOR', 'prepareFeatureIntegration').ok()
        assert git(integrator, 'rev-parse', '--abbrev-ref', 'HEAD') == 'preRelease'
        assert git(integrator, 'rev-parse', 'HEAD') == commit
    }

    @Test
    void prepareFeatureIntegrationDropsAPreReleaseThatIsNotAhead() {
        File integrator = build.clone('integrator')
        gradle(integrator, '-Prole=INTEGRATOR', 'prepareFeatureIntegration')
                .fails('No features delivered for release found in the central repository!')
        // Pushing master to preRelease makes a pre-release that equals master rather than being
        // ahead of it.
        git(dev, 'push', '-q', 'origin', 'master:preRelease')
        gradle(integrator, '-Prole=INTEGRATOR', 'prepareFeatureIntegration')
                .fails("Pre-release branch 'preRelease' is not ahead of the release branch 'master'!")
        // The failed preparation has still deleted that preRelease from central and left the
        // integrator on master.
        assert build.centralBranches() == ['master']
        assert git(integrator, 'rev-parse', '--abbrev-ref', 'HEAD') == 'master'
    }

    @Test
    void cancelIntegrationRemovesOnlyThePreReleaseBranch() {
        deliver(dev, 'f1')
        gradle(build.clone('integrator'), '-Prole=INTEGRATOR', 'cancelIntegration').ok()
        // Only preRelease is removed; the delivered feature branch stays.
        assert build.centralBranches().sort() == ['feature/f1', 'master']
    }

    @Test
    void showIntegrationStatusNamesTheDeliveredCommit() {
        File integrator = build.clone('integrator')
        assert gradle(integrator, '-Prole=INTEGRATOR', 'showIntegrationStatus').ok().output.contains('No feature delivered for release')
        String commit = deliver(dev, 'f1')
        // commit[0..6] is the first seven characters of the id, the short form that the status
        // message prints.
        assert gradle(integrator, '-Prole=INTEGRATOR', 'showIntegrationStatus').ok().output
                .contains("Found a feature delivered for integration with commit id ${commit[0..6]}")
    }

    @Test
    void badInputsFailWithTheirMessages() {
        // The role is validated even for a task that has nothing to do with the workflow.
        gradle(dev, '-Prole=foo', 'tasks').fails("Unknown role: 'foo'")
        gradle(dev, 'createFeature').fails('This task requires the following property: featureName')
        gradle(dev, 'createFeature', '-PfeatureName=a/b').fails("Feature name cannot contain the '/' character!")
        // createNewVersion, which the versioned tests use, is not registered under CONTINUOUS.
        gradle(dev, 'createNewVersion').fails("Task 'createNewVersion' not found")
    }
}
