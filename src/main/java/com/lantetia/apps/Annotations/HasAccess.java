/*
 * Runtime-retained method marker carrying an access type and optional subtypes, both empty by
 * default.
 */
package com.lantetia.apps.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HasAccess {
	String type() default "";
	String[] subType() default {};
}
