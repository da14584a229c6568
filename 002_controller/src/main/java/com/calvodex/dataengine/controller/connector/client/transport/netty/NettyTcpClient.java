/*
 * Request/reply JSON client over one Netty TCP channel to an XNode. sendMessage stamps each
 * message with a new request_id, stores a RequestHolder in clientHandlers, schedules a
 * TimeoutHandler through the node, writes the message, then waits on a
 * SyncTransportResponseListener. A reply, the timeout, a channel exception or a channel close each
 * try to remove the holder by id. Whichever removes it first completes the request, and the others
 * find nothing. Ids that timed out are kept in a bounded map so that late replies can be logged
 * with their timing.
 */
package com.calvodex.dataengine.controller.connector.client.transport.netty;

import com.calvodex.dataengine.commons.concurrent.ConcurrentCollections;
import com.calvodex.dataengine.commons.concurrent.ConcurrentMapLong;
import com.calvodex.dataengine.commons.concurrent.FutureUtils;
import com.calvodex.dataengine.controller.connector.client.transport.SyncTransportResponseListener;
import com.calvodex.dataengine.controller.connector.client.transport.TransportResponseHandler;
import com.calvodex.dataengine.controller.engine.node.XNode;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.socket.oio.OioSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NettyTcpClient {

    public static final String TCP_CLIENT_BOSS_THREAD_NAME_PREFIX = "tcp_client_boss";
    public static final String TCP_CLIENT_WORKER_THREAD_NAME_PREFIX = "tcp_client_worker";

    /**
     * Set to 2 in the constructor; it sizes only the NIO event loop group.
     */
    private final int workerCount;
    private final int defaultRequestTimeout;
    /**
     * Ids start at 1 and keep rising for the life of this client, across reconnects.
     */
    private final AtomicLong requestIdGenerator = new AtomicLong();
    private ChannelFuture channelFuture;
    private OioEventLoopGroup oioEventLoopGroup = null;
    private NioEventLoopGroup nioEventLoopGroup = null;
    /**
     * Pending requests keyed by request_id. Removal from this map is the one step that decides
     * which path completes a request.
     */
    private final ConcurrentMapLong<RequestHolder> clientHandlers = ConcurrentCollections.newConcurrentMapLongWithAggressiveConcurrency();
    /**
     * Access-ordered LinkedHashMap that drops its least recently accessed entry once size passes
     * 100, so at most 100 timed-out ids are kept. It is synchronized because timeout tasks write
     * to it and reply handling reads it.
     */
    private final Map<Long, TimeoutInfoHolder> timeoutInfoHandlers = Collections.synchronizedMap(new LinkedHashMap<Long, TimeoutInfoHolder>(100, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry eldest) {
            return size() > 100;
        }
    });

    private XNode xnode;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public NettyTcpClient(XNode xnode) {
        this.xnode = xnode;
        this.workerCount = 2;
        // Used as milliseconds when a message carries no request_timeout.
        this.defaultRequestTimeout = xnode.getSettings().xnode_connector_request_timeout.value();
    }

    public long newRequestId() {
        return requestIdGenerator.incrementAndGet();
    }

    /**
     * Each call builds a new bootstrap and event loop group, replacing the group fields. The close
     * listener is attached before sync so that any later close fails the pending requests. sync()
     * waits for the connect attempt and rethrows its failure, so this method throws when the node
     * can't be reached.
     */
    public void connect() throws Exception {
        LOGGER.info("Going to connect to DataEngine XNode...");
        final Bootstrap bootstrap = createBootstrap();
        channelFuture = bootstrap.connect(xnode.getSettings().xnode_host.value(), xnode.getSettings().xnode_connector_port.value());
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                // On a refused connection, disConnect also shuts down the event loop group that
                // was just created.
                if (!future.isSuccess() && future.cause() instanceof ConnectException) {
                    LOGGER.info("DataEngine XNode not reachable!");
                    disConnect();
                }
            }
        });
        channelFuture.channel().closeFuture().addListener(new ChannelCloseListener());
        channelFuture.sync();
        LOGGER.info("CONNECTED to DataEngine XNode! channel {" + channelFuture.channel() + "}");
    }

    /**
     * Closes the channel and waits until it is fully closed, then starts a graceful shutdown of
     * the group without waiting for it. Fields are not cleared, so repeated calls are harmless and
     * isConnected turns false.
     */
    public void disConnect() throws InterruptedException {
        if (channelFuture != null && channelFuture.channel() != null) {
            channelFuture.channel().close();
            channelFuture.channel().closeFuture().syncUninterruptibly();
        }
        if (nioEventLoopGroup != null) {
            nioEventLoopGroup.shutdownGracefully();
        }
        if (oioEventLoopGroup != null) {
            oioEventLoopGroup.shutdownGracefully();
        }
        LOGGER.info("DISCONNECTED from DataEngine XNode! channel {" + (channelFuture != null ? channelFuture.channel() : null) + "}");
    }

    /**
     * False before the first connect and after any close, because an inactive channel counts as
     * disconnected.
     */
    public boolean isConnected() throws InterruptedException {
        return channelFuture != null && channelFuture.channel() != null && channelFuture.channel().isActive();
    }

    public JSONObject sendMessage(final JSONObject jMsg) throws Exception {
        final long requestId = newRequestId();
        final TimeoutHandler timeoutHandler = new TimeoutHandler(requestId);
        // On an inactive channel nothing is sent and null is returned; callers such as
        // authenticate treat that null as a failure.
        if (channelFuture != null && channelFuture.channel() != null && channelFuture.channel().isActive()) {
            try {
                // Per-message timeout in milliseconds, e.g. "request_timeout": 5000 schedules the
                // timeout task 5 s after sending; the listener gets the same value.
                final int requestTimeout = jMsg.optInt("request_timeout", defaultRequestTimeout);
                final SyncTransportResponseListener listener = new SyncTransportResponseListener(requestTimeout);
                final TransportResponseHandler responseHandler = new TransportResponseHandler(listener);
                // The holder is registered before the timeout is scheduled and before the write,
                // so a fast reply or an early timeout always finds it.
                clientHandlers.put(requestId, new RequestHolder(responseHandler, jMsg.getString("action"), timeoutHandler));
                // The id is written into the caller's own JSONObject, which responseReceived later
                // reads back from the reply.
                jMsg.put("request_id", requestId);
                timeoutHandler.future = xnode.schedule(timeoutHandler, requestTimeout, TimeUnit.MILLISECONDS);
                final Channel channel = channelFuture.channel();
                channel.writeAndFlush(jMsg.toString());
                return listener.get();
            } catch (Throwable e) {
                final RequestHolder holderToNotify = clientHandlers.remove(requestId);
                if (holderToNotify != null) {
                    holderToNotify.cancelTimeout();
                }
                throw e;
            }
        } else {
            LOGGER.severe("Netty TCP channel not active!");
        }
        return null;
    }

    /**
     * A reply without request_id makes getLong throw. An id with no pending holder is passed to
     * checkForTimeout so that it can be logged.
     */
    public void responseReceived(final Channel channel, final JSONObject jMsg) throws Exception {
        final long requestId = jMsg.getLong("request_id");
        final RequestHolder holder = clientHandlers.remove(requestId);
        if (holder == null) {
            checkForTimeout(requestId);
            return;
        }
        // Cancelled only after removal, which matches the assertion in TimeoutHandler.cancel.
        holder.cancelTimeout();
        holder.handler().handleResponse(jMsg);
    }

    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
        LOGGER.severe("NettyTcpClient Error : [" + cause.getMessage() + "]");
        // Fails every pending request with this cause, then closes the channel. A request that
        // its timeout or reply removed meanwhile is skipped. The cast assumes the cause is an
        // Exception.
        for (Map.Entry<Long, RequestHolder> entry : clientHandlers.entrySet()) {
            final RequestHolder holderToNotify = clientHandlers.remove(entry.getKey());
            if (holderToNotify != null) {
                holderToNotify.cancelTimeout();
                holderToNotify.handler().handleException((Exception) cause);
            }
        }
        // Closing the context fires the close listener; disConnect then also shuts down the event
        // loop group, so a new connect is needed afterwards.
        cause.printStackTrace();
        ctx.close();
        disConnect();
    }

    private Bootstrap createBootstrap() {
        final Bootstrap bootstrap = new Bootstrap();
        // Blocking mode uses a one-thread OIO group; otherwise an NIO group with workerCount
        // threads is used. validate() checks that a group and channel type are set.
        if (xnode.getSettings().xnode_connector_tcp_blocking_client.value()) {
            oioEventLoopGroup = new OioEventLoopGroup(1);
            bootstrap.group(oioEventLoopGroup);
            bootstrap.channel(OioSocketChannel.class);
        } else {
            nioEventLoopGroup = new NioEventLoopGroup(workerCount);
            bootstrap.group(nioEventLoopGroup);
            bootstrap.channel(NioSocketChannel.class);
        }
        bootstrap.handler(new ClientChannelInitializer());
        bootstrap.validate();
        return bootstrap;
    }

    protected class ClientChannelInitializer extends ChannelInitializer<Channel> {

        @Override
        protected void initChannel(Channel ch) throws Exception {
            // Inbound bytes are split into whole JSON objects no larger than the configured
            // megabytes (10 gives 10485760 bytes), then decoded to strings. StringEncoder lets
            // sendMessage write plain Strings. The message handler is given this client.
            ch.pipeline().addLast(new JsonObjectDecoder(NettyTcpClient.this.xnode.getSettings().xnode_connector_tcp_json_decode_size_mb.value() * 1024 * 1024));
            ch.pipeline().addLast(new StringDecoder());
            ch.pipeline().addLast(new StringEncoder());
            ch.pipeline().addLast("message_handler", new NettyClientMessageChannelHandler(NettyTcpClient.this));
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
            LOGGER.severe("NettyTcpClient-ClientChannelInitializer Error : [" + cause.getMessage() + "]");
            NettyTcpClient.this.exceptionCaught(ctx, cause);
        }
    }

    /**
     * A still-pending id is not logged. Otherwise the timeout record is removed, so a late reply
     * gets the timing warning only once and any repeat is reported as not found.
     */
    protected void checkForTimeout(final long requestId) {
        if (clientHandlers.get(requestId) != null) {
            return;
        } else {
            final TimeoutInfoHolder timeoutInfoHolder = timeoutInfoHandlers.remove(requestId);
            if (timeoutInfoHolder != null) {
                final long time = System.currentTimeMillis();
                // Example: a request with a 5000 ms timeout that is answered 5200 ms after sending
                // logs "sent [5200ms] ago, timed out [200ms] ago".
                LOGGER.warning("Received response for a request that has timed out, sent [" + (time - timeoutInfoHolder.sentTime()) + "ms] ago, timed out [" + (time - timeoutInfoHolder.timeoutTime()) + "ms] ago, action [" + timeoutInfoHolder.action() + "], id [" + requestId + "]");
            } else {
                LOGGER.warning("Transport response handler not found of id [" + requestId + "]");
            }
        }
    }

    /**
     * Ties a request's response handler to its action name, used in logs, and to its timeout task.
     */
    static class RequestHolder {

        private final TransportResponseHandler handler;
        private final String action;
        private final TimeoutHandler timeoutHandler;

        RequestHolder(final TransportResponseHandler handler, final String action, final TimeoutHandler timeoutHandler) {
            this.handler = handler;
            this.action = action;
            this.timeoutHandler = timeoutHandler;
        }

        public TransportResponseHandler handler() {
            return this.handler;
        }

        public String action() {
            return this.action;
        }

        public void cancelTimeout() {
            if (timeoutHandler != null) {
                timeoutHandler.cancel();
            }
        }
    }

    private class TimeoutHandler implements Runnable {

        private final long requestId;
        /**
         * Captured when the handler is created, just before the message is sent, so it serves as
         * the send time.
         */
        private final long sentTime = System.currentTimeMillis();
        /**
         * Assigned by sendMessage after scheduling; volatile so that cancel on another thread sees
         * it.
         */
        volatile ScheduledFuture future;

        TimeoutHandler(final long requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            final RequestHolder holder = clientHandlers.get(requestId);
            if (holder != null) {
                final long timeoutTime = System.currentTimeMillis();
                // The timeout record is written before removal so that a reply arriving right
                // after removal can be logged with its timing. If another path wins the removal,
                // the record is deleted again.
                timeoutInfoHandlers.put(requestId, new TimeoutInfoHolder(holder.action(), sentTime, timeoutTime));
                final RequestHolder removedHolder = clientHandlers.remove(requestId);
                if (removedHolder != null) {
                    assert removedHolder == holder : "two different holder instances for request [" + requestId + "]";
                    removedHolder.handler().handleException(new Exception("request_id [" + requestId + "] timed out after [" + (timeoutTime - sentTime) + "ms]"));
                } else {
                    timeoutInfoHandlers.remove(requestId);
                }
            }
        }

        public void cancel() {
            assert NettyTcpClient.this.clientHandlers.get(this.requestId) == null : "cancel must be called after the requestId [" + this.requestId + "] has been removed from clientHandlers";
            FutureUtils.cancel(this.future);
        }
    }

    /**
     * Keeps the action, send time and timeout time of a timed-out request for the late-reply
     * warning.
     */
    private static class TimeoutInfoHolder {

        private final String action;
        private final long sentTime;
        private final long timeoutTime;

        TimeoutInfoHolder(String action, long sentTime, long timeoutTime) {
            this.action = action;
            this.sentTime = sentTime;
            this.timeoutTime = timeoutTime;
        }

        public String action() {
            return action;
        }

        public long sentTime() {
            return sentTime;
        }

        public long timeoutTime() {
            return timeoutTime;
        }
    }

    private class ChannelCloseListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            // When the channel closes, every remaining request is removed, its timeout is
            // cancelled and it fails with a connection-closed exception, which frees any caller
            // waiting in sendMessage.
            if (!clientHandlers.isEmpty()) {
                LOGGER.severe("XNODE connection closed with pending requests!");
                for (Map.Entry<Long, RequestHolder> entry : clientHandlers.entrySet()) {
                    final RequestHolder holderToNotify = clientHandlers.remove(entry.getKey());
                    LOGGER.severe("PENDING ACTION : " + holderToNotify.action());
                    holderToNotify.cancelTimeout();
                    holderToNotify.handler().handleException(new Exception("XNODE connection closed abruptly! Check the node logs!"));
                }
            }
        }
    }
}
