/* Stand-in for the host's ML library: the parameters a remote model is called with. */
package io.skylite.ml.common.dataset.remote;

import java.util.Map;

public record RemoteInferenceInputDataSet(Map<String, String> parameters) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<String, String> parameters = Map.of();

        public Builder parameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public RemoteInferenceInputDataSet build() {
            return new RemoteInferenceInputDataSet(parameters);
        }
    }
}
