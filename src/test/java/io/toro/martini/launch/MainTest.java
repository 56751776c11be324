/*
 * Runs the runtime's Main class in separate JVMs on a freshly prepared home copy and checks their
 * output files and exit codes. main starts a child process, exitCode waits for it, and awaitLog
 * polls its log while it lives. The first test depends on call order: the first runtime must be up
 * before a second start is tried or stop is sent.
 */
package io.toro.martini.launch;

import io.toro.martini.MartiniRuntime;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Start and stop of the runtime through {@link Main}, each run a JVM of its own on a home copy.
 */
public class MainTest {

    @Test
    public void startsPackagesInTheirStatesRefusesSecondStartAndStopsOnWait() throws Exception {
        Path home = MartiniRuntime.prepareHome("launch-started", "launch-loaded", "launch-unloaded");
        Properties system = new Properties();
        system.load(Files.newBufferedReader(home.resolve("core/conf/properties/system.properties")));
        // The port is read from the same system.properties the child uses, so the socket probe and
        // the expected second-start message name the same number.
        int httpPort = Integer.parseInt(system.getProperty("http.port"));
        Path log = home.resolve("first.out");
        Process first = main(home, "-Xmx1g", log);
        try {
            awaitLog(first, log, "Martini Packages started");
            String started = read(log);
            assertTrue(started.contains("'core': START completed"));
            assertTrue(started.contains("Startup completed in"));
            assertTrue(started.contains("'launch-started': START completed"));
            assertTrue(started.contains("'launch-loaded': LOAD completed"));
            assertFalse(started.contains("'launch-loaded': START"));
            assertFalse(started.contains("launch-unloaded"));
            // Connecting and closing a plain socket proves the HTTP port is listening; a refused
            // connection throws and fails the test.
            new Socket("localhost", httpPort).close();

            Path second = home.resolve("second.out");
            // A second Main on the same home must exit 11 and report the port the first one holds.
            assertEquals(11, exitCode(main(home, "-Xmx1g", second)));
            assertTrue(read(second).contains("already taken: [" + httpPort + "]"));

            Path stop = home.resolve("stop.out");
            assertEquals(0, exitCode(main(home, "-Xmx1g", stop, "stop", "--wait")));
            assertTrue(read(stop).contains("received SHUTWAIT"));
            assertEquals(0, exitCode(first));
            String stopped = read(log);
            assertTrue(stopped.contains("'launch-started': UNLOAD completed"));
            assertTrue(stopped.contains("Uptime: "));
            assertTrue(stopped.contains("successfully shutdown"));

            // nothing runs any more: the command cannot reach the shutdown port
            assertEquals(3, exitCode(main(home, "-Xmx1g", home.resolve("stop2.out"), "stop")));
        } finally {
            // Forced destroy matters only when an assertion failed before stop; after a normal
            // stop the first JVM has already exited.
            first.destroyForcibly();
            FileUtils.deleteQuietly(home.toFile());
        }
    }

    @Test
    public void heapAboveOneGigabyteExits16() throws Exception {
        Path home = MartiniRuntime.prepareHome();
        try {
            Path log = home.resolve("big.out");
            assertEquals(16, exitCode(main(home, "-Xmx2g", log)));
            assertTrue(read(log).contains("Installed license only allows 1 GB"));
            // These two calls pin the limit exactly: 1L << 30 bytes (1073741824) is valid, one
            // byte more is not.
            assertTrue(LicenseJvmSizeInterceptor.valid(LicenseJvmSizeInterceptor.DEFAULT_JVM_SIZE, 1L << 30));
            assertFalse(LicenseJvmSizeInterceptor.valid(LicenseJvmSizeInterceptor.DEFAULT_JVM_SIZE, (1L << 30) + 1));
        } finally {
            FileUtils.deleteQuietly(home.toFile());
        }
    }

    private static Process main(Path home, String heap, Path output, String... args) throws Exception {
        // The child uses the running JVM's own java binary and class path, so it loads the same
        // classes as the test; args go after the main class name.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), heap,
                "-Djava.awt.headless=true", "-Dtoroesb.home=" + home,
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into the output file means log assertions see both streams and no unread
        // pipe can block the child.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    private static int exitCode(Process process) throws InterruptedException {
        assertTrue("process ended", process.waitFor(90, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private static void awaitLog(Process process, Path log, String text) throws Exception {
        // Up to 1800 polls 100 ms apart, about three minutes, and the loop ends early if the
        // process dies so a crash fails at once with its log.
        for (int i = 0; i < 1800 && process.isAlive(); i++) {
            if (read(log).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no '" + text + "' in:\n" + read(log));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file));
    }
}
