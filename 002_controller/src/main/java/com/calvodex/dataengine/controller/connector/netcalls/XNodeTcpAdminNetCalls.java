/*
 * Sends admin requests to an XNode as JSON messages whose "action" names the operation: health,
 * node info, security settings, shutdown or archive status. Each call opens its own TCP client,
 * connects, sends one message and disconnects in a finally block, so no connection outlives a
 * call, even when sending throws. Replies pass through checkForError, which throws on a null
 * reply, a missing "response" key or a nonzero "error_code". The caller then unwraps the inner
 * "response" object. verifyNodeState builds on fetchNodeState.
 */
package com.calvodex.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.connector.client.transport.XNodeTcpClient;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.util.logging.Logger;

import org.json.JSONObject;

public class XNodeTcpAdminNetCalls implements AdminNetCalls {

		/**
		 * Target node handed to each new client; the request methods read no other instance state.
		 */
		private XNode xnode;
		private boolean isLiveConnection;
		private XNodeTcpClient xnodeLiveClient;

		private static final Logger LOGGER = Logger.getLogger( "DataEngineLogger" );

		public XNodeTcpAdminNetCalls( XNode xnode ){
				this.xnode = xnode;
				isLiveConnection = false;
				if( isLiveConnection ) {
						xnodeLiveClient = new XNodeTcpClient( xnode );
				}
		}

		@Override
		public String fetchNodeState( ) throws Exception {
				XNodeTcpClient client = null;
				// Starts empty, so a response that lacks "de_health" yields "" rather than null.
				String healthStatus = "";
				try {
						client = new XNodeTcpClient( xnode );
						client.connect();
						JSONObject jReq = new JSONObject();
						jReq.put ( "action", "admin:/health" );
						jReq.put ( "de_health", true );
						LOGGER.info( "XNode REQUEST : "+jReq );
						JSONObject jResp = client.sendMessage( jReq );
						LOGGER.info( "XNode RESPONSE : "+jResp );
						checkForError( jResp );
						// checkForError has already confirmed a "response" key, so this line only
						// throws if that value is not a JSON object.
						jResp = jResp.getJSONObject( "response" );
						if( jResp.has( "de_health" ) ) {
								healthStatus = jResp.getString( "de_health" ) ;
						}					
				} finally {
						if( client != null ) {
								client.disConnect();
						}
				}
				return healthStatus;
		}

		@Override
		public JSONObject fetchNodeStateAndNotifications() throws Exception {
				XNodeTcpClient client = null;
				// Returns an empty object, never null, when the response carries no "de_health".
				// Otherwise it returns the whole inner response, which may hold more fields than
				// the health value.
				JSONObject response = new JSONObject();
				try {
						client = new XNodeTcpClient( xnode );
						client.connect();
						JSONObject jReq = new JSONObject();
						jReq.put ( "action", "admin:/health" );
						jReq.put ( "de_health", true );
						LOGGER.info( "XNode REQUEST : "+jReq );
						JSONObject jResp = client.sendMessage( jReq );
						LOGGER.info( "XNode RESPONSE : "+jResp );
						checkForError( jResp );
						jResp = jResp.getJSONObject( "response" );
						if( jResp.has( "de_health" ) ) {
								response = jResp;
						}					
				} finally {
						if( client != null ) {
								client.disConnect();
						}
				}
				return response;
		}
		
		@Override
		public boolean verifyNodeState( String expectedState ) throws Exception {
				LOGGER.info( "Checking XNode state, expected state : "+expectedState );
				String nodeState = fetchNodeState();
				// expectedState must not be null. An empty fetched status never equals a non-empty
				// expected state.
				return expectedState.equals( nodeState );
		}


		@Override
		public JSONObject fetchNodeInfo( ) throws Exception {
				XNodeTcpClient client = null;
				JSONObject jResp = new JSONObject();
				try {
						client = new XNodeTcpClient( xnode );
						client.connect();
						JSONObject jReq = new JSONObject();
						jReq.put ( "action", "admin:/xnode_info" );
						LOGGER.info( "XNode REQUEST : "+jReq );
						jResp = client.sendMessage( jReq );
						LOGGER.info( "XNode RESPONSE : "+jResp );
						checkForError( jResp );
						jResp = jResp.getJSONObject( "response" );
				} finally {
						if( client != null ) {
								client.disConnect();
						}
				}
				return jResp;
		}

		@Override
		public JSONObject updateSecuritySettings( JSONObject conf ) throws Exception {
				XNodeTcpClient client = null;
				JSONObject jResp = new JSONObject();
				try {
						client = new XNodeTcpClient( xnode );
						client.connect();
						// The caller's conf object is changed in place: its "action" key is set or
						// overwritten before the object is sent as the request.
						conf.put ( "action", "admin:/update_security_settings" );
						jResp = client.sendMessage( conf );
						LOGGER.info( "XNode RESPONSE : "+jResp );
						checkForError( jResp );
						jResp = jResp.getJSONObject( "response" );
				} finally {
						if( client != null ) {
								client.disConnect();
						}
				}
				return jResp;
		}
		
		@Override
		public void shutdownNode( ) throws Exception {
				XNodeTcpClient client = null;
				// Stays an empty object when the node drops the link without replying, so the log
				// then shows {}. The reply is only logged and never passed to checkForError, so an
				// error code from the node raises nothing.
				JSONObject jResp = new JSONObject();
				try {
						client = new XNodeTcpClient( xnode );
						client.connect();
						JSONObject jReq = new JSONObject();
						jReq.put ( "action", "admin:/shutdown" );
						LOGGER.info( "XNode REQUEST : "+jReq );
						try {
								jResp = client.sendMessage( jReq );
						} catch( Exception e ) {
								// The node closes the connection once it has shut down, without a reply.
								if( client.isConnected() ) {
										// A failure while the link is still open is a real error.
										// Once the client reports it is disconnected, the
										// exception is taken as the expected end of a shutdown and
										// swallowed.
										throw e;
								}
						}
						LOGGER.info( "XNode RESPONSE : "+jResp );
				} finally {
						if( client != null ) {
								client.disConnect();
						}
				}
		}

		@Override
		public JSONObject isArchiveRunning() throws Exception {
				XNodeTcpClient client = null;
				JSONObject jResp = new JSONObject();
				try {
						client = new XNodeTcpClient( xnode );
						client.connect();
						JSONObject jReq = new JSONObject();
						// Asks the node about archive activity. The inner response object is
						// returned as received, and no field of it is checked here.
						jReq.put ( "action", "admin:/archive_info" );
						LOGGER.info( "XNode REQUEST : "+jReq );
						jResp = client.sendMessage( jReq );
						LOGGER.info( "XNode RESPONSE : "+jResp );
						checkForError( jResp );
						jResp = jResp.getJSONObject( "response" );
				} finally {
						if( client != null ) {
								client.disConnect();
						}
				}
				return jResp;
		}

		/**
		 * Throws when the reply is null or has no "response", or when the response's "error_code"
		 * is nonzero, using "error_msg" in the message when present. For example,
		 * {"response":{"error_code":3}} throws with "Error Code : 3". A zero code returns false,
		 * and a response without "error_code" returns true; no caller here reads the result.
		 */
		private boolean checkForError(JSONObject jResp) throws Exception {
				boolean errStatus = true;
				if( ( jResp != null ) && jResp.has( "response" ) ) {
						if( !jResp.has( "response" ) ) {
								return errStatus;
						}
						jResp = jResp.getJSONObject( "response" );
						if( jResp.has( "error_code" ) ) {
								int errorCode = jResp.getInt( "error_code" );
								if( errorCode != 0 ) {
										if( jResp.has( "error_msg" ) ) {
												throw new Exception( "EXCEPTION while processing request on XNode, Msg : "+jResp.getString( "error_msg" ) );
										} else {
												throw new Exception( "EXCEPTION while processing request on XNode, Error Code : "+errorCode );
										}
								} else {
										errStatus = false;
								}
						}
				} else {
						throw new Exception( "EXCEPTION while processing request on XNode null/no response received!!" );
				}
				return errStatus;
		}	
}
