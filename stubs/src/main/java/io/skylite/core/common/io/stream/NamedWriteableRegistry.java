/* Stand-in for the host: the registry of named wire formats (the stand-in node passes objects). */
package io.skylite.core.common.io.stream;

public class NamedWriteableRegistry {
}
