// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public final class JCSMPSendMultipleEntry {

    private final XMLMessage message;
    private final Destination destination;

    public JCSMPSendMultipleEntry(XMLMessage message, Destination destination) {
        this.message = message;
        this.destination = destination;
    }

    public XMLMessage getMessage() {
        return message;
    }

    public Destination getDestination() {
        return destination;
    }
}
