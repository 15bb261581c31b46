/*
 * Registers SolaceJCSMPContextPropagator with SDK autoconfiguration through AutoService, so it can
 * be selected by the name returned from getName.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import com.google.auto.service.AutoService;

import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigurablePropagatorProvider;

@AutoService(ConfigurablePropagatorProvider.class)
public class SolaceJCSMPTraceContextPropagatorProvider implements ConfigurablePropagatorProvider {
    @Override
    public TextMapPropagator getPropagator(ConfigProperties config) {
        try {
            return new SolaceJCSMPContextPropagator();
        } catch (Exception e) {
            // On a construction failure the stack trace is printed and null is returned in place
            // of a propagator.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getName() {
        // This is the name to list in the propagator configuration to enable it.
        return "solace_jcsmp_tracecontext";
    }
}
