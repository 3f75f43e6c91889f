/* Stand-in for the host: the parameters JSON is written with. */
package io.skylite.core.xcontent;

import java.util.Map;

public interface ToXContent {
    Map<String, String> EMPTY_PARAMS = Map.of();
}
