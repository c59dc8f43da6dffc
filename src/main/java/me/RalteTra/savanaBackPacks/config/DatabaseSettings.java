/*
 * Connection and storage options for backpack data, with the storage method being either MYSQL or
 * FILE. The constructor clamps the pool size to 1–50, restricts the table name to a limited
 * character set, and copies the extra properties into its own insertion-ordered map. Method.parse
 * turns null or unrecognized text into FILE, so a bad config value falls back to FILE storage
 * instead of failing.
 */
package me.RalteTra.savanaBackPacks.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DatabaseSettings {

    private final Method method;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String database;
    private final int poolSize;
    private final String table;
    private final Map<String, String> properties;

    public enum Method {
        MYSQL,
        FILE;

        /**
         * Trims and uppercases before matching, so " mysql " gives MYSQL, while "sqlite" or null
         * gives FILE.
         */
        public static Method parse(String raw) {
            if (raw == null) {
                return FILE;
            }

            try {
                return Method.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return FILE;
            }
        }
    }

    public DatabaseSettings(Method method, String host, int port, String username, String password, String database, int poolSize, String table, Map<String, String> properties) {
        this.method = method;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.database = database;
        // Clamps to 1–50: 0 becomes 1, 100 becomes 50 and the default of 10 stays 10.
        this.poolSize = Math.max(1, Math.min(50, poolSize));
        this.table = sanitizeTableName(table);
        // The copy keeps the caller's later changes out; properties() returns this internal map.
        this.properties = new LinkedHashMap<>(properties);
    }

    // keeps only letters, digits and underscores so the name is safe to put into SQL
    private static String sanitizeTableName(String raw) {
        String value = raw == null || raw.isBlank() ? "savana_backpacks" : raw.trim();
        // Every other character becomes an underscore, so "backpacks v2" becomes "backpacks_v2"
        // and "my-packs" becomes "my_packs".
        return value.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public Method method() {
        return method;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public String database() {
        return database;
    }

    public int poolSize() {
        return poolSize;
    }

    public String table() {
        return table;
    }

    public Map<String, String> properties() {
        return properties;
    }
}
