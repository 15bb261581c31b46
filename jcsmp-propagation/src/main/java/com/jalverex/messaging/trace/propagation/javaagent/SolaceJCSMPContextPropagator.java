/*
 * Implements a TextMapPropagator that always uses the W3C trace context format, but chooses where
 * the headers are read and written. When ClassLoaderReflectionUtil recognises the carrier as a
 * message with tracing support, the Solace getter and setter replace the caller's; otherwise the
 * caller's getter or setter is used unchanged.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapGetter;
import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapSetter;
import com.jalverex.messaging.trace.propagation.internal.ClassLoaderReflectionUtil;

import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

public class SolaceJCSMPContextPropagator implements TextMapPropagator {
  /**
   * One shared W3C propagator does all encoding and decoding, so fields() reports exactly the W3C
   * header names.
   */
  private final static W3CTraceContextPropagator
    W3C_PROPAGATOR_DELEGATE = W3CTraceContextPropagator.getInstance();

  private final SolaceJCSMPTextMapSetter solaceTextMapSetter = new SolaceJCSMPTextMapSetter();
  private final SolaceJCSMPTextMapGetter solaceTextMapGetter = new SolaceJCSMPTextMapGetter();

  @Override
  public Collection<String> fields() {
    return W3C_PROPAGATOR_DELEGATE.fields();
  }

  @Override
  public <C> void inject(Context context, C carrier, TextMapSetter<C> setter) {
    // A null carrier or one not recognised as a Solace message falls through to the caller's
    // setter.
    if ((carrier == null) || (null == ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier))) {
      W3C_PROPAGATOR_DELEGATE.inject(context, carrier, setter);
    } else {
      W3C_PROPAGATOR_DELEGATE.inject(context, carrier, solaceTextMapSetter);
    }
  }

  @Override
  public <C> Context extract(Context context, C carrier, TextMapGetter<C> getter) {
    // Extraction uses the same carrier test as inject, so headers are read from the same place
    // they were written.
    if ((carrier == null) || (null == ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier))) {
      return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, getter);
    } else {
      return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, solaceTextMapGetter);
    }
  }
}
