/*
 * Stops the node with admin:/shutdown and checks that the shutdown takes effect everywhere.
 * Exactly one reply must come back before the node closes the channel, and the keep-alive thread
 * must end. XNodeManager must report the shutdown, and the port must refuse new connections.
 * Because startNode returns at once when home is already set, any later test in this JVM would
 * find the node stopped.
 */
package com.calvodex.dataengine.xnode.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Runs alone in its JVM: it stops the node. */
class AdminShutdownTest {

    @Test
    void shutdownStopsTheNodeWithoutAReplyAndEndsTheKeepAliveThread() throws Exception {
        XNodeTestSupport.startNode();
        // The keep-alive thread is captured before the shutdown so it can be joined afterwards;
        // get() throws if no thread has that name prefix.
        Thread keepAlive = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("dataengine[keepAlive/")).findFirst().get();
        String replies;
        try (Socket socket = new Socket("127.0.0.1", XNodeTestSupport.port)) {
            socket.setSoTimeout(120000);
            // Both requests go out in one write as bare JSON objects back to back, with no
            // separator, as the channel carries them.
            String requests = new JSONObject().put("action", "session:/authenticate").put("username", XNodeTestSupport.USERNAME)
                    .put("password", XNodeTestSupport.PASSWORD).put("request_id", 1).toString()
                    + new JSONObject().put("action", "admin:/shutdown").put("request_id", 2);
            socket.getOutputStream().write(requests.getBytes(StandardCharsets.UTF_8));
            // everything the node sends until it closes the channel
            replies = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        // Splitting on the "request_id" key counts its occurrences: one reply gives two parts, and
        // minus one gives 1, so the shutdown request itself gets no answer.
        assertEquals(1, replies.split("\"request_id\"").length - 1, replies);
        // The only reply is therefore the authentication, which must have succeeded.
        assertEquals(0, new JSONObject(replies).getJSONObject("response").getInt("error_code"));

        keepAlive.join(60000);
        assertFalse(keepAlive.isAlive());
        assertTrue(XNodeManager.isShutdownInitialized());
        // The listener is closed, so even opening a socket must throw.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", XNodeTestSupport.port).close());
    }
}
