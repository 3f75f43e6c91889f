package io.obronor.agent.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether SQL that arrives as text may be run.
 *
 * <p>Plain SQL is checked as a single statement. For code in another language, the SQL
 * handed to a SQL entry point is extracted and each statement is checked; the code around
 * it cannot be checked by reading its text, so the verdict marks it unchecked rather than
 * passing it.
 *
 * <p>A statement passes only if it is a single read, contains no forbidden keyword or
 * function, and reads only tables the operator named as permitted. The function check is a
 * denylist and cannot be complete.
 */
final class AnalysisGuard {

    private AnalysisGuard() {
    }

    /** What can happen to a piece of code. */
    enum Outcome {
        /** Every statement is a read and every table it touches was named in advance. */
        CLEARED,
        /**
         * The embedded SQL is all read-only and on an allowlist, but the code around it was
         * not checked and cannot be.
         */
        SQL_CLEARED_HOST_UNCHECKED,
        /** Might write, might read something forbidden. Will not be run. */
        REFUSED
    }

    /** Why something cleared, or did not. */
    record Verdict(Outcome outcome, List<String> reasons, List<String> sql) {

        boolean runnable() {
            return outcome != Outcome.REFUSED;
        }

        /** Plain-language explanation of the verdict. */
        String explain() {
            StringBuilder out = new StringBuilder();
            switch (outcome) {
                case CLEARED -> out.append(
                        "Cleared: every statement reads, and every table it touches was named in advance.\n");
                case SQL_CLEARED_HOST_UNCHECKED -> out.append(
                        "Partly cleared. The embedded SQL passed every check.")
                        .append(" The surrounding code was NOT checked and cannot be by anything that reads source text:")
                        .append(" it can compute a query, reach a filesystem or open a socket. Only the sandbox it runs in")
                        .append(" stands between that code and the cluster.\n");
                case REFUSED -> out.append("Refused. This will not be run.\n");
                default -> {
                }
            }
            for (String reason : reasons) {
                out.append("- ").append(reason).append('\n');
            }
            if (outcome != Outcome.REFUSED) {
                out.append("The function check is a denylist and is therefore incomplete by construction;")
                        .append(" it catches the known ways out, not every way out.\n");
            }
            return out.toString();
        }
    }

    /** The only words a statement may start with, because only those read. */
    private static final Set<String> PERMITTED_STARTS = Set.of("select", "with");

    /** A statement containing any of these is never allowed, wherever it appears. */
    private static final Set<String> FORBIDDEN = Set.of(
            "insert", "update", "delete", "drop", "create", "alter", "truncate",
            "grant", "revoke", "merge", "call", "exec", "execute",
            "copy", "load", "save",
            "cache", "uncache", "refresh", "analyze", "msck",
            "reset", "add", "transform");

    /** Functions that reach the environment around the query. */
    private static final Set<String> FORBIDDEN_FUNCTIONS = Set.of(
            "reflect", "java_method", "input_file_name", "current_user", "system", "shell",
            "exec", "load_file", "dbms_pipe");

    /**
     * Words that cannot begin an alias after a table. This keeps the lenient parser from
     * treating the next SQL clause as the alias of the relation it follows.
     */
    private static final String SQL_CLAUSE_KEYWORD =
            "(?:as|on|where|join|left|right|inner|outer|full|cross|natural|using|group|order|"
                    + "limit|having|union|except|intersect|and|or)";

    /** One SQL identifier segment: backtick-quoted, double-quoted or bare. */
    private static final String SQL_IDENT_PART = "(?:`(?:[^`]|``)*`|\"(?:[^\"]|\"\")*\"|[A-Za-z0-9_-]+)";

    private static final String SQL_IDENTIFIER =
            SQL_IDENT_PART + "(?:\\." + SQL_IDENT_PART + ")*";

    /** Optional input alias, reading both {@code table alias} and {@code table AS alias}. */
    private static final String SQL_OPTIONAL_ALIAS =
            "(?:\\s+(?:as\\s+)?(?!" + SQL_CLAUSE_KEYWORD + "\\b)" + SQL_IDENTIFIER + ")?";

    /** Tables read through FROM or JOIN, including comma-separated lists with aliases. */
    private static final Pattern TABLE_REFERENCE = Pattern.compile(
            "\\b(?:from|join)\\s+(" + SQL_IDENTIFIER + SQL_OPTIONAL_ALIAS
                    + "(?:\\s*,\\s*" + SQL_IDENTIFIER + SQL_OPTIONAL_ALIAS + ")*)",
            Pattern.CASE_INSENSITIVE);

    /** The {@code TABLE name} shorthand also reads the named relation without FROM/JOIN. */
    private static final Pattern TABLE_PRIMARY = Pattern.compile(
            "(?:^|\\(|\\b(?:union|except|intersect|minus)(?:\\s+(?:all|distinct))?\\b)\\s*table\\s+("
                    + SQL_IDENTIFIER + ")",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * A backtick- or double-quoted run, read as {@link #strip} reads it: a doubled delimiter, or
     * in double quotes a backslash, escapes.
     */
    private static final String SQL_QUOTED = "`(?:[^`]|``)*+`|\"(?:[^\"\\\\]|\\\\.|\"\")*+\"";

    /** An opening or closing parenthesis outside quotes. */
    private static final Pattern PARENTHESIS = Pattern.compile(SQL_QUOTED + "|[()]", Pattern.DOTALL);

    /** A parenthesised group holding no other, with the FROM, JOIN or comma that puts it among relations. */
    private static final Pattern GROUP = Pattern.compile(
            "(\\b(?:from|join)\\s*|,\\s*)?\\(((?:[^()`\"]|" + SQL_QUOTED + ")*+)\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The words a subquery starts with. */
    private static final Pattern QUERY_START = Pattern.compile(
            "\\s*(?:select|with|values|table|from)\\b", Pattern.CASE_INSENSITIVE);

    /** A join condition, up to the comma, parenthesis or clause that ends it. */
    private static final Pattern JOIN_CONDITION = Pattern.compile(
            "\\b(?:on|using)\\b(?:(?!\\b(?:where|group|order|having|limit|union|except|intersect|minus|join|left|right"
                    + "|inner|outer|full|cross|natural|lateral|window|cluster|distribute|sort|pivot|unpivot)\\b)(?:"
                    + SQL_QUOTED + "|[^,()`\"]))*+",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Names introduced by {@code WITH}: resolved in the statement, not looked up anywhere. */
    private static final Pattern CTE_NAME = Pattern.compile(
            "(?:\\bwith\\s+|,\\s*)([A-Za-z0-9_`\"-]+)\\s+as\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    /**
     * The string argument to a SQL entry point such as spark.sql("..."), sqlContext.sql('...'),
     * SparkR::sql or a bare sql(...), in triple-quoted or single-line string form.
     */
    private static final Pattern EMBEDDED_SQL = Pattern.compile(
            "(?:(?:spark|sqlContext|sparkSession|session|sqlCtx)\\s*\\.\\s*sql"
                    + "|SparkR\\s*::\\s*sql"
                    + "|\\bsql)"
                    + "\\s*\\(\\s*(?:\"\"\"(.*?)\"\"\"|'''(.*?)'''"
                    + "|\"((?:[^\"\\\\]|\\\\.)*)\""
                    + "|'((?:[^'\\\\]|\\\\.)*)')",
            Pattern.DOTALL);

    /**
     * Checks a block of code.
     *
     * @param tables every table the operator named as permitted. An empty set permits nothing.
     */
    static Verdict check(final String code, final String language, final Set<String> tables) {
        if (code == null || code.isBlank()) {
            return new Verdict(Outcome.REFUSED, List.of("There is no code to check."), List.of());
        }
        if (tables == null || tables.isEmpty()) {
            return new Verdict(Outcome.REFUSED,
                    List.of("No tables were named as permitted, so nothing may be read."
                            + " An empty allowlist allows nothing."), List.of());
        }

        boolean isSql = language == null || "sql".equalsIgnoreCase(language.trim());
        if (isSql) {
            List<String> reasons = new ArrayList<>();
            return checkStatement(code, tables, reasons)
                    ? new Verdict(Outcome.CLEARED, reasons, List.of(code.strip()))
                    : new Verdict(Outcome.REFUSED, reasons, List.of(code.strip()));
        }

        List<String> embedded = embeddedSqlIn(code);
        if (embedded.isEmpty()) {
            // Nothing here can be shown safe: this is not SQL and carries no SQL to read.
            return new Verdict(Outcome.REFUSED, List.of(
                    "This is [" + language + "] with no SQL in it, so there is nothing here"
                            + " that can be checked at all. Code whose behaviour cannot be"
                            + " read off its text is not cleared by reading its text."), List.of());
        }

        List<String> reasons = new ArrayList<>();
        boolean allPassed = true;
        for (String statement : embedded) {
            allPassed = checkStatement(statement, tables, reasons) && allPassed;
        }
        if (!allPassed) {
            return new Verdict(Outcome.REFUSED, reasons, embedded);
        }
        reasons.add(embedded.size() + (embedded.size() == 1
                ? " statement was checked" : " statements were checked") + " and passed.");
        return new Verdict(Outcome.SQL_CLEARED_HOST_UNCHECKED, reasons, embedded);
    }

    /** Checks a single SQL statement, adding the reasons it fails to {@code reasons}. */
    private static boolean checkStatement(final String statement, final Set<String> tables,
                                          final List<String> reasons) {
        String stripped = strip(statement);
        if (stripped.isBlank()) {
            reasons.add("A statement was empty once comments were removed.");
            return false;
        }
        // Only a single statement is allowed; a trailing semicolon is tolerated.
        String body = stripped.endsWith(";") ? stripped.substring(0, stripped.length() - 1) : stripped;
        if (body.contains(";")) {
            reasons.add("More than one statement was submitted together;"
                    + " only a single read is permitted.");
            return false;
        }

        String lower = body.toLowerCase(java.util.Locale.ROOT);
        Matcher first = WORD.matcher(lower);
        String start = first.find() ? first.group() : "";
        if (!PERMITTED_STARTS.contains(start)) {
            reasons.add("A statement starts with [" + start + "]; only " + PERMITTED_STARTS
                    + " are permitted, because only those read.");
            return false;
        }

        boolean ok = true;
        Matcher words = WORD.matcher(lower);
        while (words.find()) {
            String word = words.group();
            if (FORBIDDEN.contains(word)) {
                reasons.add("A statement contains [" + word + "], which is never permitted.");
                ok = false;
            } else if (FORBIDDEN_FUNCTIONS.contains(word)) {
                reasons.add("A statement calls [" + word + "], which reaches outside the query.");
                ok = false;
            }
        }

        Map<String, Integer> bound = cteNamesIn(body);
        Set<String> referenced = new LinkedHashSet<>(tablesIn(body));
        // A name is the CTE's only once its definition has closed: read in an earlier CTE or in
        // its own, it is the real table.
        bound.forEach((name, end) -> {
            if (!tablesIn(body.substring(0, end)).contains(name)) {
                referenced.remove(name);
            }
        });
        if (referenced.isEmpty() && bound.isEmpty()) {
            // Without a named table there is nothing to check the statement against.
            reasons.add("A statement reads from no named table, so what it would touch cannot be established.");
            ok = false;
        }
        for (String table : referenced) {
            if (!permitted(table, tables)) {
                reasons.add("A statement reads [" + table + "], which is not among the"
                        + " tables named as permitted.");
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Names introduced by {@code WITH} in this statement: a scope the statement itself defines.
     * Each maps to where its definition closes in the stripped statement.
     */
    static Map<String, Integer> cteNamesIn(final String statement) {
        Map<String, Integer> names = new LinkedHashMap<>();
        String body = strip(statement);
        Matcher m = CTE_NAME.matcher(body);
        while (m.find()) {
            Matcher parenthesis = PARENTHESIS.matcher(body).region(m.end(), body.length());
            int depth = 1;
            while (depth > 0 && parenthesis.find()) {
                depth += "(".equals(parenthesis.group()) ? 1 : ")".equals(parenthesis.group()) ? -1 : 0;
            }
            names.put(m.group(1).replace("`", "").replace("\"", "")
                    .toLowerCase(java.util.Locale.ROOT), depth == 0 ? parenthesis.end() : body.length());
        }
        return names;
    }

    /** Every table the statement reads, lowercased and unquoted, in the order it says them. */
    static Set<String> tablesIn(final String statement) {
        Set<String> tables = new LinkedHashSet<>();
        String body = strip(statement);
        // A parenthesised group or a join condition ends a FROM list for the pattern, so the
        // statement is read again without join conditions, and again as each level of groups goes.
        for (String flat = body, last = null; !flat.equals(last);
                last = flat, flat = GROUP.matcher(flat).replaceAll(AnalysisGuard::ungrouped)) {
            for (String text : List.of(flat, JOIN_CONDITION.matcher(flat).replaceAll(" "))) {
                Matcher m = TABLE_REFERENCE.matcher(text);
                while (m.find()) {
                    for (String part : m.group(1).split(",")) {
                        String table = firstTableName(part);
                        if (!table.isBlank() && !"(".equals(table)) {
                            tables.add(table);
                        }
                    }
                }
            }
        }
        Matcher tablePrimary = TABLE_PRIMARY.matcher(body);
        while (tablePrimary.find()) {
            String table = firstTableName(tablePrimary.group(1));
            if (!table.isBlank()) {
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * What a group leaves in its place: among relations, a subquery becomes an empty quoted name
     * and a bracketed relation its contents; elsewhere (column aliases, a sample, a call) nothing.
     */
    private static String ungrouped(final MatchResult group) {
        if (group.group(1) == null) {
            return " ";
        }
        String inner = QUERY_START.matcher(group.group(2)).lookingAt() ? "``" : group.group(2);
        return Matcher.quoteReplacement(group.group(1) + " " + inner + " ");
    }

    /**
     * Does what this statement reads fall within what was permitted?
     * <p>A table is permitted if it equals an allowed name, or if an unqualified allowed name
     * matches its final component behind exactly one qualifier.
     */
    private static boolean permitted(final String table, final Set<String> tables) {
        for (String allowed : tables) {
            String candidate = normalizeAllowlistName(allowed);
            if (candidate.equals(table)) {
                return true;
            }
            if (!candidate.contains(".") && table.endsWith("." + candidate)) {
                String prefix = table.substring(0, table.length() - candidate.length() - 1);
                if (!prefix.contains(".")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String normalizeAllowlistName(final String allowed) {
        String s = allowed.strip();
        if (s.isEmpty()) {
            return "";
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '`' || c == '"' || c == '.') {
                return firstTableName(s);
            }
        }
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The first table named in one comma-separated FROM/JOIN entry. Adjacent quoted and
     * dot-separated parts are one identifier; any token that follows whitespace is the user's
     * alias. Tokenizing this way handles both {@code a b} and {@code a AS b}, including
     * {@code "schema"."table" alias}.
     */
    private static String firstTableName(final String part) {
        String s = part.strip();
        if (s.isEmpty()) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        int i = 0;
        boolean expectComponent = true;
        while (i < s.length()) {
            if (!expectComponent) {
                if (s.charAt(i) != '.') {
                    break; //user alias follows
                }
                name.append('.');
                i++;
                expectComponent = true;
                continue;
            }
            expectComponent = false;
            if (i >= s.length()) {
                break;
            }
            char c = s.charAt(i);
            if (c == '`' || c == '"') {
                char quote = c;
                i++;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == quote) {
                        if (i + 1 < s.length() && s.charAt(i + 1) == quote) {
                            name.append(quote);
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    name.append(d);
                    i++;
                }
                continue;
            }
            int start = i;
            while (i < s.length()) {
                char d = s.charAt(i);
                if (d == '.' || Character.isWhitespace(d)) {
                    break;
                }
                i++;
            }
            name.append(s, start, i);
            if (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                break; //everything after the first table name is an alias
            }
        }
        return name.toString().toLowerCase(java.util.Locale.ROOT);
    }

    /** The SQL handed to the engine inside a wider program, in the order it appears. */
    static List<String> embeddedSqlIn(final String code) {
        List<String> found = new ArrayList<>();
        Matcher m = EMBEDDED_SQL.matcher(code);
        while (m.find()) {
            for (int group = 1; group <= 4; group++) {
                String candidate = m.group(group);
                if (candidate != null && !candidate.isBlank()) {
                    found.add(candidate.strip());
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Removes comments and the contents of single-quoted string literals so they cannot hide
     * a statement from the checks. Each removed comment or literal becomes one space, so
     * discarding it never joins two tokens that were apart. Identifiers in backticks or double
     * quotes are kept whole, delimiters included, whatever they contain.
     */
    static String strip(final String statement) {
        StringBuilder out = new StringBuilder(statement.length());
        int n = statement.length();
        int i = 0;
        while (i < n) {
            char c = statement.charAt(i);
            if (c == '\'') {
                //A backslash escapes the next character inside a literal.
                i++;
                while (i < n) {
                    char d = statement.charAt(i++);
                    if (d == '\\' && i < n) {
                        i++;
                    } else if (d == '\'') {
                        break;
                    }
                }
                out.append(' ');
            } else if (c == '`' || c == '"') {
                //A quoted identifier is a single token whatever it contains, so a comment marker
                //inside it is not one, and a doubled delimiter is an escape rather than the end.
                //Double quotes may also be a string literal, where a backslash escapes the next character.
                out.append(c);
                i++;
                while (i < n) {
                    char d = statement.charAt(i);
                    out.append(d);
                    i++;
                    if (c == '"' && d == '\\' && i < n) {
                        out.append(statement.charAt(i++));
                        continue;
                    }
                    if (d == c) {
                        if (i < n && statement.charAt(i) == c) {
                            out.append(c);
                            i++;
                            continue;
                        }
                        break;
                    }
                }
            } else if (c == '-' && i + 1 < n && statement.charAt(i + 1) == '-') {
                while (i < n && statement.charAt(i) != '\n' && statement.charAt(i) != '\r') {
                    i++;
                }
                out.append(' ');
            } else if (c == '/' && i + 1 < n && statement.charAt(i + 1) == '*') {
                //Block comments nest, so a single find-the-closer pass would end at the first
                //"*/" inside one and show the rest of it to the checks.
                i += 2;
                int depth = 1;
                while (i < n && depth > 0) {
                    if (i + 1 < n && statement.charAt(i) == '/' && statement.charAt(i + 1) == '*') {
                        depth++;
                        i += 2;
                    } else if (i + 1 < n && statement.charAt(i) == '*' && statement.charAt(i + 1) == '/') {
                        depth--;
                        i += 2;
                    } else {
                        i++;
                    }
                }
                out.append(' ');
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString().strip();
    }
}
