// Stand-in for a Paper server's console: runs the stand-in's console lines (see USAGE) on the main thread.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import su.nightexpress.coinsengine.api.CoinsEngineAPI;

/**
 * Each line fires the events a Paper server would fire for that action, with some differences.
 * Commands reach only the one loaded plug-in, so vanilla commands such as /help are unknown. An
 * uncancelled hit on an armor stand removes it at once, where vanilla survival play needs a second
 * punch. An uncancelled click on an inventory slot moves that slot's item straight into the
 * player's inventory, with any leftover put back, where a plain left click in Paper picks it up
 * onto the cursor.
 */
final class Console {
    private static final String USAGE = """
            Lines: join NAME [op] | quit NAME | [NAME] /CMD ARGS | NAME tab CMD ARGS | NAME tp X Y Z [YAW PITCH]
              NAME hold SLOT | NAME inv | NAME sneak on|off | NAME use X Y Z FACE | NAME interact|hit N | NAME click SLOT
              NAME view | entities | kill N | chunk unload|load X Z | balance NAME [CURRENCY] | papi NAME PARAMS
              tick N | wait SECONDS | stop""";
    private static final List<EquipmentSlot> ARMOR = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET);

    private final StandInServer server;
    private final CommandSender consoleSender = new CommandSender() {
        @Override public void sendMessage(Component message) { server.print("[console] " + StandInServer.plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    Console(StandInServer server) {
        this.server = server;
    }

    void execute(String line) {
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> {
                    Player player = online(w[1]);
                    call(new PlayerQuitEvent(player));
                    player.closeInventory();
                    player.setOnline(false);
                    server.print(player.getName() + " left the game");
                }
                case "entities" -> entities();
                case "kill" -> entity(w[1]).remove();
                case "chunk" -> {
                    if (w[1].equals("load")) server.world.chunk(num(w[2]), num(w[3])).load();
                    else if (w[1].equals("unload")) server.world.chunk(num(w[2]), num(w[3])).unload();
                    else throw new IllegalArgumentException("load or unload?");
                    server.print("chunk " + w[2] + " " + w[3] + " " + w[1] + "ed");
                }
                case "balance" -> {
                    OfflinePlayer player = offline(w[1]);
                    double balance = w.length < 3 ? server.economy.getBalance(player)
                            : CoinsEngineAPI.getBalance(player.getUniqueId(), w[2]);
                    server.print("balance " + String.join(" ", Arrays.asList(w).subList(1, w.length)) + " = " + balance);
                }
                case "papi" -> papi(w[1], w[2]);
                case "tick" -> server.tick(num(w[1]));
                case "wait" -> server.waitSeconds(Double.parseDouble(w[1]));
                case "stop" -> server.stop();
                default -> {
                    if (w[0].startsWith("/")) dispatch(consoleSender, line.strip().substring(1));
                    else playerLine(online(w[0]), w, line);
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            server.print("Cannot run \"" + line.strip() + "\": " + exception.getMessage() + "\n" + USAGE);
        }
    }

    private void playerLine(Player player, String[] w, String line) {
        String name = "[" + player.getName() + "] ";
        switch (w[1]) {
            case "tab" -> tab(player, line.stripLeading().substring(w[0].length()).stripLeading().substring(3));
            case "tp" -> player.teleport(new Location(server.world, dbl(w[2]), dbl(w[3]), dbl(w[4]),
                    w.length > 6 ? (float) dbl(w[5]) : player.getLocation().getYaw(),
                    w.length > 6 ? (float) dbl(w[6]) : player.getLocation().getPitch()));
            case "hold" -> player.getInventory().setHeldItemSlot(num(w[2]));
            case "inv" -> {
                server.print(name + "inventory, holding slot " + player.getInventory().getHeldItemSlot() + ":");
                printItems(player.getInventory());
            }
            case "sneak" -> player.setSneaking(w[2].equals("on"));
            case "use" -> use(player, server.world.getBlockAt(num(w[2]), num(w[3]), num(w[4])),
                    BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)));
            case "interact" -> {
                Entity entity = entity(w[2]);
                if (!call(new PlayerInteractAtEntityEvent(player, entity, EquipmentSlot.HAND))
                        && entity instanceof ArmorStand stand) {
                    call(new PlayerArmorStandManipulateEvent(player, stand));
                }
            }
            case "hit" -> {
                Entity entity = entity(w[2]);
                if (!call(new EntityDamageByEntityEvent(player, entity)) && entity instanceof ArmorStand) entity.remove();
            }
            case "click" -> click(player, num(w[2]));
            case "view" -> {
                Inventory top = player.openedInventory();
                server.print(name + (top == null ? "no inventory open"
                        : "view \"" + StandInServer.plain(top.title()) + "\" (" + top.getSize() + " slots)"));
                if (top != null) printItems(top);
            }
            default -> {
                if (!w[1].startsWith("/")) throw new IllegalArgumentException("unknown action " + w[1]);
                dispatch(player, line.strip().substring(w[0].length()).strip().substring(1));
            }
        }
    }

    private static int num(String text) { return Integer.parseInt(text); }
    private static double dbl(String text) { return Double.parseDouble(text); }

    /** Calls the event; returns whether it ended up cancelled. */
    private static boolean call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return event instanceof org.bukkit.event.Cancellable cancellable && cancellable.isCancelled();
    }

    private void join(String name, boolean op) {
        Player player = server.addPlayer(name, true);
        if (player.isOnline()) throw new IllegalArgumentException(name + " is already online");
        player.setOp(op);
        player.setOnline(true);
        server.print(name + " joined the game");
    }

    private Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private OfflinePlayer offline(String name) {
        Player known = server.knownPlayer(name);
        return known != null ? known : server.offlinePlayer(Player.uuidOf(name));
    }

    private Entity entity(String number) {
        int wanted = num(number.replace("#", ""));
        return server.world.getEntities().stream().filter(entity -> entity.getNumber() == wanted).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity #" + wanted + " in a loaded chunk"));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.strip().split("\\s+");
        PluginCommand command = server.plugin().getCommand(parts[0]);
        if (command == null || !server.plugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            server.print("[SEVERE] Command exception: /" + commandLine + "\n" + StandInServer.trace(exception));
        }
    }

    /** rest is " CMD ARGS" as typed; a trailing space means an empty last argument. */
    private void tab(Player player, String rest) {
        String text = rest.startsWith(" ") ? rest.substring(1) : rest;
        int space = text.indexOf(' ');
        String label = space < 0 ? text : text.substring(0, space);
        PluginCommand command = server.plugin().getCommand(label);
        List<String> completions = command == null ? List.of()
                : command.tabComplete(player, label, (space < 0 ? "" : text.substring(space + 1)).split(" ", -1));
        server.print("[" + player.getName() + "] tab " + completions);
    }

    /** Right-click on a block face; an unhandled armor stand item places a vanilla armor stand on the next block. */
    private void use(Player player, Block block, BlockFace face) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, face, EquipmentSlot.HAND))
                || hand.getType() != Material.ARMOR_STAND) {
            return;
        }
        Block target = block.getRelative(face);
        ArmorStand stand = server.world.spawn(new Location(server.world, target.getX() + 0.5, target.getY(),
                target.getZ() + 0.5, player.getLocation().getYaw() + 180.0F, 0.0F), ArmorStand.class, null);
        if (call(new EntityPlaceEvent(stand, player, EquipmentSlot.HAND))) stand.remove();
        else if (hand.getAmount() <= 1) player.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);
    }

    /** A click on a raw slot of the open inventory; unless cancelled, its item moves into the player's inventory. */
    private void click(Player player, int slot) {
        Inventory top = player.openedInventory();
        if (top == null) throw new IllegalArgumentException(player.getName() + " has no inventory open");
        if (call(new InventoryClickEvent(player, top, slot)) || slot >= top.getSize() || top.getItem(slot) == null) {
            return;
        }
        ItemStack item = top.getItem(slot);
        top.setItem(slot, null);
        player.getInventory().addItem(item).values().forEach(rest -> top.setItem(slot, rest));
    }

    private void printItems(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) server.print(slot + ": " + describe(inventory.getItem(slot)));
        }
    }

    /** MATERIAL xAMOUNT "plain name" | lore line | lore line */
    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        Component name = item.getItemMeta().displayName();
        if (name != null) text.append(" \"").append(StandInServer.plain(name)).append('"');
        List<Component> lore = item.getItemMeta().lore();
        if (lore != null) lore.forEach(line -> text.append(" | ").append(StandInServer.plain(line)));
        return text.toString();
    }

    /** #N TYPE world X Y Z ["custom name"] [equipped materials | dropped item] */
    private void entities() {
        List<Entity> entities = server.world.getEntities();
        if (entities.isEmpty()) server.print("no entities");
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "#%d %s %s %.2f %.2f %.2f",
                    entity.getNumber(), entity.getType(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
            if (entity.isCustomNameVisible() && entity.customName() != null) {
                text.append(" \"").append(StandInServer.plain(entity.customName())).append('"');
            }
            if (entity instanceof ArmorStand stand) {
                for (EquipmentSlot slot : ARMOR) {
                    Material material = stand.getEquipment().getItem(slot).getType();
                    if (!material.isAir()) text.append(' ').append(material);
                }
            }
            if (entity instanceof Item item) text.append(' ').append(describe(item.getItemStack()));
            server.print(text.toString());
        }
    }

    private void papi(String name, String params) {
        PlaceholderExpansion expansion;
        synchronized (server.expansions) {
            expansion = server.expansions.stream().filter(known -> params.toLowerCase(Locale.ROOT)
                    .startsWith(known.getIdentifier().toLowerCase(Locale.ROOT) + "_")).findFirst().orElse(null);
        }
        String value = expansion == null ? null
                : expansion.onRequest(offline(name), params.substring(expansion.getIdentifier().length() + 1));
        server.print("papi " + name + " " + params + " = " + (value == null ? "%" + params + "%" : value));
    }
}
