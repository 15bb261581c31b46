// Stand-in: the messaging API supplies this type; see the README.
package com.jalverex.messaging.trace.propagation;

public interface TraceContextSetter {

    void setTraceIdBytes16(byte[] traceId);

    void setSpanIdBytes8(byte[] spanId);

    void setSampled(boolean sampled);

    void setTraceState(String traceState);
}
