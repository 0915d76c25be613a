/*
 * Models one REST resource, built either from a class (the root) or from a method. Construction
 * first sets the name and sanitized path. Then it registers template parameters named in the path,
 * followed by matrix and query parameters from annotated fields (for a class) or method parameters
 * (for a method). Last, it builds a qualified path with the matrix and query parameters appended.
 * The root also absorbs the parameters of every GET, POST, PUT or DELETE method that has no @Path.
 * Equality and hashing use only the qualified path.
 */
package com.dorvemex.sonic.esb.connect.processor.model;

import com.dorvemex.sonic.esb.annotation.util.ElementUtil;
import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

public class ResourceModel {
    /**
     * Name given to the resource built from the class itself.
     */
    public static final String ROOT = "root";
    private final Element type;
    private String name;
    private String path;
    private String qualifiedPath;
    /**
     * Insertion order decides the order in which matrix and query parameters are appended to the
     * qualified path.
     */
    private final Set<ParameterModel> parameters = new LinkedHashSet<>();

    public ResourceModel(ProcessorContext context, Element element, String parentPath) {
        this.type = element;
        Path pathAnnotation = element.getAnnotation(Path.class);
        // A null parent marks the root; path must be assigned before registerRootParameters, which
        // passes this.path as the parent of each inner method.
        if (parentPath == null) {
            this.name = ROOT;
            this.path = sanitizeAnnotationPath(pathAnnotation, null);
            // collect the parameters of every request method without its own path
            registerRootParameters(context, element);
        } else if (element instanceof ExecutableElement) {
            // Method resources are named after the method's simple name.
            this.name = element.getSimpleName().toString();
            this.path = sanitizeAnnotationPath(pathAnnotation, parentPath);
        }
        // Template parameters are registered first, then matrix, then query, and all from the
        // already sanitized path.
        registerPathParameters(context);
        registerMatrixParameters(context);
        registerQueryParameters(context);
        // Computed last, because it depends on the full parameter set.
        this.qualifiedPath = createPathWithParameters(path);
    }

    /**
     * Transform resource model path into a Camel compatible path appending the MATRIX and
     * QUERY parameters of this resource if they are available
     * 
     * @param path resource path
     * @return the qualified Camel path including parameters
     */
    private String createPathWithParameters(String path) {
        // Example: path "/orders/{id}" with matrix parameter v and query parameters a and b gives
        // "/orders/{id};v={v}?a={a}&b={b}". Template parameters add nothing, since they are
        // already in the path.
        StringBuilder sb = new StringBuilder(path);
        String paramSeparator = ";";
        for (ParameterModel p : parameters) {
            // Every matrix parameter gets its own ";" prefix.
            if (p.getKind() == ParameterKind.MATRIX) {
                sb.append(paramSeparator).append(p.getName()).append("=").append("{").append(p.getName()).append("}");
            }
        }
        // The first query parameter is introduced by "?" and each later one by "&".
        paramSeparator = "?";
        for (ParameterModel p : parameters) {
            if (p.getKind() == ParameterKind.QUERY) {
                sb.append(paramSeparator).append(p.getName()).append("=").append("{").append(p.getName()).append("}");
                // Matrix and query entries come from a HashMap in getParamMap, so their order is
                // that map's iteration order, not declaration order.
                paramSeparator = "&";
            }
        }
        return sb.toString();
    }

    /**
     * Builds the resource path from the annotation value appended to the parent path, removing
     * regular definitions from template parameters.
     * <p>
     * Without parent path the following cases are translated:
     * <li>null -> "/"
     * <li>"" -> "/"
     * <li>"/" -> "/"
     * <li>"/{a}" -> "/{a}"
     * <li>"/{a:regex}" -> "/{a}"
     * <li>"/{user:.*}" -> "/{user}"
     * <li>"{user}" -> "/{user}"
     * <li>"/a" -> "/a"
     */
    private String sanitizeAnnotationPath(Path path, String parentPath) {
        // Example: parent "/orders" with value "{id:\\d+}" becomes "{id}" and then "/orders/{id}";
        // with no parent, a value of "/" becomes "" and then "/".
        String value = path != null ? path.value() : null;
        String result;
        if (value != null) {
            if (value.isEmpty()) {
                result = "";
            } else if (value.startsWith("/")) {
                // A lone "/" yields an empty result; otherwise the leading slash is stripped
                // before sanitizing, and callers add it back.
                result = value.length() == 1 ? "" : sanitizePathParam(value.substring(1));
            } else {
                result = sanitizePathParam(value);
            }
        } else {
            result = "";
        }
        // root resource
        if (parentPath == null) {
            // The root path always starts with exactly one "/".
            return "/" + result;
        }
        // A slash is inserted only when the parent lacks a trailing one, e.g. "/" plus "x" gives
        // "/x" and "/a" plus "x" gives "/a/x". An empty result leaves the parent unchanged.
        if (!parentPath.endsWith("/") && !result.isEmpty()) {
            return parentPath + "/" + result;
        }
        return parentPath + result;
    }

    /**
     * Sanitize path parameters removing regular expressions or other configuration preceded
     * by ':'. Parameter configuration is sanitized even if param value is empty (no name)
     */
    private String sanitizePathParam(String value) {
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, and empty inner segments are skipped below, so
        // "a//b" yields "a/b".
        String[] paramList = value.split("/");
        for (int i = 0; i < paramList.length; i++) {
            if (!paramList[i].isEmpty()) {
                if (paramList[i].startsWith("{")) {
                    String sanitizedParam;
                    int paramConfig = paramList[i].indexOf(":");
                    // Everything from the first ':' up to the closing brace is discarded, e.g.
                    // "{user:.*}" becomes "{user}".
                    if (paramConfig > 0) {
                        // {id:regex}
                        sanitizedParam = paramList[i].substring(0, paramConfig).trim() + "}";
                    } else {
                        // {id}
                        sanitizedParam = paramList[i];
                    }
                    sb.append(sanitizedParam);
                } else {
                    sb.append(paramList[i]);
                }
                // add separator if it is not the last element
                if (i < paramList.length - 1) {
                    sb.append("/");
                }
            }
        }
        return sb.toString();
    }

    private void addParameter(ProcessorContext context, String paramName, Element paramElement, ParameterKind kind) {
        String paramType;
        if (paramElement != null) {
            // Array-typed elements are reported as collections; the element type and this flag are
            // mapped to an XML type by ElementUtil.
            boolean isCollection = paramElement.asType().getKind() == TypeKind.ARRAY;
            Class<?> javaType = ElementUtil.classFromType(context.getTypes(), paramElement.asType());
            paramType = ElementUtil.classToXmlType(javaType, isCollection);
        } else {
            // When no annotated field or parameter matches the name, the parameter is typed as
            // Object.
            paramType = ElementUtil.classToXmlType(Object.class, false);
        }
        ParameterModel parameter = new ParameterModel(paramName, paramType, kind);
        parameters.add(parameter);
    }

    /**
     * Maps each annotation's value() to the annotated element. A class contributes its fields and
     * a method its parameters. A later element with the same value replaces an earlier one.
     */
    private <A extends Annotation> Map<String, Element> getParamMap(Class<A> annotationClass) {
        Map<String, Element> paramMap = new HashMap<>();
        List<? extends Element> paramElements;
        // Any element that is not a type is assumed to be a method and cast to ExecutableElement.
        if (type instanceof TypeElement) {
            TypeElement classElement = (TypeElement) type;
            paramElements = ElementFilter.fieldsIn(classElement.getEnclosedElements());
        } else {
            ExecutableElement methodElement = (ExecutableElement) type;
            paramElements = methodElement.getParameters();
        }
        for (Element e : paramElements) {
            Annotation annotation = e.getAnnotation(annotationClass);
            if (annotation != null) {
                String value;
                try {
                    // value() is called through reflection because the JAX-RS parameter
                    // annotations share no common interface exposing it.
                    Method valueMethod = annotationClass.getMethod("value");
                    value = (String) valueMethod.invoke(annotation);
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                        | IllegalArgumentException | InvocationTargetException ex) {
                    // Reflection failures become an unchecked exception, which escapes both the
                    // ResourceModel and ConnectModel constructors.
                    throw new RuntimeException("Invalid method", ex);
                }
                paramMap.put(value, e);
            }
        }
        return paramMap;
    }

    private void registerRootParameters(ProcessorContext context, Element element) {
        List<ExecutableElement> methods = ElementFilter.methodsIn(element.getEnclosedElements());
        // add the parameters of every request method bound to the root path
        for (ExecutableElement method : methods) {
            // Only request methods bound to the root path qualify; methods with @Path become
            // separate resources in ConnectModel.
            if (method.getAnnotation(Path.class) == null && (method.getAnnotation(GET.class) != null
                    || method.getAnnotation(POST.class) != null || method.getAnnotation(PUT.class) != null
                    || method.getAnnotation(DELETE.class) != null)) {
                // Each qualifying method is built as a temporary child resource, and only its
                // parameters are kept and merged into the root's set.
                ResourceModel innerMethod = new ResourceModel(context, method, this.path);
                this.parameters.addAll(innerMethod.getParameters());
            }
        }
    }

    private void registerPathParameters(ProcessorContext context) {
        List<String> pathParameters = new ArrayList<>();
        // Example: "/orders/{id}/items" splits into "", "orders", "{id}" and "items", yielding the
        // template name "id".
        String[] pathList = this.path.split("/");
        for (String p : pathList) {
            if (p.startsWith("{")) {
                int paramClose = p.indexOf("}");
                // A segment that opens "{" without a closing "}" reports a compile error on this
                // element, and scanning continues.
                if (paramClose > 0) {
                    pathParameters.add(p.substring(1, paramClose).trim());
                } else {
                    context.getMessager().printMessage(Diagnostic.Kind.ERROR, "Invalid path param '" + path + "'",
                            this.type);
                }
            }
        }
        Map<String, Element> pathParamMap = getParamMap(PathParam.class);
        for (String p : pathParameters) {
            // A template name without a matching @PathParam passes null and is typed as Object.
            addParameter(context, p, pathParamMap.get(p), ParameterKind.TEMPLATE);
        }
    }

    private void registerMatrixParameters(ProcessorContext context) {
        Map<String, Element> matrixParamMap = getParamMap(MatrixParam.class);
        for (Map.Entry<String, Element> p : matrixParamMap.entrySet()) {
            // Matrix and query parameters are registered from their annotations alone, whether or
            // not they appear in the path.
            addParameter(context, p.getKey(), p.getValue(), ParameterKind.MATRIX);
        }
    }

    private void registerQueryParameters(ProcessorContext context) {
        Map<String, Element> queryParamMap = getParamMap(QueryParam.class);
        for (Map.Entry<String, Element> p : queryParamMap.entrySet()) {
            addParameter(context, p.getKey(), p.getValue(), ParameterKind.QUERY);
        }
    }

    public Element getType() {
        return type;
    }

    public Set<ParameterModel> getParameters() {
        return Collections.unmodifiableSet(parameters);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Changing the path does not recompute qualifiedPath, which stays as built in the constructor.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getQualifiedPath() {
        return qualifiedPath;
    }

    public void setQualifiedPath(String qualifiedPath) {
        this.qualifiedPath = qualifiedPath;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only qualifiedPath takes part, matching equals; two resources with different names but
        // the same qualified path are equal.
        result = prime * result + ((qualifiedPath == null) ? 0 : qualifiedPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ResourceModel other = (ResourceModel) obj;
        // Two resources with null qualified paths are equal.
        if (qualifiedPath == null) {
            if (other.qualifiedPath != null) {
                return false;
            }
        } else if (!qualifiedPath.equals(other.qualifiedPath)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ResourceModel [type=" + type + ", name=" + name + ", path=" + path + ", qualifiedPath=" + qualifiedPath
                + ", parameters=" + parameters + "]";
    }
}
