package com.calvodex.dataengine.controller.engine;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DataEngineController;
import com.calvodex.dataengine.controller.engine.node.ElasticNodes;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * ElasticController is the Controller to connect to, get state/insight/notifications and perform operations on Elastic Cluster.
 */
public class ElasticController extends DataEngineController {

    /**
     * Builds one node per numbered entry in the conf file and delegates lifecycle calls to them.
     */
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /* Constants */
    public static final String ELASTIC_CONF_NODE_COUNT = "elastic.nodes.count";// Elastic Config : total number of nodes

    /* Elastic Nodes handler */
    private ElasticNodes elasticNodes;

    /**
     * ElasticController constructor.
     * @throws Exception
     */
    public ElasticController() throws Exception {

        // Check if config file exists
        if(!AdapEnvironment.DE_E_CONF_FILE.value().toFile().exists())
            throw new FileNotFoundException("EXCEPTION : "+ AdapEnvironment.DE_E_CONF_FILE.value()+" file not found!");

        // Read configuration file
        PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.value().toAbsolutePath().toString(),false);

        // Build Elastic Cluster Nodes
        elasticNodes = new ElasticNodes();
        // Defaults to one node when the count key is absent; zero or a negative count builds no
        // nodes.
        int nodeCount = propFileHandler.getInt(ELASTIC_CONF_NODE_COUNT, 1);
        // Node indexes are 1-based, matching keys such as "1.elastic.host".
        for(int i=1; i<=nodeCount; i++) {
            elasticNodes.addNode(propFileHandler, i);
        }
    }

    @Override
    public void create() throws Exception {
        LOGGER.log(Level.INFO, "CREATED Elastic Controller!");
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "DESTROYED Elastic Controller!");
    }

    @Override
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "STARTING ALL Elastic nodes...");
        elasticNodes.start();
        // Records state only after all nodes were started so it reflects the post-start cluster.
        setStateAndNotifications(elasticNodes.refreshStateAndNotifications());
        LOGGER.log(Level.INFO, "STARTED ALL Elastic nodes!");
    }

    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "STOPPING ALL Elastic nodes...");
        elasticNodes.stop();
        LOGGER.log(Level.INFO, "STOPPED ALL Elastic nodes!");
    }


    /**
     * Unlike start(), the refreshed result is returned without being stored via
     * setStateAndNotifications.
     */
    @Override
    public JSONObject refreshStateAndNotifications() {
        // Elastic state & insights are updated on calling refreshStateAndNotifications() of Elastic Nodes.
        return elasticNodes.refreshStateAndNotifications();
    }

    /**
     * Get ElasticNodes object.
     * @return ElasticNodes
     */
    @Override
    public ElasticNodes deNodes() {
        return elasticNodes;
    }

}
