package com.calvodex.dataengine.example;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.actions.QueryConsoleViewActions;
import com.calvodex.dataengine.controller.actions.ReportViewActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRGeneralQueryParser;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DELegacyViewHandler;
import com.calvodex.dataengine.controller.view.DEParams;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host's part, and no more: the plugin classes, the product home, then initialize, build and start the
 * controller. Run from the repository root, with the sc stand-in (stubs/) first on PATH:
 * ExampleHost &lt;rows.tsv&gt; &lt;DRQuery text&gt; [&lt;secondary clause&gt;]
 * The home is examples/controller-host/home (engine xnode) unless -Dproduct.home names another, such as
 * examples/controller-host/home-elastic (engine elastic).
 * adds the file's rows to the example repository "Events", runs the query over it, prints the result and the
 * controller's state, and stops the controller; after an error it exits with status 1.
 */
public class ExampleHost {

    /**
     * The plugin classes and product.home must be set before DE.initialize(), and the controller
     * must be built before it is started.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ExampleHost <rows.tsv> <DRQuery text> [<secondary clause>]");
            System.exit(1);
        }
        DE.plugins.deAdminActions = AdminActions.class;
        DE.plugins.xnodeCtlrDataRepositoryActions = DRActions.class;
        DE.plugins.xnodeReportViewActions = ReportView.class;
        DE.plugins.xnodeQueryConsoleViewActions = QueryConsoleView.class;
        // The elastic engine gets the same classes, so either home can run without other changes.
        DE.plugins.elasticCtlrDataRepositoryActions = DRActions.class;
        DE.plugins.elasticReportViewActions = ReportView.class;
        DE.plugins.elasticQueryConsoleViewActions = QueryConsoleView.class;
        DE.plugins.deLegacyViewHandler = LegacyView.class;
        DE.plugins.drGeneralQueryParser = QueryParser.class;
        // The default path is relative, so it only resolves when run from the repository root;
        // making it absolute keeps it valid for the controller.
        System.setProperty("product.home", Paths.get(System.getProperty("product.home", "examples/controller-host/home")).toAbsolutePath().toString());

        DE.initialize();
        DE.build();
        DE.controller().start();
        int exitCode = 0;
        try {
            JSONObject added = DE.DR().nodeActions().addData(DE.DR().getDataRepository("Events"), Paths.get(args[0]).toAbsolutePath().toString());
            System.out.println("rows added : " + added.getInt("indexed_doc_count"));

            DEParams params = new DEParams();
            // The secondary clause is optional and passed as null when it is not given.
            params.viw.query.obj = DRQuery.build(args[1], args.length > 2 ? args[2] : null, "Events");
            // the node answers the fields it is sent: the query's SELECT(...) columns, else the schema's
            ArrayList<String> selectCols = params.viw.query.obj.getSelectColList();
            params.viw.rtable.select_cols = selectCols != null ? selectCols : DE.DR().getDataRepository("Events").getIndexFieldNameList();
            // Times are in seconds, so the range runs from the epoch up to now, for example
            // 1700000000123 ms becomes 1700000000.
            params.viw.from_time = 0;
            params.viw.to_time = System.currentTimeMillis() / 1000;
            params.viw.time_zone_id = "UTC";
            // Rows count from 1, so this asks for the first page of 10 rows.
            params.viw.rtable.row_from = 1;
            params.viw.rtable.page_size = 10;
            System.out.println("query type : " + params.viw.query.obj.getQueryType());
            System.out.println("result     : " + DE.DR().nodeActions().executeSearchQuery(params));
            System.out.println("state      : " + DE.controller().refreshStateAndNotifications());
        } catch (Exception e) {
            e.printStackTrace();
            exitCode = 1;
        } finally {
            // The stop runs after a failure too, and exit status 1 is still kept for that case.
            DE.controller().stop();
        }
        // the controller's connector threads do not end by themselves
        System.exit(exitCode);
    }

    /** A node is compatible when it runs XNode 1.3. */
    public static class AdminActions extends DEAdminActions {
        @Override
        public boolean isNodeCompatible(DENode deNode) throws Exception {
            return nodeActions(deNode).fetchNodeInfo().getString("xnode_version").startsWith("DataEngine-XNode 1.3");
        }
    }

    /** No legacy data to migrate; the sync calls go to the repository's nodes. */
    public static class DRActions extends CtlrDataRepositoryActions {

        public DRActions(CtlrDataRepositoryManager dataRepositoryManager) {
            super(dataRepositoryManager);
        }

        @Override
        public void migrateLegacyConf() {
        }

        @Override
        public void migrateLegacyData() {
        }

        @Override
        public NodeActions nodeActions() {
            // With no node bound, each sync call goes to every node the controller knows.
            return new SyncActions(null);
        }

        @Override
        public NodeActions nodeActions(DENode deNode) {
            return new SyncActions(deNode);
        }

        /** Sends the sync calls to the bound node, or to every node. */
        class SyncActions extends NodeActions {
            private final DENode deNode;

            SyncActions(DENode deNode) {
                this.deNode = deNode;
            }

            @Override
            public DENode getDENode() {
                return deNode;
            }

            private ArrayList<DENode> nodes() {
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
                for (DENode node : nodes()) {
                    response = node.DR().syncDR(drList);
                }
                return response;
            }

            @Override
            public JSONObject syncDRSchema(JSONObject schemaList) throws Exception {
                JSONObject response = new JSONObject();
                for (DENode node : nodes()) {
                    response = node.DR().syncDRSchema(schemaList);
                }
                return response;
            }

            @Override
            public JSONObject syncDRBlocksMetaInfo(JSONObject blocksMeta) throws Exception {
                JSONObject response = new JSONObject();
                for (DENode node : nodes()) {
                    response = node.DR().syncDRBlocksMetaInfo(blocksMeta);
                }
                return response;
            }
        }
    }

    /** The query text given is already DRQuery text. */
    public static class QueryParser extends DRGeneralQueryParser {
        @Override
        public String parseQuery(String queryStr, DEParams deParams) {
            // deParams is not used, and the text is passed on unchanged.
            return queryStr;
        }
    }

    public static class ReportView extends ReportViewActions {
    }

    public static class QueryConsoleView extends QueryConsoleViewActions {
    }

    public static class LegacyView extends DELegacyViewHandler {
    }
}
