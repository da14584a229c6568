package com.calvodex.dataengine.controller.engine.node.winservice;

import com.calvodex.dataengine.controller.engine.node.XNode;

/**
 * Windows service of an XNode, named by its xnode.service_name setting.
 */
public class XNodeWinService extends DENodeWinService {

    /**
     * Accepts only an XNode, so the service is always that of an XNode.
     */
    public XNodeWinService(XNode node) {
        super(node);
    }
}
