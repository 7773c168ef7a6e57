// Stand-in for Paper's org.bukkit.entity.Player: a console-driven player whose messages and sounds are printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import standin.StandInServer;

public final class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean op;
    private boolean online;
    private boolean sneaking;
    private Inventory opened;

    public Player(String name, Location location) {
        super(uuidOf(name), location);
        this.name = name;
    }

    /** Offline-mode UUID: the same name always gets the same UUID. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean isValid() { return online; }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Always SURVIVAL here, whereas Bukkit returns the player's current game mode.
     */
    public GameMode getGameMode() { return GameMode.SURVIVAL; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public Location getEyeLocation() { return getLocation().add(0.0, 1.62, 0.0); }

    @Override
    public boolean hasPermission(String permission) {
        // Only this plug-in's plugin.yml defaults decide here, whereas Bukkit also weighs
        // permission attachments and other plug-ins' permissions.
        return Bukkit.getPluginManager().hasDefaultPermission(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.say("[" + name + "] " + StandInServer.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored, and the sound is only printed, not played.
        StandInServer.say("[" + name + "] sound " + sound.name());
    }

    @Override
    public void openInventory(Inventory inventory) {
        opened = inventory;
        StandInServer.say("[" + name + "] opened \"" + StandInServer.plain(inventory.title()) + "\" ("
                + inventory.getSize() + " slots)");
    }

    @Override
    public void closeInventory() {
        if (opened == null) return;
        opened = null;
        StandInServer.say("[" + name + "] closed inventory");
    }

    /** The inventory this player has open on top of its own, or null. */
    public Inventory openedInventory() { return opened; }
}
