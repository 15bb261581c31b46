/*
 * Reads W3C trace context and baggage values from a Solace message during OpenTelemetry
 * extraction. It resolves the carrier through reflection, then maps each of three header names to
 * a matching read on the resolved message.
 */
package com.jalverex.messaging.trace.propagation;

import com.jalverex.messaging.trace.propagation.internal.ClassLoaderReflectionUtil;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolaceJCSMPTextMapGetter implements TextMapGetter<Object> {

    private static final Logger logger
            = Logger.getLogger(SolaceJCSMPTextMapGetter.class.getName());


    @Override
    public Iterable<String> keys(final Object carrier) {
        // The list is the same for any carrier, even one that cannot be resolved, so callers that
        // iterate keys still reach get, which then returns null.
        return Collections.unmodifiableList(Arrays.asList("tracestate", "traceparent", "baggage"));
    }

    @Override
    public String get(final Object carrier, final String key) {
        if (key == null || key.isEmpty()) return null;
        Object solMessageWithTracingSupport = ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier);
        if (solMessageWithTracingSupport==null) {
            logger.log(Level.FINEST, "Invalid trace carrier, key not retrieved");
            return null;
        }

        switch (key) {
            case "traceparent" : return ClassLoaderReflectionUtil.getTraceParentAsString(solMessageWithTracingSupport);
            case "tracestate" : return ClassLoaderReflectionUtil.getTraceStateAsString(solMessageWithTracingSupport);
            case "baggage" : return ClassLoaderReflectionUtil.getBaggageAsString(solMessageWithTracingSupport);
            // Any other key, including a case variant such as TRACEPARENT, yields null.
            default: return null;
        }
    }
}
