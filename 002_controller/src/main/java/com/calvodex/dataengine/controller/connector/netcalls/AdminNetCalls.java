package com.calvodex.dataengine.controller.connector.netcalls;

import org.json.JSONObject;

/**
 * Contract for admin requests sent to a data or network node. Every method may throw when the node
 * cannot be reached or reports an error, so callers must handle failure rather than expect null.
 */
public interface AdminNetCalls {

		/**
		 * Fetches current node health 
		 * @return current node health 
		 * @throws Exception
		 */
		public abstract String fetchNodeState(  ) throws Exception; 
		
		/**
		 * Fetches current node health and latest system/network notifications  
		 * @return current node health and latest system/network notifications
		 * @throws Exception
		 */
		public abstract JSONObject fetchNodeStateAndNotifications( ) throws Exception; 
		
		/**
		 * Verify whether the network/data node state is as expected
		 * @param expectedState  health to verify
		 * @return true if the network/data node state is as expected, false if not
		 * @throws Exception
		 */
		public abstract boolean verifyNodeState(String expectedState) throws Exception;
		
		/**
		 * Fetch current node info 
		 * @return node info
		 * @throws Exception
		 */
		public abstract JSONObject fetchNodeInfo( ) throws Exception;
		
		/**
		 * Updates security settings on the node
		 * @param conf
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject updateSecuritySettings( JSONObject conf ) throws Exception;
		
		/**
		 * Initiates node shutdown
		 * @throws Exception
		 */
		public abstract void shutdownNode( ) throws Exception;
		
		/**
		 * Checks if archive operation is running 
		 * @return response
		 * @throws Exception
		 */
		public abstract JSONObject isArchiveRunning( ) throws Exception;
}
