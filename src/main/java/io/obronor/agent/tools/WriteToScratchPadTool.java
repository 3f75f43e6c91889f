/*
 * Appends the 'notes' parameter, stripped, as one line under SCRATCHPAD_NOTES in the same
 * parameters map the tool is run with, and answers what it wrote; ReadFromScratchPadTool reads
 * that key back. The map passed to run must accept put.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Map;

/**
 * Adds a note to the agent run's scratch pad. The notes are kept in the run's parameters, which
 * the agent hands on to the tools after this one, so they last for that run and no longer.
 */
@ToolAnnotation(WriteToScratchPadTool.TYPE)
public class WriteToScratchPadTool implements Tool {

    public static final String TYPE = "WriteToScratchPadTool";
    public static final String NOTES_PARAM = "notes";
    /** The run parameter the notes are kept under, one a line. */
    static final String SCRATCHPAD_NOTES = "scratchpad_notes";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to write down a note to read back later in the "
        + "same task: give 'notes'. ReadFromScratchPadTool returns every note written so far.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    WriteToScratchPadTool() {}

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
        return parameters != null && parameters.get(NOTES_PARAM) != null && !parameters.get(NOTES_PARAM).isBlank();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        String note = parameters.get(NOTES_PARAM);
        // Checked again here because run can be called without validate; a missing or blank note
        // fails through the listener and leaves the stored notes untouched.
        if (note == null || note.isBlank()) {
            listener.onFailure(new IllegalArgumentException("[" + NOTES_PARAM + "] is required: there is nothing to write down"));
            return;
        }
        String notes = parameters.get(SCRATCHPAD_NOTES);
        // Each note ends with a newline so the stored text holds one note a line. Example: with
        // "first\n" already stored and a note of "  second ", the key becomes "first\nsecond\n".
        parameters.put(SCRATCHPAD_NOTES, (notes == null ? "" : notes) + note.strip() + "\n");
        listener.onResponse((T) ("Wrote to the scratch pad: " + note.strip()));
    }

    public static class Factory implements Tool.Factory<WriteToScratchPadTool> {
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // Only one Factory is ever made, even when first calls race, since the null check is
            // repeated under the lock.
            synchronized (WriteToScratchPadTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init() {
        }

        @Override
        public WriteToScratchPadTool create(final Map<String, Object> params) {
            return new WriteToScratchPadTool();
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
