package com.dorvemex.sonic.esb.pojo.processor.model;

/**
 * Immutable description of one operation parameter. contentType is the enclosing operation's, not
 * one of its own.
 */
public class ParameterModel {
    private final String name;
    private final String inputType;
    private final boolean collection;
    private final String contentType;

    public ParameterModel(String name, String inputType, boolean collection, String contentType) {
        this.name = name;
        this.inputType = inputType;
        this.collection = collection;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getInputType() {
        return inputType;
    }

    public boolean isCollection() {
        return collection;
    }

    public String getContentType() {
        return contentType;
    }
}
