/*
 * Abstract contract for a set of engine nodes: start and stop for all nodes or for one host,
 * per-host admin and DR call handles, lookup by host or of the local node, and a state snapshot.
 * Nodes are added one at a time from a properties handle and an index; the controllers pass
 * indexes starting at 1.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.DRNetCalls;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class DENodes {

    public abstract JSONObject getStateAndNotifications();

    public abstract JSONObject refreshStateAndNotifications();

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void start(String host) throws Exception;

    public abstract void stop(String host) throws Exception;

    public abstract AdminNetCalls admin(String host);

    public abstract DRNetCalls DR(String host);

    public abstract void addNode(PropertiesFileUtil.PropertiesFileHandle handle, int index) throws Exception;

    public abstract DENode node(String host );

    public abstract DENode localNode();

    public abstract ArrayList<DENode> nodes();

}
