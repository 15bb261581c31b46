// Stand-in for the messaging API: only what the tracing extension and its loopback use; see the README.
package com.solacesystems.jcsmp;

public interface XMLMessage {

    DeliveryMode getDeliveryMode();

    Destination getDestination();

    Destination getReplyTo();

    String getCorrelationId();

    boolean isReplyMessage();

    String getApplicationMessageId();
}
