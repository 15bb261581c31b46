// Stand-in for the messaging API's session and broker: an in-memory loopback; see the README.
package com.solacesystems.jcsmp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Delivers what its producers send, in the sending thread: to the listeners subscribed to a topic
 * (by exact name) and to the queues it has provisioned. While it is switched off, direct sends
 * fail and guaranteed messages stay unacknowledged.
 */
public class Loopback {

    private final Map<String, List<XMLMessageListener>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<BytesXMLMessage>> queues = new ConcurrentHashMap<>();
    private final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile boolean online = true;

    public Topic topic(String name) {
        return new LoopbackTopic(name, false);
    }

    /** A queue by name; it exists only once provisioned. */
    public Queue queue(String name) {
        return new LoopbackQueue(name, false);
    }

    public Queue provisionQueue(String name) {
        queues.putIfAbsent(name, new LinkedBlockingQueue<>());
        return queue(name);
    }

    /** A provisioned temporary queue with a generated name. */
    public Queue temporaryQueue() {
        String name = "#P2P/QTMP/" + ids.incrementAndGet();
        queues.put(name, new LinkedBlockingQueue<>());
        return new LoopbackQueue(name, true);
    }

    public void subscribe(Topic topic, XMLMessageListener listener) {
        // Subscriptions match only the exact topic name, whereas a Solace broker also matches *
        // and > wildcards in subscriptions.
        subscriptions.computeIfAbsent(topic.getName(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public FlowReceiver createFlow(Queue queue) throws JCSMPException {
        BlockingQueue<BytesXMLMessage> messages = queues.get(queue.getName());
        if (messages == null) {
            throw new JCSMPException("Unknown queue " + queue.getName());
        }
        return new FlowReceiver() {
            @Override
            public BytesXMLMessage receive(int timeout) throws JCSMPException {
                try {
                    return messages.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new JCSMPException("Interrupted while receiving");
                }
            }
        };
    }

    public Producer createProducer() {
        return new Producer();
    }

    /** Switching off makes every subscribed listener's consumer fail with onException. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            for (List<XMLMessageListener> listeners : subscriptions.values()) {
                for (XMLMessageListener listener : listeners) {
                    listener.onException(new JCSMPException("Loopback switched off"));
                }
            }
        }
    }

    private static final class PendingRequest {
        final BlockingQueue<BytesXMLMessage> replies = new ArrayBlockingQueue<>(1);
        final RequestReplyListener listener;
        final Object key;

        PendingRequest(RequestReplyListener listener, Object key) {
            this.listener = listener;
            this.key = key;
        }
    }

    public class Producer implements XMLMessageProducer, Requestor {

        private final Topic replyTo = new LoopbackTopic("#P2P/reply/" + ids.incrementAndGet(), true);
        private final List<Object> unacknowledged = new ArrayList<>();

        @Override
        public void send(XMLMessage message, Destination destination) throws JCSMPException {
            publish((LoopbackMessage) message, destination);
        }

        @Override
        public void sendMultiple(JCSMPSendMultipleEntry[] entries, int offset, int length, int flags)
                throws JCSMPException {
            for (int i = offset; i < offset + length; i++) {
                publish((LoopbackMessage) entries[i].getMessage(), entries[i].getDestination());
            }
        }

        @Override
        public void sendReply(XMLMessage request, XMLMessage reply) throws JCSMPException {
            if (request.getReplyTo() == null) {
                throw new JCSMPException("The request has no reply-to destination");
            }
            LoopbackMessage message = (LoopbackMessage) reply;
            message.setReplyMessage(true);
            message.setCorrelationId(request.getCorrelationId());
            send(message, request.getReplyTo());
        }

        @Override
        public boolean isTransacted() {
            return false;
        }

        @Override
        public BytesXMLMessage request(XMLMessage request, long timeout, Destination destination)
                throws JCSMPException {
            PendingRequest pending = new PendingRequest(null, null);
            String correlationId = sendRequest((LoopbackMessage) request, destination, pending);
            try {
                BytesXMLMessage reply = pending.replies.poll(timeout, TimeUnit.MILLISECONDS);
                if (reply == null) {
                    // A timeout throws a plain JCSMPException here, where the API's Requestor
                    // throws JCSMPRequestTimeoutException.
                    throw new JCSMPException("No reply within " + timeout + " ms");
                }
                return reply;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JCSMPException("Interrupted while waiting for the reply");
            } finally {
                pendingRequests.remove(correlationId);
            }
        }

        @Override
        public void request(XMLMessage request, RequestReplyListener listener, long timeout,
                            Destination destination, Object key) throws JCSMPException {
            sendRequest((LoopbackMessage) request, destination, new PendingRequest(listener, key));
        }

        /** Guaranteed messages the loopback never acknowledged end here as unacknowledged. */
        public void close() {
            for (Object context : unacknowledged) {
                unAckedTraceHook(context);
            }
            unacknowledged.clear();
        }

        private String sendRequest(LoopbackMessage request, Destination destination, PendingRequest pending)
                throws JCSMPException {
            String correlationId = "#REQ" + ids.incrementAndGet();
            request.setCorrelationId(correlationId);
            request.setReplyTo(replyTo);
            pendingRequests.put(correlationId, pending);
            send(request, destination);
            return correlationId;
        }

        private void publish(LoopbackMessage message, Destination destination) throws JCSMPException {
            message.sent();
            boolean guaranteed = message.getDeliveryMode() != DeliveryMode.DIRECT;
            if (!online) {
                if (!guaranteed) {
                    throw new JCSMPException("Loopback switched off");
                }
                unacknowledged.add(message.getContext());
                return;
            }
            BlockingQueue<BytesXMLMessage> queue = null;
            if (destination instanceof Queue) {
                queue = queues.get(destination.getName());
                if (queue == null) {
                    refused(message, new JCSMPException("Unknown queue " + destination.getName()));
                    return;
                }
            }
            if (guaranteed && message.getContext() != null) {
                ackTraceHook(message.getContext());
            }
            if (queue != null) {
                queue.add(message.delivered(destination, (Queue) destination));
                return;
            }
            PendingRequest pending = message.isReplyMessage() ? pendingRequests.remove(message.getCorrelationId()) : null;
            if (pending != null && pending.listener != null) {
                pending.listener.onReply(message.delivered(destination, null), pending.key);
            } else if (pending != null) {
                pending.replies.add(message.delivered(destination, null));
            }
            for (XMLMessageListener listener : subscriptions.getOrDefault(destination.getName(), Collections.emptyList())) {
                listener.onReceive(message.delivered(destination, null));
            }
        }

        private void refused(LoopbackMessage message, JCSMPException cause) {
            if (message.getContext() != null) {
                errorTraceHook(message.getContext(), cause);
            } else {
                errorTraceHook(cause);
            }
        }

        // The trace hooks: the loopback calls them as the broker answers; a tracer instruments them.

        void ackTraceHook(Object context) {
        }

        void errorTraceHook(Object context, JCSMPException cause) {
        }

        void errorTraceHook(JCSMPException cause) {
        }

        void unAckedTraceHook(Object context) {
        }
    }

    private abstract static class LoopbackDestination implements Destination {
        private final String name;
        private final boolean temporary;

        LoopbackDestination(String name, boolean temporary) {
            this.name = name;
            this.temporary = temporary;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isTemporary() {
            return temporary;
        }
    }

    private static final class LoopbackTopic extends LoopbackDestination implements Topic {
        LoopbackTopic(String name, boolean temporary) {
            super(name, temporary);
        }
    }

    private static final class LoopbackQueue extends LoopbackDestination implements Queue {
        LoopbackQueue(String name, boolean temporary) {
            super(name, temporary);
        }

        @Override
        public boolean isAnonymous() {
            return isTemporary();
        }
    }
}
