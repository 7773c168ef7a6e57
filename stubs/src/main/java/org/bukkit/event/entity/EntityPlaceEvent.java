// Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent: a player placed an entity (an armor stand) from an item.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Gives no clicked block or block face, both of which Paper's event also gives.
 */
public final class EntityPlaceEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityPlaceEvent(Entity entity, Player player, EquipmentSlot hand) {
        this.entity = entity;
        this.player = player;
        this.hand = hand;
    }

    public Entity getEntity() { return entity; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
