// Stand-in for the maker's call server (WebSocket over TLS) that also plays the desktop agent at the far end of the call; console commands: agent join | agent leave | tap X Y | flash | status N [text] | loss N | drop | quit
package callserver;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/** Call server stand-in: JSON text frames (flat objects) from the app; the console plays the agent. */
public class CallServer {
    static final String PASS = "changeit", ALIAS = "callserver";
    static final long GRACE_MS = 60_000;
    static final String USAGE = "commands: agent join | agent leave | tap X Y | flash | status N [text] | loss N | drop | quit";

    static class Room {
        final String id, stream;
        WebSocket app;
        String agent; // the agent in the room
        boolean flash, graceOver;
        int gen; // bumped each time the app's socket goes, so only the latest grace timer counts
        Room(String id, String stream) { this.id = id; this.stream = stream; }
    }

    static class Session { String claim; Room room; }

    private final List<String[]> claims = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "callserver-grace"); t.setDaemon(true); return t; });
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private int roomCount, agentCount;
    private Room current; // the room the console (the agent) acts on: the last one created or rejoined
    private volatile boolean echo;
    private final WebSocketServer ws;

    private CallServer(int port, SSLContext ssl) {
        ws = new WebSocketServer(new InetSocketAddress(port)) {
            @Override public void onStart() { started.countDown(); }
            @Override public void onOpen(WebSocket c, ClientHandshake h) { c.setAttachment(new Session()); say("* app connected"); }
            @Override public void onMessage(WebSocket c, String text) { handle(c, text); }
            @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { closed(c, code); }
            @Override public void onError(WebSocket c, Exception e) {
                if (c == null) { startError = e; started.countDown(); }
                say("! " + e);
            }
        };
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        ws.setReuseAddr(true);
    }

    public static CallServer start(int port, File claimsFile, File keyStoreFile, File trustStoreFile) throws Exception {
        KeyStore ks = loadKeys(keyStoreFile, trustStoreFile);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        CallServer s = new CallServer(port, ssl);
        for (String line : Files.readAllLines(claimsFile.toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if (f.length >= 7) s.claims.add(f);
        }
        s.ws.start();
        if (!s.started.await(10, TimeUnit.SECONDS)) throw new IOException("call server did not start on port " + port);
        if (s.startError != null) throw s.startError;
        return s;
    }

    /**
     * Loads the server key, making it (and the client trust store: the JDK's own CAs plus this key's
     * certificate, so a client JVM set to it still trusts everyone else) with keytool when missing or expired.
     */
    static KeyStore loadKeys(File key, File trust) throws Exception {
        String kt = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        for (int attempt = 0; ; attempt++) {
            if (!key.exists()) {
                key.getAbsoluteFile().getParentFile().mkdirs();
                trust.delete();
                keytool(kt, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:sandbox.server.example,ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", PASS);
            }
            if (!trust.exists()) {
                trust.getAbsoluteFile().getParentFile().mkdirs();
                File cert = File.createTempFile(ALIAS, ".cer");
                cert.delete();
                try {
                    keytool(kt, "-importkeystore", "-noprompt", "-srckeystore",
                            Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString(),
                            "-srcstorepass", PASS, "-destkeystore", trust.getPath(), "-deststoretype", "PKCS12", "-deststorepass", PASS);
                    keytool(kt, "-exportcert", "-alias", ALIAS, "-storetype", "PKCS12", "-keystore", key.getPath(),
                            "-storepass", PASS, "-file", cert.getPath());
                    keytool(kt, "-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.getPath(),
                            "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASS);
                } finally { cert.delete(); }
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(key)) { ks.load(in, PASS.toCharArray()); }
            try {
                ((X509Certificate) ks.getCertificate(ALIAS)).checkValidity();
                return ks;
            } catch (java.security.cert.CertificateException e) {
                if (attempt > 0) throw e;
                key.delete(); // expired: make a new pair of stores
            }
        }
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
    }

    public void stop() throws Exception { ws.stop(2000); timer.shutdownNow(); }

    // ---- app side ----

    private void handle(WebSocket c, String text) {
        synchronized (this) {
            say("app> " + text);
            Session s = c.getAttachment();
            Map<String, Object> m;
            try { m = parse(text); } catch (RuntimeException e) { send(c, "type", "error", "reason", "Bad message"); return; }
            String type = str(m, "type");
            if (s.claim == null && !type.equals("login")) { send(c, "type", "error", "reason", "Not logged in"); return; }
            Room r = s.room;
            switch (type) {
                case "login": {
                    String[] row = claims.stream().filter(f -> f[5].equals(str(m, "user")) && f[6].equals(str(m, "password"))
                            && f[0].equals(str(m, "claim"))).findFirst().orElse(null);
                    if (row == null) {
                        send(c, "type", "login", "ok", false, "reason", "Invalid credentials");
                        c.close(CloseFrame.POLICY_VALIDATION, "Invalid credentials");
                    } else {
                        s.claim = row[0];
                        send(c, "type", "login", "ok", true);
                        say("* " + row[0] + " logged in (app version " + str(m, "version") + ")");
                    }
                    return;
                }
                case "create_room": {
                    if (r != null) detach(r);
                    r = new Room("room-" + ++roomCount, "stream-" + hex(8));
                    rooms.put(r.id, r);
                    enter(c, s, r);
                    say("* " + r.id + " created for " + s.claim + " (maxPeers " + str(m, "maxPeers") + ")");
                    return;
                }
                case "join_room": {
                    Room j = rooms.get(str(m, "roomId"));
                    if (j == null) { send(c, "type", "error", "reason", "No such room"); return; }
                    if (r != null && r != j) detach(r);
                    if (j.app != null && j.app != c) ((Session) j.app.getAttachment()).room = null;
                    enter(c, s, j);
                    say("* app rejoined " + j.id);
                    if (j.agent != null) offer(c, j); // the agent still there offers its stream again
                    return;
                }
                case "publish": {
                    if (r == null) { send(c, "type", "error", "reason", "Not in a room"); return; }
                    List<String> ans = new ArrayList<>(List.of("v=0", "o=server " + sdpId() + " 1 IN IP4 127.0.0.1", "s=-"));
                    for (String l : str(m, "sdp").split("\r?\n")) if (l.startsWith("m=")) { ans.add(l); ans.add("a=recvonly"); }
                    if (ans.size() == 3) { send(c, "type", "error", "reason", "Nothing to publish"); return; }
                    send(c, "type", "publish_answer", "sdp", String.join("\r\n", ans));
                    send(c, "type", "status", "code", 20, "text", "Recording started");
                    return;
                }
                case "answer": {
                    if (r == null || r.agent == null || !r.agent.equals(str(m, "peerId"))) {
                        send(c, "type", "error", "reason", "No such peer");
                        return;
                    }
                    say("* " + r.agent + " connected");
                    return;
                }
                case "leave": {
                    if (r == null) return;
                    if (r.agent != null) say("agent< " + json("type", "app_left", "roomId", r.id));
                    remove(r, "app left; recording stopped");
                    return;
                }
                default:
                    say("agent< " + text);
                    if (r == null || r.agent == null) say("* (no agent in a room to see it)");
            }
        }
    }

    private void enter(WebSocket c, Session s, Room r) {
        r.app = c;
        r.graceOver = false;
        s.room = r;
        current = r;
        send(c, "type", "room", "roomId", r.id, "streamId", r.stream);
    }

    private synchronized void closed(WebSocket c, int code) {
        Session s = c.getAttachment();
        say("* app socket closed (" + code + ")");
        if (s != null && s.room != null && s.room.app == c) detach(s.room);
    }

    /** The app is gone from the room; the room stays for GRACE_MS (and while the agent is in it). */
    private void detach(Room r) {
        r.app = null;
        int gen = ++r.gen;
        timer.schedule(() -> {
            synchronized (this) {
                if (r.gen != gen || r.app != null || rooms.get(r.id) != r) return;
                r.graceOver = true;
                if (r.agent == null) remove(r, "no rejoin within " + GRACE_MS / 1000 + " s");
            }
        }, GRACE_MS, TimeUnit.MILLISECONDS);
    }

    private void remove(Room r, String why) {
        rooms.remove(r.id);
        if (current == r) current = null;
        if (r.app != null) ((Session) r.app.getAttachment()).room = null;
        say("* " + r.id + " removed (" + why + ")");
    }

    // ---- agent side (console) ----

    public void command(String line) {
        WebSocket sent;
        synchronized (this) { sent = act(line.trim()); }
        for (long end = System.currentTimeMillis() + 2000; sent != null && sent.isOpen() && sent.hasBufferedData()
                && System.currentTimeMillis() < end; ) {
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Carries out one console line; returns the socket written to (or null). */
    private WebSocket act(String line) {
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase() + (w[0].equalsIgnoreCase("agent") && w.length > 1 ? " " + w[1].toLowerCase() : "");
        if (cmd.isEmpty()) return null;
        Room r = current != null && rooms.get(current.id) == current ? current : null;
        WebSocket app = r != null && r.app != null && r.app.isOpen() ? r.app : null;
        if (cmd.equals("agent leave")) {
            if (r == null || r.agent == null) return error("no agent in a room");
            String a = r.agent;
            r.agent = null;
            say("* " + a + " left " + r.id);
            if (app != null) send(app, "type", "peer_left", "peerId", a);
            else if (r.graceOver) remove(r, "agent left; app gone");
            return app;
        }
        if (!Set.of("agent join", "tap", "flash", "status", "loss", "drop").contains(cmd)) return error(USAGE);
        if (app == null) return error("no app in a room");
        try {
            switch (cmd) {
                case "agent join": {
                    if (r.agent != null) return error(r.agent + " is already in " + r.id);
                    r.agent = "agent-" + ++agentCount;
                    offer(app, r);
                    break;
                }
                case "tap": {
                    double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
                    if (x < 0 || x > 1280 || y < 0 || y > 720) return error("tap X Y: a point of the 1280x720 frame");
                    send(app, "type", "tap", "x", x, "y", y);
                    break;
                }
                case "flash":
                    r.flash = !r.flash;
                    send(app, "type", "flash", "on", r.flash);
                    break;
                case "status": {
                    int code = Integer.parseInt(w[1]);
                    String[] parts = line.split("\\s+", 3);
                    String text = parts.length > 2 ? parts[2] : code == 20 ? "Recording started"
                            : code == 5709 ? "Stopped by desktop" : code == 30 ? "Recording stopped" : "";
                    send(app, "type", "status", "code", code, "text", text);
                    if (code == 5709) remove(r, "ended by desktop");
                    break;
                }
                case "loss":
                    send(app, "type", "receiver_report", "packetsLost", Integer.parseInt(w[1]));
                    break;
                case "drop":
                    say("* dropping the app's connection; " + r.id + " kept for a rejoin");
                    app.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
                    return null;
            }
        } catch (RuntimeException e) { // missing or bad numbers
            return error(USAGE);
        }
        return app;
    }

    private void offer(WebSocket app, Room r) {
        String a = r.agent;
        send(app, "type", "peer_joined", "peerId", a, "sdp", String.join("\r\n", "v=0", "o=- " + sdpId() + " 1 IN IP4 127.0.0.1",
                "s=-", "m=video 9 UDP/TLS/RTP/SAVPF 96", "a=msid:" + a + " " + a + "-v0", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=msid:" + a + " " + a + "-a0"));
    }

    private WebSocket error(String text) {
        System.out.println("! " + text);
        return null;
    }

    // ---- helpers ----

    private void send(WebSocket c, Object... kv) {
        String j = json(kv);
        say("app< " + j);
        if (c.isOpen()) c.send(j);
    }

    private void say(String line) { if (echo) System.out.println(line); }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private String sdpId() { return Long.toString(random.nextLong() & Long.MAX_VALUE); }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v instanceof Double && (Double) v == Math.rint((Double) v) ? Long.toString(((Double) v).longValue()) : v.toString();
    }

    /** A flat JSON object from key, value, key, value...; values are strings, numbers or booleans. */
    static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':');
            Object v = kv[i + 1];
            if (v instanceof String) b.append(quote((String) v));
            else if (v instanceof Double && (Double) v == Math.rint((Double) v)) b.append(((Double) v).longValue());
            else b.append(v);
        }
        return b.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else if (ch == '\r') b.append("\\r");
            else if (ch == '\t') b.append("\\t");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Parses a flat JSON object (string, number, boolean or null values); throws on anything else. */
    static Map<String, Object> parse(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        int[] i = {0};
        if (skip(s, i) != '{') throw new IllegalArgumentException("not an object");
        i[0]++;
        if (skip(s, i) == '}') i[0]++;
        else for (char c; ; ) {
            if (skip(s, i) != '"') throw new IllegalArgumentException("key expected");
            String k = (String) value(s, i);
            if (skip(s, i) != ':') throw new IllegalArgumentException("':' expected");
            i[0]++;
            m.put(k, value(s, i));
            c = skip(s, i);
            i[0]++;
            if (c == '}') break;
            if (c != ',') throw new IllegalArgumentException("',' or '}' expected");
        }
        if (skip(s, i) != 0) throw new IllegalArgumentException("trailing text");
        return m;
    }

    static char skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        return i[0] < s.length() ? s.charAt(i[0]) : 0;
    }

    static Object value(String s, int[] i) {
        char c = skip(s, i);
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i[0]++; (c = s.charAt(i[0]++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i[0]++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                else b.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }
        int start = i[0];
        while (i[0] < s.length() && ",}:{[]\"".indexOf(s.charAt(i[0])) < 0 && !Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        String t = s.substring(start, i[0]);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        if (!t.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) throw new IllegalArgumentException("bad value " + t);
        return Double.valueOf(t);
    }

    // ---- console ----

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>(Map.of("--port", "10000", "--claims", "stubs/b2c/claims.tsv",
                "--keystore", "target/callserver/server.p12", "--truststore", "target/callserver/trust.p12"));
        boolean keysOnly = args.length > 0 && args[args.length - 1].equals("--keys-only");
        for (int i = 0; i < args.length - (keysOnly ? 1 : 0); i += 2) {
            if (!a.containsKey(args[i]) || i + 1 >= args.length) {
                System.err.println("usage: CallServer [--port N] [--claims TSV] [--keystore P12] [--truststore P12] [--keys-only]");
                System.exit(2);
            }
            a.put(args[i], args[i + 1]);
        }
        if (keysOnly) { // the build makes the stores before the tests' JVM starts, which reads the trust store once
            loadKeys(new File(a.get("--keystore")), new File(a.get("--truststore")));
            return;
        }
        int port = Integer.parseInt(a.get("--port"));
        CallServer s = start(port, new File(a.get("--claims")), new File(a.get("--keystore")), new File(a.get("--truststore")));
        s.echo = true;
        System.out.println("call server on wss://localhost:" + port + " (" + s.claims.size() + " claims); clients trust "
                + a.get("--truststore") + " (PKCS12, password " + PASS + ")");
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equalsIgnoreCase("quit")) { s.stop(); System.exit(0); }
            s.command(line);
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }
}
