/*
 * Handles player actions on trophy items and armor-stand trophies. A main-hand right-click on a
 * block while holding a trophy item runs a chain of checks before placing the trophy and taking
 * one item. These checks cover permission, loading, type, recovery balance, currency, slot limit,
 * an occupied block and collision space. Right-clicking or hitting a trophy entity first checks
 * ownership. A right-click then picks it up in remove mode, equips tiered armor or opens the GUI,
 * while a sneaking hit picks it up. The removeMode set is a one-shot flag that is cleared on the
 * next trophy right-click or when the player quits.
 */
package me.brireza.ecotrophies.listeners;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.gui.TrophyGui;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.model.TrophySlotAllocation;
import me.brireza.ecotrophies.model.TrophyType;
import me.brireza.ecotrophies.service.TieredArmorService;
import me.brireza.ecotrophies.service.TrophyItemService;
import me.brireza.ecotrophies.service.TrophyService;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public final class TrophyListener implements Listener {
    private final ConfigService config;
    private final TrophyService service;
    private final TrophyItemService items;
    private final TieredArmorService tieredArmor;
    private final TrophyGui gui;
    /**
     * Stored as passed in, so whoever arms a player for removal shares this same set object.
     */
    private final Set<UUID> removeMode;

    public TrophyListener(
            ConfigService config,
            TrophyService service,
            TrophyItemService items,
            TieredArmorService tieredArmor,
            TrophyGui gui,
            Set<UUID> removeMode
    ) {
        this.config = config;
        this.service = service;
        this.items = items;
        this.tieredArmor = tieredArmor;
        this.gui = gui;
        this.removeMode = removeMode;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(PlayerInteractEvent event) {
        // Off-hand clicks fire their own event and would otherwise be handled a second time.
        if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null
                || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack trophyItem = player.getInventory().getItemInMainHand();
        Optional<String> typeId = items.type(trophyItem);
        if (typeId.isEmpty()) {
            return;
        }
        // Cancels as soon as the held item is a trophy, so vanilla handling of the click is
        // stopped even when a later check refuses placement.
        event.setCancelled(true);
        if (!player.hasPermission("ecotrophies.use")) {
            player.sendMessage(config.message("no-permission"));
            return;
        }
        if (!service.loaded()) {
            player.sendMessage(config.message("loading"));
            return;
        }
        TrophyType type = config.trophyType(typeId.get()).orElse(null);
        if (type == null) {
            player.sendMessage(config.message("unknown-type", Map.of("type", typeId.get())));
            return;
        }
        // An invalid balance means the item's recovery data could not be read. A present balance
        // must match the type's currency, compared case-insensitively.
        TrophyItemService.RecoveryBalance recovery = items.recoveryBalance(trophyItem);
        if (!recovery.valid()) {
            player.sendMessage(config.message("invalid-recovery-item"));
            return;
        }
        if (recovery.present() && !type.currency().equalsIgnoreCase(recovery.currency())) {
            player.sendMessage(config.message("recovery-currency-mismatch", Map.of(
                    "stored-currency", recovery.currency(),
                    "currency", type.currency()
            )));
            return;
        }
        if (!service.supportsCurrency(type.currency())) {
            player.sendMessage(config.message("unsupported-currency", Map.of("currency", type.currency())));
            return;
        }
        // The limit message fills both "limit" and "total" with totalSlots.
        if (!service.canPlace(player.getUniqueId())) {
            TrophySlotAllocation slots = service.slots(player.getUniqueId());
            player.sendMessage(config.message("limit-reached", Map.of(
                    "limit", Integer.toString(slots.totalSlots()),
                    "used", Integer.toString(slots.usedSlots()),
                    "total", Integer.toString(slots.totalSlots()),
                    "remaining", Integer.toString(slots.remainingSlots())
            )));
            return;
        }
        // The yaw is set after the location is chosen and before the occupancy and space checks.
        Location location = placementLocation(event.getClickedBlock(), event.getBlockFace());
        // Turn the trophy to face the placing player
        location.setYaw(player.getLocation().getYaw() + 180.0f);
        if (service.hasTrophyOnBlock(location)) {
            player.sendMessage(config.message("block-occupied"));
            return;
        }
        if (!hasPlacementSpace(location)) {
            player.sendMessage(config.message("invalid-placement"));
            return;
        }
        // Placement can still fail here, and that case gets the same message as a blocked
        // location.
        Optional<Trophy> placed = service.place(
                player, type.id(), location, items.armor(trophyItem), recovery
        );
        if (placed.isEmpty()) {
            player.sendMessage(config.message("invalid-placement"));
            return;
        }
        // One item is taken only after a successful placement, and creative players keep their
        // stack.
        if (player.getGameMode() != GameMode.CREATIVE) {
            consumeMainHand(player);
        }
        player.sendMessage(config.message("placed"));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractAtEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Entities that are not trophies are left to other handlers untouched.
        Trophy trophy = service.fromEntity(event.getRightClicked()).orElse(null);
        if (trophy == null) {
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!canModify(player, trophy)) {
            player.sendMessage(config.message("not-owner"));
            return;
        }
        if (!service.canInteract(player, trophy)) {
            player.sendMessage(config.message("too-far"));
            return;
        }
        // remove() is true only if the flag was set, so the flag is used up here even if pickup
        // then refuses.
        if (removeMode.remove(player.getUniqueId())) {
            pickup(player, trophy);
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (tieredArmor.isTiered(held)) {
            EquipmentSlot slot = tieredArmor.slot(held).orElse(null);
            // The old piece is captured before equipping so it can be handed back when the swap
            // succeeds.
            ItemStack previous = slot == null ? null : trophy.armor(slot);
            // A clone of amount 1 goes to the trophy, so only one piece leaves the held stack.
            ItemStack replacement = held.clone();
            replacement.setAmount(1);
            if (service.isBusy(trophy)) {
                player.sendMessage(config.message("operation-busy"));
                return;
            }
            // The hand is reduced only when equip accepts the request, and a null slot skips
            // everything. The callback gives the refreshed old piece back on success, or returns
            // the single replacement on failure.
            if (slot != null && service.equip(player, trophy, slot, replacement, success -> {
                if (success) {
                    giveOrDrop(player, trophy, previous == null ? null : tieredArmor.refresh(previous));
                    player.sendMessage(config.message("armor-updated"));
                } else {
                    giveOrDrop(player, trophy, replacement);
                    player.sendMessage(config.message("armor-update-failed"));
                }
            })) {
                consumeMainHand(player);
            }
            return;
        }
        // Armor that is not tiered is detected by material-name suffix and refused instead of
        // opening the GUI.
        if (looksLikeArmor(held)) {
            player.sendMessage(config.message("tiered-only"));
            return;
        }
        gui.open(player, trophy);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanillaArmorStandPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        if (player == null || !(event.getEntity() instanceof ArmorStand)) {
            return;
        }
        // Reads the hand the event reports, so either hand is covered.
        ItemStack hand = player.getInventory().getItem(event.getHand());
        if (items.type(hand).isPresent()
                || (service.fromEntity(event.getEntity()).isEmpty()
                && service.hasTrophyOnBlock(event.getEntity().getLocation()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onManipulate(PlayerArmorStandManipulateEvent event) {
        if (service.isMarkedTrophyEntity(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at LOWEST and without ignoreCancelled, so damage to marked trophy entities is cancelled
     * before most other listeners see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAnyDamage(EntityDamageEvent event) {
        if (service.isMarkedTrophyEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Has no ignoreCancelled because the LOWEST handler has already cancelled damage to trophies,
     * and this handler must still see hits as a pickup gesture. EntityDamageByEntityEvent is a
     * subclass of EntityDamageEvent, so both handlers receive it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        Trophy trophy = service.fromEntity(event.getEntity()).orElse(null);
        if (trophy == null) {
            return;
        }
        event.setCancelled(true);
        // A projectile counts as a hit by the player who shot it, and other damagers are ignored
        // after cancelling.
        Player player = playerDamager(event.getDamager()).orElse(null);
        if (player == null) {
            return;
        }
        if (!canModify(player, trophy)) {
            player.sendMessage(config.message("not-owner"));
            return;
        }
        if (player.isSneaking()) {
            pickup(player, trophy);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Every chunk is reconciled as it loads.
        service.reconcileChunk(event.getChunk());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears an armed removal so it does not carry over to the player's next session.
        removeMode.remove(event.getPlayer().getUniqueId());
    }

    private Optional<Player> playerDamager(Entity damager) {
        if (damager instanceof Player player) {
            return Optional.of(player);
        }
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    private boolean canModify(Player player, Trophy trophy) {
        return trophy.owner().equals(player.getUniqueId()) || player.hasPermission("ecotrophies.bypass");
    }

    private void pickup(Player player, Trophy trophy) {
        // Pickup is refused while the trophy still needs claiming or has an operation running,
        // checked in that order.
        if (service.requiresClaimBeforePickup(trophy)) {
            player.sendMessage(config.message("claim-before-pickup"));
            return;
        }
        if (service.isBusy(trophy)) {
            player.sendMessage(config.message("operation-busy"));
            return;
        }
        // The recovery state is read before pickup starts, so the callback's message reflects the
        // trophy as it was.
        boolean recovery = service.isRecoveryPickup(trophy);
        boolean accepted = service.pickup(player, trophy, success -> {
            // Only online players are messaged from the callback.
            if (player.isOnline()) {
                player.sendMessage(config.message(success
                        ? recovery ? "recovery-picked-up" : "picked-up"
                        : "pickup-failed"));
            }
        });
        // A refused request gets the failure message immediately.
        if (!accepted) {
            player.sendMessage(config.message("pickup-failed"));
        }
    }

    private void consumeMainHand(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // A single item clears the slot, and a larger stack loses one; for example 3 becomes 2.
        if (item.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            item.setAmount(item.getAmount() - 1);
        }
    }

    private boolean looksLikeArmor(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        String material = item.getType().name();
        return material.endsWith("_HELMET")
                || material.endsWith("_CHESTPLATE")
                || material.endsWith("_LEGGINGS")
                || material.endsWith("_BOOTS");
    }

    private Location placementLocation(Block clicked, BlockFace face) {
        // Clicking the top of a collidable block seats the stand on its real top surface. For
        // example, a bottom slab at y 64 has max Y 64.5, giving a stand at (x+0.5, 64.5, z+0.5).
        if (face == BlockFace.UP && clicked.isCollidable()) {
            BoundingBox support = clicked.getBoundingBox();
            return new Location(
                    clicked.getWorld(),
                    clicked.getX() + 0.5,
                    support.getMaxY(),
                    clicked.getZ() + 0.5
            );
        }
        // On any other face the stand goes in the adjacent block. Clicking the east face of
        // (10,64,5) targets (11,64,5), whose full-block support below tops out at 64.0, giving
        // (11.5, 64.0, 5.5).
        Block target = clicked.getRelative(face);
        Block support = target.getRelative(BlockFace.DOWN);
        // Without a collidable support, the stand sits at the target block's own floor.
        double y = support.isCollidable() ? support.getBoundingBox().getMaxY() : target.getY();
        return new Location(target.getWorld(), target.getX() + 0.5, y, target.getZ() + 0.5);
    }

    // Checks that no block collision shape intersects the armor stand's hitbox at the location
    private boolean hasPlacementSpace(Location location) {
        // The box is 0.5 wide and 1.975 tall, centered on the location's x and z.
        BoundingBox stand = new BoundingBox(
                location.getX() - 0.25,
                location.getY(),
                location.getZ() - 0.25,
                location.getX() + 0.25,
                location.getY() + 1.975,
                location.getZ() + 0.25
        );
        // Flooring gives every block the box can touch. At (11.5, 64.0, 5.5), x and z each span
        // one block and y spans 64 to 65, so two blocks are checked.
        int minX = (int) Math.floor(stand.getMinX());
        int maxX = (int) Math.floor(stand.getMaxX());
        int minY = (int) Math.floor(stand.getMinY());
        int maxY = (int) Math.floor(stand.getMaxY());
        int minZ = (int) Math.floor(stand.getMinZ());
        int maxZ = (int) Math.floor(stand.getMaxZ());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Collision shapes are in block-local coordinates, so a clone of the box is
                    // shifted into each block's frame. Cloning matters because shift changes the
                    // box it is called on.
                    if (location.getWorld().getBlockAt(x, y, z).getCollisionShape().overlaps(stand.clone().shift(-x, -y, -z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void giveOrDrop(Player player, Trophy trophy, ItemStack item) {
        // Null or air items, such as an empty previous armor slot, are skipped.
        if (item == null || item.getType().isAir()) {
            return;
        }
        if (player.isOnline()) {
            // Whatever addItem could not fit is dropped at the player's feet.
            player.getInventory().addItem(item).values()
                    .forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
            return;
        }
        // If the player is offline, the item is dropped at the trophy's location when it resolves
        // to a world location.
        trophy.location().toBukkit()
                .ifPresent(location -> location.getWorld().dropItemNaturally(location, item));
    }
}
