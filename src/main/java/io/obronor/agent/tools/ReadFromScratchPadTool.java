/*
 * Answers, as text, the notes that WriteToScratchPadTool has gathered in the run's parameters, so
 * the two tools share state only through the parameters map the agent passes from one call to the
 * next. The Factory hands out one shared instance and makes a fresh tool with nothing configured
 * on each create.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Map;

/**
 * Reads back the notes written to the agent run's scratch pad by WriteToScratchPadTool.
 */
@ToolAnnotation(ReadFromScratchPadTool.TYPE)
public class ReadFromScratchPadTool implements Tool {

    public static final String TYPE = "ReadFromScratchPadTool";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to read back every note written with "
        + "WriteToScratchPadTool earlier in the same task.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    ReadFromScratchPadTool() {}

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
        // Only a null map is refused: an absent note list is a normal answer, not an error.
        return parameters != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // Reads the key the writer appends to; a run that never wrote, or whose notes are only
        // whitespace, gets the empty-pad message instead.
        String notes = parameters.get(WriteToScratchPadTool.SCRATCHPAD_NOTES);
        listener.onResponse((T) (notes == null || notes.isBlank()
            ? "The scratch pad is empty: nothing was written to it in this task."
            : "Notes on the scratch pad:\n" + notes));
    }

    public static class Factory implements Tool.Factory<ReadFromScratchPadTool> {
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // Locking on the tool class and checking again inside means that when first calls
            // race, only one Factory is made and every caller gets that one.
            synchronized (ReadFromScratchPadTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init() {
        }

        @Override
        public ReadFromScratchPadTool create(final Map<String, Object> params) {
            return new ReadFromScratchPadTool();
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
