/*
 * Chooses and holds the active economy adapter from the configured provider name and records which
 * currency ids it offers. load builds the adapter, lists its currencies and sets the available
 * flag. Any failure leaves an UnavailableEconomyProvider, an empty currency set and available
 * false, which is also the state before load is first called.
 */
package me.brireza.ecotrophies.economy;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import me.brireza.ecotrophies.config.Settings;

import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyManager {
    private final JavaPlugin plugin;
    private EconomyProvider provider = new UnavailableEconomyProvider();
    private String providerName = "UNAVAILABLE";
    private Set<String> supportedCurrencies = Set.of();
    private boolean available;

    public EconomyManager(JavaPlugin plugin) { this.plugin = plugin; }

    public void load(Settings settings) {
        // Upper-casing makes the setting case-insensitive, so "coins_engine" and "CoinsEngine"
        // both reach the CoinsEngine case.
        providerName = settings.economyProvider().toUpperCase(Locale.ROOT);
        try {
            this.provider = switch (providerName) {
                case "VAULT" -> new VaultEconomyProvider(settings.vaultCurrency(), plugin.getLogger());
                case "COINS_ENGINE", "COINSENGINE" -> new CoinsEngineEconomyProvider(plugin.getLogger());
                case "EXCELLENT_ECONOMY", "EXCELLENTECONOMY" -> new ExcellentEconomyProvider(plugin.getLogger());
                default -> throw new IllegalArgumentException("Unknown economy provider " + providerName);
            };
            List<String> currencies = provider.getCurrencies();
            supportedCurrencies = currencies.stream()
                .map(currency -> currency.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
            available = true;
            plugin.getLogger().info("Economy provider ready: " + providerName + " (" + String.join(", ", currencies) + ")");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            available = false;
            this.provider = new UnavailableEconomyProvider();
            supportedCurrencies = Set.of();
            plugin.getLogger().severe("Economy provider " + providerName + " is unavailable: " + exception.getMessage());
        }
    }

    public EconomyProvider provider() { return provider; }
    public String providerName() { return providerName; }
    public boolean available() { return available; }
    /**
     * Matching ignores case: with currencies ["Coins"], supportsCurrency("COINS") is true. It is
     * false for null and whenever the provider is unavailable.
     */
    public boolean supportsCurrency(String currency) {
        return available && currency != null && supportedCurrencies.contains(currency.toLowerCase(Locale.ROOT));
    }
}
