/*
 * Makes a connector callable as an agent tool. The Factory singleton keeps the client given to
 * init, and create builds each tool with that client and the connector id from the tool's params.
 * run sends the call's parameters as a remote inference input set through the connector execute
 * action. It then reduces the output to text with RAGTool.extractGeneratedText, the same helper
 * MLModelTool uses.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.ml.common.dataset.remote.RemoteInferenceInputDataSet;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.transport.connector.MLExecuteConnectorAction;

import java.util.Map;

/**
 * Executes a connector with the call's parameters and answers what the service behind it
 * returned.
 */
@ToolAnnotation(ConnectorTool.TYPE)
public class ConnectorTool implements Tool {

    public static final String TYPE = "ConnectorTool";
    public static final String CONNECTOR_ID_FIELD = "connector_id";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to call the external service behind the configured "
        + "connector: the parameters given fill in its request, and it returns what the service answered.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final String connectorId;

    ConnectorTool(final Client client, final String connectorId) {
        this.client = client;
        this.connectorId = connectorId;
    }

    public String getType() { return TYPE; }
    public String getVersion() { return null; }
    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    @Override
    public boolean validate(final Map<String, String> parameters) {
        // A non-empty map is needed, since the parameters are the only content of the request.
        return parameters != null && !parameters.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // The whole parameter map becomes the input set; the connector id was fixed when the tool
        // was created.
        MLExecuteConnectorAction.Request request = new MLExecuteConnectorAction.Request(connectorId,
            RemoteInferenceInputDataSet.builder().parameters(parameters).build());
        client.execute(MLExecuteConnectorAction.INSTANCE, request, ActionListener.wrap(
            response -> listener.onResponse((T) RAGTool.extractGeneratedText((ModelTensorOutput) response.getOutput())),
            listener::onFailure));
    }

    public static class Factory implements Tool.Factory<ConnectorTool> {
        private Client client;
        /**
         * One factory is shared, created on first getInstance under the ConnectorTool class lock
         * with a second check inside.
         */
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ConnectorTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Must run before create, or the tools get a null client.
         */
        public void init(final Client client) {
            this.client = client;
        }

        @Override
        public ConnectorTool create(final Map<String, Object> params) {
            // The connector id is read from the tool's params under connector_id.
            return new ConnectorTool(client, VectorDBTool.str(params, CONNECTOR_ID_FIELD));
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
