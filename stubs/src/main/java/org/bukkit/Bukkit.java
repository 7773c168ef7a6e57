// Stand-in for Paper's org.bukkit.Bukkit: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {
    }

    private static StandInServer server() {
        if (StandInServer.current == null) throw new IllegalStateException("No stand-in server is running");
        return StandInServer.current;
    }

    public static PluginManager getPluginManager() { return server().pluginManager; }
    public static BukkitScheduler getScheduler() { return server().scheduler; }
    public static ServicesManager getServicesManager() { return server().servicesManager; }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server().offlinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server().knownPlayer(name); }
    public static Player getPlayer(UUID id) {
        Player player = server().players.get(id);
        return player != null && player.isOnline() ? player : null;
    }
    public static Player getPlayerExact(String name) {
        Player player = server().knownPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }
    public static Collection<? extends Player> getOnlinePlayers() {
        return server().players.values().stream().filter(Player::isOnline).toList();
    }
    public static World getWorld(String name) { return server().world.getName().equals(name) ? server().world : null; }
    public static Entity getEntity(UUID id) { return server().world.findEntity(id); }
    public static boolean isPrimaryThread() { return Thread.currentThread() == server().mainThread; }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
