package com.dorvemex.sonic.esb.pojo.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.pojo.processor.model.AttributeModel;
import com.dorvemex.sonic.esb.pojo.processor.model.OperationModel;
import com.dorvemex.sonic.esb.pojo.processor.model.ParameterModel;
import com.dorvemex.sonic.esb.pojo.processor.model.ServiceModel;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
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
 * <p>Context class for generating required ESB service files with a specific engine implementation.</p>
 */
public class ESBServiceGenerator {

    private final Filer filer;
    private final Messager messager;
    private final String projectName;
	
	private static final String SONIC_PACKAGE = "sonicesb.services";
    private static final StandardLocation SONIC_LOCATION = StandardLocation.SOURCE_OUTPUT;
    
    /**
     * <p>Constructor.</p>
     *
     * @param context Processor context.
     */
    public ESBServiceGenerator(ProcessorContext context) {
        filer = context.getFiler();
        messager = context.getMessager();
        projectName = getProjectName();
    }
    
    /**
    * <p>Generate required ESB service files.</p>
    *
    * @param service ESB service model.
    */
    public void generateService(ServiceModel service) {
		try {
			// Generate the ESBSTYP file
			Document esbTypeXml = createEsbtypXml(service);
            writeSonicXml(service.getName() + ".esbstyp", esbTypeXml);
			
			// Generate the properties file
			Properties esbTypeProperties = createEsbTypeProperties(service);
			writeSonicProperties(service.getName() + ".properties", esbTypeProperties);
			
            // Generate the serviceType interface file
            Document esbTypeInterfaceXml = createEsbtypInterfaceXml(service);
			writeSonicXml(service.getName() + "Interface.xml", esbTypeInterfaceXml);
		}
		catch(Exception ex) {
			addError(service.getType(), "Error while generating " + service.getName() + " service resources: " + ex.getMessage());
		}
    }
    
    private void addError(Element element, String message, Object... args) {
        String formattedMessage = String.format(message, args);
        messager.printMessage(Diagnostic.Kind.ERROR, formattedMessage, element);
    }
    
	private Document createEsbtypXml(ServiceModel service) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.newDocument();
		
		// <serviceType name="cxfListener" factoryClass="com.sonicsw.xq.service.executor.POJOExecutor" xmlns="http://www.sonicsw.com/sonicxq" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.sonicsw.com/sonicxq file:///C:/Sonic/ESB2015/schema/serviceType.xsd">
		org.w3c.dom.Element serviceType = doc.createElement("serviceType");
		serviceType.setAttribute("name", service.getName());
		serviceType.setAttribute("factoryClass", "com.sonicsw.xq.service.executor.POJOExecutor");
		serviceType.setAttribute("xmlns", "http://www.sonicsw.com/sonicxq");
		serviceType.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		serviceType.setAttribute("xsi:schemaLocation", "http://www.sonicsw.com/sonicxq file:///C:/Sonic/ESB2015/schema/serviceType.xsd");
		doc.appendChild(serviceType);
		
		//		<validParams>
		//			<init>
		//				<stringParam name="configure_path" required="false">
		//					<default edittable="true" editAsRef="false">cxf-jaxrs.bus.xml</default>
		//				</stringParam>
		//			</init>
		//			<runtime>
		//				<stringParam name="operationId"/>
		//			</runtime>
		//		</validParams>
		org.w3c.dom.Element validParams = doc.createElement("validParams");
		serviceType.appendChild(validParams);
		
		org.w3c.dom.Element init = doc.createElement("init");
		validParams.appendChild(init);
		
		for(AttributeModel attribute: service.getAttributes()) {
			org.w3c.dom.Element initParam = doc.createElement("stringParam");
			initParam.setAttribute("name", attribute.getName());
			initParam.setAttribute("required", Boolean.toString(attribute.isRequired()));
			init.appendChild(initParam);
			
			org.w3c.dom.Element defaultValue = doc.createElement("default");
			defaultValue.setAttribute("edittable", "true");
			defaultValue.setAttribute("editAsRef", "false");
			defaultValue.setTextContent(attribute.getDefaultValue());
			initParam.appendChild(defaultValue);
		}
		
		org.w3c.dom.Element initParamDelegate = doc.createElement("stringParam");
		initParamDelegate.setAttribute("name", "com.sonicsw.xq.service.executor.POJOExecutor.delegate");
		initParamDelegate.setAttribute("required", "false");
		init.appendChild(initParamDelegate);
		
		org.w3c.dom.Element defaultValueDelegate = doc.createElement("default");
		defaultValueDelegate.setAttribute("edittable", "true");
		defaultValueDelegate.setAttribute("editAsRef", "false");
		defaultValueDelegate.setTextContent(service.getClassName());
		initParamDelegate.appendChild(defaultValueDelegate);
		
		org.w3c.dom.Element runtime = doc.createElement("runtime");
		validParams.appendChild(runtime);
		
		org.w3c.dom.Element operationId = doc.createElement("stringParam");
		operationId.setAttribute("name", "operationId");
		runtime.appendChild(operationId);
		
		//		<classLoading>
		//			<serviceType>
		//				<classpath_list>
		//					<classpath>sonicfs:///workspace/<project>/lib/custom-services-classes.jar</classpath>
		//				</classpath_list>
		//			</serviceType>
		//		</classLoading>
		org.w3c.dom.Element classLoading = doc.createElement("classLoading");
		serviceType.appendChild(classLoading);
		
		org.w3c.dom.Element serviceTypeCL = doc.createElement("serviceType");
		classLoading.appendChild(serviceTypeCL);

		org.w3c.dom.Element clList = doc.createElement("classpath_list");
		serviceTypeCL.appendChild(clList);
		org.w3c.dom.Element clWorkspace = doc.createElement("classpath");
		clWorkspace.setTextContent("sonicfs:///workspace/" + projectName + "/lib/custom-services-classes.jar");
		clList.appendChild(clWorkspace);
		
		return doc;
	}
	
	private final String getProjectName() {
 		try {
	        FileObject resource = filer.createResource(StandardLocation.CLASS_OUTPUT, "", ".tmp");
	        Path projectPath = Paths.get(resource.toUri()).getParent().getParent();
	        
	        if ("target".equals(projectPath.getFileName().toString())) {
	            projectPath = projectPath.getParent();
	        }
	        
	        return projectPath.getFileName().toString();
 		}
 		catch(IOException ex) {
	        return null;
	 	}
	}

	private Properties createEsbTypeProperties(ServiceModel service) throws Exception
	{
		Properties properties = new Properties();
		
		properties.setProperty("type.name", service.getName());
		properties.setProperty("type.displayName", service.getDisplayName());
		properties.setProperty("type.shortDesc", service.getDescription());
		properties.setProperty("type.defaultInstance", service.getInstanceName());
		properties.setProperty("type.isDecision", "false");
		properties.setProperty("type.mappingMode", "1");
		
		String initParamNames = "";
		
		for(AttributeModel attribute: service.getAttributes()) {
			properties.setProperty("initParam." + attribute.getName() + ".name", attribute.getName());
			properties.setProperty("initParam." + attribute.getName() + ".displayName", attribute.getDisplayName());
			properties.setProperty("initParam." + attribute.getName() + ".shortDesc", attribute.getDescription());
			properties.setProperty("initParam." + attribute.getName() + ".type", "string");
			properties.setProperty("initParam." + attribute.getName() + ".required", Boolean.toString(attribute.isRequired()));
			properties.setProperty("initParam." + attribute.getName() + ".hidden", Boolean.toString(attribute.isHidden()));
			properties.setProperty("initParam." + attribute.getName() + ".readOnly", Boolean.toString(attribute.isReadOnly()));
			properties.setProperty("initParam." + attribute.getName() + ".enableSubstitution", Boolean.toString(attribute.isEnableSubstitution()));
			properties.setProperty("initParam." + attribute.getName() + ".defaultValue", attribute.getDefaultValue());
			
			initParamNames += attribute.getName() + ",";
		}
		
		// configure_path.name = configure_path
		// configure_path.displayName = configure_path
		// configure_path.shortDesc = 
		// configure_path.type = string
		// configure_path.required = true
		// configure_path.hidden = false
		// configure_path.readOnly = false
		// configure_path.enableSubstitution = true
		// configure_path.defaultValue = cxf-jaxrs.bus.xml
		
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
	
		//		# Insert all initial parameter names here, separated by commas.
		//		type.initParamNames = disablePropagation
		properties.setProperty("type.initParamNames", initParamNames);
		
		String operationRuntimeParam = "operationId";
		properties.setProperty("runtimeParam." + operationRuntimeParam + ".name", operationRuntimeParam);
		properties.setProperty("runtimeParam." + operationRuntimeParam + ".displayName", "operationId");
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
	
    private Document createEsbtypInterfaceXml(ServiceModel service) throws Exception
    {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.newDocument();
		
		// <interface name="cxfListener" xmlns="http://www.sonicsw.com/sonicxq">
		org.w3c.dom.Element serviceInterface = doc.createElement("interface");
		serviceInterface.setAttribute("name", service.getName());
		serviceInterface.setAttribute("xmlns", "http://www.sonicsw.com/sonicxq");
		doc.appendChild(serviceInterface);
		
		org.w3c.dom.Element interfaceDocumentation = doc.createElement("documentation");
		interfaceDocumentation.setTextContent(service.getDescription());
		serviceInterface.appendChild(interfaceDocumentation);
		
		// <operation name="send">
		for(OperationModel operation: service.getOperations()) {
			org.w3c.dom.Element operationTag = doc.createElement("operation");
			operationTag.setAttribute("name", operation.getName());
			serviceInterface.appendChild(operationTag);
			
			org.w3c.dom.Element operationDocumentation = doc.createElement("documentation");
			operationDocumentation.setTextContent(operation.getDescription());
			operationTag.appendChild(operationDocumentation);
			
			// <input name="Input">
			org.w3c.dom.Element input = doc.createElement("input");
			input.setAttribute("name", "Input");
			operationTag.appendChild(input);
			
			// <parameter name="path" type="xs:string" contentType="plain/text"/>
			for(ParameterModel parameter: operation.getParameters()) {
				org.w3c.dom.Element inputParameter = doc.createElement("parameter");
				inputParameter.setAttribute("name", parameter.getName());
				inputParameter.setAttribute("type", parameter.getInputType());
				inputParameter.setAttribute("contentType", parameter.getContentType());
				inputParameter.setAttribute("collection", Boolean.toString(parameter.isCollection()));
				inputParameter.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
				input.appendChild(inputParameter);
			}
		
			// <output name="Output">
			org.w3c.dom.Element output = doc.createElement("output");
			output.setAttribute("name", "Output");
			operationTag.appendChild(output);
			
			// <parameter name="response" type="xs:string" contentType="plain/text"/>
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

	private void writeXmlDocument(Document xml, Writer out) throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer tf2 = tf.newTransformer();
		tf2.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf2.setOutputProperty(OutputKeys.INDENT, "yes");
		tf2.transform(new DOMSource(xml), new StreamResult(out));
	}
	
	private void writeProperties(Properties properties, Writer out) throws Exception {
		// Ensure the output is sorted
		Properties sortedProperties = new Properties() {
            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<>(super.keySet()));
            }
        };
		
		sortedProperties.putAll(properties);
		sortedProperties.store(out, null);
	}
	
	private void writeSonicXml(String name, Document xml) throws Exception {
        FileObject resource = filer.createResource(SONIC_LOCATION, SONIC_PACKAGE, name);

        try (Writer out = resource.openWriter()) {
            writeXmlDocument(xml, out);
        }
	}
	
	private void writeSonicProperties(String name, Properties properties) throws Exception {
        FileObject resource = filer.createResource(SONIC_LOCATION, SONIC_PACKAGE, name);

        try (Writer out = resource.openWriter()) {
            writeProperties(properties, out);
        }
	}
}
