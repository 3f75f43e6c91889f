package io.obronor.agent.tools;

/**
 * The prompts QueryPlanningTool sends its model: a system prompt that asks for one search body
 * as JSON and names the fallback, and a user prompt carrying the question, the index mapping
 * and, when there is one, a sample document.
 */
final class QueryPlanningPromptTemplate {

    private QueryPlanningPromptTemplate() {}

    static String buildSystemPrompt(final String fallbackJson) {
        return "You write search queries. Answer with exactly one search request body as a JSON object"
            + " (with a \"query\" and, where the question needs them, \"size\", \"sort\" or \"aggs\"),"
            + " and nothing else: no explanation and no code fences. Use only fields that the mapping"
            + " names. If the question cannot be answered from the mapping, answer with this fallback"
            + " body as it is:\n" + fallbackJson;
    }

    static String buildUserPrompt(final String question, final String mappingJson, final String sampleDocJsonOrNull) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Question: ").append(question).append("\n\n");
        prompt.append("Index mapping:\n").append(mappingJson).append('\n');
        // The sample shows what the values look like; it is left out when there is none.
        if (sampleDocJsonOrNull != null) {
            prompt.append("\nSample document:\n").append(sampleDocJsonOrNull).append('\n');
        }
        prompt.append("\nSearch request body:");
        return prompt.toString();
    }
}
