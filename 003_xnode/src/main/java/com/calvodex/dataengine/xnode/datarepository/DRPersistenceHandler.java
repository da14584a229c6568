/*
 * Keeps per-block metadata for one data repository in two database text tables, a main table and
 * an archive table, each backed by a tab-separated "<table>.meta" file on disk. Callers pass an
 * open Connection to every method; each insert, update, delete and schema change commits on that
 * connection before returning. Listing queries are built in a fixed order: the base SELECT, then
 * an optional time-overlap filter, then the free-text search clause from setSearchCriteria, then
 * archive-only state filters, and then optional sort and paging. Parameters are bound in that same
 * order. Rows come back as JSONObjects keyed by column name, through either the inline mapping in
 * the paged reader or the shared ResultSet mapper.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the owning repository and the two table names derived from it at
 * construction, so all methods on one instance address the same pair of tables.
 */
public class DRPersistenceHandler {

    private DataRepository dataRepository;
    /**
     * Table names are concatenated unquoted into every SQL statement in this class, so they must
     * already be valid identifiers; the constructor sees to that.
     */
    private String mainTableName;
    private String archiveTableName;
    /**
     * One logger, named "DataRepository", is shared by every instance through the static field.
     */
    private static final Logger LOGGER = LogManager.getLogger("DataRepository");

    /**
     * The repository name is read once here; the table names are not recomputed if the repository
     * later reports a different name.
     */
    protected DRPersistenceHandler(DataRepository dataRepository) {
        this.dataRepository = dataRepository;
        this.mainTableName = dataRepository.repositoryName() + "_main";
        this.archiveTableName = dataRepository.repositoryName() + "_archive";
        // Hyphens are not allowed in unquoted SQL identifiers, so each one becomes an underscore;
        // for example, repository "web-logs" gives tables "web_logs_main" and "web_logs_archive".
        // The pattern "-" has no regex metacharacters, so replaceAll acts as a literal replace.
        this.mainTableName = this.mainTableName.replaceAll("-", "_");
        this.archiveTableName = this.archiveTableName.replaceAll("-", "_");
    }

    /**
     * Counts the rows that the paged readFromMetaFile would return for the same time range and
     * search text, ignoring sort and paging, so callers can pair the two for total-plus-page
     * listings; archive counts leave out DELETED rows.
     */
    protected int getBlocksCount(Connection connection, MetaFileType metaFileType, long fromTime, long toTime, String searchText) throws Exception {
        int count = 0;
        JSONArray searchCriteriaValueList = new JSONArray();
        String query = "SELECT COUNT(*) AS COUNT FROM " + getTableName(metaFileType);
        boolean isTimeSet = false;
        // The time filter is skipped only when both bounds are -1 or both are 0; any other pair
        // applies it, e.g. fromTime=0 with toTime=500 still filters.
        if ((fromTime != -1 || toTime != -1) && (fromTime != 0 || toTime != 0)) {
            // Keeps every block whose range overlaps [fromTime, toTime]: a row is dropped only
            // when it lies wholly before fromTime or wholly after toTime. With fromTime=100 and
            // toTime=200, a block 50..80 is dropped, 150..300 is kept, and 250..400 is dropped.
            query = query + " WHERE ((NOT (range_from<? AND range_to<?)) AND (NOT (range_from>? AND range_to>?)))";
            isTimeSet = true;
        }
        if(searchText != null && !searchText.isEmpty()) {
            // Search is applied after the time clause so that its WHERE-or-AND choice sees that
            // clause, and so that its placeholders follow the four time placeholders in binding
            // order.
            JSONObject searchCriteria = setSearchCriteria(query, searchText);
            query = searchCriteria.optString("query");
            searchCriteriaValueList = searchCriteria.getJSONArray("searchCriteriaValueList");
        }
        if (metaFileType == MetaFileType.ARCHIVE) {
            // The DELETED exclusion is a literal with no placeholder, so appending it after the
            // search clause does not shift any parameter index.
            query += query.contains("WHERE") ? (" AND state != "+ "'DELETED'" +"") : (" WHERE state != "+ "'DELETED'" +"");
        }
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            // psArgCount walks the placeholders left to right; the blocks below must set values in
            // the same order the clauses were appended above.
            int psArgCount = 1;
            if (isTimeSet) {
                // The overlap clause uses fromTime twice and then toTime twice, matching its four
                // question marks.
                ps.setLong(psArgCount++, fromTime);
                ps.setLong(psArgCount++, fromTime);
                ps.setLong(psArgCount++, toTime);
                ps.setLong(psArgCount++, toTime);
            }
            if(searchCriteriaValueList.length() > 0) {
                for(int i = 0 ; i < searchCriteriaValueList.length() ; i++) {
                    // Each search value is bound as a LIKE pattern after single quotes are removed
                    // from it, so "%abc%" matches any value containing abc.
                    ps.setString(psArgCount++, searchCriteriaValueList.optString(i).replace("'", ""));
                }
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                // COUNT(*) yields a single row; the guard leaves count at 0 if the driver returns
                // none.
                if (resultSet.next()) {
                    count = resultSet.getInt("COUNT");
                }
            }
        }
        return count;
    }

    /**
     * Pages through one table with optional time overlap, search, sort and paging, and maps each
     * row inline rather than through the shared mapper: block_id is left out, is_merged is read as
     * a boolean, and cold_size is read directly for archive rows.
     */
    protected JSONArray readFromMetaFile(Connection connection, MetaFileType metaFileType, long fromTime, long toTime, int size, int offset, String sortField, String sortOrder, String searchText) throws Exception {
        JSONObject blockObj = null;
        JSONArray blockList = new JSONArray();
        JSONArray searchCriteriaValueList = new JSONArray();
        boolean isTimeSet = false, isSizeSet = false;
        // The clause order below (WHERE filters, then ORDER BY, then LIMIT/OFFSET) is what the SQL
        // grammar needs, and the binding code that follows relies on it.
        String query = "SELECT * FROM " + getTableName(metaFileType);
        if ((fromTime != -1 || toTime != -1) && (fromTime != 0 || toTime != 0)) {
            query = query + " WHERE ((NOT (range_from<? AND range_to<?)) AND (NOT (range_from>? AND range_to>?)))";
            isTimeSet = true;
        }
        if(searchText != null && !searchText.isEmpty()) {
            JSONObject searchCriteria = setSearchCriteria(query, searchText);
            query = searchCriteria.optString("query");
            searchCriteriaValueList = searchCriteria.getJSONArray("searchCriteriaValueList");
        }
        if (metaFileType == MetaFileType.ARCHIVE) {
            query += query.contains("WHERE") ? (" AND state != "+ "'DELETED'" +"") : (" WHERE state != "+ "'DELETED'" +"");
        }
        // Sort field and order are concatenated into the SQL, so they are used only after both
        // whitelist checks pass; a rejected or missing value just leaves the result in table
        // order.
        if (sortField != null && !sortField.isEmpty() && sortOrder != null && !sortOrder.isEmpty() && sortOrderCheck(sortOrder) && sortColumnCheck(sortField)) {
            query = query + " ORDER BY " + sortField + " " + sortOrder;
        }
        // A size of 0 turns paging off and offset is then ignored. Otherwise, for example, size=20
        // and offset=40 return rows 41 to 60 of the filtered and sorted result.
        if (size != 0) {
            query = query + " LIMIT ? OFFSET ?";
            isSizeSet = true;
        }
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            if (isTimeSet) {
                ps.setLong(psArgCount++, fromTime);
                ps.setLong(psArgCount++, fromTime);
                ps.setLong(psArgCount++, toTime);
                ps.setLong(psArgCount++, toTime);
            }
            if (searchCriteriaValueList.length() > 0) {
                for(int i = 0; i < searchCriteriaValueList.length(); i++) {
                    ps.setString(psArgCount++, searchCriteriaValueList.optString(i).replace("'", ""));
                }
            }
            // LIMIT and OFFSET are the last placeholders in the query, so they are bound after the
            // time and search values.
            if (isSizeSet) {
                ps.setInt(psArgCount++, size);
                ps.setInt(psArgCount++, offset);
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    blockObj = new JSONObject();
                    blockObj.put("version", resultSet.getInt("version"));
                    blockObj.put("block_name", resultSet.getString("block_name"));
                    blockObj.put("datarepository_name", resultSet.getString("datarepository_name"));
                    blockObj.put("creation_time", resultSet.getLong("creation_time"));
                    blockObj.put("state", resultSet.getString("state"));
                    blockObj.put("status", resultSet.getString("status"));
                    blockObj.put("range_from", resultSet.getLong("range_from"));
                    blockObj.put("range_to", resultSet.getLong("range_to"));
                    blockObj.put("doc_count", resultSet.getInt("doc_count"));
                    blockObj.put("zip_password", resultSet.getString("zip_password"));
                    blockObj.put("is_merged", resultSet.getBoolean("is_merged"));
                    blockObj.put("size", resultSet.getLong("size"));
                    if (MetaFileType.ARCHIVE == metaFileType) {
                        // For archive rows, raw_size reports the frozen and cold sizes together;
                        // for example, raw_size 300 with cold_size 700 is reported as 1000.
                        blockObj.put("raw_size", resultSet.getLong("cold_size") + resultSet.getLong("raw_size"));
                    } else {
                        blockObj.put("raw_size", resultSet.getLong("raw_size"));
                    }
                    blockList.put(blockObj);
                }
            }
        }

        return blockList;

    }


    /**
     * Looks up one block by exact name and returns null when no row matches or, in the archive,
     * when the only matches are DELETED. If several rows share the name, the first row returned by
     * the database is used.
     */
    protected JSONObject readFromMetaFile(Connection connection, MetaFileType metaFileType, String blockName) throws Exception {
        JSONObject blockObj = null;
        String query = "SELECT * FROM " + getTableName(metaFileType) + " WHERE " + "block_name" + "=?";
        // This query always has a WHERE, so the archive filter is always joined with AND here.
        if (metaFileType == MetaFileType.ARCHIVE) {
            query += query.contains("WHERE") ? (" AND state != " + "'DELETED'" + "") : (" WHERE state != " + "'DELETED'" + "");
        }
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            ps.setString(psArgCount++, blockName);
            try (ResultSet resultSet = ps.executeQuery()) {
                if (resultSet.next()) {
                    // The cursor has already been advanced by next(), as the shared mapper
                    // requires.
                    blockObj = readFromMetaFile(resultSet, metaFileType);
                }
            }
        }
        return blockObj;
    }

    /**
     * Reads the table's rows (the archive without DELETED ones) through the shared mapper; a null
     * offset or limit leaves out that clause, and no ORDER BY is applied.
     */
    protected JSONArray readFromMetaFile(Connection connection, MetaFileType metaFileType, Integer offset, Integer limit) throws Exception {
        JSONArray resArr = new JSONArray();
        String query = "SELECT * FROM " + getTableName(metaFileType);
        if (metaFileType == MetaFileType.ARCHIVE) {
            query += query.contains("WHERE") ? (" AND state != " + "'DELETED'" + "") : (" WHERE state != " + "'DELETED'" + "");
        }
        // OFFSET is appended before LIMIT, and the two values are bound below in that same order.
        query += offset == null ? "" : " OFFSET ?";
        query += limit == null ? "" : " LIMIT ?";

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            if (offset != null) {
                ps.setInt(psArgCount++, offset);
            }
            if (limit != null) {
                ps.setInt(psArgCount++, limit);
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    resArr.put(readFromMetaFile(resultSet, metaFileType));
                }
            }
        }
        return resArr;
    }

    /**
     * Maps the current row of an already-advanced cursor to JSON. Most readers in this class use
     * it (single-name, whole-table, retention, purge and deleted-block queries). Unlike the paged
     * reader, it includes block_id and reads is_merged as a string.
     */
    protected JSONObject readFromMetaFile(ResultSet resultSet, MetaFileType metaFileType) throws Exception {
        JSONObject blockObj = new JSONObject();
        blockObj.put("block_id", resultSet.getInt("block_id"));
        blockObj.put("block_name", resultSet.getString("block_name"));
        blockObj.put("version", resultSet.getInt("version"));
        blockObj.put("datarepository_name", resultSet.getString("datarepository_name"));
        blockObj.put("creation_time", resultSet.getLong("creation_time"));
        blockObj.put("state", resultSet.getString("state"));
        blockObj.put("status", resultSet.getString("status"));
        blockObj.put("range_from", resultSet.getLong("range_from"));
        blockObj.put("range_to", resultSet.getLong("range_to"));
        blockObj.put("doc_count", resultSet.getInt("doc_count"));
        blockObj.put("zip_password", resultSet.getString("zip_password"));
        blockObj.put("is_merged", resultSet.getString("is_merged"));
        blockObj.put("size", resultSet.getLong("size"));
        if (MetaFileType.ARCHIVE == metaFileType) {
            long coldSize = 0;
            // Archive tables made before cold_size was added lack that column, and getLong then
            // throws SQLException. coldSize stays 0 in that case, so raw_size is reported alone
            // and cold_size as 0; addColumn can add the column later.
            try{
                coldSize = resultSet.getLong("cold_size");
            }
            catch (SQLException e){
                LOGGER.info("Cold size column yet to be updated in DB");
            }
            blockObj.put("raw_size",  coldSize + resultSet.getLong("raw_size"));
            blockObj.put("cold_size",  coldSize);
        }
        else{
            blockObj.put("raw_size", resultSet.getLong("raw_size"));
        }
        return blockObj;
    }

    /**
     * Inserts one block and commits at once. block_id is left for the identity column to assign,
     * and datarepository_name comes from this handler's repository rather than from the block.
     */
    protected void addToMetaFile(Connection connection, DRBlock block, MetaFileType metaFileType) throws Exception {
        // Main rows list 13 columns; archive rows add cold_size just before raw_size. The
        // placeholder string below must keep the same count (13 or 14), and the bindings follow
        // the column order.
        String query = "INSERT INTO " + getTableName(metaFileType) + "("
                + "block_name" + ","
                + "version" + ","
                + "datarepository_name" + ","
                + "creation_time" + ","
                + "state" + ","
                + "status" + ","
                + "range_from" + ","
                + "range_to" + ","
                + "doc_count" + ","
                + "zip_password" + ","
                + "is_merged" + ","
                + "size"
                + (metaFileType == MetaFileType.ARCHIVE ? ",cold_size," : ",")
                + "raw_size" + ") VALUES "
                + "(?,?,?,?,?,?,?,?,?,?,?,?,"
                + (metaFileType == MetaFileType.ARCHIVE ? "?," : "")
                + "?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            // Concatenating with "" stores the string form of the value, while a null value is
            // stored as SQL NULL.
            ps.setString(psArgCount++, block.blockName() == null ? null : "" + block.blockName() + "");
            ps.setInt(psArgCount++, block.version());
            ps.setString(psArgCount++, dataRepository.repositoryName() == null ? null : "" + dataRepository.repositoryName() + "");
            ps.setLong(psArgCount++, block.creationTime());
            // The state column is filled from the block's current state action.
            ps.setString(psArgCount++, block.currentBlockStateAction() == null ? null : "" + block.currentBlockStateAction() + "");
            ps.setString(psArgCount++, block.status() == null ? null : "" + block.status() + "");
            ps.setLong(psArgCount++, block.rangeFrom());
            ps.setLong(psArgCount++, block.rangeTo());
            ps.setInt(psArgCount++, block.docCount());
            ps.setString(psArgCount++, block.encryptedZipPassword() == null ? null : "" + block.encryptedZipPassword() + "");
            ps.setBoolean(psArgCount++, block.isMerged());
            ps.setLong(psArgCount++, block.size());
            if (metaFileType == MetaFileType.ARCHIVE) {
                ps.setLong(psArgCount++, block.coldSize());
            }
            // raw_size is always the last placeholder, whether or not the archive-only cold_size
            // comes before it.
            ps.setLong(psArgCount++, block.rawSize());
            ps.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Inserts a list of block JSON objects, such as those produced by the readers, with one commit
     * after every row is written. If a row fails, the exception leaves the method before that
     * commit, so earlier rows of the batch are not committed by this call.
     */
    protected void addToMetaFile(Connection connection, JSONArray blockList, MetaFileType metaFileType) throws Exception {
        String queryPrefix = "INSERT INTO " + getTableName(metaFileType) + "("
                + "block_name" + ","
                + "version" + ","
                + "datarepository_name" + ","
                + "creation_time" + ","
                + "state" + ","
                + "status" + ","
                + "range_from" + ","
                + "range_to" + ","
                + "doc_count" + ","
                + "zip_password" + ","
                + "is_merged" + ","
                + "size"
                + (MetaFileType.ARCHIVE == metaFileType ? ",cold_size," : ",")
                + "raw_size" + ") VALUES (";
        int listSize = blockList.length();
        for (int i = 0; i < listSize; i++) {
            JSONObject block = blockList.getJSONObject(i);
            // Each row gets its own prepared statement built from the same text, using the same 13
            // or 14 placeholders as the single-block insert.
            String query = queryPrefix + "?,?,?,?,?,?,?,?,?,?,?,?," + (metaFileType == MetaFileType.ARCHIVE ? "?," : "") + "?)";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                int psArgCount = 1;
                // block_name, state, status, range_from and range_to are required: getString and
                // getLong throw JSONException when a key is missing, which stops the batch.
                ps.setString(psArgCount++, block.getString("block_name") == null ? null : "" + block.getString("block_name") + "");
                // Optional keys fall back to defaults: version 10, this repository's name, and 0
                // or false for the numeric and boolean fields. block_id is not copied, so the
                // identity column assigns new ids.
                ps.setInt(psArgCount++, block.optInt("version", 10));
                ps.setString(psArgCount++, block.optString("datarepository_name", dataRepository.repositoryName()));
                ps.setLong(psArgCount++, block.optLong("creation_time", 0));
                ps.setString(psArgCount++, block.getString("state") == null ? null : "" + block.getString("state") + "");
                ps.setString(psArgCount++, block.getString("status") == null ? null : "" + block.getString("status") + "");
                ps.setLong(psArgCount++, block.getLong("range_from"));
                ps.setLong(psArgCount++, block.getLong("range_to"));
                // doc_count is bound as a long into an INTEGER column.
                ps.setLong(psArgCount++, block.optLong("doc_count", 0));
                // optString with a null default returns null when the key is absent, so a missing
                // zip_password is stored as SQL NULL.
                ps.setString(psArgCount++, block.optString("zip_password", null) == null ? null : "" + block.optString("zip_password") + "");
                ps.setBoolean(psArgCount++, block.optBoolean("is_merged", false));
                ps.setLong(psArgCount++, block.optLong("size", 0));
                if (metaFileType == MetaFileType.ARCHIVE) {
                    ps.setLong(psArgCount++, block.optLong("cold_size", 0));
                }
                ps.setLong(psArgCount++, block.optLong("raw_size", 0));
                ps.executeUpdate();
            }
        }
        connection.commit();
    }

    /**
     * Overwrites the metadata of every row whose block_name matches; block_name and
     * datarepository_name are never changed. A name with no matching row updates nothing and
     * raises no error, and the method commits either way.
     */
    protected void updateToMetaFile(Connection connection, DRBlock block, MetaFileType metaFileType) throws Exception {
        // block_name is the final placeholder for the WHERE clause, after raw_size and the
        // archive-only cold_size.
        String query = "UPDATE " + getTableName(metaFileType) + " SET "
                + "version" + "=?,"
                + "creation_time" + "=?,"
                + "state" + "=?,"
                + "status" + "=?,"
                + "range_from" + "=?,"
                + "range_to" + "=?,"
                + "doc_count" + "=?,"
                + "zip_password" + "=?,"
                + "is_merged" + "=?,"
                + "size" + "=?,"
                + (MetaFileType.ARCHIVE == metaFileType ? "cold_size=?," : "")
                + "raw_size" + "=? WHERE "
                + "block_name" + "=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            ps.setInt(psArgCount++, block.version());
            ps.setLong(psArgCount++, block.creationTime());
            ps.setString(psArgCount++, block.currentBlockStateAction() == null ? null : "" + block.currentBlockStateAction() + "");
            ps.setString(psArgCount++, block.status() == null ? null : "" + block.status() + "");
            ps.setLong(psArgCount++, block.rangeFrom());
            ps.setLong(psArgCount++, block.rangeTo());
            ps.setInt(psArgCount++, block.docCount());
            ps.setString(psArgCount++, block.encryptedZipPassword() == null ? null : "" + block.encryptedZipPassword() + "");
            ps.setBoolean(psArgCount++, block.isMerged());
            ps.setLong(psArgCount++, block.size());
            if (MetaFileType.ARCHIVE == metaFileType) {
                ps.setLong(psArgCount++, block.coldSize());
            }
            ps.setLong(psArgCount++, block.rawSize());
            ps.setString(psArgCount++, block.blockName());
            ps.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Removes every row with that block name, whatever its state, so in the archive it also
     * removes rows already marked DELETED; it then commits.
     */
    protected void deleteFromMetaFile(Connection connection, String blockName, MetaFileType metaFileType) throws Exception {
        String query = "DELETE FROM " + getTableName(metaFileType) + " WHERE " + "block_name" + "=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            ps.setString(psArgCount++, blockName);
            ps.executeUpdate();
            connection.commit();
        }
    }

    protected void deleteFromMetaFile(Connection connection, DRBlock block, MetaFileType metaFileType) throws Exception {
        deleteFromMetaFile(connection, block.blockName(), metaFileType);
    }

    /**
     * A null type throws NullPointerException from the switch; any constant other than MAIN and
     * ARCHIVE yields a single space as the table name.
     */
    private String getTableName(MetaFileType fileType) {
        switch (fileType) {
            case MAIN:
                return mainTableName;
            case ARCHIVE:
                return archiveTableName;
            default:
                return " ";
        }
    }

    /**
     * Scans every table visible through the connection metadata across all catalogs and schemas
     * and stops at the first name match. The match ignores case because unquoted identifiers such
     * as web_logs_main are stored upper-cased by SQL-standard databases.
     */
    protected boolean checkIfMetaFileExists(Connection connection, MetaFileType metaType) throws Exception {
        boolean tableExists = false;
        String tableName = getTableName(metaType);
        try (ResultSet rs = connection.getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                String tName = rs.getString("TABLE_NAME");
                if (tName != null && tName.equalsIgnoreCase(tableName)) {
                    tableExists = true;
                    break;
                }
            }
        }
        return tableExists;
    }

    /**
     * Creates the text table in three ordered steps: the CREATE, then attaching the "<table>.meta"
     * source file, then writing its header line. The source can only be set on an existing table,
     * and the header only once a source is attached; the single commit comes at the end.
     */
    protected void createMetaFile(Connection connection, MetaFileType metaFileType) throws Exception {
        String fieldSeparator = "\t";
        // The source setting is itself a double-quoted SQL string, so the tab separator is written
        // there as backslash-t, while the header uses a real tab character.
        String fieldSeparatorWithEscape = "\\t";
        String tableName = getTableName(metaFileType);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("CREATE TEXT TABLE " + tableName + "(");
        // Inserts never supply block_id; ids start at 1 and grow by 1 per row.
        strBuilder.append("block_id INTEGER NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),");
        strBuilder.append("block_name VARCHAR(100) NOT NULL,");
        strBuilder.append("version INTEGER,");
        strBuilder.append("datarepository_name VARCHAR(100) NOT NULL,");
        strBuilder.append("creation_time BIGINT,");
        strBuilder.append("state VARCHAR(50),");
        strBuilder.append("status VARCHAR(250),");
        strBuilder.append("range_from BIGINT,");
        strBuilder.append("range_to BIGINT,");
        strBuilder.append("doc_count INTEGER,");
        strBuilder.append("zip_password VARCHAR(100),");
        strBuilder.append("is_merged BOOLEAN,");
        strBuilder.append("size BIGINT,");
        strBuilder.append("raw_size BIGINT");
        // cold_size is the last column of the archive table. Inserts and updates name their
        // columns, so they can list cold_size before raw_size without regard to its position.
        if (metaFileType == MetaFileType.ARCHIVE) {
            strBuilder.append(",cold_size BIGINT)");
        } else {
            strBuilder.append(")");
        }


        // The header is one double-quoted string holding the column names in table order, each
        // followed by a tab; for the main table it runs from block_id to raw_size, and archive
        // tables add cold_size.
        StringBuilder header = new StringBuilder();
        header.append("\"block_id" + fieldSeparator);
        header.append("block_name" + fieldSeparator);
        header.append("version" + fieldSeparator);
        header.append("datarepository_name" + fieldSeparator);
        header.append("creation_time" + fieldSeparator);
        header.append("state" + fieldSeparator);
        header.append("status" + fieldSeparator);
        header.append("range_from" + fieldSeparator);
        header.append("range_to" + fieldSeparator);
        header.append("doc_count" + fieldSeparator);
        header.append("zip_password" + fieldSeparator);
        header.append("is_merged" + fieldSeparator);
        header.append("size" + fieldSeparator);
        header.append("raw_size" + fieldSeparator);
        if (metaFileType == MetaFileType.ARCHIVE) {
            header.append("cold_size" + fieldSeparator + "\"");
        } else {
            header.append("\"");
        }
        try (PreparedStatement ps = connection.prepareStatement(strBuilder.toString())) {
            ps.execute();
        }
        // The source is "<table>.meta" in UTF-8 with tab-separated fields; ignore_first=true skips
        // the header line when the file is read back as rows.
        String query = "SET TABLE " + tableName + " SOURCE \"" + tableName + ".meta;encoding=UTF-8;cache_rows=1;cache_size=1;ignore_first=true;fs=" + fieldSeparatorWithEscape + "\"";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
        }
        query = "SET TABLE " + tableName + " SOURCE HEADER " + header.toString();
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            connection.commit();
        }
    }

    /**
     * Detaches the table from its file and commits, then drops the table. deleteMetaFile
     * separately removes the .meta file from disk.
     */
    protected void dropMetaFile(Connection connection, MetaFileType metaFileType) throws Exception {
        String tableName = getTableName(metaFileType);
        String query = "SET TABLE " + tableName + " SOURCE OFF";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            connection.commit();
        }
        query = "DROP TABLE " + tableName;
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            connection.commit();
        }
    }

    /**
     * Keeps only the lowest block_id for each archive block_name. For example, rows (3, b1), (7,
     * b1) and (9, b2) lose id 7 and keep ids 3 and 9.
     */
    protected void removeDuplicateArchiveEntries(Connection connection) throws Exception {
        String query = "DELETE FROM " + this.archiveTableName + " WHERE " + "block_id" + " NOT IN (SELECT MIN(" + "block_id" + ") FROM " + this.archiveTableName + " GROUP BY (" + "block_name" + "))";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Works on the filesystem only, with no connection, at
     * "<XNODE_DB_DIR>/<XNODE_DB_STORE_DBNAME>/<table>.meta". A missing file is a no-op, and a
     * failed delete is logged instead of thrown.
     */
    protected void deleteMetaFile(MetaFileType metaFileType) throws Exception {
        String tableName = getTableName(metaFileType);
        File srcFile = new File(Environment.XNODE_DB_DIR.value() + File.separator + Environment.XNODE_DB_STORE_DBNAME.value() + File.separator + tableName + ".meta");
        if (srcFile.exists()) {
            if (FileUtils.deleteQuietly(srcFile)) {
                LOGGER.info("MetaFile '" + srcFile.getName() + "' has been deleted!");
            } else {
                LOGGER.info("Unable to delete MetaFile '" + srcFile.getName() + "'!");
            }
        }

    }

    /**
     * Selects FROZEN or COLD blocks whose range_to is older than the retention period. In stage 1
     * only VERSION_DE_S1 blocks match; otherwise blocks with either VERSION_DE_V1 or
     * VERSION_LEGACY_V1 match. Rows are mapped through the shared mapper.
     */
    public JSONArray getBlocksToMarkForDelete(Connection connection, int retentionDays, MetaFileType metaFileType, boolean isStage1) throws Exception {
        JSONObject blockObj = null;
        JSONArray blockList = new JSONArray();
        // range_to is compared in epoch seconds, so the cutoff is now minus retentionDays,
        // converted to seconds; retentionDays=30 gives the epoch second 30 days ago.
        long retentionThreshInSecs = DateTime.now().minusDays(retentionDays).getMillis() / 1000;
        // The version test is held in parentheses so that the OR added outside stage 1 stays
        // inside them, and the range_to and state conditions apply to both versions.
        String query = "SELECT * FROM " + getTableName(metaFileType) + " WHERE (" + "version" + "=? ";
        if (!isStage1) {
            query = query + " OR version=? ";
        }
        query = query + ") AND range_to <? AND state IN ('FROZEN', 'COLD')";

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            if (isStage1) {
                // The bindings follow the placeholders: one or two version values, then the
                // seconds threshold.
                ps.setLong(psArgCount++, DRBlock.VERSION_DE_S1);
            } else {
                ps.setLong(psArgCount++, DRBlock.VERSION_DE_V1);
                ps.setLong(psArgCount++, DRBlock.VERSION_LEGACY_V1);
            }
            ps.setLong(psArgCount++, retentionThreshInSecs);

            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    blockObj = readFromMetaFile(resultSet, metaFileType);
                    blockList.put(blockObj);
                }
            }
        }
        return blockList;
    }

    /**
     * Finds archive rows already marked DELETED, with the main or frozen mark-for-deletion status,
     * whose creation_time is older than graceDays. The query always reads the archive table, and
     * isMain only selects the status value.
     */
    public JSONArray getBlocksToPurge(Connection connection, int graceDays, boolean isMain) throws Exception {
        JSONObject blockObj = null;
        JSONArray blockList = new JSONArray();
        // creation_time is in milliseconds, as getToBeDeletedBlocks also treats it, so this
        // threshold stays in millis; graceDays=7 gives the epoch millisecond seven days ago.
        long graceThreshMillis = DateTime.now().minusDays(graceDays).getMillis();
        String statusCrit = (isMain ? "MAIN_MARK_FOR_DELETION" : "FROZEN_MARK_FOR_DELETION");
        String query = "SELECT * FROM " + this.archiveTableName + " WHERE (" + "status" + "=? AND " + "state" + " = " + "'DELETED'" + ") AND " + "creation_time" + " <?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            ps.setString(psArgCount++, statusCrit);
            ps.setLong(psArgCount++, graceThreshMillis);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    blockObj = readFromMetaFile(resultSet, MetaFileType.ARCHIVE);
                    blockList.put(blockObj);
                }
            }
        }
        return blockList;
    }

    /**
     * Lists blocks whose computed deletion time, in epoch seconds, falls within [startTime,
     * endTime]. SQL does a coarse pre-filter on range_to and state, and the exact schedule is
     * worked out per row in Java. Archive rows report raw_size as "size", and main rows report
     * size.
     */
    public JSONArray getToBeDeletedBlocks(Connection connection, long startTime, long endTime, long retentionSecs, long defrostRetentionSecs, MetaFileType metaFileType, String searchText) throws Exception {

        JSONObject blockObj = null;
        JSONArray blockList = new JSONArray();
        JSONArray searchCriteriaValueList = new JSONArray();
        // This is the SQL pre-filter: any block whose deletion time (range_to plus retentionSecs)
        // is at or before endTime must have range_to at or below endTime minus retentionSecs.
        long retentionThreshInSecs = endTime - retentionSecs;
        // creation_time is stored in milliseconds, so the seconds cutoff is scaled by 1000;
        // endTime=100000 with defrostRetentionSecs=3600 gives 96400000.
        long defrostThreshInMillis = (endTime - defrostRetentionSecs) * 1000;
        String tableName = getTableName(metaFileType);
        String query = "SELECT * FROM " + tableName + " WHERE " + "range_to" + " <=? ";
        if (metaFileType == MetaFileType.ARCHIVE) {
            // The archive pre-filter takes FROZEN blocks, plus DEFROST blocks created at or before
            // the defrost cutoff; the main table takes every block that is not HOT.
            query = query + " AND ((state = 'FROZEN') OR (state = 'DEFROST' AND creation_time <=? ))";
        } else {
            query = query + "AND state != 'HOT'";
        }
        if(searchText != null && !searchText.isEmpty()) {
            // Search is appended last, so its placeholders follow the one or two fixed ones bound
            // just below.
            JSONObject searchCriteria = setSearchCriteria(query, searchText);
            query = searchCriteria.optString("query");
            searchCriteriaValueList = searchCriteria.getJSONArray("searchCriteriaValueList");
        }
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            ps.setLong(psArgCount++, retentionThreshInSecs);
            if (metaFileType == MetaFileType.ARCHIVE) {
                ps.setLong(psArgCount++, defrostThreshInMillis);
            }
            if(searchCriteriaValueList.length() > 0) {
                for(int i = 0 ; i < searchCriteriaValueList.length() ; i++) {
                    ps.setString(psArgCount++, searchCriteriaValueList.optString(i).replace("'", ""));
                }
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    // Deletion time is range_to plus the retention period. For example, with
                    // range_to=1000 and retentionSecs=500, the deletion time is 1500.
                    long scheduledDelTime = resultSet.getLong("range_to") + retentionSecs;
                    String blockState = resultSet.getString("state");
                    // Unload time is creation_time converted to seconds plus the defrost
                    // retention; for example, 1000000 ms with 7200 seconds gives 8200.
                    long scheduledUnloadTime = resultSet.getLong("creation_time") / 1000 + defrostRetentionSecs;
                    // A deletion time before the window that is already past is pulled forward to
                    // startTime, so overdue blocks still show up. With startTime=2000, a scheduled
                    // time of 1500 and a current time of 3000, it becomes 2000 and is reported.
                    if ((scheduledDelTime < startTime) && (System.currentTimeMillis() / 1000 > scheduledDelTime)) {
                        scheduledDelTime = startTime;
                    }
                    // A DEFROST archive block is never reported as deleted before its unload time,
                    // which is its creation time in seconds plus defrostRetentionSecs. Deletion is pushed
                    // one day (86400 seconds) past that point. For example, an unload at 5000
                    // gives a deletion time of 91400.
                    if (metaFileType == MetaFileType.ARCHIVE && blockState.equalsIgnoreCase("DEFROST") && scheduledDelTime <= scheduledUnloadTime) {
                        scheduledDelTime = scheduledUnloadTime + 86400;
                    }
                    // Both ends of the window are inclusive; rows outside it are read but not
                    // returned.
                    if (scheduledDelTime >= startTime && scheduledDelTime <= endTime) {
                        blockObj = new JSONObject();
                        blockObj.put("block_name", resultSet.getString("block_name"));
                        blockObj.put("creation_time", resultSet.getLong("creation_time"));
                        blockObj.put("range_from", resultSet.getLong("range_from"));
                        blockObj.put("range_to", resultSet.getLong("range_to"));
                        if (MetaFileType.ARCHIVE == metaFileType) {
                            blockObj.put("size", resultSet.getLong("raw_size"));
                        } else {
                            blockObj.put("size", resultSet.getLong("size"));
                        }
                        // deleted_time carries the adjusted schedule in seconds, not the raw
                        // range_to.
                        blockObj.put("deleted_time", scheduledDelTime);
                        blockList.put(blockObj);
                    }
                }
            }
        }
        return blockList;
    }

    /**
     * Sums cold_size over rows that are not DELETED. SUM over no rows is NULL, which getLong reads
     * as 0.
     */
    public long readColdBlocksSizeFromMetaFile(Connection connection, MetaFileType metaFileType) throws Exception {
        long size = 0;
        String query = "SELECT SUM(" + "cold_size" + ") AS " + "cold_size" + " FROM " + getTableName(metaFileType) + " WHERE " + "state" + " != " + "'DELETED'";
        try {
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                try (ResultSet resultSet = ps.executeQuery()) {
                    if (resultSet.next()) {
                        size = resultSet.getLong("cold_size");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is absorbed and 0 is returned. Only failures whose message names the
            // upper-cased column, as on tables without cold_size, are logged.
            if (e.getMessage().contains("COLD_SIZE")) {
                LOGGER.info("Cold size column yet to be updated in DB");
            }
        }
        return size;
    }

    /**
     * Sums raw_size over rows that are not DELETED, returning 0 when nothing matches. Unlike the
     * cold-size reader, query failures are logged with the statement and table name and then
     * rethrown.
     */
    public long readFrozenBlocksSizeFromMetaFile(Connection connection, MetaFileType metaFileType) throws Exception {
        long size = 0;
        String query = "SELECT SUM(" + "raw_size" + ") AS " + "raw_size" + " FROM " + getTableName(metaFileType) + " WHERE " + "state" + " != " + "'DELETED'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            try {
                try (ResultSet resultSet = ps.executeQuery()) {
                    if (resultSet.next()) {
                        size = resultSet.getLong("raw_size");
                    }
                }
            } catch (NullPointerException | SQLException ex) {
                LOGGER.info("DEBUG :: " + ps);
                LOGGER.info("DEBUG :: " + getTableName(metaFileType));
                throw ex;
            }
        }
        return size;
    }

    /**
     * Sums size over the whole table, narrowed only by the optional search; there is no time
     * filter and no DELETED exclusion, so archive totals include deleted rows.
     */
    public long readLiveBlocksSizeFromMetaFile(Connection connection, MetaFileType metaFileType, String searchText) throws Exception {
        JSONArray searchCriteriaValueList = new JSONArray();
        long size = 0;
        String query = "SELECT SUM(size) AS size FROM " + getTableName(metaFileType);
        if(searchText != null && !searchText.isEmpty()) {
            JSONObject searchCriteria = setSearchCriteria(query, searchText);
            query = searchCriteria.optString("query");
            searchCriteriaValueList = searchCriteria.getJSONArray("searchCriteriaValueList");
        }
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            if(searchCriteriaValueList.length() > 0) {
                for(int i = 0 ; i < searchCriteriaValueList.length() ; i++) {
                    ps.setString(psArgCount++, searchCriteriaValueList.optString(i).replace("'", ""));
                }
            }       
            try (ResultSet resultSet = ps.executeQuery()) {
                if (resultSet.next()) {
                    size = resultSet.getLong("size");
                }
            }
        }
        return size;
    }

    /**
     * Pages through archive rows whose state is DELETED, using the same overlap filter, search,
     * sort whitelist and paging as the paged reader, but mapping rows through the shared mapper.
     */
    protected JSONArray getDeletedBlocks(Connection connection, long fromTime, long toTime, int size, int offset, String sortField, String sortOrder, String searchText) throws Exception {
        JSONObject blockObj = null;
        JSONArray blockList = new JSONArray();
        JSONArray searchCriteriaValueList = new JSONArray();
        boolean isTimeSet = false, isSizeSet = false;
        String query = "SELECT * FROM " + getTableName(MetaFileType.ARCHIVE);
        if ((fromTime != -1 || toTime != -1) && (fromTime != 0 || toTime != 0)) {
            query = query + " WHERE ((NOT (range_from<? AND range_to<?)) AND (NOT (range_from>? AND range_to>?)))";
            isTimeSet = true;
        }
        // The DELETED test is a literal and sits before the search clause, so the search sees a
        // WHERE and joins with AND.
        query += query.contains("WHERE") ? (" AND " + "state" + "=" + "'" + "DELETED" + "'") : (" WHERE " + "state" + "=" + "'" + "DELETED" + "'");
        if(searchText != null && !searchText.isEmpty()) {
            JSONObject searchCriteria = setSearchCriteria(query, searchText);
            query = searchCriteria.optString("query");
            searchCriteriaValueList = searchCriteria.getJSONArray("searchCriteriaValueList");
        }
        if (sortField != null && !sortField.isEmpty() && sortOrder != null && !sortOrder.isEmpty() && sortOrderCheck(sortOrder) && sortColumnCheck(sortField)) {
            query = query + " ORDER BY " + sortField + " " + sortOrder;
        }
        if (size != 0) {
            query = query + " LIMIT ? OFFSET ?";
            isSizeSet = true;
        }
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int psArgCount = 1;
            if (isTimeSet) {
                ps.setLong(psArgCount++, fromTime);
                ps.setLong(psArgCount++, fromTime);
                ps.setLong(psArgCount++, toTime);
                ps.setLong(psArgCount++, toTime);
            }
            if(searchCriteriaValueList.length() > 0) {
                for(int i = 0 ; i < searchCriteriaValueList.length() ; i++) {
                    ps.setString(psArgCount++, searchCriteriaValueList.optString(i).replace("'", ""));
                }
            }        
            if (isSizeSet) {
                ps.setInt(psArgCount++, size);
                ps.setInt(psArgCount++, offset);
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    blockObj = readFromMetaFile(resultSet, MetaFileType.ARCHIVE);
                    blockList.put(blockObj);
                }
            }
        }
        return blockList;
    }

    /**
     * Checks whether the sort order is acceptable or not.
     **/
    private boolean sortOrderCheck(String sortOrder) {
        // Accepts ASC or DESC in any letter case; anything else is logged and rejected.
        if (!(sortOrder.equalsIgnoreCase("ASC") || sortOrder.equalsIgnoreCase("DESC"))) {
            LOGGER.info("Sort Order Check failed!");
            return false;
        }
        return true;
    }

    /**
     * Checks whether the sort column is acceptable or not.
     **/
    private boolean sortColumnCheck(String sortColumn) {
        // Only these six columns can be sorted on; the match ignores case, and a rejected column
        // means the caller leaves out ORDER BY.
        String[] columns = new String[]{"range_from", "range_to", "block_name", "size", "raw_size", "state"};
        for (int i = 0; i < columns.length; i++) {
            if (sortColumn.equalsIgnoreCase(columns[i])) {
                return true;
            }
        }
        LOGGER.info("Sort Column Check failed!");
        return false;
    }

    /**
     * Takes the text before the separator as the column name and appends "<column> like ?" to the
     * query. For example, "block_name like %abc%" adds "block_name like ?". A column that is not
     * whitelisted throws IllegalArgumentException, which reaches the caller of the listing method.
     */
    private String setSearchText(String query, String searchText, String splitBy){
        // The separators used here contain no regex metacharacters, so split acts on the literal
        // text, and index 0 always exists.
        String[] searchArr = searchText.split(splitBy);
        String column = searchArr[0].trim();
        if (!searchColumnCheck(column)) {
            LOGGER.info("Search Column Check failed!");
            throw new IllegalArgumentException("Unsupported search column: " + column);
        }
        query= query + column + " like ?";
        return query;
    }

    /**
     * Checks whether the search column is one of the meta table columns.
     **/
    private boolean searchColumnCheck(String searchColumn) {
        // Every column of the meta tables can be searched, including cold_size, which only archive
        // tables have.
        String[] columns = new String[]{"block_id", "block_name", "version", "datarepository_name", "creation_time", "state", "status", "range_from", "range_to", "doc_count", "zip_password", "is_merged", "size", "raw_size", "cold_size"};
        for (String column : columns) {
            if (column.equalsIgnoreCase(searchColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text between the first and second separator as the pattern value; for example,
     * "state like FROZEN" gives "FROZEN". If nothing follows the separator, split drops the
     * trailing empty part, and index 1 throws ArrayIndexOutOfBoundsException.
     */
    private String addSearchCriteriaValue(String searchText, String splitBy){
        String[] searchArr = searchText.split(splitBy);
        return searchArr[1];
    }

    /**
     * Turns search text of the form "<column> like <pattern>", or several such terms joined by "
     * OR " or " AND ", into SQL and a list of pattern values in placeholder order. Only the
     * all-lowercase or all-uppercase keyword is recognised. Text that matches neither form is
     * logged and leaves the query unchanged. When both OR and AND appear, OR wins and the text is
     * split only on " OR ".
     */
    private JSONObject setSearchCriteria(String query, String searchText){
        JSONArray searchCriteriaValueList = new JSONArray();
        if(!(searchText.contains(" OR ") || searchText.contains(" AND "))) { 
            if(searchText.contains(" like ")){
                // The WHERE-or-AND choice relies on whether the query built so far already
                // contains "WHERE".
                query += query.contains("WHERE") ? (" AND ") : (" WHERE ");
                query = setSearchText(query, searchText, " like ");
                searchCriteriaValueList.put(addSearchCriteriaValue(searchText, " like "));
            }
            else if(searchText.contains(" LIKE ")){
                query += query.contains("WHERE") ? (" AND ") : (" WHERE ");
                query = setSearchText(query, searchText, " LIKE ");
                searchCriteriaValueList.put(addSearchCriteriaValue(searchText, " LIKE "));
            }
            else{
                LOGGER.info("Unable to Process Search Criteria "+ searchText + "!");
            }
        }
        else{
            String[] searchTextArr = null;
            String logicalOp = "";
            if(searchText.contains(" OR ")){
                searchTextArr = searchText.split(" OR ");
                logicalOp = " OR ";
            }
            else if(searchText.contains(" AND ")){
                searchTextArr = searchText.split(" AND ");
                logicalOp = " AND ";
            }
            if(searchTextArr != null && !logicalOp.equals("")){
                // The terms are wrapped in parentheses so that an OR cannot escape the earlier
                // filters. For example, "state like FROZEN OR state like COLD" adds " WHERE (
                // state like ? OR state like ? )" with values ["FROZEN", "COLD"].
                query += query.contains("WHERE") ? (" AND ( ") : (" WHERE ( ");
                for(int i = 0; i < searchTextArr.length; i++){
                    // The joiner goes before every condition but the first one taken, so a skipped
                    // term leaves no joiner behind.
                    if(searchTextArr[i].contains(" like ")){
                        query += (searchCriteriaValueList.length() > 0 ? logicalOp : "");
                        query = setSearchText(query, searchTextArr[i], " like ");
                        searchCriteriaValueList.put(addSearchCriteriaValue(searchTextArr[i], " like "));
                    }
                    else if(searchTextArr[i].contains(" LIKE ")){
                        query += (searchCriteriaValueList.length() > 0 ? logicalOp : "");
                        query = setSearchText(query, searchTextArr[i], " LIKE ");
                        searchCriteriaValueList.put(addSearchCriteriaValue(searchTextArr[i], " LIKE "));
                    }
                    else{
                        LOGGER.info("Unable to Process Search Criteria "+ searchText + "!");
                    }
                }
                // The group is closed even when no term was accepted.
                query += " )";
            }
        }
        JSONObject result = new JSONObject();
        result.put("query",query);
        result.put("searchCriteriaValueList", searchCriteriaValueList);
        return result;
    }

    /**
     * Rewrites the .meta file with "\t<column>" appended to its first (header) line and every
     * other line copied unchanged. The whole file is held in memory, and lines are rewritten with
     * the platform line separator. Failures are printed and logged, not thrown, so addColumn still
     * reports success after a header update fails. It runs while addColumn has the table's source
     * turned off.
     */
    private void updateHeader(String tableName, String columnName) throws Exception{
        String metaFilePath = Environment.XNODE_DB_DIR.value() + File.separator + Environment.XNODE_DB_STORE_DBNAME.value() + File.separator + tableName + ".meta";
        FileWriter writer= null;
        BufferedReader bfr= null;
        boolean isHeader = true;
        StringBuilder oldContent=new StringBuilder();
        try{
            bfr = new BufferedReader(new FileReader(metaFilePath));
            String line = "";
            while ((line = bfr.readLine()) != null) {
                if(isHeader){
                    String newHeader = line.concat("\t"+columnName);
                    oldContent.append(newHeader).append(System.getProperty("line.separator"));
                    isHeader = false;
                }
                else{
                    oldContent.append(line).append(System.getProperty("line.separator"));
                }
            }
            writer= new FileWriter(metaFilePath);
            writer.write(oldContent.toString());
            writer.flush();
            LOGGER.info("Added Column "+ columnName +" in " + metaFilePath);
        }
        catch(Exception e){
            e.printStackTrace();
            LOGGER.info("Error when trying to update header column. Error is " + e.getMessage());
        }
        finally{
            IOUtils.closeQuietly(bfr);
            IOUtils.closeQuietly(writer);
        }
        
    }
    
    /**
     * Adds a column to the text table: it detaches the source file, runs ALTER TABLE with the
     * given type and default, patches the file header, and re-attaches the source. Name, type and
     * default are concatenated as SQL text, e.g. ("cold_size", "BIGINT", "0") adds "cold_size
     * BIGINT DEFAULT 0".
     */
    public boolean addColumn(Connection connection, String columnName, String dataType, String defaultValue, MetaFileType metaFileType){
        boolean isAddSuccess = true;
        String tableName = getTableName(metaFileType);
        String setSourceQuery = "SET TABLE " + tableName + " SOURCE ";
        try{
            String alterQuery = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + dataType + " DEFAULT " + defaultValue;
            try (PreparedStatement ps = connection.prepareStatement(setSourceQuery+"OFF")) {
                ps.execute();
            }
            try (PreparedStatement ps = connection.prepareStatement(alterQuery)) {
                ps.execute();
            }
            updateHeader(tableName, columnName);            
        }
        catch(SQLSyntaxErrorException ex){
            // A column that already exists counts as success, so repeated calls return true; the
            // header is not touched again in that case, because the exception skips updateHeader.
            if(ex.getMessage().contains("already exist") || ex.getSQLState().equals("42504")){
                isAddSuccess = true;
            }
            else{
                ex.printStackTrace();
                isAddSuccess = false;
            }
        }
        catch(Exception e){
            LOGGER.info("Error when adding metatable entry with column " + columnName);
            e.printStackTrace();
            isAddSuccess = false;
        }
        finally{
            // The source is turned back on and committed whether the add worked or not; a failure
            // at this step is only logged and does not change the return value.
            try (PreparedStatement ps = connection.prepareStatement(setSourceQuery+"ON")) {               
                ps.execute();
                connection.commit();
            }
            catch(Exception e){
                LOGGER.info("Error when setting SOURCE to ON");
                e.printStackTrace();
            }
        }
        return isAddSuccess;
    }

    /**
     * Sets the column to the given SQL expression on every row whose version is above 0; rows with
     * version 0 or NULL are left alone. value is inserted as SQL text, so a string needs its own
     * quotes, e.g. "'X'", while a number such as "0" goes in bare. It commits on success and
     * returns false after logging on failure.
     */
    public boolean updateColumn(Connection connection, String columnName, String value, MetaFileType metaFileType){
        boolean isUpdateSuccess = true;
        String tableName = getTableName(metaFileType);
        try{
            String updateCrit = " WHERE version > 0";
            String addedColUpdate = "UPDATE " + tableName + " SET " + columnName + " = " + value + updateCrit;
            try (PreparedStatement ps = connection.prepareStatement(addedColUpdate)) {
                ps.executeUpdate();                
            }
            connection.commit();
        }
        catch(Exception e){
            LOGGER.info("Error when updating metatable entry " + columnName + " with value " + value);
            e.printStackTrace();
            isUpdateSuccess = false;
        }
        return isUpdateSuccess;
    }

}
