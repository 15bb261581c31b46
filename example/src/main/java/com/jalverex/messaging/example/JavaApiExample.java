/*
 * Builds a context holding a sampled span context with random ids, a one-entry trace state and one
 * baggage entry. It writes that context into a LoopbackMessage through the project's setter and
 * reads it back through its getter, using one composite of the W3C trace-context and baggage
 * propagators. Both contexts are printed one after the other, so matching lines show that the ids,
 * sampled flag, trace state and baggage survived the round trip.
 */
package com.jalverex.messaging.example;

import com.jalverex.messaging.trace.propagation.SolacePubSubPlusJavaTextMapGetter;
import com.jalverex.messaging.trace.propagation.SolacePubSubPlusJavaTextMapSetter;
import com.solacesystems.jcsmp.LoopbackMessage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapPropagator;

import java.util.Random;
import java.util.stream.Collectors;

/**
 * The Java API part as a library: a span's context and some baggage go into a message through the
 * setter and come back through the getter.
 */
public class JavaApiExample {

    public static void main(String[] args) {
        Random random = new Random();
        // Two random longs form the 128-bit trace id and one forms the 64-bit span id. The trace
        // state carries a single entry, for example example=order-417.
        SpanContext spanContext = SpanContext.create(
                TraceId.fromLongs(random.nextLong(), random.nextLong()),
                SpanId.fromLong(random.nextLong()),
                TraceFlags.getSampled(),
                TraceState.builder().put("example", "order-" + random.nextInt(1000)).build());
        Baggage baggage = Baggage.builder().put("customer", "c-" + random.nextInt(1000)).build();
        Context context = Context.root().with(Span.wrap(spanContext)).with(baggage);

        // The composite applies both propagators on inject and on extract, so one setter and one
        // getter handle traceparent, tracestate and baggage together.
        TextMapPropagator propagator = TextMapPropagator.composite(
                W3CTraceContextPropagator.getInstance(), W3CBaggagePropagator.getInstance());
        LoopbackMessage message = new LoopbackMessage();
        propagator.inject(context, message, new SolacePubSubPlusJavaTextMapSetter());
        // Extraction starts from an empty root, so everything printed for it came out of the
        // message, not from the original context.
        Context extracted = propagator.extract(Context.root(), message, new SolacePubSubPlusJavaTextMapGetter());

        System.out.println("injected:  " + describe(context));
        System.out.println("extracted: " + describe(extracted));
    }

    /**
     * Baggage entries are joined as key=value with commas, for example customer=c-17. An empty
     * baggage prints nothing after the label.
     */
    private static String describe(Context context) {
        SpanContext spanContext = Span.fromContext(context).getSpanContext();
        return "trace " + spanContext.getTraceId() + ", span " + spanContext.getSpanId()
                + ", sampled " + spanContext.isSampled() + ", trace state " + spanContext.getTraceState().asMap()
                + ", baggage " + Baggage.fromContext(context).asMap().entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue().getValue()).collect(Collectors.joining(","));
    }
}
