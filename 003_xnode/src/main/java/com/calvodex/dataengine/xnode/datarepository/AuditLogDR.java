/*
 * Keeps an audit-log repository as a set of index blocks that move through states. Hot blocks take
 * new writes, cold blocks are full but stay on main storage, frozen blocks live in the archive and
 * are known only by name and meta index, and defrost blocks are archive blocks restored for
 * search. The constructor rebuilds these maps from the MAIN and ARCHIVE meta tables in the store
 * database, brings the hot-block count to its configured value, finishes any cold-to-frozen moves
 * left half-done, and schedules a periodic commit. Hot blocks circulate through a bounded blocking
 * queue: a writer or the committer takes one, uses it, and puts it or its replacement back. Most
 * moves between state maps run under archive_lock. archiveOldBlocks drives retention (freeze,
 * mark, purge), and the remaining public methods cover defrost and freeze requests, index check
 * and repair, and bulk migration into cold blocks.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.csvreader.CsvReader;
import com.calvodex.dataengine.commons.crypto.CryptoUtil;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.commons.utils.ConsoleOut;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuditLogDR extends DataRepository  {
	/**
	 * Blocks currently accepting writes, keyed by block name; its size is brought to
	 * hotBlockCount() during construction.
	 */
	private HashMap<String,AuditLogDRBlock> hotBlockMap;
	/**
	 * Full blocks still on main storage; they are searched and become archive candidates once
	 * older than mainBlockRetentionDays().
	 */
	private HashMap<String,AuditLogDRBlock> coldBlockMap;
	/**
	 * Blocks found part-way between cold and frozen while loading; updateColdToFrozenBlocks
	 * settles each one and then empties the map.
	 */
	private HashMap<String,AuditLogDRBlock> coldToFrozenBlockMap;
	/**
	 * Archived blocks kept only as name to meta index, with no block object; load and unload
	 * requests treat a name that is in both this map and defrostBlockMap as an inconsistent state.
	 */
	private HashMap<String,Integer> frozenBlockMap;
	/**
	 * Archive blocks restored to local index form for search; entries are added by
	 * loadArchiveBlocks and removed by unloadArchiveBlocks.
	 */
	private HashMap<String,AuditLogDRBlock> defrostBlockMap;
	/**
	 * Holds every hot block not in use at that moment, with capacity hotBlockCount(); whoever
	 * takes a block has sole use of it until it is put back.
	 */
	private BlockingQueue<AuditLogDRBlock> hotBlockQueue;
	/**
	 * Collects one record per block marked or deleted by retention; readers get this instance and
	 * resetDeletedBlocksList swaps in a new one.
	 */
	private JSONArray deletedBlocksList = new JSONArray();
	/**
	 * When true, defrost blocks join cold and hot blocks in the candidate sets of
	 * getBlocksFromList and getBlocksInRange.
	 */
	private boolean loadDefrostBlocksForSearch = true;
	/**
	 * Volatile because doStop sets it on one thread while request threads read it through
	 * isStopping.
	 */
	private volatile boolean shutdown = false;
	/**
	 * Guards moves of a block name between the hot, cold, frozen and defrost maps, so a defrost,
	 * freeze or retention step sees a consistent pair of maps.
	 */
	protected final Object archive_lock = new Object();
	/**
	 * A single thread, so scheduled HotIndexCommitter runs never overlap one another.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> schedulerFuture;
	/**
	 * Consecutive AlreadyClosedException count in commitHotBlocks; a successful commit resets it,
	 * and going past 100 requests a restart.
	 */
	private int hotIndexErrCount = 0;
	/**
	 * Seconds getHotBlockFromQueue waits for a free hot block before counting a failure.
	 */
	private int blockingQueueTimeout = Environment.XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT.value();
	private int commitFailureThreshold = Environment.XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD.value();
	/**
	 * Consecutive queue timeouts in getHotBlockFromQueue; once it exceeds commitFailureThreshold a
	 * restart is requested.
	 */
	private int commitFailureCount = 0;
	/**
	 * Makes printAndRestart act only on its first call for this repository.
	 */
	private boolean restartedAlready = false;

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * The steps run in a fixed order. The meta tables must exist before they are read.
	 * loadMainBlocksFromMetaFile creates coldToFrozenBlockMap, which loadArchiveBlocksFromMetaFile
	 * also fills. initHotBlocks needs the loaded hotBlockMap. updateColdToFrozenBlocks reads
	 * frozenBlockMap, so it must run after the archive rows are loaded.
	 */
	public AuditLogDR(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		super(drBean);

		initBlocksMetaFile();
		loadMainBlocksFromMetaFile();
		initHotBlocks();
		loadArchiveBlocksFromMetaFile();
		updateColdToFrozenBlocks();

		// An interval of 0 turns the periodic commit off; otherwise the first commit runs at once
		// and later ones follow that many seconds after each finishes.
		if(hotBlockRefreshInterval() != 0) {
			schedulerFuture = scheduler.scheduleWithFixedDelay(new HotIndexCommitter(), 0, hotBlockRefreshInterval(), TimeUnit.SECONDS);
		}
	}

	@Override
	public AuditLogDR update(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		// Base update runs first so that hotBlockRefreshInterval() below returns the new setting.
		super.update(drBean);

		// cancel(false) lets a commit already running finish; only later runs of the old schedule
		// are dropped before the new interval is scheduled.
		if(schedulerFuture != null) {
			schedulerFuture.cancel(false);
		}
		if(hotBlockRefreshInterval() != 0) {
			schedulerFuture = scheduler.scheduleWithFixedDelay(new HotIndexCommitter(), 0, hotBlockRefreshInterval(), TimeUnit.SECONDS);
		}

		return this;
	}

	/**
	 * Creates the MAIN and ARCHIVE meta tables only when the store lacks them, so calling this on
	 * every start leaves existing rows untouched.
	 */
	private void initBlocksMetaFile() throws Exception {
		try(Connection connection = DBManager.getStoreConnection()) {
			if(!persistenceHandler().checkIfMetaFileExists(connection, MetaFileType.MAIN)) {
				LOGGER.info("CREATING Main-MetaInfo table for DataRepository '"+repositoryName()+"'");
				persistenceHandler().createMetaFile(connection, MetaFileType.MAIN);
			} else {
				LOGGER.info("Main-MetaInfo table for DataRepository '"+repositoryName()+"' already exists!");
			}

			if(!persistenceHandler().checkIfMetaFileExists(connection, MetaFileType.ARCHIVE)) {
				LOGGER.info("CREATING Archive-MetaInfo table for DataRepository '"+repositoryName()+"'");
				persistenceHandler().createMetaFile(connection, MetaFileType.ARCHIVE);
			} else {
				LOGGER.info("Archive-MetaInfo table for DataRepository '"+repositoryName()+"' already exists!");
			}
		}
	}

	/**
	 * Example: with 3 hot blocks allowed, 1 loaded means 2 new ones are created, while 5 loaded
	 * means 2 are moved to cold. Which ones move follows HashMap iteration order. Each move
	 * removes its block from hotBlockMap, so the next iterator().next() yields a different block.
	 */
	private void initHotBlocks() throws Exception {
		LOGGER.info("VALIDATING Hot-Blocks for DataRepository '"+repositoryName()+"', [Allowed Hot-Blocks count : "+hotBlockCount()+"] [Current Hot-Blocks count : "+hotBlockMap.size()+"]");

		if(hotBlockMap.size() < hotBlockCount()) {
			int diff = (hotBlockCount() - hotBlockMap.size());
			for(int i=0;i<diff; i++) {
				createHotBlock();
			}
		} else if(hotBlockMap.size() > hotBlockCount()) {
			int diff = (hotBlockMap.size() - hotBlockCount());
			for(int i=0;i<diff; i++) {
				moveHotBlockToCold(hotBlockMap.values().iterator().next());
			}
		}

		// The queue's capacity equals the allowed count, and the map now holds exactly that many
		// blocks, so these puts never wait. LinkedBlockingDeque rejects a capacity below 1, so
		// hotBlockCount() must be positive.
		hotBlockQueue = new LinkedBlockingDeque<>(hotBlockCount());
		for (AuditLogDRBlock drBlock : hotBlockMap.values()) {
			hotBlockQueue.put(drBlock);
		}
	}

	/**
	 * Reads the MAIN meta table in pages of 500 rows. Each valid row is placed in the hot, cold or
	 * cold-to-frozen map by its state. A row that fails to build or place is logged and counted,
	 * and loading goes on with the next row.
	 */
	private void loadMainBlocksFromMetaFile() throws Exception {
		hotBlockMap = new HashMap<>();
		coldBlockMap = new HashMap<>();
		coldToFrozenBlockMap = new HashMap<>();
		int errCount = 0;
		int batchFetchCount = 500;
		int fetchedCount = -1;
		int offset = 0;

		LOGGER.info("LOADING Main-Blocks for DataRepository '"+repositoryName()+"'");
		try (Connection storeCon = DBManager.getStoreConnection()) {
			// Paging stops at the first empty page. Example: 1200 rows give pages of 500, 500 and
			// 200, and a fourth query returning 0 rows ends the loop.
			while(fetchedCount != 0) {
				JSONArray resultBlockList = persistenceHandler().readFromMetaFile(storeCon, MetaFileType.MAIN, offset, batchFetchCount);
				fetchedCount = resultBlockList.length();
				offset += batchFetchCount;
				for(int i=0; i<fetchedCount; i++) {
					AuditLogDRBlock drBlock = null;
					try {
						drBlock = buildDRBlock(resultBlockList.getJSONObject(i), true);
						// A block in any HOT state that is already full goes straight to cold, and
						// moveHotBlockToCold also changes its stored state.
						if (drBlock != null && drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
							if(drBlock.isFull()) {
								moveHotBlockToCold(drBlock);
							}
							else {
								hotBlockMap.put(drBlock.blockName(), drBlock);
							}
						}
						else if (drBlock != null && drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString())) {
							// The exact COLD__TO_FROZEN test comes before the COLD prefix test, so
							// these blocks are held for updateColdToFrozenBlocks rather than
							// treated as cold.
							coldToFrozenBlockMap.put(drBlock.blockName(), drBlock);
						} else if (drBlock != null && drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.COLD.toString())) {
							coldBlockMap.put(drBlock.blockName(), drBlock);
						} 
					} catch (Exception e) {
						LOGGER.error("EXCEPTION while loading Main-Block : "+(drBlock == null? null : drBlock.blockName())+" :: "+e.getMessage());
						e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
						errCount++;
					}
				}
			}
		}

		LOGGER.info("SUMMARY of Main-Blocks for DataRepository '"+repositoryName()+"' [Hot Blocks : "+hotBlockMap.size()+"] [Cold Blocks : "+coldBlockMap.size()+"] [Error Blocks : "+errCount+"]");
	}

	/**
	 * Reads the ARCHIVE meta table in pages of 500 rows, in the same way as the main loader, and
	 * sorts the rows into frozen and defrost maps. Half-finished defrosts are rolled back to
	 * FROZEN and their partial folders are deleted.
	 */
	private void loadArchiveBlocksFromMetaFile() throws Exception {
		defrostBlockMap = new HashMap<>();
		frozenBlockMap = new HashMap<>();
		int errCount = 0;
		int batchFetchCount = 500;
		int fetchedCount = -1;
		int offset = 0;

		LOGGER.info("LOADING Defrost-Blocks for DataRepository '"+repositoryName()+"'");
		try {
			try (Connection storeCon = DBManager.getStoreConnection()) {
				while(fetchedCount != 0) {
					JSONArray resultBlockList = persistenceHandler().readFromMetaFile(storeCon, MetaFileType.ARCHIVE, offset, batchFetchCount);
					fetchedCount = resultBlockList.length();
					offset += batchFetchCount;
					for(int i=0; i<fetchedCount; i++) {
						AuditLogDRBlock drBlock = null;
						try {
							drBlock = buildDRBlock(resultBlockList.getJSONObject(i), false);
							// FROZEN__TO_DEFROST here means a defrost did not finish before the
							// last stop. Its partial folder is removed and the block goes back to
							// FROZEN, so it can be requested again.
							if (drBlock != null && drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString())) {
								LOGGER.error("EXCEPTION while loading archive-blocks, block - "+drBlock.blockName()+" is in DEFROSTING state, DELETING the defrost block folder!");
								FileUtils.deleteDirectory(new File(defaultDefrostBlocksLocation()+drBlock.blockName()));
								if(drBlock.status().equals(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString())) {
									drBlock.status(AuditLogDRBlock.State.FROZEN.toString());
								}
								drBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
								LOGGER.error("RESET the state of block - "+drBlock.currentBlockStateAction()+" from BLOCK_STATE_FROZEN__TO_DEFROST to FROZEN state");
								frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
							} else if (drBlock != null && drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString())) {
								coldToFrozenBlockMap.put(drBlock.blockName(), drBlock);
								frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
							} else if (drBlock != null && drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.FROZEN.toString())) {
								frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
							} else if (drBlock != null && drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.DEFROST.toString())) {
								defrostBlockMap.put(drBlock.blockName(), drBlock);
							}
						} catch (Exception e) {
							// A row that cannot be built has its defrost folder removed, so no
							// orphaned defrost index stays on disk.
							LOGGER.error("EXCEPTION while loading archive-blocks : "+(drBlock == null? null : drBlock.blockName())+", DELETING the defrost block folder! :: "+e.getMessage());
							e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
							if(drBlock != null) {
								FileUtils.deleteDirectory(new File(defaultDefrostBlocksLocation()+drBlock.blockName()));
							}
							errCount++;
						}
					}
				}
			}
		} catch (Exception e) {
			// If the archive read fails with a message about the missing cold_size column, loading
			// ends there with an info line. Construction then goes on with whatever rows were
			// loaded; any other failure is rethrown.
			if(e.getMessage() != null && e.getMessage().contains("Column not found: cold_size")) {
				LOGGER.info("cold_size Column not found");
			}
			else {
				throw e;
			}

		}

		LOGGER.info("SUMMARY of Archive-Blocks for DataRepository '"+repositoryName()+"' [Frozen Blocks : "+frozenBlockMap.size()+"] [Defrost Blocks : "+defrostBlockMap.size()+"] [Error Blocks : "+errCount+"]");
	}

	/**
	 * isStage1 selects the retention setting and the stage flag passed to the query. For stage 2,
	 * the query and the removal of the returned names from frozenBlockMap both run under
	 * archive_lock. A defrost request, which checks frozenBlockMap under the same lock, therefore
	 * cannot start on a block about to be marked.
	 */
	private ArrayList<AuditLogDRBlock> getBlocksToMarkForDelete(boolean isStage1) throws Exception{
		ArrayList<AuditLogDRBlock> blocksToDelete = new ArrayList<>();
		LOGGER.info("LOADING Archive Blocks to be marked for deletion");
		try (Connection connection = DBManager.getStoreConnection()) {
			JSONArray blocksList;
			if(!isStage1) {
				synchronized (archive_lock) {
					blocksList = persistenceHandler().getBlocksToMarkForDelete(connection, isStage1 ? absoluteFrozenS1BlockRetentionDays() : absoluteFrozenBlockRetentionDays(), MetaFileType.ARCHIVE, isStage1);
					for (int i = 0; i < blocksList.length(); i++) {
						frozenBlockMap.remove(blocksList.getJSONObject(i).getString("block_name"));
					}
				}
			}
			else {
				blocksList = persistenceHandler().getBlocksToMarkForDelete(connection, isStage1 ? absoluteFrozenS1BlockRetentionDays() : absoluteFrozenBlockRetentionDays(), MetaFileType.ARCHIVE, isStage1);
			}
			// Rows that cannot be built into a block are left out of the result and only logged.
			for (int i = 0; i < blocksList.length(); i++) {
				AuditLogDRBlock drBlock = null;
				try {
					drBlock = buildDRBlock(blocksList.getJSONObject(i), false);
					blocksToDelete.add(drBlock);
				} catch (Exception e) {
					e.printStackTrace();
					// A stage-2 row taken out of frozenBlockMap above goes back, as markBlocks does
					// for a block it fails to mark.
					if(!isStage1) {
						synchronized (archive_lock) {
							frozenBlockMap.put(blocksList.getJSONObject(i).getString("block_name"), blocksList.getJSONObject(i).optInt("block_id"));
						}
					}
				}
			}
		}
		return blocksToDelete;
	}

	/**
	 * Returns blocks past graceBlockRetentionDays() from the main rows when isMain is true, else
	 * from the archive rows; a row that fails to build is logged and skipped.
	 */
	private ArrayList<AuditLogDRBlock> getBlocksToPurge(boolean isMain) throws Exception {
		ArrayList<AuditLogDRBlock> blocksToPurge = new ArrayList<>();
		LOGGER.info("LOADING Archive Blocks to Purge");
		try (Connection connection = DBManager.getStoreConnection()) {
			JSONArray blocksList = persistenceHandler().getBlocksToPurge(connection, graceBlockRetentionDays(), isMain);
			for (int i = 0; i < blocksList.length(); i++) {
				AuditLogDRBlock drBlock = null;
				try {
					drBlock = buildDRBlock(blocksList.getJSONObject(i), false);
					blocksToPurge.add(drBlock);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return blocksToPurge;
	}

	/**
	 * Turns one meta row into a block object. Keys read with getString, getInt or getLong must be
	 * present, or org.json throws. status, zip_password and is_merged are optional. Rows from the
	 * main table may only be HOT or COLD, and archive rows only DEFROST, FROZEN, COLD__TO_FROZEN
	 * or DELETED; anything else throws.
	 */
	protected AuditLogDRBlock buildDRBlock(JSONObject blockObj, boolean isMain) throws Exception {
		AuditLogDRBlock block = null;

		String blockName = blockObj.getString("block_name");
		if (blockName != null) {
			int blockId = blockObj.getInt("block_id");
			String dataRepositoryName = blockObj.getString("datarepository_name");
			Long creationTime = blockObj.getLong("creation_time");
			String state = blockObj.getString("state");
			String status = blockObj.optString("status");
			int version = blockObj.getInt("version");
			String zipPassword = blockObj.optString("zip_password");
			Boolean isMerged = blockObj.optBoolean("is_merged");

			if(blockName == null || dataRepositoryName == null || creationTime == null || state == null) {
				throw new IllegalStateException("EXCEPTION while reading block meta file, either of blockName|dataRepositoryName|creationTime|state parameter's value is null!");
			}

			// A missing or empty status is stored as "-", the same marker unloadArchiveBlocks
			// writes after a freeze.
			if(status == null || status.isEmpty()) {
				status = "-";
			}

			// A row from another repository throws instead of being loaded; names are compared
			// ignoring case.
			if(!this.repositoryName().equalsIgnoreCase(dataRepositoryName)) {
				throw new IllegalStateException("EXCEPTION while reading block meta file, dataRepositoryName doesn't match! Name in MetaFile : "+dataRepositoryName+", Processing Name : "+this.repositoryName());
			}

			if(isMain && !state.startsWith(AuditLogDRBlock.State.HOT.toString()) && !state.startsWith(AuditLogDRBlock.State.COLD.toString())) {
				throw new IllegalStateException("EXCEPTION while reading main-block meta file, block "+blockName+" should be either in HOT or COLD state, but current state - "+state+"!");
			} else if(!isMain && !state.startsWith(AuditLogDRBlock.State.DEFROST.toString()) && !state.startsWith(AuditLogDRBlock.State.FROZEN.toString())
					&& !state.equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString()) && !state.equals(AuditLogDRBlock.State.DELETED.toString())) {
				throw new IllegalStateException("EXCEPTION while reading archive-block meta file, block "+blockName+" should be either in DEFROST|FROZEN state, but current state - "+state+"!");
			}

			// HOT rows carry no range, document count or size yet, so only name, version, status,
			// creation time and id are read for them.
			if(state.startsWith(AuditLogDRBlock.State.HOT.toString())) {
				block = AuditLogDRBlock.loadHotBlock(this, blockName, version, status, creationTime, blockId);
				block.encryptedZipPassword(zipPassword);
			}
			else {
				Long startTime = blockObj.getLong("range_from");
				Long endTime = blockObj.getLong("range_to");
				Integer docCount = blockObj.getInt("doc_count");
				Long size = blockObj.getLong("size");
				Long rawSize = blockObj.getLong("raw_size");

				block = AuditLogDRBlock.loadBlock(this, blockName, version, state, status, creationTime, startTime, endTime, docCount, size, rawSize, blockId);
				block.encryptedZipPassword(zipPassword);
				block.isMerged(isMerged);

				// Only archive rows carry cold_size; a main row that had the column would still
				// ignore it.
				if(!isMain){
					Long coldSize = blockObj.getLong("cold_size");
					block.coldSize(coldSize);
				}
			}
		}

		return block;
	}

	/**
	 * Finishes each block left between cold and frozen. It adds the archive row unless one was
	 * already loaded, removes the main row, and deletes the cold folder. If the folder survives
	 * deletion the block is set to FROZEN__COLD_INDEX_ND, otherwise to FROZEN, and in both cases
	 * it is entered in frozenBlockMap. A failure for one block is printed, and the loop moves on.
	 */
	private void updateColdToFrozenBlocks() throws Exception {
		LOGGER.info("SUMMARY of ColdToFrozen-Blocks for DataRepository '"+repositoryName()+"' [ColdToFrozen Blocks : "+coldToFrozenBlockMap.size()+"]");
		try (Connection storeCon = DBManager.getStoreConnection()) {
			for (DRBlock drBlock : coldToFrozenBlockMap.values()) {
				LOGGER.error("EXCEPTION while loading drblocks, block - "+drBlock.blockName()+" is in BLOCK_STATE_COLD__TO_FROZEN state, DELETING the cold block folder!");
				try {
					if(!frozenBlockMap.containsKey(drBlock.blockName())) {
						persistenceHandler().addToMetaFile(storeCon, drBlock, MetaFileType.ARCHIVE);
					}
					persistenceHandler().deleteFromMetaFile(storeCon, drBlock, MetaFileType.MAIN);
					File file = new File(defaultMainBlocksLocation()+drBlock.blockName());
					FileUtils.deleteDirectory(file);
					if(file.exists()){
						drBlock.changeStateTo(AuditLogDRBlock.State.FROZEN__COLD_INDEX_ND);
					}else{
						drBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
					}

					frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
				LOGGER.info("RESET the state of block - "+drBlock.blockName()+" from BLOCK_STATE_COLD__TO_FROZEN to FROZEN state");
			}

			// Cleared unconditionally, so a block whose settling failed is held in no map until
			// the next start reloads it from meta.
			coldToFrozenBlockMap.clear();
		}
	}

	/**
	 * Records the restart request through Environment and prints HOT-INDEX-CLOSED to the console
	 * once; later calls do nothing because restartedAlready stays true.
	 */
	private void printAndRestart() {
		try {
			if(!restartedAlready) {
				Environment.updateDERestartStatus();
				ConsoleOut.println("HOT-INDEX-CLOSED");
				restartedAlready = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a hot block or null. null comes from a timeout, which counts as a failure, or from
	 * an interrupt or other exception, which is logged but not counted.
	 */
	private AuditLogDRBlock getHotBlockFromQueue() {
		try {
			AuditLogDRBlock drBlock = hotBlockQueue.poll(blockingQueueTimeout, TimeUnit.SECONDS);
			if (drBlock == null) {
				commitFailureCount++;
				// Example: with a threshold of 3, the fourth timeout in a row (count 4 > 3)
				// requests the restart, and every further timeout calls printAndRestart again,
				// which is harmless after the first.
				if(commitFailureCount > commitFailureThreshold) {
					LOGGER.error("TimeOut in Blocking Queue - Unable to commit. Failed for last " + commitFailureCount + " times. Going to Restart");
					printAndRestart();
				}
				return null;
			}
			// Any successful take ends the run of timeouts.
			commitFailureCount = 0;
			return drBlock;
		} catch(Exception ex) {
			LOGGER.error("Exception while getting HOT-BLOCK from Queue");
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Commits one hot block per call, whichever is at the head of the queue. Since put appends at
	 * the tail, successive calls rotate through all hot blocks. AlreadyClosedException is counted
	 * here, and other exceptions propagate after the block is returned.
	 */
	private void commitHotBlocks() throws Exception {
		AuditLogDRBlock drBlock = getHotBlockFromQueue();
		if(drBlock == null) {
			return;
		}

		try {
			drBlock.commitIndex();
			hotIndexErrCount = 0;
		} catch (AlreadyClosedException ae) {
			hotIndexErrCount++;
			LOGGER.error("HOT-INDEX-CLOSED : DRBlock '"+drBlock.blockName()+"' is closed! ErrCount : "+hotIndexErrCount);
			if(hotIndexErrCount>100) {
				ae.printStackTrace();
				printAndRestart();
			}
		} finally {
			// The block goes back to the queue even when the commit throws; otherwise the pool of
			// hot blocks would shrink and addData could wait forever.
			hotBlockQueue.put(drBlock);
		}
	}

	/**
	 * Names a block prefix_millis. Example: with prefix "audit" at time 1000 while audit_1000 is
	 * already hot, the loop tries 1001 and uses audit_1001. Only hotBlockMap is checked, not the
	 * cold map.
	 */
	private AuditLogDRBlock createHotBlock() throws Exception {
		Long currentTime = System.currentTimeMillis();
		// A time already taken by a hot block moves on to the next millisecond, so blocks created
		// in the same millisecond get different names.
		while (hotBlockMap.containsKey(blockPrefix()+"_"+currentTime)) {
			currentTime++;
		}
		String blockName = blockPrefix()+"_"+currentTime;
		AuditLogDRBlock block = AuditLogDRBlock.createHotBlock(this, blockName, currentTime, 0);
		synchronized (archive_lock) {
			hotBlockMap.put(blockName, block);
		}
		LOGGER.info("CREATED Hot-Block '"+blockName+"' for DataRepository '"+this.repositoryName()+"'");
		return block;
	}

	private void moveHotBlockToCold(AuditLogDRBlock drBlock) throws Exception {
		// The state change runs before the map move and outside the lock; if it throws, the block
		// stays in hotBlockMap.
		drBlock.changeStateTo(AuditLogDRBlock.State.COLD);
		synchronized (archive_lock) {
			hotBlockMap.remove(drBlock.blockName());
			coldBlockMap.put(drBlock.blockName(), drBlock);
		}
		LOGGER.info("CHANGED STATE of DataRepository '"+repositoryName()+"' - Block '"+drBlock.blockName()+"' from HOT to COLD");
	}

	/**
	 * Picks hot, cold and, when enabled, defrost blocks whose name equals any requested name,
	 * ignoring case. Each block is checked against the whole list, so cost grows with blocks times
	 * names. The counters only feed the log line.
	 */
	@Override
	public ArrayList<DRBlock> getBlocksFromList(JSONArray blockNameList) {
		LOGGER.info("# Going to get Indices From Request");
		ArrayList<DRBlock> refDRBlockList = new ArrayList<>();
		int totalMainIndcices = coldBlockMap.size() + hotBlockMap.size();
		int totalArchiveIndices = defrostBlockMap.size();
		int selectedMainIndcices = 0;
		int selectedArchiveIndices = 0;
		// Hot entries are added after cold ones, so a hot block replaces a cold block of the same
		// name in this working copy.
		HashMap<String,DRBlock> blockMap = new HashMap<>(coldBlockMap);
		blockMap.putAll(hotBlockMap);
		if(loadDefrostBlocksForSearch) {
			blockMap.putAll(defrostBlockMap);
		}
		for(DRBlock drIndex : blockMap.values()) {
			String blockName = drIndex.blockName();
			boolean isRequested = false;
			for (int i = 0; i < blockNameList.length(); i++) {
				if(blockNameList.getString(i).equalsIgnoreCase(blockName)) {
					isRequested = true;
					break;
				}
			}
			if(isRequested) {
				refDRBlockList.add(drIndex);
				if (drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.COLD.toString()) || drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
					selectedMainIndcices++;
				}
				else if (drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.DEFROST.toString())) {
					selectedArchiveIndices++;
				}
			}
		}
		LOGGER.info("[Selected Main Indices : "+selectedMainIndcices+"/"+totalMainIndcices+"] [Selected Archive Indices : "+selectedArchiveIndices+"/"+totalArchiveIndices+"]");

		return refDRBlockList;
	}

	/**
	 * Selects cold blocks, and defrost blocks when enabled, whose stored range meets the requested
	 * range, then adds every hot block regardless of range. A block with any null bound on either
	 * side is skipped.
	 */
	@Override
	public ArrayList<DRBlock> getBlocksInRange(Long fromTimestamp, Long toTimestamp) throws Exception {
		LOGGER.info("# Going to get Indices in range : "+fromTimestamp+" : "+toTimestamp);
		ArrayList<DRBlock> refDRBlockList = new ArrayList<>();
		int totalMainIndcices = coldBlockMap.size() + hotBlockMap.size();
		int totalArchiveIndices = defrostBlockMap.size();
		int selectedMainIndcices = 0;
		int selectedArchiveIndices = 0;
		HashMap<String,DRBlock> blockMap = new HashMap<>(coldBlockMap);
		if(loadDefrostBlocksForSearch) {
			blockMap.putAll(defrostBlockMap);
		}
		for(DRBlock drIndex : blockMap.values()) {
			Long startTime = drIndex.rangeFrom();
			Long endTime = drIndex.rangeTo();
			// Given rangeFrom ≤ rangeTo, these four cases together mean the two intervals overlap.
			// Example: a block covering 100–200 and a request for 150–300 fail the first three
			// tests but pass the fourth, since 200 lies within 150–300.
			if(fromTimestamp != null && toTimestamp != null && startTime != null && endTime != null && 
					( 
							(startTime>=fromTimestamp && endTime<=toTimestamp) || 
							(startTime <= fromTimestamp && endTime >= toTimestamp) || 
							(startTime >= fromTimestamp && startTime <= toTimestamp) || 
							(endTime >= fromTimestamp && endTime <= toTimestamp) 
							)
					) {
				refDRBlockList.add(drIndex);
				if (drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.COLD.toString()) || drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
					selectedMainIndcices++;
				}
				else if (drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.DEFROST.toString())) {
					selectedArchiveIndices++;
				}
			}
		}
		// Hot blocks are always included because their range is not loaded from meta and they may
		// hold data from any recent time.
		blockMap = new HashMap<>(hotBlockMap);
		for(DRBlock drIndex : blockMap.values()) {
			refDRBlockList.add(drIndex);
			selectedMainIndcices++;
		}
		LOGGER.info("[Selected Main Indices : "+selectedMainIndcices+"/"+totalMainIndcices+"] [Selected Archive Indices : "+selectedArchiveIndices+"/"+totalArchiveIndices+"]");

		return refDRBlockList;
	}

	/**
	 * Force-merges each cold block not yet marked merged. The merged flag is set and written to
	 * MAIN meta only when exactly one segment remains; otherwise the block is tried again on the
	 * next call.
	 */
	public void mergeColdBlockSegments() throws Exception {
		try (Connection storeCon = DBManager.getStoreConnection()) {
			for (DRBlock drBlock : coldBlockMap.values()) {
				if(!drBlock.isMerged()) {
					LOGGER.info("DRBlock '" + drBlock.blockName() + "' segments not merged!");
					drBlock.mergeIndex();
					int segmentCount = SearchService.getSegmentCount(drBlock);

					LOGGER.info("DRBlock '" + drBlock.blockName() + "' segment count after merge : " + segmentCount + ", IndexRefCount : " + LuceneIndexHandler.getIndexReaderRefCount(drBlock));
					if (segmentCount == 1) {
						drBlock.isMerged(true);
						persistenceHandler().updateToMetaFile(storeCon, drBlock, MetaFileType.MAIN);
					}
				}
			}
		}
	}

	/**
	 * Sums bytes on disk for cold blocks older than noDays; hot blocks are never counted.
	 */
	@Override
	public long getMainBlocksDiskSizeOlderThan(int noDays) throws Exception {
		long totalSize = 0;
		for (AuditLogDRBlock drBlock : coldBlockMap.values()) {
			if(drBlock.isOlderThan(noDays)) {
				totalSize += FileUtils.sizeOf(new File(drBlock.blockPath()));
			}
		}

		return totalSize;
	}

	/**
	 * Writes one request into a hot block taken from the queue, waiting until one is free. Input
	 * comes from a data file when a path is given, else from bulk data. An AlreadyClosedException
	 * requests a restart and returns an empty response; other exceptions propagate. Once stopping
	 * has begun the request is rejected.
	 */
	@Override
	public JSONObject addData(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		if(!isStopping()) {
			AuditLogDRBlock hotBlock = hotBlockQueue.take();
			try {
				if(request.dataFilePath() != null) {
					jResponse = hotBlock.addDataToIndex(request.dataFilePath(), request.fileEncoding(), request.splitBy());
				}
				else {
					jResponse = hotBlock.addDataToIndex(request.bulkData());
				}
			} catch (AlreadyClosedException ae) {
				LOGGER.error("HOT-INDEX-CLOSED : DRBlock '" + hotBlock.blockName() + "' is closed!");
				ae.printStackTrace();
				printAndRestart();
			} finally {
				// The put runs even when the swap to a new hot block throws, so the queue never
				// loses a block.
				AuditLogDRBlock nextBlock = hotBlock;
				try {
					// A block that filled up during this write is moved to cold and a new hot
					// block takes its place in the queue, keeping the queue at hotBlockCount()
					// blocks.
					if (hotBlock.isFull()) {
						moveHotBlockToCold(hotBlock);
						nextBlock = createHotBlock();
					}
				} finally {
					hotBlockQueue.put(nextBlock);
				}
			}

			return jResponse;
		}

		throw new Exception("DataEngine XNode is shutting down!");
	}

	@Override
	public JSONObject updateData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("Index-Update not supported for Audit-Log Repository '"+repositoryName()+"'!");
	}

	@Override
	public JSONObject deleteData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("Index-Delete not supported for Audit-Log Repository '"+repositoryName()+"'!");
	}

	/**
	 * A frozen retention of -1 turns the archive off, so old cold blocks are marked for deletion
	 * instead of frozen.
	 */
	private boolean isArchiveEnabled() {
		return frozenBlockRetentionDays() != -1;
	}

	/**
	 * Runs one retention pass. Cold blocks past main retention are first taken out of the cold map
	 * under the lock. With archiving on, stage-2 marking and stage-1 purging come next, then
	 * freezing of those blocks; with it off, the blocks are marked for deletion. Grace-period
	 * purges of archive and main blocks close the pass. Each freeze step checks for shutdown
	 * first.
	 */
	@Override
	public void archiveOldBlocks() throws Exception {
		ArrayList<AuditLogDRBlock> toArchiveBlocks = new ArrayList<>();
		synchronized (archive_lock) {
			Iterator<Map.Entry<String, AuditLogDRBlock>> iter = coldBlockMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, AuditLogDRBlock> entry = iter.next();
				if (entry.getValue().isOlderThan(mainBlockRetentionDays())) {
					toArchiveBlocks.add(entry.getValue());
					iter.remove();
				}
			}
		}

		if(isArchiveEnabled()) {
			int totalSuccess=0;
			ArrayList<AuditLogDRBlock> s2blocksToMark = getBlocksToMarkForDelete(false);
			markBlocks(s2blocksToMark);
			ArrayList<AuditLogDRBlock> s1blocksToMark = getBlocksToMarkForDelete(true);
			purgeArchiveBlocks(s1blocksToMark, true);
			for (AuditLogDRBlock drBlock : toArchiveBlocks) {
				if(!XNodeManager.isShutdownInitialized()) {
					try {
						// The flag passed to freezeBlock is true only when a positive stage-1
						// retention is set.
						drBlock.freezeBlock(frozenS1BlockRetentionDays() > 0);
						totalSuccess++;
						synchronized (archive_lock) {
							frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
						}
					} catch (Exception e) {
						// Where a freeze fails, the outcome depends on disk. If the cold folder
						// still exists the block returns to the cold map. If the folder is gone
						// and the state is COLD__TO_FROZEN it is recorded as frozen; otherwise
						// only the inconsistency is logged.
						if(!XNodeManager.isShutdownInitialized()) {
							File file = new File(defaultMainBlocksLocation()+drBlock.blockName());
							synchronized (archive_lock) {
								if (file.exists()) {
									coldBlockMap.put(drBlock.blockName(), drBlock);
								}else {
									if(drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString())) {
										frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
									}
									LOGGER.error("COLD-FREEZE :: block '"+drBlock.blockName()+" is in inconsistent state, index folder got deleted and is not in frozen state!");
								}
							}
						}
					}
				}
			}
			// Only blocks that froze successfully are added to the archive location's block count.
			if(!XNodeManager.isShutdownInitialized()) {
				DataRepositoryManager.updateCurrentArchiveLocationBlockCount(totalSuccess);
			}
		}
		else {
			// Without an archive each block is only marked for deletion and recorded in
			// deletedBlocksList; one block's failure is printed and the rest still proceed.
			for (AuditLogDRBlock drBlock:toArchiveBlocks) {
				try {
					//mark main block for deletion
					drBlock.markMainBlockForDeletion();
					deletedBlocksList.put(getDeletedObj(drBlock));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(!XNodeManager.isShutdownInitialized()) {
			ArrayList<AuditLogDRBlock> frozenBlocksToPurge = getBlocksToPurge(false);
			purgeArchiveBlocks(frozenBlocksToPurge, false);
			// purge main blocks
			ArrayList<AuditLogDRBlock> mainBlocksToPurge = getBlocksToPurge(true);
			purgeMainBlocks(mainBlocksToPurge);
			LOGGER.info("Total deleted blocks: " + deletedBlocksList.length());
		}
	}

	/**
	 * Each block's archive path is resolved, then the block is deleted at that path; exceptions
	 * are caught per block, so one failure does not stop the others.
	 */
	private void purgeArchiveBlocks(ArrayList<AuditLogDRBlock> blocks, boolean isStage1) {
		for (AuditLogDRBlock drBlock:blocks) {
			if(drBlock != null) {
				String absArchivePath = getBlockArchivePath(drBlock);
				try {
					drBlock.deleteArchiveBlock(absArchivePath, isStage1);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				LOGGER.info("Unable to find meta entry for archive block");
			}
		}
	}

	/**
	 * Deletes main-storage blocks past their grace period, catching errors per block so the rest
	 * still run.
	 */
	private void purgeMainBlocks(ArrayList<AuditLogDRBlock> blocks) {
		for (AuditLogDRBlock drBlock:blocks) {
			if(drBlock != null) {
				try {
					drBlock.deleteMainBlock();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				LOGGER.info("Unable to find meta entry for MAIN block in archive meta!!!");
			}
		}
	}

	/**
	 * Marks stage-2 blocks for deletion and records each one. A block that fails is put back into
	 * frozenBlockMap, from which getBlocksToMarkForDelete removed it.
	 */
	private void markBlocks(ArrayList<AuditLogDRBlock> blocks) {
		for (AuditLogDRBlock drBlock:blocks) {
			if(drBlock != null) {
				try {
					drBlock.markArchiveBlockForDeletion();
					deletedBlocksList.put(getDeletedObj(drBlock));
				} catch (Exception e) {
					e.printStackTrace();
					synchronized (archive_lock) {
						frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
					}
				}
			} else {
				LOGGER.info("Unable to find meta entry for archive block");
			}
		}
	}

	private JSONObject getDeletedObj(AuditLogDRBlock drBlock) throws Exception {
		JSONObject blockObj = new JSONObject();
		blockObj.put("block_name", drBlock.blockName());
		blockObj.put("range_from", drBlock.rangeFrom());
		blockObj.put("range_to", drBlock.rangeTo());
		// Seconds, not milliseconds: for example 5,123 ms becomes 5.
		blockObj.put("deleted_time", System.currentTimeMillis() / 1000);
		return blockObj;
	}

	/**
	 * Defrosts one archive block in two phases. Under archive_lock the name must be frozen and not
	 * yet defrosting; the block is built from its archive row, set to FROZEN__TO_DEFROST and moved
	 * to defrostBlockMap. The slow defrost then runs outside the lock. Because the check and the
	 * move share one lock, a second request for the same name sees the defrost entry and is
	 * rejected.
	 */
	@Override
	public JSONObject loadArchiveBlocks(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		String absArchivePath = null;
		AuditLogDRBlock defrostingBlock = null;
		String blockName = request.blockName();
		synchronized (archive_lock) {
			try {
				AuditLogDRBlock defrostBlock = defrostBlockMap.get(blockName);
				Integer frozenBlockIndex = frozenBlockMap.get(blockName);
				// The four combinations: neither map means unknown, defrost only means already
				// indexed or indexing, frozen only is the valid case, and both is treated as
				// inconsistent.
				if (defrostBlock == null && frozenBlockIndex == null) {
					throw new Exception("EXCEPTION while processing defrost-request, no info found about the archive block - " + blockName);
				} else if (defrostBlock != null && frozenBlockIndex == null) {
					throw new Exception("EXCEPTION while processing defrost-request, the archive block - " + blockName + " is already indexed/indexing!");
				} else if (defrostBlock == null && frozenBlockIndex != null) {
					try (Connection connection = DBManager.getStoreConnection()) {
						JSONObject blockObj = persistenceHandler().readFromMetaFile(connection, MetaFileType.ARCHIVE, blockName);
						defrostingBlock = buildDRBlock(blockObj, false);
					}
					if (defrostingBlock == null) {
						throw new Exception("EXCEPTION while processing defrost-request, unable to find meta entry for archive block - " + blockName);
					}

					absArchivePath = getBlockArchivePath(defrostingBlock);
					if (absArchivePath == null) {
						throw new Exception("EXCEPTION while processing defrost-request, unable to find the raw file for archive block - " + blockName);
					}
					LOGGER.info("DEFROSTING archive block '" + blockName + "' from the path - " + absArchivePath);
					// The status and state are set before the block enters defrostBlockMap, so a
					// crash from here on leaves FROZEN__TO_DEFROST, which
					// loadArchiveBlocksFromMetaFile rolls back on the next start.
					defrostingBlock.status(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString());
					defrostingBlock.changeStateTo(AuditLogDRBlock.State.FROZEN__TO_DEFROST);
					defrostBlockMap.put(blockName, defrostingBlock);
					frozenBlockMap.remove(blockName);
				} else {
					throw new Exception("EXCEPTION while processing defrost-request, frozen and defrost map not in expected state!");
				}
			}
			catch (Exception e) {
				if(defrostingBlock != null) {
					defrostingBlock.status(e.getMessage());
					defrostingBlock.updateToMetaFile(MetaFileType.ARCHIVE);
				}
				throw e;
			}

		}
		
		// A disk-space refusal throws inside this try, so it takes the same rollback to FROZEN as
		// a failed defrost.
		try {
			if(!request.canLoad()) {
				throw new Exception("Insufficient Disk Space, available disk space: " + request.availableSpace());
			}

			// Blocks of the legacy version use the separate legacy defrost path.
			if (defrostingBlock.version() == DRBlock.VERSION_LEGACY_V1) {
				jResponse = defrostingBlock.defrostLegacy(absArchivePath);
			} else {
				jResponse = defrostingBlock.defrost(absArchivePath);
			}
		}
		catch (Exception e) {
			// if defrosting fails, put the block back into the frozen state
			if(!XNodeManager.isShutdownInitialized()) {
				synchronized (archive_lock) {
					// Rollback runs only while the block still shows FROZEN__TO_DEFROST. The error
					// message becomes its status, with a fallback naming the archive file when the
					// exception has no message. During shutdown the maps are left as they are, and
					// the next start's archive load repairs the state.
					if (defrostingBlock != null && defrostingBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString())) {
						String message = e.getMessage();
						defrostingBlock.status(message != null ? message : "Unable to load corrupted archive: " + new File(absArchivePath).getName());
						defrostingBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
						defrostBlockMap.remove(defrostingBlock.blockName());
						frozenBlockMap.put(defrostingBlock.blockName(), defrostingBlock.metaIndex());
					}
				}
			}
			else {
				e.printStackTrace();
			}
			throw e;
		}
		return jResponse;
	}

	@Override
	public JSONObject unloadArchiveBlocks(DataRepositoryActionRequest request) throws Exception {
		return unloadArchiveBlocks(request.blockName());
	}

	/**
	 * Freezes a defrosted block back, all under archive_lock. The name must be in defrostBlockMap
	 * and not in frozenBlockMap; it moves to frozenBlockMap with status "-". Its defrost folder is
	 * deleted. If the folder survives, the state becomes FROZEN__DEFROST_INDEX_ND, otherwise
	 * FROZEN.
	 */
	public JSONObject unloadArchiveBlocks(String blockName) throws Exception {
		JSONObject jResponse = new JSONObject();
		DRBlock toFreezeBlock = null;
		synchronized (archive_lock) {
			DRBlock defrostBlock = defrostBlockMap.get(blockName);
			Integer frozenBlockIndex = frozenBlockMap.get(blockName);
			if(defrostBlock == null && frozenBlockIndex == null) {
				throw new Exception("EXCEPTION while processing freeze-request, no info found about the archive block - "+blockName);
			}
			else if(defrostBlock == null && frozenBlockIndex != null) {
				throw new Exception("EXCEPTION while processing freeze-request, the archive block - "+blockName+" is already frozen!");
			}
			else if(defrostBlock != null && frozenBlockIndex == null) {
				toFreezeBlock = defrostBlock;
				LOGGER.info("FREEZING DEFROST archive block '"+blockName+"' in the path - "+defaultDefrostBlocksLocation()+blockName);
				defrostBlockMap.remove(toFreezeBlock.blockName());
				frozenBlockMap.put(toFreezeBlock.blockName(), toFreezeBlock.metaIndex());
				toFreezeBlock.status("-");
				File file = new File(defaultDefrostBlocksLocation()+blockName);
				FileUtils.deleteDirectory(file);
				if(file.exists()){
					toFreezeBlock.changeStateTo(AuditLogDRBlock.State.FROZEN__DEFROST_INDEX_ND);
				}else{
					toFreezeBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
				}
			}
			else {
				throw new Exception("EXCEPTION while processing freeze-request, frozen and defrost map not in expected state!");
			}

			jResponse.put("error_code", 0);
		}

		return jResponse;
	}

	/**
	 * Names are gathered first because unloadArchiveBlocks removes entries from defrostBlockMap,
	 * and removing them during this iteration would throw ConcurrentModificationException. An
	 * exception from one unload stops the remaining ones.
	 */
	public void unloadOldArchiveBlocks() throws Exception {
		ArrayList<String> toUnloadBlocks = new ArrayList<>();
		for (AuditLogDRBlock drBlock : defrostBlockMap.values()) {
			if(drBlock.isCreationTimeOlderThan(defrostBlockRetentionDays())) {
				toUnloadBlocks.add(drBlock.blockName());
			}
		}

		// Unloading halts once shutdown starts; names not yet reached stay defrosted.
		for (String blockName : toUnloadBlocks) {
			if(!XNodeManager.isShutdownInitialized()) {
				unloadArchiveBlocks(blockName);
			}
		}
	}

	/**
	 * Works only on hot or cold blocks; getHotOrColdBlock throws for any other name.
	 */
	public void reindexBlockFromRawFile(String blockName, PrintStream ps) throws Exception{
		AuditLogDRBlock block = getHotOrColdBlock(blockName);
		block.reindexFromRawFile(ps);
	}

	/**
	 * Runs a Lucene index check on a hot or cold block and returns its status. A failure to close
	 * the writer is only logged, and the check still runs. reopenHotIndexWriter is called in
	 * finally whether or not the check succeeds.
	 */
	public CheckIndex.Status checkBlockIndex(String blockName, PrintStream ps) throws Exception{
		AuditLogDRBlock block = getHotOrColdBlock(blockName);
		try{
			// A HOT block's index writer is closed first, so the check or repair does not run
			// against an index that is still being written; it is opened again afterwards.
			if(AuditLogDRBlock.State.HOT.toString().equalsIgnoreCase(block.currentBlockStateAction().toString())){
				block.currentBlockStateAction().closeIndexWriter();
			}
		}
		catch (Exception ex){
			LOGGER.info("Exception in closing index writer");
		}
		try {
			return block.checkIndex(ps);
		} finally {
			block.reopenHotIndexWriter();
		}
	}

	/**
	 * Rebuilds raw-data/rawData.gz from a hot or cold block's index. The old raw folder is deleted
	 * first. Documents are then read in ascending order of the schema's range field, 10000 per
	 * page using searchAfter, and each becomes one tab-separated line of field values in
	 * getIndexFields() order. A field missing from a document yields a null entry.
	 */
	public void rewriteRawFileFromIndexBlock(String blockName, PrintStream ps) throws Exception{
		long totalRecords = 0;
		IndexSearcher indexSearcher = null;
		GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;
		AuditLogDRBlock block = getHotOrColdBlock(blockName);
		String rawDir = block.dataRepository().defaultMainBlocksLocation() + File.separator + blockName + File.separator + "raw-data" + File.separator;
		if(new File(rawDir).exists()){
			FileUtils.deleteDirectory(new File(rawDir));
		}
		if(!new File(rawDir).exists()){
			new File(rawDir).mkdirs();
		}
		try{
			ArrayList<DRIndexField> fieldList = block.dataRepository().getIndexFields();
			// The raw copy is written as UTF-8 with tab separators, the same layout
			// addMigrationData uses for its raw file.
			gzipCsvWriteHandle = new GzipUtil().getGzipCsvWriteHandle(rawDir+"rawData.gz",  "UTF-8", '\t');
			indexSearcher = LuceneIndexHandler.getIndexSearcher(block);
			Sort sortBy = new Sort();
			SortField sortField = new SortedNumericSortField(block.dataRepository().schema().getRangeField(), SortField.Type.LONG, false);
			sortBy.setSort(sortField);
			int batchCount = 10000;
			int batchNo = 1;
			boolean hasMore = true;
			ScoreDoc afterScoreDoc = null;
			while(hasMore){
				// searchAfter with the last hit of the previous page continues from where that
				// page ended; the first call passes null and starts from the beginning.
				TopDocs topDocs = indexSearcher.searchAfter(afterScoreDoc, new MatchAllDocsQuery(), batchCount, sortBy);
				if(topDocs != null) {
					ScoreDoc[] scoreHits = topDocs.scoreDocs;
					totalRecords = topDocs.totalHits;
					int currentfetchCount = scoreHits.length;
					for (int i = 0; i < currentfetchCount; i++) {
						Document doc = indexSearcher.doc(scoreHits[i].doc);
						String[] lineData = new String[fieldList.size()];
						int index = 0;
						for (DRIndexField indexField : fieldList) {
							lineData[index++] = doc.get(indexField.getFieldName());
						}
						gzipCsvWriteHandle.writeNext(lineData);
					}
					if(scoreHits.length > 0) {
						afterScoreDoc = scoreHits[scoreHits.length - 1];
					}
				}
				// Example: with 25000 total hits, page 1 ends at 10000 and page 2 at 20000, and
				// page 3 reaches 30000 ≥ 25000 and stops, so three searches run. An empty index
				// has 0 hits and stops after one search.
				if(totalRecords <= (batchNo * batchCount)){
					hasMore = false;
				}
				else{
					batchNo++;
				}
			}
		}
		finally{
			if(gzipCsvWriteHandle != null){
				gzipCsvWriteHandle.close();
			}
			if(indexSearcher!= null){
				LuceneIndexHandler.releaseIndexSearcher(indexSearcher, block);
				indexSearcher = null;
			}
		}
	}

	/**
	 * Repairs a hot or cold block's index from a CheckIndex.Status such as checkBlockIndex
	 * returns, closing and reopening the hot writer around the repair as that method does.
	 */
	public void repairBlockIndex(String blockName, PrintStream ps, CheckIndex.Status status)  throws Exception{
		AuditLogDRBlock block = getHotOrColdBlock(blockName);
		try{
			if(AuditLogDRBlock.State.HOT.toString().equalsIgnoreCase(block.currentBlockStateAction().toString())){
				block.currentBlockStateAction().closeIndexWriter();
			}
		}
		catch (Exception ex){
			LOGGER.info("Exception in closing index writer");
		}
		try {
			block.repairIndex(ps, status);
		} finally {
			block.reopenHotIndexWriter();
		}
	}

	/**
	 * Document count in the block's raw file, for comparison with getIndexDocCount; throws when
	 * the name is neither hot nor cold.
	 */
	public int getRawDocCount(String blockName) throws Exception{
		AuditLogDRBlock block = getHotOrColdBlock(blockName);
		return block.getRawDocCount();
	}

	/**
	 * Document count in the block's index; throws when the name is neither hot nor cold.
	 */
	public int getIndexDocCount(String blockName) throws Exception{
		AuditLogDRBlock block = getHotOrColdBlock(blockName);
		return block.getIndexDocCount();
	}

	/**
	 * Registers archive block rows received for this repository. Every entry must carry
	 * block_name, state, range_from and range_to, and a missing key throws before anything is
	 * written to meta. Rows are entered in frozenBlockMap with index 0, then inserted into ARCHIVE
	 * meta in one call. When the request has no entry for this repository, nothing changes and
	 * error_code 0 is still returned.
	 */
	@Override
	public JSONObject syncBlocksMeta(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();

		JSONObject syncObjList = request.dataRepositoryListObj();
		if(syncObjList.has(repositoryName())) {
			JSONArray blockList = syncObjList.getJSONArray(repositoryName());
			int len = blockList.length();
			for (int i = 0; i < len; i++) {
				JSONObject blockObj = blockList.getJSONObject(i);
				if(blockObj.has("block_name") && blockObj.has("state") && blockObj.has("range_from") && blockObj.has("range_to")) {
					blockObj.put("block_id", 0);
					String zipPassword = blockObj.optString("zip_password", "");
					// Only a non-blank zip password is encrypted before storage; blank values are
					// kept as sent.
					if(zipPassword != null && !zipPassword.trim().isEmpty())
						blockObj.put("zip_password", CryptoUtil.encrypt(zipPassword, 2));
					frozenBlockMap.put(blockObj.getString("block_name"), 0);
				}
				else {
					throw new Exception("EXCEPTION while processing sync-block-request, missing parameters(block_name|state|range_from|range_to)");
				}
			}

			try (Connection connection = DBManager.getStoreConnection()) {
				persistenceHandler().addToMetaFile(connection, blockList, MetaFileType.ARCHIVE);
			}
		}

		jResponse.put("error_code", 0);
		return jResponse;
	}

	/**
	 * Only stops the commit scheduler, letting a run already in progress finish; it always returns
	 * true.
	 */
	@Override
	public boolean drop() throws Exception {
		// Close scheduler
		if(!scheduler.isShutdown()) {
			scheduler.shutdown();
		}


		LOGGER.info("DROPPED DataRepository '"+repositoryName()+"'!");
		return true;
	}

	/**
	 * Only raises the flag; addData and addMigrationData check it and refuse new work from then
	 * on.
	 */
	@Override
	public void doStop() {
		shutdown = true;
	}

	/**
	 * Returns false if any final commit throws; the loop stops at that commit.
	 */
	@Override
	public boolean doClose() {
		boolean isSuccess = true;
		try {
			// Close scheduler
			scheduler.shutdown();
			// The scheduler is stopped first, so no scheduled commit races this last commit of
			// each hot block, taken from the queue in turn.
			for (int i = 0; i < hotBlockMap.size(); i++) {
				// With N hot blocks, N calls each take the head and return it to the tail, so each
				// block gets one commit when no other thread holds one. A queue timeout skips that
				// turn.
				commitHotBlocks();
			}
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}

		return isSuccess;
	}

	@Override
	public boolean isStopping() {
		return shutdown;
	}

	/**
	 * Cold blocks are looked up first, so callers always receive a block or an exception, never
	 * null.
	 */
	private AuditLogDRBlock getHotOrColdBlock(String blockName) throws Exception {
		AuditLogDRBlock block = coldBlockMap.get(blockName);

		if(block == null) {
			block = hotBlockMap.get(blockName);
		}

		if(block == null) {
			throw new Exception("Unable to find Hot/Cold - DRBlock with the name : "+blockName);
		}

		return block;
	}

	/**
	 * One scheduled run commits one hot block. Every Throwable is caught because
	 * ScheduledExecutorService stops a fixed-delay task for good once a run throws.
	 */
	private final class HotIndexCommitter implements Runnable {
		@Override
		public void run() {
			try {
				// The thread is renamed on each run so log lines show which repository is
				// committing.
				Thread.currentThread().setName("HotIndexCommitter_" + repositoryName());
				commitHotBlocks();
			} catch (Throwable e) {
				LOGGER.error("EXCEPTION HotIndexCommitter : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one cold block directly from data files, bypassing the hot queue. A Lucene index and
	 * a gzip raw copy are written under the block's folder. Parse errors are counted per line, and
	 * the line numbers are kept per file. The index is committed after each file and force-merged
	 * to one segment at the end. The block is then registered in MAIN meta and the cold map.
	 */
	@Override
	public JSONObject addMigrationData(DataRepositoryActionRequest request) throws Exception {
		// Requests for this one repository name are handed to AdapMigrationUtil.
		if(request.dataRepository().repositoryName().equalsIgnoreCase("AdapADLogonAuditLog")) {
			return AdapMigrationUtil.addMigrationData(this, request);
		}

		JSONObject jResponse = new JSONObject();
		int READ_BUF_SIZE = 4056;
		JSONArray errorLineList = new JSONArray();
		JSONArray dataFilePathList = request.dataFilePathList();
		Charset fileEncoding = request.fileEncoding();
		long blockCreationTime = request.creationTime();
		char splitBy = request.splitBy();
		ArrayList<DRIndexField> fieldList = getIndexFields();
		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;
		IndexWriter indexWriter = null;
		// The name comes from the request's creation time, for example creation time 5000 gives
		// prefix_5000; validateMigrationData rebuilds the same name to check the result.
		String blockName = blockPrefix()+"_"+blockCreationTime;
		String blockPath = defaultMainBlocksLocation()+File.separator+blockName+File.separator;
		String rawDataFilePath = blockPath+File.separator+"raw-data"+File.separator+"rawData.gz";
		int errLineCount = 0;
		int indexedCount = 0;
		int totalCount = 0;
		int lineNo = 0;
		boolean isMSSql = false;
		String msSQLLineTerminator = "|**|**|";
		String msSQLFieldTerminator = "\\|\\*\\*\\|";

		LOGGER.info("DATA MIGRATION :: Going to migrate data to block '"+blockName+"'");
		try {
			File rawDataDir = new File(blockPath+File.separator+"raw-data");
			if(!rawDataDir.exists()) {
				rawDataDir.mkdirs();
			}

			// UTF-16 input is read in the multi-line format with the "|**|**|" record end and
			// "|**|" field separator; every other encoding goes through CsvReader with splitBy.
			if(fileEncoding != null && fileEncoding.toString().equalsIgnoreCase("UTF-16")) {
				isMSSql = true;
			}
			indexWriter = LuceneIndexHandler.getIndexWriter(blockPath+"luc-index", getAnalyzerWrapper(), getIndexSortObj());
			gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(rawDataFilePath,  "UTF-8",  '\t');

			Long elapsedIndexTimeMillis = System.currentTimeMillis();
			for (int pathIndex = 0; pathIndex < dataFilePathList.length(); pathIndex++) {

				String dataFilePath = dataFilePathList.getString(pathIndex);
				JSONArray fileErrorLineList = new JSONArray();
				BufferedReader br = null;
				CsvReader csvReader = null;
				// Line numbers restart for each file, so the numbers in errorLineList are relative
				// to their own file.
				lineNo = 0;
				try {
					if(fileEncoding == null) {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath)), READ_BUF_SIZE);
					}
					else {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath), fileEncoding), READ_BUF_SIZE);
					}

					// Shutdown is checked once per file, before reading it; a file already being
					// read is finished.
					if(isStopping()) {
						throw new Exception("DataEngine XNode is shutting down!");
					}

					if(isMSSql) {
						String line = "";
						while((line = br.readLine()) != null) {
							try {
								lineNo++;
								String secondline;
								// Check if the line ends with "|**|**|"
								if (!line.endsWith(msSQLLineTerminator)) {
									// If not, keep reading lines until we find one that ends with "|**|**|"
									while ((secondline = br.readLine()) != null) {
										lineNo++;
										// Physical lines are joined with nothing in between until
										// the record ends with the terminator, so lineNo ends on
										// the record's last line and an error reports that line.
										line += secondline;
										// Stop reading lines if we've reached the end of the file
										// or if the line ends with "|**|**|"
										if (line.endsWith(msSQLLineTerminator)) {
											break;
										}
									}
								}
								totalCount++;
								// The -1 limit keeps trailing empty fields, and a count that still
								// differs from the schema's field count is passed through
								// fillMissingCols.
								String[] colVals = line.split(msSQLFieldTerminator, -1);
								if(colVals.length != fieldList.size()) {
									colVals = DRBlock.fillMissingCols(colVals, fieldList.size());
								}
								Document doc = DRBlock.getLucDocument(colVals, fieldList);
								indexWriter.addDocument(doc);
								gzipCsvWriteHandle.writeNext(colVals);
								indexedCount++;
							} catch (Exception e) {
								LOGGER.error("Archive Index Parsing Exception["+e.getMessage()+"] :: "+line);
								errLineCount++;
								fileErrorLineList.put(lineNo);
							}
						}
						// Committing after each file keeps that file's documents durable even if a
						// later file fails.
						indexWriter.commit();
					}
					else {
						csvReader = new CsvReader(br, splitBy);
						csvReader.setSafetySwitch(false);
						while (csvReader.readRecord()) {
							lineNo++;
							totalCount++;
							try {
								String[] colVals = csvReader.getValues();
								String[] colValsEsc = new String[colVals.length];
								for (int i = 0; i < colVals.length; i++) {
									// Each doubled backslash becomes one, and a value equal to \N
									// after that becomes empty.
									colValsEsc[i] = colVals[i].replace("\\\\", "\\");
									if(colValsEsc[i].equals("\\N")){
										colValsEsc[i] = "";
									}
								}
								if(colValsEsc.length != fieldList.size()) {
									colValsEsc = DRBlock.fillMissingCols(colValsEsc, fieldList.size());
								}
								Document doc = DRBlock.getLucDocument(colValsEsc, fieldList);
								indexWriter.addDocument(doc);
								gzipCsvWriteHandle.writeNext(colValsEsc);
								indexedCount++;
							} catch (Exception e) {
								LOGGER.error("Archive Index Parsing Exception["+e.getMessage()+"] :: "+csvReader.getRawRecord());
								errLineCount++;
								fileErrorLineList.put(lineNo);
							}
						}
						indexWriter.commit();
					}

					// One array of error line numbers is added per file read to the end, so
					// errorLineList[i] belongs to the i-th file.
					errorLineList.put(fileErrorLineList);
				} finally {
					if(csvReader != null) {
						csvReader.close();
					}
					if(br != null) {
						br.close();
					}
				}
			}
			long elapsedMergeTimeMillis = System.currentTimeMillis();
			// The blocking merge to one segment lets isMerged below be true for this block without
			// a later mergeColdBlockSegments pass.
			indexWriter.forceMerge(1, true);
			indexWriter.commit();
			elapsedMergeTimeMillis = System.currentTimeMillis() - elapsedMergeTimeMillis;
			elapsedIndexTimeMillis = System.currentTimeMillis() - elapsedIndexTimeMillis;
			LOGGER.info("DATA MIGRATION :: Total time to merge index : "+elapsedMergeTimeMillis);
			LOGGER.info("DATA MIGRATION :: Total time to index block '"+blockName+"' :: "+elapsedIndexTimeMillis);
			LOGGER.info("DATA MIGRATION :: Index-Document count :: "+indexWriter.getDirectory()+" : "+indexWriter.numDocs());
			long blockSize = FileUtils.sizeOf(new File(blockPath));
			long rawSize = FileUtils.sizeOf(new File(blockPath+"raw-data"));
			int docCount = indexWriter.numDocs();
			// Created as COLD with range 0–0 first, because the range is read from this block's
			// own index just after.
			AuditLogDRBlock drBlock = AuditLogDRBlock.loadBlock(this, blockName, DRBlock.CURRENT_VERSION, AuditLogDRBlock.State.COLD.toString(), "-", blockCreationTime, (long)0, (long)0, docCount, blockSize, rawSize, 0);
			boolean isMerged = SearchService.getSegmentCount(drBlock) == 1;
			JSONObject jRes = SearchService.getMinMaxLongField(this.schema().getRangeField(), drBlock);
			// A min or max of -1 is stored as 0.
			long rangeFrom = jRes.getLong("min") == -1? 0 : jRes.getLong("min");
			long rangeTo = jRes.getLong("max") == -1? 0 : jRes.getLong("max");
			drBlock.isMerged(isMerged);
			drBlock.rangeFrom(rangeFrom);
			drBlock.rangeTo(rangeTo);

			try (Connection connection = DBManager.getStoreConnection()) {
				persistenceHandler().addToMetaFile(connection, drBlock, MetaFileType.MAIN);
			}
			// Adding to the cold map is the last step, so validateMigrationData can treat a block
			// present there as fully migrated.
			coldBlockMap.put(drBlock.blockName(), drBlock);

			LOGGER.info("DATA MIGRATION :: Successfully migrated data! [blockName : " + blockName + "]");

			jResponse.put("error_code", 0);
			jResponse.put("error_count", errLineCount);
			jResponse.put("error_line_list", errorLineList);
			jResponse.put("index_process_time", elapsedIndexTimeMillis);
			jResponse.put("indexed_doc_count", indexedCount);
			jResponse.put("actual_doc_count", docCount);
			jResponse.put("line_count", totalCount);
		} finally {
			if(indexWriter != null) {
				// The index directory is closed as well as the writer.
				indexWriter.close();
				indexWriter.getDirectory().close();
				indexWriter = null;
			}

			if(gzipCsvWriteHandle != null) {
				gzipCsvWriteHandle.close();
			}
		}

		return jResponse;
	}

	/**
	 * Reports migration_status 0 when the block named from the request's creation time is in the
	 * cold map. Otherwise it deletes that block's MAIN meta row and folder and reports 1, so the
	 * block can be migrated again. Any exception also reports 1, and error_code is always 0.
	 */
	@Override
	public JSONObject validateMigrationData(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();

		try {
			long blockCreationTime = request.creationTime();
			String blockName = blockPrefix()+"_"+blockCreationTime;
			LOGGER.info("DATA MIGRATION :: Validating block '"+blockName+"'...");
			if(coldBlockMap.containsKey(blockName)) {
				jResponse.put("migration_status", 0);
				LOGGER.info("DATA MIGRATION :: Block '"+blockName+"' already migrated!");
			} else {
				LOGGER.info("DATA MIGRATION :: Block '"+blockName+"' not migrated completely!");
				try (Connection connection = DBManager.getStoreConnection()) {
					persistenceHandler().deleteFromMetaFile(connection, blockName, MetaFileType.MAIN);
				}
				LOGGER.info("DATA MIGRATION :: Deleted block information from meta file!");

				File blockDir = new File(this.defaultMainBlocksLocation()+File.separator+blockName);
				if(blockDir.exists()) {
					FileUtils.deleteDirectory(blockDir);
					boolean status = !blockDir.exists();
					LOGGER.info("DATA MIGRATION :: Deleted block index! status : "+status);
				}
				jResponse.put("migration_status", 1);
			}
			LOGGER.info("DATA MIGRATION :: Block '"+blockName+"' validation completed!");
		} catch (Exception e) {
			e.printStackTrace();
			jResponse.put("migration_status", 1);
		}
		jResponse.put("error_code", 0);

		return jResponse;
	}

	/**
	 * Adds without taking archive_lock and replaces any cold block of the same name.
	 */
	public void addBlockToColdMap(AuditLogDRBlock drBlock) {
		coldBlockMap.put(drBlock.blockName(), drBlock);
	}

	/**
	 * Returns the instance retention keeps appending to, so a caller sees later additions until
	 * resetDeletedBlocksList replaces it.
	 */
	public JSONArray getDeletedBlocksList() {
		return deletedBlocksList;
	}

	/**
	 * Swaps in a new empty array; a caller still holding the old one gets no further entries.
	 */
	public void resetDeletedBlocksList() {
		deletedBlocksList = new JSONArray();
	}
}
