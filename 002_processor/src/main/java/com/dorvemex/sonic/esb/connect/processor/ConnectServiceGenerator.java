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

public class ConnectServiceGenerator {
    private final ProcessorContext context;
    private static final String ESPOSE_ESB_TEMPLATE = "templates/expose/esb.vm";
    private static final String EXPOSE_PROPERTIES_TEMPLATE = "templates/expose/properties.vm";
    private static final String INVOKE_ESB_TEMPLATE = "templates/invoke/esb.vm";
    private static final String INVOKE_PROPERTIES_TEMPLATE = "templates/invoke/properties.vm";
    private static final String CONFIG_SPRING_TEMPLATE = "templates/config/spring.vm";
    private static final String CONNECT_FOLDER = "sonicesb.connect";
    private static final StandardLocation OUTPUT_LOCATION = StandardLocation.SOURCE_OUTPUT;

    public ConnectServiceGenerator(ProcessorContext context) {
        this.context = context;
        VelocityConfigurator.init();
    }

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

    public void generateSpringConfig(List<ConnectModel> services) {
        try {
            String configFolder = CONNECT_FOLDER + ".config";
            boolean hasServer = false;
            // check if there are server services
            for (ConnectModel service : services) {
                if (!service.isClient()) {
                    hasServer = true;
                    break;
                }
            }
            VelocityContext model = retrieveModel();
            model.put("services", services);
            model.put("server", hasServer);
            Template springTemplate = Velocity.getTemplate(CONFIG_SPRING_TEMPLATE);
            FileObject springResource = context.getFiler().createResource(OUTPUT_LOCATION, configFolder, "spring.xml");
            try (Writer out = springResource.openWriter()) {
                springTemplate.merge(model, out);
            }
        } catch (Exception ex) {
            addError(null, "Error while generating SonicConnect spring.xml resource: " + ex.getMessage());
        }
    }

    private void generateInvokeService(ConnectModel service) throws Exception {
        String serviceFolder = CONNECT_FOLDER + ".services.invoke";
        VelocityContext model = initModel(service);
        model.put("resources", service.getResources());
        Template propertiesTemplate = Velocity.getTemplate(INVOKE_PROPERTIES_TEMPLATE);
        mergePropertiesTemplate(model, propertiesTemplate, service, serviceFolder);
        for (ResourceModel resource : service.getResources()) {
            model.put("resource", resource);
            Template esbTemplate = Velocity.getTemplate(INVOKE_ESB_TEMPLATE);
            FileObject esbResource = context.getFiler().createResource(OUTPUT_LOCATION, serviceFolder,
                    service.getClassName() + "." + resource.getName() + ".esbcamel");
            try (Writer out = esbResource.openWriter()) {
                esbTemplate.merge(model, out);
            }
        }
    }

    private void generateExposeService(ConnectModel service) throws Exception {
        String serviceFolder = CONNECT_FOLDER + ".services.expose";
        VelocityContext model = initModel(service);
        Template esbTemplate = Velocity.getTemplate(ESPOSE_ESB_TEMPLATE);
        FileObject esbResource = context.getFiler().createResource(OUTPUT_LOCATION, serviceFolder,
                service.getClassName() + ".esbcamel");
        try (Writer out = esbResource.openWriter()) {
            esbTemplate.merge(model, out);
        }
        Template propertiesTemplate = Velocity.getTemplate(EXPOSE_PROPERTIES_TEMPLATE);
        mergePropertiesTemplate(model, propertiesTemplate, service, serviceFolder);
    }

    /**
     * Creates the properties resource merging with the properties Velocity template.
     */
    private void mergePropertiesTemplate(VelocityContext model, Template propertiesTemplate, ConnectModel service,
            String serviceFolder) throws IOException {
        FileObject propertiesResource = context.getFiler().createResource(OUTPUT_LOCATION, serviceFolder,
                service.getClassName() + ".properties");
        try (Writer out = propertiesResource.openWriter()) {
            propertiesTemplate.merge(model, out);
        }
    }

    private static VelocityContext initModel(ConnectModel service) {
        VelocityContext model = retrieveModel();
        model.put("class", service.getClassName());
        model.put("tags", service.getTags());
        model.put("uriAlias", service.getName());
        model.put("baseUrl", service.getBaseUrl());
        
        return model;
    }

    private static VelocityContext retrieveModel() {
        VelocityContext model = new VelocityContext();
        model.put("tool", "connect-processor");
        model.put("timestamp", new Date().toString());
        model.put("placeholderBegins", "${");
        model.put("placeholderEnds", "}");
        return model;
    }

    private void addError(Element element, String message, Object... args) {
        String formattedMessage = String.format(message, args);
        context.getMessager().printMessage(Diagnostic.Kind.ERROR, formattedMessage, element);
    }
}
