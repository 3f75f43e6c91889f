/* Stand-in for the host: the base of every response. */
package io.skylite.core.action;

public abstract class ActionResponse {
}
