/*
 * Checks that VersionInfo reports the version from a manifest. One test reads the packaged jar.
 * The other writes a manifest whose named section and main section carry different
 * Implementation-Version values.
 */
package com.jalverex.messaging.trace.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalverex.messaging.trace.propagation.internal.VersionInfoImpl;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the packaged jar, whose manifest carries the version. */
class VersionInfoIT {

    @Test
    void versionComesFromTheJarManifest() {
        assertEquals("JAVA OpenTelemetry Integration 1.2.0", VersionInfo.getInfo().getVersion());
    }

    @Test
    void sectionVersionWinsOverAMainSectionOne(@TempDir Path dir) throws Exception {
        Path manifest = Files.createDirectories(dir.resolve("META-INF")).resolve("MANIFEST.MF");
        Files.write(manifest, ("Manifest-Version: 1.0\nImplementation-Version: 9.9.9\nSCM-Revision: abc\n\n"
                + "Name: com.jalverex.messaging.trace.propagation\nImplementation-Version: 1.2.3\n\n")
                .getBytes(StandardCharsets.UTF_8));
        URL classes = VersionInfoImpl.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // A null parent leaves only the temp directory and the class location, searched in that
        // order, so the written manifest is found first. It is set as the context loader because
        // the reader looks manifests up there.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(), classes}, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            // Loading the class in the new loader reruns its static setup against the written
            // manifest. The method is called reflectively because that class is not the test's own
            // VersionInfoImpl.
            Object info = Class.forName(VersionInfoImpl.class.getName(), true, loader).getDeclaredConstructor().newInstance();
            assertEquals("JAVA OpenTelemetry Integration 1.2.3", info.getClass().getMethod("getVersion").invoke(info));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
