// Test stand-in for ExcellentEconomy's API: its registry getter hands out a manager, not a map, collection or array.
package su.nightexpress.excellenteconomy.api;

import java.util.List;

public final class ExcellentEconomyAPI {
    private ExcellentEconomyAPI() {
    }

    /**
     * Each call builds a new manager, whose only currency is gems.
     */
    public static CurrencyManager getCurrencyManager() { return new CurrencyManager(); }

    /** The registry of currencies. */
    public static final class CurrencyManager {
        public List<String> getCurrencies() { return List.of("gems"); }
    }
}
