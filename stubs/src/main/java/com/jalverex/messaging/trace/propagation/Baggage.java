// Stand-in: the messaging API supplies this type; see the README.
package com.jalverex.messaging.trace.propagation;

public interface Baggage {

    void setBaggage(String baggage);

    String getBaggage();
}
