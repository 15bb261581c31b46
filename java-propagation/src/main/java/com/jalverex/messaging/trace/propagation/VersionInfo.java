/*
 * A static factory returns a new VersionInfoImpl per call, exposing a version string.
 */
package com.jalverex.messaging.trace.propagation;

import com.jalverex.messaging.trace.propagation.internal.VersionInfoImpl;

public interface VersionInfo {
    static VersionInfo getInfo() {
        return new VersionInfoImpl();
    }
    String getVersion();
}
