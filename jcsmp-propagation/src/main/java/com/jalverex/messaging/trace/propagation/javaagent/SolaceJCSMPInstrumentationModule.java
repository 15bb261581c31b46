package com.jalverex.messaging.trace.propagation.javaagent;

import com.google.auto.service.AutoService;

import io.opentelemetry.javaagent.extension.instrumentation.InstrumentationModule;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the JCSMP producer and consumer instrumentations with the Java agent.
 */
@AutoService(InstrumentationModule.class)
public class SolaceJCSMPInstrumentationModule extends InstrumentationModule {

    public SolaceJCSMPInstrumentationModule() {
        super("solace-jcsmp");
    }

    @Override
    public List<TypeInstrumentation> typeInstrumentations() {
        return Arrays.asList(new SolaceJCSMPProducerInstrumentation(), new SolaceJCSMPConsumerInstrumentation());
    }

    /**
     * The project classes the advice reaches, injected into the application's class loader; the
     * trace hook advices name their own class for their logger. The tracing-support interfaces are
     * not among them: the messaging API supplies those.
     */
    @Override
    public List<String> getAdditionalHelperClassNames() {
        return Arrays.asList(
                "com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapGetter",
                "com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapSetter",
                "com.jalverex.messaging.trace.propagation.internal.MessagingAttribute",
                "com.jalverex.messaging.trace.propagation.internal.MessagingOperation",
                "com.jalverex.messaging.trace.propagation.internal.ClassLoaderReflectionUtil",
                "com.jalverex.messaging.trace.propagation.internal.SpanContextUtil",
                "io.opentelemetry.api.baggage.propagation.BaggageUtil",
                "io.opentelemetry.api.baggage.propagation.BaggageUtil$MapGetter",
                SolaceJCSMPProducerInstrumentation.ProducerAckTraceHookMethodAdvice.class.getName(),
                SolaceJCSMPProducerInstrumentation.ProducerErrorTraceHookMethodAdvice.class.getName(),
                SolaceJCSMPProducerInstrumentation.ProducerUnAckedTraceHookMethodAdvice.class.getName());
    }
}
