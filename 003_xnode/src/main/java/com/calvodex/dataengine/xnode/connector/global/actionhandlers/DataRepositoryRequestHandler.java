/*
 * Routes data-repository actions that arrive over the transport layer to the operation each one
 * names, and wraps each result in a transport response. processRequest tests the action type
 * against a fixed list of "dr:/" prefixes and hands the whole request to one private handler. Most
 * handlers take the same three steps: log the request, build a DataRepositoryActionRequest with a
 * matching static factory, then run it. Work on one repository's contents goes through
 * drRequest.dataRepository(), while sync, fetch and archive work goes through static
 * DataRepositoryManager methods.
 */
package com.calvodex.dataengine.xnode.connector.global.actionhandlers;

import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryActionRequest;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchRequest;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Keeps no instance fields, so each handler's state lives only in the request it receives and in
 * the classes it calls.
 */
public class DataRepositoryRequestHandler extends TransportRequestHandler {

	/**
	 * Logs under the shared "NetTrace" name rather than this class's name, so its output follows
	 * whatever level and appenders that name is configured with.
	 */
	private static final Logger LOGGER = LogManager.getLogger("NetTrace");

	/**
	 * Checks run from top to bottom and the first matching prefix wins. Because startsWith is
	 * used, an action type with extra text after a listed prefix still reaches that handler.
	 * Before adding an action, check that no earlier prefix is a leading part of its name, or the
	 * earlier branch would take it. Exceptions from builders or handlers are not caught here and
	 * pass to the caller.
	 */
	@Override
	public TransportResponse processRequest(TransportRequest request) throws Exception {

		// Example: "dr:/dr_data_add" and "dr:/dr_data_add_v2" both go to processDataAddRequest,
		// while "dr:/dr_data_update" fails this test because it differs after "dr:/dr_data_".
		if(request.actionType().startsWith("dr:/dr_data_add")){
			return processDataAddRequest(request);
		}
		else if(request.actionType().startsWith("dr:/dr_migration_data_add")){
			return processMigrationDataAddRequest(request);
		}
		else if(request.actionType().startsWith("dr:/dr_migration_data_validate")){
			return processMigrationDataValidateRequest(request);
		}
		else if(request.actionType().startsWith("dr:/dr_data_update")){
			return processDataUpdateRequest(request);
		}
		else if(request.actionType().startsWith("dr:/dr_data_delete")){
			return processDataDeleteRequest(request);
		}
		else if(request.actionType().startsWith("dr:/dr_search")){
			return processSearchRequest(request);
		}
		else if(request.actionType().startsWith("dr:/dr_sync")){
			// "dr:/dr_sync" does not match "dr:/dr_schema_sync", because the two differ after
			// "dr:/dr_s". Schema sync therefore still reaches its own branch below.
			return processDRSync(request);
		}
		else if(request.actionType().startsWith("dr:/dr_update")){
			return processDRUpdate(request);
		}
		else if(request.actionType().startsWith("dr:/dr_main_blocks_disk_size_fetch")){
			return processDRMainBlocksDiskSizeFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_main_blocks_disk_size_older_than_fetch")){
			return processDRMainBlocksDiskSizeOlderThanFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_schema_sync")){
			return processDRSchemaSync(request);
		}
		else if(request.actionType().startsWith("dr:/dr_blocks_meta_sync")){
			return processDRBlocksMetaSync(request);
		}
		else if(request.actionType().startsWith("dr:/dr_blocks_meta_fetch")){
			return processDRBlocksMetaFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_blocks_count_fetch")){
			return processDRBlocksCountFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_archive_old_blocks")){
			return processDRArchiveOldBlocks(request);
		}
		else if(request.actionType().startsWith("dr:/dr_archive_blocks_load")){
			return processArchiveBlocksLoad(request);
		}
		else if(request.actionType().startsWith("dr:/dr_archive_blocks_unload")){
			return processArchiveBlocksUnload(request);
		}
		else if(request.actionType().startsWith("dr:/dr_archive_locations_sync")){
			return processDRArchiveLocationsSync(request);
		}
		else if(request.actionType().startsWith("dr:/dr_to_delete_blocks_meta_fetch")){
			return processDRToDeleteBlocksMetaFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_archive_page_info_fetch")){
			return processDRArchivePageInfoFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_archive_scheduler_sync")){
			return processDRArchiveSchedulerSync(request);
		}
		else if(request.actionType().startsWith("dr:/dr_deleted_blocks_meta_fetch")){
			return processDRDeletedBlocksMetaFetch(request);
		}
		else if(request.actionType().startsWith("dr:/dr_meta_info_update")){
			return processDRMetaInfoUpdate(request);
		}else if(request.actionType().startsWith("dr:/dr_meta_col_add")){
			return processDRMetaColAdd(request);
		}

		else
		{
			// Any action type that matches no prefix gets error code 1 with a fixed message and no
			// exception. This includes a type that does not start with "dr:/".
			return TransportResponse.buildErrorResponse(request, 1, "Requested DR Action not supported!");
		}

	}

	/**
	 * Meta-info updates and column adds go through DataRepositoryManager statics rather than a
	 * repository resolved from the request.
	 */
	private TransportResponse processDRMetaInfoUpdate(TransportRequest request) throws Exception {
		LOGGER.info("DR-META-INFO-UPDATE REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildMetaInfoUpdateRequest(request);
		JSONObject jcomputedResp = DataRepositoryManager.updateDRMetaInfo(drRequest);

		return TransportResponse.buildResponse(request, jcomputedResp);
	}
	private TransportResponse processDRMetaColAdd(TransportRequest request) throws Exception {
		LOGGER.info("DR-META-COL-ADD REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildMetaColAddRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.addDRMetaCol(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	/**
	 * Data add, update and delete follow one pattern. The builder resolves the target repository
	 * into drRequest, and that repository is then given drRequest back to do the work.
	 */
	private TransportResponse processDataAddRequest(TransportRequest request) throws Exception
	{
		// Only the repository name is logged, so the record payload does not appear in the trace
		// log, unlike in the handlers that log getRequest().
		LOGGER.info("DATA-ADD REQUEST received :: " + request.getString("dr_name"));
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDataAddRequest(request);
		JSONObject jComputedResp = drRequest.dataRepository().addData(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	/**
	 * Migration add and validate each use their own builder and repository method, separate from
	 * the ordinary data-add path.
	 */
	private TransportResponse processMigrationDataAddRequest(TransportRequest request) throws Exception
	{
		LOGGER.info("MIGRATION-DATA-ADD REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildMigrationDataAddRequest(request);
		JSONObject jComputedResp = drRequest.dataRepository().addMigrationData(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processMigrationDataValidateRequest(TransportRequest request) throws Exception
	{
		LOGGER.info("MIGRATION-DATA-VALIDATE REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildMigrationDataValidateRequest(request);
		JSONObject jComputedResp = drRequest.dataRepository().validateMigrationData(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDataUpdateRequest(TransportRequest request) throws Exception
	{
		LOGGER.info("DATA-UPDATE REQUEST received :: " + request.getString("dr_name"));
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDataUpdateRequest(request);
		JSONObject jComputedResp = drRequest.dataRepository().updateData(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDataDeleteRequest(TransportRequest request) throws Exception
	{
		LOGGER.info("DATA-DELETE REQUEST received :: " + request.getString("dr_name"));
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDataDeleteRequest(request);
		JSONObject jComputedResp = drRequest.dataRepository().deleteData(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	/**
	 * Returns SearchService's response directly instead of wrapping a JSONObject with
	 * buildResponse, so the shape of the response is decided inside the search service.
	 */
	private TransportResponse processSearchRequest(TransportRequest request) throws Exception {
		LOGGER.info("SEARCH REQUEST received :: " + request.getRequest());

		SearchRequest searchRequest = SearchRequest.build(request);

		// A new SearchService is created for every search; this handler keeps none.
		SearchService sService = new SearchService();
		return sService.executeSearch(searchRequest);
	}


	private TransportResponse processDRSync(TransportRequest request) throws Exception {
		LOGGER.info("DR SYNC REQUEST received");
		// Sync and update share this builder and differ only in the manager method they call, so a
		// change to the builder affects both actions.
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDRSyncOrUpdateRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.syncDataRepositories(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRUpdate(TransportRequest request) throws Exception {
		LOGGER.info("DR-UPDATE REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDRSyncOrUpdateRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.updateDataRepositories(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRMainBlocksDiskSizeFetch(TransportRequest request) throws Exception {
		LOGGER.info("DR-MAIN-DISK-SIZE_FETCH REQUEST received :: " + request.getRequest());
		// Both disk-size fetches parse the request with this same builder. Only the manager method
		// they call differs.
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDRDiskSizeFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchDRMainBlocksDiskSize(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRMainBlocksDiskSizeOlderThanFetch(TransportRequest request) throws Exception {
		LOGGER.info("DR-MAIN-DISK-SIZE-OLDER-THAN_FETCH REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDRDiskSizeFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchDRMainBlocksDiskSizeOlderThan(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	/**
	 * Logs without the request body, as the repository-sync and blocks-meta-sync handlers also do.
	 */
	private TransportResponse processDRSchemaSync(TransportRequest request) throws Exception {
		LOGGER.info("DR-SCHEMA-SYNC REQUEST received");
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDRSchemaSyncRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.syncDRSchemas(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRBlocksMetaSync(TransportRequest request) throws Exception {
		LOGGER.info("DR-BLOCKS-META-SYNC REQUEST received");
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildBlocksMetaSyncRequest(request);
		// The work is delegated to syncFrozenBlocksMeta, so this action covers whatever that
		// method syncs.
		JSONObject jComputedResp = DataRepositoryManager.syncFrozenBlocksMeta(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRBlocksMetaFetch(TransportRequest request) throws Exception {

		LOGGER.info("DR-BLOCKS-META-FETCH REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildBlocksMetaFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchBlocksMeta(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}
	private TransportResponse processDRBlocksCountFetch(TransportRequest request) throws Exception {
		LOGGER.info("DR-BLOCKS-COUNT-FETCH REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildBlocksCountFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchBlocksCount(drRequest);
		return TransportResponse.buildResponse(request, jComputedResp);
	}

	/**
	 * Reads nothing from the request beyond logging it. It builds no DataRepositoryActionRequest
	 * and passes nothing to the archiver.
	 */
	private TransportResponse processDRArchiveOldBlocks(TransportRequest request) throws Exception {

		LOGGER.info("DR-ARCHIVE-NOW received :: " + request.getRequest());

		// An archive run starts only when none is reported as running; otherwise this step is
		// skipped without notice.
		if(!DataRepositoryManager.isArchiveRunning())
			DataRepositoryManager.archiveOldBlocks();

		// The reply is error_code 0 both when an archive was started and when one was skipped, so
		// this response does not say which happened. An exception thrown by archiveOldBlocks still
		// passes to the caller.
		return TransportResponse.buildResponse(request, new JSONObject()
				.put("error_code",0));
	}

	/**
	 * Loading and unloading archive blocks act on the single repository resolved by their
	 * builders, in the same way as the data add, update and delete handlers.
	 */
	private TransportResponse processArchiveBlocksLoad(TransportRequest request) throws Exception {
		LOGGER.info("ARCHIVE-BLOCKS-LOAD REQUEST received :: " + request.getRequest());

		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildArchiveBlocksLoadRequest(request);
		JSONObject jComputedResp = drRequest.dataRepository().loadArchiveBlocks(drRequest);
		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processArchiveBlocksUnload(TransportRequest request) throws Exception {
		LOGGER.info("ARCHIVE-BLOCKS-UNLOAD REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildArchiveBlocksUnloadRequest(request);

		JSONObject jComputedResp = drRequest.dataRepository().unloadArchiveBlocks(drRequest);
		return TransportResponse.buildResponse(request, jComputedResp);
	}

	/**
	 * This handler and the to-delete meta, page-info, scheduler and deleted-meta handlers below
	 * all pair their own builder with a DataRepositoryManager static.
	 */
	private TransportResponse processDRArchiveLocationsSync(TransportRequest request) throws Exception {
		LOGGER.info("DR-ARCHIVE-LOCATIONS-SYNC REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildArchiveLocationsSyncRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.syncArchiveLocations(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRToDeleteBlocksMetaFetch(TransportRequest request) throws Exception {
		LOGGER.info("DR-ARCHIVE-TO-DELETE-BLOCKS-META-FETCH REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildToDeleteBlocksMetaFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchToDeleteBlocksMeta(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRArchivePageInfoFetch(TransportRequest request) throws Exception {
		LOGGER.info("DR-ARCHIVE-PAGE-INFO-FETCH-REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildArchivePageInfoFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchArchivePageInfo(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRArchiveSchedulerSync(TransportRequest request) throws Exception {
		LOGGER.info("ARCHIVE-SCHEDULER-SYNC REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDRArchiveSchedulerSyncRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.syncSchedulerInterval(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}

	private TransportResponse processDRDeletedBlocksMetaFetch(TransportRequest request) throws Exception {
		LOGGER.info("DR-DELETED-BLOCKS-META-FETCH-REQUEST received :: " + request.getRequest());
		DataRepositoryActionRequest drRequest = DataRepositoryActionRequest.buildDeletedBlocksMetaFetchRequest(request);
		JSONObject jComputedResp = DataRepositoryManager.fetchDeletedBlocksMeta(drRequest);

		return TransportResponse.buildResponse(request, jComputedResp);
	}
}
