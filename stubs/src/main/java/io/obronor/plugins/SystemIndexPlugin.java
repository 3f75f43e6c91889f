/* Stand-in for the host: a plug-in that owns system indices. */
package io.obronor.plugins;

import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.settings.Settings;

import java.util.Collection;
import java.util.List;

public interface SystemIndexPlugin {

    default Collection<SystemIndexDescriptor> getSystemIndexDescriptors(Settings settings) {
        return List.of();
    }
}
