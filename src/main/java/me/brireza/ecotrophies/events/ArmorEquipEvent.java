/*
 * Cancellable event for a player changing the armor in one slot of a trophy; it carries the item
 * being replaced and the one put in its place. Cancelling only sets a flag, which the code that
 * fires the event has to read back. Built with Event's no-argument constructor, it is a
 * synchronous event and must be fired on the main server thread. The shared static HandlerList
 * behind getHandlers and getHandlerList is what Bukkit needs in order to register listeners.
 */
package me.brireza.ecotrophies.events;

import me.brireza.ecotrophies.model.Trophy;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ArmorEquipEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Trophy trophy;
    private final EquipmentSlot slot;
    private final ItemStack previous;
    private final ItemStack replacement;
    private boolean cancelled;

    public ArmorEquipEvent(Player player, Trophy trophy, EquipmentSlot slot, ItemStack previous, ItemStack replacement) {
        this.player = player;
        this.trophy = trophy;
        this.slot = slot;
        this.previous = previous;
        this.replacement = replacement;
    }

    public Player getPlayer() { return player; }
    public Trophy getTrophy() { return trophy; }
    public EquipmentSlot getSlot() { return slot; }
    public ItemStack getPrevious() { return previous; }
    public ItemStack getReplacement() { return replacement; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
