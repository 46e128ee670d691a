package ro.pelrarix.gradle.plugins.amworkflow

import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.commitAndPush
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.git
import static ro.pelrarix.gradle.plugins.amworkflow.ConsumerBuild.gradle

import org.junit.Test

class ContinuousWorkflowTest {
    ConsumerBuild build = new ConsumerBuild("workflowType = 'CONTINUOUS'")
    File dev = build.clone('dev')

    @Test
    void createFeatureMakesTheBranchOnCentralAndChecksItOut() {
        gradle(dev, 'createFeature', '-PfeatureName=f1').ok()
        assert 'feature/f1' in build.centralBranches()
        assert git(dev, 'rev-parse', '--abbrev-ref', 'HEAD') == 'feature/f1'
    }
}
