// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public class JCSMPException extends Exception {

    public JCSMPException(String message) {
        super(message);
    }
}
