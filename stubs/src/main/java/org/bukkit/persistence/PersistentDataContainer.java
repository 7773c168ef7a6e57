// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer: typed values by namespaced key.
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<String, Object> values = new TreeMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored here and reads back as absent, whereas Bukkit throws
        // IllegalArgumentException for it.
        values.put(key.toString(), value instanceof byte[] bytes ? bytes.clone() : value);
    }

    /** The value, or null if absent; throws IllegalArgumentException if it was stored with another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value instanceof byte[] bytes ? bytes.clone() : value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key.toString()));
    }

    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            switch (entry.getValue()) {
                case String text -> { out.writeByte('S'); out.writeUTF(text); }
                case Integer number -> { out.writeByte('I'); out.writeInt(number); }
                case Double number -> { out.writeByte('D'); out.writeDouble(number); }
                case byte[] bytes -> { out.writeByte('B'); out.writeInt(bytes.length); out.write(bytes); }
                default -> throw new IOException("Unsupported value " + entry.getValue());
            }
        }
    }

    public static PersistentDataContainer read(DataInputStream in) throws IOException {
        PersistentDataContainer container = new PersistentDataContainer();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            Object value = switch (in.readByte()) {
                case 'S' -> in.readUTF();
                case 'I' -> in.readInt();
                case 'D' -> in.readDouble();
                case 'B' -> in.readNBytes(in.readInt());
                default -> throw new IOException("Unknown value tag");
            };
            container.values.put(key, value);
        }
        return container;
    }
}
