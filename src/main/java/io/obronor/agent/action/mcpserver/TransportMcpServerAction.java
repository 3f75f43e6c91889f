/*
 * Parses the request body into a JSON-RPC message and dispatches it by kind to the handler the
 * server holder keeps. Requests go to handleRequest and the serialized response becomes the body;
 * notifications go to handleNotification and get an empty body once it completes. Parse problems
 * never reach the handler: they are answered as successful responses carrying a JSON-RPC error
 * object, while handler failures go to onFailure.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpServerAction;
import io.obronor.agent.transport.mcpserver.requests.server.MLMcpServerRequest;
import io.obronor.agent.transport.mcpserver.responses.MLMcpServerResponse;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.spec.McpSchema;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Hands one JSON-RPC message to the MCP server. A request is answered with the server's response;
 * a notification, or a response sent to the server, gets no answer; text that is not JSON, or JSON
 * that is no JSON-RPC message, is answered with a JSON-RPC error.
 */
public class TransportMcpServerAction extends HandledTransportAction<MLMcpServerRequest, MLMcpServerResponse> {
    private static final ObjectMapper MAPPER = PrivilegedObjectMapper.create();

    /** The holder is asked for so the server is built before the first message reaches it. */
    @Inject
    public TransportMcpServerAction(final TransportService transportService, final ActionFilters actionFilters,
                                    final McpStatelessServerHolder mcpStatelessServerHolder) {
        super(MLMcpServerAction.NAME, transportService, actionFilters);
    }

    @Override
    protected void doExecute(final Task task, final MLMcpServerRequest request, final ActionListener<MLMcpServerResponse> listener) {
        McpSchema.JSONRPCMessage message;
        try {
            // The two exception types map to distinct JSON-RPC codes: a JsonProcessingException to
            // PARSE_ERROR with its original message, an IllegalArgumentException to
            // INVALID_REQUEST.
            message = JsonRpcDeserializer.deserialize(MAPPER, request.getRequestBody());
        } catch (JsonProcessingException e) {
            listener.onResponse(error(McpSchema.ErrorCodes.PARSE_ERROR, "Parse error: " + e.getOriginalMessage()));
            return;
        } catch (IllegalArgumentException e) {
            listener.onResponse(error(McpSchema.ErrorCodes.INVALID_REQUEST, e.getMessage()));
            return;
        }
        if (message instanceof McpSchema.JSONRPCRequest call) {
            // getHandler throws IllegalStateException here if the server has been shut down;
            // otherwise the listener is called from the subscriber once the handler emits its
            // response.
            McpStatelessServerHolder.getHandler().handleRequest(McpTransportContext.EMPTY, call).subscribe(response -> {
                try {
                    listener.onResponse(new MLMcpServerResponse(MAPPER.writeValueAsString(response)));
                } catch (JsonProcessingException e) {
                    listener.onFailure(e);
                }
            }, e -> listener.onFailure(e instanceof Exception exception ? exception : new RuntimeException(e)));
        } else if (message instanceof McpSchema.JSONRPCNotification notification) {
            // The notification Mono emits no value, so no value consumer is given and the
            // completion callback is what answers, with a null body.
            McpStatelessServerHolder.getHandler().handleNotification(McpTransportContext.EMPTY, notification).subscribe(null,
                e -> listener.onFailure(e instanceof Exception exception ? exception : new RuntimeException(e)),
                () -> listener.onResponse(new MLMcpServerResponse(null)));
        } else {
            listener.onResponse(new MLMcpServerResponse(null));
        }
    }

    /**
     * The id is null because the message could not be read far enough to learn it, which is how
     * JSON-RPC marks such errors; a serialization failure is rethrown as IllegalStateException
     * rather than answered.
     */
    private static MLMcpServerResponse error(final int code, final String message) {
        try {
            return new MLMcpServerResponse(MAPPER.writeValueAsString(new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, null, null,
                new McpSchema.JSONRPCResponse.JSONRPCError(code, message, null))));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
