/*
 * Writes trace headers produced by an OpenTelemetry propagator into a message carrier. Each value
 * is parsed into its typed form (span context, trace state or baggage) and passed to a reflective
 * injector on the resolved message. Null or empty input, carriers without tracing support and
 * unknown keys are skipped quietly. Exceptions thrown while parsing or injecting are logged as
 * warnings and not rethrown.
 */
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
 * TextMapSetter implementation used to store propagated trace data in a Solace PubSub+ Java message.
 */
public class SolacePubSubPlusJavaTextMapSetter  implements TextMapSetter<Object> {

    private static final Logger logger = Logger.getLogger(SolacePubSubPlusJavaTextMapSetter.class.getName());
    /**
     * These names match the keys the getter lists, so a value written here can be read back by the
     * same key.
     */
    static final String TRACE_PARENT = "traceparent";
    static final String TRACE_STATE = "tracestate";
    static final String BAGGAGE = "baggage";


    public void set(Object carrier, String key, String value) {
        if (carrier == null || key == null || value == null || key.isEmpty() || value.isEmpty()) {
            return;
        }
        Object solMsg = ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier);
        if (solMsg == null) {
            logger.log(Level.FINEST, "Invalid trace carrier, key not set");
            return;
        }
        try {
            switch (key) {
                case TRACE_PARENT:
                    SpanContext sc = SpanContextUtil.fromString(value);
                    // A traceparent that parses to an invalid span context is dropped with only a
                    // finest-level log, leaving the message untouched.
                    if (sc.isValid()) {
                        ClassLoaderReflectionUtil.injectSpanContext(solMsg, sc);
                    }
                    else {
                        logger.log(Level.FINEST, "Invalid span context detected, will not be injected into a Solace message");
                    }
                    break;
                case TRACE_STATE:
                    // Malformed tracestate text may throw here; the catch below turns that into a
                    // warning.
                    TraceState ts = W3CTraceContextEncoding.decodeTraceState(value);
                    ClassLoaderReflectionUtil.injectTraceState(solMsg, ts);                    
                    break;
                case BAGGAGE:
                    // The baggage header is parsed into a Baggage object before injection, so the
                    // message receives parsed entries rather than the raw string.
                    Baggage baggage = BaggageUtil.extractBaggage(value);
                    ClassLoaderReflectionUtil.injectBaggage(solMsg, baggage);
                    break;
                // ignore other keys
                default:
                    break;
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, key + " injection failed.", e);
        }        
    }
    
}
