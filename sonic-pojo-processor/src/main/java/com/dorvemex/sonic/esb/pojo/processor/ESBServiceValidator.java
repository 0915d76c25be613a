package com.dorvemex.sonic.esb.pojo.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.processor.model.AttributeModel;
import com.dorvemex.sonic.esb.pojo.processor.model.OperationModel;
import com.dorvemex.sonic.esb.pojo.processor.model.ServiceModel;

import java.util.List;
import java.util.Set;

import javax.annotation.processing.Messager;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

/** Validates whole ESB services and its parameters/operations */
public class ESBServiceValidator {

  private final Messager messager;
  
  public ESBServiceValidator(ProcessorContext context) {
    this.messager = context.getMessager();
  }

  /** Validate service annotations */
  public boolean validateService(ServiceModel service) {
    // Validations
    boolean hasError = false;
    
    // Service must have minimum one operation
    if (service.getOperations().isEmpty()) {
      addError(service.getType(), service.getName() + " service must have operations");
      hasError = true;
    }
    
    // Validate every attribute
    for (AttributeModel attribute : service.getAttributes()) {
      if (!validateAttribute(attribute)) {
        hasError = true;
      }
    }
    
    // Validate every operation
    for (OperationModel operation : service.getOperations()) {
      if (!validateOperation(operation)) {
        hasError = true;
      }
    }    
    
    // True only if no check failed. Both loops run to the end even after a failure, so one compile
    // reports every bad attribute and operation.
    return !hasError;
  }

  /** Validate annotated service attribute */
  private boolean validateAttribute(AttributeModel attribute) {
    // Attribute must have a public setter
    if (!hasAttributeSetter(attribute)) {
      addError(attribute.getType(), attribute.getName() + " attribute must implement a public setter method");
      return false;
    }
    
    return true;
  }

  /** Validate annotated service operation */
  private boolean validateOperation(OperationModel operation) {
    // The cast requires the operation's element to be a method; any other element kind throws
    // ClassCastException here.
    ExecutableElement method = (ExecutableElement)operation.getType();
    Set<Modifier> modifiers = method.getModifiers();
    
    // Must be public
    if (!modifiers.contains(Modifier.PUBLIC)) {
      addError(method, operation.getName() + " operation must be public");
      return false;
    }

    // Cannot be static
    if (modifiers.contains(Modifier.STATIC)) {
      addError(method, operation.getName() + " operation must not be static");
      return false;
    }
    
    // Requires return type
    if (method.getReturnType().getKind().equals(TypeKind.VOID)) {
      addError(method, operation.getName() + " operation must have return type");
      return false;
    }
    
    return true;
  }
  
  /** Test, if attribute setter is implemented with public access */
  private boolean hasAttributeSetter(AttributeModel attribute) {
    // For attribute "rate" the two names are "setRate" and "setrate". The plain form keeps the
    // name exactly as it stands.
    String capitalizedSetter = "set" + upperFirstLetter(attribute.getName());
    String plainSetter = "set" + attribute.getName();
    
    // Use class that has attribute to find its setter
    Element attributeClass = attribute.getType().getEnclosingElement();
    ExecutableElement attributeSetterElement = null;
    List<ExecutableElement> classMethods = ElementFilter.methodsIn(attributeClass.getEnclosedElements());
    for (ExecutableElement e : classMethods) {
      // The first method with either name decides the result, even if it is not public. Parameter
      // types and count are not checked.
      if (e.getSimpleName().toString().equals(capitalizedSetter) || e.getSimpleName().toString().equals(plainSetter)) {
        attributeSetterElement = e;
        break;
      }
    }

    return attributeSetterElement != null && attributeSetterElement.getModifiers().contains(Modifier.PUBLIC);
  }
  
  /**
   * Returns string with first letter in upper case
   * @param name Input string
   * @return Input string with first letter in upper case
   */
  private String upperFirstLetter(String name) {
    // Two letter or more name -> first letter + others
    if (name.length() > 1) {
      // "rate" becomes "Rate". The rest of the name keeps its case.
      return name.substring(0, 1).toUpperCase() + name.substring(1);
    // One letter name -> name in upper case
    } else if (name.length() == 1){
      return name.toUpperCase();
    }
    // Empty name -> empty string
    return "";
  }

  /**
   * Add annotation processing error
   * @param element Element that caused error
   * @param message Error message, supports '%s' argument tokens as parameter placeholders
   * @param args Message parameters
   */
  private void addError(Element element, String message, Object... args) {
    String formattedMessage = String.format(message, args);
    messager.printMessage(Diagnostic.Kind.ERROR, formattedMessage, element);
  }
  
}
