/* Stand-in for the host: the node's environment, holding its settings. */
package io.skylite.core.env;

import io.skylite.core.settings.Settings;

public class Environment {
    private final Settings settings;

    public Environment(Settings settings) {
        this.settings = settings;
    }

    public Settings settings() {
        return settings;
    }
}
