/*
 * Stand-in for the host: executes the connectors named in the data file. A connector is
 * {"url": .., "method": "POST", "headers": {..}, "request_body": ".."}; ${parameters.<name>} in the
 * URL and body is filled in from the call, and the request is sent over HTTP. It answers the
 * response body as {"response": <body>}.
 */
package io.skylite.node;

import io.skylite.core.action.ActionRequest;
import io.skylite.ml.common.output.model.ModelTensor;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.output.model.ModelTensors;
import io.skylite.ml.common.transport.MLTaskResponse;
import io.skylite.ml.common.transport.connector.MLExecuteConnectorAction;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

final class Connectors {
    private final Node node;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    Connectors(Node node) {
        this.node = node;
    }

    MLTaskResponse execute(ActionRequest request) throws Exception {
        MLExecuteConnectorAction.Request execute = (MLExecuteConnectorAction.Request) request;
        Map<String, Object> connector = node.connectors.get(execute.connectorId());
        if (connector == null) {
            throw new IllegalArgumentException("connector [" + execute.connectorId() + "] not found");
        }
        Map<String, String> parameters = execute.input().parameters();
        Object body = connector.get("request_body");
        HttpRequest.Builder call = HttpRequest.newBuilder(URI.create(fill(String.valueOf(connector.get("url")), parameters)))
            .timeout(Duration.ofSeconds(30))
            .method(String.valueOf(connector.getOrDefault("method", "POST")),
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(fill(String.valueOf(body), parameters)));
        if (connector.get("headers") instanceof Map<?, ?> headers) {
            headers.forEach((name, value) -> call.header(String.valueOf(name), String.valueOf(value)));
        }
        HttpResponse<String> response = http.send(call.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new IllegalStateException("connector [" + execute.connectorId() + "] answered " + response.statusCode() + ": " + response.body());
        }
        ModelTensor tensor = new ModelTensor("response", Map.of("response", response.body()));
        return new MLTaskResponse(new ModelTensorOutput(List.of(new ModelTensors(List.of(tensor)))));
    }

    private static String fill(String template, Map<String, String> parameters) {
        String out = template;
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            out = out.replace("${parameters." + parameter.getKey() + "}", parameter.getValue());
        }
        return out;
    }
}
