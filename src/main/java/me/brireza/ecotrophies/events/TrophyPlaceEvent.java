/*
 * Cancellable event that pairs the player with the trophy being placed. Cancelling only sets a
 * flag, so the code that fires it decides whether to stop the placement. It is synchronous and
 * must be fired on the main server thread. The static HandlerList returned by both methods is what
 * Bukkit uses to register listeners.
 */
package me.brireza.ecotrophies.events;

import me.brireza.ecotrophies.model.Trophy;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class TrophyPlaceEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Trophy trophy;
    private boolean cancelled;

    public TrophyPlaceEvent(Player player, Trophy trophy) {
        this.player = player;
        this.trophy = trophy;
    }

    public Player getPlayer() { return player; }
    public Trophy getTrophy() { return trophy; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
