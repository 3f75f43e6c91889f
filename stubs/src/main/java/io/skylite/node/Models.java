/*
 * Stand-in for the host: the models named in the data file. A "text" model answers
 * {"response": <the prompt it was sent>}, an echo; an "embedding" model turns text or an image URI
 * into a deterministic vector (its words hashed into "dimension" buckets, normalised).
 */
package io.skylite.node;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.Strings;
import io.skylite.ml.common.output.model.ModelTensor;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.output.model.ModelTensors;
import io.skylite.ml.common.transport.MLTaskResponse;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Models {
    private static final int DEFAULT_DIMENSION = 16;

    private final Node node;

    Models(Node node) {
        this.node = node;
    }

    private Map<String, Object> model(String id) {
        Map<String, Object> model = node.models.get(id);
        if (model == null) {
            throw new IllegalArgumentException("model [" + id + "] not found");
        }
        return model;
    }

    MLTaskResponse predict(ActionRequest request) {
        MLPredictionTaskRequest prediction = (MLPredictionTaskRequest) request;
        Map<String, Object> model = model(prediction.getModelId());
        Map<String, String> parameters = prediction.getMlInput().inputDataset().parameters();
        String prompt = parameters.containsKey("prompt") ? parameters.get("prompt") : Strings.toJson(parameters);
        ModelTensor tensor = "embedding".equals(model.get("type"))
            ? new ModelTensor("sentence_embedding", Map.of("embedding", embed(prediction.getModelId(), prompt)))
            : new ModelTensor("response", Map.of("response", prompt));
        return new MLTaskResponse(new ModelTensorOutput(List.of(new ModelTensors(List.of(tensor)))));
    }

    /** The embedding of text by the named embedding model. */
    List<Double> embed(String modelId, String text) {
        Map<String, Object> model = model(modelId);
        if (!"embedding".equals(model.get("type"))) {
            throw new IllegalArgumentException("model [" + modelId + "] is not an embedding model");
        }
        return embed(text, model.get("dimension") instanceof Number n ? n.intValue() : DEFAULT_DIMENSION);
    }

    /** Words hashed into buckets, normalised to unit length. */
    public static List<Double> embed(String text, int dimension) {
        double[] buckets = new double[dimension];
        for (String word : Fields.words(text)) {
            buckets[Math.floorMod(word.hashCode(), dimension)] += 1;
        }
        double norm = Math.sqrt(java.util.Arrays.stream(buckets).map(b -> b * b).sum());
        List<Double> vector = new ArrayList<>();
        for (double b : buckets) {
            vector.add(norm == 0 ? 0 : b / norm);
        }
        return vector;
    }

    /** Cosine similarity mapped to (0, 1]; 0 when either vector is empty or the sizes differ. */
    static double score(List<?> a, List<?> b) {
        if (a.size() != b.size() || a.isEmpty()) {
            return 0;
        }
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.size(); i++) {
            double x = ((Number) a.get(i)).doubleValue();
            double y = ((Number) b.get(i)).doubleValue();
            dot += x * y;
            na += x * x;
            nb += y * y;
        }
        return na == 0 || nb == 0 ? 0 : (1 + dot / Math.sqrt(na * nb)) / 2;
    }
}
