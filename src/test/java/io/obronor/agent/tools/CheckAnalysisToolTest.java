/*
 * Runs the SQL allowlist check through its factory and asserts on the text it answers: the Cleared
 * or Partly cleared opening, the reason a statement is refused, and the closing Runnable flag.
 */
package io.obronor.agent.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CheckAnalysisToolTest {

    private static String check(Map<String, String> parameters) {
        // The factory is initialised again before every tool it creates, since this class has no
        // shared setup method.
        CheckAnalysisTool.Factory.getInstance().init();
        return Answers.of(CheckAnalysisTool.Factory.getInstance().create(Map.of()), parameters);
    }

    @Test
    void clearsAReadOfPermittedTables() {
        // A schema-qualified name and a backquoted name in another case are both expected to match
        // the plain lower-case allowlist entries.
        String answer = check(Map.of("code", "SELECT o.id FROM sales.orders o JOIN `Customers` c ON o.c = c.id",
            "tables", "orders, customers"));
        assertTrue(answer.startsWith("Cleared:"), answer);
        assertTrue(answer.endsWith("Runnable: true\n"));
    }

    @Test
    void refusesWritesTablesNotNamedAndAnEmptyAllowlist() {
        String write = check(Map.of("code", "DELETE FROM orders", "tables", "orders"));
        assertTrue(write.contains("starts with [delete]") && write.endsWith("Runnable: false\n"), write);

        String other = check(Map.of("code", "select * from orders, secrets", "tables", "orders"));
        assertTrue(other.contains("reads [secrets], which is not among the tables named as permitted"), other);

        // Without [tables] the allowlist is empty, so even an ordinary read is refused.
        String none = check(Map.of("code", "select 1 from orders"));
        assertTrue(none.contains("No tables were named, so nothing was allowed to be read."), none);
    }

    @Test
    void findsTablesBehindCteNamesGroupsJoinConditionsAndEscapedQuotes() {
        assertTrue(check(Map.of("code", "WITH recent AS (SELECT * FROM orders) SELECT * FROM recent", "tables", "orders"))
            .startsWith("Cleared:"));
        // Each statement hides a read of [secrets] behind something a simple scan could miss: a
        // reused CTE name, a subquery, a column alias list, TABLESAMPLE, a repeated join or
        // parentheses. The last one uses a quoted identifier whose escaped quote and apostrophe
        // must not swallow the rest of the line.
        for (String code : new String[] {
            "WITH a AS (SELECT * FROM secrets), secrets AS (SELECT * FROM orders) SELECT * FROM a",
            "WITH secrets AS (SELECT * FROM secrets) SELECT * FROM secrets",
            "SELECT * FROM (SELECT id FROM orders) o, secrets",
            "SELECT * FROM orders o(a, b), secrets",
            "SELECT * FROM orders TABLESAMPLE (10 PERCENT), secrets",
            "SELECT * FROM orders o JOIN orders c ON o.c = c.id, secrets",
            "SELECT * FROM (secrets), orders",
            "SELECT \"a\\\"b'\" FROM orders, secrets --' FROM orders"}) {
            String answer = check(Map.of("code", code, "tables", "orders"));
            assertTrue(answer.contains("reads [secrets], which is not among the tables named as permitted"), answer);
        }
    }

    @Test
    void checksSqlEmbeddedInOtherCodeButNotTheCodeAroundIt() {
        // Only the SQL string inside the Python call is checked and listed, and the code around it
        // is not, so the answer is Partly cleared rather than Cleared.
        String answer = check(Map.of("code", "df = spark.sql(\"select a from orders\")", "language", "python",
            "tables", "orders"));
        assertTrue(answer.startsWith("Partly cleared."), answer);
        assertTrue(answer.contains("- select a from orders\n"));
    }
}
