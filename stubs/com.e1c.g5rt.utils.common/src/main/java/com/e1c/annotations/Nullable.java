package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the platform's annotation: the element may be null. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
