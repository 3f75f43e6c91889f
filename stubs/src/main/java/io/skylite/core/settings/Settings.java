/* Stand-in for the host: the node's settings, as text by key. */
package io.skylite.core.settings;

import java.util.Map;

public class Settings {
    public static final Settings EMPTY = new Settings(Map.of());

    private final Map<String, String> values;

    public Settings(Map<String, String> values) {
        this.values = values;
    }

    public String get(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }
}
