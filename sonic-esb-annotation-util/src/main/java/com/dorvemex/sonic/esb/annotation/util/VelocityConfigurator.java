package com.dorvemex.sonic.esb.annotation.util;

import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Sets up the Velocity singleton to load the templates from the class path of the processor.
 */
public final class VelocityConfigurator {

    private VelocityConfigurator() {
    }

    /**
     * Velocity is one process-wide engine. The properties must be set before init() reads them,
     * and synchronized keeps concurrent callers from interleaving setting and init.
     */
    public static synchronized void init() {
        Velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        Velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        Velocity.init();
    }
}
