/*
 * Checks SolacePubSubPlusJavaTextMapSetter and its getter against the W3C propagators, with
 * LoopbackMessage as the carrier. Trace context and baggage must survive inject followed by
 * extract. Some keys and carriers are expected to give nothing back. On a message received from a
 * queue, the most recent injection must be what the getter returns.
 */
package com.jalverex.messaging.trace.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.Loopback;
import com.solacesystems.jcsmp.LoopbackMessage;
import com.solacesystems.jcsmp.Queue;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;

import org.junit.jupiter.api.Test;

class SolacePubSubPlusJavaPropagationTest {

    private final SolacePubSubPlusJavaTextMapSetter setter = new SolacePubSubPlusJavaTextMapSetter();
    private final SolacePubSubPlusJavaTextMapGetter getter = new SolacePubSubPlusJavaTextMapGetter();

    /**
     * Wraps the ids in a span context whose trace state has the single entry stateKey=v, so tests
     * can tell two contexts apart by that key.
     */
    private static Context spanContext(String traceId, String spanId, TraceFlags flags, String stateKey) {
        return Context.root().with(Span.wrap(SpanContext.create(traceId, spanId, flags,
                TraceState.builder().put(stateKey, "v").build())));
    }

    @Test
    void traceContextRoundTripsThroughAMessage() {
        SpanContext injected = Span.fromContext(
                spanContext("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", TraceFlags.getSampled(), "vendor"))
                .getSpanContext();
        LoopbackMessage message = new LoopbackMessage();
        // Injects from a new root that holds only the span, so no baggage is written to the
        // message.
        W3CTraceContextPropagator.getInstance().inject(Context.root().with(Span.wrap(injected)), message, setter);

        // Extraction starts from an empty root, so every value that matches must have come from
        // the message.
        SpanContext extracted = Span.fromContext(
                W3CTraceContextPropagator.getInstance().extract(Context.root(), message, getter)).getSpanContext();
        assertEquals(injected.getTraceId(), extracted.getTraceId());
        assertEquals(injected.getSpanId(), extracted.getSpanId());
        assertEquals(injected.isSampled(), extracted.isSampled());
        assertEquals(injected.getTraceState(), extracted.getTraceState());
    }

    @Test
    void baggageRoundTripsThroughAMessage() {
        // The space in "eu west" must be encoded in the header and decoded again on extract for
        // the baggage equality to hold.
        Baggage baggage = Baggage.builder().put("customer", "c-42").put("region", "eu west").build();
        LoopbackMessage message = new LoopbackMessage();
        W3CBaggagePropagator.getInstance().inject(Context.root().with(baggage), message, setter);

        assertEquals(baggage, Baggage.fromContext(W3CBaggagePropagator.getInstance().extract(Context.root(), message, getter)));
    }

    @Test
    void setterAndGetterSkipWhatTheyCannotCarry() {
        LoopbackMessage message = new LoopbackMessage();
        // Each get below is expected to return null: after this traceparent, after an arbitrary
        // key, and on a carrier that is not a message.
        setter.set(message, "traceparent", "00-00000000000000000000000000000000-b7c831c35306241b-01");
        assertNull(getter.get(message, "traceparent"));
        setter.set(message, "other", "value");
        assertNull(getter.get(message, "other"));
        Object plainCarrier = new Object();
        setter.set(plainCarrier, "baggage", "customer=c-42");
        assertNull(getter.get(plainCarrier, "baggage"));
    }

    @Test
    void transportContextWinsForTraceParentAndTraceState() throws JCSMPException {
        Loopback loopback = new Loopback();
        Queue queue = loopback.provisionQueue("q");
        LoopbackMessage message = new LoopbackMessage();
        W3CTraceContextPropagator.getInstance().inject(
                spanContext("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", TraceFlags.getSampled(), "creator"),
                message, setter);
        // Sending to the queue and receiving it gives a message that has passed through the
        // transport, unlike the directly built messages in the other tests.
        loopback.createProducer().send(message, queue);
        BytesXMLMessage received = loopback.createFlow(queue).receive(1000);

        // A second injection onto the received message uses different ids, unsampled flags and the
        // trace-state key carrier. The getter must return these values, which is why the
        // traceparent ends in 00 and the trace state reads carrier=v rather than creator=v.
        W3CTraceContextPropagator.getInstance().inject(
                spanContext("4bf92f3577b34da6a3ce929d0e0e4736", "00abbad3b4a0df1b", TraceFlags.getDefault(), "carrier"),
                received, setter);
        assertEquals("00-4bf92f3577b34da6a3ce929d0e0e4736-00abbad3b4a0df1b-00", getter.get(received, "traceparent"));
        assertEquals("carrier=v", getter.get(received, "tracestate"));
    }
}
