/*
 * Adds release tagging to feature integration: after the inherited integration, it names a release
 * from a UTC timestamp, checks that the name is unused among all fetched tags, creates the tag and
 * pushes tags to central.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.integrator

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import ro.pelrarix.gradle.plugins.amworkflow.actions.conf.Configuration
import ro.pelrarix.gradle.plugins.amworkflow.git.GitRepo

/**
 * Variation from {@linkplain IntegrateFeature "normal" feature integration}, tagging
 * the newly created release, and pushing the new tag to central.
 */
class ContinuousIntegrateFeature extends IntegrateFeature {
    ContinuousIntegrateFeature(
            Configuration conf,
            GitRepo git) {
        super(conf, git)
    }

    @Override
    protected void postActions() {
        // Tags are fetched first so that the uniqueness assertion also sees tags already on
        // central.
        git.fetchAllTags()
        def tag = conf.releaseNameFromReleaseId(timestamp())
        assert !(tag in git.allTags())
        git.createTag tag
        git.pushTagsToCentral()
    }

    private String timestamp() {
        // Gives a 14-digit id with one-second resolution, so two integrations within the same
        // second produce the same tag name and trip the assertion.
        DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern('yyyyMMddHHmmss')
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC)
        now.format(timestampFormat)
    }
}
