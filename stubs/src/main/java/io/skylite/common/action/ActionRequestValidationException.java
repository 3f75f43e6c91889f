/* Stand-in for the host: a request that failed its own checks. */
package io.skylite.common.action;

public class ActionRequestValidationException extends IllegalArgumentException {
    public ActionRequestValidationException(String message) {
        super(message);
    }
}
