/*
 * Drives three messaging patterns through the Loopback API, all sharing the one producer created
 * at the start. First, a topic publish reaches a subscribed listener. Second, a persistent send
 * goes to a provisioned queue and is read back by a flow. Third, a request is answered by a
 * listener that replies through that same producer, which is closed only after the reply is
 * printed.
 */
package com.jalverex.messaging.example;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.Loopback;
import com.solacesystems.jcsmp.LoopbackMessage;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageListener;

/**
 * The host's part for the agent extension: publishes and consumes through the messaging API's
 * stand-in, so the extension's spans show under the Java agent.
 */
public class LoopbackExample {

    public static void main(String[] args) throws JCSMPException {
        Loopback loopback = new Loopback();
        Loopback.Producer producer = loopback.createProducer();

        Topic orders = loopback.topic("example/orders");
        // Subscribing before producer.send means the listener is already registered when the
        // message is published.
        loopback.subscribe(orders, new XMLMessageListener() {
            @Override
            public void onReceive(BytesXMLMessage message) {
                System.out.println("Listener received a message on " + message.getDestination().getName());
            }

            @Override
            public void onException(JCSMPException exception) {
                System.out.println("Listener failed: " + exception.getMessage());
            }
        });
        producer.send(new LoopbackMessage(), orders);

        Queue queue = loopback.provisionQueue("example-queue");
        LoopbackMessage persistent = new LoopbackMessage();
        // The printed line reads this delivery mode and the queue's name back from the received
        // message.
        persistent.setDeliveryMode(DeliveryMode.PERSISTENT);
        producer.send(persistent, queue);
        BytesXMLMessage received = loopback.createFlow(queue).receive(1000);
        System.out.println("Received a " + received.getDeliveryMode() + " message from " + received.getConsumerEndpoint().getName());

        Topic service = loopback.topic("example/service");
        loopback.subscribe(service, new XMLMessageListener() {
            @Override
            public void onReceive(BytesXMLMessage request) {
                try {
                    // The reply answers the received request and goes out on the same producer
                    // that sent the request.
                    producer.sendReply(request, new LoopbackMessage());
                } catch (JCSMPException e) {
                    System.out.println("Reply failed: " + e.getMessage());
                }
            }

            @Override
            public void onException(JCSMPException exception) {
                System.out.println("Replier failed: " + exception.getMessage());
            }
        });
        // request is given the same 1000 timeout as the queue receive above, and returns the reply
        // from the service listener. The printed correlation id ties that reply to this request.
        BytesXMLMessage reply = producer.request(new LoopbackMessage(), 1000, service);
        System.out.println("Reply received for request " + reply.getCorrelationId());
        producer.close();
    }
}
