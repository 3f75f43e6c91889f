/* Stand-in for the host: a failure that carries the HTTP status it answers with. */
package io.skylite.core;

public class StatusException extends RuntimeException {
    private final int status;

    public StatusException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
