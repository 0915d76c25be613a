/*
 * Builds a ServiceModel for each class marked SonicPOJO in a round, attaches to it the models of
 * its Operation and InitParameter members, then validates each model and generates its files only
 * when validation passes. Services are gathered before members because each member finds its
 * service by looking up its enclosing element in the shared services map. The map is emptied at
 * the end of the round. When the "disabled" option is present, every round only prints a warning.
 */
package com.dorvemex.sonic.esb.pojo.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.annotation.InitParameter;
import com.dorvemex.sonic.esb.pojo.annotation.Operation;
import com.dorvemex.sonic.esb.pojo.annotation.SonicPOJO;
import com.dorvemex.sonic.esb.pojo.processor.model.AttributeModel;
import com.dorvemex.sonic.esb.pojo.processor.model.OperationModel;
import com.dorvemex.sonic.esb.pojo.processor.model.ServiceModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

public class AnnotationProcessor extends AbstractProcessor {

  /**
   * Handed to the generator and the validator, which take their Filer and Messager from it.
   */
  private ProcessorContext context;
  private ESBServiceGenerator generator;
  private ESBServiceValidator validator;
  /** Contains found ESB services for further processing */
  private Map<Element, ServiceModel> services;
  /** True if annotation processor has been disabled */
  private boolean disabled;
  
  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);
    context = new ProcessorContext(processingEnv);
    generator = new ESBServiceGenerator(context);
    validator = new ESBServiceValidator(context);
    // Insertion order keeps validation and generation in the order the services were found in the
    // round.
    services = new LinkedHashMap<Element, ServiceModel>();
    // Only the key's presence counts, so both -Adisabled and -Adisabled=false turn the processor
    // off.
    disabled = processingEnv.getOptions().containsKey("disabled");
  }
  
  @Override
  public Set<String> getSupportedOptions() {
    // Declaring the option keeps javac from warning that -Adisabled was recognized by no
    // processor.
    return Collections.singleton("disabled");
  }

  @Override
  public Set<String> getSupportedAnnotationTypes() {
    Set<String> annotations = new LinkedHashSet<String>();
    annotations.add(SonicPOJO.class.getCanonicalName());
    annotations.add(Operation.class.getCanonicalName());
    annotations.add(InitParameter.class.getCanonicalName());
    
    return annotations;
  }


  @Override
  public SourceVersion getSupportedSourceVersion() {
    return SourceVersion.latestSupported();
  }
  
  @Override
  public boolean process(Set<? extends TypeElement> annotations,
      RoundEnvironment roundEnv) {
        
    if (disabled) {
      context.getMessager().printMessage(Diagnostic.Kind.WARNING, "Sonic POJO annotation processor disabled");
      // Returning true claims the three annotations even while disabled, so no other processor
      // receives them.
      return true;
    }
    
    // This loop must run before the two member loops, or getEnclosedServiceType would find no
    // service to attach members to.
    for (Element annotatedElement : roundEnv.getElementsAnnotatedWith(SonicPOJO.class)) {
      ServiceModel service = new ServiceModel(context, annotatedElement);
      // The key is the model's type, which must equal the enclosing element of its members for the
      // lookups below to match.
      services.put(service.getType(), service);
    }

    for (Element annotatedElement : roundEnv.getElementsAnnotatedWith(Operation.class)) {
      OperationModel operation = new OperationModel(context, annotatedElement);
      ServiceModel serviceType = getEnclosedServiceType(annotatedElement);
      
      // An Operation method whose class was not registered as a service in this round is dropped
      // without any diagnostic.
      if (serviceType != null) {
        serviceType.addOperation(operation);
      }
    }

    for (Element annotatedElement : roundEnv.getElementsAnnotatedWith(InitParameter.class)) {
      AttributeModel attribute = new AttributeModel(context, annotatedElement);
      ServiceModel service = getEnclosedServiceType(annotatedElement);
      
      if (service != null) {
        service.addAttribute(attribute);
      }
    }

    // In the round that found them: javac renews the elements of their members in later rounds
    if (!services.isEmpty()) {
      for (ServiceModel service : services.values()) {
        // A failing service has already reported its errors, gets no files, and does not stop the
        // remaining services.
        if (validator.validateService(service)) {
          generator.generateService(service);
        }
      }
      // Clearing means each service is generated once, and a later round starts from an empty map.
      services.clear();
    }
    
    return true;
  }

  /**
   * Returns service model that was used to process Element
   * @param element Element of operation or initParameter 
   * @return Service model that was used to process element. Null is returned otherwise
   */
  private ServiceModel getEnclosedServiceType(Element element) {
    // For an Operation method run() in class Foo, the enclosing element is Foo's TypeElement, so
    // this returns Foo's model, or null if Foo was not collected.
    return services.get(element.getEnclosingElement());
  }
}
