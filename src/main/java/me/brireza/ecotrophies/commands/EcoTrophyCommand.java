/*
 * Handles the ecotrophy command and its tab completion. onCommand lowercases the first argument
 * and dispatches to handlers for giving trophy items or armor, toggling remove mode, reloading,
 * listing owned trophies by page, showing the trophy being looked at, and printing debug counts;
 * "slots" is delegated to TrophySlotCommand. Every handler answers with a configured message and
 * returns true, so only an unknown subcommand returns false. Remove mode is a toggle in a shared
 * UUID set. onTabComplete follows the same argument layout and filters suggestions by
 * case-insensitive prefix.
 */
package me.brireza.ecotrophies.commands;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.brireza.ecotrophies.config.ArmorSetDefinition;
import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.economy.EconomyManager;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.model.TrophyLocation;
import me.brireza.ecotrophies.model.TrophyType;
import me.brireza.ecotrophies.repository.TrophyRepository;
import me.brireza.ecotrophies.service.PlayerSlotService;
import me.brireza.ecotrophies.service.TieredArmorService;
import me.brireza.ecotrophies.service.TrophyItemService;
import me.brireza.ecotrophies.service.TrophyService;
import me.brireza.ecotrophies.util.Formatters;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public final class EcoTrophyCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only for first-argument tab completion, so it needs to stay in step with the cases in
     * onCommand.
     */
    private static final List<String> SUBCOMMANDS = List.of("give", "slots", "remove", "reload", "list", "info", "debug");
    private final ConfigService config;
    private final TrophyRepository repository;
    private final TrophyService service;
    private final TrophyItemService items;
    private final TieredArmorService tieredArmor;
    private final EconomyManager economy;
    private final TrophySlotCommand slotCommand;
    /**
     * UUIDs of players currently in remove mode; the plugin passes the same set to the listener.
     */
    private final Set<UUID> removeMode;
    /**
     * Supplied by the plugin; performs the actual reload of configuration and trophies.
     */
    private final Runnable reload;

    public EcoTrophyCommand(ConfigService config, TrophyRepository repository, TrophyService service,
                            TrophyItemService items, TieredArmorService tieredArmor,
                            EconomyManager economy, PlayerSlotService playerSlots,
                            Set<UUID> removeMode, Runnable reload) {
        this.config = config;
        this.repository = repository;
        this.service = service;
        this.items = items;
        this.tieredArmor = tieredArmor;
        this.economy = economy;
        this.slotCommand = new TrophySlotCommand(config, repository, playerSlots);
        this.removeMode = removeMode;
        this.reload = reload;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the usage message is sent with the label the player typed, for example
        // an alias.
        if (args.length == 0) {
            sender.sendMessage(config.message("command-usage", Map.of("label", label)));
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> give(sender, args);
            case "slots" -> slotCommand.execute(sender, args);
            case "remove" -> removeMode(sender);
            case "reload" -> reload(sender);
            case "list" -> list(sender, args);
            case "info" -> info(sender);
            case "debug" -> debug(sender);
            // Returning false makes Bukkit show the command's usage text for an unknown
            // subcommand.
            default -> false;
        };
    }

    private boolean give(CommandSender sender, String[] args) {
        if (!permission(sender, "ecotrophies.give")) return true;
        // Expected layout is give <player> trophy|armor <id> [slot]; at least the player and the
        // kind are needed here.
        if (args.length < 3) {
            sender.sendMessage(config.message("give-usage"));
            return true;
        }
        // Only online players can be targeted; the lookup returns null for anyone offline.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(config.message("player-not-found", Map.of("player", args[1])));
            return true;
        }
        return switch (args[2].toLowerCase(Locale.ROOT)) {
            case "trophy" -> giveTrophy(sender, target, args);
            case "armor" -> giveArmor(sender, target, args);
            default -> {
                sender.sendMessage(config.message("give-usage"));
                yield true;
            }
        };
    }

    private boolean giveTrophy(CommandSender sender, Player target, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(config.message("give-usage"));
            return true;
        }
        Optional<TrophyType> type = config.trophyType(args[3]);
        if (type.isEmpty()) {
            sender.sendMessage(config.message("unknown-type", Map.of("type", args[3])));
            return true;
        }
        // A type whose currency the economy provider cannot handle is refused, matching the
        // startup warning and the tab-completion filter.
        if (!economy.supportsCurrency(type.get().currency())) {
            sender.sendMessage(config.message("unsupported-currency", Map.of("currency", type.get().currency())));
            return true;
        }
        giveItem(target, items.create(type.get()));
        sender.sendMessage(config.message("given", Map.of("player", target.getName(), "type", type.get().id())));
        return true;
    }

    private boolean removeMode(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.message("player-only"));
            return true;
        }
        if (!permission(sender, "ecotrophies.use")) return true;
        // Set.remove returns true only if the player was already in remove mode, so a single call
        // both tests and clears it, and the else branch turns it on.
        if (removeMode.remove(player.getUniqueId())) {
            player.sendMessage(config.message("remove-cancelled"));
        } else {
            removeMode.add(player.getUniqueId());
            player.sendMessage(config.message("remove-mode"));
        }
        return true;
    }

    private boolean giveArmor(CommandSender sender, Player target, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(config.message("give-usage"));
            return true;
        }
        // The set name is lowercased before lookup, and the definition's own id is used from then
        // on for creating the items.
        String requestedSet = args[3].toLowerCase(Locale.ROOT);
        ArmorSetDefinition definition = config.armorSet(requestedSet).orElse(null);
        if (definition == null) {
            sender.sendMessage(config.message("unknown-armor", Map.of("set", requestedSet)));
            return true;
        }
        String set = definition.id();
        // A missing fifth argument or "all" gives the whole set. For example, "give Steve armor
        // iron" hands over every piece that createSet returns.
        if (args.length < 5 || args[4].equalsIgnoreCase("all")) {
            Optional<Map<EquipmentSlot, ItemStack>> armor = tieredArmor.createSet(set);
            if (armor.isEmpty()) {
                sender.sendMessage(config.message("armor-unavailable", Map.of("set", set)));
                return true;
            }
            armor.get().values().forEach(item -> giveItem(target, item));
        } else {
            // Accepts both the piece names and the slot aliases, such as "helmet" or "head".
            EquipmentSlot slot = parseArmorSlot(args[4]);
            if (slot == null) {
                sender.sendMessage(config.message("give-usage"));
                return true;
            }
            ItemStack item = tieredArmor.create(set, slot).orElse(null);
            if (item == null) {
                sender.sendMessage(config.message("armor-unavailable", Map.of("set", set)));
                return true;
            }
            giveItem(target, item);
        }
        sender.sendMessage(config.message("armor-given", Map.of("player", target.getName(),
                "tier", Integer.toString(definition.tier()), "set", definition.displayName())));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!permission(sender, "ecotrophies.reload")) return true;
        reload.run();
        sender.sendMessage(config.message("reloaded"));
        return true;
    }

    private boolean list(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.message("player-only"));
            return true;
        }
        if (!permission(sender, "ecotrophies.use")) return true;
        // Copied into a new list so it can be sorted, oldest first by creation time.
        List<Trophy> trophies = new ArrayList<>(repository.findByOwner(player.getUniqueId()));
        trophies.sort(Comparator.comparingLong(Trophy::createdAt));
        if (trophies.isEmpty()) {
            player.sendMessage(config.message("list-empty"));
            return true;
        }
        // Pages hold 8 entries. The start index is computed in long and clamped to the list size,
        // so a huge page number cannot overflow. For example, with 20 trophies, page 3 gives from
        // 16 and to 20; page 5 gives from 20 and to 20, so only the header is sent.
        int page = args.length > 1 ? parsePage(args[1]) : 1;
        int from = (int) Math.min((page - 1L) * 8, trophies.size());
        int to = Math.min(from + 8, trophies.size());
        player.sendMessage(config.message("list-header"));
        for (Trophy trophy : trophies.subList(from, to)) {
            TrophyLocation location = trophy.location();
            // Coordinates are floored to block positions, so x = -0.5 shows as -1 rather than 0.
            player.sendMessage(config.message("list-entry", Map.of("name", trophy.customName(),
                    "world", location.world(), "x", Integer.toString((int) Math.floor(location.x())),
                    "y", Integer.toString((int) Math.floor(location.y())),
                    "z", Integer.toString((int) Math.floor(location.z())),
                    "stored", Formatters.number(trophy.storedIncome()), "currency", trophy.currency())));
        }
        return true;
    }

    private boolean info(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.message("player-only"));
            return true;
        }
        Trophy trophy = target(player);
        if (trophy == null) {
            // The reply includes the configured reach, so the player knows how close to stand.
            player.sendMessage(config.message("no-target", Map.of("distance",
                    Formatters.number(config.settings().interactionDistance()))));
            return true;
        }
        player.sendMessage(config.message("info", Map.of("name", trophy.customName(),
                "rate", Formatters.number(trophy.productionRate()),
                "stored", Formatters.number(trophy.storedIncome()), "currency", trophy.currency())));
        return true;
    }

    private boolean debug(CommandSender sender) {
        if (!permission(sender, "ecotrophies.admin")) return true;
        // Reports the cache size, the entity-link count, the provider name marked if unavailable,
        // and whether loading has finished.
        sender.sendMessage(config.message("debug", Map.of("count", Integer.toString(repository.all().size()),
                "entities", Integer.toString(repository.entityLinkCount()),
                "provider", economy.providerName() + (economy.available() ? "" : " (unavailable)"),
                "loaded", Boolean.toString(service.loaded()))));
        return true;
    }

    private Trophy target(Player player) {
        // Traces from the eye along the view direction up to the configured interaction distance.
        // The filter only considers entities that map to a trophy, so other entities, including
        // the player, do not stop the ray; blocks are not checked.
        RayTraceResult result = player.getWorld().rayTraceEntities(
                player.getEyeLocation(), player.getEyeLocation().getDirection(),
                config.settings().interactionDistance(), candidate -> service.fromEntity(candidate).isPresent());
        Entity entity = result == null ? null : result.getHitEntity();
        // The trophy is resolved again from the entity that was hit, since the trace only returns
        // the entity.
        return entity == null ? null : service.fromEntity(entity).orElse(null);
    }

    /**
     * On denial the message is sent here; callers then return true so Bukkit adds no usage text.
     */
    private boolean permission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(config.message("no-permission"));
        return false;
    }

    private int parsePage(String raw) {
        // Non-numeric input gives page 1, and zero or negative numbers are raised to 1.
        try { return Math.max(1, Integer.parseInt(raw)); }
        catch (NumberFormatException ignored) { return 1; }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(SUBCOMMANDS, args[0]);
        // Every argument position after "slots" is handed to the slot subcommand.
        if (args[0].equalsIgnoreCase("slots")) return slotCommand.tabComplete(args);
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) return filter(List.of("trophy", "armor"), args[2]);
        if (args.length == 4 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("trophy")) {
            // Only types whose currency the provider supports are suggested, matching the check in
            // giveTrophy.
            return filter(config.trophyTypes().values().stream()
                    .filter(type -> economy.supportsCurrency(type.currency()))
                    .map(type -> type.id()).toList(), args[3]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("armor")) {
            return filter(new ArrayList<>(config.armorSets().keySet()), args[3]);
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("armor")) {
            // Only the full piece names are suggested, although parseArmorSlot also accepts head,
            // chest, legs and feet.
            return filter(List.of("all", "helmet", "chestplate", "leggings", "boots"), args[4]);
        }
        return List.of();
    }

    private List<String> filter(List<String> values, String input) {
        // Matching is a case-insensitive prefix test; for example, "Gi" matches "give".
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    private EquipmentSlot parseArmorSlot(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "helmet", "head" -> EquipmentSlot.HEAD;
            case "chestplate", "chest" -> EquipmentSlot.CHEST;
            case "leggings", "legs" -> EquipmentSlot.LEGS;
            case "boots", "feet" -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    private void giveItem(Player target, ItemStack item) {
        // addItem returns the stacks that did not fit; each one is dropped at the player's
        // location, so nothing is lost when the inventory is full.
        target.getInventory().addItem(item).values()
                .forEach(overflow -> target.getWorld().dropItemNaturally(target.getLocation(), overflow));
    }
}
