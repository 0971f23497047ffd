/*
 * Runs two server processes from the compiled main classes for a JUnit class rule. before() makes
 * a fresh directory tree under target/standin, named by System.nanoTime(), for each run. It
 * launches the backend first to learn its URL, then the OSS process, which gets the backend's
 * directory as an argument. The static fields carry the URL and directories to test code, and
 * rows() reads the backend's tab-separated records from there. serve() adds in-process HTTP
 * servers. after() destroys every process and stops every server, then clears both lists for the
 * next class.
 */
package io.dcloud.uniplugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the two server stand-ins of stubs/standin as separate processes (BackendStandIn on a free
 * port, OssStandIn on 443) with fresh data directories under target/standin, and stops them.
 * A test class holds one as its @ClassRule.
 */
public final class StandIns extends ExternalResource {
    /**
     * Set by before() for the running class; they are static so test helpers can read them without
     * the rule instance.
     */
    public static String backendUrl;
    public static File backendDir;
    public static File ossDir;
    /**
     * Every launched process and served server is recorded here so after() can end it; the lists
     * are static because serve() is static.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static final List<HttpServer> servers = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        File root = new File("target/standin/" + System.nanoTime()).getAbsoluteFile();
        backendDir = new File(root, "backend");
        ossDir = new File(root, "oss");
        // Port "0" asks the backend to pick a free port; launch() returns the text after "READY "
        // on its first output line, which becomes the port here.
        backendUrl = "http://127.0.0.1:" + launch("standin.BackendStandIn", "0", backendDir.getPath());
        // Its return value is not kept; the process gets the keystore path, its own data
        // directory, the backend's directory and the flag.
        launch("standin.OssStandIn", new File("target/oss/keystore.p12").getAbsolutePath(), ossDir.getPath(), backendDir.getPath(), "--parent");
    }

    @Override
    protected void after() {
        for (Process p : processes) {
            p.destroy();
            try {
                // Waits for each process to exit before destroying the next; an interrupt skips
                // only that wait.
                p.waitFor();
            } catch (InterruptedException ignored) { }
        }
        processes.clear();
        // stop(0) closes each server without waiting for exchanges still in progress.
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
    }

    /** A server on 127.0.0.1 whose requests `handler` answers, for replies the stand-ins never give; its URL. */
    public static String serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the request 200 with `body`. */
    public static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** The rows of a tab-separated file the backend stand-in keeps (sts.tsv, files.tsv). */
    public static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File f = new File(backendDir, file);
        // A missing file gives an empty list rather than an error, so counts taken before the
        // first upload start at 0; each line is split on tabs into its columns.
        if (f.isFile()) for (String line : Files.readAllLines(f.toPath())) rows.add(line.split("\t"));
        return rows;
    }

    private static String launch(String main, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(new File("target/classes").getAbsolutePath());
        command.add(main);
        for (String a : args) command.add(a);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(p);
        // The hook destroys the child even when the JVM exits without after() running.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = out.readLine();
        // The child must print a line starting with "READY " first; any other first line, or end
        // of stream, fails the launch with that line in the message.
        if (line == null || !line.startsWith("READY ")) throw new IllegalStateException(main + " did not start: " + line);
        // Drains the rest of the merged stdout and stderr on a background thread so the child
        // never blocks on a full pipe.
        new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (IOException ignored) { }
        }).start();
        // 6 is the length of "READY ".
        return line.substring(6);
    }
}
