// Stand-in for the platform module com.e1c.g5rt.utils.common (see stubs/ in the README).
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the platform's annotation: parameters in its scope are non-null unless marked. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ParametersAreNonnullByDefault {
}
