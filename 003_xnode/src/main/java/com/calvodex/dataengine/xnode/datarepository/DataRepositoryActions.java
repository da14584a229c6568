/*
 * Declares the data-repository operations. Each takes a DataRepositoryActionRequest produced by
 * the matching static builder and answers with a JSONObject. An implementation can rely only on
 * the fields its builder filled; addData, for example, gets either a file path or bulk documents
 * but not both.
 */
package com.calvodex.dataengine.xnode.datarepository;

import org.json.JSONObject;

public interface DataRepositoryActions {

    JSONObject addData(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject addMigrationData(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject validateMigrationData(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject updateData(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject deleteData(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject syncBlocksMeta(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject fetchBlocksMeta(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject fetchBlocksCount(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    /**
     * The only operation with no request and no result, so it receives no caller parameters such
     * as a repository or block name.
     */
    void archiveOldBlocks() throws Exception;

    JSONObject loadArchiveBlocks(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject unloadArchiveBlocks(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    JSONObject fetchToDeleteBlocksMeta(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    public JSONObject fetchDeletedBlocksMeta(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    public JSONObject updateDRMetaInfo(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

    public JSONObject addDRMetaCol(DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception;

}
