/*
 * Tests the pure rules directly, with no server running. The calculator is built from two maps
 * keyed by armor set. Production is the trophy type's base rate of 10 plus a rate for each worn
 * piece, plus a bonus when all four pieces belong to one set.
 */
package me.brireza.ecotrophies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import me.brireza.ecotrophies.model.TrophySlotAllocation;
import me.brireza.ecotrophies.model.TrophyType;
import me.brireza.ecotrophies.service.ProductionCalculator;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** The pure rules of production and slot allocation. */
class RulesTest {
    /**
     * As the asserts below show, the first map is the rate per piece (iron 3, golden 4) and the
     * second is the full-set bonus (iron 6, golden 8).
     */
    private final ProductionCalculator calculator = new ProductionCalculator(
            Map.of("iron", 3.0, "golden", 4.0), Map.of("iron", 6.0, "golden", 8.0));
    private final TrophyType type = new TrophyType("gold", Component.text("Gold"), "Gold", "money", "Coins",
            Material.ARMOR_STAND, 10.0, List.of());

    @Test
    void fullSetBonusOnlyForFourPiecesOfOneSet() {
        Map<EquipmentSlot, String> iron = Map.of(EquipmentSlot.HEAD, "IRON_HELMET", EquipmentSlot.CHEST, "IRON_CHESTPLATE",
                EquipmentSlot.LEGS, "IRON_LEGGINGS", EquipmentSlot.FEET, "IRON_BOOTS");
        assertEquals(10.0 + 4 * 3.0 + 6.0, calculator.calculate(type, iron));
        // Each piece adds its own set's rate, 10 + 3 × 3 + 4 = 23. No set is complete, so there is
        // no bonus.
        assertEquals(10.0 + 3 * 3.0 + 4.0, calculator.calculate(type, Map.of(EquipmentSlot.HEAD, "GOLDEN_HELMET",
                EquipmentSlot.CHEST, "IRON_CHESTPLATE", EquipmentSlot.LEGS, "IRON_LEGGINGS", EquipmentSlot.FEET, "IRON_BOOTS")));
        assertEquals(10.0 + 3 * 3.0, calculator.calculate(type, Map.of(EquipmentSlot.CHEST, "IRON_CHESTPLATE",
                EquipmentSlot.LEGS, "IRON_LEGGINGS", EquipmentSlot.FEET, "IRON_BOOTS")));
        // Diamond has no entry in either map and adds nothing.
        assertEquals(10.0, calculator.calculate(type, Map.of(EquipmentSlot.HEAD, "DIAMOND_HELMET")));
    }

    @Test
    void slotAllocationClampsExtraSlotsToTheCap() {
        // Going by the asserts, the arguments are base 3, extra cap 5, extra 9 and 7 placed. Extra
        // is clamped from 9 to 5, which gives 8 slots in total and 1 remaining.
        TrophySlotAllocation allocation = new TrophySlotAllocation(3, 5, 9, 7);
        assertEquals(5, allocation.extraSlots());
        assertEquals(8, allocation.totalSlots());
        assertEquals(1, allocation.remainingSlots());
        assertTrue(allocation.canPlace());
        assertFalse(allocation.canReceiveExtraSlot());
        // Base 3 + extra 2 = 5 slots, all taken by 5 placed, so none are free, yet 3 more extra
        // slots still fit under the cap of 5.
        TrophySlotAllocation full = new TrophySlotAllocation(3, 5, 2, 5);
        assertFalse(full.canPlace());
        assertEquals(3, full.remainingExtraSlots());
        assertTrue(full.canReceiveExtraSlot());
    }
}
