/*
 * Shows a read-only inventory of a trophy's most recent claims, one item per configured entry
 * slot, plus optional empty, close and filler items. Its static item, put and fill helpers also
 * build TrophyGui's screen. open asks ClaimLogDao for as many logs as there are entry slots, then
 * builds and opens the inventory on the main thread. Each inventory is tagged with a private
 * Holder, which the click and drag handlers use to recognise it and cancel every interaction.
 */
package me.brireza.ecotrophies.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import me.brireza.ecotrophies.config.ClaimLogGuiSettings;
import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.config.GuiItemDefinition;
import me.brireza.ecotrophies.database.ClaimLogDao;
import me.brireza.ecotrophies.model.ClaimLog;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.util.Formatters;
import me.brireza.ecotrophies.util.TextStyles;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class ClaimLogGui implements Listener {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final ClaimLogDao claimLogs;

    public ClaimLogGui(JavaPlugin plugin, ConfigService config, ClaimLogDao claimLogs) {
        this.plugin = plugin;
        this.config = config;
        this.claimLogs = claimLogs;
    }

    public void open(Player player, Trophy trophy) {
        ClaimLogGuiSettings settings = config.claimLogGui();
        // runTask moves the inventory work onto the main server thread, whatever thread completes
        // the future. On error the screen still opens, with no entries. The online check covers a
        // player who left while the query ran.
        claimLogs.findRecent(trophy.id(), settings.entrySlots().size()).whenComplete((logs, error) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (error != null) plugin.getLogger().warning("Could not load claim logs: " + error.getMessage());
                    if (player.isOnline()) player.openInventory(inventory(settings, error == null ? logs : List.of()));
                }));
    }

    private Inventory inventory(ClaimLogGuiSettings settings, List<ClaimLog> logs) {
        // The holder is created before the inventory because createInventory needs it, and is
        // filled in afterwards. onClick later identifies this screen by getHolder.
        Holder holder = new Holder();
        holder.inventory = Bukkit.createInventory(holder, settings.size(), config.component(settings.title()));
        // claimedAt is in epoch milliseconds and is shown in the server's default time zone using
        // the configured pattern. A pattern that ofPattern cannot parse throws
        // IllegalArgumentException.
        DateTimeFormatter dates = DateTimeFormatter.ofPattern(settings.dateFormat()).withZone(ZoneId.systemDefault());
        // The loop stops at whichever runs out first, logs or slots. For example, 3 logs and 5
        // slots fill the first 3 slots and leave the other 2 to the filler.
        for (int index = 0; index < Math.min(logs.size(), settings.entrySlots().size()); index++) {
            ClaimLog log = logs.get(index);
            // A player whose name the server does not know is shown by UUID.
            String name = Bukkit.getOfflinePlayer(log.playerId()).getName();
            holder.inventory.setItem(settings.entrySlots().get(index), item(config, settings.entry(), Map.of(
                    "player", name == null ? log.playerId().toString() : name,
                    "amount", Formatters.number(log.amount()), "currency", log.currency(),
                    "date", dates.format(Instant.ofEpochMilli(log.claimedAt())))));
        }
        // The empty item appears only when there are no logs. Because fill touches only null
        // slots, the filler never covers an entry, but an empty or close item configured on an
        // entry slot overwrites that entry.
        if (logs.isEmpty()) put(config, holder.inventory, settings.empty(), Map.of());
        put(config, holder.inventory, settings.close(), Map.of());
        fill(config, holder.inventory, settings.filler());
        return holder.inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        // getInventory returns the top inventory of the view, so clicks in the player's own
        // inventory below are cancelled too.
        event.setCancelled(true);
        GuiItemDefinition close = config.claimLogGui().close();
        // Raw slots count the top inventory from 0 and continue into the player's inventory, so
        // only a click in the GUI itself can match the close slot.
        if (close.enabled() && close.slot() == event.getRawSlot()) event.getWhoClicked().closeInventory();
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    static ItemStack item(ConfigService config, GuiItemDefinition definition, Map<String, String> values) {
        ItemStack item = new ItemStack(definition.material());
        ItemMeta meta = item.getItemMeta();
        // Placeholders are filled line by line, and italics are switched off unless the text sets
        // them.
        meta.displayName(TextStyles.nonItalic(config.component(definition.name(), values)));
        meta.lore(TextStyles.nonItalic(definition.lore().stream().map(line -> config.component(line, values)).toList()));
        item.setItemMeta(meta);
        return item;
    }

    static void put(ConfigService config, Inventory inventory, GuiItemDefinition definition, Map<String, String> values) {
        // Disabled items and slots outside 0 to size-1, including the default -1, are skipped
        // instead of throwing.
        if (definition.enabled() && definition.slot() >= 0 && definition.slot() < inventory.getSize()) {
            inventory.setItem(definition.slot(), item(config, definition, values));
        }
    }

    static void fill(ConfigService config, Inventory inventory, GuiItemDefinition filler) {
        if (!filler.enabled()) return;
        ItemStack item = item(config, filler, Map.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Each empty slot gets its own clone so that no two slots share one ItemStack.
            if (inventory.getItem(slot) == null) inventory.setItem(slot, item.clone());
        }
    }

    private static final class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() { return inventory; }
    }
}
