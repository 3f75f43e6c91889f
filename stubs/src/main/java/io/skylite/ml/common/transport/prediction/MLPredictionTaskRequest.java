/* Stand-in for the host's ML library: a request to run a model. */
package io.skylite.ml.common.transport.prediction;

import io.skylite.core.action.ActionRequest;
import io.skylite.ml.common.input.MLInput;

public class MLPredictionTaskRequest extends ActionRequest {
    private final String modelId;
    private final MLInput mlInput;
    private final String tenantId;

    MLPredictionTaskRequest(String modelId, MLInput mlInput, String tenantId) {
        this.modelId = modelId;
        this.mlInput = mlInput;
        this.tenantId = tenantId;
    }

    public String getModelId() {
        return modelId;
    }

    public MLInput getMlInput() {
        return mlInput;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String modelId;
        private MLInput mlInput;
        private String tenantId;

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public Builder mlInput(MLInput mlInput) {
            this.mlInput = mlInput;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public MLPredictionTaskRequest build() {
            return new MLPredictionTaskRequest(modelId, mlInput, tenantId);
        }
    }
}
