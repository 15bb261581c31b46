// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public interface Requestor {

    /** Sends the request and waits up to the timeout, in milliseconds, for its reply. */
    BytesXMLMessage request(XMLMessage request, long timeout, Destination destination) throws JCSMPException;

    /** Sends the request; the reply goes to the listener with the given key. */
    void request(XMLMessage request, RequestReplyListener listener, long timeout, Destination destination,
                 Object key) throws JCSMPException;
}
