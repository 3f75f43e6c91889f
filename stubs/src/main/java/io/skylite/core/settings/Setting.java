/* Stand-in for the host: a named setting with a default, read from the node's settings. */
package io.skylite.core.settings;

import java.util.function.Function;

public record Setting<T>(String key, String defaultValue, Function<String, T> parser) {

    public T get(Settings settings) {
        return parser.apply(settings.get(key, defaultValue));
    }
}
