/*
 * Cancellable event that carries a trophy and an amount. The amount is final, so listeners can
 * read it but not change it. Cancelling only sets a flag that the firing code must check. As a
 * synchronous event it belongs on the main server thread, and the static HandlerList is what
 * Bukkit registers listeners against.
 */
package me.brireza.ecotrophies.events;

import me.brireza.ecotrophies.model.Trophy;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class TrophyGenerateEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Trophy trophy;
    private final double amount;
    private boolean cancelled;

    public TrophyGenerateEvent(Trophy trophy, double amount) {
        this.trophy = trophy;
        this.amount = amount;
    }

    public Trophy getTrophy() { return trophy; }
    public double getAmount() { return amount; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
