/*
 * Keeps a data repository's index blocks in three maps keyed by block name (hot, cold, and
 * cold-to-hot), loaded in pages from a "main" metadata table when the object is built. Hot blocks
 * take turns through a bounded blocking queue. addData takes one, indexes into it and puts back
 * either that block or a replacement when it is full. A scheduled committer takes one per run,
 * commits it and puts it back. Repeated queue timeouts or closed-index errors raise a restart
 * signal once. dr_lock guards the map changes made by addData and deleteData, and each block's
 * index_lock serializes work on that block's index.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.dataengine.commons.utils.ConsoleOut;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.database.DBManager;

import java.io.File;
import java.io.PrintStream;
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
import org.apache.lucene.store.AlreadyClosedException;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenericDR extends DataRepository {
	
	private HashMap<String, GenericDRBlock> hotBlockMap;
	private HashMap<String, GenericDRBlock> coldBlockMap;
	private HashMap<String, GenericDRBlock> coldToHotBlockMap;
	/**
	 * Holds the hot blocks not currently taken by a writer or the committer; its capacity is set
	 * to hotBlockCount in initHotBlocks, and every taker must put a block back, or later takers
	 * wait.
	 */
	private BlockingQueue<GenericDRBlock> hotBlockQueue;
	
	/**
	 * Guards moves between the block maps in addData and deleteData; the read-only lookups and
	 * drop iterate the maps without taking it.
	 */
	public final Object dr_lock = new Object();
	/**
	 * Volatile because doStop sets it on one thread while request threads read it through
	 * isStopping.
	 */
	private volatile boolean shutdown = false;
	
	/**
	 * A single thread, so at most one HotIndexCommitter run is active at any moment.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> schedulerFuture;
	
	/**
	 * Counts consecutive AlreadyClosedException failures in commitHotBlocks; a successful commit
	 * resets it to 0.
	 */
	private int hotIndexErrCount = 0;

	private int blockingQueueTimeout = Environment.XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT.value();

	private int commitFailureThreshold = Environment.XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD.value();

	/**
	 * Counts consecutive queue-poll timeouts in getHotBlockFromQueue; any successful poll resets
	 * it to 0.
	 */
	private int commitFailureCount = 0;
	/**
	 * Makes printAndRestart act once only; later calls do nothing.
	 */
	private boolean restartedAlready = false;
	
	private static final Logger LOGGER = LogManager.getLogger("DataRepository");
	
	/**
	 * The order matters: loadMainBlocksFromMetaFile creates the maps that initHotBlocks reads, and
	 * the queue must exist before the committer's first run, which starts with no delay. An
	 * interval of 0 schedules no periodic commits.
	 */
	public GenericDR(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		super(drBean);
		initBlocksMetaFile();
		loadMainBlocksFromMetaFile();
		initHotBlocks();
		if(hotBlockRefreshInterval() != 0) {
			this.schedulerFuture = this.scheduler.scheduleWithFixedDelay(new HotIndexCommitter(), 0L, hotBlockRefreshInterval(), TimeUnit.SECONDS);
		}
	}

	@Override
	public GenericDR update(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		//check for updates in drBean and apply if any
		super.update(drBean);
		
		// cancel(false) lets a commit already running finish; the old schedule is dropped even
		// when the new interval is 0, which leaves no periodic commits at all.
		if(this.schedulerFuture != null) {
			schedulerFuture.cancel(false);
		}
		if(hotBlockRefreshInterval() != 0) {
			this.schedulerFuture = this.scheduler.scheduleWithFixedDelay(new HotIndexCommitter(),0L, hotBlockRefreshInterval(), TimeUnit.SECONDS);
		}
		return this;
	}
	
	/**
	 * Creates the main metadata table only when the persistence handler reports it missing; the
	 * store connection is closed by try-with-resources either way.
	 */
	private void initBlocksMetaFile() throws Exception {
		try(Connection connection = DBManager.getStoreConnection()) {
			if(!persistenceHandler().checkIfMetaFileExists(connection, MetaFileType.MAIN)) {
				LOGGER.info("CREATING Main-MetaInfo table for DataRepository '"+ repositoryName() +"'");
				persistenceHandler().createMetaFile(connection, MetaFileType.MAIN);
			}
			else {
				LOGGER.info("Main-MetaInfo table for DataRepository '"+ repositoryName() +"' already exists!");
			}
		}
	}
	
	/**
	 * Brings the hot-block count to hotBlockCount. With a count of 3 and 1 hot block loaded, it
	 * creates 2, reusing cold-to-hot blocks first. With 5 loaded, it moves 2 to cold, chosen by
	 * HashMap iteration order. The queue is built only afterwards, so every hot block fits and put
	 * never blocks here. A count of 0 or less makes the LinkedBlockingDeque constructor throw
	 * IllegalArgumentException.
	 */
	private void initHotBlocks() throws Exception {
		LOGGER.info("VALIDATING Hot-Blocks for DataRepository '"+ repositoryName() +"', [Allowed Hot-Blocks count : "+ hotBlockCount() +"] [Current Hot-Blocks count : "+ this.hotBlockMap.size() +"]");
		if(this.hotBlockMap.size() < hotBlockCount()) {
			int diff = hotBlockCount() - this.hotBlockMap.size();
			for (int i = 0; i < diff; i++) {
				createHotBlock();
			}
		}
		else if(this.hotBlockMap.size() > hotBlockCount()) {
			int diff = this.hotBlockMap.size() - hotBlockCount();
			for (int i = 0; i < diff; i++) {
				moveHotBlockToCold(this.hotBlockMap.values().iterator().next());
			}
		}
		
		this.hotBlockQueue = new LinkedBlockingDeque<GenericDRBlock>(this.hotBlockCount());
		for (GenericDRBlock drBlock : this.hotBlockMap.values()) {
			this.hotBlockQueue.put(drBlock);
		}
	}
	
	private void loadMainBlocksFromMetaFile() throws Exception {
		this.hotBlockMap = new HashMap<String, GenericDRBlock>();
		this.coldBlockMap = new HashMap<String, GenericDRBlock>();
		this.coldToHotBlockMap = new HashMap<String, GenericDRBlock>();
		int errCount = 0;
		// Rows are read in pages of 500 with a growing offset until a page comes back empty. For
		// 1,200 rows, it reads offsets 0, 500 and 1000 (200 rows), then 1500 (0 rows) ends the
		// loop.
		int batchFetchCount = 500;
		int fetchedCount = -1;
		int offset = 0;
		LOGGER.info("LOADING Main-Blocks for DataRepository '"+ repositoryName() +"'");
		try(Connection storeCon = DBManager.getStoreConnection()) {
			while(fetchedCount != 0) {
				JSONArray resultBlockList = persistenceHandler().readFromMetaFile(storeCon, MetaFileType.MAIN, offset, batchFetchCount);
				fetchedCount = resultBlockList.length();
				offset += batchFetchCount;
				for (int i = 0; i < fetchedCount; i++) {
					GenericDRBlock drBlock = null;
					try {
						drBlock = buildDRBlock(resultBlockList.getJSONObject(i));
						// Rows are sorted by the string form of the block's state action, compared
						// to a State name ignoring case; a null block or a state matching none of
						// the three is skipped without counting as an error.
						if (drBlock !=null && drBlock.currentBlockStateAction().toString().equalsIgnoreCase(GenericDRBlock.State.HOT.toString())) {
							// A hot block that is already full goes straight to cold at load time;
							// it was never in hotBlockMap, so the remove inside moveHotBlockToCold
							// does nothing.
							if (drBlock.isFull()) {
								moveHotBlockToCold(drBlock);
							} else { 
								hotBlockMap.put(drBlock.blockName(), drBlock);
							}
						}else if (drBlock !=null && drBlock.currentBlockStateAction().toString().equalsIgnoreCase(GenericDRBlock.State.COLD.toString())) {
							coldBlockMap.put(drBlock.blockName(), drBlock);
						}
						else if (drBlock !=null && drBlock.currentBlockStateAction().toString().equalsIgnoreCase(GenericDRBlock.State.COLD__TO_HOT.toString())) {
							coldToHotBlockMap.put(drBlock.blockName(), drBlock);
						}
					}
					catch (Exception e) {
						LOGGER.error("EXCEPTION while loading Main-Block : "+ (drBlock == null ? null : drBlock.blockName()) +" :: "+ e.getMessage());
						e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(),true));
						errCount++;
					}
				}	
			}
		}
		LOGGER.info("SUMMARY of Main-Blocks for DataRepository '"+ repositoryName() +"' [Hot Blocks : "+ hotBlockMap.size() +"] [Cold Blocks : "+ coldBlockMap.size() +"] ColdToHot Blocks : "+ coldToHotBlockMap.size()+ "] [Error Blocks : "+ errCount +"]");
	}
	
	protected GenericDRBlock buildDRBlock(JSONObject blockObj) throws Exception {
		GenericDRBlock block = null;
		// org.json getString, getInt and getLong throw JSONException on a missing key, so those
		// fields are mandatory; the opt* calls fill defaults ("" for strings, 0 for numbers, false
		// for booleans).
		String blockName = blockObj.getString("block_name");
		if(blockName !=null) {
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
			if(status == null || status.isEmpty()) {
				status = "-";
			}
			
			if(!repositoryName().equalsIgnoreCase(dataRepositoryName)) {
				throw new IllegalStateException("EXCEPTION while reading block meta file, dataRepositoryName doesn't match! Name in MetaFile : "+ dataRepositoryName +", Processing Name : "+ repositoryName());
			}
			// Only a prefix check; any state that begins with the HOT or COLD string form passes.
			if(!state.startsWith(GenericDRBlock.State.HOT.toString()) && !state.startsWith(GenericDRBlock.State.COLD.toString())) {
				throw new IllegalStateException("EXCEPTION while reading block meta file, block "+ blockName +" should be either in HOT or COLD or COLD__TO_HOT state, but current state - "+ state +"!");
			}
			// Only an exact HOT state (ignoring case) loads as a hot block; every other accepted
			// state, cold-to-hot included, goes through loadBlock with range, count and size
			// fields that default to 0 when absent.
			if(state.equalsIgnoreCase(GenericDRBlock.State.HOT.toString())) {
				block = GenericDRBlock.loadHotBlock(this, blockName, version, status, creationTime, blockId);
				block.encryptedZipPassword(zipPassword);
			}
			else {
				Long startTime = blockObj.optLong("range_from");
				Long endTime = blockObj.optLong("range_to");
				Integer docCount = blockObj.optInt("doc_count");
				Long size = blockObj.optLong("size");
				Long rawSize = blockObj.optLong("raw_size");
				block = GenericDRBlock.loadBlock(this, blockName, version, state, status, creationTime, startTime, endTime, docCount, size, rawSize, blockId);
				block.encryptedZipPassword(zipPassword);
				block.isMerged(isMerged);
			}
		}
		return block;
	}
	/**
	 * Reports the restart status and prints the marker line only on the first call; exceptions
	 * from it are printed and swallowed, so callers carry on.
	 */
	private void printAndRestart() {
		try {
			if(!restartedAlready)
			{
				Environment.updateDERestartStatus();
				ConsoleOut.println("HOT-INDEX-CLOSED");
				restartedAlready = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Waits up to blockingQueueTimeout seconds for a free hot block. With a threshold of 3, the
	 * fourth consecutive timeout triggers printAndRestart. The counter keeps rising after that,
	 * but further restart calls do nothing.
	 */
	private GenericDRBlock getHotBlockFromQueue() throws InterruptedException {
		GenericDRBlock drBlock = hotBlockQueue.poll(blockingQueueTimeout, TimeUnit.SECONDS);
		if (drBlock == null) {
			commitFailureCount++;
			if(commitFailureCount > commitFailureThreshold) {
				LOGGER.error("TimeOut in Blocking Queue - Unable to commit. Failed for last "+ commitFailureCount +" times. Going to Restart");
				printAndRestart();
			}
			return null;
		}
		commitFailureCount = 0;
		return drBlock;
	}
	/**
	 * Commits one hot block taken from the head of the queue and returns with nothing done on a
	 * timeout. The finally puts the block back even after a closed-index error or any other
	 * exception, so the queue keeps its size. Other exceptions still propagate to the caller.
	 */
	private void commitHotBlocks() throws Exception {
		GenericDRBlock drBlock = getHotBlockFromQueue();
		if (drBlock == null) {
			return;
		}
		try {
			drBlock.commitIndex();
			hotIndexErrCount = 0;
		}  catch(AlreadyClosedException ae) {
			hotIndexErrCount++;
			LOGGER.error("HOT-INDEX-CLOSED : DRBlock '"+ drBlock.blockName()+ "' is closed! ErrCount : "+ hotIndexErrCount);
			// Restart is signalled only after more than 100 consecutive closed-index errors across
			// commits.
			if(hotIndexErrCount > 100) {
				ae.printStackTrace();
				printAndRestart();
			}
			return;
		} finally {
			this.hotBlockQueue.put(drBlock);
		}
	}
	
	/**
	 * Reuses an arbitrary cold-to-hot block when one exists, otherwise creates a new block. It
	 * adds the block to hotBlockMap only, so the caller must put it in the queue. Name clashes are
	 * checked against hot blocks only.
	 */
	private GenericDRBlock createHotBlock() throws Exception {
		GenericDRBlock drBlock;
		if (this.coldToHotBlockMap.size() > 0) {
			drBlock = this.coldToHotBlockMap.remove(this.coldToHotBlockMap.keySet().iterator().next());
			drBlock.changeStateTo(GenericDRBlock.State.HOT);
			LOGGER.info("CHANGED STATE of DataRepository '"+ repositoryName() +"' - Block '"+ drBlock.blockName() +"' from COLD__TO_HOT to HOT");
		} else {
			Long currentTime = System.currentTimeMillis();
			// Block names use the creation time in milliseconds; a time already taken by a hot
			// block moves on to the next millisecond, so blocks created in the same millisecond
			// still get different names.
			while (this.hotBlockMap.containsKey(blockPrefix() +"_"+ currentTime)) {
				currentTime++;
			}
			String blockName = blockPrefix() +"_"+ currentTime;
			drBlock = GenericDRBlock.createHotBlock(this, blockName, currentTime, 0);
			LOGGER.info("CREATED Hot-Block '"+drBlock.blockName()+"' for DataRepository '"+ repositoryName() +"'");
		}
		this.hotBlockMap.put(drBlock.blockName(), drBlock);
		return drBlock;
	}
	
	/**
	 * Changes the block's state and moves it between maps but leaves the queue alone, so the
	 * caller decides what goes back into it.
	 */
	private void moveHotBlockToCold(GenericDRBlock drBlock) throws Exception {
		drBlock.changeStateTo(GenericDRBlock.State.COLD);
		this.hotBlockMap.remove(drBlock.blockName());
		this.coldBlockMap.put(drBlock.blockName(), drBlock);
		LOGGER.info("CHANGED STATE of DataRepository '"+ repositoryName() +"' - Block '"+ drBlock.blockName() +"' from HOT to COLD");
	}
	
	/**
	 * Returns every known block whose name matches any requested name ignoring case, by checking
	 * each block against the whole list. When a name appears in several maps, the later putAll
	 * wins: hot over cold-to-hot over cold.
	 */
	@Override
	public ArrayList<DRBlock> getBlocksFromList(JSONArray blockNameList) {
		LOGGER.info("# Going to get Indices From Request");
		ArrayList<DRBlock> refDRBlockList = new ArrayList<DRBlock>();
		int totalIndcices = this.coldBlockMap.size() + this.coldToHotBlockMap.size() + this.hotBlockMap.size();
		int selectedIndcices = 0;
		HashMap<String, DRBlock> blockMap = new HashMap<String, DRBlock>(coldBlockMap);
		blockMap.putAll(coldToHotBlockMap);
		blockMap.putAll(hotBlockMap);
		for (DRBlock drIndex : blockMap.values()) {
			String blockName =  drIndex.blockName();
			boolean isRequested = false;
			for(int i = 0 ; i < blockNameList.length(); i++) {
				if(blockNameList.getString(i).equalsIgnoreCase(blockName))
				{
					isRequested = true;
					break;
				}
			}
			if(isRequested) {
				refDRBlockList.add(drIndex);
				selectedIndcices++;
			}
		}
		LOGGER.info("[Selected Indices : "+ selectedIndcices +"/"+ totalIndcices +"]");
		return refDRBlockList;
	}

	/**
	 * Cold and cold-to-hot blocks are kept when their range overlaps the request. Hot blocks are
	 * always added whatever their range.
	 */
	@Override
	public ArrayList<DRBlock> getBlocksInRange(Long rangeFrom, Long rangeTo) throws Exception {
		LOGGER.info("# Going to get Indices in range : "+ rangeFrom +" - "+ rangeTo);
		ArrayList<DRBlock> refDRBlockList = new ArrayList<DRBlock>();
		int totalIndcices = this.coldBlockMap.size() + this.coldToHotBlockMap.size() + this.hotBlockMap.size();
		int selectedIndcices = 0;
		
		HashMap<String, DRBlock> blockMap = new HashMap<String, DRBlock>(coldBlockMap);
		blockMap.putAll(coldToHotBlockMap);
		for (DRBlock drIndex : blockMap.values()) {
			Long blockRangeFrom = drIndex.rangeFrom();
			Long blockRangeTo = drIndex.rangeTo();
			
			// The four tests together mean overlap. For a request of 100–200, a block of 150–300
			// passes the third test and a block of 50–120 passes the fourth. A null bound on
			// either side excludes the block.
			if(rangeFrom != null && rangeTo != null && blockRangeFrom != null && blockRangeTo != null &&
				(
					(blockRangeFrom >= rangeFrom && blockRangeTo <= rangeTo) 
					|| (blockRangeFrom <= rangeFrom && blockRangeTo >= rangeTo) 
					|| (blockRangeFrom >= rangeFrom && blockRangeFrom <= rangeTo)
					|| (blockRangeTo >= rangeFrom && blockRangeTo <= rangeTo) 
				)
			) {
				refDRBlockList.add(drIndex);
				selectedIndcices++;
			}
		}
		
		blockMap = new HashMap<String, DRBlock>(hotBlockMap); 
		for (DRBlock drIndex : blockMap.values()) {
			refDRBlockList.add(drIndex);
			selectedIndcices++;
		}
		LOGGER.info("[Selected Indices : "+ selectedIndcices +"/"+ totalIndcices +"]");
		return refDRBlockList;
	}

	/**
	 * Sums the on-disk size of cold and cold-to-hot blocks older than noDays; hot blocks are never
	 * counted.
	 */
	@Override
	public long getMainBlocksDiskSizeOlderThan(int noDays) throws Exception {
		long totalSize = 0;
		for (GenericDRBlock drBlock : coldBlockMap.values()) {
			if (drBlock.isOlderThan(noDays)) {
				totalSize = totalSize + FileUtils.sizeOf(new File(drBlock.blockPath()));
			}
		}
		for(GenericDRBlock drBlock : coldToHotBlockMap.values()) {
			if (drBlock.isOlderThan(noDays)) {
				totalSize = totalSize + FileUtils.sizeOf(new File(drBlock.blockPath()));
			}
		}
		return totalSize;
	}

	/**
	 * take() blocks until a hot block is free, so concurrent writers are capped at the queue size,
	 * and the block's index_lock is held for the whole write. A closed index signals restart and
	 * returns the empty response; other exceptions propagate after the block or its replacement is
	 * requeued. Shutdown is checked only on entry.
	 */
	@Override
	public JSONObject addData(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		if(!this.isStopping()) {
			GenericDRBlock hotBlock = this.hotBlockQueue.take();
			synchronized (hotBlock.index_lock) {
				try {
					try {
						if (request.dataFilePath() != null) {
							jResponse = hotBlock.addDataToIndex(request.dataFilePath(), request.fileEncoding(), request.splitBy());
						} else {
							jResponse = hotBlock.addDataToIndex(request.bulkData());
						}
					} catch(AlreadyClosedException ae) {
						LOGGER.error("HOT-INDEX-CLOSED : DRBlock '"+ hotBlock.blockName() + "' is closed!");
						ae.printStackTrace();
						printAndRestart();
					}
				} finally{
					// Runs even when indexing or the swap threw, so the queue always gets a block
					// back: a full block is swapped under dr_lock for a fresh or reclaimed hot block,
					// otherwise the same block is returned.
					GenericDRBlock nextBlock = hotBlock;
					try {
						if(hotBlock.isFull()) {
							synchronized (dr_lock) {
								moveHotBlockToCold(hotBlock);
								nextBlock = createHotBlock();
							}
						}
					} finally {
						this.hotBlockQueue.put(nextBlock);
					}
				}
			}
			return jResponse;
		}
		
		throw new Exception("DataEngine XNode is shutting down!");
	}
	
	@Override
	public JSONObject updateData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("indexUpdateData not supported for Generic Repository '"+ repositoryName() +"'!");
	}

	/**
	 * Snapshots every block under dr_lock, then runs the delete query on each block under its own
	 * index_lock without holding dr_lock. Cold blocks that are no longer full afterwards become
	 * cold-to-hot, so createHotBlock can reuse them. A failing block propagates its exception and
	 * skips the remaining blocks and the reclassification.
	 */
	@Override
	public JSONObject deleteData(DataRepositoryActionRequest request) throws Exception {
		LOGGER.info("Delete Query : "+ request.query());
		JSONObject jResponse = new JSONObject();
		if (!this.isStopping()) {
			HashMap<String, GenericDRBlock> tempBlockMap = new HashMap<String,GenericDRBlock>();
			synchronized (dr_lock) {
				for (GenericDRBlock drBlock : hotBlockMap.values()) {
						tempBlockMap.put(drBlock.blockName(), drBlock);
				}
				for(GenericDRBlock drBlock : coldToHotBlockMap.values()) {
					tempBlockMap.put(drBlock.blockName(), drBlock);
				}
				for (GenericDRBlock drBlock : coldBlockMap.values()) {
					tempBlockMap.put(drBlock.blockName(), drBlock);
				}
			}
			for (GenericDRBlock drBlock : tempBlockMap.values()) {
				synchronized (drBlock.index_lock) {
					drBlock.deleteDataFromIndex(request.query());
				}
			}
			synchronized (dr_lock) {
				Iterator<Map.Entry<String, GenericDRBlock>> coldBlockIter = coldBlockMap.entrySet().iterator();
				while (coldBlockIter.hasNext()) {
					GenericDRBlock drBlock = coldBlockIter.next().getValue();
					synchronized (drBlock.index_lock) {
						if(!drBlock.isFull()) {
							drBlock.changeStateTo(GenericDRBlock.State.COLD__TO_HOT);
							coldToHotBlockMap.put(drBlock.blockName(), drBlock);
							coldBlockIter.remove();
						}
					}
				}	
			}
			// The response reports zero errors whenever every block's delete returned normally.
			jResponse.put("error_code", 0);
			jResponse.put("error_count", 0);
			return jResponse;
		}
		throw new Exception("DataEngine XNode is shutting down!");
	}
	
	@Override
	public JSONObject syncBlocksMeta(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("syncBlocksMeta not supported for Generic Repository '"+ repositoryName() +"'!");
	}
	
	@Override
	public void archiveOldBlocks() throws Exception {
		throw new UnsupportedOperationException("archiveOldBlocks not supported for Generic Repository '"+ repositoryName() +"'!");
	}
	
	@Override
	public JSONObject loadArchiveBlocks(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("loadArchiveBlocks not supported for Generic Repository '"+ repositoryName() +"'!");
	}
	
	@Override
	public JSONObject unloadArchiveBlocks(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("unloadArchiveBlocks not supported for Generic Repository '"+ repositoryName() +"'!");
	}

	@Override
	public JSONObject addMigrationData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("addMigrationData not supported for Generic Repository '"+ repositoryName() +"'!");
	}
	@Override
	public JSONObject validateMigrationData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("validateMigrationData not supported for Generic Repository '"+ repositoryName() +"'!");
	}
	
	@Override
	public JSONObject fetchToDeleteBlocksMeta(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("fetchToDeleteBlocksMeta not supported for Generic Repository '"+ repositoryName() +"'!");
	}
	
	/**
	 * Closes each block's index writer under its lock before deleting the directory, then drops
	 * the metadata table and removes the metadata file. deleteQuietly swallows errors, so the
	 * exists() check is the only report of a failed delete, and the method returns true either
	 * way. The scheduler is shut down without waiting for a running commit.
	 */
	@Override
	public boolean drop() throws Exception {
		File repoFile = new File(defaultMainBlocksLocation());
		for (GenericDRBlock drBlock : hotBlockMap.values()) {
			synchronized (drBlock.index_lock) {
				drBlock.currentBlockStateAction().closeIndexWriter();
			}
		}
		for (GenericDRBlock drBlock : coldToHotBlockMap.values()) {
			synchronized (drBlock.index_lock) {
				drBlock.currentBlockStateAction().closeIndexWriter();
			}
		}
		for (GenericDRBlock drBlock : coldBlockMap.values()) {
			synchronized (drBlock.index_lock) {
				drBlock.currentBlockStateAction().closeIndexWriter();
			}
		}
		FileUtils.deleteQuietly(repoFile);
		if(repoFile.exists()) {
			LOGGER.info("DELETE DataRepository :: FAILED to delete dir '"+ defaultMainBlocksLocation() +"'!");
		} else {
			LOGGER.info("DELETE DataRepository :: deleted dir '"+ defaultMainBlocksLocation() +"'!");
		}
		try (Connection connection = DBManager.getStoreConnection()) {
			persistenceHandler().dropMetaFile(connection, MetaFileType.MAIN);
		}
		persistenceHandler().deleteMetaFile(MetaFileType.MAIN);
		
		if (!this.scheduler.isShutdown()) {
			this.scheduler.shutdown();
		}
		LOGGER.info("DROPPED DataRepository '"+ repositoryName() +"'");
		return true;
	}

	@Override
	public void doStop() {
		this.shutdown = true;
	}

	@Override
	public boolean doClose() {
		boolean isSuccess = true;
		try {
			// Stops further scheduled commits, then does one last commit of each hot block, taken
			// from the queue in turn.
			this.scheduler.shutdown();
			// Because poll takes from the head and put appends at the tail, N iterations reach
			// each of the N hot blocks once when no writer holds one. A block held elsewhere costs
			// a poll timeout. Any exception ends the loop and returns false.
			for (int i = 0; i < this.hotBlockMap.size(); i++) {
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
		return this.shutdown;
	}
	
	/**
	 * Catches Throwable because a task run by scheduleWithFixedDelay that throws has all its later
	 * runs suppressed; catching keeps the periodic commits going.
	 */
	private final class HotIndexCommitter implements Runnable {
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("HotIndexCommitter_"+GenericDR.this.repositoryName());
				commitHotBlocks();
			} catch (Throwable e) {
				e.printStackTrace();
				LOGGER.error("EXCEPTION HotIndexCommitter : "+ e.getMessage());
			}
		}
	}

}
