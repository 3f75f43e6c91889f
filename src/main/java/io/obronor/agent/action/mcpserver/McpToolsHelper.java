/*
 * Reads, writes and deletes MCP tool definitions in the tools index, answering those index calls
 * through listeners, and builds the specification a server serves for one tool from the factory
 * registered for its type. The register, update and remove actions search through it before
 * storing or deleting, and the on-nodes register action calls createToolSpecification. A
 * specification's handler makes a new tool instance for each call and blocks that call's thread
 * until the tool answers or the timeout passes.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.rest.mcpserver.ToolFactoryWrapper;
import io.obronor.agent.runners.MLAgentExecutor;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.common.Strings;
import io.skylite.core.index.query.QueryBuilders;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.engine.tools.Tool;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the registered MCP tools in their system index and turns a registered tool into what the
 * MCP server serves: a tool made by its type's factory, described by its schema, answering a call
 * with the text the tool produced.
 */
public class McpToolsHelper {
    /** The most registered tools read back. */
    private static final int MAX_TOOLS = 10000;
    /** How long a tool call may take before the MCP client is told it failed. */
    private static final long CALL_TIMEOUT_SECONDS = 120;

    private final Client client;
    private final ToolFactoryWrapper toolFactoryWrapper;

    public McpToolsHelper(final Client client, final ToolFactoryWrapper toolFactoryWrapper) {
        this.client = client;
        this.toolFactoryWrapper = toolFactoryWrapper;
    }

    /** Every registered tool, as stored. */
    public void searchRegisteredTools(final ActionListener<List<McpToolRegisterInput>> listener) {
        // Hits are capped at MAX_TOOLS, so tools past that count are left out; lenient options, as
        // in the agent search, make a missing tools index answer an empty list instead of an
        // error.
        SearchRequest search = new SearchRequest(CommonValue.MCP_TOOLS_INDEX).indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(new SearchSourceBuilder().size(MAX_TOOLS).query(QueryBuilders.matchAllQuery()));
        client.search(search, ActionListener.wrap(response -> {
            List<McpToolRegisterInput> tools = new ArrayList<>();
            for (SearchHit hit : response.getHits().getHits()) {
                tools.add(McpToolRegisterInput.parse(hit.getSourceAsMap(), true));
            }
            listener.onResponse(tools);
        }, listener::onFailure));
    }

    /** Stores each tool under its name, replacing what was stored there. */
    public void storeTools(final List<McpToolRegisterInput> tools, final ActionListener<Boolean> listener) {
        // The counter starts at the number of tools and done lowers it once per successful index
        // call, so the listener hears true only at the last one, in any completion order; three
        // tools count 3, 2, 1, 0.
        AtomicInteger left = new AtomicInteger(tools.size());
        for (McpToolRegisterInput tool : tools) {
            // Copied so the timestamp goes into a new map, not into the one toMap returned.
            Map<String, Object> source = new HashMap<>(tool.toMap());
            source.put("last_updated_time", Instant.now().toString());
            client.index(new IndexRequest(CommonValue.MCP_TOOLS_INDEX).id(tool.name()).source(source),
                ActionListener.wrap(indexed -> done(left, listener), listener::onFailure));
        }
    }

    public void deleteTools(final List<String> names, final ActionListener<Boolean> listener) {
        // Counts down as storeTools does, answering true after the last delete succeeds.
        AtomicInteger left = new AtomicInteger(names.size());
        for (String name : names) {
            client.delete(new DeleteRequest(CommonValue.MCP_TOOLS_INDEX, name), ActionListener.wrap(deleted -> done(left, listener),
                listener::onFailure));
        }
    }

    private static void done(final AtomicInteger left, final ActionListener<Boolean> listener) {
        if (left.decrementAndGet() == 0) {
            listener.onResponse(true);
        }
    }

    /** The tool as the MCP server serves it; a type no factory makes is refused. */
    public McpStatelessServerFeatures.SyncToolSpecification createToolSpecification(final McpToolRegisterInput input) {
        // A type without a factory throws before anything is built, which the on-nodes action
        // relies on to leave its server unchanged.
        Tool.Factory<?> factory = toolFactoryWrapper.getToolFactoriesMap().get(input.type());
        if (factory == null) {
            throw new IllegalArgumentException("Unrecognized tool type [" + input.type() + "]");
        }
        // Given attributes replace the factory defaults as a whole rather than being merged; only
        // an input_schema entry that is a map becomes the schema, otherwise an empty object schema
        // is used.
        Map<String, Object> attributes = input.attributes() != null ? input.attributes() : factory.getDefaultAttributes();
        McpSchema.JsonSchema schema = attributes.get("input_schema") instanceof Map<?, ?> given
            ? McpJsonMapper.getDefault().convertValue(given, McpSchema.JsonSchema.class)
            : new McpSchema.JsonSchema("object", Map.of(), List.of(), null, null, null);
        McpSchema.Tool tool = McpSchema.Tool.builder().name(input.name())
            .description(input.description() != null ? input.description() : factory.getDefaultDescription())
            .inputSchema(schema).build();
        Map<String, Object> parameters = input.parameters() == null ? Map.of() : input.parameters();
        return new McpStatelessServerFeatures.SyncToolSpecification(tool, (context, call) -> call(factory, input, parameters, call.arguments()));
    }

    /** Runs a fresh tool with its fixed parameters and the call's arguments, all as text, once the tool accepts them. */
    private static McpSchema.CallToolResult call(final Tool.Factory<?> factory, final McpToolRegisterInput input,
                                                 final Map<String, Object> parameters, final Map<String, Object> arguments) {
        // Parameters go in first and arguments after, so an argument wins on a shared key:
        // parameters {index: logs} with arguments {index: metrics, q: x} give {index: metrics, q:
        // x}.
        Map<String, String> run = new HashMap<>();
        parameters.forEach((key, value) -> run.put(key, text(value)));
        if (arguments != null) {
            arguments.forEach((key, value) -> run.put(key, text(value)));
        }
        CompletableFuture<Object> answer = new CompletableFuture<>();
        try {
            // The factory gets only a copy of the fixed parameters; call arguments reach the tool
            // through validate and run.
            Tool tool = factory.create(new HashMap<>(parameters));
            if (!tool.validate(run)) {
                return new McpSchema.CallToolResult(MLAgentExecutor.invalidParameters(input.name(), input.type()), true);
            }
            tool.run(run, ActionListener.wrap(answer::complete, answer::completeExceptionally));
            // The future turns the tool's listener into a blocking wait of up to
            // CALL_TIMEOUT_SECONDS; a timeout lands in the generic catch as an error result.
            return new McpSchema.CallToolResult(text(answer.get(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)), false);
        } catch (ExecutionException e) {
            // The future wraps a tool failure, so its cause's message is what the MCP client sees.
            return new McpSchema.CallToolResult(String.valueOf(e.getCause().getMessage()), true);
        } catch (Exception e) {
            return new McpSchema.CallToolResult(String.valueOf(e.getMessage()), true);
        }
    }

    private static String text(final Object value) {
        return value instanceof String s ? s : Strings.toJson(value);
    }
}
