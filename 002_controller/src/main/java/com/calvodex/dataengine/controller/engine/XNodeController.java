/*
 * Controls the XNode services listed in the engine configuration file. The constructor throws
 * FileNotFoundException if that file is absent, reads the node count, and builds one node per
 * index into an XNodes holder. The lifecycle methods delegate to that holder. start() stores the
 * cluster state right after the nodes start. refreshStateAndNotifications() stores a fresh
 * snapshot and returns the stored copy.
 */
package com.calvodex.dataengine.controller.engine;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DataEngineController;
import com.calvodex.dataengine.controller.engine.node.XNodes;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * XNodeController is the Controller to connect to, get state/insight/notifications and perform operations on XNode(s).
 */
public class XNodeController extends DataEngineController {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /* Constants */
    public static final String XNODE_CONF_NODE_COUNT = "xnodes.count";      // Node Config : total number of nodes

    /* XNodes handler */
    private XNodes xnodes;

    /**
     * XNodeController constructor.
     * @throws Exception
     */
    public XNodeController() throws Exception {

        // Check if config file exists
        if(!AdapEnvironment.DE_E_CONF_FILE.value().toFile().exists())
            throw new FileNotFoundException("EXCEPTION : "+ AdapEnvironment.DE_E_CONF_FILE.value()+" file not found!");

        // Read configuration file
        PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(),false);

        // Build DEN Cluster
        xnodes = new XNodes();
        // A missing key gives one node; a count of 3 calls addNode with 1, 2 and 3, and a count of
        // 0 or less builds no nodes.
        int nodeCount = propFileHandler.getInt(XNODE_CONF_NODE_COUNT, 1);
        for(int i=1; i<=nodeCount; i++) {
            xnodes.addNode(propFileHandler, i);
        }
    }

    @Override
    public void create() throws Exception {
        LOGGER.log(Level.INFO, "CREATED DataEngine-XNode Controller!");
    }

    @Override
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "STARTING All DataEngine-XNode Services...");
        xnodes.start();
        // State is stored right after the nodes start, so the stored snapshot reflects them as
        // they are post-start.
        setStateAndNotifications(xnodes.refreshStateAndNotifications());
        LOGGER.log(Level.INFO, "STARTED All DataEngine-XNode Services!");
    }


    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "STOPPING All DataEngine-XNode Services...");
        xnodes.stop();
        LOGGER.log(Level.INFO, "STOPPED All DataEngine-XNode Services!");
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "DESTROYED DataEngine-XNode Controller!");
    }

    @Override
    public JSONObject refreshStateAndNotifications() {
        // The fresh snapshot is stored first and then read back through the getter, so the caller
        // and later getStateAndNotifications calls see the same object.
        setStateAndNotifications(xnodes.refreshStateAndNotifications());
        return getStateAndNotifications();
    }

    /**
     * Get XNodes object.
     * @return XNodes
     */
    @Override
    public XNodes deNodes() {
        return xnodes;
    }

}
