/*
 * Kinds of parameter a resource registers: path template, matrix, query.
 */
package com.dorvemex.sonic.esb.connect.processor.model;

public enum ParameterKind {
    TEMPLATE, MATRIX, QUERY;
}
