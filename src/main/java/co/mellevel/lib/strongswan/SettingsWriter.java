/*
 * Builds a tree of nested insertion-ordered maps from dotted keys and writes it as nested brace
 * blocks of quoted key = value lines. Each setValue turns its value into text or null before put
 * files it. serialize walks the tree depth first, in the order keys were first set.
 */
package co.mellevel.lib.strongswan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects charon's settings as dotted keys ("connection.server") and serializes them in the
 * strongSwan settings syntax: one section a key prefix, values quoted, booleans as 1 or 0.
 */
public class SettingsWriter {
    private final Map<String, Object> root = new LinkedHashMap<>();

    public SettingsWriter setValue(String key, String value) {
        put(key, value);
        return this;
    }

    public SettingsWriter setValue(String key, Integer value) {
        put(key, value == null ? null : value.toString());
        return this;
    }

    public SettingsWriter setValue(String key, Boolean value) {
        put(key, value == null ? null : (value ? "1" : "0"));
        return this;
    }

    @SuppressWarnings("unchecked")
    private void put(String key, String value) {
        // Every part but the last names a section, created on first use, so "a.b.c" lands as c
        // inside b inside a.
        String[] parts = key.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
        }
        // A null value is stored but never written, so it hides an earlier value for the key.
        section.put(parts[parts.length - 1], value);
    }

    public String serialize() {
        StringBuilder builder = new StringBuilder();
        write(builder, root);
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder builder, Map<String, Object> section) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            if (entry.getValue() instanceof Map) {
                builder.append(entry.getKey()).append(" {\n");
                write(builder, (Map<String, Object>) entry.getValue());
                builder.append("}\n");
            } else if (entry.getValue() != null) {
                // Backslashes are doubled before quotes are escaped; the other order would double
                // the backslash added for each quote.
                String value = ((String) entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
                builder.append(entry.getKey()).append(" = \"").append(value).append("\"\n");
            }
        }
    }
}
