/* Stand-in for the host: runs scripts (the stand-in node runs none). */
package io.skylite.core.script;

public class ScriptService {
}
