/*
 * Creates and recognises armor items of configured tiered sets. Each item's persistent data is
 * tagged with its set id, tier and slot, and its name and lore are rendered from configurable
 * templates. An item counts as tiered only when its tags resolve to a known set and its material
 * still equals the set prefix plus the slot suffix. set, tier, productionPerMinute and capacity
 * all pass through that check. decorate rebuilds the name and lore from the current config each
 * time, and forDisplay adds the trophy lore lines with a real currency.
 */
package me.brireza.ecotrophies.service;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.brireza.ecotrophies.config.ArmorItemSettings;
import me.brireza.ecotrophies.config.ArmorSetDefinition;
import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.util.Formatters;
import me.brireza.ecotrophies.util.TextStyles;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class TieredArmorService {

    /**
     * The four armor slots, also giving the order in which createSet builds pieces.
     */
    private static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    );

    private final ConfigService config;
    private final NamespacedKey setKey;
    private final NamespacedKey tierKey;
    private final NamespacedKey slotKey;

    public TieredArmorService(JavaPlugin plugin, ConfigService config) {
        this.config = config;
        this.setKey = new NamespacedKey(plugin, "armor_set");
        this.tierKey = new NamespacedKey(plugin, "armor_tier");
        this.slotKey = new NamespacedKey(plugin, "armor_slot");
    }

    /**
     * Returns empty for an unknown set, a non-armor slot, or a material name that doesn't resolve,
     * e.g. prefix "IRON" with HEAD looks up "IRON_HELMET".
     */
    public Optional<ItemStack> create(String rawSet, EquipmentSlot slot) {
        ArmorSetDefinition definition = config.armorSet(rawSet).orElse(null);
        if (definition == null || !SLOTS.contains(slot)) {
            return Optional.empty();
        }
        Material material = Material.matchMaterial(
                definition.materialPrefix() + "_" + suffix(slot)
        );
        if (material == null) {
            return Optional.empty();
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.getPersistentDataContainer().set(setKey, PersistentDataType.STRING, definition.id());
        meta.getPersistentDataContainer().set(tierKey, PersistentDataType.INTEGER, definition.tier());
        meta.getPersistentDataContainer().set(slotKey, PersistentDataType.STRING, slot.name());
        item.setItemMeta(meta);
        // Outside a trophy, the {currency} placeholder is filled with the literal word "currency".
        return Optional.of(decorate(item, "currency", false));
    }

    public ItemStack forDisplay(ItemStack source, String currency) {
        return decorate(source, currency, true);
    }

    public ItemStack refresh(ItemStack source) {
        return decorate(source, "currency", false);
    }

    private ItemStack decorate(
            ItemStack source,
            String currency,
            boolean insideTrophy
    ) {
        // Non-tiered items come back as copies (null stays null), so callers never modify the item
        // they passed in.
        if (!isTiered(source)) {
            return source == null ? null : source.clone();
        }
        // These cannot be empty here because isTiered has already resolved both the set and the
        // slot.
        ArmorSetDefinition definition = definition(source).orElseThrow();
        EquipmentSlot slot = slot(source).orElseThrow();
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        double fullSetBonus = fullSetBonusPerMinute(definition);
        ArmorItemSettings text = config.armorItem();
        Map<String, String> placeholders = Map.of(
                "tier", Integer.toString(definition.tier()),
                "set", definition.displayName(),
                "piece", text.pieceNames()
                        .getOrDefault(slot, armorName(slot)),
                "production", Formatters.number(definition.production()),
                "capacity", Formatters.number(definition.capacity()),
                "set-bonus", Formatters.number(fullSetBonus),
                "currency", currency
        );
        meta.displayName(TextStyles.nonItalic(
                config.component(replace(text.name(), placeholders)))
        );
        // The tier tag is rewritten from the current definition, so a changed tier in config
        // reaches existing items.
        meta.getPersistentDataContainer().set(
                tierKey,
                PersistentDataType.INTEGER,
                definition.tier()
        );
        List<Component> lore = new ArrayList<>();
        for (String line : text.lore()) {
            // Lines naming the set bonus are dropped for sets whose bonus is zero or negative.
            if (fullSetBonus <= 0.0D && line.contains("{set-bonus}")) {
                continue;
            }
            // Empty template lines become blank lore lines without going through placeholder
            // replacement or parsing.
            lore.add(line.isEmpty()
                    ? Component.empty()
                    : config.component(replace(line, placeholders)));
        }
        if (insideTrophy) {
            for (String line : text.trophyLore()) {
                lore.add(line.isEmpty()
                        ? Component.empty()
                        : config.component(replace(line, placeholders)));
            }
        }
        meta.lore(TextStyles.nonItalic(lore));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * All-or-nothing: if any piece can't be created the whole set is empty; the returned map is
     * immutable.
     */
    public Optional<Map<EquipmentSlot, ItemStack>> createSet(String set) {
        EnumMap<EquipmentSlot, ItemStack> result = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : SLOTS) {
            Optional<ItemStack> item = create(set, slot);
            if (item.isEmpty()) {
                return Optional.empty();
            }
            result.put(slot, item.get());
        }
        return Optional.of(Map.copyOf(result));
    }

    /**
     * Requires a set tag naming a configured set, a tier tag, a valid slot tag, and a material
     * matching that set and slot.
     */
    public boolean isTiered(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        String set = meta.getPersistentDataContainer().get(setKey, PersistentDataType.STRING);
        Integer tier = meta.getPersistentDataContainer()
                .get(tierKey, PersistentDataType.INTEGER);
        EquipmentSlot slot = slot(item).orElse(null);
        ArmorSetDefinition definition = set == null ? null : config.armorSet(set).orElse(null);
        return definition != null
                && tier != null
                && slot != null
                && item.getType().name().equals(
                definition.materialPrefix() + "_" + suffix(slot)
        );
    }

    public Optional<EquipmentSlot> slot(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        String raw = item.getItemMeta().getPersistentDataContainer()
                .get(slotKey, PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        // valueOf throws for names that aren't EquipmentSlot constants, which is treated as having
        // no slot.
        try {
            return Optional.of(EquipmentSlot.valueOf(raw));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Only tiered items report a set, so tier, productionPerMinute and capacity, which build on
     * this through definition, give empty or 0.0 for anything else.
     */
    public Optional<String> set(ItemStack item) {
        if (!isTiered(item)) {
            return Optional.empty();
        }
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer()
                .get(setKey, PersistentDataType.STRING));
    }

    public Optional<Integer> tier(ItemStack item) {
        return definition(item).map(ArmorSetDefinition::tier);
    }

    public double productionPerMinute(ItemStack item) {
        return definition(item).map(ArmorSetDefinition::production).orElse(0.0D);
    }

    public double capacity(ItemStack item) {
        return definition(item).map(ArmorSetDefinition::capacity).orElse(0.0D);
    }

    private Optional<ArmorSetDefinition> definition(ItemStack item) {
        return set(item).flatMap(config::armorSet);
    }

    /**
     * Keyed by the lowercased material prefix, e.g. "IRON" looks up "iron"; a missing entry counts
     * as no bonus.
     */
    private double fullSetBonusPerMinute(ArmorSetDefinition definition) {
        return config.setBonuses().getOrDefault(
                definition.materialPrefix().toLowerCase(Locale.ROOT),
                0.0D
        );
    }

    /**
     * Default piece name, used only when the config has no name for this slot.
     */
    private String armorName(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "Helmet";
            case CHEST -> "Chestplate";
            case LEGS -> "Leggings";
            case FEET -> "Boots";
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
    }

    private String suffix(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "HELMET";
            case CHEST -> "CHESTPLATE";
            case LEGS -> "LEGGINGS";
            case FEET -> "BOOTS";
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
    }

    /**
     * Each {key} is replaced with its escaped value, so placeholder values cannot inject markup
     * into the name or lore.
     */
    private String replace(String input, Map<String, String> placeholders) {
        String result = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(
                    "{" + entry.getKey() + "}",
                    escape(entry.getValue())
            );
        }
        return result;
    }

    private String escape(String value) {
        return value.replace("<", "\\<");
    }

}
