package com.calvodex.dataengine.controller.connector.netcalls;

import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract for data repository operations on a node. Implementations return a status or result
 * JSON, and every call may throw on transport or processing failure.
 */
public interface DRNetCalls {
		
		/**
		 * Adds data in datarepository. Input values are taken as string data type. 
		 * Only one data can be added at a time.
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject addData( CtlrDataRepository dataRepo, String fileAbsName ) throws Exception;

		/**
		 * Adds data in datarepository. Data type of input values are taken from schema. 
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject addData( CtlrDataRepository dataRepo, JSONArray dataArr ) throws Exception;

		/**
		 * Clean and add data to a datarepository table, during migration
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject addMigrationData( CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy ) throws Exception;
		
		/**
		 * Checks whether value of particular row and column of a table is as expected, during migration
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject validateMigrationData( CtlrDataRepository dataRepo, long creationTime ) throws Exception;
		
		/**
		 * Deletes data in datarepository.
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject deleteData( CtlrDataRepository dataRepo, String queryText ) throws Exception;
		
		/**
		 * Executes a query on datarepository to get the result for the corresponding JSON. If query type is "search", not "sql".
		 * @param queryObj Datarepository Name , Query type and Query Parameters
		 * @return result in the form of JSON
		 * @throws Exception 
		 */
		public abstract JSONObject executeQuery( JSONObject queryObj ) throws Exception;
		
		/**
		 * Executes a query on datarepository to get the result for the corresponding JSON. If query type is "search", not "sql".
		 * @param queryObj Datarepository Name , Query type and Query Parameters
		 * @return result in the form of JSON
		 * @throws Exception 
		 */
		public abstract JSONObject executeSearchQuery( JSONObject queryObj ) throws Exception;

		/**
		 * Executes a query on datarepository to get the result for the corresponding JSON.
		 * @param deParams Datarepository Name , Query type and Query Parameters
		 * @return
		 * @throws Exception
		 */
		public abstract HashMap<String, Object> executeSearchQuery( DEParams deParams ) throws Exception;
		
		/**
		 * Syncs the table details between xnode and xserver.
		 * @throws Exception
		 */
		public abstract JSONObject syncDR( JSONArray drList ) throws Exception;
		
		/**
		 * Updates the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject updateDR( JSONArray drList ) throws Exception;

		/**
		 * Syncs the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject syncDRSchema( JSONObject drSchemaList ) throws Exception;

		/**
		 * Syncs the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject syncDRBlocksMetaInfo( JSONObject drBlocksList ) throws Exception;
		
		/**
		 * Syncs the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject fetchDRBlocksMetaInfo( JSONArray drList, Long startDate, Long endDate,  int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain ) throws Exception;

		/**
		 * Additional property to sync count of blocks to be deleted & dont send blocks info.
		 * @throws Exception
		 */
		public abstract int fetchDRBlocksCount( JSONArray drList, Long startDate, Long endDate,  boolean isMain, String searchText ) throws Exception;
		
		/**
		 * Fetches count of blocks, blocks size, & total disk usage by main DR's 
		 * @param drList
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject fetchMainDRBlocksDiskSize( JSONArray drList ) throws Exception;
		
		/**
		 * Fetches count of blocks older than data deletion period, blocks size, & total disk usage by main DR's 
		 * @param drList
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject fetchMainDRBlocksDiskSizeOlderThan( JSONArray drList ) throws Exception;
		
		/**
		 * Fetches meta info of blocks that fall between fromTime and toTime and are due for
		 * deletion, filtered by searchText.
		 */
		public abstract JSONObject fetchToBeDeletedBlocksMetaInfo( JSONArray drList, long fromTime, long toTime, String searchText ) throws Exception;
				
		/**
		 * Initiates archiving old blocks
		 * @return
		 * @throws Exception
		 */
		public abstract boolean archiveOldBlocks( ) throws Exception;
		
		/**
		 * Loads archived blocks. If canLoad is false, the node refuses it for want of disk space
		 * @param fileName
		 * @return
		 * @throws Exception
		 */
		public abstract boolean loadArchiveBlocks( CtlrDataRepository dataRepo, String fileName, boolean canLoad, String availableSpace ) throws Exception;
		
		/**
		 * Unloads idle archived blocks
		 * @param fileName
		 * @return
		 * @throws Exception
		 */
		public abstract boolean unloadArchiveBlocks( CtlrDataRepository dataRepo, String fileName ) throws Exception;
		
		/**
		 * Updates archive location of all blocks
		 * @param locationList
		 * @return
		 * @throws Exception
		 */
		public abstract boolean updateArchiveLocation( JSONArray locationList, boolean clean, boolean isCurrentPathUpdate ) throws Exception;
		
		/**
		 * Fetches enabled & migration status or archive locations of all archive tables
		 * @param drList
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject fetchArchivePageInfo( JSONArray drList ) throws Exception;
		
		/**
		 * Updates archive scheduler time interval on all units
		 * @param hourOfTheDay
		 * @return
		 */
		public abstract boolean updateSchedulerInterval( int hourOfTheDay ) throws Exception;
		
		/**
		 * Paged fetch of meta info for blocks already deleted. from and range select the
		 * page, and sortColumn and sortOrder control the sorting.
		 */
		public abstract JSONObject fetchDeletedBlocksMetaInfo( JSONArray drList, Long startDate, Long endDate,  int from, int range, String sortColumn, String sortOrder, String searchText ) throws Exception;
		
		/**
		 * Adds a column of the given type and default value to every repository's block meta, the
		 * main meta when isMain, else the archive one.
		 */
		public abstract boolean addColumn( String columnName, String columnType, String defaultValue, boolean isMain ) throws Exception;
		
		/**
		 * Sets the column to the given value in every repository's block meta, the main meta when
		 * isMain, else the archive one.
		 */
		public abstract boolean updateColumn( String columnName, String value, boolean isMain ) throws Exception;
		
}
