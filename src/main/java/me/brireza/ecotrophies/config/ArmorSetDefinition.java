/*
 * Values describing one armor set: identifiers, display name, tier, production and capacity.
 */
package me.brireza.ecotrophies.config;

public record ArmorSetDefinition(String id, String materialPrefix, String displayName, int tier,
                                 double production, double capacity) {}
