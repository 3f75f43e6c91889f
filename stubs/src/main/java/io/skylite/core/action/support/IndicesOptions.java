/* Stand-in for the host: how index names resolve; lenient options let a missing index answer nothing. */
package io.skylite.core.action.support;

public record IndicesOptions(boolean ignoreUnavailable) {
    public static IndicesOptions lenientExpandOpen() {
        return new IndicesOptions(true);
    }

    public static IndicesOptions strictExpand() {
        return new IndicesOptions(false);
    }
}
