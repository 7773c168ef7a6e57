/*
 * Handles an admin subcommand that shows or changes a player's extra trophy slots. execute checks
 * the permission and reads the action from args[1]. Every action except reset-all first resolves a
 * player from args[2] by online name, UUID or cached offline name, then dispatches. Changes go
 * through the slot service's futures, and each callback turns the returned status into a
 * configured message; on success it re-reads the allocation so the reply shows the numbers after
 * the change. tabComplete offers actions, player names and sample amounts by argument position.
 */
package me.brireza.ecotrophies.commands;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.model.TrophySlotAllocation;
import me.brireza.ecotrophies.repository.TrophyRepository;
import me.brireza.ecotrophies.service.PlayerSlotService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TrophySlotCommand {
    /**
     * Valid actions in suggestion order; execute also uses this list to reject unknown actions
     * before any player lookup.
     */
    private static final List<String> ACTIONS = List.of("info",
        "add",
        "remove",
        "set",
        "reset",
        "reset-all");

    private final ConfigService config;
    private final TrophyRepository trophies;
    private final PlayerSlotService slots;

    public TrophySlotCommand(ConfigService config, TrophyRepository trophies, PlayerSlotService slots) {
        this.config = config;
        this.trophies = trophies;
        this.slots = slots;
    }

    /**
     * Every path returns true, including permission denial and bad input, so all feedback comes
     * from configured messages; args[0] is not read here.
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!permission(sender)) return true;
        if (args.length < 2) return usage(sender);

        String action = args[1].toLowerCase(Locale.ROOT);

        // Checked before the length and target checks because reset-all takes no player; its
        // optional third argument is the confirmation word.
        if (action.equals("reset-all")) return resetAll(sender, args);
        if (!ACTIONS.contains(action)) return usage(sender);
        if (args.length < 3) return usage(sender);

        // A name that cannot be resolved stops here with a not-found message, so each branch below
        // can assume a valid Target.
        Target target = resolveTarget(args[2]);
        if (target == null) {
            sender.sendMessage(config.message("slots-player-not-found",
                Map.of("player", args[2])));
            return true;
        }

        return switch (action) {
            case "info" -> info(sender, target);
            case "add" -> add(sender, target, args);
            case "remove" -> remove(sender, target, args);
            case "set" -> set(sender, target, args);
            case "reset" -> reset(sender, target);
            default -> usage(sender);
        };
    }

    /**
     * Suggestions depend on the argument count: two arguments complete the action, three complete
     * a player name or the reset-all confirmation, and four complete an amount for add, remove or
     * set.
     */
    public List<String> tabComplete(String[] args) {
        if (args.length == 2) return filter(ACTIONS, args[1]);
        // Handled before the generic three-argument branch because reset-all is in ACTIONS but
        // expects a confirmation word rather than a player.
        if (args.length == 3 && args[1].equalsIgnoreCase("reset-all")) {
            return filter(List.of("confirm"), args[2]);
        }
        if (args.length == 3 && ACTIONS.contains(args[1].toLowerCase(Locale.ROOT))) {
            // Only online names are offered, although execute also accepts UUIDs and cached
            // offline names.
            return filter(Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .toList(), args[2]);
        }
        if (args.length == 4) {
            if (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove")) {
                return filter(List.of("1", "2", "5"), args[3]);
            }
            if (args[1].equalsIgnoreCase("set")) {
                // The configured maximum is added as a string; if it equals 0, 1 or 5, the
                // distinct() in filter drops the copy, so a maximum of 5 yields 0, 1, 5.
                return filter(List.of("0", "1", "5",
                    Integer.toString(config.settings().maximumExtraSlotsPerPlayer())), args[3]);
            }
        }
        return List.of();
    }

    private boolean info(CommandSender sender, Target target) {
        // Guards the read in sendInfo; the mutating actions skip this check and handle a LOADING
        // status from the service instead.
        if (!slots.loaded()) {
            sender.sendMessage(config.message("loading"));
            return true;
        }
        sendInfo(sender, target);
        return true;
    }

    /**
     * The amount is optional and defaults to 1; a given amount must parse and be above zero, so
     * "0", "-2" and "abc" all get the invalid-amount message before any service call.
     */
    private boolean add(CommandSender sender, Target target, String[] args) {
        Integer amount = optionalPositiveAmount(args, 3, 1);
        if (amount == null) return invalidAmount(sender);

        // Returns at once; the reply is sent when the service future completes.
        slots.add(target.id(), amount).thenAccept(result ->
            handleMutation(sender, target, result, "added"));
        return true;
    }

    private boolean remove(CommandSender sender, Target target, String[] args) {
        Integer amount = optionalPositiveAmount(args, 3, 1);
        if (amount == null) return invalidAmount(sender);

        slots.remove(target.id(), amount).thenAccept(result ->
            handleMutation(sender, target, result, "removed"));
        return true;
    }

    /**
     * Unlike add and remove, set needs an explicit args[3] and accepts zero as well as positive
     * values.
     */
    private boolean set(CommandSender sender, Target target, String[] args) {
        if (args.length < 4) return usage(sender);
        Integer amount = nonNegativeAmount(args[3]);
        if (amount == null) return invalidAmount(sender);

        slots.set(target.id(), amount).thenAccept(result ->
            handleMutation(sender, target, result, "set"));
        return true;
    }

    private boolean reset(CommandSender sender, Target target) {
        slots.reset(target.id()).thenAccept(result ->
            handleMutation(sender, target, result, "reset"));
        return true;
    }

    /**
     * Without the word confirm (any case) as the third argument, nothing is changed and only a
     * prompt is sent.
     */
    private boolean resetAll(CommandSender sender, String[] args) {
        if (args.length < 3 || !args[2].equalsIgnoreCase("confirm")) {
            sender.sendMessage(config.message("slots-reset-all-confirm"));
            return true;
        }

        slots.resetAll().thenAccept(result -> {
            // On success the number of affected players fills the players placeholder.
            switch (result.status()) {
                case SUCCESS -> sender.sendMessage(config.message("slots-reset-all-success",
                    Map.of("players", Integer.toString(result.affectedPlayers()))));
                case LOADING -> sender.sendMessage(config.message("loading"));
                case BUSY -> sender.sendMessage(config.message("slots-busy"));
                default -> sender.sendMessage(config.message("slots-failed"));
            }
        });
        return true;
    }

    /**
     * The action word fills a placeholder, so the single slots-updated message serves add, remove,
     * set and reset.
     */
    private void handleMutation(CommandSender sender, Target target,
                                PlayerSlotService.Mutation result, String action) {
        switch (result.status()) {
            case SUCCESS -> {
                // Read only after the service reports success, so the numbers reflect the change
                // rather than the values before it.
                TrophySlotAllocation allocation = allocation(target.id());
                sender.sendMessage(config.message("slots-updated", Map.of(
                    "player", target.name(),
                    "action", action,
                    "base", Integer.toString(allocation.baseSlots()),
                    "extra", Integer.toString(allocation.extraSlots()),
                    "maximum-extra", Integer.toString(allocation.maximumExtraSlots()),
                    "used", Integer.toString(allocation.usedSlots()),
                    "total", Integer.toString(allocation.totalSlots()),
                    "remaining", Integer.toString(allocation.remainingSlots()))));
            }
            case LOADING -> sender.sendMessage(config.message("loading"));
            case BUSY -> sender.sendMessage(config.message("slots-busy"));
            // The cap shown comes from the current settings, not from the allocation.
            case CAP_EXCEEDED -> sender.sendMessage(config.message("slots-cap-reached",
                Map.of("player", target.name(), "maximum-extra",
                    Integer.toString(config.settings().maximumExtraSlotsPerPlayer()))));
            case INVALID_AMOUNT -> sender.sendMessage(config.message("slots-invalid-amount"));
            case STORAGE_FAILURE -> sender.sendMessage(config.message("slots-failed"));
        }
    }

    private void sendInfo(CommandSender sender, Target target) {
        TrophySlotAllocation allocation = allocation(target.id());
        sender.sendMessage(config.message("slots-info", Map.of(
            "player", target.name(),
            "base", Integer.toString(allocation.baseSlots()),
            "extra", Integer.toString(allocation.extraSlots()),
            "maximum-extra", Integer.toString(allocation.maximumExtraSlots()),
            "used", Integer.toString(allocation.usedSlots()),
            "total", Integer.toString(allocation.totalSlots()),
            "remaining", Integer.toString(allocation.remainingSlots()))));
    }

    /**
     * The used count is the number of trophies the repository finds for this owner at call time.
     */
    private TrophySlotAllocation allocation(UUID playerId) {
        return slots.allocation(playerId, trophies.findByOwner(playerId).size());
    }

    /**
     * Lookup order matters: an exact online name wins, then a string that parses as a UUID, then a
     * cached offline name. For example, the UUID of a player the server has never seen still
     * resolves, and the UUID itself becomes the display name.
     */
    private Target resolveTarget(String raw) {
        Player online = Bukkit.getPlayerExact(raw);
        if (online != null) return new Target(online.getUniqueId(), online.getName());

        try {
            UUID id = UUID.fromString(raw);
            OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
            String name = offline.getName() == null ? id.toString() : offline.getName();
            return new Target(id, name);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; fall back to a cached name lookup.
        }

        // Returns null when the name is not in the server's cache, which execute reports as player
        // not found.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(raw);
        if (cached == null) return null;
        String name = cached.getName() == null ? raw : cached.getName();
        return new Target(cached.getUniqueId(), name);
    }

    /**
     * A missing argument at index yields the fallback; a present one must be a positive integer,
     * otherwise the result is null.
     */
    private Integer optionalPositiveAmount(String[] args, int index, int fallback) {
        return args.length <= index ? Integer.valueOf(fallback) : positiveAmount(args[index]);
    }

    private Integer positiveAmount(String raw) {
        Integer amount = nonNegativeAmount(raw);
        return amount != null && amount > 0 ? amount : null;
    }

    /**
     * Null marks both negatives and non-numbers, including values beyond the int range, which
     * Integer.parseInt rejects.
     */
    private Integer nonNegativeAmount(String raw) {
        try {
            int amount = Integer.parseInt(raw);
            return amount < 0 ? null : amount;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private boolean invalidAmount(CommandSender sender) {
        sender.sendMessage(config.message("slots-invalid-amount"));
        return true;
    }

    private boolean usage(CommandSender sender) {
        sender.sendMessage(config.message("slots-usage"));
        return true;
    }

    /**
     * Returns false after sending the denial; execute then returns true itself.
     */
    private boolean permission(CommandSender sender) {
        if (sender.hasPermission("ecotrophies.slots.admin")) return true;
        sender.sendMessage(config.message("no-permission"));
        return false;
    }

    /**
     * Case-insensitive prefix match with duplicates removed; an empty input keeps every value.
     */
    private List<String> filter(List<String> values, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream()
            .distinct()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
            .toList();
    }

    /**
     * Pairs the UUID used for service calls with the name shown in messages.
     */
    private record Target(UUID id, String name) {}
}
