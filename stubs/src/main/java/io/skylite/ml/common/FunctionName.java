/* Stand-in for the host's ML library: the kinds of ML function. */
package io.skylite.ml.common;

public enum FunctionName {
    REMOTE,
    AGENT
}
