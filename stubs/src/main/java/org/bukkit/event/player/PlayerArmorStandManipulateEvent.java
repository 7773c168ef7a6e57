// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent: a player is about to swap items with an armor stand.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Names no slot, hand or swapped items, unlike Paper's event.
 */
public final class PlayerArmorStandManipulateEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ArmorStand clicked;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand clicked) {
        this.player = player;
        this.clicked = clicked;
    }

    public Player getPlayer() { return player; }
    public ArmorStand getRightClicked() { return clicked; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
