/*
 * Reads config.yml into typed, immutable snapshots: general settings, trophy types, armor sets
 * with per-material production and set bonuses, and item and GUI layouts. It also turns
 * MiniMessage strings and message keys into Adventure components. load must run before any getter,
 * since every field stays null until then. Calling load again rebuilds each snapshot from the
 * reloaded file and swaps the fields, so a caller that kept an old map keeps the old values. The
 * Settings record is built first because the trophy-type loop reads its vault currency as a
 * default.
 */
package me.brireza.ecotrophies.config;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.brireza.ecotrophies.model.TrophyType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigService {
    private final JavaPlugin plugin;
    private FileConfiguration file;
    private Settings settings;
    private Map<String, TrophyType> trophyTypes;
    private Map<String, ArmorSetDefinition> armorSets;
    private Map<String, Double> armorProduction;
    private Map<String, Double> setBonuses;
    private ArmorItemSettings armorItem;
    private TrophyItemSettings trophyItem;
    private TrophyGuiSettings trophyGui;
    private ClaimLogGuiSettings claimLogGui;

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // saveDefaultConfig writes the bundled file only when no config.yml exists, and
        // reloadConfig then rereads the disk, so edits made since the last load take effect.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        file = plugin.getConfig();
        // The production interval, the save cadence and the hologram ticks are clamped to at least
        // 1, so interval-seconds: 0 or -5 becomes a 1-second cycle. The other numbers are taken as
        // written.
        settings = new Settings(
                file.getString("economy.provider", "VAULT"),
                file.getString("economy.vault-currency", "money"),
                Math.max(1, file.getInt("production.interval-seconds", 60)),
                file.getDouble("production.base-capacity", 500),
                file.getDouble("production.maximum-stored", 100000),
                Math.max(1, file.getInt("production.save-every-cycles", 5)),
                file.getBoolean("production.require-loaded-chunk", true),
                file.getBoolean("armor-stand.marker", false),
                file.getBoolean("armor-stand.invulnerable", true),
                file.getBoolean("armor-stand.show-arms", true),
                file.getBoolean("armor-stand.base-plate", false),
                file.getDouble("interaction-distance", 6.0),
                file.getInt("slots.base-per-player", 3),
                file.getInt("slots.maximum-extra-per-player", 5),
                file.getBoolean("holograms.enabled", true),
                file.getBoolean("holograms.fallback-name", true),
                Math.max(1, file.getInt("holograms.update-ticks", 100)),
                file.getString("holograms.text", "{currency}"),
                Sound.valueOf(file.getString("sounds.place", "BLOCK_ANVIL_PLACE")),
                Sound.valueOf(file.getString("sounds.break", "ENTITY_ITEM_PICKUP")),
                Sound.valueOf(file.getString("sounds.claim", "ENTITY_PLAYER_LEVELUP")),
                Sound.valueOf(file.getString("sounds.error", "ENTITY_VILLAGER_NO")));

        Map<String, TrophyType> types = new LinkedHashMap<>();
        // keys gives an empty list when the section is missing, so a config without trophy-types
        // yields an empty map rather than an error.
        for (String id : keys("trophy-types")) {
            ConfigurationSection type = file.getConfigurationSection("trophy-types." + id);
            // display-name falls back to the id. The plain-text form of the parsed name is stored
            // as well, so "<gold>Gold Trophy" is also kept as "Gold Trophy". currency defaults to
            // economy.vault-currency, and currency-display defaults to that currency.
            Component name = component(type.getString("display-name", id));
            String currency = type.getString("currency", settings.vaultCurrency());
            // A missing or unknown material name is logged as a warning and replaced with STONE by
            // material.
            types.put(id, new TrophyType(id, name, PlainTextComponentSerializer.plainText().serialize(name), currency,
                    type.getString("currency-display", currency), material(type.getString("material")),
                    type.getDouble("base-production", 0.0), type.getStringList("lore").stream().map(this::component).toList()));
        }
        // Map.copyOf makes the snapshot immutable but does not keep the config order of the
        // LinkedHashMap, so iterating trophyTypes follows no defined order.
        trophyTypes = Map.copyOf(types);

        Map<String, ArmorSetDefinition> sets = new LinkedHashMap<>();
        Map<String, Double> production = new LinkedHashMap<>();
        Map<String, Double> bonuses = new LinkedHashMap<>();
        for (String id : keys("armor-sets")) {
            ConfigurationSection set = file.getConfigurationSection("armor-sets." + id);
            // The material prefix defaults to the set id and is upper-cased. sets is keyed by the
            // lower-cased id, but production and bonuses are keyed by the lower-cased prefix. For
            // example, set "tier1" with material "iron" lands under "tier1" in sets and under
            // "iron" in the other two maps.
            String prefix = set.getString("material", id).toUpperCase(Locale.ROOT);
            ArmorSetDefinition definition = new ArmorSetDefinition(id.toLowerCase(Locale.ROOT), prefix,
                    set.getString("display-name", id), set.getInt("tier", 1), set.getDouble("production", 0.0),
                    set.getDouble("capacity", 0.0));
            // Ids that differ only in case share one key, so the later set overwrites the earlier.
            // Two sets with the same material likewise overwrite each other's production and
            // bonus.
            sets.put(definition.id(), definition);
            production.put(prefix.toLowerCase(Locale.ROOT), definition.production());
            bonuses.put(prefix.toLowerCase(Locale.ROOT), set.getDouble("set-bonus", 0.0));
        }
        armorSets = Map.copyOf(sets);
        armorProduction = Map.copyOf(production);
        setBonuses = Map.copyOf(bonuses);

        trophyItem = new TrophyItemSettings(file.getStringList("trophy-item.lore"),
                file.getString("trophy-item.empty-armor", "none"), file.getString("trophy-item.equipped-armor", "{set} {piece}"),
                file.getString("trophy-item.stored-income", "{stored} {stored-currency}"));
        Map<EquipmentSlot, String> pieceNames = new EnumMap<>(EquipmentSlot.class);
        // Slot keys are upper-cased before EquipmentSlot.valueOf, so "head" becomes HEAD. A key
        // that is not an EquipmentSlot name throws IllegalArgumentException and ends load
        // part-way.
        keys("armor-item.piece-names").forEach(slot -> pieceNames.put(EquipmentSlot.valueOf(slot.toUpperCase(Locale.ROOT)),
                file.getString("armor-item.piece-names." + slot)));
        armorItem = new ArmorItemSettings(file.getString("armor-item.name", "{set} {piece}"),
                file.getStringList("armor-item.lore"), file.getStringList("armor-item.trophy-lore"), pieceNames);

        Map<EquipmentSlot, GuiItemDefinition> armorButtons = new EnumMap<>(EquipmentSlot.class);
        keys("gui.trophy.armor").forEach(slot -> armorButtons.put(EquipmentSlot.valueOf(slot.toUpperCase(Locale.ROOT)),
                guiItem("gui.trophy.armor." + slot)));
        trophyGui = new TrophyGuiSettings(file.getString("gui.trophy.title", "Trophy"), file.getInt("gui.trophy.size", 27),
                guiItem("gui.trophy.filler"), guiItem("gui.trophy.statistics"), guiItem("gui.trophy.logs"),
                guiItem("gui.trophy.claim"), guiItem("gui.trophy.pickup"), armorButtons);
        // The length of entry-slots gives both where each log entry goes, in order, and how many
        // logs ClaimLogGui asks for.
        claimLogGui = new ClaimLogGuiSettings(file.getString("gui.claim-log.title", "Claim log"),
                file.getInt("gui.claim-log.size", 27), file.getString("gui.claim-log.date-format", "yyyy-MM-dd HH:mm"),
                file.getIntegerList("gui.claim-log.entry-slots"), guiItem("gui.claim-log.filler"),
                guiItem("gui.claim-log.entry"), guiItem("gui.claim-log.empty"), guiItem("gui.claim-log.close"));
    }

    public Settings settings() { return settings; }
    public Map<String, TrophyType> trophyTypes() { return trophyTypes; }
    /**
     * Both lookups use exact keys. armorSet therefore needs the lower-cased id, while trophyType
     * matches the id exactly as written in the config.
     */
    public Optional<TrophyType> trophyType(String id) { return Optional.ofNullable(trophyTypes.get(id)); }
    public Map<String, ArmorSetDefinition> armorSets() { return armorSets; }
    public Optional<ArmorSetDefinition> armorSet(String id) { return Optional.ofNullable(armorSets.get(id)); }
    public Map<String, Double> armorProduction() { return armorProduction; }
    public Map<String, Double> setBonuses() { return setBonuses; }
    public ArmorItemSettings armorItem() { return armorItem; }
    public TrophyItemSettings trophyItem() { return trophyItem; }
    public TrophyGuiSettings trophyGui() { return trophyGui; }
    public ClaimLogGuiSettings claimLogGui() { return claimLogGui; }

    public Component component(String miniMessage) {
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }

    public Component message(String key) {
        return message(key, Map.of());
    }

    public Component message(String key, Map<String, String> placeholders) {
        // A key with no entry under messages is shown as the key text itself, so
        // message("claimed") without messages.claimed displays "claimed".
        return component(file.getString("messages." + key, key), placeholders);
    }

    /** MiniMessage with each {name} replaced by its value, {@code <} escaped. */
    public Component component(String miniMessage, Map<String, String> placeholders) {
        // Escaping turns a value's tags into literal text, so a player name containing <red> is
        // not parsed. Replacements run in map order, so a value that contains another {key} may be
        // replaced again. For example, with a -> "{b}" and b -> "x", processing a first turns
        // "{a}" into "x".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            miniMessage = miniMessage.replace("{" + entry.getKey() + "}", entry.getValue().replace("<", "\\<"));
        }
        return component(miniMessage);
    }

    private List<String> keys(String path) {
        ConfigurationSection section = file.getConfigurationSection(path);
        // getKeys(false) lists only the direct children of the section, copied into an immutable
        // list.
        return section == null ? List.of() : List.copyOf(section.getKeys(false));
    }

    private GuiItemDefinition guiItem(String path) {
        // A GUI item defaults to enabled, slot -1 and an empty name. ClaimLogGui.put skips slot
        // -1, so an item with no slot is never placed.
        return new GuiItemDefinition(file.getBoolean(path + ".enabled", true), file.getInt(path + ".slot", -1),
                material(file.getString(path + ".material")), file.getString(path + ".name", ""),
                file.getStringList(path + ".lore"));
    }

    private Material material(String name) {
        // A missing key gives null here and goes straight to the STONE fallback, whose warning
        // then prints 'null'.
        Material material = name == null ? null : Material.matchMaterial(name);
        if (material != null) return material;
        plugin.getLogger().warning("Unknown material '" + name + "' in config.yml; using STONE.");
        return Material.STONE;
    }
}
