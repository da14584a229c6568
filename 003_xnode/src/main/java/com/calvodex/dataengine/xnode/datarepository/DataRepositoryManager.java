/*
 * Keeps this node's data repository schemas, repositories and archive locations in static state
 * and answers management requests against them. initDataRepositoryManager loads schemas from the
 * schema folder, then repositories from the configuration file, then archive locations. That order
 * matters because loading the archive locations is what hands the current location to each
 * repository already in the map. Sync and update requests build new maps and swap them into the
 * static fields; repositories are looked up by lowercased name. Most fetch requests resolve each
 * named repository, call it, and merge the per-repository JSON under one response key.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.dataengine.commons.datarepository.XNodeDRSchema;
import com.calvodex.dataengine.commons.lucene.LuceneAnalyzer;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;
import com.calvodex.dataengine.xnode.scheduler.SchedulerType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataRepositoryManager
{
	/**
	 * Both paths are resolved once, when the class loads, and end with the platform separator so
	 * callers can append a name directly.
	 */
	public static final String DE_MAIN_DATA_DIR = Environment.XNODE_DATA_MAIN_DIR.value().toAbsolutePath().normalize().toString() + File.separator;
	public static final String DE_ARCHIVE_DATA_DIR = Environment.XNODE_DATA_ARCHIVE_DIR.value().toAbsolutePath().normalize().toString() + File.separator;
	private static final Logger LOGGER = LogManager.getLogger("DataRepository");
	/**
	 * Keyed by the schema file name with ".json" removed; each load or sync assigns a new map to
	 * this field rather than clearing the old one.
	 */
	private static ConcurrentHashMap<String, DRSchema> schemaMap = new ConcurrentHashMap<>();
	/**
	 * Keys are lowercased repository names, so lookups ignore case. Only
	 * updateInternalDataRepositories replaces the map, under data_repo_lock; the getters hand out
	 * the live map itself.
	 */
	private static ConcurrentHashMap<String, DataRepository> dataRepositoryMap = new ConcurrentHashMap<>();
	/**
	 * Null until loadArchiveLocations runs, so getArchiveLocations fails before startup has
	 * finished.
	 */
	private static ArchiveLocationsConfFile archiveLocationsHandler;
	/**
	 * Copied onto every repository by updateArchiveLocations; after a load or a saved sync it is
	 * never left null, because a null value triggers the default location.
	 */
	private static String currentArchiveLocation = null;
	/**
	 * Only the repository rebuild synchronizes on this object; readers iterate dataRepositoryMap
	 * without it.
	 */
	private static volatile Object data_repo_lock = new Object();
	private static volatile boolean isArchiveRunning = false;

	public static boolean isArchiveRunning()
	{
		return isArchiveRunning;
	}

	/**
	 * Each step throws on failure, so true is returned only when all three loads succeed.
	 */
	protected static boolean initDataRepositoryManager() throws Exception
	{
		loadDRSchemas();
		loadDataRepositories();
		loadArchiveLocations();
		return true;
	}

	/**
	 * The repository is found ignoring case, and an unknown name throws NoSuchElementException
	 * before the field is looked up.
	 */
	public static DRIndexField getDataRepositoryIndexField(String repoName, String fieldName)
	{
		return getDataRepository(repoName).getIndexField(fieldName);
	}

	public static ConcurrentHashMap<String, DataRepository> getDataRepositoryMap()
	{
		return dataRepositoryMap;
	}

	/**
	 * Loads every schema file of the schema folder and then checks that no field
	 * is declared with different data types across the schemas.
	 */
	public static void loadDRSchemas() throws Exception
	{
		// A folder that mkdirs cannot create leaves isDirectory false, which reaches the exception
		// at the end.
		File schemasFolder = Environment.XNODE_DR_SCHEMA_DIR.value().toFile();
		if (!schemasFolder.exists())
		{
			schemasFolder.mkdirs();
		}
		// The new map is assigned before it is filled, so a reader during loading sees only the
		// schemas parsed so far.
		schemaMap = new ConcurrentHashMap<>();
		if (schemasFolder.isDirectory())
		{
			File[] schemaFileList = schemasFolder.listFiles();
			BufferedReader br = null;
			for (File schemaFile : schemaFileList)
			{
				try
				{
					// Lines are joined without their line breaks; JSON treats those breaks as
					// whitespace, so the parsed object is the same.
					br = new BufferedReader(new InputStreamReader(new FileInputStream(schemaFile)));
					StringBuilder fileStr = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null)
					{
						fileStr.append(line);
					}
					JSONObject fileContentObj = new JSONObject(fileStr.toString());
					// The name drops every ".json" in the file name, so "audit.json" becomes
					// schema "audit".
					DRSchema schema = new XNodeDRSchema(schemaFile.getName().replace(".json", ""), fileContentObj);
					schemaMap.put(schema.getSchemaName(), schema);
					LOGGER.info("LOADED : DataRepository Schema '" + schemaFile.getName() + "'");
				}
				catch (Exception e)
				{
					// A bad file is logged and skipped, so the remaining files still load.
					LOGGER.error("EXCEPTION : Error while parsing Schema file '" + schemaFile.getName() + "'");
					e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
				}
				finally
				{
					if (br != null)
					{
						br.close();
					}
				}
			}
			// Runs after every file is read, so on a conflict schemaMap still holds all the
			// schemas that parsed.
			checkFieldWithMultipleDataTypes(schemaMap);
		}
		else
		{
			throw new Exception("Schema '" + Environment.XNODE_DR_SCHEMA_DIR.value() + "' file path does not exist!");
		}
	}

	/**
	 * When you request to sync schema with xnode then schemas not in the request will be deleted.
	 *
	 * @param request contents information about the operation to perform.
	 * @return a json response {"error_code":(int)}
	 * @throws Exception
	 */
	public static JSONObject syncDRSchemas(DataRepositoryActionRequest request) throws Exception
	{
		JSONObject jResponse = new JSONObject();
		JSONObject jSchemas = request.drSchemaListObj();
		File schemasFolder = Environment.XNODE_DR_SCHEMA_DIR.value().toFile();

		// The new schemas are parsed and checked into a map of their own, which replaces the
		// schema map only after their files are written, so a refused request leaves both the
		// map and the files as they were.
		ConcurrentHashMap<String, DRSchema> newSchemaMap = new ConcurrentHashMap<>();
		// Each key must end in ".json" and resolve inside the schema folder; a key such as
		// "../x.json" resolves outside it and throws before anything is deleted or written.
		Iterator iterator = jSchemas.keys();
		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			File schemaFile = new File(schemasFolder, key);
			if (key.endsWith(".json") && schemaFile.getCanonicalPath().startsWith(schemasFolder.getCanonicalPath() + File.separator)) {
				DRSchema schema = new XNodeDRSchema(key.replace(".json", ""), jSchemas.getJSONObject(key));
				newSchemaMap.put(schema.getSchemaName(), schema);
			}
			else {
				throw new Exception("Error while processing dr-schema-sync-request, illegal content! : " + key);
			}
		}
		// A field declared with two data types refuses the request before any file is touched.
		checkFieldWithMultipleDataTypes(newSchemaMap);

		if (!schemasFolder.exists())
		{
			schemasFolder.mkdirs();
		}
		if (schemasFolder.isDirectory())
		{
			// Every entry whose name is not a request key is deleted, so a request with no schemas
			// empties the folder.
			File[] schemaFileList = schemasFolder.listFiles();
			for (File schemaFile : schemaFileList)
			{
				boolean isPresent = false;
				// The match is exact, so a file on disk named "A.json" is deleted for a request key
				// "a.json", and the write below then creates the request's spelling of the name.
				for (String reqSchema : jSchemas.keySet())
				{
					if (reqSchema.equals(schemaFile.getName()))
					{
						isPresent = true;
					}
				}
				if (!isPresent)
				{
					schemaFile.delete();
					LOGGER.info("SYNC : Going to delete schemaFile = " + schemaFile.getName());
				}
			}
		}
		iterator = jSchemas.keys();
		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			File schemaFile = new File(schemasFolder, key);
			// Each schema was parsed above, so only bodies that the schema constructor accepts
			// are saved.
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(schemaFile)))) {
				bw.write(jSchemas.getJSONObject(key).toString(2));
			}
			LOGGER.info("SYNCHED : DataRepository Schema '" + key + "'");
		}
		// The map is swapped only after every file is written; an exception from a write leaves
		// the previous map in place.
		schemaMap = newSchemaMap;
		jResponse.put("error_code", 0);
		return jResponse;
	}

	/**
	 * Field names are compared lowercased and data types as exact strings. If schema A declares
	 * "Host" as "string" and schema B declares "host" as "long", the second one met throws; which
	 * schema is named depends on the map's iteration order.
	 */
	private static void checkFieldWithMultipleDataTypes(Map<String, DRSchema> schemas) throws Exception
	{
		HashMap<String, String> valMap = new HashMap<>();
		for (DRSchema schema : schemas.values())
		{
			ArrayList<DRIndexField> fieldList = schema.getIndexFields();
			for (DRIndexField field : fieldList)
			{
				if (valMap.containsKey(field.getFieldName().toLowerCase()) && !valMap.get(field.getFieldName().toLowerCase()).equals(field.getDataType()))
				{
					LOGGER.error("EXCEPTION : Field with multiple datatypes detected! " + schema.getSchemaName() + "." + field.getFieldName());
					throw new Exception("Field with multiple datatypes detected! " + schema.getSchemaName() + "." + field.getFieldName());
				}
				valMap.put(field.getFieldName().toLowerCase(), field.getDataType());
			}
		}
	}

	/**
	 * Unlike repository lookups, the schema name must match exactly in case.
	 */
	public static DRSchema getDRSchema(String schemaName)
	{
		DRSchema schema = schemaMap.get(schemaName);
		if (schema == null)
		{
			throw new NoSuchElementException("Schema '" + schemaName + "' not found!");
		}
		return schema;
	}

	/**
	 * Returns null when no repository in the list has the field. Several repositories may share a
	 * field only with the same type: "int" and "int" return that type, while "int" and "long"
	 * throw IllegalStateException.
	 */
	public static DRFieldDataType getFieldType(String fieldName, List<DataRepository> list)
	{

		DRFieldDataType drFieldType = null;
		for (DataRepository dataRepository : list)
		{
			DRIndexField drField = dataRepository.getIndexField(fieldName);
			if (drField != null)
			{
				String fieldType = drField.getDataType();
				DRFieldDataType curDRFieldType = DRFieldDataType.get(fieldType);
				if (drFieldType != null && drFieldType != curDRFieldType)
				{
					throw new IllegalStateException("Found different datatypes[" + drFieldType + ", " + curDRFieldType + "] for field - " + fieldName + "!");
				}
				drFieldType = curDRFieldType;
			}
		}
		return drFieldType;
	}

	public static void loadDataRepositories() throws Exception
	{
		File datarepositoryFile = Environment.XNODE_DR_CONF_FILE.value().toFile();
		LOGGER.info("Loading DataRepository info from : " + datarepositoryFile.getAbsolutePath());
		// The file's repository list drives a full add, update and drop pass against the current
		// map.
		XNodeDRConfFile drFileObj = XNodeDRConfFile.load(datarepositoryFile);
		updateInternalDataRepositories(drFileObj.getDataRepositories());
	}

	public static JSONObject syncDataRepositories(DataRepositoryActionRequest request) throws Exception
	{
		File datarepositoryFile = Environment.XNODE_DR_CONF_FILE.value().toFile();
		LOGGER.info("Synching DataRepository info to : " + datarepositoryFile.getAbsolutePath());

		JSONObject jResponse = new JSONObject();
		// The file and the request's list both go to XNodeDRConfFile.load, and its resulting list
		// then goes through the same add, update and drop pass.
		XNodeDRConfFile drFileObj = XNodeDRConfFile.load(datarepositoryFile, request.dataRepositoryList());
		updateInternalDataRepositories(drFileObj.getDataRepositories());
		jResponse.put("error_code", 0);
		return jResponse;
	}

	public static JSONObject updateDataRepositories(DataRepositoryActionRequest request) throws Exception
	{
		File datarepositoryFile = Environment.XNODE_DR_CONF_FILE.value().toFile();
		LOGGER.info("Updating DataRepository info to : " + datarepositoryFile.getAbsolutePath());
		JSONObject jResponse = new JSONObject();
		XNodeDRConfFile drFileObj = XNodeDRConfFile.load(datarepositoryFile);
		// The request's list is applied onto the loaded configuration before the rebuild, unlike
		// the sync, which passes the list to load itself.
		drFileObj.update(request.dataRepositoryList());
		updateInternalDataRepositories(drFileObj.getDataRepositories());
		jResponse.put("error_code", 0);
		return jResponse;
	}

	public static JSONObject fetchDRMainBlocksDiskSize(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray repoNames = request.dataRepositoryList();
		JSONObject sizeList = new JSONObject();
		long totalSize = 0;
		// A single "all", in any case, measures the whole main data folder and returns only
		// total_size with no per-repository entries. Otherwise an unknown name throws and no
		// partial result is returned.
		if (repoNames.length() == 1 && repoNames.getString(0).equalsIgnoreCase("all"))
		{
			totalSize = FileUtils.sizeOf(Environment.XNODE_DATA_MAIN_DIR.value().toFile());
		}
		else
		{
			for (int i = 0; i < repoNames.length(); i++)
			{
				DataRepository dataRepository = getDataRepository(repoNames.getString(i));
				long size = dataRepository.getMainBlocksDiskSize();
				sizeList.put(repoNames.getString(i), size);
				totalSize += size;
			}
		}
		sizeList.put("total_size", totalSize);
		return new JSONObject().put("dr_disk_size", sizeList);
	}

	public static JSONObject fetchDRMainBlocksDiskSizeOlderThan(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray repoObjList = request.dataRepositoryList();
		JSONObject sizeList = new JSONObject();
		long totalSize = 0;
		for (int i = 0; i < repoObjList.length(); i++)
		{
			JSONObject repoObj = repoObjList.getJSONObject(i);
			String repoName = repoObj.getString("dr_name");
			// A missing retention_days reads as -1 and falls back to the repository's own
			// retention; {"dr_name":"x","retention_days":30} measures blocks older than 30 days
			// instead.
			int retentionDays = repoObj.optInt("retention_days", -1);
			DataRepository dataRepository = getDataRepository(repoName);
			retentionDays = retentionDays == (-1) ? dataRepository.mainBlockRetentionDays() : retentionDays;
			long size = dataRepository.getMainBlocksDiskSizeOlderThan(retentionDays);
			sizeList.put(repoName, size);
			totalSize += size;
		}
		sizeList.put("total_size", totalSize);
		return new JSONObject().put("dr_disk_size", sizeList);
	}

	/**
	 * Holds the lock for the whole rebuild so two syncs cannot interleave. A bean that fails
	 * aborts with a RuntimeException before any drop or swap, which leaves the old map in place.
	 * Audit-log types become AuditLogDR and every other type becomes GenericDR.
	 */
	private static void updateInternalDataRepositories(List<XNodeDRConfFile.DataRepositoryBean> drList) throws Exception
	{
		synchronized (data_repo_lock)
		{
			ConcurrentHashMap<String, DataRepository> newDataRepositoryMap = new ConcurrentHashMap<>();
			for (XNodeDRConfFile.DataRepositoryBean dataRepositoryBean : drList) {
				try {
					// Because the lookup is lowercased, a bean that differs only in case from an
					// existing repository updates it instead of adding a new one.
					DataRepository dataRepository = dataRepositoryMap.get(dataRepositoryBean.repositoryName().toLowerCase());
					if (dataRepository == null) {
						LOGGER.info("ADD DataRepository :: Going to add DataRepository '" + dataRepositoryBean.repositoryName() + "'");
						if (DRType.get(dataRepositoryBean.repositoryType()) == DRType.AUDIT_LOG) {
							newDataRepositoryMap.put(dataRepositoryBean.repositoryName().toLowerCase(), new AuditLogDR(dataRepositoryBean));
						} else {
							newDataRepositoryMap.put(dataRepositoryBean.repositoryName().toLowerCase(), new GenericDR(dataRepositoryBean));
						}
						dataRepositoryBean.logMinDataRepositoryInfo();
						LOGGER.info("ADD DataRepository :: DataRepository '" + dataRepositoryBean.repositoryName() + "' has been added!");
					} else {
						LOGGER.info("UPDATE DataRepository :: Going to update DataRepository '" + dataRepository.repositoryName() + "'");
						// The object returned by update is what goes into the new map, so callers
						// must not keep the old reference.
						newDataRepositoryMap.put(dataRepositoryBean.repositoryName().toLowerCase(), dataRepository.update(dataRepositoryBean));
						dataRepositoryBean.logMinDataRepositoryInfo();
						LOGGER.info("UPDATE DataRepository :: DataRepository '" + dataRepositoryBean.repositoryName() + "' has been updated!");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					LOGGER.info("DATA Reposiotory Bean is - " + dataRepositoryBean.toString());
					throw new RuntimeException(e);
				}
			}
			// Repositories missing from the new list are dropped before the swap, so during a drop
			// the old map still hands them out.
			for (DataRepository drRepo : dataRepositoryMap.values())
			{
				if (!newDataRepositoryMap.containsKey(drRepo.repositoryName().toLowerCase()))
				{
					LOGGER.info("DELETE DataRepository :: Going to delete DataRepository '" + drRepo.repositoryName() + "'");
					deleteDataRepository(drRepo);
					LOGGER.info("DELETE DataRepository :: DataRepository '" + drRepo.repositoryName() + "' has been deleted!");
				}
			}
			dataRepositoryMap = newDataRepositoryMap;
		}
	}

	private static void deleteDataRepository(DataRepository dataRepo) throws Exception
	{
		dataRepo.drop();
	}

	/**
	 * The name is lowercased before the lookup, so a null name throws NullPointerException, and an
	 * unknown one throws NoSuchElementException.
	 */
	public static DataRepository getDataRepository(String repositoryName)
	{
		DataRepository repository = dataRepositoryMap.get(repositoryName.toLowerCase());
		if (repository == null)
		{
			throw new NoSuchElementException("DataRepository for '" + repositoryName + "' not found!");
		}
		return repository;
	}

	/**
	 * Returns the same live map as getDataRepositoryMap.
	 */
	public static ConcurrentHashMap<String, DataRepository> getDataRepositories()
	{
		return dataRepositoryMap;
	}

	/**
	 * putAll lets a later repository's analyzer replace an earlier one for the same field name;
	 * fields that no repository maps fall back to the keyword lowercase analyzer.
	 */
	public static Analyzer getAnalyzerWrapper(List<DataRepository> dataRepositories) throws IOException
	{
		Map<String, Analyzer> fieldVsAnalyzer = new HashMap<>();
		for (DataRepository dataRepository : dataRepositories)
		{
			fieldVsAnalyzer.putAll(dataRepository.getFieldVsAnalyzer());
		}
		return new PerFieldAnalyzerWrapper(LuceneAnalyzer.KEYWORD_LOWERCASE.analyzer(), fieldVsAnalyzer);
	}

	/**
	 * The flag is cleared in finally so a failed run does not leave it set. It is volatile, so
	 * other threads see the change at once.
	 */
	public static void archiveOldBlocks() throws Exception
	{
		isArchiveRunning = true;
		try
		{
			// Shutdown is checked before each repository, so the remaining repositories are
			// skipped but one already archiving finishes. Only audit-log repositories whose
			// retention is not -1 are archived.
			for (DataRepository dataRepository : dataRepositoryMap.values()) {
				if (!XNodeManager.isShutdownInitialized()) {
					if (dataRepository instanceof AuditLogDR && dataRepository.mainBlockRetentionDays() != -1) {
						((AuditLogDR) dataRepository).archiveOldBlocks();
					}
				}
			}
		}
		finally
		{
			isArchiveRunning = false;
		}
	}

	/**
	 * Unlike archiving, this neither sets the running flag nor checks for shutdown.
	 */
	public static void unloadOldArchiveBlocks() throws Exception
	{
		for (DataRepository dataRepository : dataRepositoryMap.values())
		{
			if (dataRepository instanceof AuditLogDR)
			{
				((AuditLogDR) dataRepository).unloadOldArchiveBlocks();
			}
		}
	}

	/**
	 * Always returns true; an exception from doStop propagates and stops the loop.
	 */
	public static boolean stopDataRepositories()
	{
		for (DataRepository dataRepository : dataRepositoryMap.values())
		{
			dataRepository.doStop();
		}
		return true;
	}

	/**
	 * The &= keeps closing the other repositories after one returns false; the result is true only
	 * if every close succeeded, and true for an empty map.
	 */
	public static boolean closeDataRepositories()
	{
		boolean isClosed = true;
		for (DataRepository dataRepository : dataRepositoryMap.values())
		{
			isClosed &= dataRepository.doClose();
		}
		return isClosed;
	}

	/**
	 * If even the default location gives null, updateArchiveLocations throws NullPointerException
	 * and startup fails.
	 */
	public static void loadArchiveLocations() throws Exception
	{
		LOGGER.info("Loading Archive Locations info from : " + Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.value().toFile().getAbsolutePath());
		archiveLocationsHandler = ArchiveLocationsConfFile.load();
		currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
		if (currentArchiveLocation == null)
		{
			LOGGER.warn("WARNING : Current Archive Location is null! Loading default location");
			archiveLocationsHandler = ArchiveLocationsConfFile.loadDefaultLocation();
			currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
		}
		updateArchiveLocations();
		LOGGER.info("Current Archive Location : " + currentArchiveLocation);
	}

	/**
	 * There are three modes. Clean replaces the locations with the request list. A current-path
	 * update changes only the current location, after a write test. Otherwise cleanAndAddAll is
	 * used. In clean and full modes, each entry whose state is "current" in any case gets
	 * "dataengine" appended, so "/mnt/arch" becomes "/mnt/arch/dataengine" on Unix. An entry
	 * without "state" throws.
	 */
	public static JSONObject syncArchiveLocations(DataRepositoryActionRequest request) throws Exception
	{
		LOGGER.info("Synching Archive Locations info to : " + Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.value().toFile().getAbsolutePath());
		JSONObject jResponse = new JSONObject();

		boolean saved = false;
		boolean clean = request.clean();
		if(clean) {
			JSONArray jLocations = request.archiveLocationList();
			int arrLen = jLocations.length();
			for (int i = 0; i < arrLen; i++) {
				JSONObject obj = jLocations.getJSONObject(i);
				String state = obj.getString("state");
				if(state.equalsIgnoreCase("current")) {
					obj.put("path", obj.getString("path") + File.separator + "dataengine");
				}
			}
			archiveLocationsHandler = ArchiveLocationsConfFile.load(jLocations);
			saved = true;
		} else {
			boolean isCurrentPathUpdate = request.isCurrentPathUpdate();
			if(isCurrentPathUpdate) {
				// Only the first entry is used, and the write test runs on the path before the
				// "dataengine" suffix is added. A failed test leaves saved false, so nothing
				// changes and error_code is 1.
				JSONObject obj = request.archiveLocationList().getJSONObject(0);
				boolean success = checkArchiveFolderPermission(obj.optString("path"));
				if(success) {
					obj.put("path", obj.getString("path") + File.separator + "dataengine");
					try {
					ArchiveLocationsConfFile.ArchiveLocation bean = ArchiveLocationsConfFile.ArchiveLocation.load(obj);
					archiveLocationsHandler.changeCurrentArchiveLocationTo(bean);
					saved = true;
					} catch (Exception ex) {
						LOGGER.info("Unable to update archive location!");
						ex.printStackTrace();
						saved = false;
					}
				}
			} else {
				JSONArray jLocations = request.archiveLocationList();
				int arrLen = jLocations.length();
				for (int i = 0; i < arrLen; i++) {
					JSONObject obj = jLocations.getJSONObject(i);
					String state = obj.getString("state");
					if(state.equalsIgnoreCase("current")) {
						obj.put("path", obj.getString("path") + File.separator + "dataengine");
					}
				}
				archiveLocationsHandler = ArchiveLocationsConfFile.cleanAndAddAll(jLocations);
				saved = true;
			}

		}
		// The current location is recomputed and pushed to every repository only when a mode saved
		// something.
		if(saved) {
			currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
			if(currentArchiveLocation == null) {
				LOGGER.warn("WARNING : Current Archive Location is null! Loading default location");
				archiveLocationsHandler = ArchiveLocationsConfFile.loadDefaultLocation();
				currentArchiveLocation = archiveLocationsHandler.getCurrentArchiveLocation();
			}
			updateArchiveLocations();
			LOGGER.info("Current Archive Location : " + currentArchiveLocation);
		}
		jResponse.put("error_code", saved ? 0 : 1);
		return jResponse;
	}

	/**
	 * Throws instead of handing null to the repositories.
	 */
	private static void updateArchiveLocations()
	{
		if (getCurrentArchiveLocation() != null)
		{
			for (DataRepository dataRepository : dataRepositoryMap.values())
			{
				dataRepository.setCurrentArchiveBlocksLocation(getCurrentArchiveLocation());
			}
		}
		else
		{
			throw new NullPointerException("Trying to assign null value for DataRepository-CurrentArchiveLocation!");
		}
	}

	/**
	 * The handler is reloaded from file before the count changes, replacing the one in memory;
	 * currentArchiveLocation is not refreshed here.
	 */
	public static void updateCurrentArchiveLocationBlockCount(int blockCount) throws Exception
	{
		archiveLocationsHandler = ArchiveLocationsConfFile.load();
		archiveLocationsHandler.updateCurrentArchiveLocationBlockCount(blockCount);
	}

	public static ArrayList<String> getArchiveLocations()
	{
		return archiveLocationsHandler.getArchiveLocations();
	}

	public static String getCurrentArchiveLocation()
	{
		return currentArchiveLocation;
	}

	/**
	 * Each repository gets the whole request, and their entries are appended in the order the
	 * names appear in the request.
	 */
	public static JSONObject fetchBlocksMeta(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray repoNames = request.dataRepositoryList();
		JSONArray mergeList = new JSONArray();
		for (int i = 0; i < repoNames.length(); i++)
		{
			DataRepository dataRepository = getDataRepository(repoNames.getString(i));
			JSONArray jComputedResp = dataRepository.fetchBlocksMeta(request).getJSONArray("dr_blocks_meta");
			for (int ai = 0; ai < jComputedResp.length(); ai++)
			{
				mergeList.put(jComputedResp.getJSONObject(ai));
			}
		}
		return new JSONObject().put("dr_blocks_meta", mergeList);
	}

	/**
	 * The per-repository counts are summed; an unknown name throws and no total is returned.
	 */
	public static JSONObject fetchBlocksCount(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray repoNames = request.dataRepositoryList();
		int totalCount = 0;
		for (int i = 0; i < repoNames.length(); i++)
		{
			DataRepository dataRepository = getDataRepository(repoNames.getString(i));
			JSONObject jComputedResp = dataRepository.fetchBlocksCount(request);
			totalCount += jComputedResp.getInt("dr_blocks_count");
		}
		return new JSONObject().put("dr_blocks_count", totalCount);
	}

	/**
	 * Each key's repository is called with the whole request, and only the response of the last
	 * one visited is returned; an object with no keys returns null.
	 */
	public static JSONObject syncFrozenBlocksMeta(DataRepositoryActionRequest request) throws Exception
	{
		JSONObject syncObjList = request.dataRepositoryListObj();
		JSONObject jComputedResp = null;
		for (Iterator<String> iterator = syncObjList.keys(); iterator.hasNext(); ) {
			String repoName = iterator.next();
			DataRepository dataRepository = getDataRepository(repoName);
			jComputedResp = dataRepository.syncBlocksMeta(request);
		}
		return jComputedResp;
	}

	/**
	 * A single "all" visits every repository in the map. In both branches only audit-log
	 * repositories contribute: a named repository of another type is skipped without error, while
	 * an unknown name throws.
	 */
	public static JSONObject fetchToDeleteBlocksMeta(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray reposName = request.dataRepositoryList();
		JSONArray mergeList = new JSONArray();
		if (reposName.length() == 1 && reposName.getString(0).equalsIgnoreCase("all"))
		{
			for (Map.Entry<String, DataRepository> entry : dataRepositoryMap.entrySet())
			{
				DataRepository dataRepository = entry.getValue();
				if (dataRepository.repositoryType() == DRType.AUDIT_LOG)
				{
					JSONArray jComputedResp = dataRepository.fetchToDeleteBlocksMeta(request).getJSONArray("dr_to_delete_blocks_meta");
					for(int ai = 0; ai < jComputedResp.length(); ai++)
					{
						mergeList.put(jComputedResp.getJSONObject(ai));
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < reposName.length(); i++)
			{
				DataRepository dataRepository = getDataRepository(reposName.getString(i));
				if (dataRepository.repositoryType() == DRType.AUDIT_LOG)
				{
					JSONArray jComputedResp = dataRepository.fetchToDeleteBlocksMeta(request).getJSONArray("dr_to_delete_blocks_meta");
					for (int ai = 0; ai < jComputedResp.length(); ai++)
					{
						mergeList.put(jComputedResp.getJSONObject(ai));
					}
				}
			}
		}
		return new JSONObject().put("dr_to_delete_blocks_meta", mergeList);
	}

	/**
	 * The given array is appended to and returned. Each repository's list is reset after copying,
	 * so the next call does not return the same entries.
	 */
	public static JSONArray fetchDeletedBlocksMeta(JSONArray notifications)
	{
		for (Map.Entry<String, DataRepository> entry : dataRepositoryMap.entrySet())
		{
			DataRepository dataRepository = entry.getValue();
			if (dataRepository instanceof AuditLogDR)
			{
				JSONArray deletedBlocks = ((AuditLogDR) dataRepository).getDeletedBlocksList();
				if (deletedBlocks != null && deletedBlocks.length() > 0)
				{
					for (int i = 0; i < deletedBlocks.length(); i++)
					{
						notifications.put(deletedBlocks.getJSONObject(i));
					}
					((AuditLogDR) dataRepository).resetDeletedBlocksList();
				}
			}
		}
		return notifications;
	}

	/**
	 * The dr_disk_size value uses each repository's own retention period, so it matches
	 * fetchDRMainBlocksDiskSizeOlderThan without retention_days.
	 */
	public static JSONObject fetchArchivePageInfo(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray reposName = request.dataRepositoryList();
		JSONObject infoObj = new JSONObject();
		for (int i = 0; i < reposName.length(); i++)
		{
			DataRepository dataRepository = getDataRepository(reposName.getString(i));
			JSONObject jcomputedResponse = new JSONObject();
			jcomputedResponse.put("dr_live_disk_size", dataRepository.fetchLiveBlocksSize());
			jcomputedResponse.put("dr_cold_disk_size", dataRepository.fetchColdBlocksDiskSize());
			jcomputedResponse.put("dr_frozen_disk_size", dataRepository.fetchFrozenBlocksDiskSize());
			jcomputedResponse.put("dr_disk_size", dataRepository.getMainBlocksDiskSizeOlderThan(dataRepository.mainBlockRetentionDays()));
			infoObj.put(reposName.getString(i), jcomputedResponse);
		}
		return new JSONObject().put("dr_archive_page_info", infoObj);
	}

	/**
	 * Rewrites the cron expression of the archive job trigger in the jobs file
	 * to run at the requested hour of the day, then reschedules the scheduler.
	 */
	public static JSONObject syncSchedulerInterval(DataRepositoryActionRequest request) throws Exception
	{
		JSONObject jResponse = new JSONObject();
		// The hour fills the hours field of a seven-field Quartz cron: for hour 2, "0 0 2 ? * * *"
		// fires daily at 02:00:00. Only the first trigger named "ArchiveJobTrigger", in any case,
		// is rewritten.
		int hourOfTheDay = request.archiveSchedulerInterval();
		File file = SchedulerType.COMMON_ROUTINE.jobsFile();

		String jsonString = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8);

		JSONObject scheduleList = new JSONObject(jsonString);
		JSONArray scheduleArray = scheduleList.getJSONArray("schedule");
		for(int i = 0; i < scheduleArray.length(); i++) {
			JSONObject archiveJob = scheduleArray.getJSONObject(i);
			JSONObject trigger = archiveJob.getJSONObject("trigger");
			String triggerName = trigger.getString("name");
			if(triggerName.equalsIgnoreCase("ArchiveJobTrigger")) {
				JSONObject updatedCron =  trigger.getJSONObject("cron")
						.put("cronExpression","0 0 " + hourOfTheDay + " ? * * *");
				trigger.put("cron", updatedCron);
				archiveJob.put("trigger", trigger);
				scheduleArray.put(i, archiveJob);
				scheduleList.put("schedule", scheduleArray);
				// Written back as UTF-8, the charset the file was read with.
				Files.write(Paths.get(file.getAbsolutePath()), scheduleList.toString(4).getBytes(StandardCharsets.UTF_8));
				break;
			}
		}
		// The scheduler is rescheduled even when no matching trigger was found and the file was
		// left unchanged; a failure gives error_code -1.
		boolean res = XNodeManager.rescheduleScheduler("0 0 " + hourOfTheDay + " ? * * *");

		jResponse.put("error_code", res ? 0 : -1);
		return jResponse;
	}


	/**
	 * This overload asks each named repository for its own deleted blocks, unlike the one that
	 * drains the audit-log lists into a notification array.
	 */
	public static JSONObject fetchDeletedBlocksMeta(DataRepositoryActionRequest request) throws Exception
	{
		JSONArray repoNames = request.dataRepositoryList();
		JSONArray mergeList = new JSONArray();
		for (int i = 0; i < repoNames.length(); i++)
		{
			DataRepository dataRepository = getDataRepository(repoNames.getString(i));
			JSONArray jComputedResp = dataRepository.fetchDeletedBlocksMeta(request).getJSONArray("dr_deleted_blocks_meta");
			for (int ai = 0; ai < jComputedResp.length(); ai++)
			{
				mergeList.put(jComputedResp.getJSONObject(ai));
			}
		}
		return new JSONObject().put("dr_deleted_blocks_meta", mergeList);
	}

	/**
	 * Only repositories whose container name is "audit-log", in any case, are asked. The result is
	 * false if any reports failure and true when none match; a response without "update_success"
	 * throws.
	 */
	public static JSONObject updateDRMetaInfo(DataRepositoryActionRequest request) throws Exception
	{
		boolean value = true;
		JSONObject jResponse = new JSONObject();
		for(Map.Entry<String, DataRepository> entry : dataRepositoryMap.entrySet()) {
			DataRepository dataRepository = entry.getValue();
			if(dataRepository.containerName().equalsIgnoreCase("audit-log")) {
				if (!dataRepository.updateDRMetaInfo(request).getBoolean("update_success")) {
					value = false;
				}
			}
		}
		jResponse.put("update_success", value);
		return jResponse;
	}

	/**
	 * Probes writability by creating a file whose name carries the current time, then deleting it.
	 * The result is false if that file already exists or creation throws, for example because the
	 * folder is missing.
	 */
	private static boolean checkArchiveFolderPermission(String archivePath) {
		try {
			File file = new File(archivePath + File.separator + System.currentTimeMillis() + "_adap.txt");
			if(file.createNewFile()) {
				file.delete();
				return true;
			}
			else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * optBoolean makes a response without "add_success" count as a failure, where updateDRMetaInfo
	 * would throw instead.
	 */
	public static JSONObject addDRMetaCol(DataRepositoryActionRequest request) throws Exception
	{
		boolean value = true;
		JSONObject jResponse = new JSONObject();
		for(Map.Entry<String, DataRepository> entry : dataRepositoryMap.entrySet()) {
			DataRepository dataRepository = entry.getValue();
			if(dataRepository.containerName().equalsIgnoreCase("audit-log")) {
				if (!dataRepository.addDRMetaCol(request).optBoolean("add_success", false)) {
					value = false;
				}
			}
		}
		jResponse.put("add_success", value);
		return jResponse;
	}

}
