package com.calvodex.dataengine.controller.connector.client.rest;

import com.calvodex.dataengine.controller.engine.node.ElasticNode;

import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

/**
 * Low-level REST client of one Elastic node, on the node's host and REST port. Both are read from
 * the node's settings: ElasticNode builds this client before its own port field is set.
 */
public class ElasticRestClient {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    private final RestClient restClient;

    public ElasticRestClient(ElasticNode node) {
        final String host = node.getSettings().elastic_host.value();
        final int port = node.getSettings().elastic_connector_rest_port.value();
        // A single host: every request goes to this one node over plain http, with no other node
        // to fall back to.
        this.restClient = RestClient.builder(new HttpHost(host, port, "http")).build();
        LOGGER.info("ES :: REST client built for " + host + ":" + port);
    }

    public RestClient getRestClient() {
        return restClient;
    }
}
