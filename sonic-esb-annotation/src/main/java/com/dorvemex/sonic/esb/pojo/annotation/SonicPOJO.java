package com.dorvemex.sonic.esb.pojo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention, read by the processor. Each annotated type that passes validation yields one
 * set of generated service files.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface SonicPOJO {

    /**
     * Service type name, the class name when empty
     */
    String name() default "";

    /**
     * Name shown for the service type, its name when empty
     */
    String displayName() default "";

    /**
     * Service type description
     */
    String description() default "";

    /**
     * Name of the default service instance, the service type name when empty
     */
    String instanceName() default "";
}
