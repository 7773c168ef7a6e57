/*
 * Fallback adapter that refuses every deposit, reports a zero balance and offers no currencies.
 * EconomyManager uses it when no real provider loads.
 */
package me.brireza.ecotrophies.economy;

import java.util.List;
import java.util.UUID;

public final class UnavailableEconomyProvider implements EconomyProvider {
    @Override public boolean deposit(UUID player, String currencyId, double amount) { return false; }
    @Override public double getBalance(UUID player, String currencyId) { return 0.0D; }
    @Override public List<String> getCurrencies() { return List.of(); }
}
