package com.jalverex.messaging.trace.propagation.javaagent;

import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapGetter;
import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapSetter;
import com.jalverex.messaging.trace.propagation.internal.ClassLoaderReflectionUtil;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

/**
 * Custom OpenTelemetry propagator for Solace messages,
 * supporting only trace baggage propagation (without trace context).
 * <p>
 * This class implements {@link io.opentelemetry.context.propagation.TextMapPropagator}
 * and delegates the injection and extraction of tracing information to
 * {@link W3CBaggagePropagator} while adding Solace-specific setter and getter logic.
 */
public class SolaceJCSMPBaggagePropagator implements TextMapPropagator {

    /** Delegate W3CBaggagePropagator instance for handling baggage propagation. */
    private static final W3CBaggagePropagator W3C_PROPAGATOR_DELEGATE = W3CBaggagePropagator.getInstance();

    /**
     * The Solace setter and getter are used only for carriers recognised as Solace messages.
     */
    private final SolaceJCSMPTextMapSetter solaceTextMapSetter = new SolaceJCSMPTextMapSetter();

    private final SolaceJCSMPTextMapGetter solaceTextMapGetter = new SolaceJCSMPTextMapGetter();

    @Override
    public Collection<String> fields() {
        // Delegates to the W3C propagator, so only the baggage field is declared and no trace
        // context fields.
        return W3C_PROPAGATOR_DELEGATE.fields();
    }

    /**
     * Injects the tracing and context information into a Solace message.
     * Prioritizes Solace message support, but falls back to W3C Baggage propagation if necessary.
     *
     * @param context         The current OpenTelemetry context containing tracing information.
     * @param carrier         The Solace message container.
     * @param textMapSetter   The standard OpenTelemetry TextMapSetter, used if necessary.
     * @param <C>             The type of the message container (Solace message).
     */
    @Override
    public <C> void inject(
            final Context context,
            final C carrier,
            final TextMapSetter<C> textMapSetter) {
        // Null and non-Solace carriers go through the caller's setter, so other carrier types
        // still receive W3C baggage.
        if (carrier == null || null == ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier)) {

            W3C_PROPAGATOR_DELEGATE.inject(context, carrier, textMapSetter);
        } else {
            // For Solace carriers the caller's setter is ignored, and baggage is written through
            // the Solace message instead.
            W3C_PROPAGATOR_DELEGATE.inject(context, carrier, solaceTextMapSetter);
        }
    }

    /**
     * Extracts tracing and context information from a Solace message.
     * Prioritizes Solace message support, but falls back to W3C Baggage propagation if necessary.
     *
     * @param context         The existing OpenTelemetry context to enrich.
     * @param carrier         The Solace message container.
     * @param textMapGetter   The standard OpenTelemetry TextMapGetter, used if necessary.
     * @param <C>             The type of the message container (Solace message).
     * @return The enriched {@link Context} containing extracted tracing information.
     */
    @Override
    public <C> Context extract(
            final Context context,
            final C carrier,
            final TextMapGetter<C> textMapGetter) {
        // Routing matches inject: the caller's getter applies only when the carrier is null or not
        // a Solace message.
        if (carrier == null || null == ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier)) {
            return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, textMapGetter);
        }
        return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, solaceTextMapGetter);
    }
}
