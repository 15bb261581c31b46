/*
 * Builds a version string for the module from the JAR manifests visible to the thread's context
 * class loader. A single static ManifestReader scans every META-INF/MANIFEST.MF during class
 * initialization. It keeps values from the first manifest whose named section holds an
 * Implementation-Version and whose main attributes hold an SCM-Revision. Each VersionInfoImpl then
 * formats that Implementation-Version into the template once, at construction.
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
     * This is an instance field, so it is computed after class initialization has set both statics
     * declared below it. If the class loader was null or listing resources threw, the map is empty
     * and the version formats as "null"; if no manifest matched, it formats as "--".
     */
    private final String moduleVersion = String.format(versionTemplate, manifestReader.getImplVersion());
    private final static String versionTemplate = "JAVA OpenTelemetry Integration %s";

    private final static ManifestReader manifestReader = new ManifestReader();

    @Override
    public String getVersion() {
        return moduleVersion;
    }

    private static final class ManifestReader {

        private static final String OTEL_MANIFEST_SECTION_NAME = "com.jalverex.messaging.trace.propagation";
        private static final String SCM_REVISION = "SCM-Revision";

        /**
         * Filled only by the constructor, and left empty when the scan is skipped or fails, so the
         * getters then return null.
         */
        private final Map<String, String> manifestContent = new HashMap<>();

        /**
         * Exceptions from listing or scanning the manifests are logged rather than thrown, which
         * leaves the map empty.
         */
        private ManifestReader() {
            ClassLoader cl = getContextClassLoader();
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

        private static final Logger logger = Logger.getLogger(ManifestReader.class.getName());

        String getImplVersion() {
            return manifestContent.get(Attributes.Name.IMPLEMENTATION_VERSION.toString());
        }

        /**
         * Returns the main-attribute SCM-Revision of the matched manifest, or "--" when the scan
         * ran but nothing matched.
         */
        String getScmRevision() {
            return manifestContent.get(SCM_REVISION);
        }

        public static ClassLoader getContextClassLoader() {
            // Reads the context class loader inside a privileged block; a SecurityException yields
            // null instead of propagating.
            return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                @Override
                public ClassLoader run() {
                    ClassLoader cl = null;
                    try {
                        cl = Thread.currentThread().getContextClassLoader();
                    } catch (SecurityException e) {
                        // class loader stays null; the manifest is then not read
                    }
                    return cl;
                }
            });
        }

        private static Map<String, String> findApiManifest(Enumeration<URL> allManifests) {
            Map<String, String> output = new HashMap<>();

            while (allManifests.hasMoreElements()) {
                URL manifestUrl = allManifests.nextElement();
                try {
                    InputStream manifestStream = manifestUrl.openStream();
                    try {
                        Manifest manifest = new Manifest(manifestStream);
                        Map<String, Attributes> entries = manifest.getEntries();
                        Attributes attributes = entries.get(OTEL_MANIFEST_SECTION_NAME);
                        // A manifest matches only if the section exists, is nonempty and has
                        // Implementation-Version, and the main attributes carry SCM-Revision. For
                        // example, a manifest with the section but no SCM-Revision is skipped, and
                        // the next URL is tried.
                        if (attributes != null && !attributes.isEmpty() &&
                                attributes.containsKey(Attributes.Name.IMPLEMENTATION_VERSION) &&
                                manifest.getMainAttributes().getValue(SCM_REVISION) != null) {
                            output.put(Attributes.Name.IMPLEMENTATION_VERSION.toString(), attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                            output.put(SCM_REVISION, manifest.getMainAttributes().getValue(SCM_REVISION));

                            Attributes attrs = manifest.getMainAttributes();
                            // Main attributes are copied last without replacing a value, so the
                            // section's Implementation-Version stays.
                            for(Object key : attrs.keySet()){
                                String value = attrs.getValue(Attributes.Name.class.cast(key));
                                output.putIfAbsent(key.toString(), value);
                            }

                            logger.log(Level.INFO, "Manifest Reader: " + output.toString());
                            // Stops at the first match, so manifests later in the enumeration are
                            // ignored even if they also match.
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
                    // A failing URL is logged and skipped, and the loop continues with the next
                    // manifest.
                    logger.log(Level.WARNING, "Encountered problem by reading META-INF/MANIFEST.MF file stream", e);
                }
            }

            // These defaults fill in when nothing matched, so callers get "--" rather than null
            // for these two keys.
            output.computeIfAbsent(Attributes.Name.IMPLEMENTATION_VERSION.toString(), k -> "--");
            output.computeIfAbsent(SCM_REVISION, k -> "--");

            return output;
        }

    }
}
