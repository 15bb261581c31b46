// Stand-in for the messaging API: a message of the in-memory loopback broker; see the README.
package com.solacesystems.jcsmp;

import com.jalverex.messaging.trace.propagation.Baggage;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.trace.propagation.TraceContext;
import com.jalverex.messaging.trace.propagation.TraceContextSetter;

/**
 * A message with tracing support. The transport context is the one written by contextSetter() and
 * carried to the receivers; the creation context is taken from it when the message is first sent.
 */
public class LoopbackMessage implements BytesXMLMessage, MessageTracingSupport {

    private DeliveryMode deliveryMode = DeliveryMode.DIRECT;
    private Destination destination;
    private Endpoint consumerEndpoint;
    private Destination replyTo;
    private String correlationId;
    private boolean replyMessage;
    private String applicationMessageId;
    private TracingContext transportContext = new TracingContext();
    private TracingContext creationContext;
    private final MessageBaggage baggage = new MessageBaggage();
    private Object context;

    @Override
    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(DeliveryMode deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    @Override
    public Destination getDestination() {
        return destination;
    }

    @Override
    public Endpoint getConsumerEndpoint() {
        return consumerEndpoint;
    }

    @Override
    public Destination getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Package-private here, so only the loopback sets it, whereas the API's XMLMessage offers a
     * public setCorrelationId.
     */
    void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public boolean isReplyMessage() {
        return replyMessage;
    }

    void setReplyMessage(boolean replyMessage) {
        this.replyMessage = replyMessage;
    }

    @Override
    public String getApplicationMessageId() {
        return applicationMessageId;
    }

    public void setApplicationMessageId(String applicationMessageId) {
        this.applicationMessageId = applicationMessageId;
    }

    @Override
    public TraceContextSetter contextSetter() {
        return transportContext;
    }

    @Override
    public TraceContext transportContext() {
        return transportContext;
    }

    @Override
    public TraceContext creationContext() {
        return creationContext;
    }

    @Override
    public Baggage baggage() {
        return baggage;
    }

    @Override
    public void setContext(Object context) {
        this.context = context;
    }

    Object getContext() {
        return context;
    }

    /** Called by the loopback on each send; only the first one fixes the creation context. */
    void sent() {
        if (creationContext == null) {
            creationContext = transportContext.copy();
        }
    }

    /** The message as a receiver gets it: the same headers, contexts and baggage, read where it arrived. */
    LoopbackMessage delivered(Destination destination, Endpoint consumerEndpoint) {
        LoopbackMessage copy = new LoopbackMessage();
        copy.deliveryMode = deliveryMode;
        copy.destination = destination;
        copy.consumerEndpoint = consumerEndpoint;
        copy.replyTo = replyTo;
        copy.correlationId = correlationId;
        copy.replyMessage = replyMessage;
        copy.applicationMessageId = applicationMessageId;
        copy.transportContext = transportContext.copy();
        copy.creationContext = creationContext == null ? null : creationContext.copy();
        copy.baggage.setBaggage(baggage.getBaggage());
        return copy;
    }

    private static final class TracingContext implements TraceContextSetter, TraceContext {
        private byte[] traceId;
        private byte[] spanId;
        private boolean sampled;
        private String traceState;

        @Override
        public void setTraceIdBytes16(byte[] traceId) {
            this.traceId = traceId.clone();
        }

        @Override
        public void setSpanIdBytes8(byte[] spanId) {
            this.spanId = spanId.clone();
        }

        @Override
        public void setSampled(boolean sampled) {
            this.sampled = sampled;
        }

        @Override
        public void setTraceState(String traceState) {
            this.traceState = traceState;
        }

        @Override
        public byte[] getTraceIdBytes16() {
            return traceId;
        }

        @Override
        public byte[] getSpanIdBytes8() {
            return spanId;
        }

        @Override
        public boolean isSampled() {
            return sampled;
        }

        @Override
        public String getTraceState() {
            return traceState;
        }

        TracingContext copy() {
            TracingContext copy = new TracingContext();
            copy.traceId = traceId;
            copy.spanId = spanId;
            copy.sampled = sampled;
            copy.traceState = traceState;
            return copy;
        }
    }

    private static final class MessageBaggage implements Baggage {
        private String baggage;

        @Override
        public void setBaggage(String baggage) {
            this.baggage = baggage;
        }

        @Override
        public String getBaggage() {
            return baggage;
        }
    }
}
