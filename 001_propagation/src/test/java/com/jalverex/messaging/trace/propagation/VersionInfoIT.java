package com.jalverex.messaging.trace.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Runs against the packaged extension jar, whose manifest carries the version. */
class VersionInfoIT {

    @Test
    void versionComesFromTheJarManifest() {
        assertEquals("JCSMP OpenTelemetry Integration 1.2.0", VersionInfo.getInfo().getVersion());
    }
}
