/*
 * Common contract for crediting a player in a named currency, reading a balance and listing the
 * currency ids on offer.
 */
package me.brireza.ecotrophies.economy;

import java.util.List;
import java.util.UUID;

public interface EconomyProvider {
    boolean deposit(UUID player, String currencyId, double amount);
    double getBalance(UUID player, String currencyId);
    List<String> getCurrencies();
}
