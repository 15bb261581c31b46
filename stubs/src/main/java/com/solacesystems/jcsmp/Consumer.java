// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public interface Consumer {

    /** Waits up to the timeout, in milliseconds, for a message; null when none came. */
    BytesXMLMessage receive(int timeout) throws JCSMPException;
}
