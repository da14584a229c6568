package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.dataengine.controller.engine.node.winservice.WinServiceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Manages all DataEngine Nodes in entire DataEngine Cluster & Operations on those Nodes
 */
public class ElasticNodes extends DENodes{

    /**
     * Node map and local node are static, so every instance shares them and a new constructor call
     * clears nodes added earlier.
     */
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /* DEN Cluster State & Insights */
    private static String elasticNodesState = "red"; // DataEngine Cluster State (GREEN / ORANGE / RED), based on state of DataEngine Nodes running in the Cluster.
    
    /* DEN Nodes Info */
    private static HashMap<String, ElasticNode> elasticNodes;
    private static ElasticNode localNode = null; // local Node. When DEN Cluster is hosted locally, localNode will be one of the Nodes. Else, localNode will be null.

    /**
     * ElasticNodes constructor
     */
    public ElasticNodes()
    {
        elasticNodes = new HashMap<>();
    }

    @Override
    public JSONObject getStateAndNotifications() {
        return null;
    }

    @Override
    public JSONObject refreshStateAndNotifications() {
        return null;
    }


    @Override
    public void start() throws Exception {

        // Start all DataEngine Nodes
        int upCount = 0;
        // Nodes are started one at a time; an exception from one node stops the loop and leaves
        // the state unchanged.
        for(final ElasticNode node : elasticNodes.values()) {
            node.start();
            if(node.getWinService().getServiceState() == WinServiceState.RUNNING) {
                upCount++;
                LOGGER.info("Going to SYNC datarepository with node " + node.getNodeHost());
                // Template sync runs only on nodes found RUNNING after start, and only when
                // enabled for that node.
                if(node.getSettings().elastic_dr_sync_onstartup.value()) {
                    node.createIndexTemplates();
                    LOGGER.info("SYNCED datarepository with node " + node.getNodeHost());
                }else{
                    LOGGER.info("Datarepository SYNC DISABLED for node " + node.getNodeHost());
                }
            }
        }

        // elastic cluster state
        if(elasticNodes.size() == upCount)
            elasticNodesState = DENode.STATE_GREEN;
        else if(upCount == 0)
            elasticNodesState = DENode.STATE_RED;
        else elasticNodesState = DENode.STATE_ORANGE;
    }

    @Override
    public void stop() throws Exception {

        // Stop all elastic Nodes
        for(final ElasticNode node : elasticNodes.values()) {
            node.stop();
        }
    }

    @Override
    public void start(final String host) throws Exception {

        // Start DataEngine Node that matches the host
        node(host).start();
    }

    @Override
    public void stop(final String host) throws Exception {

        // Stop DEN Node that matches the host
        node(host).stop();
    }

    @Override
    public ElasticRestAdminNetCalls admin(final String host) {

        // Get DEN Node's Admin NetCalls that matches the host
        return node(host).admin();
    }

    @Override
    public ElasticRestDRNetCalls DR(final String host) {

        // Get DEN Node's DR NetCalls that matches the host
        return node(host).DR();
    }

    @Override
    public ElasticNode node(final String host) {

        // Get DEN Node that matches the host
        ElasticNode node = elasticNodes.get(host);
        if (node == null) { // Node not found, check if local
            if (localNode == null || (!host.equalsIgnoreCase("localhost") && !host.equalsIgnoreCase("local") && !host.equalsIgnoreCase("127.0.0.1"))) { // not local call, or no local node
                throw new NoSuchElementException("EXCEPTION : Elastic Node for " + host + " not found!");
            } // else, standalone DataEngine mode. Set Node to localNode.
            node = localNode;
        }
        return node;
    }

    @Override
    public ElasticNode localNode() {
        return localNode;
    }

    @Override
    public ArrayList<DENode> nodes() {
        return new ArrayList<>(elasticNodes.values());
    }

    @Override
    public void addNode(final PropertiesFileUtil.PropertiesFileHandle fileHandler, final int index) throws Exception {

        // Build the Node from conf file
        ElasticNode node = ElasticNode.build(fileHandler, index);

        // Add Node to the nodes list
        elasticNodes.put(node.getNodeHost(), node);
        
        // Set local Node
        if (node.isLocal()) {
            // When several nodes are local, the last one added wins.
            localNode = node;
        }
    }
}
