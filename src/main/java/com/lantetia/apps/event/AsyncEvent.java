/*
 * Runtime-retained marker annotation that can be placed only on types, so reflection can read it.
 * The three issue event classes carry it.
 */
package com.lantetia.apps.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface AsyncEvent {
}
