/*
 * Turns findings and imagery that the caller supplies as JSON text into one markdown or HTML
 * report, with each section attributed to its stated source. run passes the parameters to render,
 * which parses the sections and images arrays before choosing a formatter, so a malformed array
 * stops the call before any text is built. That parse failure is an IllegalArgumentException,
 * which run returns to the listener as an ordinary response; any other exception goes to
 * onFailure. The nested Factory is a lazily created singleton that builds new tools and supplies
 * the default description and input schema.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles and formats a report — which is all it does.
 *
 * <p>This tool does not produce findings. Every section it renders has to be
 * handed to it, and it writes down which tool each one came from.
 *
 * <p>No field is invented and no section is reinterpreted. A section that
 * has no body is written as empty rather than smoothed over.
 */
@ToolAnnotation(ReportTool.TYPE)
public class ReportTool implements Tool {

    /** The per-request tool name, which is what the model calls. */
    public static final String NAME = "WriteReport";

    /** The tool type. */
    public static final String TYPE = "ReportTool";

    /** The tool version. */
    public static final String VERSION = "v1.0";

    /**
     * Keys of the parameter map read by validate and run; the Factory schema is built from these
     * same constants, so the names the model sees and the names looked up here cannot drift apart.
     */
    public static final String TITLE_PARAM = "title";
    public static final String SECTIONS_PARAM = "sections";
    public static final String IMAGES_PARAM = "images";
    public static final String MARKING_PARAM = "classification";
    public static final String FOR_PARAM = "prepared_for";
    public static final String BY_PARAM = "prepared_by";
    public static final String AT_PARAM = "generated_at";
    public static final String FORMAT_PARAM = "format";

    /**
     * Applies when format is missing or blank; render treats any value other than html, in any
     * case, as markdown anyway, so this is only the readable fallback.
     */
    static final String DEFAULT_FORMAT = "markdown";

    /** Stated where a report has no marking, rather than implied by its absence. */
    static final String UNMARKED = "NO HANDLING MARKING SUPPLIED — treat as uncleared until marked";

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to turn findings you have already gathered into a report "
            + "somebody can export, print and hand over. Give it a title, the "
            + "findings as a JSON array of {heading, body, source} objects, "
            + "optionally imagery as {caption, uri}, a handling classification, "
            + "who it is for and prepared by, and the date it speaks about. "
            + "It returns a formatted document — markdown or html — with every "
            + "section attributed to the tool that produced it. Use it for "
            + "\"write this up\", \"produce a report\", \"export these "
            + "findings\". Do not use it to find or analyse anything: it only "
            + "assembles what you hand it, and it will not fill an empty "
            + "section.";

    /**
     * Start as the static defaults and are replaced per instance by the setters; attributes stays
     * null until setAttributes is called.
     */
    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    ReportTool() {
    }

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
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Only the title is checked: a null map, a missing title or a whitespace-only title fails.
     * Sections and images are not looked at here, so a malformed array is only caught when run
     * parses it.
     */
    @Override
    public boolean validate(Map<String, String> parameters) {
        return parameters != null && !blank(parameters.get(TITLE_PARAM));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // An IllegalArgumentException comes from arrayIn when sections or images cannot be read;
        // it is returned through onResponse with a trailing newline so the model reads the
        // explanation as the tool's answer. Anything else, such as the NullPointerException from a
        // null map, reaches onFailure.
        try {
            listener.onResponse((T) render(parameters));
        } catch (IllegalArgumentException e) {
            listener.onResponse((T) (e.getMessage() + "\n"));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /** One assembled section, attributed to whatever produced it. */
    record Section(String heading, String body, String source) {
    }

    /**
     * Built only by imagesIn, which drops entries without a uri, so uri is never null here while
     * caption falls back to untitled.
     */
    record Image(String caption, String uri) {
    }

    String render(Map<String, String> parameters) {
        // Both arrays are parsed before any output exists, so an unreadable value fails the whole
        // call instead of yielding a half-written report.
        List<Section> sections = sectionsIn(parameters.get(SECTIONS_PARAM));
        List<Image> images = imagesIn(parameters.get(IMAGES_PARAM));
        // Only html, compared ignoring case, selects HTML; a missing, blank or unknown value such
        // as pdf produces markdown.
        boolean html = "html".equalsIgnoreCase(value(parameters, FORMAT_PARAM, DEFAULT_FORMAT));
        return html ? html(parameters, sections, images) : markdown(parameters, sections, images);
    }

    private String markdown(Map<String, String> parameters, List<Section> sections, List<Image> images) {
        // Computed once and written as both the first and the last line, so the same marking
        // frames the document.
        String marking = marking(parameters);
        StringBuilder out = new StringBuilder();

        out.append("**").append(marking).append("**\n\n");
        out.append("# ").append(value(parameters, TITLE_PARAM, "Untitled report")).append("\n\n");
        // provenance already ends in a newline; this second one leaves a blank line before the
        // first heading.
        out.append(provenance(parameters)).append('\n');

        // The list is empty when sections was missing, blank, or an array holding no objects; the
        // note states this instead of dropping the Findings heading.
        if (sections.isEmpty()) {
            out.append("## Findings\n\n")
                .append("_No findings were supplied. This report is empty, which is a statement about what")
                .append(" was handed to it and not a finding that there is nothing to report._\n\n");
        } else {
            for (Section section : sections) {
                out.append("## ").append(section.heading()).append("\n\n");
                // sectionsIn stores a missing or whitespace-only body as null, so this test covers
                // both; a present body is stripped of surrounding whitespace before it is written.
                if (blank(section.body())) {
                    out.append("_This section was left empty by whatever produced it._\n\n");
                } else {
                    out.append(section.body().strip()).append("\n\n");
                }
                // A missing or blank source is printed as not attributed rather than left out, so
                // every section carries a source line.
                out.append("<sub>Source: ")
                    .append(blank(section.source()) ? "not attributed" : section.source())
                    .append("</sub>\n\n");
            }
        }

        // The Imagery heading appears only when at least one image survived imagesIn with a uri.
        if (!images.isEmpty()) {
            out.append("## Imagery\n\n");
            for (Image image : images) {
                out.append("![").append(image.caption()).append("](").append(image.uri()).append(")\n\n");
                // Caption and URI written out as text as well as the image.
                out.append("*").append(image.caption()).append("* — `").append(image.uri()).append("`\n\n");
            }
        }

        out.append("---\n\n");
        out.append("_This report assembles the output of the tools named above. It contains no analysis")
            .append(" that was not produced by them, and nothing in it was summarised or inferred during")
            .append(" assembly._\n\n");
        out.append("**").append(marking).append("**\n");
        return out.toString();
    }

    private String html(Map<String, String> parameters, List<Section> sections, List<Image> images) {
        // Every value taken from the parameters passes through escape here, including marking,
        // title, provenance, headings, bodies, sources, captions and uris, so brackets, ampersands
        // and quotes in them are shown as text rather than read as markup.
        String marking = escape(marking(parameters));
        StringBuilder out = new StringBuilder();

        out.append("<section class=\"report\">\n");
        out.append("<p class=\"marking\"><strong>").append(marking).append("</strong></p>\n");
        out.append("<h1>").append(escape(value(parameters, TITLE_PARAM, "Untitled report"))).append("</h1>\n");
        // Inside pre the padded labels and newlines of the provenance block are kept, so its three
        // lines stay aligned.
        out.append("<pre class=\"provenance\">").append(escape(provenance(parameters))).append("</pre>\n");

        if (sections.isEmpty()) {
            out.append("<h2>Findings</h2>\n<p><em>No findings were supplied. This report is empty, which is a")
                .append(" statement about what was handed to it and not a finding that there is nothing to")
                .append(" report.</em></p>\n");
        } else {
            for (Section section : sections) {
                out.append("<h2>").append(escape(section.heading())).append("</h2>\n");
                if (blank(section.body())) {
                    out.append("<p><em>This section was left empty by whatever produced it.</em></p>\n");
                } else {
                    // Bodies go in pre so the line breaks and spacing given by the producing tool
                    // are kept.
                    out.append("<pre>").append(escape(section.body().strip())).append("</pre>\n");
                }
                // Only a supplied source is escaped; the fixed fallback text needs none.
                out.append("<p class=\"source\">Source: ")
                    .append(blank(section.source()) ? "not attributed" : escape(section.source()))
                    .append("</p>\n");
            }
        }

        if (!images.isEmpty()) {
            out.append("<h2>Imagery</h2>\n");
            for (Image image : images) {
                // The uri is escaped both in the src attribute and in the caption text; escaping
                // the double quote keeps a value from closing the attribute early.
                out.append("<figure><img src=\"").append(escape(image.uri()))
                    .append("\" alt=\"").append(escape(image.caption()));
                out.append("\"/><figcaption>").append(escape(image.caption())).append(" — <code>");
                out.append(escape(image.uri())).append("</code></figcaption></figure>\n");
            }
        }

        out.append("<hr/>\n<p class=\"disclaimer\"><em>This report assembles the output of the tools named")
            .append(" above. It contains no analysis that was not produced by them, and nothing in it was")
            .append(" summarised or inferred during assembly.</em></p>\n");
        out.append("<p class=\"marking\"><strong>").append(marking).append("</strong></p>\n</section>\n");
        return out.toString();
    }

    /**
     * Builds three label-aligned lines shared by both formats. A missing prepared_for or
     * prepared_by reads not stated, while a missing generated_at gets an explicit warning so an
     * undated report is not taken as current. The result always ends in a newline.
     */
    private static String provenance(Map<String, String> parameters) {
        StringBuilder out = new StringBuilder();
        out.append("Prepared for: ").append(value(parameters, FOR_PARAM, "not stated")).append('\n');
        out.append("Prepared by:  ").append(value(parameters, BY_PARAM, "not stated")).append('\n');

        String at = value(parameters, AT_PARAM, null);
        out.append("As of:        ").append(at == null
            ? "NOT DATED — this report states no time and should not be read as current"
            : at);
        out.append('\n');
        return out.toString();
    }

    /**
     * A missing or blank classification becomes UNMARKED, so the top and bottom marking lines are
     * never empty.
     */
    private static String marking(Map<String, String> parameters) {
        String marking = value(parameters, MARKING_PARAM, null);
        return marking == null ? UNMARKED : marking;
    }

    /**
     * The sections to render, in the order they were handed in.
     */
    static List<Section> sectionsIn(String raw) {
        // Each object yields one Section: heading falls back to Untitled section, while body and
        // source stay null when missing or blank so the formatters can print their own notes;
        // other keys are ignored.
        List<Section> sections = new ArrayList<>();
        for (Map<String, Object> each : arrayIn(raw, SECTIONS_PARAM)) {
            sections.add(new Section(
                text(each.get("heading"), "Untitled section"),
                text(each.get("body"), null),
                text(each.get("source"), null)));
        }
        return sections;
    }

    /**
     * Entries without a usable uri are dropped, and a missing caption becomes untitled. For
     * [{"uri":"a.png"},{"caption":"x"}] the result is one Image with caption untitled and uri
     * a.png.
     */
    static List<Image> imagesIn(String raw) {
        List<Image> images = new ArrayList<>();
        for (Map<String, Object> each : arrayIn(raw, IMAGES_PARAM)) {
            String uri = text(each.get("uri"), null);
            if (uri != null) {
                images.add(new Image(text(each.get("caption"), "untitled"), uri));
            }
        }
        return images;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> arrayIn(String raw, String which) {
        // A missing or blank value means nothing was supplied and yields an empty, immutable list;
        // it is not an error.
        if (blank(raw)) {
            return List.of();
        }
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
            .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, raw)) {
            // Elements that are not JSON objects are skipped without comment, so [{"heading":"A"},
            // 3, "x"] yields a single map.
            List<Object> list = parser.list();
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object each : list) {
                if (each instanceof Map<?, ?> map) {
                    out.add((Map<String, Object>) map);
                }
            }
            return out;
        } catch (Exception e) {
            // Saying nothing here would produce an empty report that looks as
            // though the tool ran and found nothing.
            throw new IllegalArgumentException(
                "[" + which + "] could not be read as a JSON array of objects, so the report was not written."
                    + " Writing it without them would have produced an empty report that looks complete."
            );
        }
    }

    /**
     * Any JSON value is turned into text with String.valueOf and stripped, so the number 42
     * becomes "42"; null or a value that strips to empty returns the fallback, which may itself be
     * null.
     */
    private static String text(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value).strip();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Reads a top-level parameter and strips it; absent or whitespace-only values give the
     * fallback, and callers passing null choose their own wording afterwards.
     */
    private static String value(Map<String, String> parameters, String name, String fallback) {
        String raw = parameters.get(name);
        return blank(raw) ? fallback : raw.strip();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * The ampersand is replaced first so the entities made by the later replacements are not
     * escaped again: "<" becomes "&lt;", not "&amp;lt;". Null yields an empty string.
     */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * getInstance reads INSTANCE without a lock and takes the lock on ReportTool.class only when
     * none exists yet, checking again inside it before creating the factory.
     */
    public static class Factory implements Tool.Factory<ReportTool> {
        private static ReportTool.Factory INSTANCE;

        public static ReportTool.Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }

            synchronized (ReportTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ReportTool.Factory();
                }

                return INSTANCE;
            }
        }

        /**
         * Does nothing; this tool needs no client or other setup.
         */
        public void init() {
        }

        @Override
        public ReportTool create(Map<String, Object> params) {
            // params are ignored; each call returns a new tool with the default name and
            // description and no attributes.
            return new ReportTool();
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
            // LinkedHashMap keeps the properties in insertion order. sections and images are
            // declared as strings because they arrive as JSON text that arrayIn parses; only title
            // is required, matching validate.
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(TITLE_PARAM, Map.of("type", "string", "description", "what the report is called"));
            properties.put(SECTIONS_PARAM, Map.of(
                "type", "string", "description", "findings as a JSON array of {heading, body, source}"));
            properties.put(IMAGES_PARAM, Map.of(
                "type", "string", "description", "imagery as a JSON array of {caption, uri}"));
            properties.put(MARKING_PARAM, Map.of(
                "type", "string", "description", "the handling marking for every page"));
            properties.put(FOR_PARAM, Map.of("type", "string", "description", "who the report is for"));
            properties.put(BY_PARAM, Map.of("type", "string", "description", "who or what prepared it"));
            properties.put(AT_PARAM, Map.of("type", "string", "description", "the date the report speaks about"));
            properties.put(FORMAT_PARAM, Map.of("type", "string", "description", "markdown or html"));

            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of("type", "object", "properties", properties, "required", List.of(TITLE_PARAM)));
            schema.put("strict", false);
            return schema;
        }
    }
}
