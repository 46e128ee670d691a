/*
 * Reads a version from a properties file under a root directory and writes one back in the same
 * quoted form. readVersion checks that the file exists, loads it, requires the whole value to be
 * wrapped in single quotes, and passes the inner text to Version for validation and parsing.
 * writeVersion replaces the file's content with a single version line.
 */
package ro.pelrarix.gradle.plugins.amworkflow.actions.versioned

import java.nio.file.Paths

import org.gradle.api.GradleException

/**
 * Reads and writes project version file.
 */
class VersionFile {

    private static final String VERSION_PROPERTY_NAME = "version"
    /**
     * matches() is used with this pattern, so it must cover the entire value; group 1 is the text
     * between the quotes.
     */
    private static final String VERSION_PROPERTY_FORMAT = "'(.+)'"

    private final String versionFile
    private final String versionFilePath

    VersionFile(String versionFile, String rootDir) {
        this.versionFile = versionFile
        // Both methods use this resolved path, while error messages show only the relative name.
        this.versionFilePath = Paths.get(rootDir, versionFile).toString()
    }

    Version readVersion() {
        File propertiesFile = new File(versionFilePath)
        if (!propertiesFile.exists()) {
            throw new GradleException("File '${versionFilePath}' does not exist.")
        }
        Properties properties = new Properties()
        InputStream fileInputStream = propertiesFile.newDataInputStream()
        try {
            properties.load(fileInputStream)
        } finally {
            fileInputStream.close()
        }
        def propValue = properties.getProperty(VERSION_PROPERTY_NAME)
        if (propValue == null) {
            throw new GradleException("Property '${VERSION_PROPERTY_NAME}' is missing from '${versionFile}'.")
        }
        // Properties.load keeps the quotes, so version='1.2.3' yields the value '1.2.3' with its
        // quotes, and group 1 gives 1.2.3.
        def m = (propValue =~ VERSION_PROPERTY_FORMAT)
        if (!m.matches()) {
            throw new GradleException("Value of '${VERSION_PROPERTY_NAME}' property, '${propValue}', does not match expected format: '${VERSION_PROPERTY_FORMAT}'. " +
                    "Update '${versionFile}' and try again.")
        }
        def versionString = m[0][1]
        if (!Version.isVersionString(versionString)) {
            throw new GradleException("Version '${versionString}' does not match expected format: '${Version.VERSION_FORMAT}'. " +
                    "Update '${versionFile}' and try again.")
        }
        return Version.fromString(versionString)
    }

    void writeVersion(Version version) {
        assert version != null
        File propertiesFile = new File(versionFilePath)
        assert propertiesFile.exists()

        FileOutputStream out = new FileOutputStream(propertiesFile)
        try {
            // Replaces the whole file, so any other properties in it are dropped.
            propertiesFile.write("${VERSION_PROPERTY_NAME}=\'${version.toString()}\'")
            out.getFD().sync()
            println "Version '${version}' written to '${versionFile}'"
        } finally {
            out.close()
        }
    }
}
