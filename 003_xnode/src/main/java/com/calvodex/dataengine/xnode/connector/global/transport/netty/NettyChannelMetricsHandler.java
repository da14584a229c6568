/*
 * Keeps one open-channel count for the whole process and logs it with the remote address each time
 * a channel becomes active or inactive, then passes the event on.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * First handler of every channel pipeline. Passes everything on and logs the count of open
 * channels as channels open and close.
 */
public class NettyChannelMetricsHandler extends ChannelInboundHandlerAdapter {

    /**
     * Static, so every handler instance in every pipeline updates the same count; the atomic
     * increment and decrement keep it right when channels on different event-loop threads open or
     * close at once.
     */
    private static final AtomicInteger openChannels = new AtomicInteger();

    private static final Logger LOGGER = LogManager.getLogger("NetTrace");

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("Channel OPENED : " + ctx.channel().remoteAddress() + ", open channels : " + openChannels.incrementAndGet());
        // Without the super call the event would stop here, and the handlers after this one would
        // never see the channel open.
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("Channel CLOSED : " + ctx.channel().remoteAddress() + ", open channels : " + openChannels.decrementAndGet());
        super.channelInactive(ctx);
    }
}
