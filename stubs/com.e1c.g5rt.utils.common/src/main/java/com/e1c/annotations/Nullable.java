// Stand-in for the platform module com.e1c.g5rt.utils.common (see stubs/ in the README).
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the platform's annotation: the element may be null. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
