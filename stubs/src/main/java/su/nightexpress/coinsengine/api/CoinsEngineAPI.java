// Stand-in for CoinsEngine's su.nightexpress.coinsengine.api.CoinsEngineAPI: static currencies and balances per player.
package su.nightexpress.coinsengine.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds currencies and balances in static memory, each balance keyed by player UUID and currency
 * id joined by a slash; reset clears both.
 */
public final class CoinsEngineAPI {
    private static final List<Currency> CURRENCIES = new ArrayList<>();
    private static final Map<String, Double> BALANCES = new ConcurrentHashMap<>();

    private CoinsEngineAPI() {
    }

    /** A CoinsEngine currency. */
    public static final class Currency {
        private final String id;

        Currency(String id) {
            this.id = id;
        }

        public String getId() { return id; }
    }

    /** Called by the stand-in server at start: these currencies, no balances. */
    public static synchronized void reset(List<String> ids) {
        CURRENCIES.clear();
        BALANCES.clear();
        ids.forEach(id -> CURRENCIES.add(new Currency(id)));
    }

    public static synchronized Collection<Currency> getCurrencies() { return List.copyOf(CURRENCIES); }

    private static synchronized boolean exists(String currency) {
        return CURRENCIES.stream().anyMatch(known -> known.getId().equals(currency));
    }

    public static boolean addBalance(UUID player, String currency, double amount) {
        if (!exists(currency) || !(amount > 0)) return false;
        BALANCES.merge(player + "/" + currency, amount, Double::sum);
        return true;
    }

    public static double getBalance(UUID player, String currency) {
        return BALANCES.getOrDefault(player + "/" + currency, 0.0);
    }
}
