/*
 * Runs one server source file from stubs/servers as a child process with this JVM's java launcher,
 * passing --port first and then the extra arguments. A daemon thread copies every line the process
 * prints, stderr merged in, into output. printed, count, lines and waitFor all read that list, and
 * type writes a line to the process's input. The constructor returns only once a line contains
 * listening, and close destroys the process.
 */
package ru.jalvorio.svidu;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One of the stand-in servers of stubs/servers, run as the README says, on a free port of this
 * machine; what it prints is kept for the test to read.
 */
public class StandIn implements AutoCloseable {

    public final int port;
    private final Process process;
    private final PrintWriter console;
    /**
     * A synchronized list; iterating it still needs the lock on the list itself, which printed and
     * lines take.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<String>());

    public StandIn(String server, String... args) throws Exception {
        this(server, freePort(), args);
    }

    public static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the probe closes before the server is started
        // on that number.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    public StandIn(String server, int port, String... args) throws Exception {
        this.port = port;
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("stubs/servers/" + server + ".java");
        command.add("--port");
        command.add("" + port);
        Collections.addAll(command, args);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Autoflush is on, so each typed line reaches the process at once.
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null)
                    output.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive; its loop ends when the process closes its
        // output.
        reader.setDaemon(true);
        reader.start();
        if (!waitFor("listening", 20000))
            throw new IllegalStateException(server + " did not start: " + output);
    }

    public boolean printed(String text) {
        synchronized (output) {
            for (String line : output)
                if (line.contains(text))
                    return true;
        }
        return false;
    }

    /** How many printed lines contain the text. */
    public int count(String text) {
        return (int) lines().stream().filter(line -> line.contains(text)).count();
    }

    public List<String> lines() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public boolean waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and checks once more after the deadline, so a line printed at the last
        // moment still counts.
        while (!printed(text) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return printed(text);
    }

    public void type(String line) {
        console.println(line);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
