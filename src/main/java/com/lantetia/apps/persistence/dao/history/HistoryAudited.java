/*
 * Field annotation kept at runtime, so it can be read by reflection. It carries a display name, a
 * date-time flag, a ValueTransformer class and a delete-logging flag.
 */
package com.lantetia.apps.persistence.dao.history;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ ElementType.FIELD })
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface HistoryAudited {
	
	String name() default "";
	
	boolean ignoreDateTime() default false;
	
	// The default transformer returns null for every value.
	Class<? extends ValueTransformer> transformer() default DefaultValueTransformer.class;
	
	boolean logOnDelete() default false;
	
}
