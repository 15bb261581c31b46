// Stand-in: the messaging API supplies this type; see the README.
package com.jalverex.messaging.trace.propagation;

public interface TraceContext {

    byte[] getTraceIdBytes16();

    byte[] getSpanIdBytes8();

    boolean isSampled();

    String getTraceState();
}
