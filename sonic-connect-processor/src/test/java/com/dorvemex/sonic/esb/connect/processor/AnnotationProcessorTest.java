package com.dorvemex.sonic.esb.connect.processor;

import com.dorvemex.sonic.esb.annotation.util.Javac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationProcessorTest {
    private static final String IMPORTS = "import com.dorvemex.sonic.esb.connect.annotation.SonicConnect;\n"
            + "import javax.ws.rs.*;\n";

    @TempDir
    Path dir;

    @Test
    void exposedServiceGetsRouteAndProperties() throws IOException {
        List<String> errors = compile(Arrays.asList(), IMPORTS
                + "@SonicConnect(baseUrl = \"http://localhost:8080/api\", tags = \"shop,orders\")\n"
                + "@Path(\"/orders\") public class Orders { @GET public String list() { return null; } }");

        assertEquals(Arrays.asList(), errors);
        String route = read("expose/Orders.esbcamel");
        assertTrue(route.contains("<route id=\"Orders\">"), route);
        assertTrue(route.contains("<from uri=\"cxfrs:${Orders.baseUrl}?resourceClasses=Orders\"/>"), route);
        assertTrue(route.contains("<to uri=\"direct:Orders\"/>"), route);
        String properties = read("expose/Orders.properties");
        assertTrue(properties.contains("Orders.baseUrl=http://localhost:8080/api\nOrders.tags=shop,orders"),
                properties);
    }

    @Test
    void clientServiceGetsARoutePerResourceWithItsQualifiedPath() throws IOException {
        List<String> errors = compile(Arrays.asList(), IMPORTS
                + "@SonicConnect(name = \"crm\", baseUrl = \"http://localhost:8081\", client = true)\n"
                + "@Path(\"customers\") public class Crm {\n"
                + "  @GET public String root(@QueryParam(\"q\") String q) { return null; }\n"
                + "  @POST public String add(@QueryParam(\"q\") String q) { return null; }\n"
                + "  @GET @Path(\"/{id: [0-9]+}/orders\") public String find(@PathParam(\"id\") long id,\n"
                + "      @MatrixParam(\"lang\") String lang, @QueryParam(\"fields\") String[] fields) { return null; }\n"
                + "}");

        assertEquals(Arrays.asList(), errors);
        String properties = read("invoke/Crm.properties");
        // a query parameter shared by the root methods is listed once
        assertTrue(properties.contains("crm.root.path=/customers?q={q}\n"), properties);
        assertTrue(properties.contains("crm.find.path=/customers/{id}/orders;lang={lang}?fields={fields}\n"),
                properties);
        String find = read("invoke/Crm.find.esbcamel");
        assertTrue(find.contains("<route id=\"crm.find\">"), find);
        assertTrue(find.contains("<from uri=\"direct:crm.find\"/>"), find);
        assertTrue(find.contains("<to uri=\"${crm.baseUrl}/customers/{id}/orders;lang={lang}?fields={fields}\"/>"),
                find);
        assertTrue(find.contains("id: TEMPLATE xs:long"), find);
        assertTrue(find.contains("lang: MATRIX xs:string"), find);
        assertTrue(find.contains("fields: QUERY xs:string"), find);
        assertTrue(read("invoke/Crm.root.esbcamel").contains("<to uri=\"${crm.baseUrl}/customers?q={q}\"/>"));
        // no server and no bean for a client that is not XQInitContextAware
        String spring = read("config/spring.xml");
        assertFalse(spring.contains("cxf.xml"), spring);
        assertFalse(spring.contains("<bean "), spring);
    }

    @Test
    void springConfigHasTheServerBeansAndConfiguration() throws IOException {
        Files.createDirectories(dir.resolve("target/classes"));
        Files.write(dir.resolve("target/classes/orders-spring.xml"),
                "<bean id=\"store\" class=\"java.util.HashMap\"/>".getBytes(StandardCharsets.UTF_8));

        List<String> errors = compile(Arrays.asList(), IMPORTS
                + "@SonicConnect(name = \"orders\", baseUrl = \"http://localhost:8080\", springConfigFilePath = "
                + "\"orders-spring.xml\")\n@Path(\"/orders\") public class Orders {}", IMPORTS
                + "@SonicConnect(baseUrl = \"http://localhost:8081\", client = true)\n"
                + "@Path(\"/a\") public class Aware implements com.progress.sonic.esb.camel.XQInitContextAware {}",
                IMPORTS + "@SonicConnect(baseUrl = \"http://localhost:8082\", client = true)\n"
                + "@Path(\"/p\") public class Plain {}");

        assertEquals(Arrays.asList(), errors);
        String spring = read("config/spring.xml");
        assertTrue(spring.contains("<import resource=\"classpath:META-INF/cxf/cxf.xml\"/>"), spring);
        assertTrue(spring.contains("<bean id=\"orders\" class=\"Orders\"/>"), spring);
        assertTrue(spring.contains("<bean id=\"Aware\" class=\"Aware\"/>"), spring);
        assertFalse(spring.contains("Plain"), spring);
        assertTrue(spring.contains("<bean id=\"store\" class=\"java.util.HashMap\"/>"), spring);
    }

    @Test
    void emptyBaseUrlIsAnErrorAndGeneratesNothingForItsClass() throws IOException {
        List<String> errors = compile(Arrays.asList(),
                IMPORTS + "@SonicConnect(baseUrl = \"\")\n@Path(\"/b\") public class Bad {}",
                IMPORTS + "@SonicConnect(baseUrl = \"http://localhost:8080\")\n@Path(\"/g\") public class Good {}");

        assertEquals(Arrays.asList("Bad:4: SonicConnect service 'Bad' must have a baseUrl"), errors);
        assertFalse(Files.exists(dir.resolve("target/gen/sonicesb/connect/services/expose/Bad.esbcamel")));
        assertFalse(read("config/spring.xml").contains("Bad"));
        assertTrue(Files.exists(dir.resolve("target/gen/sonicesb/connect/services/expose/Good.esbcamel")));
    }

    @Test
    void unclosedPathParameterIsAnError() throws IOException {
        List<String> errors = compile(Arrays.asList(), IMPORTS
                + "@SonicConnect(baseUrl = \"http://localhost:8080\")\n@Path(\"/{id\") public class Bad {}");

        assertEquals(Arrays.asList("Bad:4: Invalid path param '/{id'"), errors);
    }

    @Test
    void disabledProcessorWarnsAndGeneratesNothing() throws IOException {
        DiagnosticCollector<JavaFileObject> diagnostics = Javac.compile(dir, Arrays.asList("-Adisabled"),
                IMPORTS + "@SonicConnect(baseUrl = \"http://localhost:8080\")\n@Path(\"/o\") public class Orders {}");

        assertTrue(Javac.messages(diagnostics, Diagnostic.Kind.WARNING)
                .contains("Sonic Connect annotation processor disabled"));
        assertFalse(Files.exists(dir.resolve("target/gen/sonicesb")));
    }

    private List<String> compile(List<String> options, String... sources) throws IOException {
        return Javac.messages(Javac.compile(dir, options, sources), Diagnostic.Kind.ERROR);
    }

    private String read(String generated) throws IOException {
        return Javac.read(dir.resolve("target/gen/sonicesb/connect").resolve(
                generated.startsWith("config") ? generated : "services/" + generated));
    }
}
