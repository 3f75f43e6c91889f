/* Stand-in for the host's ML library: what a model is asked. */
package io.skylite.ml.common.input;

import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.dataset.remote.RemoteInferenceInputDataSet;

public record MLInput(FunctionName algorithm, RemoteInferenceInputDataSet inputDataset) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private FunctionName algorithm;
        private RemoteInferenceInputDataSet inputDataset;

        public Builder algorithm(FunctionName algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Builder inputDataset(RemoteInferenceInputDataSet inputDataset) {
            this.inputDataset = inputDataset;
            return this;
        }

        public MLInput build() {
            return new MLInput(algorithm, inputDataset);
        }
    }
}
