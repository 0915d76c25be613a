/*
 * Builds the model of one annotated class from its annotation values and its JAX-RS methods. The
 * display name falls back to the class's simple name, and a flag records whether the class type
 * implements a fixed interface. When a path is given, an optional Spring configuration text is
 * read from the class output. Next come a root resource for the class and one child resource for
 * each method with a non-empty @Path. The resource set holds no two resources with the same
 * qualified path.
 */
package com.dorvemex.sonic.esb.connect.processor.model;

import com.dorvemex.sonic.esb.annotation.util.ElementUtil;
import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.connect.annotation.SonicConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.Filer;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;
import javax.ws.rs.Path;

public class ConnectModel {
    private final Element type;
    private final String className;
    private String name;
    private String tags;
    private String baseUrl;
    private boolean client;
    private boolean xqAware;
    private String springConfig;
    /**
     * Insertion order puts the root resource first and the method resources after it in
     * declaration order. Uniqueness follows ResourceModel.equals, which compares only qualified
     * paths.
     */
    private final Set<ResourceModel> resources = new LinkedHashSet<>();

    public ConnectModel(ProcessorContext context, Element element) {
        type = element;
        // Precondition: the annotated element must be a type, or this cast throws
        // ClassCastException.
        TypeElement classElement = (TypeElement) element;
        className = classElement.getQualifiedName().toString();
        SonicConnect serviceAnnotation = element.getAnnotation(SonicConnect.class);
        // An empty annotation name falls back to the simple name; for example, class
        // com.x.OrderService with name "" gets the name "OrderService".
        this.name = !"".equals(serviceAnnotation.name()) ? serviceAnnotation.name()
                : classElement.getSimpleName().toString();
        this.tags = serviceAnnotation.tags();
        this.baseUrl = serviceAnnotation.baseUrl();
        this.client = serviceAnnotation.client();
        // The interface is named by its qualified string, so the check needs no dependency on that
        // interface at processor build time.
        this.xqAware = ElementUtil.implementsInterface(context.getTypes(), context.getElements(), classElement.asType(),
                "com.progress.sonic.esb.camel.XQInitContextAware");
        // A failed read reports a compile error on the element, but construction continues and
        // springConfig stays null.
        if (!serviceAnnotation.springConfigFilePath().isEmpty()) {
            String springConfigFilePath = serviceAnnotation.springConfigFilePath();
            try {
                setSpringConfig(loadSpringConfiguration(context.getFiler(), springConfigFilePath));
            } catch (IOException e) {
                context.getMessager().printMessage(Diagnostic.Kind.ERROR,
                        String.format("Cannot read Spring configuration from %s, error message: %s",
                                springConfigFilePath, e.getMessage()),
                        element);
            }
        }
        // A null parent path makes this the root resource, named "root", with the class-level
        // @Path as its path.
        ResourceModel rootResource = new ResourceModel(context, classElement, null);
        resources.add(rootResource);
        // methods
        List<ExecutableElement> methods = ElementFilter.methodsIn(classElement.getEnclosedElements());
        for (ExecutableElement method : methods) {
            Path methodPath = method.getAnnotation(Path.class);
            // Methods whose @Path is absent or empty are skipped here; the root resource already
            // merged the parameters of request methods that have no @Path.
            if (methodPath != null && !"".equals(methodPath.value())) {
                // The child path is built on the root's sanitized path, e.g. root "/orders" and
                // method "{id}" give "/orders/{id}".
                ResourceModel resource = new ResourceModel(context, method, rootResource.getPath());
                // A method whose qualified path equals an earlier resource's is dropped, and the
                // first one is kept.
                if (!resources.contains(resource)) {
                    resources.add(resource);
                }
            }
        }
    }

    /**
     * Resolves the path against the class output root with an empty package and reads the whole
     * file into memory, decoding it as UTF-8. An IOException goes to the constructor, which turns
     * it into a compile error.
     */
    private String loadSpringConfiguration(Filer filer, String springConfigFilePath) throws IOException {
        try (InputStream inputStream =
                filer.getResource(StandardLocation.CLASS_OUTPUT, "", springConfigFilePath).openInputStream()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int readByte;
            // Reads one byte at a time until end of stream (-1).
            while ((readByte = inputStream.read()) != -1) {
                baos.write(readByte);
            }
            return baos.toString(StandardCharsets.UTF_8.name());
        }
    }

    public Element getType() {
        return type;
    }

    public Set<ResourceModel> getResources() {
        // Read-only view; callers iterate in insertion order and cannot add resources.
        return Collections.unmodifiableSet(resources);
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public boolean isXqAware() {
        return xqAware;
    }

    public void setXqAware(boolean xqAware) {
        this.xqAware = xqAware;
    }

    public String getSpringConfig() {
        return springConfig;
    }

    public void setSpringConfig(String springConfig) {
        this.springConfig = springConfig;
    }

    @Override
    public String toString() {
        return "ConnectModel [type=" + type + ", className=" + className + ", name=" + name + ", tags=" + tags
                + ", baseUrl=" + baseUrl + ", client=" + client + ", xqAware=" + xqAware + ", springConfig="
                + springConfig + ", resources=" + resources + "]";
    }
}
