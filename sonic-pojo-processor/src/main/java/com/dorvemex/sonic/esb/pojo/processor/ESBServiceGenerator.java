/*
 * Turns one validated ServiceModel into four resources written through the Filer to the
 * generated-source location under package sonicesb.services: a service-type XML named
 * <name>.esbstyp, a <name>.properties file with labels and parameter metadata, an interface XML
 * named <name>Interface.xml that lists the operations, and a copy of an optional <name>.gif icon.
 * The XML and properties builders walk the same attribute list. Both also append a hidden delegate
 * init parameter whose default is the POJO class name, plus one operationId runtime parameter, so
 * the two descriptors stay aligned. An exception in any step skips the later steps for that
 * service and is reported as a compile error on the class.
 */
package com.dorvemex.sonic.esb.pojo.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.processor.model.AttributeModel;
import com.dorvemex.sonic.esb.pojo.processor.model.OperationModel;
import com.dorvemex.sonic.esb.pojo.processor.model.ParameterModel;
import com.dorvemex.sonic.esb.pojo.processor.model.ServiceModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.lang.model.element.Element;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Generates required service files from service model
 */
public class ESBServiceGenerator {

  private final Filer filer;
  private final Messager messager;
  
  /**
   * Resolved once at construction and used only in the classpath entry of the .esbstyp file.
   */
  private final String projectName;
  /** Package for generated Sonic files */
  private static final String SONIC_PACKAGE = "sonicesb.services";
  /** Location for generated Sonic files */
  private static final StandardLocation SONIC_LOCATION = StandardLocation.SOURCE_OUTPUT;
  
  public ESBServiceGenerator(ProcessorContext context) {
    this.filer = context.getFiler();
    this.messager = context.getMessager();
    // Must come after the filer assignment, because getProjectName creates a probe resource
    // through the filer.
    this.projectName = getProjectName();
  }

  /** Generate Sonic ESB service files */ 
  public void generateService(ServiceModel service) {
    try {
      // Create "<service>.esbstyp" file
      Document esbTypeXml = createEsbtypXml(service);
      // The files are written in a fixed order, so an exception while writing the .esbstyp file
      // leaves the properties, interface and icon files unwritten.
      writeSonicXml(service.getName() + ".esbstyp", esbTypeXml);
      
      // Create "<service>.properties" file
      Properties esbTypeProperties = createEsbTypeProperties(service);
      writeSonicProperties(service.getName() + ".properties", esbTypeProperties);
      
      // Create "<service>Interface.xml" file
      Document esbTypeInterfaceXml = createEsbtypInterfaceXml(service);
      writeSonicXml(service.getName() + "Interface.xml", esbTypeInterfaceXml);
      
      copyServiceIconFile(service);
      
    } catch (Exception ex) {
      // Attaching the error to the service's element makes the compilation fail and points the
      // message at the annotated class.
      addError(service.getType(), "Error while generating " + service.getName() + " service resources: " + ex.getMessage());
    }
    
  }

  
  /** Copy the service icon file from the source file to the target file*/
  private void copyServiceIconFile(ServiceModel service) {
	  // The icon is looked up at the root of the source path, with no package, so service Orders
	  // reads Orders.gif.
	  String iconFileName = service.getName() + ".gif";
	  try {
		  FileObject inputFile = filer.getResource(StandardLocation.SOURCE_PATH, "", iconFileName);
		  
		  // The copy goes into the same package as the generated descriptors.
		  FileObject outputFile = filer.createResource(SONIC_LOCATION, SONIC_PACKAGE, iconFileName);
		  
		  InputStream inputStream = null;
		  OutputStream outputStream = null;

		  try {
			    inputStream = inputFile.openInputStream();
			    outputStream = outputFile.openOutputStream();
			    byte[] buffer = new byte[1024];
			    int length;
			    // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte icon
			    // takes reads of 1024, 1024 and 452 bytes.
			    while ((length = inputStream.read(buffer)) > 0) {
			      outputStream.write(buffer, 0, length);
			    }
			  } finally {
			    // Each stream is closed in its own try, so a failure closing the input still lets
			    // the output be closed. Close failures become compile errors.
			    if (inputStream != null) {
			    	try {
						inputStream.close();
					} catch (IOException e) {
						addError(service.getType(), e.getMessage());
					}
			    }
			    if (outputStream != null) {
			    	try {
						outputStream.close();
					} catch (IOException e) {
						addError(service.getType(), e.getMessage());
					}
			    }	
		  }	  
	    
	  } catch (FileNotFoundException e) {
		  // A missing icon is optional and is reported only as a note, so compilation continues.
		  messager.printMessage(Diagnostic.Kind.NOTE, "There is no Service Icon File");
		  
	  } catch (IOException ex) {
		  addError(service.getType(), "Error while copying Service Icon " + service.getName() + " service resources: " + ex.getMessage());
	  }
  }
  
  /**
   * Add annotation processing error
   * @param element Element that caused error
   * @param message Error message, supports '%s' argument tokens as parameter placeholders
   * @param args Message parameters
   */
  private void addError(Element element, String message, Object... args) {
    String formattedMessage = String.format(message, args);
    // Passing the element lets the compiler and IDEs place the error on the offending source
    // element.
    messager.printMessage(Diagnostic.Kind.ERROR, formattedMessage, element);
  }

  /** Creates "<service>.esbstyp" document */
  private Document createEsbtypXml(ServiceModel service) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = dbf.newDocumentBuilder();
    Document doc = builder.newDocument();

    // serviceType
    org.w3c.dom.Element serviceType = doc.createElement("serviceType");
    serviceType.setAttribute("name", service.getName());
    // The executor class is fixed; the POJO class itself is named only through the delegate init
    // parameter added below.
    serviceType.setAttribute("factoryClass", "com.sonicsw.xq.service.executor.POJOExecutor");
    serviceType.setAttribute("xmlns", "http://www.sonicsw.com/sonicxq");
    serviceType.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    serviceType.setAttribute("xsi:schemaLocation", "http://www.sonicsw.com/sonicxq file:///C:/Sonic/ESB2015/schema/serviceType.xsd");
    doc.appendChild(serviceType);
    
    // validParams
    org.w3c.dom.Element validParams = doc.createElement("validParams");
    serviceType.appendChild(validParams);
    
    // init
    org.w3c.dom.Element init = doc.createElement("init");
    validParams.appendChild(init);
    
    // stringParam (attributes)
    for (AttributeModel attribute : service.getAttributes()) {
      org.w3c.dom.Element initParam = doc.createElement("stringParam");
      initParam.setAttribute("name", attribute.getName());
      initParam.setAttribute("required", Boolean.toString(attribute.isRequired()));
      init.appendChild(initParam);
      
      org.w3c.dom.Element defaultValue = createDefaultValueElement(doc);
      defaultValue.setTextContent(attribute.getDefaultValue());
      initParam.appendChild(defaultValue);
    }
    
    // Init param for POJOExecutor delegation
    org.w3c.dom.Element initParamDelegate = doc.createElement("stringParam");
    initParamDelegate.setAttribute("name", "com.sonicsw.xq.service.executor.POJOExecutor.delegate");
    initParamDelegate.setAttribute("required", "false");
    init.appendChild(initParamDelegate);
    
    org.w3c.dom.Element defaultValueDelegate = createDefaultValueElement(doc);
    defaultValueDelegate.setTextContent(service.getClassName());
    initParamDelegate.appendChild(defaultValueDelegate);
    
    // runtime
    org.w3c.dom.Element runtime = doc.createElement("runtime");
    validParams.appendChild(runtime);
    
    // operationId
    org.w3c.dom.Element operationId = doc.createElement("stringParam");
    operationId.setAttribute("name", "operationId");
    runtime.appendChild(operationId);
    
    // classLoading
    org.w3c.dom.Element classLoading = doc.createElement("classLoading");
    serviceType.appendChild(classLoading);
    
    // serviceType
    org.w3c.dom.Element serviceTypeCL = doc.createElement("serviceType");
    classLoading.appendChild(serviceTypeCL);
    
    // classpath_list
    org.w3c.dom.Element clList = doc.createElement("classpath_list");
    serviceTypeCL.appendChild(clList);
    
    // classpath
    org.w3c.dom.Element clWorkspace = doc.createElement("classpath");
    clWorkspace.setTextContent("sonicfs:///workspace/" + projectName + "/lib/custom-services-classes.jar");
    clList.appendChild(clWorkspace);

    return doc;
  }
  
  /**
   * Creates common default value element for init parameter
   * @param doc Document to create element
   * @return Default value element for init parameter
   */
  private org.w3c.dom.Element createDefaultValueElement(Document doc) {
    org.w3c.dom.Element defaultValue = doc.createElement("default");
    // Shared by the attribute defaults and the delegate default, so every default is editable and
    // is not edited as a reference.
    defaultValue.setAttribute("edittable", "true");
    defaultValue.setAttribute("editAsRef", "false");
    
    return defaultValue;
  }
  
  /**
   * Returns name of the project, where annotation processor is running
   * @return Name of the project, where annotation processor is running
   */
  private final String getProjectName() {
    try {
      // Creates an empty .tmp file in the root of the class output only to learn where that root
      // is on disk.
      FileObject resource = filer.createResource(StandardLocation.CLASS_OUTPUT, "", ".tmp");
      Path projectPath = Paths.get(resource.toUri()).getParent().getParent();
      // For /w/app/target/classes/.tmp, two parents give /w/app/target. Its name is "target", so
      // one more step gives app. For /w/app/bin/.tmp, the result is /w/app, so the name is app.
      if ("target".equals(projectPath.getFileName().toString())) {
        projectPath = projectPath.getParent();
      }
      
      return projectPath.getFileName().toString();
    } catch (IOException ex) {
      // When the probe cannot be created, the project name is null for the whole life of this
      // generator.
      return null;
    }
  }
  
  /**
   * Creates "<service>.properties" properties
   * @param service Service model
   * @return Properties for ESB service 
   */
  private Properties createEsbTypeProperties(ServiceModel service) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("type.name", service.getName());
    properties.setProperty("type.displayName", service.getDisplayName());
    properties.setProperty("type.shortDesc", service.getDescription());
    properties.setProperty("type.defaultInstance", service.getInstanceName());
    properties.setProperty("type.isDecision", "false");
    properties.setProperty("type.mappingMode", "1");
    
    // Built as a comma-joined list. With attributes user and pass, it becomes "user,pass," and
    // then the delegate name is appended after the loop, which closes the trailing comma.
    String initParamNames = "";
    // stringParam (attributes)
    for (AttributeModel attribute : service.getAttributes()) {
      properties.setProperty("initParam." + attribute.getName() + ".name", attribute.getName());
      properties.setProperty("initParam." + attribute.getName() + ".displayName", attribute.getDisplayName());
      properties.setProperty("initParam." + attribute.getName() + ".shortDesc", attribute.getDescription());
      
      // The password type lets the attribute be shown masked, while other attributes are plain
      // strings.
      if (attribute.isPassword()) {
        properties.setProperty("initParam." + attribute.getName() + ".type", "password");
      } else {
        properties.setProperty("initParam." + attribute.getName() + ".type", "string");
      }
      properties.setProperty("initParam." + attribute.getName() + ".required", Boolean.toString(attribute.isRequired()));
      properties.setProperty("initParam." + attribute.getName() + ".hidden", Boolean.toString(attribute.isHidden()));
      properties.setProperty("initParam." + attribute.getName() + ".readOnly", Boolean.toString(attribute.isReadOnly()));
      properties.setProperty("initParam." + attribute.getName() + ".enableSubstitution", Boolean.toString(attribute.isEnableSubstitution()));
      properties.setProperty("initParam." + attribute.getName() + ".defaultValue", attribute.getDefaultValue());
      
      initParamNames += attribute.getName() + ",";
    }
    
    // Must match the delegate stringParam name in the .esbstyp file so both descriptors describe
    // the same parameter.
    String delegateInitParam = "com.sonicsw.xq.service.executor.POJOExecutor.delegate";
    properties.setProperty("initParam." + delegateInitParam + ".name", delegateInitParam);
    properties.setProperty("initParam." + delegateInitParam + ".displayName", "POJOExecutor.delegate");
    properties.setProperty("initParam." + delegateInitParam + ".shortDesc", "src/main/sonicesb/services");
    properties.setProperty("initParam." + delegateInitParam + ".type", "string");
    properties.setProperty("initParam." + delegateInitParam + ".required", "false");
    properties.setProperty("initParam." + delegateInitParam + ".hidden", "true");
    properties.setProperty("initParam." + delegateInitParam + ".readOnly", "false");
    properties.setProperty("initParam." + delegateInitParam + ".enableSubstitution", "false");
    properties.setProperty("initParam." + delegateInitParam + ".defaultValue", service.getClassName());
  
    initParamNames += delegateInitParam;
    properties.setProperty("type.initParamNames", initParamNames);
    
    // Same name as the runtime stringParam in the .esbstyp file.
    String operationRuntimeParam = "operationId";
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".name", operationRuntimeParam);
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".displayName", operationRuntimeParam);
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".shortDesc", "");
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".type", "operationIdentifier");
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".required", "true");
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".hidden", "false");
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".readOnly", "false");
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".enableSubstitution", "false");
    properties.setProperty("runtimeParam." + operationRuntimeParam + ".defaultValue", "");
    
    properties.setProperty("type.runtimeParamNames", operationRuntimeParam);
    
    return properties;
  }
  
  /** Creates "<service>Interface.xml" document */
  private Document createEsbtypInterfaceXml(ServiceModel service) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = dbf.newDocumentBuilder();
    Document doc = builder.newDocument();

    // interface
    org.w3c.dom.Element serviceInterface = doc.createElement("interface");
    serviceInterface.setAttribute("name", service.getName());
    serviceInterface.setAttribute("xmlns", "http://www.sonicsw.com/sonicxq");
    doc.appendChild(serviceInterface);
    
    org.w3c.dom.Element interfaceDocumentation = doc.createElement("documentation");
    interfaceDocumentation.setTextContent(service.getDescription());
    serviceInterface.appendChild(interfaceDocumentation);
    
    // operation (inside service/interface)
    for (OperationModel operation : service.getOperations()) {
      org.w3c.dom.Element operationTag = doc.createElement("operation");
      operationTag.setAttribute("name", operation.getName());
      serviceInterface.appendChild(operationTag);
      
      org.w3c.dom.Element operationDocumentation = doc.createElement("documentation");
      operationDocumentation.setTextContent(operation.getDescription());
      operationTag.appendChild(operationDocumentation);
      
      // input (inside operation)
      org.w3c.dom.Element input = doc.createElement("input");
      input.setAttribute("name", "Input");
      operationTag.appendChild(input);

      // parameter (inside operation/input)
      for (ParameterModel parameter : operation.getParameters()) {
        org.w3c.dom.Element inputParameter = doc.createElement("parameter");
        inputParameter.setAttribute("name", parameter.getName());
        inputParameter.setAttribute("type", parameter.getInputType());
        inputParameter.setAttribute("contentType", parameter.getContentType());
        // Written as the text "true" or "false".
        inputParameter.setAttribute("collection", Boolean.toString(parameter.isCollection()));
        inputParameter.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        input.appendChild(inputParameter);
      }

      org.w3c.dom.Element output = doc.createElement("output");
      output.setAttribute("name", "Output");
      operationTag.appendChild(output);

      // The output parameter is built from the operation's own output name, type, content type and
      // collection flag, not from a method parameter.
      org.w3c.dom.Element outputParameter = doc.createElement("parameter");
      outputParameter.setAttribute("name", operation.getOutputName());
      outputParameter.setAttribute("type", operation.getOutputType());
      outputParameter.setAttribute("contentType", operation.getContentType());
      outputParameter.setAttribute("collection", Boolean.toString(operation.isCollection()));
      outputParameter.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
      output.appendChild(outputParameter);
    }
    
    return doc;
  }
  
    
  /**
   * Write Sonic ESB XML document
   * @param xml Document to write
   * @param out Output writer
   */
  private void writeXmlDocument(Document xml, Writer out) throws Exception {
    // The identity transform serializes the DOM. The ENCODING property only sets the XML
    // declaration, because a Writer receives characters and the bytes depend on that Writer.
    Transformer tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    tf.setOutputProperty(OutputKeys.INDENT, "yes");
    tf.transform(new DOMSource(xml), new StreamResult(out));

  }
  
  /**
   * Writes properties. Property entries are sorted by key.
   * @param properties Properties to write
   * @param out Output writer
   */
  private void writeProperties(Properties properties, Writer out) throws Exception {
    // The anonymous subclass makes store write entries sorted by key, so the output is stable from
    // build to build.
    Properties sortedProperties = new Properties() {

      @Override
      public synchronized Enumeration<Object> keys() {
        // Used by store on Java 8. String order puts "initParam.user.name" before
        // "runtimeParam.operationId.name", and both before "type.name".
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
      }

      // Java 9 and later store the entries in the order of entrySet()
      @Override
      public Set<Map.Entry<Object, Object>> entrySet() {
        // Keys are compared through toString, which is exact here because every key set by
        // createEsbTypeProperties is a String.
        Set<Map.Entry<Object, Object>> entries = new TreeSet<Map.Entry<Object, Object>>(
            (first, second) -> first.getKey().toString().compareTo(second.getKey().toString()));
        entries.addAll(super.entrySet());
        return entries;
      }

    };
    // The entries must be copied into the sorting instance, because store on the original
    // Properties would use its unsorted hash order.
    sortedProperties.putAll(properties);
    sortedProperties.store(out, null);
  }
  
  private void writeSonicXml(String name, Document xml) throws Exception {
    // The Filer refuses to create the same resource twice in one compilation, so two services with
    // the same name end in an exception that generateService reports.
    FileObject resource = filer.createResource(SONIC_LOCATION, SONIC_PACKAGE, name);
    // try-with-resources closes the writer even when the transform throws, and the exception still
    // reaches generateService.
    try (Writer out = resource.openWriter()) {
      writeXmlDocument(xml, out);
    }
  }

  private void writeSonicProperties(String name, Properties properties) throws Exception {
    FileObject resource = filer.createResource(SONIC_LOCATION, SONIC_PACKAGE, name);
    // Same pattern as writeSonicXml: the writer is closed even if store fails.
    try (Writer out = resource.openWriter()) {
      writeProperties(properties, out);
    }
  }
  
}
