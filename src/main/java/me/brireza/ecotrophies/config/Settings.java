/*
 * Flat bundle of plugin options covering the economy, production timing and storage limits, armor
 * stand flags, interaction distance, per-player slot counts, holograms and the sounds played for
 * events.
 */
package me.brireza.ecotrophies.config;

import org.bukkit.Sound;

public record Settings(
    String economyProvider,
    String vaultCurrency,
    int productionIntervalSeconds,
    double baseCapacity,
    double maximumStored,
    int saveEveryCycles,
    boolean requireLoadedChunk,
    boolean marker,
    boolean invulnerable,
    boolean showArms,
    boolean basePlate,
    double interactionDistance,
    int baseSlotsPerPlayer,
    int maximumExtraSlotsPerPlayer,
    boolean holograms,
    boolean fallbackName,
    int hologramUpdateTicks,
    String hologramText,
    Sound placeSound,
    Sound breakSound,
    Sound claimSound,
    Sound errorSound
) {
}
