package com.dorvemex.sonic.esb.pojo.processor.model;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.annotation.InitParameter;

import javax.lang.model.element.Element;

public class AttributeModel {
    private final Element type;
    private final String name;
    private final String displayName;
    private final String description;
    private final String defaultValue;
    private final boolean required;
    private final boolean hidden;
    private final boolean readOnly;
    private final boolean enableSubstitution;
    private final boolean password;

    public AttributeModel(ProcessorContext context, Element element) {
        type = element;
        InitParameter attributeAnnotation = element.getAnnotation(InitParameter.class);
        // the validator looks the setter up by this name
        this.name = !"".equals(attributeAnnotation.name()) ? attributeAnnotation.name()
                : element.getSimpleName().toString();
        // An empty string counts as unset. A field "rate" with no names set gets "rate" for both
        // name and displayName.
        this.displayName = !"".equals(attributeAnnotation.displayName()) ? attributeAnnotation.displayName() : name;
        this.description = attributeAnnotation.description();
        // Description and default value are kept as given. An unset value stays the empty string
        // and is not replaced.
        this.defaultValue = attributeAnnotation.defaultValue();
        this.required = attributeAnnotation.required();
        this.hidden = attributeAnnotation.hidden();
        this.readOnly = attributeAnnotation.readOnly();
        this.enableSubstitution = attributeAnnotation.enableSubstitution();
        this.password = attributeAnnotation.password();
    }

    public Element getType() {
        return type;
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

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isEnableSubstitution() {
        return enableSubstitution;
    }

    public boolean isPassword() {
        return password;
    }
}
