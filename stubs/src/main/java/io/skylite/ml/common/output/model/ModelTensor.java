/* Stand-in for the host's ML library: one named output of a model. */
package io.skylite.ml.common.output.model;

import java.util.Map;

public record ModelTensor(String name, Map<String, ?> dataAsMap) {
    public Map<String, ?> getDataAsMap() {
        return dataAsMap;
    }
}
