package com.dorvemex.sonic.esb.pojo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention: kept in the class file but not readable by reflection at run time, so only the
 * processor reads it. A field whose class has no SonicPOJO in the same round is ignored.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface InitParameter {

    /**
     * Init parameter name, the field name when empty
     */
    String name() default "";

    /**
     * Name shown for the init parameter, its name when empty
     */
    String displayName() default "";

    /**
     * Init parameter description
     */
    String description() default "";

    /**
     * Default value of the init parameter
     */
    String defaultValue() default "";

    /**
     * Switch for a required init parameter
     */
    boolean required() default false;

    /**
     * Switch for a hidden init parameter
     */
    boolean hidden() default false;

    /**
     * Switch for a read-only init parameter
     */
    boolean readOnly() default false;

    /**
     * Switch to enable the substitution of the value
     */
    boolean enableSubstitution() default false;

    /**
     * Switch for a password init parameter
     */
    boolean password() default false;
}
