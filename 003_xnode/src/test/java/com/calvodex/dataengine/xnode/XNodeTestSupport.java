package com.calvodex.dataengine.xnode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Starts one XNode per test JVM (surefire forks a JVM per test class) from a temporary copy of the
 * shipped home on a free loopback port, and talks to it over TCP as the controller does.
 */
public final class XNodeTestSupport {

    public static final String USERNAME = "xnode";
    public static final String PASSWORD = "Sample-Pass-0001";

    public static Path home;
    public static int port;

    private XNodeTestSupport() {
    }

    /** Copies the shipped home, sets a free port, bootstraps the node and waits for GREEN. */
    public static synchronized void startNode() throws Exception {
        // home doubles as the started flag, so later calls in the same JVM reuse the running node;
        // synchronized keeps two first calls from starting it twice.
        if (home != null) {
            return;
        }
        home = Files.createTempDirectory("xnode-home");
        FileUtils.copyDirectory(Paths.get("home").toFile(), home.toFile());
        // Port 0 lets the OS pick a free port; the listener is closed again so the node can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path conf = home.resolve("conf/dataengine-xnode.conf");
        String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
        // String.replace changes nothing if the shipped conf lacks exactly this line, and the node
        // then keeps the shipped port.
        Files.write(conf, text.replace("xnode.connector.port=29118", "xnode.connector.port=" + port).getBytes(StandardCharsets.UTF_8));
        System.setProperty("xnode.home", home.toString());
        System.setProperty("log4j.configurationFile", home.resolve("conf/log4j2.xml").toString());
        System.setProperty("tools.dir", Paths.get("../stubs").toAbsolutePath().normalize().toString());
        XNodeManager.bootstrap(DataEngineXNode.StartType.CMD);
        // 600 polls of 100 ms give the node at most about 60 s to turn GREEN.
        for (int i = 0; i < 600 && XNodeManager.getHealth() != HealthState.GREEN; i++) {
            Thread.sleep(100);
        }
        assertEquals(HealthState.GREEN, XNodeManager.getHealth(), "node did not start, see " + home.resolve("logs"));
    }

    /** A new authenticated channel; fails when the node refuses the login. */
    public static Session session() throws IOException {
        Session session = new Session();
        JSONObject response = session.call(new JSONObject().put("action", "session:/authenticate").put("username", USERNAME).put("password", PASSWORD));
        assertEquals(0, response.getInt("error_code"), response.toString());
        return session;
    }

    /** One TCP channel: bare JSON objects each way, replies matched by request_id. */
    public static class Session implements Closeable {
        /**
         * Static so ids stay unique across all sessions in the JVM; a reply carrying any other id
         * fails the assertion in call.
         */
        private static final AtomicLong REQUEST_ID = new AtomicLong();
        private final Socket socket;
        private final OutputStream out;
        private final Reader in;

        public Session() throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A node that stops answering fails the read after 120 s instead of hanging the build.
            socket.setSoTimeout(120000);
            out = socket.getOutputStream();
            in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        }

        /** Sends the request and returns the "response" object of its reply. */
        public JSONObject call(JSONObject request) throws IOException {
            // Only one request is outstanding per call, so the next object on the channel must be
            // its reply.
            long id = REQUEST_ID.incrementAndGet();
            request.put("request_id", id);
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // If the channel closed first, readObject gives null and this constructor throws.
            JSONObject reply = new JSONObject(readObject());
            assertEquals(id, reply.getLong("request_id"));
            return reply.getJSONObject("response");
        }

        /** Reads one top-level JSON object; null when the channel closes first. */
        public String readObject() throws IOException {
            // Counts braces outside strings only: for {"a":"}"} the quoted brace is skipped and
            // the object ends at the last brace.
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            int c;
            while ((c = in.read()) != -1) {
                // Anything between objects, such as whitespace or newlines, is dropped until the
                // next '{'.
                if (depth == 0 && c != '{') {
                    continue;
                }
                sb.append((char) c);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (c == '\\') {
                        escaped = true;
                    } else if (c == '"') {
                        inString = false;
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    return sb.toString();
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
