package com.dorvemex.sonic.esb.connect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained in class files but invisible to runtime reflection, so only compile-time processors or
 * bytecode tools can read it. baseUrl has no default and must always be set.
 */
@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface SonicConnect {

    /**
     * Spring bean name
     */
    String name() default "";

    /**
     * The base url of the http service
     */
    String baseUrl();
    
    /**
     * Service tags
     */
    String tags() default "";
    
    /**
     * Switch to generate client
     */
    boolean client() default false;

    /**
     * Path to file with Spring configuration
     */
    String springConfigFilePath() default "";
}
