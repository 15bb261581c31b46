package io.opentelemetry.api.baggage.propagation;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between {@link Baggage} and the W3C baggage header text. Uses only the public
 * {@link W3CBaggagePropagator} API, so it also works where it is loaded apart from that class.
 */
public final class BaggageUtil {

    private static final String BAGGAGE_HEADER = "baggage";

    private BaggageUtil() {
    }

    /**
     * @return the baggage the header holds; empty when it holds none
     */
    public static Baggage extractBaggage(String baggageHeader) {
        Map<String, String> carrier = Collections.singletonMap(BAGGAGE_HEADER, baggageHeader);
        return Baggage.fromContext(W3CBaggagePropagator.getInstance().extract(Context.root(), carrier, MapGetter.INSTANCE));
    }

    /**
     * @return the header text of the baggage; empty for an empty baggage
     */
    public static String baggageToString(Baggage baggage) {
        Map<String, String> carrier = new HashMap<>();
        W3CBaggagePropagator.getInstance().inject(Context.root().with(baggage), carrier, Map::put);
        return carrier.getOrDefault(BAGGAGE_HEADER, "");
    }

    private enum MapGetter implements TextMapGetter<Map<String, String>> {
        INSTANCE;

        @Override
        public Iterable<String> keys(Map<String, String> carrier) {
            return carrier.keySet();
        }

        @Override
        public String get(Map<String, String> carrier, String key) {
            return carrier == null ? null : carrier.get(key);
        }
    }
}
