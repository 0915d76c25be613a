package com.dorvemex.sonic.esb.pojo.processor.model;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.annotation.SonicPOJO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

public class ServiceModel {
    private final Element type;
    private final String className;
    private final String name;
    private final String displayName;
    private final String description;
    private final String instanceName;
    private final List<AttributeModel> attributes = new ArrayList<>();
    private final List<OperationModel> operations = new ArrayList<>();

    public ServiceModel(ProcessorContext context, Element element) {
        type = element;
        // The element must be a TypeElement carrying @SonicPOJO.
        TypeElement classElement = (TypeElement) element;
        className = classElement.getQualifiedName().toString();
        SonicPOJO serviceAnnotation = element.getAnnotation(SonicPOJO.class);
        this.name = !"".equals(serviceAnnotation.name()) ? serviceAnnotation.name()
                : classElement.getSimpleName().toString();
        // An empty string counts as unset. displayName and instanceName fall back to name, which
        // falls back to the simple class name. @SonicPOJO(name = "Rates") on RateService gives
        // instanceName "Rates".
        this.displayName = !"".equals(serviceAnnotation.displayName()) ? serviceAnnotation.displayName() : name;
        this.description = serviceAnnotation.description();
        this.instanceName = !"".equals(serviceAnnotation.instanceName()) ? serviceAnnotation.instanceName() : name;
    }

    public Element getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Read-only views; the add methods are the only way to change the lists.
     */
    public List<AttributeModel> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    public void addAttribute(AttributeModel attribute) {
        attributes.add(attribute);
    }

    public List<OperationModel> getOperations() {
        return Collections.unmodifiableList(operations);
    }

    public void addOperation(OperationModel operation) {
        operations.add(operation);
    }
}
