/*
 * Immutable value for one claim entry, compared by all six components.
 */
package me.brireza.ecotrophies.model;

import java.util.UUID;

public record ClaimLog(
        UUID id,
        UUID trophyId,
        UUID playerId,
        double amount,
        String currency,
        long claimedAt
) {
}
