/*
 * Runs a Netty TCP server that splits the incoming byte stream into JSON objects, turns each into
 * a string, passes it through an authenticator handler, and answers requests on a fixed worker
 * pool. The lifecycle hooks map onto startServer and stopServer. startServer must run first
 * because it creates the thread factory, executor, event loop group and channel future that
 * requestReceived, stopServer and printRunningThreads later use. In requestReceived each request
 * is checked, dispatched by action type through the transport service, and any failure becomes an
 * error response that is written back as a JSON string.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.dataengine.commons.concurrent.CommonThreadFactory;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportServer;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.oio.OioServerSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;

/**
 * The Class NettyTcpServer.
 */
public class NettyTcpServer extends TransportServer {

	/**
	 * The Constant TCP_SERVER_WORKER_THREAD_NAME_PREFIX.
	 */
	public static final String TCP_SERVER_WORKER_THREAD_NAME_PREFIX = "tcp_server_worker";
	
	/**
	 * The event loop thread count.
	 */
	protected final int eventLoopThreadCount = 5;
	
	/**
	 * The request handler thread count.
	 */
	protected int requestHandlerThreadCount;
	
	/**
	 * The request handler min thread count.
	 */
	protected final int requestHandlerMinThreadCount = 5;
	
	/**
	 * The request handler max thread count.
	 */
	protected final int requestHandlerMaxThreadCount = 30;

	/**
	 * The channel future.
	 */
	private ChannelFuture channelFuture;

	/**
	 * The executor service.
	 */
	private ExecutorService executorService;

	/**
	 * The thread factory.
	 */
	private CommonThreadFactory threadFactory;

	/**
	 * The oio event loop group.
	 */
	private OioEventLoopGroup oioEventLoopGroup = null;

	/**
	 * The nio event loop group.
	 */
	private NioEventLoopGroup nioEventLoopGroup = null;

	/**
	 * Uses the same "NetTrace" logger name as TransportResponse, so both classes write to one log.
	 */
	private static final Logger LOGGER = LogManager.getLogger("NetTrace");

	/**
	 * Instantiates a new netty tcp server.
	 *
	 * @param transportService the transport service
	 */
	public NettyTcpServer(TransportService transportService) {
		// The configured worker count is clamped to the range 5 to 30: a setting of 2 becomes 5,
		// 50 becomes 30, and 12 stays 12.
		super(transportService);

		//Setting thread count for transport request handling
		requestHandlerThreadCount = Environment.XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.value();
		if(requestHandlerThreadCount < requestHandlerMinThreadCount) {
			requestHandlerThreadCount = requestHandlerMinThreadCount;
		}
		if(requestHandlerThreadCount > requestHandlerMaxThreadCount) {
			requestHandlerThreadCount = requestHandlerMaxThreadCount;
		}
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.xnode.connector.global.transport.TransportServer#doStart()
	 */
	@Override
	protected boolean doStart() throws Exception {
		// The name is handed to every channel initializer that the bootstrap creates.
		return startServer("NettyTCPServer");
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.xnode.connector.global.transport.TransportServer#doStop()
	 */
	@Override
	protected boolean doStop() throws Exception {
		return stopServer();
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.xnode.connector.global.transport.TransportServer#doClose()
	 */
	@Override
	protected boolean doClose() throws Exception {
		// Nothing is released here; the executor, groups and channel are freed only through doStop
		// or doFail.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.dataengine.xnode.connector.global.transport.TransportServer#doFail()
	 */
	@Override
	protected boolean doFail() throws Exception {
		return stopServer();
	}

	/**
	 * Start server.
	 *
	 * @param name the name
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	private boolean startServer(String name) throws Exception {
		boolean serverStarted = false;
		ServerBootstrap serverBootstrap = null;
		try {
			LOGGER.info("Going to start TCP server...");
			threadFactory = new CommonThreadFactory("requestHandler");
			// Worker threads come from the factory so that printRunningThreads can later list
			// those still alive.
			executorService = Executors.newFixedThreadPool(requestHandlerThreadCount, threadFactory);
			serverBootstrap = createServerBootstrap(name);
			// sync blocks until the bind finishes, and a failed bind (for example, a port already
			// in use) throws into the catch below.
			channelFuture = serverBootstrap.bind(Environment.XNODE_CONNECTOR_PORT.value()).sync();

			LOGGER.info("TCP server started at port : "+ Environment.XNODE_CONNECTOR_PORT.value());

			// Netty's sync returns the same future, so after a successful bind this is true.
			if (channelFuture != null) {
				serverStarted = true;
			}
			return serverStarted;
		} catch (Exception e) {
			// On a partial start the pool and the event loop group are shut down so no threads are
			// left running, and then the error is rethrown to the caller.
			if (executorService != null) {
				executorService.shutdown();
			}
			if (serverBootstrap != null) {
				if (serverBootstrap.config() != null) {
					if (serverBootstrap.config().group() != null) {
						serverBootstrap.config().group().shutdownGracefully();
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Stop server.
	 *
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	private boolean stopServer() throws Exception {
		LOGGER.info("Going to shutdown TCP server...");
		// The channel is closed, and its close is awaited, before its event loop is shut down.
		if (channelFuture != null && channelFuture.channel() != null) {
			channelFuture.channel().disconnect();
			channelFuture.channel().close();
			channelFuture.channel().closeFuture().sync();
			channelFuture.channel().eventLoop().shutdownGracefully().sync();
		}
		// These groups are asked to shut down gracefully, but nothing waits for them to finish.
		if (nioEventLoopGroup != null) {
			nioEventLoopGroup.shutdownGracefully();
		}
		if (oioEventLoopGroup != null) {
			oioEventLoopGroup.shutdownGracefully();
		}
		// The executor is null if startServer never ran, so in that case there are no requests to
		// stop.
		if (executorService != null) {
			killAllRequests();
		}
		LOGGER.info("TCP server shutdown");
		return true;
	}

	/**
	 * Kill all requests.
	 */
	private void killAllRequests() {
		executorService.shutdown();
		try {
			// New tasks are refused at once; running tasks get 5 seconds, after which they are
			// interrupted and the threads still alive are logged.
			if(!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
				printRunningThreads();
			}
		} catch (InterruptedException e) {
			// If this thread is interrupted while waiting, the trace is printed and stopServer
			// carries on.
			e.printStackTrace();
		}
	}

	/**
	 * Prints the running threads.
	 */
	private void printRunningThreads() {
		// threadFactory was created together with the executor, so it is set whenever this runs.
		List<Thread> runningThreads = threadFactory.getRunningThreads();
		LOGGER.info("Running Threads: " + runningThreads.size());
		for (int i = 0; i < runningThreads.size(); i++) {
			LOGGER.info("Thread - " + (i + 1) + " = " + runningThreads.get(i).toString());
		}
	}

	/**
	 * Creates the server bootstrap.
	 *
	 * @param name the name
	 * @return the server bootstrap
	 */
	private ServerBootstrap createServerBootstrap(String name) {
		// The blocking setting picks OIO over NIO, and either group gets 5 threads. One group
		// serves both the accept channel and the child channels.
		boolean blockingServer = Environment.XNODE_CONNECTOR_TCP_BLOCKING_SERVER.value();
		ServerBootstrap serverBootstrap = new ServerBootstrap();
		if (blockingServer) {
			oioEventLoopGroup = new OioEventLoopGroup(eventLoopThreadCount);
			serverBootstrap.group(oioEventLoopGroup);
			serverBootstrap.channel(OioServerSocketChannel.class);
		} else {
			nioEventLoopGroup = new NioEventLoopGroup(eventLoopThreadCount);
			serverBootstrap.group(nioEventLoopGroup);
			serverBootstrap.channel(NioServerSocketChannel.class);
		}
		serverBootstrap.childHandler(new ServerChannelInitializer(name));
		boolean reuseAddress = Environment.XNODE_CONNECTOR_TCP_REUSE_ADDRESS.value();
		// Throws if the group or the channel type is missing.
		serverBootstrap.validate();
		return serverBootstrap;
	}

	/**
	 * The Class ServerChannelInitializer.
	 */
	protected class ServerChannelInitializer extends ChannelInitializer<Channel> {

		/**
		 * The name.
		 */
		protected final String name;

		/**
		 * Instantiates a new server channel initializer.
		 *
		 * @param name the name
		 */
		protected ServerChannelInitializer(String name) {
			this.name = name;
		}

		/* (non-Javadoc)
		 * @see io.netty.channel.ChannelInitializer#initChannel(io.netty.channel.Channel)
		 */
		protected void initChannel(Channel ch) throws Exception {
			// Inbound data passes through metrics, then JSON framing, string decoding and the
			// authenticator, in that order. StringEncoder handles the strings written by
			// sendResponse. The frame limit is the MB setting times 1024 times 1024, so 4 gives
			// 4194304 bytes.
			ch.pipeline().addLast("open_channels", new NettyChannelMetricsHandler());
			ch.pipeline().addLast(new JsonObjectDecoder(Environment.XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.value() * 1024 * 1024));
			ch.pipeline().addLast(new StringDecoder());
			ch.pipeline().addLast("authenticator", new NettyTcpChannelAuthenticator(NettyTcpServer.this));
			ch.pipeline().addLast(new StringEncoder());
		}

		/**
		 * Exception caught.
		 *
		 * @param ctx the ctx
		 * @param cause the cause
		 * @exception Exception the exception
		 * @see io.netty.channel.ChannelInboundHandlerAdapter#exceptionCaught(io.netty.channel.ChannelHandlerContext, java.lang.Throwable)
		 */
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			// Delegates to the outer handler, which also closes the connection.
			LOGGER.error("NettyTcpServer.ServerChannelInitializer Error : ["+cause.getMessage()+"]");
			NettyTcpServer.this.exceptionCaught(ctx, cause);
		}
	}

	/**
	 * Request received.
	 *
	 * @param channel the channel
	 * @param request the request
	 * @throws Exception the exception
	 */
	@Override
	public void requestReceived(final Channel channel, final TransportRequest request) throws Exception {
		// The outer try catches a failed submission, such as the RejectedExecutionException a pool
		// throws once it has been shut down.
		try {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					TransportResponse response = null;
					try {
						// Checks run in this order: mandatory parameters, then the shutdown flag,
						// then the handler lookup by action type. Each refusal becomes an error
						// response.
						if (request.hasMandatoryParams()) {
							if (!XNodeManager.isShutdownInitialized()) {
								response = transportService().getTransportRequestHandler(request.actionType()).processRequest(request);
							} else {
								throw new Exception("Unable to process Request, DE shutdown is initiated already");
							}
						} else {
							throw new Exception("Mandatory request parameter not found in request!");
						}
					} catch (Throwable e) {
						try {
							// Error code 1 carries the exception text. If that text contains the
							// DataRepository marker, a notification is shown when sendResponse
							// serializes the response.
							response = TransportResponse.buildErrorResponse(request ,1,e.toString());
						} catch(Throwable e1){
							e1.printStackTrace();
						}
						e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
					} finally {
						try {
							// The response is null when the handler returned null or when building
							// the error response failed; in that case nothing is sent to the
							// client.
							if (response != null) {
								sendResponse(channel, response);
							} else {
								LOGGER.error("EXCEPTION : TransportResponse set to null for request : "+request.getRequest());
							}
						} catch (Throwable e) {
							e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
						}
					}
				}
			});
		} catch (Throwable submitEx) {
			try {
				// Runs on the calling thread, because the pool could not take the task.
				TransportResponse response = TransportResponse.buildErrorResponse(request ,1,submitEx.toString());
				sendResponse(channel, response);
			} catch(Throwable e1) {
				e1.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
			}
		}
	}

	/**
	 * Send response.
	 *
	 * @param channel the channel
	 * @param response the response
	 * @throws Exception the exception
	 */
	@Override
	public void sendResponse(Channel channel, TransportResponse response) throws Exception {
		// toString yields {"request_id":...,"response":...}, and the pipeline's StringEncoder
		// turns it into bytes.
		channel.writeAndFlush(response.toString());
	}

	/**
	 * Exception caught.
	 *
	 * @param ctx the ctx
	 * @param cause the cause
	 * @exception Exception the exception
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Any pipeline error ends the connection; the client receives no error response.
		LOGGER.error("NettyTcpServer.exceptionCaught Error : ["+cause.getMessage()+"]");
		cause.printStackTrace();
		ctx.close();
	}

}
