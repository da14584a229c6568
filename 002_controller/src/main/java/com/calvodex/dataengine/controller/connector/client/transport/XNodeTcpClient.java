/*
 * Connects to an XNode over TCP through a NettyTcpClient and logs in right after each new
 * connection. connect opens the Netty channel under channelLock, then sends a
 * session:/authenticate request built from the node's settings. If the node returns a non-zero
 * error code on the first try, syncPassword reads the connector password from a local config file,
 * stores it on the node, and authenticate runs once more without retry. sendMessage, disConnect
 * and isConnected just forward to the Netty client.
 */
package com.calvodex.dataengine.controller.connector.client.transport;

import com.calvodex.dataengine.controller.connector.client.XNodeClient;
import com.calvodex.dataengine.controller.connector.client.transport.netty.NettyTcpClient;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import org.json.JSONObject;

public class XNodeTcpClient extends XNodeClient {

    private NettyTcpClient nettyClient = null;
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    private final Object channelLock = new Object();

    public XNodeTcpClient(final XNode xnode) {
        super(xnode);
        nettyClient = new NettyTcpClient(xnode);
    }

    @Override
    public void connect() throws Exception {
        // The unlocked check lets calls on a live channel skip the lock; the check inside the lock
        // stops two threads that both saw a closed channel from connecting twice.
        if (!isConnected()) {
            synchronized (channelLock) {
                if (!isConnected()) {
                    nettyClient.connect();
                    // With retry set to true, a failed login syncs the password and tries once
                    // more. If it still fails, the channel is closed, so that the next connect
                    // authenticates again instead of using an unauthenticated channel.
                    try {
                        authenticate(true);
                    } catch (Exception e) {
                        disConnect();
                        throw e;
                    }
                }
            }
        }
    }

    @Override
    public JSONObject sendMessage(final JSONObject jMsg) throws Exception {
        return nettyClient.sendMessage(jMsg);
    }

    @Override
    public void disConnect() throws Exception {
        nettyClient.disConnect();
    }

    @Override
    public boolean isConnected() throws Exception {
        return nettyClient.isConnected();
    }

    /**
     * Throws when the reply is null (the Netty client returns null for an inactive channel) or has
     * no "response". A response without error_code, or with error_code 0, counts as success.
     * request_timeout travels in the message and becomes this request's wait limit in
     * NettyTcpClient.
     */
    public void authenticate(final boolean retry) throws Exception {
        final JSONObject jMsg = new JSONObject();
        jMsg.put("username", getSettings().xnode_connector_username.value());
        jMsg.put("password", getSettings().xnode_connector_password.value());
        jMsg.put("request_timeout", getSettings().xnode_connector_authentication_timeout.value());
        jMsg.put("action", "session:/authenticate");
        JSONObject jResp = sendMessage(jMsg);
        if (jResp != null && jResp.has("response")) {
            if (jResp.has("response")) {
                jResp = jResp.getJSONObject("response");
                if (jResp.has("error_code")) {
                    final int errorCode = jResp.getInt("error_code");
                    // Example: a first reply with error_code 5 and retry true triggers
                    // syncPassword and a second call with retry false; if that also returns a
                    // non-zero code, it throws using error_msg when present, otherwise the code.
                    if (errorCode != 0 && retry) {
                        LOGGER.info("Authentication failed! Retrying once again.");
                        syncPassword();
                        authenticate(false);
                    } else if (errorCode != 0) {
                        if (jResp.has("error_msg")) {
                            throw new Exception("EXCEPTION while processing request on XNode, Msg : " + jResp.getString("error_msg"));
                        } else {
                            throw new Exception("EXCEPTION while processing request on XNode, Error Code : " + errorCode);
                        }
                    }
                }
            }
        } else {
            throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
        }
    }

    private void syncPassword() throws Exception {
        LOGGER.info("Going to sync connector password!");
        final String xnodeLocation = getSettings().xnode_location.value();
        // Only the "native" location is synced; for any other location nothing changes, and the
        // retry reads the same password from settings again.
        if (xnodeLocation.equals("native")) {
            // Resolves to <server.home>/apps/dataengine-xnode/conf/dataengine-xnode.conf, built
            // with the platform's separator.
            final String filePath = System.getProperty("server.home") + File.separator + "apps" + File.separator + "dataengine-xnode" + File.separator + "conf" + File.separator + "dataengine-xnode.conf";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
                String line = null;
                String pwd = null;
                while ((line = br.readLine()) != null) {
                    if (line.contains("xnode.connector.password")) {
                        // Each matching line overwrites pwd, so the last one wins. The value is
                        // everything after the first '=', trimmed: "xnode.connector.password =
                        // abc" gives "abc".
                        pwd = line.substring(line.indexOf("=") + 1).trim();
                    }
                }
                // A missing or blank value leaves the node's stored password as it was.
                if (pwd != null && !pwd.isEmpty()) {
                    xNode().updateConnectorPassword(pwd);
                }
            }
        }
    }
}
