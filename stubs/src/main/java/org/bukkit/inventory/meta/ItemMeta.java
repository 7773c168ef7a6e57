// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: name, lore, flags and persistent data.
package org.bukkit.inventory.meta;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only name, lore, flags and persistent data; Paper's meta also holds enchantments and more.
 */
public final class ItemMeta implements Cloneable {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    public void addItemFlags(ItemFlag... added) { flags.addAll(Arrays.asList(added)); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() { return displayName == null && lore == null && flags.isEmpty() && data.isEmpty(); }

    /** Writes name and lore as MiniMessage text, flags by name, then the persistent data. */
    public void write(DataOutputStream out) throws IOException {
        // This byte layout is the stub's own, and equals and hashCode depend on it; Paper's
        // ItemMeta has no such write or read methods.
        out.writeBoolean(displayName != null);
        if (displayName != null) out.writeUTF(MINI.serialize(displayName));
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component line : lore) out.writeUTF(MINI.serialize(line));
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        data.write(out);
    }

    public static ItemMeta read(DataInputStream in) throws IOException {
        ItemMeta meta = new ItemMeta();
        if (in.readBoolean()) meta.displayName = MINI.deserialize(in.readUTF());
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            List<Component> lines = new ArrayList<>();
            for (int i = 0; i < loreSize; i++) lines.add(MINI.deserialize(in.readUTF()));
            meta.lore = List.copyOf(lines);
        }
        int flagCount = in.readInt();
        for (int i = 0; i < flagCount; i++) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        meta.data = PersistentDataContainer.read(in);
        return meta;
    }

    private byte[] bytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Equal when the written forms are equal. */
    @Override
    public boolean equals(Object o) { return o instanceof ItemMeta other && Arrays.equals(other.bytes(), bytes()); }

    @Override
    public int hashCode() { return Arrays.hashCode(bytes()); }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.flags = EnumSet.copyOf(flags);
        copy.data = data.copy();
        return copy;
    }
}
