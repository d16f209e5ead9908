/*
 * Runs the built Downloader.jar end to end. Each test may add files to served; update then lists
 * every served file with its SHA-256 hash in a generated version.properties and serves them from
 * an in-process HttpServer. It lays out a scratch install folder with the Downloader, its
 * Class-Path libraries, an old client and an old library, and runs the Downloader in a separate
 * JVM. The client that is started is the nested Client class. Client writes its arguments to
 * args.txt, and update waits for that file and returns its lines for the tests to compare. The
 * install.dir system property must name the folder holding Downloader.jar.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The update, Downloader side: `java -jar Downloader.jar` in an install folder whose settings point at a static
// HTTP server updates the files listed in version.properties and starts the client jar.
public class DownloaderTest {

    // The client jar: records the arguments the Downloader starts it with.
    public static class Client {
        public static void main(String[] args) throws Exception {
            // Writing to a temporary name and then moving it means args.txt appears only after all
            // its lines are written.
            Files.write(Paths.get("args.tmp"), Arrays.asList(args));
            Files.move(Paths.get("args.tmp"), Paths.get("args.txt"));
        }
    }

    @TempDir
    Path inst;
    /**
     * The map is read on the server's handler thread; keys are request paths without the leading
     * slash.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts requests per path, so a test can check how often the Downloader fetched a file.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    final Map<String, String> environment = new HashMap<>();
    /**
     * Set by update, so tests can show that a failed update left the old client untouched.
     */
    byte[] oldClient;

    @Test
    void updatesTheFilesAndStartsTheClient() throws Exception {
        // 2.7 and the date match VERSION=2, BUILD=7 and BUILD_DATE written by update.
        assertEquals(Arrays.asList("executable", "success", "System updated to version 2.7 (2024-05-01)"), update(false));
        assertArrayEquals(served.get("IxteNix.jar"), Files.readAllBytes(inst.resolve("IxteNix.jar")));
        assertArrayEquals(served.get("lib/new.jar"), Files.readAllBytes(inst.resolve("lib/new.jar")));
        // lib/old.jar is not listed in version.properties, so a successful update is expected to
        // remove it.
        assertFalse(Files.exists(inst.resolve("lib/old.jar")));
    }

    @Test
    void retriesABadHashAndEndsWithError() throws Exception {
        assertEquals(Arrays.asList("executable", "error", "Couldn't update the system."), update(true));
        // Every lib entry gets the hash 00, so lib/new.jar is expected to be fetched 10 times
        // before the Downloader gives up.
        assertEquals(10, requests.get("lib/new.jar"));
        assertArrayEquals(oldClient, Files.readAllBytes(inst.resolve("IxteNix.jar")));
        assertTrue(Files.exists(inst.resolve("lib/old.jar")));
    }

    @Test
    void anEmptyVersionFileUpdatesNothing() throws Exception {
        // putIfAbsent in update keeps this empty file in place of the generated listing.
        served.put("version.properties", new byte[0]);
        assertEquals(Arrays.asList("executable", "error", "Couldn't update the system."), update(false));
        assertArrayEquals(oldClient, Files.readAllBytes(inst.resolve("IxteNix.jar")));
        assertTrue(Files.exists(inst.resolve("lib/old.jar")));
    }

    @Test
    void aFileThatCannotBeMovedIntoPlaceEndsWithError() throws Exception {
        served.put("help.txt", "help".getBytes());
        // The directory help.txt is not empty, so the downloaded file cannot replace it.
        Files.createDirectories(inst.resolve("help.txt").resolve("notes")); // a folder of that name is in the way
        assertEquals(Arrays.asList("executable", "error", "Couldn't update the system."), update(false));
    }

    @Test
    void aClientThatWritesToItsOutputAtOnceComesBack() throws Exception {
        // The client's JVM prints "Picked up JAVA_TOOL_OPTIONS" first thing; the "java" on the PATH starts it a
        // moment late, so that it writes after the Downloader has gone on past the start.
        Path java = Files.createDirectory(inst.resolve("bin")).resolve("java");
        Files.write(java, ("#!/bin/sh\nsleep 0.5\nexec '" + Paths.get(System.getProperty("java.home"), "bin", "java")
                + "' \"$@\"\n").getBytes());
        assertTrue(java.toFile().setExecutable(true));
        // Putting the wrapper's folder first makes it the java found on PATH.
        environment.put("PATH", java.getParent() + File.pathSeparator + System.getenv("PATH"));
        environment.put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=UTF8");
        assertEquals(Arrays.asList("executable", "success", "System updated to version 2.7 (2024-05-01)"), update(false));
    }

    // Serves the new client, lib/new.jar and any other files put in served before, listed in version.properties.
    private List<String> update(boolean badHash) throws Exception {
        served.put("IxteNix.jar", clientJar("new"));
        served.put("lib/new.jar", "new lib".getBytes());
        String files = "";
        int n = 0;
        // The TreeSet sorts the keys, so numbering is fixed: by default file0=IxteNix.jar and
        // file1=lib/new.jar, giving n=2.
        for (String f : new TreeSet<>(served.keySet())) {
            // fileN and hashN share one index before n++ advances it.
            files += "file" + n + "=" + f + "\nhash" + n++ + "=" + (badHash && f.startsWith("lib") ? "00" : sha256(served.get(f))) + "\n";
        }
        served.putIfAbsent("version.properties", ("VERSION=2\nBUILD=7\nBUILD_DATE=2024-05-01\njava.version=1.8\nfilecount=" + n + "\n"
                + files).getBytes());
        // Port 0 lets the system pick a free port, which is read back for Settings.properties.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().substring(1);
            requests.merge(path, 1, Integer::sum);
            byte[] b = served.get(path);
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        server.start();

        Path build = Paths.get(System.getProperty("install.dir"));
        // lib must exist before the Class-Path libraries and old.jar are copied into it.
        Files.createDirectory(inst.resolve("lib"));
        Files.copy(build.resolve("Downloader.jar"), inst.resolve("Downloader.jar"));
        try (JarFile jar = new JarFile(build.resolve("Downloader.jar").toFile())) {
            // Class-Path holds relative paths separated by spaces, so each library is copied to
            // the same relative place.
            for (String lib : jar.getManifest().getMainAttributes().getValue("Class-Path").split(" ")) {
                Files.copy(build.resolve(lib), inst.resolve(lib));
            }
        }
        Files.write(inst.resolve("lib/old.jar"), "old lib".getBytes());
        Files.write(inst.resolve("IxteNix.jar"), oldClient = clientJar("old"));
        Files.write(inst.resolve("Settings.properties"), ("UpdateServer=http://localhost:" + server.getAddress().getPort() + "/\n").getBytes());
        try {
            ProcessBuilder downloader = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-jar", "Downloader.jar").directory(inst.toFile()).redirectErrorStream(true).redirectOutput(inst.resolve("temp.out").toFile());
            downloader.environment().putAll(environment);
            // waitFor covers only the Downloader; the client it started may still be running,
            // hence the polling below.
            downloader.start().waitFor();
        } finally {
            server.stop(0);
        }
        Path args = inst.resolve("args.txt");
        // Waits up to 300 × 100 ms = 30 s. If args.txt never appears, readAllLines throws
        // NoSuchFileException.
        for (int i = 0; i < 300 && !Files.exists(args); i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(args);
    }

    /**
     * The comment makes the old and new jars differ in bytes, so their hashes and contents can be
     * told apart.
     */
    private static byte[] clientJar(String comment) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Client.class.getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, m)) {
            jar.putNextEntry(new JarEntry(Client.class.getName().replace('.', '/') + ".class"));
            jar.write(Files.readAllBytes(Paths.get(Client.class.getResource("DownloaderTest$Client.class").toURI())));
            jar.setComment(comment);
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] b) throws Exception {
        // Signum 1 keeps a high first byte positive, and %064X pads with leading zeros back to 64
        // uppercase hex digits.
        return String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
    }
}
