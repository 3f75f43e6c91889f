/* Stand-in for the host's ML library: the ML settings the plug-in reads. */
package io.skylite.ml.common.settings;

import io.skylite.core.settings.Setting;

import java.util.function.Function;

public final class MLCommonsSettings {
    public static final Setting<Boolean> ML_COMMONS_MULTI_TENANCY_ENABLED =
        new Setting<>("plugins.ml_commons.multi_tenancy_enabled", "false", Boolean::parseBoolean);
    public static final Setting<String> REMOTE_METADATA_TYPE = text("plugins.ml_commons.remote_metadata_type");
    public static final Setting<String> REMOTE_METADATA_ENDPOINT = text("plugins.ml_commons.remote_metadata_endpoint");
    public static final Setting<String> REMOTE_METADATA_REGION = text("plugins.ml_commons.remote_metadata_region");
    public static final Setting<String> REMOTE_METADATA_SERVICE_NAME = text("plugins.ml_commons.remote_metadata_service_name");

    private MLCommonsSettings() {}

    private static Setting<String> text(String key) {
        return new Setting<>(key, "", Function.identity());
    }
}
