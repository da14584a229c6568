/*
 * Describes one Elastic node and owns the handles used to reach it: its settings, a REST client,
 * admin and DR call helpers, and a Windows service wrapper. Instances come only from the two
 * static build methods. Each fills an ElasticNodeSettings, either from indexed keys in a
 * properties file or from explicit values, and passes it to the private constructor. The
 * constructor gives the node to each helper, marks it local by host name, and accepts only the
 * REST connector type. createIndexTemplates creates missing index templates for every configured
 * data repository; start and stop go through the service wrapper.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.commons.connector.ConnectorType;
import com.calvodex.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.client.rest.ElasticRestClient;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.ElasticCtlrDataRepository;
import com.calvodex.dataengine.controller.engine.node.winservice.DENodeWinService;
import com.calvodex.dataengine.controller.engine.node.winservice.ElasticNodeWinService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * Elastic Node that stores Node Info (Host, Port, DE Service configuration etc..) and DE Service handler.
 */
public class ElasticNode implements DENode {

    /* Node info */
    private String nodeHost;            // DataEngine Node host
    private String location;            // DataEngine Node Location
    private String serviceName;         // DataEngine Node Service Name
    private boolean isLocal;            // DataEngine Node is local
    private ConnectorType connectorType;// DataEngine Node Connector Type
    private int connectorPort;          // DataEngine Node Connector Port

    private ElasticRestClient restClient;
    
    /* DE Service Handler */
    private ElasticNodeWinService winService; // Manages Service on Windows

    private ElasticNodeSettings settings;
    
    /* DEAdmin Service Netcalls */
    private ElasticRestAdminNetCalls adminNetCalls;
    
    /* DR Service Netcalls */
    private ElasticRestDRNetCalls drNetCalls;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Private ElasticNode constructor that initializes Node Info and DENode Service Handler
     * @param settings Settings
     * @throws Exception
     */
    private ElasticNode(final ElasticNodeSettings settings) throws Exception {

        // Essential info
        this.nodeHost = settings.elastic_host.value();
        this.location = settings.elastic_location.value();
        this.serviceName = settings.elastic_service_name.value();
        // The service wrapper, REST client and call helpers receive this node before connectorType
        // and connectorPort are assigned below.
        this.winService = new ElasticNodeWinService(this);
        this.settings = settings;
        this.restClient = new ElasticRestClient(this);
        this.adminNetCalls = new ElasticRestAdminNetCalls(this);
        this.drNetCalls = new ElasticRestDRNetCalls(this);
        // An exact, case-insensitive match on three names: "LOCALHOST" counts as local, while any
        // other address or host name does not.
        this.isLocal = nodeHost.equalsIgnoreCase("localhost") || nodeHost.equalsIgnoreCase("local") || nodeHost.equalsIgnoreCase("127.0.0.1");

        // The type is compared case-insensitively, so "rest" is accepted. Any other type throws
        // IllegalArgumentException after the helpers have already been created.
        if(settings.elastic_connector_type.value().equalsIgnoreCase(ConnectorType.REST.name())){
            this.connectorType = ConnectorType.REST;
            this.connectorPort = settings.elastic_connector_rest_port.value();
        }else{
            throw new IllegalArgumentException("EXCEPTION : Elastic connector type '"+settings.elastic_connector_type.value()+"' not supported!");
        }
    }

    @Override
    public String getNodeHost() {
        return nodeHost;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public ConnectorType getConnectorType() {
        return connectorType;
    }

    @Override
    public int getConnectorPort() {
        return connectorPort;
    }

    public ElasticNodeSettings getSettings() {
        return settings;
    }

    public RestClient getRestClient() {
        // Returns the low-level client held inside the wrapper, not the wrapper itself.
        return restClient.getRestClient();
    }

    @Override
    public ElasticRestAdminNetCalls admin() {
        return adminNetCalls;
    }

    @Override
    public ElasticRestDRNetCalls DR() {
        return drNetCalls;
    }

    @Override
    public DENodeWinService getWinService() {
        return winService;
    }

    /**
     * Build DENode Object
     * @param propFileHandler Properties File Handle
     * @param index DENode number in conf file
     * @return DENode
     * @throws Exception
     */
    public static ElasticNode build(final PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception {

        ElasticNodeSettings settings = new ElasticNodeSettings();

        // Keys are prefixed with the index, so index 2 reads "2.elastic.host"; any missing key
        // falls back to that setting's default. Location is not read here, so elastic_location
        // keeps whatever value ElasticNodeSettings starts with.
        settings.elastic_host.set(propFileHandler.getString(index + "." + "elastic.host", settings.elastic_host.getDefaultValue()));

        settings.elastic_service_name.set(propFileHandler.getString(index + "." + "elastic.service_name", settings.elastic_service_name.getDefaultValue()));
        settings.elastic_connector_type.set(propFileHandler.getString(index + "." + "elastic.connector.type", settings.elastic_connector_type.getDefaultValue()));
        settings.elastic_connector_rest_port.set(propFileHandler.getInt(index + "." + "elastic.connector.rest.port", settings.elastic_connector_rest_port.getDefaultValue()));
        settings.elastic_dr_sync_onstartup.set(propFileHandler.getBoolean(index + "." + "elastic.dr.sync.on_startup", settings.elastic_dr_sync_onstartup.getDefaultValue()));
        return new ElasticNode(settings);
    }

    /**
     * Build DENode Object
     * @param host Host
     * @param connectorType Connector Type
     * @param connectorPort Connector Port
     * @return DENode
     * @throws Exception
     */
    public static ElasticNode build(final String host, final String connectorType, final int connectorPort) throws Exception {

        // Only host, connector type and port come from the caller; service name and startup sync
        // take their defaults, and location is not set.
        ElasticNodeSettings settings = new ElasticNodeSettings();

        settings.elastic_host.set(host);
        settings.elastic_service_name.set(settings.elastic_service_name.getDefaultValue());

        settings.elastic_connector_type.set(connectorType);
        settings.elastic_connector_rest_port.set(connectorPort);
        settings.elastic_dr_sync_onstartup.set(settings.elastic_dr_sync_onstartup.getDefaultValue());

        return new ElasticNode(settings);
    }

    public void createIndexTemplates() throws Exception {

        // The existing templates are fetched once, and each repository's template name is checked
        // as a key of the returned object.
        JSONObject templateList = drNetCalls.getIndexTemplateList();

        final ArrayList<CtlrDataRepository> repoList = DE.DR().getDataRepositories();

        for(final CtlrDataRepository dataRepo : repoList){
            // The cast requires every configured repository to be an ElasticCtlrDataRepository;
            // any other kind throws ClassCastException and stops the loop.
            final ElasticCtlrDataRepository elasticDataRepo = (ElasticCtlrDataRepository) dataRepo;
            if(!templateList.has(elasticDataRepo.getElasticIndexTemplateName())) {
                LOGGER.info("Index Template '"+elasticDataRepo.getElasticIndexTemplateName()+"' does not exist!!");
                drNetCalls.createIndexTemplate(elasticDataRepo.getElasticIndexTemplateName(),elasticDataRepo.getElasticIndexTemplateContent());

                // If hot datarepo is size based, need to explicitly create first hot block
                if(elasticDataRepo.getHotBlockRotationType().compareTo(DRBlockRotationType.SIZE) == 0) {
                    // The first hot block is created only when this template is newly made. A
                    // repository whose template already exists gets no block here. Its name is the
                    // index alias plus "_0", URL-encoded, so alias "logs" gives "logs_0".
                    elasticDataRepo.initBlockInfoFile();
                    elasticDataRepo.createBlock(URLEncoder.encode(elasticDataRepo.getIndexAlias()+"_0", "UTF-8"),0L, 0L, 0L, "HOT",true);
                }
            }else {
                LOGGER.info("Index Template '" + elasticDataRepo.getElasticIndexTemplateName() + "' already exists!");
            }
        }
    }

    @Override
    public void start() throws Exception {
        // Starting and stopping act on the node's service through the service wrapper, not through
        // REST calls.
        getWinService().start();
    }

    @Override
    public void stop() throws Exception {
        getWinService().stop();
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
    public long getDownTime() {
        return 0;
    }
}
