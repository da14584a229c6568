package com.calvodex.dataengine.controller.engine.node.winservice;

import com.calvodex.dataengine.controller.engine.node.ElasticNode;

/**
 * Windows service of an Elasticsearch node, named by its elastic.service_name setting.
 */
public class ElasticNodeWinService extends DENodeWinService {

    /**
     * Accepts only an ElasticNode, so the service is always that of an Elastic node.
     */
    public ElasticNodeWinService(ElasticNode node) {
        super(node);
    }
}
