/*
 * Turns one raw JSON-RPC text into an MCP schema message by checking which top-level fields are
 * present, instead of binding to a declared type. The tree is read once, and the presence flags
 * choose request, notification or response, in that order. parseId normalizes the id for both
 * requests and responses. Nested params, result and error data become plain Java maps and values
 * through the same ObjectMapper. Input with none of method, result or error is rejected.
 */
package io.obronor.agent.action.mcpserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

/**
 * Custom deserializer for JSON-RPC messages that handles different MCP message types.
 * 
 * This deserializer constructs JSONRPCRequest, JSONRPCNotification and JSONRPCResponse
 * objects with their required fields.
 */
public final class JsonRpcDeserializer {
    
    private JsonRpcDeserializer() {
        // Utility class
    }

    /**
     * Deserializes a JSON string into the appropriate JSONRPCMessage type.
     * 
     * @param objectMapper The ObjectMapper to use for JSON parsing
     * @param json The JSON string to deserialize
     * @return The deserialized JSONRPCMessage (request, notification, or response)
     * @throws JsonProcessingException if the JSON cannot be parsed
     */
    public static McpSchema.JSONRPCMessage deserialize(ObjectMapper objectMapper, String json) 
            throws JsonProcessingException {
        JsonNode root = objectMapper.readTree(json);
        
        // Extract common fields
        String jsonrpc = root.has("jsonrpc") ? root.get("jsonrpc").asText() : "2.0";
        // A missing jsonrpc field falls back to 2.0. The branches below test these flags in order,
        // so a message carrying method together with result is still treated as a request or
        // notification.
        boolean hasMethod = root.has("method");
        boolean hasId = root.has("id");
        boolean hasResult = root.has("result");
        boolean hasError = root.has("error");
        
        // Determine message type based on fields present
        if (hasMethod && hasId) {
            // Request: has method and id
            String method = root.get("method").asText();
            // An explicit null id still counts as present, so {"method":"x","id":null} becomes a
            // request whose id is null.
            Object id = parseId(root.get("id"));
            // Absent params stay null rather than becoming an empty map.
            Map<String, Object> params = root.has("params") 
                ? (Map<String, Object>) objectMapper.convertValue(root.get("params"), Map.class)
                : null;
            
            return new McpSchema.JSONRPCRequest(jsonrpc, method, id, params);
        }
        else if (hasMethod && !hasId) {
            // Notification: has method but no id
            String method = root.get("method").asText();
            Map<String, Object> params = root.has("params")
                ? (Map<String, Object>) objectMapper.convertValue(root.get("params"), Map.class)
                : null;
            
            return new McpSchema.JSONRPCNotification(jsonrpc, method, params);
        }
        else if (hasResult || hasError) {
            // Response: has result or error
            Object id = root.has("id") ? parseId(root.get("id")) : null;
            Object result = root.has("result") 
                ? objectMapper.convertValue(root.get("result"), Object.class) 
                : null;
            McpSchema.JSONRPCResponse.JSONRPCError error = null;
            
            if (hasError) {
                JsonNode errorNode = root.get("error");
                // A missing code defaults to the JSON-RPC internal error code, and a
                // missing message defaults to a fixed text, so the error object is always fully
                // populated.
                int code = errorNode.has("code") ? errorNode.get("code").asInt() : McpSchema.ErrorCodes.INTERNAL_ERROR;
                String message = errorNode.has("message") ? errorNode.get("message").asText() : "Unknown error";
                Object data = errorNode.has("data") 
                    ? objectMapper.convertValue(errorNode.get("data"), Object.class) 
                    : null;
                
                error = new McpSchema.JSONRPCResponse.JSONRPCError(code, message, data);
            }
            
            // result and error are passed through exactly as found, so both may be set or both may
            // be null.
            return new McpSchema.JSONRPCResponse(jsonrpc, id, result, error);
        }
        else {
            // Raised only after parsing has succeeded, so well-formed JSON of an unknown shape
            // surfaces as IllegalArgumentException rather than JsonProcessingException.
            throw new IllegalArgumentException(
                "Cannot determine JSON-RPC message type: must have 'method' (request/notification) " +
                "or 'result'/'error' (response)"
            );
        }
    }
    
    /**
     * Parses the id field which can be a string, number, or null.
     */
    private static Object parseId(JsonNode idNode) {
        if (idNode == null || idNode.isNull()) {
            return null;
        }
        if (idNode.isTextual()) {
            return idNode.asText();
        }
        if (idNode.isNumber()) {
            // The id keeps the narrowest fitting type: 7 gives Integer, 5000000000 gives Long and
            // 1.5 gives Double.
            if (idNode.isInt()) {
                return idNode.asInt();
            }
            if (idNode.isLong()) {
                return idNode.asLong();
            }
            return idNode.asDouble();
        }
        // Booleans, objects and arrays fall back to their JSON text, so true becomes the string
        // "true".
        return idNode.toString();
    }
}
