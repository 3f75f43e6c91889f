/* Stand-in for the host: which settings are hidden from output (none here). */
package io.skylite.core.settings;

public class SettingsFilter {
}
