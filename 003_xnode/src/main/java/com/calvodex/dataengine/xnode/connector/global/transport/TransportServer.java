package com.calvodex.dataengine.xnode.connector.global.transport;

import com.calvodex.dataengine.commons.utils.DEService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * A server that receives requests for a TransportService and sends back their responses. Its
 * start, stop and close (DEService) run the subclass's doStart, doStop and doClose.
 */
public abstract class TransportServer extends DEService {

    private final TransportService transportService;

    public TransportServer(TransportService transportService) {
        this.transportService = transportService;
    }

    public TransportService transportService() {
        return transportService;
    }

    /**
     * The authenticator calls this only for frames from an authenticated channel, other than
     * session:/authenticate.
     */
    public abstract void requestReceived(Channel channel, TransportRequest request) throws Exception;

    /**
     * Also carries the authenticator's own replies, including ones for frames that never reach
     * requestReceived.
     */
    public abstract void sendResponse(Channel channel, TransportResponse response) throws Exception;

    public abstract void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception;
}
