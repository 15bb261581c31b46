/*
 * Runs a fixed script against an in-memory Loopback, all in one thread, in the order AgentIT's
 * assertions rely on. It does direct publishes to topics, a temporary queue and a batch. It does
 * guaranteed sends that are acked, refused, or left unacked after the loopback is switched off. It
 * finishes with two request-reply rounds.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPSendMultipleEntry;
import com.solacesystems.jcsmp.Loopback;
import com.solacesystems.jcsmp.LoopbackMessage;
import com.solacesystems.jcsmp.RequestReplyListener;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageListener;

/**
 * The application AgentIT runs under the Java agent: each step publishes or consumes on its own
 * destination, so the test tells their spans apart.
 */
public class LoopbackScenarios {

    public static void main(String[] args) throws JCSMPException {
        Loopback loopback = new Loopback();
        Loopback.Producer producer = loopback.createProducer();

        Topic orders = loopback.topic("orders");
        // With no producer the Replier only consumes, so orders gets a consume span but no reply.
        loopback.subscribe(orders, new Replier(null));
        producer.send(new LoopbackMessage(), orders);
        producer.send(new LoopbackMessage(), loopback.temporaryQueue());
        LoopbackMessage withReplyTo = new LoopbackMessage();
        // The reply-to alone does not make a request. "questions" has no subscriber, so only a
        // publish span results.
        withReplyTo.setReplyTo(loopback.topic("answers"));
        producer.send(withReplyTo, loopback.topic("questions"));
        // Offset 0 and length 2 send both entries.
        producer.sendMultiple(new JCSMPSendMultipleEntry[] {
            new JCSMPSendMultipleEntry(new LoopbackMessage(), loopback.topic("batch/1")),
            new JCSMPSendMultipleEntry(new LoopbackMessage(), loopback.topic("batch/2"))}, 0, 2, 0);

        // Only a provisioned queue accepts the send and acknowledges it. receive takes the message
        // back out, waiting up to one second.
        producer.send(guaranteed(), loopback.provisionQueue("acked"));
        loopback.createFlow(loopback.queue("acked")).receive(1000);
        // "refused" is never provisioned, so the loopback refuses this send with "Unknown queue
        // refused". The next direct send fails the same way for refused-direct.
        producer.send(guaranteed(), loopback.queue("refused"));
        producer.send(new LoopbackMessage(), loopback.queue("refused-direct"));

        Topic service = loopback.topic("service");
        loopback.subscribe(service, new Replier(producer));
        // Delivery runs in the sending thread, so the Replier has already queued the reply before
        // this call starts waiting.
        producer.request(new LoopbackMessage(), 1000, service);
        // The reply is handed to this listener with the key "async"; the empty body is enough
        // because only its span matters.
        producer.request(new LoopbackMessage(), new RequestReplyListener() {
            @Override
            public void onReply(BytesXMLMessage reply, Object key) {
            }
        }, 1000, loopback.topic("service"), "async");

        // This must come last, because direct sends throw once the loopback is off. The guaranteed
        // send below is kept unacknowledged, and close() reports it through the unacked hook.
        loopback.setOnline(false);
        producer.send(guaranteed(), loopback.queue("unacked"));
        producer.close();
    }

    private static LoopbackMessage guaranteed() {
        LoopbackMessage message = new LoopbackMessage();
        message.setDeliveryMode(DeliveryMode.PERSISTENT);
        return message;
    }

    /** Answers each request when it has a producer. */
    private static final class Replier implements XMLMessageListener {
        private final Loopback.Producer producer;

        Replier(Loopback.Producer producer) {
            this.producer = producer;
        }

        @Override
        public void onReceive(BytesXMLMessage message) {
            try {
                if (producer != null) {
                    producer.sendReply(message, new LoopbackMessage());
                }
            } catch (JCSMPException e) {
                // onReceive cannot throw a checked exception. Delivery is synchronous, so this
                // propagates into the publisher's send call.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onException(JCSMPException exception) {
        }
    }
}
