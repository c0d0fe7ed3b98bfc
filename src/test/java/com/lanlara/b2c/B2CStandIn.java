/*
 * Test helper that launches the Python B2C stub server as a child process on a local port, waits
 * until it accepts connections, and reads back over HTTP what it recorded. ensureOnPort80 gives
 * all tests one shared server for the life of the JVM, ended by a shutdown hook. start and stop
 * let a test own a server on another port. fullHash builds the same login hash a deep link
 * carries.
 */
package com.lanlara.b2c;

import com.lanlara.b2c.Security.Sha1Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Starts and stops stubs/b2c/b2c_server.py for the tests. */
public final class B2CStandIn {

    private final Process mProcess;
    public final int port;

    private B2CStandIn(Process process, int port) {
        mProcess = process;
        this.port = port;
    }

    /** The stand-in on port 80 with stubs/b2c/claims.tsv, started when nothing answers there yet. */
    public static void ensureOnPort80() throws Exception {
        // Anything already accepting connections on port 80 is reused as it is; nothing checks
        // what it is.
        if (!listening(80)) {
            B2CStandIn server = start(80, new File("stubs/b2c/claims.tsv"));
            Runtime.getRuntime().addShutdownHook(new Thread(server.mProcess::destroy));
        }
    }

    public static B2CStandIn start(int port, File claims) throws Exception {
        if (listening(port)) {
            throw new IllegalStateException("Port " + port + " is taken: stop what runs there");
        }
        // Output and errors both go to one log per port, for example target/b2c-80.log.
        Process process = new ProcessBuilder("python3", "stubs/b2c/b2c_server.py", "--port", String.valueOf(port),
                "--claims", claims.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/b2c-" + port + ".log")).start();
        // Polls up to 100 times with 50 ms sleeps, about 5 s of waiting. Each probe can add up to
        // its 200 ms connect timeout.
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(50);
        }
        if (!listening(port)) {
            throw new IllegalStateException("B2C stand-in did not start on port " + port);
        }
        return new B2CStandIn(process, port);
    }

    public void stop() throws InterruptedException {
        mProcess.destroy();
        // waitFor blocks until the child has exited, so the server is gone when stop returns.
        mProcess.waitFor();
    }

    /** What the stand-in recorded for the claim (locations, bookmarks), as JSON text. */
    public static String records(int port, String claimRef) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/stub/records?c=" + claimRef).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The login hash a deep link carries: sha1(date + sha1(PIN) + salt). */
    public static String fullHash(String date, String pin) {
        // Both steps give lower-case hex, so the PIN enters the outer hash as 40 hex characters
        // between the date and the salt text.
        return Sha1Hash.sha1Hash(date + Sha1Hash.sha1Hash(pin) + "HASH_SALT_PLACEHOLDER");
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // A connect that succeeds within 200 ms counts as listening; a refusal or timeout
            // gives false.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
