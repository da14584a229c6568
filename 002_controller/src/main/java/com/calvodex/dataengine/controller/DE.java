/*
 * Holds the data engine's process-wide objects in static fields and builds them from plugin
 * classes. initialize() must run first: it sets up AdapEnvironment and reads the engine type.
 * build() uses that type to pick the XNode or Elastic controller and repository manager, and to
 * instantiate the matching plugin classes. Callers fill the nested plugins holder before build().
 * The getters return whatever build() stored, so they return null until build() sets them, and
 * deNodes() and deNode() go through the controller.
 */
package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.actions.QueryConsoleViewActions;
import com.calvodex.dataengine.controller.actions.ReportViewActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRGeneralQueryParser;
import com.calvodex.dataengine.controller.datarepository.ElasticCtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.XNodeCtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.engine.ElasticController;
import com.calvodex.dataengine.controller.engine.XNodeController;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.DENodes;
import com.calvodex.dataengine.controller.view.DELegacyViewHandler;

public class DE {

    /**
     * Set by initialize() from AdapEnvironment.DE_ENGINE; build() compares it case-insensitively
     * with "xnode" or "elastic", so "XNode" or "ELASTIC" also select an engine.
     */
    private static String engineType;
    private static DataEngineController dataEngineController = null;
    private static CtlrDataRepositoryManager dataRepositoryManager = null;
    private static CtlrDataRepositoryActions dataRepositoryActions = null;
    private static DEAdminActions deAdminActions = null;
    private static ReportViewActions reportViewActions = null;
    private static QueryConsoleViewActions queryConsoleViewActions = null;
    private static DELegacyViewHandler deLegacyViewHandler = null;
    private static DRGeneralQueryParser drGeneralQueryParser = null;

    /**
     * Plugin classes the caller registers before build(). Of the XNode and Elastic alternatives,
     * only the trio matching engineType is checked, while deAdminActions, deLegacyViewHandler and
     * drGeneralQueryParser are required for either engine.
     */
    public static class plugins {
        public static Class<? extends DEAdminActions> deAdminActions;
        public static Class<? extends ReportViewActions> xnodeReportViewActions;
        public static Class<? extends ReportViewActions> elasticReportViewActions;
        public static Class<? extends QueryConsoleViewActions> xnodeQueryConsoleViewActions;
        public static Class<? extends QueryConsoleViewActions> elasticQueryConsoleViewActions;
        public static Class<? extends CtlrDataRepositoryActions> xnodeCtlrDataRepositoryActions;
        public static Class<? extends CtlrDataRepositoryActions> elasticCtlrDataRepositoryActions;
        public static Class<? extends DELegacyViewHandler> deLegacyViewHandler;
        public static Class<? extends DRGeneralQueryParser> drGeneralQueryParser;
    }

    /**
     * Must precede build(); if engineType is never set here it stays null, and build() then falls
     * to the unsupported-engine exception.
     */
    public static void initialize() throws Exception {
        AdapEnvironment.initialize();
        engineType = AdapEnvironment.DE_ENGINE.value();
    }

    /**
     * Each engine branch checks its three plugins before assigning anything; the shared plugins
     * are checked only after the engine-specific fields are assigned. A null or unknown
     * engineType, e.g. "mysql", raises IllegalArgumentException naming that value.
     */
    public static void build() throws Exception {
        if (engineType != null && engineType.equalsIgnoreCase("xnode")) {
            if (plugins.xnodeCtlrDataRepositoryActions == null) {
                throw new Exception("xnodeCtlrDataRepositoryActions plugin not set!");
            }

            if (plugins.xnodeReportViewActions == null) {
                throw new Exception("xnodeReportViewActions plugin not set!");
            }

            if (plugins.xnodeQueryConsoleViewActions == null) {
                throw new Exception("xnodeQueryConsoleViewActions plugin not set!");
            }
            dataEngineController = new XNodeController();
            dataRepositoryManager = new XNodeCtlrDataRepositoryManager();
            // newInstance() needs an accessible no-argument constructor on the plugin class.
            reportViewActions = plugins.xnodeReportViewActions.newInstance();
            queryConsoleViewActions = plugins.xnodeQueryConsoleViewActions.newInstance();
            // The repository actions plugin must declare a public constructor taking exactly a
            // CtlrDataRepositoryManager; it receives the manager created just above, so the
            // manager has to be assigned first.
            dataRepositoryActions = plugins.xnodeCtlrDataRepositoryActions.getConstructor(CtlrDataRepositoryManager.class).newInstance(dataRepositoryManager);
        } else if (engineType != null && engineType.equalsIgnoreCase("elastic")) {
            if (plugins.elasticCtlrDataRepositoryActions == null) {
                throw new Exception("elasticCtlrDataRepositoryActions plugin not set!");
            }

            if (plugins.elasticReportViewActions == null) {
                throw new Exception("elasticReportViewActions plugin not set!");
            }

            if (plugins.elasticQueryConsoleViewActions == null) {
                throw new Exception("elasticQueryConsoleViewActions plugin not set!");
            }
            dataEngineController = new ElasticController();
            dataRepositoryManager = new ElasticCtlrDataRepositoryManager();
            reportViewActions = plugins.elasticReportViewActions.newInstance();
            queryConsoleViewActions = plugins.elasticQueryConsoleViewActions.newInstance();
            dataRepositoryActions = plugins.elasticCtlrDataRepositoryActions.getConstructor(CtlrDataRepositoryManager.class).newInstance(dataRepositoryManager);
        } else {
            throw new IllegalArgumentException("EXCEPTION : DataEngine engineType " + engineType + " not supported!");
        }

        if (plugins.deLegacyViewHandler == null) {
            throw new Exception("deLegacyViewHandler plugin not set!");
        }
        deLegacyViewHandler = plugins.deLegacyViewHandler.newInstance();

        if (plugins.drGeneralQueryParser == null) {
            throw new Exception("drGeneralQueryParser plugin not set!");
        }
        drGeneralQueryParser = plugins.drGeneralQueryParser.newInstance();

        if (plugins.deAdminActions == null) {
            throw new Exception("deAdminActions plugin not set!");
        }
        deAdminActions = plugins.deAdminActions.newInstance();
    }

    public static DataEngineController controller() {
        return dataEngineController;
    }

    public static CtlrDataRepositoryActions DR() {
        return dataRepositoryActions;
    }

    public static DEAdminActions admin() {
        return deAdminActions;
    }

    public static ReportViewActions reportViewActions() {
        return reportViewActions;
    }

    public static QueryConsoleViewActions queryConsoleViewActions() {
        return queryConsoleViewActions;
    }

    public static DELegacyViewHandler deLegacyViewHandler() {
        return deLegacyViewHandler;
    }

    public static DRGeneralQueryParser drGeneralQueryParser() {
        return drGeneralQueryParser;
    }

    /**
     * Before build() the controller is null, so this throws NullPointerException.
     */
    public static DENodes deNodes() {
        return dataEngineController.deNodes();
    }

    /**
     * Looks up one node by host name through the controller's DENodes; like deNodes(), it needs
     * build() to have set the controller.
     */
    public static DENode deNode(String hostName) {
        return dataEngineController.deNodes().node(hostName);
    }
}
