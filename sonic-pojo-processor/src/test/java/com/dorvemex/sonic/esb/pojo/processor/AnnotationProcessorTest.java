package com.dorvemex.sonic.esb.pojo.processor;

import com.dorvemex.sonic.esb.annotation.util.Javac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationProcessorTest {
    private static final String IMPORTS = "import com.dorvemex.sonic.esb.pojo.annotation.*;\n";
    /**
     * Covers a field named by itself, a renamed password field, an operation with an outputName,
     * and a renamed operation using arrays and a contentType.
     */
    private static final String RATES = IMPORTS
            + "@SonicPOJO(name = \"Rates\", displayName = \"Exchange rates\", description = \"Converts\")\n"
            + "public class RateService {\n"
            + "  @InitParameter(defaultValue = \"1.5\", required = true) private String rate;\n"
            + "  @InitParameter(name = \"key\", password = true) private String key;\n"
            + "  public void setRate(String rate) { this.rate = rate; }\n"
            + "  public void setKey(String key) { this.key = key; }\n"
            + "  @Operation(outputName = \"converted\") public double convert(double amount) { return amount; }\n"
            + "  @Operation(name = \"split\", contentType = \"text/xml\")\n"
            + "  public String[] parts(byte[] data, String separator) { return null; }\n"
            + "}";

    @TempDir
    Path dir;

    @Test
    void validServiceGetsTypePropertiesAndInterface() throws IOException {
        Path project = dir.resolve("rates");
        // The project folder name "rates" ends up in the generated classpath checked below.
        assertEquals(Arrays.asList(), errors(Javac.compile(project, Arrays.asList(), RATES)));

        String type = read(project, "Rates.esbstyp");
        assertTrue(type.contains("<stringParam name=\"rate\" required=\"true\">"), type);
        assertTrue(type.contains("edittable=\"true\">1.5</default>"), type);
        assertTrue(type.contains("<stringParam name=\"key\" required=\"false\">"), type);
        // The class name RateService is written as an editable default value.
        assertTrue(type.contains("edittable=\"true\">RateService</default>"), type);
        assertTrue(type.contains("<classpath>sonicfs:///workspace/rates/lib/custom-services-classes.jar</classpath>"),
                type);

        List<String> properties = Arrays.stream(read(project, "Rates.properties").split("\n"))
                .filter(line -> !line.startsWith("#")).collect(Collectors.toList());
        // Lines starting with "#" are dropped first. The remaining property lines must already be
        // in sorted order.
        assertEquals(properties.stream().sorted().collect(Collectors.toList()), properties);
        assertTrue(properties.contains("type.displayName=Exchange rates"), properties::toString);
        assertTrue(properties.contains("type.defaultInstance=Rates"), properties::toString);
        assertTrue(properties.contains("initParam.rate.type=string"), properties::toString);
        assertTrue(properties.contains("initParam.key.type=password"), properties::toString);
        // Init parameter names keep declaration order, rate then key, followed by the executor
        // delegate entry.
        assertTrue(properties.contains("type.initParamNames=rate,key,com.sonicsw.xq.service.executor.POJOExecutor."
                + "delegate"), properties::toString);

        String xml = read(project, "RatesInterface.xml");
        // An operation with no contentType gives "text/plain" to its parameters and output.
        assertTrue(xml.contains("collection=\"false\" contentType=\"text/plain\" name=\"amount\" type=\"xs:double\""),
                xml);
        assertTrue(xml.contains("collection=\"false\" contentType=\"text/plain\" name=\"converted\" "
                + "type=\"xs:double\""), xml);
        assertTrue(xml.contains("<operation name=\"split\">"), xml);
        assertTrue(xml.contains("collection=\"true\" contentType=\"text/xml\" name=\"data\" type=\"xs:base64Binary\""),
                xml);
        assertTrue(xml.contains("collection=\"false\" contentType=\"text/xml\" name=\"separator\" "
                + "type=\"xs:string\""), xml);
        // "split" sets no outputName, and its output appears as "response". The String[] return
        // gives collection true with element type xs:string.
        assertTrue(xml.contains("collection=\"true\" contentType=\"text/xml\" name=\"response\" type=\"xs:string\""),
                xml);
    }

    @Test
    void iconIsCopiedFromTheSourcePathOrNoted() throws IOException {
        Path withIcon = dir.resolve("with");
        byte[] icon = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0};
        Files.createDirectories(withIcon.resolve("src"));
        // The icon is found on the -sourcepath under the service name "Rates", not the class name.
        Files.write(withIcon.resolve("src/Rates.gif"), icon);
        DiagnosticCollector<JavaFileObject> diagnostics = Javac.compile(withIcon,
                Arrays.asList("-sourcepath", withIcon.resolve("src").toString()), RATES);

        assertEquals(Arrays.asList(), errors(diagnostics));
        // The copied icon must match byte for byte.
        assertArrayEquals(icon, Files.readAllBytes(withIcon.resolve("target/gen/sonicesb/services/Rates.gif")));

        Path withoutIcon = dir.resolve("without");
        diagnostics = Javac.compile(withoutIcon, Arrays.asList(), RATES);

        assertEquals(Arrays.asList(), errors(diagnostics));
        // A missing icon is only a NOTE, and the type file is still generated.
        assertTrue(Javac.messages(diagnostics, Diagnostic.Kind.NOTE).contains("There is no Service Icon File"));
        assertTrue(Files.exists(withoutIcon.resolve("target/gen/sonicesb/services/Rates.esbstyp")));
    }

    @Test
    void invalidServicesAreErrorsOnTheirElementsAndGenerateNothing() throws IOException {
        List<String> errors = errors(Javac.compile(dir, Arrays.asList(),
                IMPORTS + "@SonicPOJO\npublic class Empty {}",
                IMPORTS + "@SonicPOJO\npublic class Broken {\n"
                        + "  @InitParameter private String url;\n"
                        + "  @InitParameter private String user;\n"
                        + "  void setUser(String user) {}\n"
                        + "  @Operation String hidden() { return null; }\n"
                        + "  @Operation public static String shared() { return null; }\n"
                        + "  @Operation(name = \"run\") public void execute() {}\n"
                        + "  @Operation public String valid() { return null; }\n"
                        + "}"));

        assertEquals(Arrays.asList("Empty:3: Empty service must have operations",
                "Broken:4: url attribute must implement a public setter method",
                "Broken:5: user attribute must implement a public setter method",
                "Broken:7: hidden operation must be public",
                "Broken:8: shared operation must not be static",
                "Broken:9: run operation must have return type"), errors);
        // No service output is generated when validation fails.
        assertFalse(Files.exists(dir.resolve("target/gen/sonicesb")));
    }

    @Test
    void disabledProcessorWarnsAndGeneratesNothing() throws IOException {
        // The bare -Adisabled option turns the processor off with a warning.
        DiagnosticCollector<JavaFileObject> diagnostics = Javac.compile(dir, Arrays.asList("-Adisabled"), RATES);

        assertTrue(Javac.messages(diagnostics, Diagnostic.Kind.WARNING)
                .contains("Sonic POJO annotation processor disabled"));
        assertFalse(Files.exists(dir.resolve("target/gen/sonicesb")));
    }

    private static List<String> errors(DiagnosticCollector<JavaFileObject> diagnostics) {
        return Javac.messages(diagnostics, Diagnostic.Kind.ERROR);
    }

    private static String read(Path project, String generated) throws IOException {
        return Javac.read(project.resolve("target/gen/sonicesb/services").resolve(generated));
    }
}
