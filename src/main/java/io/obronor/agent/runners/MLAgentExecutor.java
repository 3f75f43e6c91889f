package io.obronor.agent.runners;

import io.obronor.ml.common.engine.memory.ConversationIndexMemory;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.client.Client;
import io.skylite.core.client.metadata.MetadataClient;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.Strings;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.agent.MLAgent;
import io.skylite.ml.common.agent.MLToolSpec;
import io.skylite.ml.common.engine.memory.Memory;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.input.execute.agent.AgentMLInput;
import io.skylite.ml.common.output.model.ModelTensor;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.output.model.ModelTensors;
import io.skylite.ml.common.transport.execute.MLExecuteTaskResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a registered agent, read through the metadata client (under the caller's tenant when
 * multi-tenancy is on). A {@code flow} agent runs its tools in order: each sees the run's
 * parameters (the agent's, overridden by the caller's), its own fixed parameters with
 * {@code ${parameters.<name>}} filled in, and the output of every tool before it as
 * {@code <tool name>.output}. A {@code conversational_flow} agent does the same with the
 * {@code question} and the conversation so far ({@code chat_history}), keeps the exchange in its
 * memory, and continues the conversation whose {@code memory_id} it is given.
 */
public class MLAgentExecutor {
    static final String MEMORY_ID = "memory_id";
    static final String QUESTION = "question";
    static final String CHAT_HISTORY = "chat_history";

    private final MetadataClient metadataClient;
    private final Map<String, Tool.Factory<?>> toolFactories;
    private final Map<String, Memory.Factory> memoryFactoryMap;
    private final boolean multiTenancyEnabled;

    public MLAgentExecutor(final Client client, final MetadataClient metadataClient, final Settings settings,
                           final ClusterService clusterService, final NamedXContentRegistry xContentRegistry,
                           final Map<String, Tool.Factory<?>> toolFactories, final Map<String, Memory.Factory> memoryFactoryMap,
                           final boolean multiTenancyEnabled) {
        this.metadataClient = metadataClient;
        this.toolFactories = toolFactories;
        this.memoryFactoryMap = memoryFactoryMap;
        this.multiTenancyEnabled = multiTenancyEnabled;
    }

    public void execute(final AgentMLInput input, final ActionListener<MLExecuteTaskResponse> listener) {
        Map<String, String> given = input.parameters() == null ? Map.of() : input.parameters();
        String tenantId = multiTenancyEnabled ? given.get("tenant_id") : null;
        metadataClient.getDataObject(CommonValue.ML_AGENT_INDEX, input.agentId(), tenantId, ActionListener.wrap(stored -> {
            if (!stored.isExists()) {
                listener.onFailure(new StatusException("Agent [" + input.agentId() + "] not found", 404));
                return;
            }
            MLAgent agent = MLAgent.parse(stored.getSourceAsMap());
            List<Tool> tools = tools(input.agentId(), agent);
            Map<String, String> parameters = new HashMap<>(agent.parameters());
            parameters.putAll(given);
            if ("conversational_flow".equals(agent.type())) {
                converse(agent, tools, parameters, listener);
            } else {
                run(agent.tools(), tools, 0, parameters, new ArrayList<>(),
                    ActionListener.wrap(outputs -> listener.onResponse(response(outputs)), listener::onFailure));
            }
        }, listener::onFailure));
    }

    /** The agent's tools, each made by the factory registered under its type. */
    private List<Tool> tools(final String agentId, final MLAgent agent) {
        List<Tool> tools = new ArrayList<>();
        for (MLToolSpec spec : agent.tools()) {
            Tool.Factory<?> factory = toolFactories.get(spec.type());
            if (factory == null) {
                throw new IllegalArgumentException("Agent [" + agentId + "] uses tool type [" + spec.type() + "], which no one registered");
            }
            Tool tool = factory.create(new HashMap<>(spec.parameters()));
            tool.setName(spec.name() != null ? spec.name() : spec.type());
            if (spec.description() != null) {
                tool.setDescription(spec.description());
            }
            tools.add(tool);
        }
        return tools;
    }

    /**
     * Runs the tools from the index-th on, adding each output to the parameters of those after it.
     * A tool whose parameters fail its own validation ends the run.
     */
    private void run(final List<MLToolSpec> specs, final List<Tool> tools, final int index, final Map<String, String> parameters,
                     final List<ModelTensor> outputs, final ActionListener<List<ModelTensor>> listener) {
        if (index == tools.size()) {
            listener.onResponse(outputs);
            return;
        }
        Tool tool = tools.get(index);
        Map<String, String> fixed = specs.get(index).parameters();
        Map<String, String> toolParameters = new HashMap<>(parameters);
        fixed.forEach((key, value) -> toolParameters.put(key, substitute(value, parameters)));
        if (!tool.validate(toolParameters)) {
            listener.onFailure(new IllegalArgumentException(invalidParameters(tool.getName(), specs.get(index).type())));
            return;
        }
        tool.run(toolParameters, ActionListener.wrap(output -> {
            String text = output instanceof String s ? s : Strings.toJson(output);
            // What the tool left in its parameters (a note, say) carries on to the tools after it;
            // its own fixed parameters do not.
            toolParameters.forEach((key, value) -> {
                if (!fixed.containsKey(key)) {
                    parameters.put(key, value);
                }
            });
            parameters.put(tool.getName() + ".output", text);
            outputs.add(new ModelTensor(tool.getName(), Map.of("response", text)));
            run(specs, tools, index + 1, parameters, outputs, listener);
        }, listener::onFailure));
    }

    /** Why a tool was not run: its parameters failed its own validation. The type is named where it differs from the name. */
    public static String invalidParameters(final String name, final String type) {
        return "Invalid parameters for tool [" + name + "]" + (type.equals(name) ? "" : " of type [" + type + "]");
    }

    private static String substitute(final String value, final Map<String, String> parameters) {
        String out = value;
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            out = out.replace("${parameters." + parameter.getKey() + "}", parameter.getValue());
        }
        return out;
    }

    /** Runs the tools within the agent's memory: the history read first, the exchange kept after. */
    @SuppressWarnings("unchecked")
    private void converse(final MLAgent agent, final List<Tool> tools, final Map<String, String> parameters,
                          final ActionListener<MLExecuteTaskResponse> listener) {
        String type = agent.memory() == null ? ConversationIndexMemory.TYPE : agent.memory().type();
        Memory.Factory<Memory<?>> factory = memoryFactoryMap.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("Agent [" + agent.name() + "] keeps its memory in [" + type + "], which no one registered");
        }
        String question = parameters.get(QUESTION);
        if (question == null) {
            throw new IllegalArgumentException("A conversational_flow agent needs a [" + QUESTION + "]");
        }
        factory.create(question, parameters.get(MEMORY_ID), ActionListener.wrap(memory -> {
            Memory<Object> conversation = (Memory<Object>) memory;
            conversation.getMessages(ActionListener.wrap(history -> {
                StringBuilder chat = new StringBuilder();
                for (Object exchange : history) {
                    ConversationStore.Interaction interaction = (ConversationStore.Interaction) exchange;
                    chat.append("Human: ").append(interaction.input()).append("\nAI: ").append(interaction.response()).append('\n');
                }
                parameters.put(CHAT_HISTORY, chat.toString());
                parameters.put(MEMORY_ID, conversation.getId());
                run(agent.tools(), tools, 0, parameters, new ArrayList<>(), ActionListener.wrap(outputs -> {
                    String answer = outputs.isEmpty() ? "" : String.valueOf(outputs.get(outputs.size() - 1).getDataAsMap().get("response"));
                    conversation.save(question, answer, ActionListener.wrap(interactionId -> {
                        List<ModelTensor> all = new ArrayList<>();
                        all.add(new ModelTensor(MEMORY_ID, Map.of("response", conversation.getId())));
                        all.add(new ModelTensor("parent_interaction_id", Map.of("response", interactionId)));
                        all.addAll(outputs);
                        listener.onResponse(response(all));
                    }, listener::onFailure));
                }, listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    private static MLExecuteTaskResponse response(final List<ModelTensor> outputs) {
        return new MLExecuteTaskResponse(new ModelTensorOutput(List.of(new ModelTensors(outputs))));
    }
}
