package com.dorvemex.sonic.esb.annotation.util;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

/**
 * Gives the annotation processors access to the tools of their processing environment.
 */
public class ProcessorContext {
    /**
     * Tools are fetched from the environment on each call, not cached here.
     */
    private final ProcessingEnvironment processingEnv;

    /**
     * A null environment is accepted here and fails only when a getter is first called.
     */
    public ProcessorContext(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
    }

    public Filer getFiler() {
        return processingEnv.getFiler();
    }

    public Messager getMessager() {
        return processingEnv.getMessager();
    }

    public Types getTypes() {
        return processingEnv.getTypeUtils();
    }

    public Elements getElements() {
        return processingEnv.getElementUtils();
    }
}
