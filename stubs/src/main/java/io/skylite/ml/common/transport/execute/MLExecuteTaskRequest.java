/* Stand-in for the host's ML library: a request to execute an ML function, such as an agent. */
package io.skylite.ml.common.transport.execute;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.input.execute.agent.AgentMLInput;

public class MLExecuteTaskRequest extends ActionRequest {
    private final FunctionName functionName;
    private final AgentMLInput input;

    public MLExecuteTaskRequest(FunctionName functionName, AgentMLInput input) {
        this.functionName = functionName;
        this.input = input;
    }

    /** The stand-in node passes requests as objects; none is ever read from the wire. */
    public MLExecuteTaskRequest(StreamInput in) {
        throw new UnsupportedOperationException("requests are not read from the wire on the stand-in node");
    }

    /** The request as this class; on one node it already is one. */
    public static MLExecuteTaskRequest fromActionRequest(ActionRequest request) {
        if (request instanceof MLExecuteTaskRequest execute) {
            return execute;
        }
        throw new IllegalArgumentException("not an execute request: " + request.getClass().getName());
    }

    public FunctionName getFunctionName() {
        return functionName;
    }

    public AgentMLInput getInput() {
        return input;
    }
}
