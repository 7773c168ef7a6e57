/*
 * Builds trophy items whose name and lore come from configured templates and whose persistent data
 * holds the trophy type id, an optional stored balance with its currency, and the armor attached
 * to the trophy. It also reads those values back. Every create overload ends in the five-argument
 * version, which fills the placeholder maps, expands the lore template line by line and then
 * writes the data keys. The readers use the same NamespacedKey fields built in the constructor, so
 * key names must match between writing and reading. Each armor slot is saved either by set name or
 * as serialized bytes, and the set name is read first.
 */
package me.brireza.ecotrophies.service;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.brireza.ecotrophies.config.ArmorSetDefinition;
import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.config.TrophyItemSettings;
import me.brireza.ecotrophies.model.TrophyType;
import me.brireza.ecotrophies.util.Formatters;
import me.brireza.ecotrophies.util.TextStyles;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class TrophyItemService {

    /**
     * Fixed list of the four armor slots. Both building the keys and storing or reading armor
     * iterate it, so no other slot is ever written or read.
     */
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    );

    private final JavaPlugin plugin;
    private final ConfigService config;
    private final TieredArmorService tieredArmor;
    private final NamespacedKey typeKey;
    private final NamespacedKey storedIncomeKey;
    private final NamespacedKey storedCurrencyKey;
    /**
     * Per-slot keys for armor stored as serialized bytes, named from armorKeyName, such as
     * trophy_helmet.
     */
    private final Map<EquipmentSlot, NamespacedKey> armorKeys;
    /**
     * Per-slot keys for armor stored only by set name: the same names with a _set suffix.
     */
    private final Map<EquipmentSlot, NamespacedKey> armorSetKeys;

    public TrophyItemService(JavaPlugin plugin, ConfigService config, TieredArmorService tieredArmor) {
        this.plugin = plugin;
        this.config = config;
        this.tieredArmor = tieredArmor;
        this.typeKey = new NamespacedKey(plugin, "trophy_type");
        this.storedIncomeKey = new NamespacedKey(plugin, "trophy_stored_income");
        this.storedCurrencyKey = new NamespacedKey(plugin, "trophy_stored_currency");
        EnumMap<EquipmentSlot, NamespacedKey> serializedKeys = new EnumMap<>(EquipmentSlot.class);
        EnumMap<EquipmentSlot, NamespacedKey> setKeys = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            String suffix = armorKeyName(slot);
            serializedKeys.put(slot, new NamespacedKey(plugin, "trophy_" + suffix));
            setKeys.put(slot, new NamespacedKey(plugin, "trophy_" + suffix + "_set"));
        }
        // Map.copyOf freezes the maps, so the keys cannot change after construction.
        this.armorKeys = Map.copyOf(serializedKeys);
        this.armorSetKeys = Map.copyOf(setKeys);
    }

    /** Creates a fresh trophy item with no armor, base production and no stored balance. */
    public ItemStack create(TrophyType type) {
        return create(type, Map.of(), type.baseProduction(), 0);
    }

    /**
     * A zero balance means create writes no income or currency data.
     */
    public ItemStack create(TrophyType type, Map<EquipmentSlot, ItemStack> armor, double productionPerMinute) {
        return create(type, armor, productionPerMinute, 0);
    }

    /**
     * The balance currency defaults to the trophy type's own currency.
     */
    public ItemStack create(TrophyType type, Map<EquipmentSlot, ItemStack> armor, double productionPerMinute,
                            double storedIncome) {
        return create(type, armor, productionPerMinute, storedIncome, type.currency());
    }

    /**
     * Creates a trophy item carrying its restorable armor, a stored income balance,
     * and the currency that balance is denominated in. The balance and its currency
     * are kept in the item's persistent data; armor that matches its set's canonical
     * item is stored by set name, any other tiered armor is stored serialized.
     */
    public ItemStack create(TrophyType type, Map<EquipmentSlot, ItemStack> armor, double productionPerMinute,
                            double storedIncome, String storedCurrency) {
        ItemStack item = new ItemStack(type.material());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(TextStyles.nonItalic(type.displayName()));

        // A negative balance becomes zero; a non-finite balance is corrupt and is dropped to zero.
        double income = Double.isFinite(storedIncome) ? Math.max(0.0, storedIncome) : 0.0;
        // A null currency becomes empty, and a blank currency keeps even a positive balance out of
        // the persistent data.
        String balanceCurrency = storedCurrency == null ? "" : storedCurrency;
        // Plain placeholder values, escaped on insertion. For capacity, a base of 100 plus two
        // pieces of 50 each with a maximum of 150 shows 150.
        Map<String, String> values = Map.ofEntries(
                Map.entry("currency", type.currencyDisplay()),
                Map.entry("currency-id", type.currency()),
                Map.entry("production", Formatters.number(productionPerMinute)),
                Map.entry("capacity", Formatters.number(capacity(armor))),
                Map.entry("stored", Formatters.number(income)),
                Map.entry("stored-currency", balanceCurrency),
                Map.entry("limit", Integer.toString(config.settings().baseSlotsPerPlayer()))
        );
        // Per-piece armor text already built from the equippedArmor template. It is inserted
        // without further escaping, so the template's markup stays active.
        Map<String, String> armorValues = Map.of(
                "helmet", armorText(EquipmentSlot.HEAD, armor, type.currencyDisplay()),
                "chestplate", armorText(EquipmentSlot.CHEST, armor, type.currencyDisplay()),
                "leggings", armorText(EquipmentSlot.LEGS, armor, type.currencyDisplay()),
                "boots", armorText(EquipmentSlot.FEET, armor, type.currencyDisplay())
        );

        TrophyItemSettings text = config.trophyItem();
        List<Component> lore = new ArrayList<>();
        // Tracks whether the template placed the balance line. If the template has no
        // {stored-income} line, a positive balance is appended after all other lore.
        boolean recoveryLineInserted = false;
        for (String line : text.lore()) {
            // Marker lines must match the whole template line. {description} expands to the type's
            // own lore components as they are.
            if (line.equals("{description}")) {
                lore.addAll(type.lore());
            } else if (line.equals("{stored-income}")) {
                if (income > 0.0) {
                    lore.add(config.component(replace(text.storedIncome(), values)));
                    recoveryLineInserted = true;
                }
            } else {
                // Empty template lines become blank lore lines without going through
                // config.component.
                lore.add(line.isEmpty() ? Component.empty()
                        : config.component(replaceFormatted(line, values, armorValues)));
            }
        }
        if (income > 0.0 && !recoveryLineInserted) {
            lore.add(config.component(replace(text.storedIncome(), values)));
        }
        meta.lore(TextStyles.nonItalic(lore));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // The type id is written on every trophy, and type() recognises a trophy by this key.
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.id());
        // Balance and currency are written together or not at all. recoveryBalance treats one
        // without the other as invalid.
        if (income > 0.0 && !balanceCurrency.isBlank()) {
            meta.getPersistentDataContainer().set(storedIncomeKey, PersistentDataType.DOUBLE, income);
            meta.getPersistentDataContainer().set(storedCurrencyKey, PersistentDataType.STRING, balanceCurrency);
        }
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack equipped = armor.get(slot);
            // Only tiered armor is stored, and the slots of other pieces get neither key.
            if (!tieredArmor.isTiered(equipped)) {
                continue;
            }
            // A tiered piece is expected to report a set name; if it does not, orElseThrow throws
            // here.
            String set = tieredArmor.set(equipped).orElseThrow();
            ItemStack refreshed = tieredArmor.refresh(equipped);
            ItemStack canonical = tieredArmor.create(set, slot).orElse(null);
            // A piece equal to its set's canonical item for this slot is stored by set name only,
            // so it is rebuilt from config later. Any other piece keeps its exact state as bytes.
            // This includes a set that yields no canonical item.
            if (canonical != null && canonical.isSimilar(refreshed)) {
                meta.getPersistentDataContainer().set(armorSetKeys.get(slot), PersistentDataType.STRING, set);
            } else {
                meta.getPersistentDataContainer().set(armorKeys.get(slot), PersistentDataType.BYTE_ARRAY,
                        refreshed.serializeAsBytes());
            }
        }
        // Bukkit's getItemMeta returns a copy, so the edits above are lost without this call.
        item.setItemMeta(meta);
        return item;
    }

    /** Returns the recoverable balance carried by {@code item}, if any. */
    public RecoveryBalance recoveryBalance(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return RecoveryBalance.empty();
        }
        ItemMeta meta = item.getItemMeta();
        Double amount = meta.getPersistentDataContainer().get(storedIncomeKey, PersistentDataType.DOUBLE);
        String currency = meta.getPersistentDataContainer().get(storedCurrencyKey, PersistentDataType.STRING);
        // No keys at all means the item never carried a balance. That counts as valid but empty.
        if (amount == null && currency == null) {
            return RecoveryBalance.empty();
        }
        // Partial or out-of-range data is reported as invalid rather than empty, for example an
        // amount of 0 or a currency with no amount.
        if (amount == null || !Double.isFinite(amount) || amount <= 0.0
                || currency == null || currency.isBlank()) {
            return RecoveryBalance.invalid();
        }
        return new RecoveryBalance(true, currency, amount);
    }

    public Optional<String> type(ItemStack item) {
        // Air and items without meta are never trophies, and a missing type key also gives empty.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return Optional.empty();
        }
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer()
                .get(typeKey, PersistentDataType.STRING));
    }

    /**
     * Rebuilds the stored armor, with a slot's set-name key taking precedence over its byte key.
     */
    public Map<EquipmentSlot, ItemStack> armor(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Map.of();
        }
        EnumMap<EquipmentSlot, ItemStack> result = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            String set = item.getItemMeta().getPersistentDataContainer()
                    .get(armorSetKeys.get(slot), PersistentDataType.STRING);
            if (set != null) {
                // If the set no longer yields an item for this slot, the slot stays empty and the
                // byte key is not read.
                tieredArmor.create(set, slot).ifPresent(equipped -> result.put(slot, equipped));
                continue;
            }
            byte[] encoded = item.getItemMeta().getPersistentDataContainer()
                    .get(armorKeys.get(slot), PersistentDataType.BYTE_ARRAY);
            if (encoded == null) {
                continue;
            }
            try {
                ItemStack equipped = ItemStack.deserializeBytes(encoded);
                // A deserialized piece is kept only if it is still tiered and made for this very
                // slot. It is passed through refresh before being returned.
                if (tieredArmor.isTiered(equipped) && tieredArmor.slot(equipped).orElse(null) == slot) {
                    result.put(slot, tieredArmor.refresh(equipped));
                }
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignored invalid armor on a trophy item: " + exception.getMessage());
            }
        }
        // Returns an unmodifiable copy of the rebuilt map.
        return Map.copyOf(result);
    }

    /**
     * Falls back to the emptyArmor text when the piece is absent, not tiered, or its set has no
     * configured definition.
     */
    private String armorText(EquipmentSlot slot, Map<EquipmentSlot, ItemStack> armor, String currency) {
        ItemStack item = armor.get(slot);
        if (!tieredArmor.isTiered(item)) {
            return config.trophyItem().emptyArmor();
        }
        ArmorSetDefinition definition = tieredArmor.set(item).flatMap(config::armorSet).orElse(null);
        if (definition == null) {
            return config.trophyItem().emptyArmor();
        }
        // A piece with no tier shows tier 0.
        int tier = tieredArmor.tier(item).orElse(0);
        Map<String, String> values = Map.of(
                "tier", Integer.toString(tier),
                "set", definition.displayName(),
                "piece", config.armorItem().pieceNames().getOrDefault(slot, slot.name()),
                "production", Formatters.number(tieredArmor.productionPerMinute(item)),
                "capacity", Formatters.number(tieredArmor.capacity(item)),
                "currency", currency
        );
        return replace(config.trophyItem().equippedArmor(), values);
    }

    /**
     * Starts from the base capacity, adds each piece's capacity and caps the sum at maximumStored.
     */
    private double capacity(Map<EquipmentSlot, ItemStack> armor) {
        double result = config.settings().baseCapacity();
        for (ItemStack item : armor.values()) {
            result += tieredArmor.capacity(item);
        }
        return Math.min(config.settings().maximumStored(), result);
    }

    private String armorKeyName(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            case FEET -> "boots";
            // Unreachable from the constructor, which passes only the four slots in ARMOR_SLOTS.
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
    }

    /**
     * Plain values are substituted and escaped first. Formatted values go in afterwards as given,
     * so their markup is parsed.
     */
    private String replaceFormatted(String input, Map<String, String> plain, Map<String, String> formatted) {
        String result = replace(input, plain);
        for (Map.Entry<String, String> entry : formatted.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Every occurrence of each {key} is replaced. Placeholders with no entry in the map stay as
     * literal text.
     */
    private String replace(String input, Map<String, String> placeholders) {
        String result = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", escape(entry.getValue()));
        }
        return result;
    }

    /**
     * Escapes MiniMessage tag openings in a substituted value, so the value is
     * treated as text and not parsed as markup.
     */
    private String escape(String value) {
        return value.replace("<", "\\<");
    }

    /**
     * The balance carried by a trophy item's own data. {@code valid} is false when the
     * item bears recovery data that is not one finite, positive amount in a named
     * currency.
     */
    public record RecoveryBalance(boolean valid, String currency, double amount) {
        /**
         * Empty is valid with a zero amount, so present() is false for it.
         */
        private static RecoveryBalance empty() {
            return new RecoveryBalance(true, "", 0);
        }

        /**
         * Marks corrupt or partial recovery data, which has no currency and no amount.
         */
        private static RecoveryBalance invalid() {
            return new RecoveryBalance(false, "", 0);
        }

        /**
         * True only for a valid balance above zero. Both empty and invalid balances give false.
         */
        public boolean present() {
            return valid && amount > 0.0;
        }
    }
}
