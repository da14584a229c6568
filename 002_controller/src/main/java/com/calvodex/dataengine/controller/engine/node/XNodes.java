/*
 * Holds every configured XNode in a host-keyed map and rolls their health up into one shared
 * status object with de_health, de_notifications and de_deleted_blocks. addNode fills the map and
 * records the local node. start then boots each node, derives GREEN, ORANGE or RED from how many
 * report GREEN, and, unless the result is RED, pushes data-repository schemas and repositories to
 * the nodes and runs the legacy migrations. Per-host calls resolve through node, which also maps
 * loopback names to the local node. The map, local node and status are static, so every instance
 * shares them.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.XNodeTcpAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.XNodeTcpDRNetCalls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodes extends DENodes {

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	/**
	 * It starts as RED with no notifications. Code here only ever replaces the whole object and
	 * never edits it, and volatile makes each replacement visible to other threads.
	 */
	private static volatile JSONObject xNodesStateAndNotifications = new JSONObject().put("de_health", "RED").put("de_notifications", new JSONArray());

	private static HashMap<String, XNode> xnodes;

	private static XNode localXNode = null;

	public XNodes() {
		// Constructing another instance replaces the shared map, so nodes added before are
		// dropped, while localXNode keeps its old value.
		xnodes = new HashMap<>();
	}

	@Override
	public JSONObject getStateAndNotifications() {
		return xNodesStateAndNotifications;
	}

	/** as per XNodes state, set DE health */
	@Override
	public JSONObject refreshStateAndNotifications() {
		int upCount = 0;
		// Resetting to RED first means that if a node's refresh throws, the shared status reads
		// RED rather than the previous result.
		xNodesStateAndNotifications = new JSONObject().put("de_health", "RED").put("de_notifications", new JSONArray());
		JSONArray notifications = new JSONArray(), deDeletedBlocks = new JSONArray();
		for (XNode xnode : xnodes.values()) {
			// A node whose refreshed result lacks de_health is skipped and counts as down.
			if(xnode.refreshStateAndNotifications().has("de_health")) {
				JSONObject stateAndNotifications = xnode.getStateAndNotifications();
				if (stateAndNotifications.getString("de_health").equals("GREEN")) {
					upCount++;
					if (stateAndNotifications.has("de_notifications")) {
						JSONArray xnodeNotifications = stateAndNotifications.getJSONArray("de_notifications");
						for (int i = 0; i < xnodeNotifications.length(); i++)
							notifications.put(xnodeNotifications.get(i));
					}
					if (stateAndNotifications.has("de_deleted_blocks")) {
						// Collected from every GREEN node that reports deleted blocks.
						JSONArray xnodeDeletedBlocks = stateAndNotifications.getJSONArray("de_deleted_blocks");
						for (int i = 0; i < xnodeDeletedBlocks.length(); i++)
							deDeletedBlocks.put(xnodeDeletedBlocks.get(i));
					}
				}
			}
		}
		// With 3 nodes of which 2 are GREEN, neither 3 == 2 nor 2 == 0 holds, so the result is
		// ORANGE. An empty map gives 0 == 0 in the first test and so reports GREEN.
		if (xnodes.size() == upCount) {
			setStateAndNotification("GREEN", notifications, deDeletedBlocks);
		} else if (upCount == 0) {
			setStateAndNotification("RED", notifications, deDeletedBlocks);
		} else {
			setStateAndNotification("ORANGE", notifications, deDeletedBlocks);
		}
		return xNodesStateAndNotifications;
	}

	/**
	 * Swaps in a new object holding all three keys, so readers of the shared object never see it
	 * half updated.
	 */
	private void setStateAndNotification(String deState, JSONArray notifications, JSONArray deletedBlocks) {
		xNodesStateAndNotifications = new JSONObject().put("de_health", deState).put("de_notifications", notifications)
				.put("de_deleted_blocks", deletedBlocks);
	}

	@Override
	public void start() throws Exception {
		int upCount = 0;
		// If any node's start throws, the loop stops and the status stays RED.
		xNodesStateAndNotifications = new JSONObject().put("de_health", "RED").put("de_notifications", new JSONArray());
		for (XNode xnode : xnodes.values()) {
			xnode.start();
			if (xnode.checkState("GREEN")) {
				upCount++;
			}
		}
		if (xnodes.size() == upCount) {
			setStateAndNotification("GREEN", new JSONArray(), new JSONArray());
		} else if (upCount == 0) {
			setStateAndNotification("RED", new JSONArray(), new JSONArray());
		} else {
			setStateAndNotification("ORANGE", new JSONArray(), new JSONArray());
		}
		// The fallback to RED cannot be reached here, because the branches above always set
		// de_health.
		String xNodesState = xNodesStateAndNotifications.optString("de_health", "RED");
		if (xNodesState.equals("GREEN") || xNodesState.equals("ORANGE")) {
			// Schemas are pushed before repositories, and legacy configuration is migrated before
			// legacy data. An empty map also reaches this point, because it reports GREEN.
			JSONArray drList = DE.DR().getDataRepositoriesAsJSON();
			JSONObject drSchemaList = DE.DR().getDRSchemasAsJSON();
			DE.DR().nodeActions().syncDRSchema(drSchemaList);
			DE.DR().nodeActions().syncDR(drList);
			DE.DR().migrateLegacyConf();
			DE.DR().migrateLegacyData();
		}
	}

	@Override
	public void stop() throws Exception
	{
		// Stopping does not touch the shared status, which keeps its last value until the next
		// refresh or start.
		for (XNode xnode : xnodes.values()) {
			xnode.stop();
		}
	}

	@Override
	public void start(String host) throws Exception {
		node(host).start();
	}

	@Override
	public void stop(String host) throws Exception {
		node(host).stop();
	}

	@Override
	public XNodeTcpAdminNetCalls admin(String host) {
		return node(host).admin();
	}

	@Override
	public XNodeTcpDRNetCalls DR(String host) {
		return node(host).DR();
	}

	@Override
	public XNode node(String host) {
		// The exact lookup is case-sensitive and uses the host string that addNode stored from
		// getNodeHost.
		XNode xnode = xnodes.get(host);
		if(xnode == null) {
			// Loopback aliases fall back to the local node when the host key differs.
			if(localXNode != null && (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("local") || host.equalsIgnoreCase("127.0.0.1"))) {
				xnode = localXNode;
			}
			else{
				// Any other unknown host, or an alias with no local node, throws instead of
				// returning null.
				throw new NoSuchElementException("EXCEPTION : XNode for " + host + " not found!");
			}
		}
		return xnode;
	}

	@Override
	public XNode localNode() {
		return localXNode;
	}

	@Override
	public ArrayList<DENode> nodes() {
		// A new list is returned, so changes to it leave the map unchanged.
		return new ArrayList<>(xnodes.values());
	}

	@Override
	public void addNode(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) {
		XNode xnode = XNode.build(propFileHandler, index);
		// A second node with the same host replaces the first in the map. localXNode moves only
		// when the new node is local, so a replaced local node can still be returned by localNode.
		xnodes.put(xnode.getNodeHost(), xnode);
		if(xnode.isLocal()) {
			localXNode = xnode;
		}
	}


}
