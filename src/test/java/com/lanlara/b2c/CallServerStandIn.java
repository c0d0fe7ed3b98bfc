/*
 * Test helper that runs the Java call server source file as a child JVM, kept as one shared
 * instance in sRunning. A daemon thread copies every line of the server's merged output into
 * mLines. Tests type console commands through command, then poll count, last or waitFor for the
 * lines those commands produce. ensureRunning starts a server only when none exists or the old
 * process has died, and returns once the startup line appears.
 */
package com.lanlara.b2c;

import com.lanlara.b2c.Login.LoginScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/call/callserver/CallServer.java on port 10000 and types on its console, as a run acting as the agent. */
public final class CallServerStandIn {

    private static CallServerStandIn sRunning;

    private final Process mProcess;
    private final Writer mConsole;
    /**
     * Guarded by its own monitor, because the reader thread appends while test threads count and
     * search.
     */
    private final List<String> mLines = new ArrayList<>();

    private CallServerStandIn() throws Exception {
        // Uses the running JVM's own java in source-file mode. The java launcher expands the
        // classpath wildcard to every jar in that directory.
        mProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/callserver-lib/*",
                "stubs/call/callserver/CallServer.java").redirectErrorStream(true).start();
        mConsole = new OutputStreamWriter(mProcess.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (mLines) {
                        mLines.add(line);
                    }
                }
            } catch (Exception e) {
                // The server ended.
            }
        });
        // A daemon, so a read blocked on the server's output never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The hook ends the child JVM when the tests' JVM exits, since no other code here stops
        // it.
        Runtime.getRuntime().addShutdownHook(new Thread(mProcess::destroy));
    }

    public static synchronized CallServerStandIn ensureRunning() throws Exception {
        if (sRunning == null || !sRunning.mProcess.isAlive()) {
            sRunning = new CallServerStandIn();
            long end = System.currentTimeMillis() + 60000;
            // Waits up to 60 s for a line containing "call server on". If the process exits first
            // or time runs out, the error lists every line printed so far.
            while (sRunning.count("call server on") == 0) {
                if (!sRunning.mProcess.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Call server stand-in did not start: " + sRunning.mLines);
                }
                Thread.sleep(100);
            }
        }
        return sRunning;
    }

    /** One line on the server's console. */
    public void command(String line) throws Exception {
        mConsole.write(line + "\n");
        // Flushed so the line reaches the server's console now instead of sitting in the writer's
        // buffer.
        mConsole.flush();
    }

    /** How many console lines so far hold the text. */
    public int count(String text) {
        synchronized (mLines) {
            return (int) mLines.stream().filter(line -> line.contains(text)).count();
        }
    }

    /** The last console line holding the text. */
    public String last(String text) {
        synchronized (mLines) {
            for (int i = mLines.size() - 1; i >= 0; i--) {
                if (mLines.get(i).contains(text)) {
                    return mLines.get(i);
                }
            }
        }
        return null;
    }

    /** Runs the app's main looper until the server has printed one more line holding the text than before. */
    public void waitFor(String text, int before) {
        // Callers read count(text) before triggering the action and pass it as before, so a
        // matching line printed earlier cannot satisfy the wait. It fails after
        // LoginScreen.waitUntil's 15 s.
        LoginScreen.waitUntil(() -> count(text) > before);
    }
}
