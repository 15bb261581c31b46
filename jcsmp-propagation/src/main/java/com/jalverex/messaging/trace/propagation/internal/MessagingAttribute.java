/*
 * Maps each messaging span attribute constant to its OpenTelemetry attribute key text, so a
 * constant can be passed wherever that key string is expected.
 */
package com.jalverex.messaging.trace.propagation.internal;

/**
 * Enum containing standard OTEL messaging system semantic attributes.
 */
public enum MessagingAttribute {
    SERVICE_NAME("service.name"),
    SYSTEM("messaging.system"),
    DESTINATION("messaging.destination.name"),
    DESTINATION_KIND("messaging.destination_kind"),
    IS_TEMP_DESTINATION("messaging.temp_destination"),
    PROTOCOL("messaging.protocol"),
    PROTOCOL_VERSION("messaging.protocol.version"),
    SERVICE_URI("messaging.uri"),
    MESSAGE_ID("messaging.message.id"),
    API_NAME("messaging.solace.api.name"),
    API_VERSION("messaging.solace.api.version"),
    SOLACE_TOPIC_NAME("messaging.solace.message.topic"),
    OPERATION("messaging.operation.name"),
    OPERATION_TYPE("messaging.operation.type"),
    DESTINATION_TEMPORARY("messaging.destination.temporary"),
    DESTINATION_ANONYMOUS("messaging.destination.anonymous"),
    DESTINATION_TYPE("messaging.solace.destination.type"),
    DELIVERY_MODE("messaging.solace.delivery.mode"),
    ERROR_TYPE("error.type");

    private final String value;

    private MessagingAttribute(final String value) {
        this.value = value;
    }

    /**
     * Returns the key text rather than the constant name: DESTINATION gives
     * messaging.destination.name, while name() still gives DESTINATION.
     */
    @Override
    public String toString() {
        return value;
    }
}
