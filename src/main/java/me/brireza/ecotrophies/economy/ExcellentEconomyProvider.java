/*
 * Binds the reflective currency adapter to the ExcellentEconomy plugin, trying two API class names
 * in order and failing with ClassNotFoundException when neither loads.
 */
package me.brireza.ecotrophies.economy;

import java.util.logging.Logger;

public final class ExcellentEconomyProvider extends ReflectiveCurrencyProvider {
    public ExcellentEconomyProvider(Logger logger) throws ClassNotFoundException {
        super("ExcellentEconomy", logger,
            "su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI",
            "su.nightexpress.excellenteconomy.ExcellentEconomyAPI");
    }
}
