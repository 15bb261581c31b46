// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public interface XMLMessageProducer {

    void send(XMLMessage message, Destination destination) throws JCSMPException;

    /** Sends length entries, from entries[offset] on. */
    void sendMultiple(JCSMPSendMultipleEntry[] entries, int offset, int length, int flags) throws JCSMPException;

    /** Sends the reply to the request's reply-to destination. */
    void sendReply(XMLMessage request, XMLMessage reply) throws JCSMPException;

    boolean isTransacted();
}
