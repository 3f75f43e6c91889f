/*
 * Turns a request to vet analysis code into a readable verdict without running anything. The agent
 * framework calls validate and then run, and run passes the parameter map to check. check requires
 * non-blank code, defaults the language to sql, and normalizes the comma-separated tables into a
 * set. It then hands all three to AnalysisGuard and renders the verdict's explanation, a note when
 * no tables were named, the examined statements and the runnable flag. The Factory is a lazily
 * created singleton that builds client-free instances and supplies the default description, type,
 * version and input schema.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tells an agent whether a piece of analysis code is allowed to run and
 * <b>why</b>, as text it can read rather than only a refusal.
 *
 * <h3>What it does not do</h3>
 * It executes nothing, it reaches no engine, and it returns no rows.
 */
@ToolAnnotation(CheckAnalysisTool.TYPE)
public class CheckAnalysisTool implements Tool {

    /**
     * Shared by the class annotation and Factory.getDefaultType, so the registered type and the
     * reported type stay identical.
     */
    public static final String TYPE = "CheckAnalysisTool";
    private static final String VERSION = "1";
    public static final String NAME = "CheckAnalysis";

    public static final String CODE_PARAM = "code";
    public static final String LANGUAGE_PARAM = "language";
    public static final String TABLES_PARAM = "tables";

    /**
     * This text is what the agent reads when choosing a tool, and the Factory also returns it as
     * the default description.
     */
    private static final String DEFAULT_DESCRIPTION = "Use this tool to check analysis code before anything runs it. "
        + "Give it 'code', the 'language' it is written in (sql, python, scala or r) and 'tables', "
        + "a comma-separated list of the tables the caller is willing to have read. It answers whether "
        + "the code may run and how much of it was actually examined: SQL is checked against an allowlist "
        + "-- it must read rather than write, be a single statement, and touch only the named tables -- "
        + "while a host language around an embedded query is explicitly NOT checked and is reported as "
        + "such. Do not use it to run anything: it executes nothing, reaches no engine and returns no "
        + "query results, so a question about the data itself belongs to a tool that searches. Do not "
        + "use it to check a query a person wrote and is about to run themselves; it exists for code a "
        + "model authored.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    /**
     * Package-private: outside code gets instances through Factory.create.
     */
    CheckAnalysisTool() {}

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean validate(final Map<String, String> parameters) {
        // Only the code is mandatory, because check supplies defaults for the language and the
        // tables.
        return parameters != null && !blank(parameters.get(CODE_PARAM));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // Only IllegalArgumentException is turned into onFailure. Any other exception leaves run
        // and reaches the caller instead of the listener.
        try {
            // check always produces a String, so T must accept a String for this cast to hold.
            listener.onResponse((T) check(parameters));
        } catch (IllegalArgumentException e) {
            listener.onFailure(e);
        }
    }

    /**
     * Checks the code and renders the verdict, the tables note, what was
     * examined and whether the code is runnable.
     */
    String check(final Map<String, String> parameters) {
        String code = parameters.get(CODE_PARAM);
        // check is package-visible and can be reached without validate, so it repeats the
        // blank-code test and fails with a message naming the parameter.
        if (blank(code)) {
            throw new IllegalArgumentException(
                "[" + CODE_PARAM + "] is required: there is nothing to check without it.");
        }

        // A missing or blank language becomes "sql". A given value is only trimmed, with its case
        // kept, so any case-folding is left to AnalysisGuard.
        String language = blank(parameters.get(LANGUAGE_PARAM))
            ? "sql"
            : parameters.get(LANGUAGE_PARAM).trim();
        Set<String> tables = tablesIn(parameters.get(TABLES_PARAM));

        AnalysisGuard.Verdict verdict = AnalysisGuard.check(code, language, tables);

        StringBuilder out = new StringBuilder();
        out.append(verdict.explain());

        // An empty set means the caller allowed no table, and the output tells the agent which
        // parameter to pass next time.
        if (tables.isEmpty()) {
            out.append("\nNo tables were named, so nothing was allowed to be read.")
                .append(" Pass [").append(TABLES_PARAM)
                .append("] listing the tables this caller is willing to expose.\n");
        }
        // The examined statements are listed only when the guard reports some, so the reader can
        // see exactly how much was checked.
        if (!verdict.sql().isEmpty()) {
            out.append("\nWhat was examined:\n");
            for (String statement : verdict.sql()) {
                out.append("- ").append(statement).append('\n');
            }
        }
        // Runnable is always the last line, whatever came before it.
        out.append("\nRunnable: ").append(verdict.runnable()).append('\n');
        return out.toString();
    }

    private static Set<String> tablesIn(final String raw) {
        if (blank(raw)) {
            // A missing or blank list yields an empty immutable set rather than null, so later
            // isEmpty calls are always defined.
            return Set.of();
        }
        Set<String> tables = new LinkedHashSet<>();
        // For example, " `Orders`, \"users\" ,,orders" yields {orders, users]: quotes and
        // backticks are stripped, names are lowercased with ROOT, empty pieces are dropped, and
        // duplicates collapse in first-seen order.
        for (String table : Arrays.asList(raw.split(","))) {
            String trimmed = table.trim()
                .replace("`", "")
                .replace("\"", "")
                .toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                tables.add(trimmed);
            }
        }
        return tables;
    }

    private static boolean blank(final String value) {
        return value == null || value.isBlank();
    }

    public static class Factory implements Tool.Factory<CheckAnalysisTool> {
        /**
         * The first getInstance call creates the instance under the class lock, and every later
         * call returns that same object.
         */
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (CheckAnalysisTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Nothing needs setting up here, unlike tools that are handed a client.
         */
        public void init() {
            // No client: this tool does not talk to the cluster.
        }

        @Override
        public CheckAnalysisTool create(final Map<String, Object> params) {
            // params are ignored, so each tool starts with the default name and description and
            // with null attributes.
            return new CheckAnalysisTool();
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return VERSION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // LinkedHashMap keeps the properties in the order code, language, tables. The required
            // list names only code, which matches validate.
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(CODE_PARAM, Map.of("type", "string",
                "description", "the analysis code to check"));
            properties.put(LANGUAGE_PARAM, Map.of("type", "string",
                "description", "sql, python, scala or r; defaults to sql"));
            properties.put(TABLES_PARAM, Map.of("type", "string",
                "description", "comma-separated tables the caller will allow to be read"));

            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of(CODE_PARAM)
            ));
            schema.put("strict", false);
            return schema;
        }
    }
}
