package com.calvodex.dataengine.xnode.connector.global.transport;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.xnode.connector.global.actionhandlers.AdminRequestHandler;
import com.calvodex.dataengine.xnode.connector.global.actionhandlers.DataRepositoryRequestHandler;
import com.calvodex.dataengine.xnode.connector.global.actionhandlers.TransportRequestHandler;
import com.calvodex.dataengine.xnode.connector.global.transport.netty.NettyTcpServer;

/**
 * Runs the TCP server and routes each request to the handler of its action prefix. The handlers
 * hold no state, so one instance of each serves all requests.
 */
public class TransportService extends DEService {

    private final TransportRequestHandler adminRequestHandler = new AdminRequestHandler();

    private final TransportRequestHandler dataRepositoryRequestHandler = new DataRepositoryRequestHandler();

    private TransportServer transportServer = null;

    @Override
    protected boolean doStart() throws Exception {
        // A new server is built on every start, so a restart never reuses a stopped one.
        transportServer = new NettyTcpServer(this);
        boolean status = transportServer.start();
        setHealth(status ? HealthState.GREEN : HealthState.RED);
        return status;
    }

    /**
     * XNodeManager stops and closes every service it created, also one that never started, so
     * there may be no server yet.
     */
    @Override
    protected boolean doStop() throws Exception {
        setHealth(HealthState.RED);
        return transportServer == null || transportServer.stop();
    }

    @Override
    protected boolean doClose() throws Exception {
        setHealth(HealthState.RED);
        return transportServer == null || transportServer.close();
    }

    /**
     * A server that failed to start has already run its own doFail (DEService.start).
     */
    @Override
    protected boolean doFail() throws Exception {
        setHealth(HealthState.RED);
        return true;
    }

    public TransportRequestHandler getTransportRequestHandler(String actionType) {
        // The prefixes include the colon, so "admin:/..." matches but "administer" does not. A
        // null actionType throws NullPointerException here.
        if (actionType.startsWith("admin:")) {
            return adminRequestHandler;
        } else if (actionType.startsWith("dr:")) {
            return dataRepositoryRequestHandler;
        }
        // An unknown prefix throws rather than returning null, so callers never get a null
        // handler.
        throw new UnsupportedOperationException("Requested action '" + actionType + "' not supported!");
    }
}
