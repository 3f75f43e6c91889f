/*
 * Tests the agent execute transport action on an in-process node with no preloaded data. The
 * constructor sets up the conversation memory factory, five tool factories and the agent executor,
 * then builds the action through an Injector. It registers that action on the client, so AgentTool
 * can start other agents through the client. Each test stores agents by indexing their JSON into
 * the agent index, runs them with execute, and reads the outputs by name in the order they were
 * produced.
 */
package io.obronor.agent.action.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.agent.runners.MLAgentExecutor;
import io.obronor.agent.tools.AgentTool;
import io.obronor.agent.tools.CheckAnalysisTool;
import io.obronor.agent.tools.ReadFromScratchPadTool;
import io.obronor.agent.tools.ReportTool;
import io.obronor.agent.tools.WriteToScratchPadTool;
import io.obronor.ml.common.conversation.ConversationMetaIndex;
import io.obronor.ml.common.engine.memory.ConversationIndexMemory;
import io.obronor.ml.common.engine.memory.MLMemoryManager;
import io.obronor.ml.common.engine.systemindices.MLIndicesHandler;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.metadata.MetadataClientFactory;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.Strings;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.settings.Settings;
import io.skylite.core.transport.TransportService;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.engine.memory.Memory;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.input.execute.agent.AgentMLInput;
import io.skylite.ml.common.output.model.ModelTensor;
import io.skylite.ml.common.transport.agent.MLAgentExecuteAction;
import io.skylite.ml.common.transport.execute.MLExecuteTaskRequest;
import io.skylite.ml.common.transport.execute.MLExecuteTaskResponse;
import io.skylite.node.Injector;
import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** Agent execution through TransportMLAgentExecuteAction on the stand-in node. */
class AgentExecuteTest {
    /**
     * One client serves every part, so agents, conversations and scratch data written through it
     * are seen by the executor and the tools.
     */
    private final NodeClient client = new NodeClient(Node.of(Map.of()));
    private final TransportMLAgentExecuteAction action;

    AgentExecuteTest() {
        ClusterService cluster = new ClusterService(Settings.EMPTY);
        // The manager gets no conversation store here, so conversations go to the meta and message
        // indices, which the tests later search.
        ConversationIndexMemory.Factory memory = new ConversationIndexMemory.Factory();
        memory.init(client, new MLIndicesHandler(cluster, client), new MLMemoryManager(client, cluster, new ConversationMetaIndex(client, cluster)));
        // The factories are singletons; each must be initialised before the executor creates tools
        // from it.
        CheckAnalysisTool.Factory.getInstance().init();
        ReportTool.Factory.getInstance().init();
        WriteToScratchPadTool.Factory.getInstance().init();
        ReadFromScratchPadTool.Factory.getInstance().init();
        // AgentTool gets the client so it can run another agent through the action registered
        // below.
        AgentTool.Factory.getInstance().init(client);
        Map<String, Tool.Factory<?>> tools = Map.of("CheckAnalysisTool", CheckAnalysisTool.Factory.getInstance(),
            "ReportTool", ReportTool.Factory.getInstance(), "AgentTool", AgentTool.Factory.getInstance(),
            "WriteToScratchPadTool", WriteToScratchPadTool.Factory.getInstance(),
            "ReadFromScratchPadTool", ReadFromScratchPadTool.Factory.getInstance());
        // Tools are looked up by the type names used as map keys, so a type missing from the map
        // fails as in the last test. Runnable::run makes the SDK client do its work on the calling
        // thread. The memory key matches the type agents name in their memory block.
        MLAgentExecutor executor = new MLAgentExecutor(client, MetadataClientFactory.createSdkClient(client, NamedXContentRegistry.EMPTY,
            Map.of(), Runnable::run), Settings.EMPTY, cluster, NamedXContentRegistry.EMPTY, tools,
            Map.<String, Memory.Factory>of("conversation_index", memory), false);
        action = new Injector(List.of(client, new TransportService(), new ActionFilters(), executor)).get(TransportMLAgentExecuteAction.class);
        // Without this registration, calls AgentTool makes through the client for
        // MLAgentExecuteAction would reach no action.
        client.register(MLAgentExecuteAction.INSTANCE, action::execute);
    }

    private String agent(String json) {
        // The id is captured inside the callback, so reading it right after index relies on the
        // client answering before index returns.
        String[] id = new String[1];
        client.index(new IndexRequest(CommonValue.ML_AGENT_INDEX).source(Strings.fromJson(json, Map.class)),
            ActionListener.wrap(response -> id[0] = response.getId(), e -> { }));
        // If indexing failed, the empty error handler leaves this null.
        return id[0];
    }

    /** The outputs by name. */
    private Map<String, String> execute(String agentId, Map<String, String> parameters) {
        CompletableFuture<MLExecuteTaskResponse> answer = new CompletableFuture<>();
        // join rethrows a failure wrapped in a CompletionException, which is why tests read the
        // message or the cause.
        action.execute(new MLExecuteTaskRequest(FunctionName.AGENT, new AgentMLInput(agentId, parameters)),
            ActionListener.wrap(answer::complete, answer::completeExceptionally));
        Map<String, String> outputs = new LinkedHashMap<>();
        for (ModelTensor tensor : answer.join().getOutput().getMlModelOutputs().get(0).getMlModelTensors()) {
            // Each tensor's response is turned into text under the tensor's name. A tool is named
            // by its name field or else its type, and conversational runs also add memory_id.
            outputs.put(tensor.name(), String.valueOf(tensor.getDataAsMap().get("response")));
        }
        return outputs;
    }

    @Test
    void aFlowRunsItsToolsInOrderEachSeeingTheOutputsBefore() {
        String id = agent("{\"name\":\"checked report\",\"type\":\"flow\",\"tools\":["
            + "{\"type\":\"CheckAnalysisTool\",\"name\":\"check\",\"parameters\":{\"language\":\"sql\"}},"
            + "{\"type\":\"ReportTool\",\"parameters\":{\"title\":\"${parameters.check.output}\"}}]}");
        Map<String, String> outputs = execute(id, Map.of("code", "select a from orders", "tables", "orders"));
        // The first tool has the explicit name check and the second falls back to its type,
        // ReportTool, in run order.
        assertEquals(List.of("check", "ReportTool"), List.copyOf(outputs.keySet()));
        assertTrue(outputs.get("check").startsWith("Cleared:"), outputs.get("check"));
        assertTrue(outputs.get("ReportTool").contains("# Cleared: every statement reads"), outputs.get("ReportTool"));
    }

    @Test
    void aConversationalFlowContinuesTheConversationItIsGiven() {
        String id = agent("{\"name\":\"scribe\",\"type\":\"conversational_flow\",\"memory\":{\"type\":\"conversation_index\"},"
            + "\"tools\":[{\"type\":\"ReportTool\",\"parameters\":{\"title\":\"${parameters.question}\","
            + "\"prepared_for\":\"${parameters.chat_history}\"}}]}");
        Map<String, String> first = execute(id, Map.of("question", "first question"));
        // The first run has no earlier exchanges, so the report's prepared_for value is "not
        // stated".
        assertTrue(first.get("ReportTool").contains("Prepared for: not stated"));

        // Passing back the memory_id from the first run continues the same conversation instead of
        // starting a new one.
        Map<String, String> second = execute(id, Map.of("question", "second question", "memory_id", first.get("memory_id")));
        assertEquals(first.get("memory_id"), second.get("memory_id"));
        // The history gives the earlier question after "Human:" and the earlier answer after
        // "AI:".
        assertTrue(second.get("ReportTool").contains("Prepared for: Human: first question\nAI: **"), second.get("ReportTool"));
        assertTrue(second.get("ReportTool").contains("# second question"));

        // An unknown memory_id reaches the existence check and fails with its 404 message.
        assertTrue(assertThrows(Exception.class, () -> execute(id, Map.of("question", "q", "memory_id", "nope")))
            .getMessage().contains("Memory [nope] not found"));
    }

    @Test
    void notesWrittenInARunAreReadBackLaterInThatRunOnly() {
        String id = agent("{\"name\":\"notes\",\"type\":\"flow\",\"tools\":["
            + "{\"type\":\"WriteToScratchPadTool\",\"name\":\"first\",\"parameters\":{\"notes\":\"the harbour is closed\"}},"
            + "{\"type\":\"WriteToScratchPadTool\",\"name\":\"second\",\"parameters\":{\"notes\":\"${parameters.extra}\"}},"
            + "{\"type\":\"ReadFromScratchPadTool\"}]}");
        // Both notes come back in write order; the second was resolved from the extra run
        // parameter.
        assertEquals("Notes on the scratch pad:\nthe harbour is closed\nferries run at noon\n",
            execute(id, Map.of("extra", "ferries run at noon")).get("ReadFromScratchPadTool"));
        String reader = agent("{\"name\":\"reader\",\"type\":\"flow\",\"tools\":[{\"type\":\"ReadFromScratchPadTool\"}]}");
        // A separate run starts with an empty pad, so notes do not carry over between runs.
        assertTrue(execute(reader, Map.of()).get("ReadFromScratchPadTool").startsWith("The scratch pad is empty"));
    }

    @Test
    void agentToolRunsARegisteredAgent() {
        String inner = agent("{\"name\":\"checker\",\"type\":\"flow\",\"tools\":[{\"type\":\"CheckAnalysisTool\"}]}");
        String outer = agent("{\"name\":\"delegate\",\"type\":\"flow\",\"tools\":[{\"type\":\"AgentTool\",\"parameters\":"
            + "{\"agent_id\":\"" + inner + "\"}}]}");
        // The inner agent's refusal of the drop statement comes back as the AgentTool output.
        assertTrue(execute(outer, Map.of("code", "drop table orders", "tables", "orders")).get("AgentTool")
            .startsWith("Refused. This will not be run."));
    }

    @Test
    void aToolRefusingItsParametersEndsTheRunNamingIt() {
        String chat = agent("{\"name\":\"chat\",\"type\":\"conversational_flow\",\"tools\":[{\"type\":\"ReportTool\","
            + "\"parameters\":{\"title\":\"t\"}}]}");
        String id = agent("{\"name\":\"unchecked\",\"type\":\"flow\",\"tools\":[{\"type\":\"ReportTool\",\"name\":\"report\"},"
            + "{\"type\":\"AgentTool\",\"parameters\":{\"agent_id\":\"" + chat + "\",\"question\":\"q\"}}]}");
        // The report tool named report has no title, so the run stops there. Its message is on the
        // cause because join wraps the failure.
        assertEquals("Invalid parameters for tool [report] of type [ReportTool]",
            assertThrows(Exception.class, () -> execute(id, Map.of())).getCause().getMessage());
        // The chat after it never ran, so no conversation was kept.
        CompletableFuture<SearchResponse> kept = new CompletableFuture<>();
        // The wildcard lets the search answer with no hits even if the meta index was never
        // created; zero hits shows the chat agent never started a conversation.
        client.search(new SearchRequest(ConversationMetaIndex.META_INDEX + "*"), ActionListener.wrap(kept::complete, kept::completeExceptionally));
        assertEquals(0, kept.join().getHits().getTotalHits().value());
    }

    @Test
    void anUnknownAgentOrToolTypeFailsNamingIt() {
        // An agent id with no stored document fails before any tool is looked up.
        assertTrue(assertThrows(Exception.class, () -> execute("missing", Map.of())).getMessage().contains("Agent [missing] not found"));
        String id = agent("{\"name\":\"broken\",\"type\":\"flow\",\"tools\":[{\"type\":\"NoSuchTool\"}]}");
        // A tool type missing from the executor's map fails the run with a message naming that
        // type.
        assertTrue(assertThrows(Exception.class, () -> execute(id, Map.of())).getMessage()
            .contains("uses tool type [NoSuchTool], which no one registered"));
    }
}
