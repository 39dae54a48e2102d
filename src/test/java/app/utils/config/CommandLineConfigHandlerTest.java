/*
 * Tests parseCmdLineAndPrintBanner through its effects: system properties, values read back
 * through AppConfig, and text written to System.out. run() redirects stdout into a shared buffer,
 * and restore() puts back the system properties cloned when the test instance was created and the
 * original stream, because the handler changes global state. The help test starts a child JVM so
 * the exit status can be checked without ending the test JVM. file() writes config and banner
 * files into a JUnit-managed temporary directory.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineConfigHandlerTest {
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final PrintStream savedOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        System.setProperties(savedProperties);
        System.setOut(savedOut);
    }

    private String run(String... args) {
        // The buffer is a field, so output from several run() calls in one test accumulates unless
        // out is reset.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        CommandLineConfigHandler.parseCmdLineAndPrintBanner(args);
        return out.toString(StandardCharsets.UTF_8);
    }

    private String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void helpPrintsUsageWithoutHiddenAliasAndExitsZero() throws Exception {
        // The child JVM reuses this classpath, and stderr is merged so the usage text is captured
        // wherever it is printed.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "app.Main", "--help")
                .redirectErrorStream(true).start();
        String usage = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(usage.contains("--server.port"), usage);
        assertFalse(usage.contains("--spring.config.additional-location"), usage);
    }

    @Test
    void knownOptionsBecomeSystemProperties() {
        // Options map to differing property keys: --stat.port becomes stat_port, --banner becomes
        // banner.location, and only the first element of "a,b" is kept.
        run("--server.port=9090", "--pid", "42", "--stat.port=7000", "--banner", "b.txt",
                "--cbp.agent.config-location=a,b");
        assertEquals("9090", System.getProperty("server.port"));
        assertEquals("42", System.getProperty("pid"));
        assertEquals("7000", System.getProperty("stat_port"));
        assertEquals("b.txt", System.getProperty("banner.location"));
        assertEquals("a", System.getProperty("cbp.agent.config"));
    }

    @Test
    void configFilesAreLayeredUnderSystemPropertiesAndContextParams() throws Exception {
        String f1 = file("f1.properties", "file.only=one\nfile.shared: one\n");
        String f2 = file("f2.properties", "file.shared=two\nserver.port=1\nfile.ctx=file\n");
        // f2 overrides f1's file.shared ("one" to "two"; ":" is a valid Properties separator);
        // "missing" is skipped; f2's server.port=1 loses to the system property 9090;
        // file.ctx=file loses to the context parameter ctx.
        run("--config.additional-location=" + f1 + ",missing," + f2, "--server.port=9090", "--file.ctx=ctx");
        assertEquals(f1 + ",missing," + f2, System.getProperty("config.additional-location"));
        assertEquals("one", AppConfig.getNonEmptyString("file.only", null));
        assertEquals("two", AppConfig.getNonEmptyString("file.shared", null));
        assertEquals("9090", AppConfig.getNonEmptyString("server.port", null));
        assertEquals("ctx", AppConfig.getNonEmptyString("file.ctx", null));

        String f3 = file("f3.properties", "legacy=yes\n");
        run("--spring.config.additional-location", f3);
        assertEquals(f3, System.getProperty("spring.config.additional-location"));
        assertEquals("yes", AppConfig.getNonEmptyString("legacy", null));
    }

    @Test
    void unknownKeyValueArgumentsBecomeContextParams() {
        // The value is split at the first "=", so "--ctx.a=b=c" gives "b=c"; an argument without
        // "--" or without "=" stores nothing.
        run("--ctx.foo=bar", "--ctx.a=b=c", "ctx.plain=1", "--ctx.flag");
        assertEquals("bar", AppConfig.getNonEmptyString("ctx.foo", null));
        assertEquals("b=c", AppConfig.getNonEmptyString("ctx.a", null));
        assertEquals("unset", AppConfig.getNonEmptyString("ctx.plain", "unset"));
        assertEquals("unset", AppConfig.getNonEmptyString("ctx.flag", "unset"));
    }

    @Test
    void bannerIsPrintedFromOptionOrDefaultAndMayBeMissing() throws Exception {
        assertTrue(run("--banner=" + file("banner.txt", "MY BANNER")).contains("MY BANNER"));
        // The first run left banner.location set; clearing it lets the default banner be expected.
        System.clearProperty("banner.location");
        assertTrue(run().contains("=== Program ==="));
        // Without this reset, the earlier default banner text in the buffer would make the
        // assertFalse fail.
        out.reset();
        assertFalse(run("--banner=" + dir.resolve("none.txt")).contains("Program"));
    }

    @Test
    void badCommandLinePrintsUsageAndThrows() {
        // "--pid" without its value is a parse error, expected as a RuntimeException wrapping
        // ParseException after usage is printed.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("--pid"));
        assertInstanceOf(ParseException.class, e.getCause());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Usage:"));
    }
}
