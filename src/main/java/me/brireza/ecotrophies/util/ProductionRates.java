package me.brireza.ecotrophies.util;

public final class ProductionRates {
    private ProductionRates() {}

    /** What one production cycle of {@code intervalSeconds} earns at {@code perMinute}. */
    public static double forCycle(double perMinute, int intervalSeconds) {
        return perMinute * intervalSeconds / 60.0D;
    }
}
