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
		public abstract JSONObject addData( CtlrDataRepository aDr, String aDoc ) throws Exception;

		/**
		 * Adds data in datarepository. Data type of input values are taken from schema. 
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject addData( CtlrDataRepository aDr, JSONArray docAry ) throws Exception;

		/**
		 * Clean and add data to a datarepository table, during migration
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject addMigrationData( CtlrDataRepository aDr, JSONArray docAry, long aMigrationId, String aOldTableName, Character aListingMode ) throws Exception;
		
		/**
		 * Checks whether value of particular row and column of a table is as expected, during migration
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject validateMigrationData( CtlrDataRepository aDr, long aMigrationId ) throws Exception;
		
		/**
		 * Deletes data in datarepository.
		 * @return Status : {@value Success/Failure}
		 * @throws Exception 
		 */
		public abstract JSONObject deleteData( CtlrDataRepository aDr, String aDelCrit ) throws Exception;
		
		/**
		 * Executes a query on datarepository to get the result for the corresponding JSON. If query type is "search", not "sql".
		 * @param quesJson Datarepository Name , Query type and Query Parameters
		 * @return result in the form of JSON
		 * @throws Exception 
		 */
		public abstract JSONObject executeQuery( JSONObject quesJson ) throws Exception;
		
		/**
		 * Executes a query on datarepository to get the result for the corresponding JSON. If query type is "search", not "sql".
		 * @param quesJson Datarepository Name , Query type and Query Parameters
		 * @return result in the form of JSON
		 * @throws Exception 
		 */
		public abstract JSONObject executeSearchQuery( JSONObject quesJson ) throws Exception;

		/**
		 * Executes a query on datarepository to get the result for the corresponding JSON.
		 * @param quesParams Datarepository Name , Query type and Query Parameters
		 * @return
		 * @throws Exception
		 */
		public abstract HashMap<String, Object> executeSearchQuery( DEParams quesParams ) throws Exception;
		
		/**
		 * Syncs the table details between xnode and xserver.
		 * @throws Exception
		 */
		public abstract JSONObject syncDR( JSONArray RequestJArray ) throws Exception;
		
		/**
		 * Updates the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject updateDR( JSONArray RequestJArray ) throws Exception;

		/**
		 * Syncs the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject syncDRSchema( JSONObject RequestJArray ) throws Exception;

		/**
		 * Syncs the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject syncDRBlocksMetaInfo( JSONObject aRequestJs ) throws Exception;
		
		/**
		 * Syncs the table details between xnode and xserver 
		 * @throws Exception
		 */
		public abstract JSONObject fetchDRBlocksMetaInfo( JSONArray aRequestJArray, Long aStartTime, Long aEndTime,  int aStartIndex, int aCount, String aSearchField, String aOrder, String aRangeRestrict, boolean isScheduled ) throws Exception;

		/**
		 * Additional property to sync count of blocks to be deleted & dont send blocks info.
		 * @throws Exception
		 */
		public abstract int fetchDRBlocksCount( JSONArray aRequestJArray, Long aStartTime, Long aEndTime,  boolean toOverWrite, String aRangeRestrict ) throws Exception;
		
		/**
		 * Fetches count of blocks, blocks size, & total disk usage by main DR's 
		 * @param aRequestJArray
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject fetchMainDRBlocksDiskSize( JSONArray aRequestJArray ) throws Exception;
		
		/**
		 * Fetches count of blocks older than data deletion period, blocks size, & total disk usage by main DR's 
		 * @param aRequestJArray
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject fetchMainDRBlocksDiskSizeOlderThan( JSONArray aRequestJArray ) throws Exception;
		
		/**
		 * Fetches meta info of blocks that fall between fromTime and toTime and are due for
		 * deletion, limited by aRangeRestrict.
		 */
		public abstract JSONObject fetchToBeDeletedBlocksMetaInfo( JSONArray aRequestJArray, long fromTime, long toTime, String aRangeRestrict ) throws Exception;
				
		/**
		 * Initiates archiving old blocks
		 * @return
		 * @throws Exception
		 */
		public abstract boolean archiveOldBlocks( ) throws Exception;
		
		/**
		 * Loads archived blocks. If overwrite is true, already loaded blocks will be re-loaded
		 * @param tableName
		 * @return
		 * @throws Exception
		 */
		public abstract boolean loadArchiveBlocks( CtlrDataRepository dr, String tableName, boolean overwrite, String sIndex ) throws Exception;
		
		/**
		 * Unloads idle archived blocks
		 * @param tableName
		 * @return
		 * @throws Exception
		 */
		public abstract boolean unloadArchiveBlocks( CtlrDataRepository dr, String tableName ) throws Exception;
		
		/**
		 * Updates archive location of all blocks
		 * @param table_names
		 * @return
		 * @throws Exception
		 */
		public abstract boolean updateArchiveLocation( JSONArray table_names, boolean isArchiveConfigured, boolean isMigrateToUpdatedLocation ) throws Exception;
		
		/**
		 * Fetches enabled & migration status or archive locations of all archive tables
		 * @param table_names
		 * @return
		 * @throws Exception
		 */
		public abstract JSONObject fetchArchivePageInfo( JSONArray table_names ) throws Exception;
		
		/**
		 * Updates archive scheduler time interval on all units
		 * @param schInterval
		 * @return
		 */
		public abstract boolean updateSchedulerInterval( int schInterval ) throws Exception;
		
		/**
		 * Paged fetch of meta info for blocks already deleted. aStartIndex and aCount select the
		 * page, and aSearchField and aOrder control the sorting.
		 */
		public abstract JSONObject fetchDeletedBlocksMetaInfo( JSONArray aRequestJArray, Long aStartTime, Long aEndTime,  int aStartIndex, int aCount, String aSearchField, String aOrder, String aRangeRestrict ) throws Exception;
		
		/**
		 * Adds a column to the named table. indexColumn decides whether the new column is indexed.
		 */
		public abstract boolean addColumn( String tableName, String columnName, String columnFullType, boolean indexColumn ) throws Exception;
		
		/**
		 * Changes only the index flag of an existing column on the named table.
		 */
		public abstract boolean updateColumn( String tableName, String columnName, boolean indexColumn ) throws Exception;
		
}
