package com.jalverex.messaging.trace.propagation;

import com.jalverex.messaging.trace.propagation.internal.VersionInfoImpl;

public interface VersionInfo {

    /**
     * This is a fixed constant, while getVersion() reads the jar manifest at runtime, so the two
     * can differ.
     */
    static final String VERSION = "1.2.0";

    /**
     * Obtain OpenTelemetry specific part of version information.
     * @return Current representation of Solace JCSMP OpenTelemetry propagation bindings version
     */
    static VersionInfo getInfo() {
        // Each call builds a new instance, but the manifest is read only once per class load.
        return new VersionInfoImpl();
    }

    /**
     * Obtain OpenTelemetry specific part of version information.
     * @return Current representation of Solace JCSMP OpenTelemetry propagation bindings version
     *         in format parsable as semantic version expression.
     */
    public String getVersion();
}
