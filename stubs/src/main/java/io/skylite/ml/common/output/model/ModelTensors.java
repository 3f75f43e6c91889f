/* Stand-in for the host's ML library: the outputs of one model call. */
package io.skylite.ml.common.output.model;

import java.util.List;

public record ModelTensors(List<ModelTensor> mlModelTensors) {
    public List<ModelTensor> getMlModelTensors() {
        return mlModelTensors;
    }
}
