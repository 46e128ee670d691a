/*
 * Looks up Gradle project properties by key: the required form fails the build, and the optional
 * form returns null when the property is absent.
 */
package ro.pelrarix.gradle.plugins.amworkflow.util

import org.gradle.api.GradleException
import org.gradle.api.Project

class ProjectUtil {

    static String getProperty(Project project, String key) {
        assert project != null
        def value = null
        if (project.hasProperty(key)) {
            value = project.property(key)
        }

        // Groovy truth also rejects an empty string here.
        if (!value) {
            throw new GradleException("This task requires the following property: ${key}")
        }

        return value
    }

    static String getOptionalProperty(Project project, String key) {
        assert project != null
        def value = null
        if (project.hasProperty(key)) {
            value = project.property(key)
        }
        // Unlike getProperty, an empty value comes back unchanged.
        return value
    }
}
