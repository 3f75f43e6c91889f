package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionListenerHelper;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.client.Client;
import io.skylite.core.common.Strings;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.dataset.remote.RemoteInferenceInputDataSet;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import io.skylite.ml.common.engine.tools.WithModelTool;
import io.skylite.ml.common.input.MLInput;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.output.model.ModelTensors;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskAction;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retrieval-augmented generation over a {@code knn_vector} index: retrieve the documents most
 * relevant to a question, then ask a generation model ({@link FunctionName#REMOTE}) to answer
 * using that context.
 *
 * <p>The tool composes two actions inside {@link #run(Map, ActionListener)}:
 *
 * <pre>
 *   parameters --resolve--> { inferenceModelId, promptTemplate, contextField, question }
 *       |
 *       v
 *   retriever.retrieve(parameters) --> rendered context string      (VectorDBTool.retrieve)
 *       |
 *       v
 *   substitute ${parameters.context} / ${parameters.question|query_text} into the template
 *       |
 *       v
 *   client.execute(MLPredictionTaskAction, remote @ inferenceModelId, {prompt, context, ...})
 *       |
 *       v
 *   extract the answer from the generation model's ModelTensorOutput
 *       |
 *       v
 *   listener.onResponse(answer)
 * </pre>
 *
 * <p>Parameters may be supplied per call and fall back to the factory defaults:
 *
 * <ul>
 *   <li>{@code query_text} (or {@code input}) — the user's question.</li>
 *   <li>{@code inference_model_id} — the generation model to ask. <b>Required.</b></li>
 *   <li>{@code prompt_template} — prompt with {@code ${parameters.context}} and
 *       {@code ${parameters.question}} / {@code ${parameters.query_text}} placeholders. Defaults to a
 *       grounded "answer only from the context" template. Rendered by substitution — no scripting.</li>
 *   <li>{@code context_field} — the generation model's remote-inference parameter name that carries
 *       the assembled context. Defaults to {@code context}.</li>
 * </ul>
 *
 * <p>Remaining retrieval parameters are forwarded to {@link VectorDBTool} unchanged.
 */
@ToolAnnotation(RAGTool.TYPE)
public class RAGTool implements WithModelTool {
    private static final Logger log = LogManager.getLogger(RAGTool.class);

    public static final String TYPE = "RAGTool";

    /** The generation model to ask — per-call parameter and factory/agent default. */
    public static final String INFERENCE_MODEL_ID_FIELD = "inference_model_id";
    /** The prompt layout, rendered with substitution. */
    public static final String PROMPT_TEMPLATE_FIELD = "prompt_template";
    /** The generation model's remote-inference parameter that carries the assembled context. */
    public static final String CONTEXT_FIELD = "context_field";
    public static final String DEFAULT_CONTEXT_FIELD = "context";
    /** The question the model answers, exposed to the generation call. */
    public static final String QUESTION_PARAM = "question";

    /** Template used when neither the call nor the factory supplies one. */
    public static final String DEFAULT_PROMPT_TEMPLATE =
        "Context:\n${parameters.context}\n\nQuestion: ${parameters.question}\n\n"
            + "Answer the question using only the context above. If the answer is not in the context, say you don't know.";

    static final String DEFAULT_DESCRIPTION =
        "Use this tool to answer a natural-language question from a knn_vector index: it retrieves the "
            + "most relevant documents by meaning and asks a generation model to answer using only that "
            + "retrieved context. Provide 'query_text' (the question); configure 'index', 'embedding_field', "
            + "'model_id' (optionally 'provider') and 'inference_model_id'.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    private final Client client;
    private final VectorDBTool retriever;
    private final String inferenceModelId;
    private final String promptTemplate;
    private final String contextField;

    public RAGTool(final Client client,
                   final VectorDBTool retriever,
                   final String inferenceModelId,
                   final String promptTemplate,
                   final String contextField) {
        this.client = client;
        this.retriever = retriever;
        this.inferenceModelId = inferenceModelId;
        this.promptTemplate = promptTemplate;
        this.contextField = contextField;
        this.attributes = new HashMap<>();
    }

    @Override
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        try {
            final Map<String, String> params = parameters == null ? Map.of() : parameters;

            final String resolvedInferenceModelId =
                VectorDBTool.resolve(params, inferenceModelId, INFERENCE_MODEL_ID_FIELD);
            final String resolvedTemplate =
                firstNonBlank(params.get(PROMPT_TEMPLATE_FIELD), promptTemplate, DEFAULT_PROMPT_TEMPLATE);
            final String resolvedContextField =
                firstNonBlank(params.get(CONTEXT_FIELD), contextField, DEFAULT_CONTEXT_FIELD);
            final String question = VectorDBTool.resolveQueryText(params);

            if (resolvedInferenceModelId == null || resolvedInferenceModelId.isBlank()) {
                listener.onFailure(new IllegalArgumentException(
                    "RAGTool requires an '" + INFERENCE_MODEL_ID_FIELD + "' parameter"));
                return;
            }
            if (question == null || question.isBlank()) {
                listener.onFailure(new IllegalArgumentException(
                    "RAGTool requires a non-empty 'query_text' (or 'input')"));
                return;
            }

            // Tenant the generation request is issued under.
            final String tenantId = params.get("tenant_id");

            // 1. Retrieve relevant documents and project them to a single context string.
            retriever.retrieve(params, ActionListenerHelper.wrap(
                context -> {
                    final String prompt = renderPrompt(resolvedTemplate, context, question);
                    final ActionRequest generationRequest = buildGenerationRequest(
                        resolvedInferenceModelId, params, prompt, context, question, resolvedContextField,
                        tenantId);

                    // 2. Ask the generation model, using the retrieved context.
                    client.execute(MLPredictionTaskAction.INSTANCE, generationRequest, ActionListenerHelper.wrap(
                        response -> {
                            String answer = extractGeneratedText((ModelTensorOutput) response.getOutput());
                            listener.onResponse((T) answer);
                        },
                        e -> {
                            log.error("RAGTool failed to generate answer with model " + resolvedInferenceModelId, e);
                            listener.onFailure(e);
                        }));
                },
                e -> {
                    log.error("RAGTool retrieval failed", e);
                    listener.onFailure(e);
                }));
        } catch (Exception e) {
            log.error("RAGTool failed", e);
            listener.onFailure(e);
        }
    }

    /**
     * Render the prompt by plain substitution of the assembled context and the question.
     */
    static String renderPrompt(final String template, final String context, final String question) {
        return template
            .replace("${parameters.context}", context == null ? "" : context)
            .replace("${parameters.question}", question == null ? "" : question)
            .replace("${parameters.query_text}", question == null ? "" : question);
    }

    /**
     * Build the generation call. The assembled prompt is submitted as the generation model's
     * {@code prompt} remote parameter, together with the context and question under their own names.
     * The per-call parameters ride along, overridden where they collide.
     */
    static ActionRequest buildGenerationRequest(final String modelId,
                                                final Map<String, String> params,
                                                final String prompt,
                                                final String context,
                                                final String question,
                                                final String contextField,
                                                final String tenantId) {
        final Map<String, String> genParams = new HashMap<>(params);
        genParams.put("prompt", prompt);
        genParams.put(contextField, context == null ? "" : context);
        genParams.put(QUESTION_PARAM, question == null ? "" : question);

        final RemoteInferenceInputDataSet inputDataSet = RemoteInferenceInputDataSet.builder()
            .parameters(genParams)
            .build();

        return MLPredictionTaskRequest.builder()
            .modelId(modelId)
            .mlInput(MLInput.builder()
                .algorithm(FunctionName.REMOTE)
                .inputDataset(inputDataSet)
                .build())
            .tenantId(tenantId)
            .build();
    }

    /**
     * Extract the generated answer from the generation model's output: the {@code response} field of
     * the first tensor when present, otherwise the whole data map as JSON.
     */
    static String extractGeneratedText(final ModelTensorOutput output) {
        try {
            List<ModelTensors> outputs = output.getMlModelOutputs();
            Map<String, ?> dataAsMap = outputs.get(0).getMlModelTensors().get(0).getDataAsMap();
            if (dataAsMap != null && dataAsMap.containsKey("response")) {
                Object response = dataAsMap.get("response");
                return response == null ? "" : response.toString();
            }
            return Strings.toJson(dataAsMap);
        } catch (Exception e) {
            throw new IllegalStateException("Generation model returned wrong or empty tensors", e);
        }
    }

    private static String firstNonBlank(final String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * A tool is valid iff the parameters carry a question. The generation model is checked at run time.
     */
    @Override
    public boolean validate(final Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return false;
        }
        return VectorDBTool.resolveQueryText(parameters) != null;
    }

    public Client getClient() {
        return client;
    }

    /** Visible for testing. */
    VectorDBTool getRetriever() {
        return retriever;
    }

    public static class Factory implements WithModelTool.Factory<RAGTool> {
        private Client client;

        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (RAGTool.class) {
                if (INSTANCE != null) {
                    return INSTANCE;
                }
                INSTANCE = new Factory();
                return INSTANCE;
            }
        }

        public void init(Client client) {
            this.client = client;
        }

        @Override
        public RAGTool create(Map<String, Object> params) {
            VectorDBTool retriever = VectorDBTool.build(client, params);
            String inferenceModelId = VectorDBTool.str(params, INFERENCE_MODEL_ID_FIELD);
            String promptTemplate = VectorDBTool.str(params, PROMPT_TEMPLATE_FIELD);
            String contextField = VectorDBTool.str(params, CONTEXT_FIELD);
            return new RAGTool(client, retriever, inferenceModelId, promptTemplate, contextField);
        }

        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        public String getDefaultType() {
            return TYPE;
        }

        public String getDefaultVersion() {
            return null;
        }

        @Override
        public List<String> getAllModelKeys() {
            return List.of(INFERENCE_MODEL_ID_FIELD);
        }
    }
}
