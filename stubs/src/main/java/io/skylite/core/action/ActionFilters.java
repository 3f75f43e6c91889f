/* Stand-in for the host: the filters run around every action (the stand-in node runs none). */
package io.skylite.core.action;

public class ActionFilters {
}
