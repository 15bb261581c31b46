/*
 * Builds this library's version string from manifests found through the thread context class
 * loader. A nested reader scans the META-INF/MANIFEST.MF resources once, when the class
 * initializes. It keeps the first manifest that has a matching named section with an
 * Implementation-Version and a main SCM-Revision attribute. Each instance formats that version
 * into a fixed template. If no manifest matches, the version part is two dashes. If there is no
 * loader or getResources throws, the map stays empty and the text ends in null.
 */
package com.jalverex.messaging.trace.propagation.internal;

import com.jalverex.messaging.trace.propagation.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VersionInfoImpl implements VersionInfo {
    /**
     * Static fields are initialized before any instance exists, so versionTemplate and
     * manifestReader are ready here even though they are declared below.
     */
    private final String moduleVersion = String.format(versionTemplate, manifestReader.getImplVersion());
    private static final String versionTemplate = "JCSMP OpenTelemetry Integration %s";
    /**
     * A single reader per class load means the manifest scan runs once and every instance shares
     * its result.
     */
    private static final ManifestReader manifestReader = new ManifestReader();

    @Override
    public String getVersion() {
        return moduleVersion;
    }

    private static final class ManifestReader {
        private static final String OTEL_MANIFEST_SECTION_NAME = "com.jalverex.messaging.trace.propagation";
        private static final String SCM_REVISION = "SCM-Revision";
        private final Map<String, String> manifestContent = new HashMap<>();

        private ManifestReader() {
            ClassLoader cl = getContextClassLoader();
            // With no context loader, no scan runs and both lookups later return null rather than
            // the dashes default.
            if (cl != null) {
                try {
                    Enumeration<URL> manifestResources = cl.getResources("META-INF/MANIFEST.MF");
                    Map<String, String> manifestInfo = findApiManifest(manifestResources);
                    manifestContent.putAll(manifestInfo);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Encountered problem by reading of META-INF/MANIFEST.MF ", e);
                }
            }
        }

        private static final Logger logger
                = Logger.getLogger(ManifestReader.class.getName());

        String getImplVersion() {
            return manifestContent.get(Attributes.Name.IMPLEMENTATION_VERSION.toString());
        }

        String getScmRevision() {
            return manifestContent.get(SCM_REVISION);
        }

        /**
         * Any SecurityException from reading the context loader is swallowed, so this returns null
         * instead of throwing.
         */
        public static ClassLoader getContextClassLoader() {
            return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                public ClassLoader run() {
                    ClassLoader cl = null;

                    try {
                        cl = Thread.currentThread().getContextClassLoader();
                    } catch (SecurityException e) {
                    }

                    return cl;
                }
            });
        }

        private static Map<String, String> findApiManifest(Enumeration<URL> allManifests) {
            Map<String, String> output = new HashMap<>();

            while(allManifests.hasMoreElements()) {
                URL manifestUrl = allManifests.nextElement();

                try {
                    InputStream manifestStream = manifestUrl.openStream();
                    try {
                        Manifest manifest = new Manifest(manifestStream);
                        Map<String, Attributes> entries = manifest.getEntries();
                        Attributes attributes = entries.get(OTEL_MANIFEST_SECTION_NAME);
                        // A manifest counts only if it has the named section with an
                        // Implementation-Version and also a main-section SCM-Revision; a manifest
                        // missing either is skipped.
                        if (attributes != null && !attributes.isEmpty() && attributes.containsKey(Attributes.Name.IMPLEMENTATION_VERSION) && manifest.getMainAttributes().getValue(SCM_REVISION) != null) {
                            output.put(Attributes.Name.IMPLEMENTATION_VERSION.toString(), attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                            output.put(SCM_REVISION, manifest.getMainAttributes().getValue(SCM_REVISION));
                            Attributes attrs = manifest.getMainAttributes();

                            // Main attributes are copied last without replacing a value, so the
                            // section's Implementation-Version stays.
                            for (Object key : attrs.keySet()) {
                                String value = attrs.getValue((Attributes.Name) key);
                                output.putIfAbsent(key.toString(), value);
                            }

                            logger.log(Level.INFO, "Manifest Reader: " + output);
                            // Stops at the first qualifying manifest, so when several jars
                            // qualify, the order returned by getResources decides the result.
                            break;
                        }
                    } finally {
                        if (manifestStream != null) {
                            try {
                                manifestStream.close();
                            } catch (IOException e) {
                                logger.log(Level.WARNING, "Encountered problem by closing META-INF/MANIFEST.MF file stream", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one URL is logged and the loop moves on to the next manifest.
                    logger.log(Level.WARNING, "Encountered problem by reading META-INF/MANIFEST.MF file stream", e);
                }
            }

            // Defaults are filled only when no manifest qualified, so getImplVersion returns two
            // dashes in that case.
            output.computeIfAbsent(Attributes.Name.IMPLEMENTATION_VERSION.toString(), k -> "--");
            output.computeIfAbsent(SCM_REVISION, k -> "--");
            return output;
        }
    }
}
