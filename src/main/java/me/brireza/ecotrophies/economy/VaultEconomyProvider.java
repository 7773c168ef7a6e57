/*
 * Adapts a Vault economy service to the EconomyProvider contract as a single currency. It looks up
 * Vault's Economy and EconomyResponse types and methods by reflection once in the constructor,
 * then invokes them on each call. The configured currency name is the only id it accepts; any
 * other id gets a refused deposit or a zero balance.
 */
package me.brireza.ecotrophies.economy;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Vault economy adapter that resolves the Vault API by reflection. */
public final class VaultEconomyProvider implements EconomyProvider {
    private final Object economy;
    private final Method deposit;
    private final Method balance;
    private final Method success;
    private final String currency;
    private final Logger logger;

    /**
     * Throws if the Vault classes or methods are missing or if no economy service is registered.
     * EconomyManager catches this and falls back to the unavailable adapter.
     */
    public VaultEconomyProvider(String currency, Logger logger) throws ReflectiveOperationException {
        this.currency = currency;
        this.logger = logger;
        Class<?> economyType = Class.forName("net.milkbowl.vault.economy.Economy");
        Object registration = Bukkit.getServicesManager().getRegistration(economyType);
        if (registration == null) throw new IllegalStateException("Vault has no registered economy service");
        this.economy = registration.getClass().getMethod("getProvider").invoke(registration);
        this.deposit = economyType.getMethod("depositPlayer", OfflinePlayer.class, double.class);
        this.balance = economyType.getMethod("getBalance", OfflinePlayer.class);
        Class<?> responseType = Class.forName("net.milkbowl.vault.economy.EconomyResponse");
        this.success = responseType.getMethod("transactionSuccess");
    }

    @Override public boolean deposit(UUID player, String currencyId, double amount) {
        // Amounts that are NaN, infinite, zero or negative are refused before Vault is called, and
        // the currency id is compared ignoring case.
        if (!valid(amount) || !this.currency.equalsIgnoreCase(currencyId)) return false;
        try {
            Object response = deposit.invoke(economy, Bukkit.getOfflinePlayer(player), amount);
            // A deposit counts only when the response's transactionSuccess returns exactly true.
            return Boolean.TRUE.equals(success.invoke(response));
        } catch (ReflectiveOperationException exception) {
            logger.warning("Vault deposit failed: " + exception.getMessage());
            return false;
        }
    }

    @Override public double getBalance(UUID player, String currencyId) {
        if (!this.currency.equalsIgnoreCase(currencyId)) return 0.0D;
        try {
            Object value = balance.invoke(economy, Bukkit.getOfflinePlayer(player));
            // A result that is not a Number reads as zero.
            return value instanceof Number number ? number.doubleValue() : 0.0D;
        } catch (ReflectiveOperationException exception) {
            logger.warning("Vault balance lookup failed: " + exception.getMessage());
            return 0.0D;
        }
    }

    @Override public List<String> getCurrencies() { return List.of(currency); }
    private boolean valid(double amount) { return Double.isFinite(amount) && amount > 0.0D; }
}
