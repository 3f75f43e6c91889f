package io.obronor.agent.transport.mcpserver.requests.list;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/**
 * Request to list the tools currently available to an MCP client.
 */
public class MLMcpToolsListRequest extends ActionRequest {

    /**
     * Deserialize from {@link StreamInput}. The request carries no fields.
     * @param in stream input
     * @throws IOException if reading fails
     */
    public MLMcpToolsListRequest(StreamInput in) throws IOException {
        // The request has no fields of its own, so only the base request state is read.
        super(in);
    }

    /** No-arg constructor. */
    public MLMcpToolsListRequest() {}

    /**
     * Null means no validation errors, since there is nothing to check.
     */
    public ActionRequestValidationException validate() {
        return null;
    }
}
