package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * One per channel; receives one JSON frame per message. The channel answers nothing but
 * "session:/authenticate" until a username and password matching the conf file's have been sent;
 * after that each frame goes to the server as a request. Replies are written with
 * channel.writeAndFlush (through the server's sendResponse), because the string encoder sits after
 * this handler in the pipeline.
 */
public class NettyTcpChannelAuthenticator extends SimpleChannelInboundHandler<String> {

    private static final Logger LOGGER = LogManager.getLogger("NetTrace");

    private final NettyTcpServer server;

    /**
     * Needs no lock, because Netty delivers one channel's events on one event loop thread.
     */
    private boolean authenticated = false;

    public NettyTcpChannelAuthenticator(NettyTcpServer server) {
        this.server = server;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String frame) throws Exception {
        // A frame that is not a JSON object throws here and goes to exceptionCaught, with no
        // reply.
        TransportRequest request = new TransportRequest(frame);
        if ("session:/authenticate".equals(request.actionType())) {
            // A null username matches only when the conf file has none, as org.json leaves out a
            // null value.
            authenticated = Objects.equals(request.optString("username", null), Environment.XNODE_CONNECTOR_USERNAME.value())
                    && Objects.equals(request.optString("password", null), Environment.XNODE_CONNECTOR_PASSWORD.value());
            // A failed authenticate also clears a flag set by an earlier success, so the channel
            // is locked again.
            if (authenticated) {
                LOGGER.info("AUTHENTICATED channel : " + ctx.channel().remoteAddress());
                server.sendResponse(ctx.channel(), TransportResponse.buildResponse(request, new JSONObject().put("error_code", 0)));
            } else {
                LOGGER.info("AUTHENTICATION FAILED for channel : " + ctx.channel().remoteAddress());
                server.sendResponse(ctx.channel(), TransportResponse.buildErrorResponse(request, 1, "Authentication failed! Invalid username or password"));
            }
        } else if (authenticated) {
            // Only frames reaching this point go on to the server's routing by action prefix.
            server.requestReceived(ctx.channel(), request);
        } else {
            // Unauthenticated frames get error code 1, the same code as a failed login.
            server.sendResponse(ctx.channel(), TransportResponse.buildErrorResponse(request, 1, "Channel not authenticated!"));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        server.exceptionCaught(ctx, cause);
    }
}
