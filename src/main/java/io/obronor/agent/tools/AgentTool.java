/*
 * Wraps another agent so an agent can call it as a tool. The Factory singleton gets a client from
 * init, and create builds each tool with that client and the agent id read from the tool's params.
 * run sends the call's parameters to that agent through the agent execute action and reduces the
 * answer to a single string. Name and description start as the type and the default description,
 * and the setters can replace them.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import io.skylite.ml.common.input.execute.agent.AgentMLInput;
import io.skylite.ml.common.output.model.ModelTensor;
import io.skylite.ml.common.transport.agent.MLAgentExecuteAction;
import io.skylite.ml.common.transport.execute.MLExecuteTaskRequest;

import java.util.List;
import java.util.Map;

/**
 * Runs another registered agent with the call's parameters and answers that agent's final
 * output, the output of its last tool.
 */
@ToolAnnotation(AgentTool.TYPE)
public class AgentTool implements Tool {

    public static final String TYPE = "AgentTool";
    public static final String AGENT_ID_FIELD = "agent_id";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to hand a task to another agent: it runs the "
        + "configured agent with the parameters given and returns that agent's answer.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final String agentId;

    AgentTool(final Client client, final String agentId) {
        this.client = client;
        this.agentId = agentId;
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
        // Only a non-empty map passes, because these parameters are the whole input of the called
        // agent.
        return parameters != null && !parameters.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // The agent id is fixed when the tool is created, so every call runs the same agent.
        MLExecuteTaskRequest request = new MLExecuteTaskRequest(FunctionName.AGENT, new AgentMLInput(agentId, parameters));
        client.execute(MLAgentExecuteAction.INSTANCE, request, ActionListener.wrap(response -> {
            // Only the first model output is read. An empty tensor list answers an empty string;
            // otherwise the last tensor's "response" entry is turned into text by String.valueOf,
            // so a missing entry gives the text "null".
            List<ModelTensor> outputs = response.getOutput().getMlModelOutputs().get(0).getMlModelTensors();
            listener.onResponse((T) (outputs.isEmpty() ? "" : String.valueOf(outputs.get(outputs.size() - 1).getDataAsMap().get("response"))));
        }, listener::onFailure));
    }

    public static class Factory implements Tool.Factory<AgentTool> {
        private Client client;
        /**
         * One factory is shared by every caller; it stays null until getInstance first runs.
         */
        private static Factory INSTANCE;

        /**
         * Returns the shared factory, creating it under the class lock on first use; the second
         * null check inside the lock keeps two racing first callers from each making one.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (AgentTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Must run before create, since tools take whatever client the factory holds, and that is
         * null until init sets it.
         */
        public void init(final Client client) {
            this.client = client;
        }

        @Override
        public AgentTool create(final Map<String, Object> params) {
            // The agent id comes from the tool's params under agent_id.
            return new AgentTool(client, VectorDBTool.str(params, AGENT_ID_FIELD));
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
