package com.dorvemex.sonic.esb.connect.processor;

import com.dorvemex.sonic.esb.annotation.util.ProcessorContext;
import com.dorvemex.sonic.esb.connect.processor.model.ConnectModel;

import javax.tools.Diagnostic;

/**
 * Validates the SonicConnect service models before their resources are generated
 */
public class ConnectServiceValidator {
    private final ProcessorContext context;

    public ConnectServiceValidator(ProcessorContext context) {
        this.context = context;
    }

    /**
     * @return {@code true} when the service can be generated
     */
    public boolean validateService(ConnectModel service) {
        if (service.getBaseUrl().isEmpty()) {
            context.getMessager().printMessage(Diagnostic.Kind.ERROR,
                    "SonicConnect service '" + service.getClassName() + "' must have a baseUrl", service.getType());
            return false;
        }
        return true;
    }
}
