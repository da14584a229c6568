package com.calvodex.dataengine.xnode.connector.global.actionhandlers;

import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;

/**
 * Handles the requests of one action prefix. A null response means nothing is sent back.
 */
public abstract class TransportRequestHandler {

    /**
     * Gets every request whose action starts with this handler's prefix. It may throw any
     * exception to its caller.
     */
    public abstract TransportResponse processRequest(TransportRequest request) throws Exception;
}
