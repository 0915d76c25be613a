package com.dorvemex.sonic.esb.annotation.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

/**
 * Type helpers shared by the annotation processors.
 */
public final class ElementUtil {

    private ElementUtil() {
    }

    /**
     * @return true when the type is assignable to the named interface, false when that interface is
     *         not on the compile class path
     */
    public static boolean implementsInterface(Types types, Elements elements, TypeMirror type, String interfaceName) {
        // getTypeElement gives null for a name it cannot find, so an interface missing from the
        // class path answers false instead of failing in asType().
        TypeElement interfaceElement = elements.getTypeElement(interfaceName);
        if (interfaceElement == null) {
            return false;
        }
        // Both sides are erased, so type arguments never decide the result: a List<String> is
        // checked as the raw List against the raw interface.
        return types.isAssignable(types.erasure(type), types.erasure(interfaceElement.asType()));
    }

    /**
     * Java class of a type: primitives give their class, arrays the class of their component,
     * declared types their class when it loads by name, anything else Object.
     */
    public static Class<?> classFromType(Types types, TypeMirror type) {
        switch (type.getKind()) {
            case BOOLEAN:
                return boolean.class;
            case BYTE:
                return byte.class;
            case SHORT:
                return short.class;
            case INT:
                return int.class;
            case LONG:
                return long.class;
            case CHAR:
                return char.class;
            case FLOAT:
                return float.class;
            case DOUBLE:
                return double.class;
            case ARRAY:
                // Array dimensions are dropped, so int[][] gives int.class; classToXmlType takes
                // the collection flag as a separate argument.
                return classFromType(types, ((ArrayType) type).getComponentType());
            case DECLARED:
                try {
                    // Class.forName sees only classes loadable by this class's loader. Other types
                    // become Object, as do nested types, which print as Outer.Inner rather than
                    // the binary name Outer$Inner.
                    return Class.forName(types.erasure(type).toString());
                } catch (ClassNotFoundException e) {
                    return Object.class;
                }
            default:
                return Object.class;
        }
    }

    /**
     * XML Schema type, with the xs: prefix, of a Java class.
     */
    public static String classToXmlType(Class<?> javaType, boolean isCollection) {
        // Must stay before the byte check: a byte collection maps to base64 data, not to a list of
        // xs:byte.
        if (isCollection && (javaType == byte.class || javaType == Byte.class)) {
            return "xs:base64Binary";
        }
        if (javaType == String.class || javaType == char.class || javaType == Character.class) {
            return "xs:string";
        }
        if (javaType == boolean.class || javaType == Boolean.class) {
            return "xs:boolean";
        }
        if (javaType == byte.class || javaType == Byte.class) {
            return "xs:byte";
        }
        if (javaType == short.class || javaType == Short.class) {
            return "xs:short";
        }
        if (javaType == int.class || javaType == Integer.class) {
            return "xs:int";
        }
        if (javaType == long.class || javaType == Long.class) {
            return "xs:long";
        }
        if (javaType == float.class || javaType == Float.class) {
            return "xs:float";
        }
        if (javaType == double.class || javaType == Double.class) {
            return "xs:double";
        }
        if (javaType == BigDecimal.class) {
            return "xs:decimal";
        }
        if (javaType == BigInteger.class) {
            return "xs:integer";
        }
        // isAssignableFrom also maps subclasses, such as java.sql.Timestamp or GregorianCalendar.
        if (Date.class.isAssignableFrom(javaType) || Calendar.class.isAssignableFrom(javaType)) {
            return "xs:dateTime";
        }
        return "xs:anyType";
    }
}
