/* Stand-in for the host's ML library: a tool that calls a model, named under the factory's model keys. */
package io.skylite.ml.common.engine.tools;

import java.util.List;

public interface WithModelTool extends Tool {

    interface Factory<T extends WithModelTool> extends Tool.Factory<T> {
        List<String> getAllModelKeys();
    }
}
