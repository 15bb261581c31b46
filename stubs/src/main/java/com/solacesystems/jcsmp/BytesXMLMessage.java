// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public interface BytesXMLMessage extends XMLMessage {

    /** The queue or topic endpoint the message was consumed from, or null for a topic subscription. */
    Endpoint getConsumerEndpoint();
}
