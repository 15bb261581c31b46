package com.jalverex.messaging.trace.propagation.internal;

/**
 * Enum listing standard message operations for OTEL messaging span naming.
 */
public enum MessagingOperation {
    /**
     * Constants are lowercase, so name() gives the operation label directly, e.g. "publish".
     */
    create,
    publish,
    receive,
    process,
    send
}
