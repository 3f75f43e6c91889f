/* Stand-in for the host: the task an action runs as. */
package io.skylite.core.tasks;

public record Task(String action) {
}
