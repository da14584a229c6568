/*
 * Wraps an Elasticsearch cluster's low-level REST client to answer admin health queries and to
 * manage filesystem snapshot repositories. The client is taken from the node once, at
 * construction, and every request shares it. fetchNodeState reads the "status" field of the
 * cluster health endpoint, and verifyNodeState compares that value with an expected one. The
 * snapshot helpers create, delete or probe a repository by name, and their failures are logged at
 * severe level and rethrown unchanged.
 */
package com.calvodex.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.engine.node.ElasticNode;

import java.util.Collections;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

public class ElasticRestAdminNetCalls implements AdminNetCalls{

		private ElasticNode node = null;
		/**
		 * Obtained once from the node in the constructor, and this class never closes it.
		 */
		private RestClient client = null;
		private static final Logger LOGGER = Logger.getLogger( "DataEngineLogger" );
		
		public ElasticRestAdminNetCalls( ElasticNode elasticNode ) throws Exception {
				node = elasticNode;
				client = node.getRestClient();
		}
		
		@Override
		public String fetchNodeState() throws Exception {
				String clusterStatus = null;
				try{
						LOGGER.info( "ES :: Fetching ES cluster status..." );
						// Cluster health replies with JSON whose "status" is green, yellow or red.
						// The low-level client throws ResponseException for an error status, which
						// the catch logs and rethrows.
						Response response = client.performRequest( "GET", "/_cluster/health", Collections.emptyMap(), new Header[0] );
						String jsonStr = EntityUtils.toString( response.getEntity() );
						JSONObject jsonObj = new JSONObject( jsonStr );
						// getString throws if "status" is missing or is not a string, so a
						// successful call never returns null.
						clusterStatus = jsonObj.getString( "status" );
						LOGGER.info( "ES :: Current ES Cluster status : "+clusterStatus );
				} catch (Exception e) {
						LOGGER.severe( "EXCEPTION while verifying ES cluster status! :: "+e.getMessage() );
						throw e;
				}
				return clusterStatus;
		}

		@Override
		public JSONObject fetchNodeStateAndNotifications() throws Exception {
				return null;
		}

		
		
		@Override
		public boolean verifyNodeState( String expectedState ) throws Exception {
				LOGGER.info( "ES :: Checking ES Cluster status, expected status : "+expectedState );
				String clusterStatus = fetchNodeState();
				// expectedState must not be null, or equals throws NullPointerException. A null fetched
				// status just gives false.
				return expectedState.equalsIgnoreCase( clusterStatus );
		}

		/**
		 * Registers a shared-filesystem repository with a PUT to /_snapshot/<name> and the body
		 * {"type":"fs","settings":{"compress":true,"location":location}}. Elasticsearch accepts
		 * the location only if it lies under a path listed in the cluster's path.repo setting.
		 */
		public Response createSnapshotRepository( String repositoryName, String location )throws Exception {
				Response response = null;
				try {
						LOGGER.info( "Going to create snapshot repository '"+repositoryName+"', location : "+location );
						JSONObject settings = new JSONObject().put( "compress", true ).put( "location", location );
						JSONObject body = new JSONObject().put( "type", "fs" ).put( "settings", settings );
						HttpEntity entity = new NStringEntity( body.toString(), ContentType.APPLICATION_JSON );
						response = client.performRequest( "PUT", "/_snapshot/"+repositoryName, Collections.emptyMap(), entity, new Header[0] );
						LOGGER.info( "Snapshot repository '"+repositoryName+"' created successfully!" );
				} catch ( Exception re ) {
						LOGGER.severe( "EXCEPTION while creating index snapshot repository '"+repositoryName+"'!" );
						throw re;
				}
				return response;
		}
		
		public Response deleteSnapshotRepository( String repositoryName ) throws Exception {
				Response response = null;
				try {
						LOGGER.info( "Going to delete snapshot repository '"+repositoryName+"'" );
						// Deleting a repository removes only its registration in the cluster, not
						// the snapshot files at its location.
						response = client.performRequest( "DELETE", "/_snapshot/"+repositoryName, new Header[0] );
						LOGGER.info( "Snapshot repository '"+repositoryName+"' deleted successfully!" );
				} catch (Exception e) {
						LOGGER.severe( "EXCEPTION while deleting snapshot repository '"+ repositoryName +"'!" );
						throw e;
				}
				return response;
		}
		
		public boolean checkIfSnapshotRepositoryExists( String repositoryName ) throws Exception {
				// Starts true, so a GET that completes without an exception reports the repository
				// as present. For example, a 404 reply sets false, while a 500 reply leaves it
				// true.
				boolean repoExists = true;
				try {
						LOGGER.info( "Checking if snapshot repository '"+repositoryName+"' exists..." );
						client.performRequest( "GET", "/_snapshot/"+repositoryName, Collections.emptyMap(), new Header[0] );
				} catch( ResponseException re ) {
						// A 404 means the repository is missing; other error responses are treated as existing
						repoExists = re.getResponse().getStatusLine().getStatusCode()!=404;
				} catch (Exception e) {
						LOGGER.severe( "EXCEPTION while checking snapshot repository status, repository name : '"+repositoryName+"'!" );
						LOGGER.severe( e.getMessage() );
						repoExists = false;
						throw e;
				}
				LOGGER.info( "Snapshot repository '"+repositoryName+"' exists? : "+repoExists );
			return repoExists;
		}

		@Override
		public JSONObject updateSecuritySettings( JSONObject conf ) throws Exception {
				return null;
		}

		@Override
		public void shutdownNode() throws Exception {
		}

		@Override
		public JSONObject fetchNodeInfo() throws Exception {
				return null;
		}

		@Override
		public JSONObject isArchiveRunning( ) throws Exception {
				return null;
		}
}
