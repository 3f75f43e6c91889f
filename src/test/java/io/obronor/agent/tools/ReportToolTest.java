/*
 * Renders reports through the report tool and checks the Markdown and HTML it answers, including
 * the marking line, the fallbacks for a missing section or date, and escaping.
 */
package io.obronor.agent.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportToolTest {

    private static String run(Map<String, String> parameters) {
        // The factory is initialised before every run, since this class has no shared setup.
        ReportTool.Factory.getInstance().init();
        return Answers.of(ReportTool.Factory.getInstance().create(Map.of()), parameters);
    }

    @Test
    void writesMarkdownWithSectionsAndImages() {
        String report = run(Map.of(
            "title", "Flood extent",
            "sections", "[{\"heading\":\"Extent\",\"body\":\"12 km2 under water\",\"source\":\"FindFeatures\"},"
                + "{\"heading\":\"Gaps\"}]",
            "images", "[{\"caption\":\"Before\",\"uri\":\"s3://img/1.tif\"}]"));
        // Without [classification] the report opens with the UNMARKED constant in bold.
        assertTrue(report.startsWith("**" + ReportTool.UNMARKED + "**"));
        assertTrue(report.contains("# Flood extent"));
        assertTrue(report.contains("## Extent\n\n12 km2 under water\n\n<sub>Source: FindFeatures</sub>"));
        // A section with no body is kept and given a placeholder sentence rather than dropped.
        assertTrue(report.contains("## Gaps\n\n_This section was left empty by whatever produced it._"));
        assertTrue(report.contains("![Before](s3://img/1.tif)"));
        assertTrue(report.contains("As of:        NOT DATED"));
    }

    @Test
    void writesEscapedHtml() {
        // In HTML the title's angle brackets and ampersand are escaped, and giving no [sections]
        // at all yields a no-findings note.
        String report = run(Map.of("title", "A <b> & c", "format", "HTML", "classification", "OFFICIAL"));
        assertTrue(report.contains("<h1>A &lt;b&gt; &amp; c</h1>"));
        assertTrue(report.contains("<p class=\"marking\"><strong>OFFICIAL</strong></p>"));
        assertTrue(report.contains("No findings were supplied"));
    }

    @Test
    void sectionsThatAreNotAnArrayAreExplainedNotRendered() {
        // An object where an array is expected replaces the whole report with an explanation, so
        // the title is not rendered.
        String report = run(Map.of("title", "t", "sections", "{\"heading\":\"x\"}"));
        assertTrue(report.startsWith("[sections] could not be read as a JSON array of objects"));
        assertFalse(report.contains("# t"));
    }
}
