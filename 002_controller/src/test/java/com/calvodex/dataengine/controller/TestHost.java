/*
 * Supplies the host side of the controller as plugin classes, which setPlugins registers on
 * DE.plugins before DE.build. The same classes serve both engine kinds. DRActions turns legacy
 * migration into a no-op and hands out SyncActions. SyncActions sends each of its three sync calls
 * to one bound node or to every node in DE.deNodes(). QueryParser passes query text through
 * unchanged, and the three view classes add nothing to their bases.
 */
package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.actions.QueryConsoleViewActions;
import com.calvodex.dataengine.controller.actions.ReportViewActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRGeneralQueryParser;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DELegacyViewHandler;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host's part, as a host product does it: plugin classes set on DE.plugins before DE.build().
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Both test homes call this before DE.initialize; the fields take class objects, not
     * instances.
     */
    public static void setPlugins() {
        DE.plugins.deAdminActions = AdminActions.class;
        DE.plugins.xnodeCtlrDataRepositoryActions = DRActions.class;
        // The Elastic home reuses the same classes, so the engine choice does not change the host
        // behaviour.
        DE.plugins.elasticCtlrDataRepositoryActions = DRActions.class;
        DE.plugins.xnodeReportViewActions = ReportView.class;
        DE.plugins.elasticReportViewActions = ReportView.class;
        DE.plugins.xnodeQueryConsoleViewActions = QueryConsoleView.class;
        DE.plugins.elasticQueryConsoleViewActions = QueryConsoleView.class;
        DE.plugins.deLegacyViewHandler = LegacyView.class;
        DE.plugins.drGeneralQueryParser = QueryParser.class;
    }

    public static class AdminActions extends DEAdminActions {
        @Override
        public boolean isNodeCompatible(DENode deNode) throws Exception {
            // A node passes only if the xnode_version from fetchNodeInfo starts with this prefix;
            // a node reporting any other version is refused.
            return nodeActions(deNode).fetchNodeInfo().getString("xnode_version").startsWith("DataEngine-XNode 1.3");
        }
    }

    public static class DRActions extends CtlrDataRepositoryActions {

        public DRActions(CtlrDataRepositoryManager dataRepositoryManager) {
            super(dataRepositoryManager);
        }

        /**
         * There is no legacy conf or data in the test homes, so both migrations do nothing.
         */
        @Override
        public void migrateLegacyConf() {
        }

        @Override
        public void migrateLegacyData() {
        }

        @Override
        public NodeActions nodeActions() {
            // A null node tells SyncActions to send to every node.
            return new SyncActions(null);
        }

        @Override
        public NodeActions nodeActions(DENode deNode) {
            return new SyncActions(deNode);
        }

        /** Sends the sync calls to the bound node, or to every node. */
        class SyncActions extends NodeActions {
            /**
             * When null, targets() fans out to all nodes instead of one.
             */
            private final DENode deNode;

            SyncActions(DENode deNode) {
                this.deNode = deNode;
            }

            @Override
            public DENode getDENode() {
                return deNode;
            }

            /**
             * Builds a fresh list on each call, so it reflects DE.deNodes() at the time of the
             * sync, not at construction.
             */
            private ArrayList<DENode> targets() {
                ArrayList<DENode> nodes = new ArrayList<>();
                if (deNode == null) {
                    nodes.addAll(DE.deNodes().nodes());
                } else {
                    nodes.add(deNode);
                }
                return nodes;
            }

            @Override
            public JSONObject syncDR(JSONArray drList) throws Exception {
                JSONObject response = new JSONObject();
                for (DENode node : targets()) {
                    // The response is overwritten on each pass, so the caller gets the last node's
                    // reply, or an empty object when there are no nodes; an exception from one
                    // node stops the loop before the later nodes.
                    response = node.DR().syncDR(drList);
                }
                return response;
            }

            @Override
            public JSONObject syncDRSchema(JSONObject schemaList) throws Exception {
                JSONObject response = new JSONObject();
                for (DENode node : targets()) {
                    response = node.DR().syncDRSchema(schemaList);
                }
                return response;
            }

            @Override
            public JSONObject syncDRBlocksMetaInfo(JSONObject blocksMeta) throws Exception {
                JSONObject response = new JSONObject();
                for (DENode node : targets()) {
                    response = node.DR().syncDRBlocksMetaInfo(blocksMeta);
                }
                return response;
            }
        }
    }

    /** The query text is already DRQuery text. */
    public static class QueryParser extends DRGeneralQueryParser {
        @Override
        public String parseQuery(String queryStr, DEParams deParams) {
            // Returns the text unchanged and ignores deParams, so SearchTest's clauses reach
            // DRQuery as written.
            return queryStr;
        }
    }

    /**
     * These three view classes add nothing and keep their base classes' behaviour.
     */
    public static class ReportView extends ReportViewActions {
    }

    public static class QueryConsoleView extends QueryConsoleViewActions {
    }

    public static class LegacyView extends DELegacyViewHandler {
    }
}
