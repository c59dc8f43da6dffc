/*
 * Converts inventory contents to bytes and back using Bukkit's object streams, with Base64 helpers
 * so the bytes can be stored as text. Saving runs serialize then toBase64; loading runs fromBase64
 * then deserialize, which turns blank text into an array of empty slots.
 */
package me.RalteTra.savanaBackPacks.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemSerializer {

    private ItemSerializer() {
    }

    /**
     * A null array is written as a zero-length prefix, and writing from a copy leaves the caller's
     * array unchanged.
     */
    public static byte[] serialize(ItemStack[] contents) throws IOException {
        ItemStack[] safeContents = contents == null ? new ItemStack[0] : Arrays.copyOf(contents, contents.length);
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(byteStream)) {
            // Length prefix followed by each slot, nulls included
            out.writeInt(safeContents.length);
            for (ItemStack item : safeContents) {
                out.writeObject(item);
            }
            out.flush();
            return byteStream.toByteArray();
        }
    }

    /**
     * The result always has exactly expectedSize slots: 54 stored slots read with expectedSize 27
     * keep only the first 27, while 9 stored slots fill indexes 0-8 and leave the rest null.
     */
    public static ItemStack[] deserialize(byte[] bytes, int expectedSize) throws IOException, ClassNotFoundException {
        if (bytes == null || bytes.length == 0) {
            return new ItemStack[expectedSize];
        }
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream in = new BukkitObjectInputStream(byteStream)) {
            int length = in.readInt();
            ItemStack[] read = new ItemStack[Math.max(0, length)];
            for (int i = 0; i < read.length; i++) {
                Object obj = in.readObject();
                // Any stored object that is not an ItemStack becomes an empty slot.
                read[i] = obj instanceof ItemStack stack ? stack : null;
            }
            // Truncate or pad the stored contents to the requested size
            ItemStack[] result = new ItemStack[expectedSize];
            System.arraycopy(read, 0, result, 0, Math.min(read.length, result.length));
            return result;
        }
    }

    public static String toBase64(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? "" : Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] fromBase64(String base64) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException.
        return base64 == null || base64.isBlank() ? new byte[0] : Base64.getDecoder().decode(base64);
    }
}
