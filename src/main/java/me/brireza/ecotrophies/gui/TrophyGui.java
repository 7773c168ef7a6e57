/*
 * Builds and handles a trophy's control screen: statistics, claim, pickup and claim-log buttons,
 * and one button per armor slot showing either a placeholder or the equipped piece. open turns the
 * trophy's current values into placeholders once, when it is called. The Holder keeps only the
 * trophy id, so each click looks the trophy up again in TrophyRepository and closes the screen if
 * the trophy is gone. Claims, pickups and armor removal go through TrophyService with callbacks,
 * and a successful claim or removal reopens the screen to show fresh values.
 */
package me.brireza.ecotrophies.gui;

import java.util.Map;
import java.util.UUID;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.config.GuiItemDefinition;
import me.brireza.ecotrophies.config.TrophyGuiSettings;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.repository.TrophyRepository;
import me.brireza.ecotrophies.service.TieredArmorService;
import me.brireza.ecotrophies.service.TrophyService;
import me.brireza.ecotrophies.util.Formatters;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class TrophyGui implements Listener {
    private final ConfigService config;
    private final TrophyRepository repository;
    private final TrophyService service;
    private final TieredArmorService tieredArmor;
    private final ClaimLogGui claimLogGui;

    public TrophyGui(ConfigService config, TrophyRepository repository, TrophyService service,
                     TieredArmorService tieredArmor, ClaimLogGui claimLogGui) {
        this.config = config;
        this.repository = repository;
        this.service = service;
        this.tieredArmor = tieredArmor;
        this.claimLogGui = claimLogGui;
    }

    public void open(Player player, Trophy trophy) {
        TrophyGuiSettings settings = config.trophyGui();
        String currency = currency(trophy);
        // Numbers are formatted for reading, so 1234.5 becomes "1,234.5". Map.of rejects null
        // values, so a null customName would throw NullPointerException here.
        Map<String, String> values = Map.of("name", trophy.customName(),
                "rate", Formatters.number(trophy.productionRate()), "stored", Formatters.number(trophy.storedIncome()),
                "capacity", Formatters.number(service.capacity(trophy)), "currency", currency);
        Holder holder = new Holder(trophy.id());
        holder.inventory = Bukkit.createInventory(holder, settings.size(), config.component(settings.title()));
        for (GuiItemDefinition button : new GuiItemDefinition[]{settings.statistics(), settings.logs(), settings.claim(), settings.pickup()}) {
            ClaimLogGui.put(config, holder.inventory, button, values);
        }
        settings.armor().forEach((slot, definition) -> {
            // An empty slot shows its configured placeholder through put. A filled slot shows the
            // display copy from TieredArmorService in that definition's slot, but only when the
            // definition is enabled.
            ItemStack equipped = trophy.armor(slot);
            if (equipped == null) ClaimLogGui.put(config, holder.inventory, definition, values);
            else if (definition.enabled()) holder.inventory.setItem(definition.slot(), tieredArmor.forDisplay(equipped, currency));
        });
        // The filler goes in last so it only takes slots that no button used.
        ClaimLogGui.fill(config, holder.inventory, settings.filler());
        player.openInventory(holder.inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder holder)) return;
        // The click is cancelled before any other check, so items cannot move even when the click
        // is ignored below.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The trophy is fetched again on every click because it may have been picked up or changed
        // while the screen was open.
        Trophy trophy = repository.find(holder.trophyId).orElse(null);
        if (trophy == null) {
            player.closeInventory();
            return;
        }
        TrophyGuiSettings settings = config.trophyGui();
        int slot = event.getRawSlot();
        // A slot shared by several buttons triggers only the first match, in the order claim,
        // pickup, logs. Armor slots are checked only if none of those match, and an empty armor
        // slot does nothing.
        if (at(settings.claim(), slot)) claim(player, trophy);
        else if (at(settings.pickup(), slot)) pickup(player, trophy);
        else if (at(settings.logs(), slot)) claimLogGui.open(player, trophy);
        else settings.armor().forEach((armorSlot, definition) -> {
            if (at(definition, slot) && trophy.armor(armorSlot) != null) takeOff(player, trophy, armorSlot);
        });
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    private void claim(Player player, Trophy trophy) {
        // The amount is read before claiming so the message shows what was pending. A successful
        // claim of 0 still counts as a failure: it plays the error sound and sends claim-failed.
        double amount = trophy.storedIncome();
        service.claim(player, trophy, success -> {
            boolean claimed = success && amount > 0.0;
            play(player, claimed ? config.settings().claimSound() : config.settings().errorSound());
            player.sendMessage(claimed ? config.message("claimed", Map.of("amount", Formatters.number(amount),
                    "currency", currency(trophy))) : config.message("claim-failed"));
            if (claimed && player.isOnline()) open(player, trophy);
        });
    }

    private void pickup(Player player, Trophy trophy) {
        // The screen closes first, so every outcome is reported in chat. The claim-before-pickup
        // check wins over the busy check. Pickup is tried only when neither applies; a false
        // return becomes pickup-failed, while the callback reports the final result.
        player.closeInventory();
        String refusal = service.requiresClaimBeforePickup(trophy) ? "claim-before-pickup"
                : service.isBusy(trophy) ? "operation-busy" : null;
        // recovery is read before pickup is called, so the callback uses the value from the moment
        // of the request.
        boolean recovery = service.isRecoveryPickup(trophy);
        if (refusal == null && !service.pickup(player, trophy, success -> player.sendMessage(config.message(
                success ? recovery ? "recovery-picked-up" : "picked-up" : "pickup-failed")))) refusal = "pickup-failed";
        if (refusal != null) player.sendMessage(config.message(refusal));
    }

    private void takeOff(Player player, Trophy trophy, EquipmentSlot slot) {
        // The piece is captured before equip clears the slot with null, so it can be handed back.
        // Items that do not fit in the player's inventory are dropped at their feet. If equip
        // returns false, the busy check chooses between operation-busy and armor-update-failed.
        ItemStack piece = trophy.armor(slot);
        if (!service.equip(player, trophy, slot, null, success -> {
            if (success) {
                player.getInventory().addItem(tieredArmor.refresh(piece)).values()
                        .forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
                open(player, trophy);
            }
            player.sendMessage(config.message(success ? "armor-updated" : "armor-update-failed"));
        })) player.sendMessage(config.message(service.isBusy(trophy) ? "operation-busy" : "armor-update-failed"));
    }

    private boolean at(GuiItemDefinition definition, int slot) {
        return definition.enabled() && definition.slot() == slot;
    }

    private String currency(Trophy trophy) {
        // Uses the type's currency-display while the type is still configured, and otherwise the
        // currency stored on the trophy.
        return config.trophyType(trophy.type()).map(type -> type.currencyDisplay()).orElse(trophy.currency());
    }

    private void play(Player player, Sound sound) {
        player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
    }

    private static final class Holder implements InventoryHolder {
        /**
         * Only the id is kept, never the Trophy itself, so clicks always act on the repository's
         * current copy.
         */
        private final UUID trophyId;
        private Inventory inventory;

        private Holder(UUID trophyId) { this.trophyId = trophyId; }

        @Override
        public Inventory getInventory() { return inventory; }
    }
}
