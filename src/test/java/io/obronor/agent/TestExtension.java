/*
 * An extension for the HTTP tests that adds one tool factory and a conversation store held in
 * memory. Every getConversationStore call returns a new anonymous store, but all of them read and
 * write the one static CONVERSATIONS map. NodeHttpTest reads that map directly to confirm that a
 * chat run saved its exchange there and not in the indices.
 */
package io.obronor.agent;

import io.obronor.ml.common.MLCommonsExtension;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An extension found through ServiceLoader: a tool that shouts its text, and a conversation store in memory. */
public class TestExtension implements MLCommonsExtension {
    /** Every conversation the store was given, by id. */
    static final Map<String, List<ConversationStore.Interaction>> CONVERSATIONS = new ConcurrentHashMap<>();

    @Override
    public List<Tool.Factory<? extends Tool>> getToolFactories() {
        return List.of(new ShoutTool.Factory());
    }

    @Override
    public ConversationStore getConversationStore() {
        return new ConversationStore() {
            @Override
            public void createConversation(String name, ActionListener<String> listener) {
                // Ids come from the current map size, so the first conversation is conversation-0
                // and the next is conversation-1. Entries are never removed, so ids stay distinct
                // as long as calls do not overlap.
                String id = "conversation-" + CONVERSATIONS.size();
                CONVERSATIONS.put(id, new ArrayList<>());
                listener.onResponse(id);
            }

            @Override
            public void createInteraction(String conversationId, String input, String response, ActionListener<String> listener) {
                CONVERSATIONS.get(conversationId).add(new Interaction(input, response));
                // An exchange id is the conversation id plus the count after adding, for example
                // conversation-0-1 for the first exchange.
                listener.onResponse(conversationId + "-" + CONVERSATIONS.get(conversationId).size());
            }

            @Override
            public void getInteractions(String conversationId, ActionListener<List<Interaction>> listener) {
                // The stored list itself is answered, so exchanges added later show up in a list a
                // caller already holds.
                listener.onResponse(CONVERSATIONS.get(conversationId));
            }
        };
    }

    @ToolAnnotation("ShoutTool")
    public static class ShoutTool implements Tool {
        /**
         * The name starts equal to the type; MCP registration without a name keeps it, and setName
         * replaces it.
         */
        private String name = "ShoutTool";
        private String description = "Shouts its text";
        private Map<String, Object> attributes;

        @Override
        public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
            // Upper-casing uses Locale.ROOT so the result does not depend on the default locale:
            // "hello" becomes "HELLO".
            listener.onResponse((T) parameters.get("text").toUpperCase(Locale.ROOT));
        }

        @Override public String getType() { return "ShoutTool"; }
        @Override public String getVersion() { return "1"; }
        @Override public String getName() { return name; }
        @Override public void setName(String name) { this.name = name; }
        @Override public String getDescription() { return description; }
        @Override public void setDescription(String description) { this.description = description; }
        @Override public Map<String, Object> getAttributes() { return attributes; }
        @Override public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }
        /**
         * Only the presence of text is checked. Without it the caller reports "Invalid parameters
         * for tool [ShoutTool]".
         */
        @Override public boolean validate(Map<String, String> parameters) { return parameters.containsKey("text"); }

        public static class Factory implements Tool.Factory<ShoutTool> {
            /**
             * The parameters are ignored and each call returns a new tool.
             */
            @Override public ShoutTool create(Map<String, Object> params) { return new ShoutTool(); }
            @Override public String getDefaultDescription() { return "Shouts its text"; }
            @Override public String getDefaultType() { return "ShoutTool"; }
            @Override public String getDefaultVersion() { return "1"; }
        }
    }
}
