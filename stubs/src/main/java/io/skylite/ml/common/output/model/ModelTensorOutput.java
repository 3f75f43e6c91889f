/* Stand-in for the host's ML library: a model's whole answer. */
package io.skylite.ml.common.output.model;

import java.util.List;

public record ModelTensorOutput(List<ModelTensors> mlModelOutputs) {
    public List<ModelTensors> getMlModelOutputs() {
        return mlModelOutputs;
    }
}
