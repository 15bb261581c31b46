// Stand-in: the messaging API supplies this type; see the README.
package com.jalverex.messaging.trace.propagation;

/**
 * A message that carries trace context and baggage for the tracing extension.
 */
public interface MessageTracingSupport {

    /** Writes the transport context, the one sent on with the message. */
    TraceContextSetter contextSetter();

    TraceContext transportContext();

    /** The context the message had when it was first sent. */
    TraceContext creationContext();

    Baggage baggage();

    /** Keeps the tracer's context; the producer hands it back to its trace hooks. */
    void setContext(Object context);
}
