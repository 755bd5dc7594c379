/*
 * Runtime-retained method marker naming one feature, with an empty name when none is given.
 */
package com.lantetia.apps.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IsFeatureEnabled {

	String feature() default "";
}
