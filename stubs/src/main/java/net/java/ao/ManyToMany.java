// Stand-in for the ActiveObjects ManyToMany annotation: an array getter reached through a join entity.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ManyToMany {
    Class<? extends RawEntity<?>> value();
}
