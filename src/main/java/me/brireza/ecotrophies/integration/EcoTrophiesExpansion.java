/*
 * Answers PlaceholderAPI requests under the "ecotrophies" identifier with a player's trophy
 * figures. Each request first loads that owner's trophies from the repository. It then builds a
 * slot allocation from their count and switches on the lowercased key to pick and format one
 * value. Counts and summed rates or stored income come straight from the trophy list, and the
 * extra-slot values come from the slot service.
 */
package me.brireza.ecotrophies.integration;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.model.TrophySlotAllocation;
import me.brireza.ecotrophies.repository.TrophyRepository;
import me.brireza.ecotrophies.service.PlayerSlotService;
import me.brireza.ecotrophies.util.Formatters;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EcoTrophiesExpansion extends PlaceholderExpansion {
    private final TrophyRepository repository;
    private final PlayerSlotService slots;
    private final String version;

    public EcoTrophiesExpansion(
            TrophyRepository repository,
            PlayerSlotService slots,
            String version
    ) {
        this.repository = repository;
        this.slots = slots;
        this.version = version;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "ecotrophies";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Requests with no player context get an empty string, so the placeholder renders blank
        // instead of staying as raw text.
        if (player == null) {
            return "";
        }
        List<Trophy> trophies = repository.findByOwner(player.getUniqueId());
        // Keys are case-insensitive; for example "Total_Rate" matches the "total_rate" case.
        String key = params.toLowerCase();
        // Until slot data is loaded, only the four slot keys render blank; count, rate and stored
        // values are still answered.
        if (isSlotPlaceholder(key) && !slots.loaded()) {
            return "";
        }

        // The current trophy count is passed so the allocation is worked out against trophies the
        // player already owns.
        TrophySlotAllocation allocation = slots.allocation(player.getUniqueId(), trophies.size());
        return switch (key) {
            case "count" -> Integer.toString(trophies.size());
            case "total_rate" -> Formatters.number(trophies.stream()
                    .mapToDouble(Trophy::productionRate)
                    .sum());
            case "stored" -> Formatters.number(trophies.stream()
                    .mapToDouble(Trophy::storedIncome)
                    .sum());
            case "extra_slots" -> Integer.toString(allocation.extraSlots());
            case "max_extra_slots" -> Integer.toString(allocation.maximumExtraSlots());
            case "remaining_extra_slots" -> Integer.toString(allocation.remainingExtraSlots());
            case "can_receive_extra_slot" -> slots.canReceiveExtraSlot(player.getUniqueId(), trophies.size()) ? "yes" : "no";
            // Null tells PlaceholderAPI the key is unknown to this expansion.
            default -> null;
        };
    }

    private boolean isSlotPlaceholder(String key) {
        return key.equals("extra_slots")
                || key.equals("max_extra_slots")
                || key.equals("remaining_extra_slots")
                || key.equals("can_receive_extra_slot");
    }
}
