/* Stand-in for the host's ML library: names a tool's type; read by reflection at run time. */
package io.skylite.ml.common.engine.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ToolAnnotation {
    String value();
}
