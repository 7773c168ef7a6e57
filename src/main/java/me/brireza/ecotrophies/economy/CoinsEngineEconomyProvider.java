/*
 * Binds the reflective currency adapter to the CoinsEngine plugin, trying two API class names in
 * order and failing with ClassNotFoundException when neither loads.
 */
package me.brireza.ecotrophies.economy;

import java.util.logging.Logger;

public final class CoinsEngineEconomyProvider extends ReflectiveCurrencyProvider {
    public CoinsEngineEconomyProvider(Logger logger) throws ClassNotFoundException {
        super("CoinsEngine", logger,
            "su.nightexpress.coinsengine.api.CoinsEngineAPI",
            "su.nightexpress.coinsengine.CoinsEngineAPI");
    }
}
