/*
 * Slot budget for placing trophies: base plus extra slots against the number already used. The
 * compact constructor clamps every count to zero or more and caps extra at maximumExtraSlots.
 */
package me.brireza.ecotrophies.model;

public record TrophySlotAllocation(int baseSlots, int maximumExtraSlots, int extraSlots, int usedSlots) {

    public TrophySlotAllocation {
        baseSlots = Math.max(0, baseSlots);
        maximumExtraSlots = Math.max(0, maximumExtraSlots);
        extraSlots = Math.min(maximumExtraSlots, Math.max(0, extraSlots));
        usedSlots = Math.max(0, usedSlots);
    }

    public int totalSlots() {
        // The sum is taken as a long so that a large base plus extra caps at Integer.MAX_VALUE
        // instead of wrapping to a negative number.
        long total = (long) baseSlots + extraSlots;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    public int remainingSlots() {
        return Math.max(0, totalSlots() - usedSlots);
    }

    public int remainingExtraSlots() {
        return Math.max(0, maximumExtraSlots - extraSlots);
    }

    public boolean canReceiveExtraSlot() {
        return remainingExtraSlots() > 0;
    }

    public boolean canPlace() {
        return usedSlots < totalSlots();
    }
}
