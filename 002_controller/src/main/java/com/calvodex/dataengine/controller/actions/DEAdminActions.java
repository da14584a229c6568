/*
 * Exposes admin operations on data engine nodes through the inner NodeActions, which implements
 * AdminNetCalls. Most methods forward to the admin() of the node the instance was built with.
 * updateSecuritySettings and isArchiveRunning ignore that node and loop over every node listed by
 * DE.deNodes(). The shared instance from nodeActions() has no node, so it suits only those two
 * looping methods.
 */
package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.dataengine.controller.engine.node.DENode;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DEAdminActions {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Built with the no-arg constructor, so its deNode stays null; per-node calls need an instance
     * from nodeActions(DENode).
     */
    private NodeActions nodeActions = new NodeActions();

    public abstract boolean isNodeCompatible(final DENode deNode) throws Exception;

    public NodeActions nodeActions() {
        return nodeActions;
    }

    /**
     * Returns a new NodeActions bound to the given node on each call; nothing is cached.
     */
    public NodeActions nodeActions(DENode deNode) {
        return new NodeActions(deNode);
    }

    public class NodeActions implements AdminNetCalls {

        private DENode deNode;

        public NodeActions() {
        }

        public NodeActions(DENode deNode) {
            this.deNode = deNode;
        }

        @Override
        public String fetchNodeState() throws Exception {
            return deNode.admin().fetchNodeState();
        }

        @Override
        public JSONObject fetchNodeStateAndNotifications() throws Exception {
            return deNode.admin().fetchNodeStateAndNotifications();
        }

        @Override
        public boolean verifyNodeState(final String expectedState) throws Exception {
            return deNode.admin().verifyNodeState(expectedState);
        }

        @Override
        public JSONObject fetchNodeInfo() throws Exception {
            return deNode.admin().fetchNodeInfo();
        }

        @Override
        public JSONObject updateSecuritySettings(final JSONObject conf) throws Exception {
            // Starts as an empty object, so an empty node list returns {} rather than null. Each
            // pass overwrites jResp, so only the last node's reply is returned; the loop variable
            // hides the deNode field.
            JSONObject jResp = new JSONObject();
            final ArrayList<DENode> deNodes = DE.deNodes().nodes();
            for (final DENode deNode : deNodes) {
                jResp = deNode.admin().updateSecuritySettings(conf);
            }
            return jResp;
        }

        @Override
        public void shutdownNode() throws Exception {
            deNode.admin().shutdownNode();
        }

        @Override
        public JSONObject isArchiveRunning() throws Exception {
            // Same pattern as updateSecuritySettings: every node is asked, and the result holds
            // only the last node's answer.
            JSONObject jResp = new JSONObject();
            final ArrayList<DENode> deNodes = DE.deNodes().nodes();
            for (final DENode deNode : deNodes) {
                jResp = deNode.admin().isArchiveRunning();
            }
            return jResp;
        }
    }
}
