/* Stand-in for the host's ML library: execute a connector, sending its request with the parameters given. */
package io.skylite.ml.common.transport.connector;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionType;
import io.skylite.ml.common.dataset.remote.RemoteInferenceInputDataSet;
import io.skylite.ml.common.transport.MLTaskResponse;

public class MLExecuteConnectorAction extends ActionType<MLTaskResponse> {
    public static final MLExecuteConnectorAction INSTANCE = new MLExecuteConnectorAction();

    private MLExecuteConnectorAction() {
        super("cluster:admin/obronor/ml/connectors/execute");
    }

    public static class Request extends ActionRequest {
        private final String connectorId;
        private final RemoteInferenceInputDataSet input;

        public Request(String connectorId, RemoteInferenceInputDataSet input) {
            this.connectorId = connectorId;
            this.input = input;
        }

        public String connectorId() {
            return connectorId;
        }

        public RemoteInferenceInputDataSet input() {
            return input;
        }
    }
}
