package com.dorvemex.sonic.esb.connect.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.annotation.util.VelocityConfigurator;
import com.dorvemex.sonic.esb.connect.processor.model.ConnectModel;
import com.dorvemex.sonic.esb.connect.processor.model.ResourceModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import javax.lang.model.element.Element;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Generates the SonicConnect resources from the service models
 */
public class ConnectServiceGenerator {
    private final ProcessorContext context;
    private static final String EXPOSE_ESB_TEMPLATE = "templates/expose/esb.vm";
    private static final String EXPOSE_PROPERTIES_TEMPLATE = "templates/expose/properties.vm";
    private static final String INVOKE_ESB_TEMPLATE = "templates/invoke/esb.vm";
    private static final String INVOKE_PROPERTIES_TEMPLATE = "templates/invoke/properties.vm";
    private static final String CONFIG_SPRING_TEMPLATE = "templates/config/spring.vm";
    private static final String CONNECT_FOLDER = "sonicesb.connect";
    private static final StandardLocation OUTPUT_LOCATION = StandardLocation.SOURCE_OUTPUT;

    /**
     * Constructor
     *
     * @param context The Annotation processing context
     */
    public ConnectServiceGenerator(ProcessorContext context) {
        this.context = context;
        // Initialize Velocity
        VelocityConfigurator.init();
    }

    /**
     * Generates a Service
     *
     * @param service  The service model
     * @return {@code true}, if successful
     */
    public boolean generateService(ConnectModel service) {
        try {
            if (service.isClient()) {
                generateInvokeService(service);
            } else {
                generateExposeService(service);
            }
        } catch (Exception ex) {
            addError(service.getType(),
                    "Error while generating '" + service.getClassName() + "' SonicConnect resources: "
                            + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Generates the spring.xml (Context creation)
     *
     * @param services The collection of all service models
     */
    public void generateSpringConfig(List<ConnectModel> services) {
        try {
            String configFolder = CONNECT_FOLDER + ".config";
            boolean hasServer = false;
            // Check if server is needed in the Spring config
            for (ConnectModel service : services) {
                if (!service.isClient()) {
                    hasServer = true;
                    break;
                }
            }
            // Prepare the data model
            VelocityContext model = retrieveModel();
            model.put("services", services);
            model.put("server", hasServer);
            // Fetch and compile the template
            Template springTemplate = Velocity.getTemplate(CONFIG_SPRING_TEMPLATE);
            FileObject springResource = context.getFiler().createResource(OUTPUT_LOCATION, configFolder, "spring.xml");
            try (Writer out = springResource.openWriter()) {
                springTemplate.merge(model, out);
            }
        } catch (Exception ex) {
            addError(null, "Error while generating SonicConnect spring.xml resource: " + ex.getMessage());
        }
    }

    /**
     * Generates an Invoke Service
     *
     * @param service The model of the Service
     * @throws Exception
     */
    private void generateInvokeService(ConnectModel service) throws Exception {
        String serviceFolder = CONNECT_FOLDER + ".services.invoke";
        // Prepare the data model
        VelocityContext model = initModel(service);
        model.put("resources", service.getResources());
        // Fetch the properties template
        Template propertiesTemplate = Velocity.getTemplate(INVOKE_PROPERTIES_TEMPLATE);
        // Generate the properties file
        mergePropertiesTemplate(model, propertiesTemplate, service, serviceFolder);
        // Generate the ESBCamel files
        for (ResourceModel resource : service.getResources()) {
            model.put("resource", resource);
            // Fetch and compile the template
            Template esbTemplate = Velocity.getTemplate(INVOKE_ESB_TEMPLATE);
            FileObject esbResource = context.getFiler().createResource(OUTPUT_LOCATION, serviceFolder,
                    service.getClassName() + "." + resource.getName() + ".esbcamel");
            try (Writer out = esbResource.openWriter()) {
                esbTemplate.merge(model, out);
            }
        }
    }

    /**
     * Generates an Exposed Service
     *
     * @param service The model of the Service
     * @throws Exception
     */
    private void generateExposeService(ConnectModel service) throws Exception {
        String serviceFolder = CONNECT_FOLDER + ".services.expose";
        // Prepare the data model
        VelocityContext model = initModel(service);
        // Fetch and compile the template
        Template esbTemplate = Velocity.getTemplate(EXPOSE_ESB_TEMPLATE);
        FileObject esbResource = context.getFiler().createResource(OUTPUT_LOCATION, serviceFolder,
                service.getClassName() + ".esbcamel");
        try (Writer out = esbResource.openWriter()) {
            esbTemplate.merge(model, out);
        }
        // Fetch and compile the properties template
        Template propertiesTemplate = Velocity.getTemplate(EXPOSE_PROPERTIES_TEMPLATE);
        mergePropertiesTemplate(model, propertiesTemplate, service, serviceFolder);
    }

    /**
     * Creates the properties resource merging with the properties Velocity template.
     *
     * @param model              The Velocity Context data model
     * @param propertiesTemplate The properties template
     * @param service            The Service model
     * @param serviceFolder      The destination package in the resources folder
     * @throws IOException
     */
    private void mergePropertiesTemplate(VelocityContext model, Template propertiesTemplate, ConnectModel service,
            String serviceFolder) throws IOException {
        FileObject propertiesResource = context.getFiler().createResource(OUTPUT_LOCATION, serviceFolder,
                service.getClassName() + ".properties");
        try (Writer out = propertiesResource.openWriter()) {
            propertiesTemplate.merge(model, out);
        }
    }

    /**
     * Prepares a common part of the data model
     *
     * @param service The model of the Service
     * @return The Velocity Context data model
     */
    private static VelocityContext initModel(ConnectModel service) {
        VelocityContext model = retrieveModel();
        model.put("class", service.getClassName());
        model.put("tags", service.getTags());
        model.put("uriAlias", service.getName());
        model.put("baseUrl", service.getBaseUrl());
        
        return model;
    }

    /**
     * Prepares a generic data model to be used by different templates
     *
     * @return The Velocity Context data model
     */
    private static VelocityContext retrieveModel() {
        VelocityContext model = new VelocityContext();
        model.put("tool", "connect-processor");
        model.put("timestamp", new Date().toString());
        model.put("placeholderBegins", "${");
        model.put("placeholderEnds", "}");
        return model;
    }

    /**
     * Adds an error to the messager context.
     *
     * @param element optional element to report the error on.
     * @param message The message format.
     * @param args    Optional arguments.
     */
    private void addError(Element element, String message, Object... args) {
        String formattedMessage = String.format(message, args);
        context.getMessager().printMessage(Diagnostic.Kind.ERROR, formattedMessage, element);
    }
}
