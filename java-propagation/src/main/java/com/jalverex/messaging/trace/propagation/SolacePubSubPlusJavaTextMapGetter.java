/*
 * Supplies W3C trace context and baggage headers from a message carrier to OpenTelemetry
 * extraction. The carrier is resolved through ClassLoaderReflectionUtil, and each recognised key
 * is handed to its own reflective accessor on the resolved message. keys reports the same three
 * names for every carrier.
 */
package com.jalverex.messaging.trace.propagation;

import com.jalverex.messaging.trace.propagation.internal.ClassLoaderReflectionUtil;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TextMapGetter implementation used to retrieve propagated trace data stored in a Solace PubSub+ Java message.
 */
public class SolacePubSubPlusJavaTextMapGetter implements TextMapGetter<Object> {

    private static final Logger logger = Logger.getLogger(SolacePubSubPlusJavaTextMapGetter.class.getName());

    public Iterable<String> keys(Object carrier) {
        return Collections.unmodifiableList(Arrays.asList("tracestate", "traceparent", "baggage"));
    }

    public String get(Object carrier, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        // A null result means the carrier offers no tracing support, so every key reads as absent
        // instead of raising an error.
        Object solMsg = ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier);
        if (solMsg == null) {
            logger.log(Level.FINEST, "Invalid trace carrier, key not retrieved");
            return null;
        }
        switch (key) {
            case "traceparent":
                return ClassLoaderReflectionUtil.getTraceParentAsString(solMsg);
            case "tracestate":
                return ClassLoaderReflectionUtil.getTraceStateAsString(solMsg);
            case "baggage":
                return ClassLoaderReflectionUtil.getBaggageAsString(solMsg);
            // Names outside the three listed by keys get null, just like a missing header.
            default:
                return null;
        }
    }
}
