package com.jalverex.messaging.trace.propagation.internal;

import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the conversion of opentelemetry span context from string.
 */
public class SpanContextUtil {
    private SpanContextUtil() {
    }

    private static final Logger logger = Logger.getLogger(SpanContextUtil.class.getName());

    private static final Set<String> VALID_VERSIONS = new HashSet<>();
    private static final MethodHandle EXTRACT_CONTEXT_FROM_TRACE_METHOD;
    static {
        for (int i = 0; i < 255; i++) {
            String version = Long.toHexString(i);
            if (version.length() < 2) {
                version = '0' + version;
            }
            VALID_VERSIONS.add(version);
        }
        try {
            // Get the private function to extract out a span context in w3c trace format
            Method extractContextFromTraceParentMethod = W3CTraceContextPropagator.class.getDeclaredMethod("extractContextFromTraceParent", String.class);
            // Without this, unreflect throws IllegalAccessException on the private method.
            extractContextFromTraceParentMethod.setAccessible(true);
            EXTRACT_CONTEXT_FROM_TRACE_METHOD = MethodHandles.lookup().unreflect(extractContextFromTraceParentMethod);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // A missing or inaccessible method fails class initialization, so any later use of
            // this class throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @param spanContextAsString the serialized span context
     * @return the parsed span context, or null if the input is null or empty or decoding fails
     */
    public static SpanContext fromString(String spanContextAsString) {
        if (spanContextAsString == null || spanContextAsString.isEmpty()) {
            return null;
        }
        try {
            // The String argument and SpanContext cast must match the handle's exact type, or
            // invokeExact throws WrongMethodTypeException, which lands in the catch and yields
            // null.
            return (SpanContext) EXTRACT_CONTEXT_FROM_TRACE_METHOD.invokeExact(spanContextAsString);
        } catch (Throwable throwable) {
            logger.log(Level.WARNING, "Span context decoding failed: ", throwable);
        }
        return null;
    }
}
