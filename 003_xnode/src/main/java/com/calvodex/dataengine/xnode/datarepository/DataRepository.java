/*
 * Builds the abstract base for a data repository on an xnode from a configuration bean, filling in
 * default values and deriving the on-disk paths for main, archive, frozen and defrost blocks. The
 * constructor creates those directories, validates the schema and then creates a
 * DRPersistenceHandler bound to this instance. Schema lookups pass straight through to DRSchema.
 * Each metadata query opens its own store connection from DBManager in try-with-resources and
 * hands it to the persistence handler, choosing the MAIN or ARCHIVE meta type. The
 * DataRepositoryActions overrides wrap those results in JSON objects under fixed keys, and
 * subclasses supply block listing, sizing, drop and shutdown.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.dataengine.xnode.database.DBManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Sort;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DataRepository implements DataRepositoryActions
{
    private String repositoryName;

    /**
     * Copied verbatim from the bean in both the constructor and update; nothing in this class
     * interprets it.
     */
    private String repositoryState;

    private String description;

    /**
     * Resolved through DRType.get in the constructor and never reassigned, so update keeps the
     * original type.
     */
    private DRType repositoryType;

    /**
     * Falls back to "default-container" when the bean gives none; it is part of every derived
     * block path and stays fixed after construction.
     */
    private String containerName;

    private boolean isLegacy;

    private String legacyTableName;

    private DRSchema schema;          // DataRepository schema instance

    /**
     * Forced to false for GENERIC repositories, both when constructed and on every update.
     */
    private boolean storeRawData;

    private boolean containsDuplicate;

    private String blockPrefix;

    private int hotBlockCount;        // Total count of maximum active hot blocks that is permitted

    private int hotBlockRefreshInterval;

    /**
     * SIZE when the bean leaves it unset; DRBlockRotationType.valueOf throws
     * IllegalArgumentException for any name it does not know.
     */
    private DRBlockRotationType hotBlockRotationType;

    /**
     * Also returned by hotBlockThresholdDocCount, so subclasses read it as a document-count
     * threshold.
     */
    private int hotBlockRotationSize;

    /**
     * Taken as given, with no default, so it may be null.
     */
    private String hotBlockRotationPeriod;

    /**
     * A value of -1 counts as 0 in the absolute retention sums and makes fetchToDeleteBlocksMeta
     * skip both delete queries.
     */
    private int mainBlockRetentionDays;  // Maximum number of days (i.e., number of unique rollover days) the main blocks are retained

    private int frozenBlockS1RetentionDays;  // Maximum number of days (i.e., number of unique rollover days) the frozen S1 blocks are retained

    private int frozenBlockRetentionDays;  // Maximum number of days (i.e., number of unique rollover days) the frozen blocks are retained

    /**
     * Converted to seconds and passed with every to-be-deleted query, alongside the main or frozen
     * retention.
     */
    private int defrostBlockRetentionDays;

    private int graceBlockRetentionDays;

    /**
     * Holds the bean's list reference itself, and update replaces it with the bean's new list.
     */
    private ArrayList<String> xnodes; // XNodes which will be sending the data for this Data Repository

    private String defaultMainBlocksLocation; // Main blocks default location

    private String defaultArchiveBlocksLocation; // Archive blocks default location

    /**
     * Starts equal to the default archive location; setCurrentArchiveBlocksLocation rebuilds it
     * and the current frozen location from a new root.
     */
    private String currentArchiveBlocksLocation; // Archive blocks current location

    private String defaultFrozenBlocksLocation; // Frozen blocks default location

    private String currentFrozenBlocksLocation; // Frozen blocks new current location

    private String defaultDefrostBlocksLocation; // Defrost blocks default location

    /**
     * Lies inside the main blocks directory, so its parent directory already exists once the
     * constructor's mkdirs has run.
     */
    private String mainBlocksMetaFile; // Main blocks meta file

    private String archiveBlocksMetaFile;

    /**
     * Created as the last step of the constructor, so the handler is built only after the type,
     * the hot block count and the schema have passed their checks.
     */
    private DRPersistenceHandler persistenceHandler;

    /**
     * 24 × 60 × 60; it is a long, so multiplying an int day count by it is done in long
     * arithmetic.
     */
    private static final long SECONDS_IN_DAY = 86400;

    private static final Logger LOGGER = LogManager.getLogger("DataRepository");

    public DataRepository(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception
    {
        // Only the repository name and schema name are required; every other bean value may be
        // null and is either given a default or stored as null.
        if(drBean.repositoryName() == null || drBean.schemaName() == null)
        {
            throw new NullPointerException("Trying to initialize DataRepository with null parameters!");
        }
        repositoryName = drBean.repositoryName();
        repositoryState = drBean.repositoryState();
        description = drBean.description();
        repositoryType = DRType.get(drBean.repositoryType());
        containerName = drBean.containerName() == null ? "default-container" : drBean.containerName();
        isLegacy = drBean.isLegacy();
        legacyTableName = drBean.legacyTableName();
        // The schema is looked up by name from DataRepositoryManager rather than built here.
        schema = DataRepositoryManager.getDRSchema(drBean.schemaName());
        storeRawData = repositoryType == DRType.GENERIC ? false : drBean.storeRawData();
        blockPrefix = drBean.blockPrefix();
        // Each Integer setting left null in the bean falls back to the matching default constant
        // in XNodeDRConfFile.
        hotBlockCount = drBean.blockMainHotCount() == null ? XNodeDRConfFile.BLOCK_MAIN_HOT_COUNT_DV : drBean.blockMainHotCount();
        hotBlockRefreshInterval = drBean.blockMainHotRefreshInterval() == null ? XNodeDRConfFile.BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV : drBean.blockMainHotRefreshInterval();
        hotBlockRotationType = drBean.blockMainHotRotationType() == null ? DRBlockRotationType.SIZE : DRBlockRotationType.valueOf(drBean.blockMainHotRotationType());
        hotBlockRotationSize = drBean.blockMainHotRotationSize() == null ? XNodeDRConfFile.BLOCK_MAIN_HOT_ROTATION_SIZE_DV : drBean.blockMainHotRotationSize();
        hotBlockRotationPeriod = drBean.blockMainHotRotationPeriod();
        mainBlockRetentionDays = drBean.blockMainRetentionDays() == null ? XNodeDRConfFile.BLOCK_MAIN_RETENTION_DAYS_DV : drBean.blockMainRetentionDays();
        frozenBlockS1RetentionDays = drBean.blockFrozenS1RetentionDays() == null ? XNodeDRConfFile.BLOCK_FROZEN_S1_RETENTION_DAYS_DV : drBean.blockFrozenS1RetentionDays();
        frozenBlockRetentionDays = drBean.blockFrozenRetentionDays() == null ? XNodeDRConfFile.BLOCK_FROZEN_RETENTION_DAYS_DV : drBean.blockFrozenRetentionDays();
        defrostBlockRetentionDays = drBean.blockDefrostRetentionDays() == null ? XNodeDRConfFile.BLOCK_DEFROST_RETENTION_DAYS_DV : drBean.blockDefrostRetentionDays();
        graceBlockRetentionDays = drBean.blockGraceRetentionDays() == null ? XNodeDRConfFile.BLOCK_GRACE_RETENTION_DAYS_DV : drBean.blockGraceRetentionDays();
        xnodes = drBean.nodes();
        // Paths end with a separator so file names can be appended directly, e.g.
        // mainBlocksMetaFile becomes <main dir>/<container>/<repo>/blocks.meta.
        defaultMainBlocksLocation = DataRepositoryManager.DE_MAIN_DATA_DIR + File.separator + containerName + File.separator + repositoryName + File.separator;
        defaultArchiveBlocksLocation = DataRepositoryManager.DE_ARCHIVE_DATA_DIR + File.separator + containerName + File.separator + repositoryName + File.separator;
        currentArchiveBlocksLocation = defaultArchiveBlocksLocation;
        defaultFrozenBlocksLocation = defaultArchiveBlocksLocation + "frozen" + File.separator;
        currentFrozenBlocksLocation = currentArchiveBlocksLocation + File.separator + "frozen" + File.separator;
        defaultDefrostBlocksLocation = defaultArchiveBlocksLocation + "defrost" + File.separator;
        mainBlocksMetaFile = defaultMainBlocksLocation + "blocks.meta" ;
        archiveBlocksMetaFile = defaultArchiveBlocksLocation + "archive-blocks.meta" ;
        // mkdirs also creates missing parents, so the frozen and defrost calls create the default
        // archive directory as well; the directories are created before the type and hot count
        // checks, so they exist even if the constructor then throws.
        new File(defaultMainBlocksLocation).mkdirs();
        new File(defaultFrozenBlocksLocation).mkdirs();
        new File(defaultDefrostBlocksLocation).mkdirs();
        // DRType.get returned null, which means the bean named an unsupported type.
        if(repositoryType == null)
        {
            throw new Exception("Respository Type - "+repositoryType+" not supported!");
        }
        // At least one hot block is required, so a configured 0 or a negative value is logged and
        // rejected.
        if(hotBlockCount < 1)
        {
            LOGGER.error("EXCEPTION : hotBlocksCount value for DataRepository '"+repositoryName+"'is set to "+hotBlockCount+", it should have atleast a minimum value of 1");
            throw new Exception("hotBlocksCount value for DataRepository '" + repositoryName + "'is set to " + hotBlockCount + ", it should have atleast a minimum value of 1");
        }
        // Validation runs before the persistence handler exists, so an invalid AUDIT_LOG schema
        // stops construction at this point.
        validateSchema();
        persistenceHandler = new DRPersistenceHandler(this);
    }

    /**
     * Re-reads the mutable settings onto this same instance and returns it. Name, type, container,
     * paths and the persistence handler are left unchanged. Fields are assigned before the hot
     * count and schema checks, so when update throws, the new values are already in place.
     */
    public DataRepository update(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception
    {
        repositoryState = drBean.repositoryState();
        description = drBean.description();
        isLegacy = drBean.isLegacy();
        legacyTableName = drBean.legacyTableName();
        schema = DataRepositoryManager.getDRSchema(drBean.schemaName());
        hotBlockCount = drBean.blockMainHotCount() == null ? XNodeDRConfFile.BLOCK_MAIN_HOT_COUNT_DV : drBean.blockMainHotCount();
        // Uses the repository type fixed at construction, since update does not re-read the type.
        storeRawData = repositoryType == DRType.GENERIC ? false : drBean.storeRawData();
        blockPrefix = drBean.blockPrefix();
        hotBlockRefreshInterval = drBean.blockMainHotRefreshInterval() == null ? XNodeDRConfFile.BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV : drBean.blockMainHotRefreshInterval();
        hotBlockRotationType = drBean.blockMainHotRotationType() == null ? DRBlockRotationType.SIZE : DRBlockRotationType.valueOf(drBean.blockMainHotRotationType());
        hotBlockRotationSize = drBean.blockMainHotRotationSize() == null ? XNodeDRConfFile.BLOCK_MAIN_HOT_ROTATION_SIZE_DV : drBean.blockMainHotRotationSize();
        hotBlockRotationPeriod = drBean.blockMainHotRotationPeriod();
        mainBlockRetentionDays = drBean.blockMainRetentionDays() == null ? XNodeDRConfFile.BLOCK_MAIN_RETENTION_DAYS_DV : drBean.blockMainRetentionDays();
        frozenBlockS1RetentionDays = drBean.blockFrozenS1RetentionDays() == null ? XNodeDRConfFile.BLOCK_FROZEN_S1_RETENTION_DAYS_DV : drBean.blockFrozenS1RetentionDays();
        frozenBlockRetentionDays = drBean.blockFrozenRetentionDays() == null ? XNodeDRConfFile.BLOCK_FROZEN_RETENTION_DAYS_DV : drBean.blockFrozenRetentionDays();
        defrostBlockRetentionDays = drBean.blockDefrostRetentionDays() == null ? XNodeDRConfFile.BLOCK_DEFROST_RETENTION_DAYS_DV : drBean.blockDefrostRetentionDays();
        graceBlockRetentionDays = drBean.blockGraceRetentionDays() == null ? XNodeDRConfFile.BLOCK_GRACE_RETENTION_DAYS_DV : drBean.blockGraceRetentionDays();
        xnodes = drBean.nodes();
        if(hotBlockCount < 1)
        {
            LOGGER.error("EXCEPTION : hotBlocksCount value for DataRepository '"+repositoryName+"'is set to "+hotBlockCount+", it should have atleast a minimum value of 1");
            throw new Exception("hotBlocksCount value for DataRepository '" + repositoryName + "'is set to " + hotBlockCount + ", it should have atleast a minimum value of 1");
        }
        validateSchema();
        return this;
    }

    public String repositoryName()
    {
        return repositoryName;
    }

    public String repositoryState()
    {
        return repositoryState;
    }

    public String description()
    {
        return description;
    }

    public DRType repositoryType()
    {
        return repositoryType;
    }

    public String containerName()
    {
        return containerName;
    }

    public boolean isLegacy()
    {
        return isLegacy;
    }

    public String legacyTableName()
    {
        return legacyTableName;
    }

    public DRSchema schema()
    {
        return schema;
    }

    public boolean storeRawData()
    {
        return storeRawData;
    }

    public boolean containsDuplicate()
    {
        return containsDuplicate;
    }

    public String blockPrefix()
    {
        return blockPrefix;
    }

    public int hotBlockCount()
    {
        return hotBlockCount;
    }

    public int hotBlockRefreshInterval()
    {
        return hotBlockRefreshInterval;
    }

    public DRBlockRotationType hotBlockRotationType()
    {
        return hotBlockRotationType;
    }

    public int hotBlockRotationSize()
    {
        return hotBlockRotationSize;
    }

    public String hotBlockRotationPeriod()
    {
        return hotBlockRotationPeriod;
    }

    public int mainBlockRetentionDays()
    {
        return  mainBlockRetentionDays;
    }

    public int frozenS1BlockRetentionDays()
    {
        return frozenBlockS1RetentionDays;
    }

    public int frozenBlockRetentionDays()
    {
        return frozenBlockRetentionDays;
    }

    public int graceBlockRetentionDays() { return graceBlockRetentionDays;}

    /**
     * A main retention of -1 counts as 0. For example, main 30 and S1 60 give 90, while main -1
     * and S1 60 give 60.
     */
    public int absoluteFrozenS1BlockRetentionDays()
    {
        return (mainBlockRetentionDays != -1 ? mainBlockRetentionDays : 0) + frozenBlockS1RetentionDays;
    }

    /**
     * Main and S1 retentions of -1 each count as 0 and are added to the frozen retention. For
     * example, main 30, S1 -1 and frozen 365 give 30 + 0 + 365 = 395.
     */
    public int absoluteFrozenBlockRetentionDays()
    {
        return (mainBlockRetentionDays != -1 ? mainBlockRetentionDays : 0) + (frozenBlockS1RetentionDays != -1 ? frozenBlockS1RetentionDays : 0) + frozenBlockRetentionDays;
    }
    public int defrostBlockRetentionDays()
    {
        return defrostBlockRetentionDays;
    }

    public ArrayList<String> xnodes(){ return xnodes;}

    /**
     * The rotation size doubles as the document count at which a hot block is considered full.
     */
    protected int hotBlockThresholdDocCount()
    {
        return hotBlockRotationSize;
    }

    protected String defaultMainBlocksLocation(){ return defaultMainBlocksLocation; }

    protected String defaultArchiveBlocksLocation(){ return defaultArchiveBlocksLocation; }

    protected String currentArchiveBlocksLocation(){ return currentArchiveBlocksLocation; }

    protected String defaultFrozenBlocksLocation(){ return defaultFrozenBlocksLocation; }

    public String currentFrozenBlocksLocation(){ return currentFrozenBlocksLocation; }

    protected String defaultDefrostBlocksLocation(){ return defaultDefrostBlocksLocation; }

    /**
     * The path is an archive root, under which the container and repository directories are
     * appended. For example, "/mnt/a" gives /mnt/a/<container>/<repo>/ and
     * /mnt/a/<container>/<repo>/frozen/. No directories are created here, and the default
     * locations and archive meta file keep pointing at the default root.
     */
    protected void setCurrentArchiveBlocksLocation(String path)
    {
        currentArchiveBlocksLocation = path + File.separator + containerName + File.separator + repositoryName + File.separator;
        currentFrozenBlocksLocation = currentArchiveBlocksLocation + "frozen" + File.separator;
    }

    protected String mainBlocksMetaFile() { return mainBlocksMetaFile; }

    protected String archiveBlocksMetaFile() { return archiveBlocksMetaFile; }

    public DRPersistenceHandler persistenceHandler() { return persistenceHandler; }

    /**
     * This and the following lookups pass straight to the current schema, which update may have
     * replaced.
     */
    public DRIndexField getIndexField(String fieldName)
    {
        return schema.getIndexField(fieldName);
    }

    public DRIndexField getIndexFieldByAliasName(String fieldAliasName)
    {
        return schema.getIndexFieldByAliasName(fieldAliasName);
    }

    public boolean hasIndexField(String fieldName)
    {
        return schema.hasIndexField(fieldName);
    }

    public ArrayList<DRIndexField> getIndexFields()
    {
        return schema.getIndexFields();
    }

    public ArrayList<DRIndexField> getUniqueIndexFields()
    {
        return schema.getUniqueFields();
    }

    public Sort getIndexSortObj()
    {
        return schema.getIndexSortObj();
    }

    public Analyzer getAnalyzerWrapper() throws IOException
    {
        return schema.getAnalyzerWrapper();
    }

    public Map<String, Analyzer> getFieldVsAnalyzer() throws IOException
    {
        return schema.getFieldVsAnalyzer();
    }

    /**
     * Walks the archive locations in the order DataRepositoryManager lists them and returns the
     * first existing file. Legacy v1 blocks are looked up flat as <location>/<blockName>.zip.
     * Other versions are looked up under <location>/<container>/<repo>/frozen, trying _S1.7z, then
     * _S2.gz, then plain .gz. The result is null when no location holds any of these files.
     */
    public String getBlockArchivePath(DRBlock block)
    {
        ArrayList<String> locationList = DataRepositoryManager.getArchiveLocations();

        for (String archiveLocation : locationList)
        {
            String absArchivePath = null;
            if(block.version() == DRBlock.VERSION_LEGACY_V1 )
            {
                absArchivePath = archiveLocation + File.separator + block.blockName() + ".zip";
                if ( new File(absArchivePath).exists() ){
                    return absArchivePath;
                }
            }else{
                absArchivePath = archiveLocation + File.separator + containerName() + File.separator + repositoryName() + File.separator + "frozen" ;
                if( new File(absArchivePath + File.separator + block.blockName() + "_S1.7z").exists())
                {
                    return absArchivePath + File.separator + block.blockName() + "_S1.7z";
                }
                if ( new File(absArchivePath + File.separator + block.blockName() + "_S2.gz").exists() ){
                    return absArchivePath + File.separator + block.blockName() + "_S2.gz";
                }
                if ( new File(absArchivePath + File.separator + block.blockName() + ".gz").exists() ){
                    return absArchivePath + File.separator + block.blockName() + ".gz";
                }
            }
        }
        return null;
    }

    /**
     * Each of these meta operations borrows a fresh store connection and closes it when it
     * finishes, even if the handler throws.
     */
    public void removeDuplicateEntries() throws Exception
    {
        try(Connection connection = DBManager.getStoreConnection())
        {
            persistenceHandler().removeDuplicateArchiveEntries(connection);
        }
    }

    /**
     * Drops, deletes and then recreates the archive meta, in that order, so it ends empty and can
     * be refilled through addEntriesToArchiveMeta.
     */
    public void cleanArchiveMeta() throws Exception
    {
        try(Connection connection = DBManager.getStoreConnection())
        {
            persistenceHandler().dropMetaFile(connection, MetaFileType.ARCHIVE);
            persistenceHandler().deleteMetaFile(MetaFileType.ARCHIVE);
            persistenceHandler().createMetaFile(connection,MetaFileType.ARCHIVE);
        }
    }

    public void addEntriesToArchiveMeta(JSONArray blockList) throws Exception
    {
        try(Connection connection = DBManager.getStoreConnection())
        {
            persistenceHandler().addToMetaFile(connection,blockList,MetaFileType.ARCHIVE);
        }
    }

    /**
     * Sums FileUtils.sizeOf over each top-level entry of the main blocks directory; sizeOf counts
     * directories recursively.
     */
    public long getMainBlocksDiskSize() throws Exception{
        String[] files = new File(defaultMainBlocksLocation()).list();
        long totalSize = 0;
        for ( String file : files){
            try {
                totalSize += FileUtils.sizeOf( new File(defaultMainBlocksLocation()+File.separator+file));
            }
            catch (IllegalArgumentException e){
                LOGGER.info("Unable to fetch main block size due to activity in "+defaultMainBlocksLocation()+ File.separator+file);
            }
        }
        return totalSize;
    }

    /**
     * Cold and frozen sizes are both read from the archive meta, not measured on disk.
     */
    public long fetchColdBlocksDiskSize() throws Exception
    {
        long coldSize = 0;
        try(Connection storeCon = DBManager.getStoreConnection())
        {
            coldSize = persistenceHandler().readColdBlocksSizeFromMetaFile(storeCon, MetaFileType.ARCHIVE);
        }
        return coldSize;
    }

    public long fetchFrozenBlocksDiskSize() throws Exception
    {
        long frozenSize = 0;
        try(Connection storeCon = DBManager.getStoreConnection())
        {
            frozenSize = persistenceHandler().readFrozenBlocksSizeFromMetaFile(storeCon, MetaFileType.ARCHIVE);
        }
        return frozenSize;
    }

    /**
     * The main meta can be read for any repository type, but archive meta is only read for
     * AUDIT_LOG. Other types get an empty array without opening a connection.
     */
    public JSONArray fetchBlocksMetaFromFile(boolean isMain ,long fromTime, long toTime,  int size, int offset, String sortField, String sortOrder, String searchText) throws Exception
    {
        JSONArray blockList = new JSONArray();
        if (!isMain && repositoryType() != DRType.AUDIT_LOG)
        {
            return blockList;
        }
        try (Connection storeCon = DBManager.getStoreConnection())
        {
            blockList = persistenceHandler().readFromMetaFile(storeCon, isMain ? MetaFileType.MAIN : MetaFileType.ARCHIVE, fromTime, toTime, size, offset, sortField, sortOrder,searchText);
        }
        return blockList;
    }

    /**
     * Uses the same main/archive rule as fetchBlocksMetaFromFile, returning 0 instead of an empty
     * array.
     */
    public int fetchBlocksCountFromFile(boolean isMain ,long fromTime, long toTime,  String searchText) throws Exception
    {
        int count = 0;
        if (!isMain && repositoryType() != DRType.AUDIT_LOG)
        {
            return count;
        }
        try (Connection storeCon = DBManager.getStoreConnection())
        {
            count = persistenceHandler().getBlocksCount(storeCon, isMain ? MetaFileType.MAIN : MetaFileType.ARCHIVE, fromTime, toTime,searchText);
        }
        return count;
    }

    /**
     * Returns an empty array for non-AUDIT_LOG repositories and, after opening a connection, for a
     * retention of -1. Days are converted to seconds before the query, so 30 becomes 30 × 86400 =
     * 2,592,000, and the defrost retention is converted the same way.
     */
    public JSONArray fetchToDeleteBlocksMetaFromFile(boolean isMain, long startTime, long endTime,  int retentionDays, String searchText) throws Exception
    {
        JSONArray blockList = new JSONArray();
        if ( repositoryType() != DRType.AUDIT_LOG)
        {
            return blockList;
        }
        try (Connection storeCon = DBManager.getStoreConnection())
        {
            if(retentionDays != -1)
            {
                blockList = persistenceHandler().getToBeDeletedBlocks(storeCon, startTime, endTime, (retentionDays * SECONDS_IN_DAY), defrostBlockRetentionDays() * SECONDS_IN_DAY, isMain ? MetaFileType.MAIN : MetaFileType.ARCHIVE, searchText);
            }
        }
        return blockList;
    }

    /**
     * Deleted block history is only kept for AUDIT_LOG repositories; other types get an empty
     * array.
     */
    public JSONArray fetchDeletedBlocksMetaFromFile( long fromTime, long toTime,  int size, int offset, String sortField, String sortOrder, String searchText) throws Exception
    {
        JSONArray blockList = new JSONArray();
        if ( repositoryType() != DRType.AUDIT_LOG)
        {
            return blockList;
        }
        try (Connection storeCon = DBManager.getStoreConnection())
        {
            blockList = persistenceHandler().getDeletedBlocks(storeCon,fromTime, toTime,  size,  offset,  sortField, sortOrder, searchText);
        }
        return blockList;
    }

    /**
     * Adds the size of every main block, with no filter, to the size of the archive blocks whose
     * STATE contains DEFROST. Defrosted blocks therefore count as live, and non-AUDIT_LOG
     * repositories report 0.
     */
    public long fetchLiveBlocksSize() throws Exception
    {
        long liveSize = 0;
        if ( repositoryType() != DRType.AUDIT_LOG)
        {
            return liveSize;
        }
        try(Connection storeCon = DBManager.getStoreConnection())
        {
              liveSize = persistenceHandler().readLiveBlocksSizeFromMetaFile(storeCon, MetaFileType.MAIN, null);
              liveSize += persistenceHandler().readLiveBlocksSizeFromMetaFile(storeCon, MetaFileType.ARCHIVE, "STATE like '%DEFROST%'");
        }
        return liveSize;
    }

    /**
     * Returns the handler's own result; isMain picks the MAIN or ARCHIVE meta.
     */
    public boolean addDRMetaCol(String columnName, String columnsType, String defaultValue, boolean isMain) throws Exception
    {
        try (Connection storeCon = DBManager.getStoreConnection())
        {
            return persistenceHandler().addColumn(storeCon, columnName, columnsType, defaultValue, isMain ? MetaFileType.MAIN : MetaFileType.ARCHIVE);
        }
    }

    public boolean updateDRMetaInfo(String columnName, String columnValue, boolean isMain) throws Exception
    {
        try (Connection storeCon = DBManager.getStoreConnection())
        {
            return persistenceHandler().updateColumn(storeCon, columnName, columnValue, isMain ? MetaFileType.MAIN : MetaFileType.ARCHIVE);
        }
    }

    /**
     * Wraps the block list under "dr_blocks_meta"; like the other overrides, it lets any exception
     * propagate instead of putting it in the response.
     */
    @Override
    public JSONObject fetchBlocksMeta(DataRepositoryActionRequest request) throws Exception {
        JSONObject jResponse = new JSONObject();
        jResponse.put("dr_blocks_meta",fetchBlocksMetaFromFile(request.isMain(),request.fromTime(), request.toTime(), request.size(), request.offset(), request.sortField(), request.sortOrder(), request.searchText()));
        return jResponse;
    }

    @Override
    public JSONObject addDRMetaCol(DataRepositoryActionRequest request) throws Exception
    {
        JSONObject jRes = new JSONObject();
        boolean updateSuccess = addDRMetaCol(request.columnName(), request.columnType(), request.defaultValue(), request.isMain());
        return jRes.put("add_success", updateSuccess);
    }

    @Override
    public JSONObject updateDRMetaInfo(DataRepositoryActionRequest request) throws Exception {
        JSONObject jRes = new JSONObject();
        boolean updateSuccess =  updateDRMetaInfo(request.columnName(), request.columnValue(), request.isMain());
        return jRes.put("update_success", updateSuccess);
    }

    @Override
    public JSONObject fetchBlocksCount(DataRepositoryActionRequest request) throws Exception {
        JSONObject jResponse = new JSONObject();
        jResponse.put("dr_blocks_count",fetchBlocksCountFromFile(request.isMain(),request.fromTime(), request.toTime(), request.searchText()));
        return jResponse;
    }

    /**
     * Merges the main and frozen blocks due for deletion into one array, with the main entries
     * first.
     */
    @Override
    public JSONObject fetchToDeleteBlocksMeta(DataRepositoryActionRequest request) throws Exception {
        JSONObject jResponse = new JSONObject();
        long startTime = request.startTime();
        long endTime = request.endTime();
        String searchText = request.searchText();
        JSONArray mainToBeDeleted = new JSONArray();
        JSONArray frozenToBeDeleted = new JSONArray();
        // A main retention of -1 skips the main query entirely, and, by the condition below, the
        // frozen query too.
        if(mainBlockRetentionDays() != -1)
        {
            // With frozen -1, main blocks use only the main retention. With S1 -1, they use main +
            // frozen. Otherwise they use main + S1 + frozen; for example, 30, 60 and 365 give 455.
            int retDays = (frozenBlockRetentionDays() == -1) ? mainBlockRetentionDays() : ((frozenS1BlockRetentionDays() == -1) ? (mainBlockRetentionDays() + frozenBlockRetentionDays()) : absoluteFrozenBlockRetentionDays());
            mainToBeDeleted = fetchToDeleteBlocksMetaFromFile(true, startTime,endTime, retDays,  searchText);
        }
        // A frozen retention of -1 or 99999 skips the archive query. Otherwise the archive is
        // queried with main + S1 + frozen days, where a -1 for S1 counts as 0.
        if(mainBlockRetentionDays() != -1 && frozenBlockRetentionDays() != -1 && frozenBlockRetentionDays() != 99999)
        {
            frozenToBeDeleted = fetchToDeleteBlocksMetaFromFile(false, startTime,endTime,  absoluteFrozenBlockRetentionDays(),  searchText);
        }
        for(int i = 0; i < frozenToBeDeleted.length(); i++)
        {
            mainToBeDeleted.put(frozenToBeDeleted.get(i));
        }
        jResponse.put("dr_to_delete_blocks_meta", mainToBeDeleted);
        return jResponse;
    }

    @Override
    public JSONObject fetchDeletedBlocksMeta(DataRepositoryActionRequest request) throws Exception {
        JSONObject jResponse = new JSONObject();
        jResponse.put("dr_deleted_blocks_meta", fetchDeletedBlocksMetaFromFile( request.fromTime(), request.toTime(), request.size(), request.offset(), request.sortField(), request.sortOrder(), request.searchText()));
        return jResponse;
    }

    /**
     * Subclasses implement block listing, sizing, drop and shutdown; none of these abstract
     * methods is called from this class.
     */
    public abstract ArrayList<DRBlock> getBlocksInRange(Long startTime, Long endTime) throws Exception;

    public abstract ArrayList<DRBlock> getBlocksFromList(JSONArray blockList);

    public abstract long getMainBlocksDiskSizeOlderThan(int days) throws Exception;

    public abstract boolean drop() throws Exception;

    public abstract void doStop();
    public abstract boolean doClose();

    public abstract boolean isStopping();

    /**
     * Only AUDIT_LOG schemas are checked. Their range field must equal the type's default time
     * field, ignoring case, and that field must appear among the index field names. Other
     * repository types pass with no checks.
     */
    private void validateSchema() throws Exception
    {
        if(repositoryType == DRType.AUDIT_LOG)
        {
            if(!schema.getRangeField().equalsIgnoreCase(DRType.AUDIT_LOG.getDefaultTimeField()))
            {
                throw new Exception("Schema '"+schema.getSchemaName()+"' of DataRepository '"+repositoryName+"' should have the default range field '"+DRType.AUDIT_LOG.getDefaultTimeField()+"'!");
            }
            ArrayList<String> fieldList = schema.getIndexFieldNames();
            boolean timeFieldFound = false;
            // The search stops at the first name that matches, ignoring case; if none matches, the
            // schema is rejected below.
            for(String field: fieldList) {
                if (field.equalsIgnoreCase(DRType.AUDIT_LOG.getDefaultTimeField()))
                {
                    timeFieldFound = true;
                    break;
                }
            }
            if(!timeFieldFound)
            {
                throw new Exception("Schema '" + schema.getSchemaName() + "' of DataRepository '" + repositoryName + "' should have the time field '" + DRType.AUDIT_LOG.getDefaultTimeField() + "'!");
            }
        }
    }
}
