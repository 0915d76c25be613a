package com.dorvemex.sonic.esb.pojo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read only at compile time. Methods outside a SonicPOJO class of the same round are skipped
 * without a message.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Operation {

    /**
     * Operation name, the method name when empty
     */
    String name() default "";

    /**
     * Operation description
     */
    String description() default "";

    /**
     * Name of the output parameter
     */
    String outputName() default "response";

    /**
     * Content type of the input and output parameters
     */
    String contentType() default "text/plain";
}
