package com.jalverex.messaging.trace.propagation;

import com.jalverex.messaging.trace.propagation.internal.ClassLoaderReflectionUtil;
import com.jalverex.messaging.trace.propagation.internal.SpanContextUtil;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.BaggageUtil;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.internal.W3CTraceContextEncoding;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link TextMapSetter} implementation for Solace messages to support OpenTelemetry instrumentation.
 * This class enables the injection of tracing context (tracestate, traceparent, and baggage) into Solace messages,
 * ensuring that distributed tracing information is propagated correctly across systems.
 */
public class SolaceJCSMPTextMapSetter implements TextMapSetter<Object> {

    private static final Logger logger
            = Logger.getLogger(SolaceJCSMPTextMapSetter.class.getName());

    /** Key for traceparent header used in distributed tracing. */
    static final String TRACE_PARENT = "traceparent";

    /** Key for tracestate header used in distributed tracing. */
    static final String TRACE_STATE = "tracestate";

    /** Key for baggage header used in distributed tracing. */
    static final String BAGGAGE = "baggage";

    /**
     * Sets the tracing context (tracestate, traceparent, or baggage) into the Solace message carrier.
     *
     * @param carrier The message carrier to inject the tracing data into.
     * @param key     The tracing field to be set (either "tracestate", "traceparent", or "baggage").
     * @param value   The value to be set for the given tracing field.
     */
    @Override
    public void set(final Object carrier, final String key, final String value) {
        // A null or empty carrier, key or value is ignored without logging, so blank headers never
        // reach the message.
        if (carrier == null || key == null || value == null || key.isEmpty() || value.isEmpty()) return;
        Object solMessageWithTracingSupport = ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier);
        if (solMessageWithTracingSupport==null) {
            logger.log(Level.FINEST, "Invalid trace carrier, key not set");
            return;
        }

        // Parse and inject failures are caught per call and logged at WARNING with the key, so a
        // bad header does not abort the caller's propagation.
        try {
            // Keys other than the three constants fall through with no effect and no log.
            switch (key) {
                case TRACE_PARENT:
                    SpanContext sc = SpanContextUtil.fromString(value);
                    // A span context that fails isValid() is dropped, leaving the message without
                    // a traceparent.
                    if (sc.isValid()) {
                        ClassLoaderReflectionUtil.injectSpanContext(solMessageWithTracingSupport, sc);
                    } else {
                        logger.log(Level.FINEST,
                                "Invalid span context detected, will not be injected into a Solace message");
                    }
                    break;
                case TRACE_STATE:
                    // Unlike traceparent, tracestate and baggage are injected without a validity
                    // check.
                    TraceState ts = W3CTraceContextEncoding.decodeTraceState(value);
                    ClassLoaderReflectionUtil.injectTraceState(solMessageWithTracingSupport, ts);
                    break;
                case BAGGAGE:
                    Baggage baggage = BaggageUtil.extractBaggage(value);
                    ClassLoaderReflectionUtil.injectBaggage(solMessageWithTracingSupport, baggage);
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, key + " injection failed.", e);
        }

    }

}
