/*
 * Checks the JCSMP setter and getter with LoopbackMessage as the carrier. It also checks the
 * propagators that SDK autoconfiguration finds by the names solace_jcsmp_tracecontext and
 * solace_jcsmp_baggage. One fixed context, with a sampled span, a trace-state entry and one
 * baggage entry, is injected each time, and assertCarriesTheContext compares what comes back
 * against it. The named propagators must read and write a message themselves, ignoring the
 * caller's setter and getter, yet still use them for a plain map of headers.
 */
package com.jalverex.messaging.trace.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.solacesystems.jcsmp.LoopbackMessage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SolaceJCSMPPropagationTest {

    /**
     * Fixed ids make the expected traceparent below predictable: 00, then the trace id, then the
     * span id, then 01 for the sampled flag.
     */
    private static final SpanContext SPAN_CONTEXT = SpanContext.create("0af7651916cd43dd8448eb211c80319c",
            "b7c831c35306241b", TraceFlags.getSampled(), TraceState.builder().put("vendor", "v1").build());
    private static final Context CONTEXT = Context.root().with(Span.wrap(SPAN_CONTEXT))
            .with(Baggage.builder().put("customer", "c-42").build());

    /**
     * Fields are compared one by one because an extracted span context is marked remote while the
     * created one is not, so comparing whole span contexts would fail. Only the customer baggage
     * entry is checked.
     */
    private static void assertCarriesTheContext(Context extracted) {
        SpanContext spanContext = Span.fromContext(extracted).getSpanContext();
        assertEquals(SPAN_CONTEXT.getTraceId(), spanContext.getTraceId());
        assertEquals(SPAN_CONTEXT.getSpanId(), spanContext.getSpanId());
        assertEquals(SPAN_CONTEXT.getTraceFlags(), spanContext.getTraceFlags());
        assertEquals(SPAN_CONTEXT.getTraceState(), spanContext.getTraceState());
        assertEquals("c-42", Baggage.fromContext(extracted).getEntryValue("customer"));
    }

    @Test
    void traceContextAndBaggageRoundTripThroughAMessage() {
        TextMapPropagator propagator = TextMapPropagator.composite(
                W3CTraceContextPropagator.getInstance(), W3CBaggagePropagator.getInstance());
        LoopbackMessage message = new LoopbackMessage();
        propagator.inject(CONTEXT, message, new SolaceJCSMPTextMapSetter());
        assertCarriesTheContext(propagator.extract(Context.root(), message, new SolaceJCSMPTextMapGetter()));
    }

    @Test
    void providersFoundByNameUseTheMessageOrTheCallersSetterAndGetter() {
        Map<String, String> properties = new HashMap<>();
        // The propagators are chosen by these names. Every exporter is set to none, so nothing is
        // exported while the SDK is built and used.
        properties.put("otel.propagators", "solace_jcsmp_tracecontext,solace_jcsmp_baggage");
        properties.put("otel.traces.exporter", "none");
        properties.put("otel.metrics.exporter", "none");
        properties.put("otel.logs.exporter", "none");
        TextMapPropagator propagator = AutoConfiguredOpenTelemetrySdk.builder()
                .addPropertiesSupplier(() -> properties).build()
                .getOpenTelemetrySdk().getPropagators().getTextMapPropagator();

        LoopbackMessage message = new LoopbackMessage();
        // This setter fails the test if it is ever called, so injecting into a message must go
        // through the propagator's own writing.
        propagator.inject(CONTEXT, message, (carrier, key, value) -> fail("caller's setter used for a message"));
        // This getter reports no keys and no values, so the extraction below can only succeed by
        // reading the message directly.
        TextMapGetter<Object> noHeaders = new TextMapGetter<Object>() {
            @Override
            public Iterable<String> keys(Object carrier) {
                return Collections.emptyList();
            }

            @Override
            public String get(Object carrier, String key) {
                return null;
            }
        };
        assertCarriesTheContext(propagator.extract(Context.root(), message, noHeaders));

        Map<String, String> headers = new HashMap<>();
        // For a plain map the caller's Map::put is used, and the standard header names and W3C
        // formats come out, as the next two asserts show.
        propagator.inject(CONTEXT, headers, Map::put);
        assertEquals("00-0af7651916cd43dd8448eb211c80319c-b7c831c35306241b-01", headers.get("traceparent"));
        assertEquals("customer=c-42", headers.get("baggage"));
        assertCarriesTheContext(propagator.extract(Context.root(), headers, new TextMapGetter<Map<String, String>>() {
            @Override
            public Iterable<String> keys(Map<String, String> carrier) {
                return carrier.keySet();
            }

            @Override
            public String get(Map<String, String> carrier, String key) {
                return carrier.get(key);
            }
        }));
    }

    @Test
    void setterAndGetterSkipWhatTheyCannotCarry() {
        SolaceJCSMPTextMapSetter setter = new SolaceJCSMPTextMapSetter();
        SolaceJCSMPTextMapGetter getter = new SolaceJCSMPTextMapGetter();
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
}
