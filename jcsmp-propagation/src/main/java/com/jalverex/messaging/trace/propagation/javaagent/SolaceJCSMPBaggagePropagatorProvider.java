/*
 * Exposes the baggage-only Solace propagator to OpenTelemetry SDK autoconfiguration; AutoService
 * generates the service registration so the SDK can discover this provider.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import com.google.auto.service.AutoService;

import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigurablePropagatorProvider;

@AutoService(ConfigurablePropagatorProvider.class)
public class SolaceJCSMPBaggagePropagatorProvider implements ConfigurablePropagatorProvider {

    @Override
    public TextMapPropagator getPropagator(ConfigProperties configProperties) {
        try {
            return new SolaceJCSMPBaggagePropagator();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getName() {
        // The SDK matches this name against the configured propagator names.
        return "solace_jcsmp_baggage";
    }
}
