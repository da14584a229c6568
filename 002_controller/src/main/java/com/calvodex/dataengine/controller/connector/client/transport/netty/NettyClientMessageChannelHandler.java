package com.calvodex.dataengine.controller.connector.client.transport.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last handler of the client pipeline: each decoded frame is parsed to JSON and passed to the
 * client as a reply; every error of the pipeline goes to the client's exceptionCaught.
 */
public class NettyClientMessageChannelHandler extends SimpleChannelInboundHandler<String> {

    private final NettyTcpClient client;

    public NettyClientMessageChannelHandler(NettyTcpClient client) {
        this.client = client;
    }

    /**
     * A frame that is not a JSON object, such as an array or a bare value, fails to parse here.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
        final JSONObject jMsg;
        try {
            jMsg = new JSONObject(msg);
        } catch (JSONException e) {
            // Thrown on, so Netty passes it to exceptionCaught below like any other pipeline error
            throw new IOException("invalid JSON received : [" + e.getMessage() + "]", e);
        }
        client.responseReceived(ctx.channel(), jMsg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Gets both transport errors and the IOException thrown above; this handler does not pass
        // them further down the pipeline.
        client.exceptionCaught(ctx, cause);
    }
}
