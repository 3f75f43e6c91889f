/*
 * Lets an agent call a model as a tool. The Factory singleton holds the client from init and
 * reports model_id as its only model key. create builds each tool with that client and the model
 * id from the params. run wraps the call's parameters in a remote-algorithm input, sends a
 * prediction request, and reduces the tensor output to text through RAGTool.extractGeneratedText.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.dataset.remote.RemoteInferenceInputDataSet;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import io.skylite.ml.common.engine.tools.WithModelTool;
import io.skylite.ml.common.input.MLInput;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskAction;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskRequest;

import java.util.List;
import java.util.Map;

/**
 * Runs a model with the call's parameters and answers what it generated: the {@code response} of
 * its first output, or the whole output as JSON when it has none.
 */
@ToolAnnotation(MLModelTool.TYPE)
public class MLModelTool implements WithModelTool {

    public static final String TYPE = "MLModelTool";
    public static final String MODEL_ID_FIELD = "model_id";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to ask a model directly: it sends the parameters, "
        + "a 'prompt' among them, to the configured model and returns what the model answered.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final String modelId;

    MLModelTool(final Client client, final String modelId) {
        this.client = client;
        this.modelId = modelId;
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
        // A non-empty map is needed, since the parameters are the model's whole input.
        return parameters != null && !parameters.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // The algorithm is always REMOTE, and every parameter, the prompt included, goes into the
        // input set.
        MLPredictionTaskRequest request = MLPredictionTaskRequest.builder()
            .modelId(modelId)
            .mlInput(MLInput.builder()
                .algorithm(FunctionName.REMOTE)
                .inputDataset(RemoteInferenceInputDataSet.builder().parameters(parameters).build())
                .build())
            .tenantId(parameters.get("tenant_id"))
            .build();
        client.execute(MLPredictionTaskAction.INSTANCE, request, ActionListener.wrap(
            response -> listener.onResponse((T) RAGTool.extractGeneratedText((ModelTensorOutput) response.getOutput())),
            listener::onFailure));
    }

    public static class Factory implements WithModelTool.Factory<MLModelTool> {
        private Client client;
        /**
         * One factory is shared, created on first getInstance under the MLModelTool class lock
         * with a second check inside.
         */
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (MLModelTool.class) {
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
        public MLModelTool create(final Map<String, Object> params) {
            return new MLModelTool(client, VectorDBTool.str(params, MODEL_ID_FIELD));
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }

        @Override
        public List<String> getAllModelKeys() {
            // The single params key that holds a model id, the same key create reads.
            return List.of(MODEL_ID_FIELD);
        }
    }
}
