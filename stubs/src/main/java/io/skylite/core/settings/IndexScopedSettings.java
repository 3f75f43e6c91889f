/* Stand-in for the host: the index-level settings (the stand-in node has none). */
package io.skylite.core.settings;

public class IndexScopedSettings {
}
