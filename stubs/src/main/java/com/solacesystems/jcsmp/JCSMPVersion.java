// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public class JCSMPVersion {

    public String getSwVersion() {
        return "loopback-1.0";
    }
}
