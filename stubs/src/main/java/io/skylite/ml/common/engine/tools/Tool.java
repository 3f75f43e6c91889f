/* Stand-in for the host's ML library: a tool an agent runs, and the factory that makes it. */
package io.skylite.ml.common.engine.tools;

import io.skylite.common.action.ActionListener;

import java.util.Map;

public interface Tool {

    <T> void run(Map<String, String> parameters, ActionListener<T> listener);

    String getType();

    String getVersion();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Map<String, Object> getAttributes();

    void setAttributes(Map<String, Object> attributes);

    boolean validate(Map<String, String> parameters);

    /** Whether the tool holds all it needs to run. */
    default boolean isConfigured() {
        return true;
    }

    interface Factory<T extends Tool> {
        T create(Map<String, Object> params);

        String getDefaultDescription();

        String getDefaultType();

        String getDefaultVersion();

        default Map<String, Object> getDefaultAttributes() {
            return Map.of();
        }
    }
}
