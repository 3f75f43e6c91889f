/* Stand-in for the host: a plug-in that other plug-ins extend. */
package io.obronor.plugins;

import java.util.List;

public interface ExtensiblePlugin {

    /** Finds the extensions of a type that the loaded plug-ins provide. */
    interface ExtensionLoader {
        <T> List<T> loadExtensions(Class<T> extensionPointType);
    }

    default void loadExtensions(ExtensionLoader loader) {
    }
}
