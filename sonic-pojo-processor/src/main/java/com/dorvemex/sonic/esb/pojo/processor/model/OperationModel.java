package com.dorvemex.sonic.esb.pojo.processor.model;

import com.dorvemex.sonic.esb.annotation.util.ElementUtil;
import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.annotation.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

public class OperationModel {
    private final Element type;
    private final String name;
    private final String description;
    private final String outputName;
    private final String contentType;
    private final String outputType;
    private final boolean collection;
    private final List<ParameterModel> parameters = new ArrayList<>();

    public OperationModel(ProcessorContext context, Element element) {
        type = element;
        ExecutableElement method = (ExecutableElement) element;
        Operation operationAnnotation = element.getAnnotation(Operation.class);
        // An empty annotation name falls back to the method name, so @Operation on parts() with
        // name "split" is known as "split".
        this.name = !"".equals(operationAnnotation.name()) ? operationAnnotation.name()
                : method.getSimpleName().toString();
        this.description = operationAnnotation.description();
        // An empty outputName stays empty here.
        this.outputName = operationAnnotation.outputName();
        this.contentType = operationAnnotation.contentType();
        // Only arrays count as collections. A String[] return gives true, a List gives false.
        this.collection = method.getReturnType().getKind() == TypeKind.ARRAY;
        this.outputType = toXmlType(context, method.getReturnType());
        for (VariableElement parameter : method.getParameters()) {
            // Parameters keep declaration order and all take the operation's contentType. In the
            // test both parameters of "split" get "text/xml".
            parameters.add(new ParameterModel(parameter.getSimpleName().toString(),
                    toXmlType(context, parameter.asType()), parameter.asType().getKind() == TypeKind.ARRAY,
                    contentType));
        }
    }

    /**
     * The array flag is passed along with the class. In the test byte[] yields xs:base64Binary and
     * String[] yields xs:string, each with collection true.
     */
    private static String toXmlType(ProcessorContext context, TypeMirror type) {
        Class<?> javaType = ElementUtil.classFromType(context.getTypes(), type);
        return ElementUtil.classToXmlType(javaType, type.getKind() == TypeKind.ARRAY);
    }

    public Element getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOutputName() {
        return outputName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getOutputType() {
        return outputType;
    }

    public boolean isCollection() {
        return collection;
    }

    public List<ParameterModel> getParameters() {
        // A read-only view. Parameters are fixed when the constructor runs.
        return Collections.unmodifiableList(parameters);
    }
}
