/*
 * Collects every element carrying the service annotation in each compilation round and keeps them
 * in an element-keyed map. Nothing is generated until the final round. Then each collected model
 * is validated, generated if it passes, and a single shared Spring configuration is written for
 * the services that generated. When the disabling option is passed, each round only prints a
 * warning and claims the annotation.
 */
package com.dorvemex.sonic.esb.connect.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.connect.annotation.SonicConnect;
import com.dorvemex.sonic.esb.connect.processor.model.ConnectModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

/**
 * Annotation processor generating the Sonic Connect resources for classes annotated with
 * {@link SonicConnect}.
 */
public class AnnotationProcessor extends AbstractProcessor {
    // compiler option disabling this processor
    private static final String DISABLED = "disabled";

    /**
     * Context, generator and validator are all created in init, so process must not run before
     * init.
     */
    private ProcessorContext context;
    private ConnectServiceGenerator generator;
    private ConnectServiceValidator validator;
    // Services by their annotated elements
    private Map<Element, ConnectModel> services;
    /**
     * Set once in init from the compiler options and read at the start of every round.
     */
    private boolean disabled;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        context = new ProcessorContext(processingEnv);
        generator = new ConnectServiceGenerator(context);
        validator = new ConnectServiceValidator(context);
        services = new LinkedHashMap<>();
        // Only the presence of the option matters; any value given with it is ignored.
        disabled = processingEnv.getOptions().containsKey(DISABLED);
    }

    @Override
    public Set<String> getSupportedOptions() {
        // Declaring the option keeps the compiler from reporting it as unrecognized by any
        // processor.
        return Collections.singleton(DISABLED);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> annotations = new LinkedHashSet<>();
        annotations.add(SonicConnect.class.getCanonicalName());
        return annotations;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (disabled) {
            context.getMessager().printMessage(Diagnostic.Kind.WARNING, "Sonic Connect annotation processor disabled");
            // Returning true claims the annotation even while disabled, so no later processor
            // handles it.
            return true;
        }

        for (Element annotatedElement : roundEnv.getElementsAnnotatedWith(SonicConnect.class)) {
            ConnectModel service = new ConnectModel(context, annotatedElement);
            // The key is the annotated element itself, so an element reported again in a later
            // round replaces its earlier model; insertion order is kept for generation.
            services.put(service.getType(), service);
        }

        // Generation waits for the final round so the shared configuration covers services found
        // in all rounds.
        if (roundEnv.processingOver()) {
            List<ConnectModel> generatedServices = new ArrayList<>();
            for (ConnectModel service : services.values()) {
                if (validator.validateService(service)) {
                    if (generator.generateService(service)) {
                        // Only services that both pass validation and generate without error are
                        // listed in the Spring configuration.
                        generatedServices.add(service);
                    }
                }
            }
            // If no service generated, no spring.xml is written at all.
            if (!generatedServices.isEmpty()) {
                generator.generateSpringConfig(generatedServices);
            }
            // Cleared so the models are not reused if processing continues.
            services.clear();
        }

        return true;
    }
}
