package com.dorvemex.sonic.esb.connect.processor.model;

import java.util.Objects;

public class ParameterModel {
    private final String name;
    private final String type;
    private final ParameterKind kind;

    public ParameterModel(String name, String type, ParameterKind kind) {
        this.name = name;
        this.type = type;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public ParameterKind getKind() {
        return kind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, kind);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ParameterModel other = (ParameterModel) obj;
        return Objects.equals(name, other.name) && kind == other.kind;
    }
}
