package com.dorvemex.sonic.esb.annotation.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles a user's sources with javac, which finds the annotation processors through their registration on
 * the class path, as in a user's build: sources in {@code <project>/src}, classes in
 * {@code <project>/target/classes}, generated files in {@code <project>/target/gen}.
 */
public final class Javac {

    private Javac() {
    }

    /**
     * @param sources each a public class of the default package
     */
    public static DiagnosticCollector<JavaFileObject> compile(Path project, List<String> options, String... sources)
            throws IOException {
        List<Path> files = new ArrayList<>();
        for (String source : sources) {
            // The first "public class Name" gives the file name, as javac requires for a public
            // class. A source without it makes group(1) throw IllegalStateException.
            Matcher className = Pattern.compile("public class (\\w+)").matcher(source);
            className.find();
            Path file = project.resolve("src").resolve(className.group(1) + ".java");
            Files.createDirectories(file.getParent());
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
            files.add(file);
        }
        Files.createDirectories(project.resolve("target/classes"));
        Files.createDirectories(project.resolve("target/gen"));
        // The test JVM's class path carries the processors and their registration, so javac
        // discovers them without -processor.
        List<String> arguments = new ArrayList<>(Arrays.asList("-classpath", System.getProperty("java.class.path"),
                "-d", project.resolve("target/classes").toString(), "-s", project.resolve("target/gen").toString()));
        // Extra options go last, for example "-Adisabled" to reach a processor option.
        arguments.addAll(options);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // The result of call() is not kept: compile errors show up only as ERROR entries in
            // the returned collector.
            javac.getTask(null, fileManager, diagnostics, arguments, null, fileManager.getJavaFileObjectsFromFiles(
                    files.stream().map(Path::toFile).collect(Collectors.toList()))).call();
        }
        return diagnostics;
    }

    /**
     * @return the diagnostics of that kind, each as "Class:line: message"
     */
    public static List<String> messages(DiagnosticCollector<JavaFileObject> diagnostics, Diagnostic.Kind kind) {
        return diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == kind)
                .map(d -> (d.getSource() == null ? "" : d.getSource().getName().replaceAll(".*/|\\.java$", "") + ":"
                        + d.getLineNumber() + ": ") + d.getMessage(null))
                .collect(Collectors.toList());
    }

    public static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
