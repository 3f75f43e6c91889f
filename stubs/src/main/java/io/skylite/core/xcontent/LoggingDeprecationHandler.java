/* Stand-in for the host: where parse-time deprecation warnings go. */
package io.skylite.core.xcontent;

public final class LoggingDeprecationHandler {
    public static final LoggingDeprecationHandler INSTANCE = new LoggingDeprecationHandler();

    private LoggingDeprecationHandler() {}
}
