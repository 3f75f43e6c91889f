/* Stand-in for the host: the dynamic cluster settings (the stand-in node has none). */
package io.skylite.core.settings;

public class ClusterSettings {
}
