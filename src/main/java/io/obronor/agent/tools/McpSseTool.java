/*
 * Calls a tool on a remote MCP server over an SSE transport. create fixes the server URL, the SSE
 * endpoint (default "/sse") and an optional default tool name from the params. run picks the tool
 * name from the call or that default and parses 'arguments' as a JSON object. Then, on a new
 * virtual thread, it opens a client, initializes it, calls the tool and closes the client. After
 * parsing, every outcome, server errors included, reaches the listener as response text; only
 * unparsable arguments fail it.
 */
package io.obronor.agent.tools;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;
import io.skylite.common.action.ActionListener;
import io.skylite.core.common.Strings;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.time.Duration;
import java.util.Map;

/**
 * Calls a tool on a remote MCP server over SSE and answers the text the tool returned. The call
 * blocks on the network, so it runs on a thread of its own.
 */
@ToolAnnotation(McpSseTool.TYPE)
public class McpSseTool implements Tool {

    public static final String TYPE = "McpSseTool";
    public static final String SERVER_URL_FIELD = "server_url";
    public static final String SSE_ENDPOINT_FIELD = "sse_endpoint";
    public static final String TOOL_NAME_PARAM = "tool_name";
    public static final String ARGUMENTS_PARAM = "arguments";
    static final String DEFAULT_SSE_ENDPOINT = "/sse";
    /**
     * Bounds each request to the server once the handshake is done.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(30);
    /** How long a server has to answer the handshake; one that cannot be reached never does. */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    private static final String DEFAULT_DESCRIPTION = "Use this tool to call a tool of a remote MCP server: give "
        + "'tool_name' and its 'arguments' as a JSON object. It returns the text that tool answered.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final String serverUrl;
    private final String sseEndpoint;
    private final String toolName;

    McpSseTool(final String serverUrl, final String sseEndpoint, final String toolName) {
        this.serverUrl = serverUrl;
        this.sseEndpoint = sseEndpoint;
        this.toolName = toolName;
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
        // A tool name must come from the tool's creation or from the call.
        return parameters != null && (toolName != null || parameters.get(TOOL_NAME_PARAM) != null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // The call's tool_name wins; with "search" configured and "fetch" passed, "fetch" is
        // called.
        String tool = parameters.getOrDefault(TOOL_NAME_PARAM, toolName);
        String arguments = parameters.get(ARGUMENTS_PARAM);
        Map<String, Object> args;
        try {
            // Missing or blank arguments become an empty map; otherwise the JSON text is parsed
            // into a map of arguments.
            args = arguments == null || arguments.isBlank() ? Map.of() : Strings.fromJson(arguments, Map.class);
        } catch (IllegalArgumentException e) {
            listener.onFailure(new IllegalArgumentException("[" + ARGUMENTS_PARAM + "] must be a JSON object: " + e.getMessage()));
            // Returning here keeps a failed parse from also starting the thread and answering
            // twice.
            return;
        }
        // The blocking MCP calls run on a virtual thread, so the calling thread returns at once
        // and the answer arrives later through the listener.
        Thread.ofVirtual().start(() -> {
            String answer;
            // Each call opens its own client and closes it when the block ends, so no connection
            // is kept between calls.
            try (McpSyncClient mcp = McpClient.sync(HttpClientSseClientTransport.builder(serverUrl).sseEndpoint(sseEndpoint).build())
                .requestTimeout(TIMEOUT).initializationTimeout(CONNECT_TIMEOUT).build()) {
                // The handshake has to finish before callTool, and it is limited by
                // CONNECT_TIMEOUT.
                mcp.initialize();
                McpSchema.CallToolResult result = mcp.callTool(new McpSchema.CallToolRequest(tool, args));
                StringBuilder text = new StringBuilder();
                // Only text contents are kept, joined with no separator; any other kind of content
                // is dropped.
                for (McpSchema.Content content : result.content()) {
                    if (content instanceof McpSchema.TextContent textContent) {
                        text.append(textContent.text());
                    }
                }
                // isError may be null, and Boolean.TRUE.equals treats null as success.
                answer = Boolean.TRUE.equals(result.isError()) ? "The MCP tool [" + tool + "] failed: " + text : text.toString();
            } catch (Exception e) {
                // Any exception, including a timeout or a failed connection, becomes answer text
                // rather than a failure.
                answer = "Could not call [" + tool + "] on the MCP server at [" + serverUrl + "]: " + e.getMessage();
            }
            // Exactly one response is sent per call that gets past parsing.
            listener.onResponse((T) answer);
        });
    }

    public static class Factory implements Tool.Factory<McpSseTool> {
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (McpSseTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * The factory holds no state, so there is nothing to set.
         */
        public void init() {
        }

        @Override
        public McpSseTool create(final Map<String, Object> params) {
            // A null endpoint falls back to DEFAULT_SSE_ENDPOINT; server URL and tool name are
            // taken from the params as given.
            String endpoint = VectorDBTool.str(params, SSE_ENDPOINT_FIELD);
            return new McpSseTool(VectorDBTool.str(params, SERVER_URL_FIELD), endpoint == null ? DEFAULT_SSE_ENDPOINT : endpoint,
                VectorDBTool.str(params, TOOL_NAME_PARAM));
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
