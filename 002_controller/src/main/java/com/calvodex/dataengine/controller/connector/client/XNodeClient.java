/*
 * Base class for clients of an XNode: it keeps the node, passes settings lookups and task
 * scheduling through to it, and gives connection methods no-op defaults (sendMessage returns null,
 * isConnected false) for transports to override.
 */
package com.calvodex.dataengine.controller.connector.client;

import com.calvodex.dataengine.controller.engine.node.XNode;
import com.calvodex.dataengine.controller.engine.node.XNodeSettings;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class XNodeClient {

    private XNode xnode;

    public XNodeClient(XNode xnode) {
        this.xnode = xnode;
    }

    public XNode xNode() {
        return xnode;
    }

    public XNodeSettings getSettings() {
        return xnode.getSettings();
    }

    /**
     * Runs the task through the node's own scheduler; the TCP transport uses this route for its
     * request timeouts.
     */
    public ScheduledFuture schedule(final Runnable task, final long delay, final TimeUnit unit) {
        return xnode.schedule(task, delay, unit);
    }

    public void connect() throws Exception {
        // ToDo by subclasses
    }

    public JSONObject sendMessage(final JSONObject jMsg) throws Exception {
        // ToDo by subclasses
        return null;
    }

    public void disConnect() throws Exception {
        // ToDo by subclasses
    }

    public boolean isConnected() throws Exception {
        // ToDo by subclasses
        return false;
    }
}
