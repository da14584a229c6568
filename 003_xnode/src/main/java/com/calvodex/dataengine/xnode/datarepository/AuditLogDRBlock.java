/*
 * Manages one audit-log data block through its lifecycle. While HOT, rows land in a Lucene index
 * plus gzip raw files, and the index is merged and measured when the block leaves HOT. A COLD
 * block is frozen into archive files, an optional _S1.7z of the index and an _S2.gz of merged raw
 * rows, and a frozen block can be defrosted by unpacking or re-indexing those archives. Each stage
 * is an anonymous DRBlockState: its beforeExit rejects disallowed next states and does the closing
 * work, and its afterExit writes the block's meta rows. The current stage sits in a facade that is
 * set once in the constructor, and console jobs that need the index close the HOT writer and
 * reopen it afterwards, since Lucene lets only one writer lock an index.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GuessEncoding;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.commons.file.SevenZipUtil;
import com.calvodex.dataengine.commons.file.ZipUtil;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.SetOnce;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each State value maps through blockState to one of the anonymous state objects below. Static
 * factories create or load blocks, and instances carry the freeze, defrost, delete and
 * index-maintenance operations that move a block between those stages.
 */
public class AuditLogDRBlock extends DRBlock {

	/**
	 * SetOnce accepts a single set and throws on a second one, so the constructor is the only
	 * place that installs the facade; later moves happen inside the facade itself.
	 */
	private final SetOnce<DRBlockStateFacade> stateFacade = new SetOnce<>();

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * Stored names of the block stages; the text of each value equals its constant name.
	 */
	public static enum State implements DRBlock.State {
		HOT("HOT"),
		COLD("COLD"),
		COLD__TO_FROZEN("COLD__TO_FROZEN"),
		FROZEN("FROZEN"),
		FROZEN__COLD_INDEX_ND("FROZEN__COLD_INDEX_ND"),
		FROZEN__DEFROST_INDEX_ND("FROZEN__DEFROST_INDEX_ND"),
		FROZEN__TO_DEFROST("FROZEN__TO_DEFROST"),
		DEFROST("DEFROST"),
		ERROR("ERROR"),
		DELETED("DELETED");

		private String stateText;

		private State(String stateText) {
			this.stateText = stateText;
		}

		/**
		 * Returns the same text that get matches and that updateStateFile lowercases into the
		 * marker file name.
		 */
		@Override
		public String toString() {
			return stateText;
		}

		/**
		 * Linear, case-insensitive scan; for example "cold" returns COLD. Unknown or null text
		 * returns null, which loadBlock turns into an IllegalStateException.
		 */
		public static State get(String stateText) {
			for(State stateType : values()) {
				if(stateType.stateText.equalsIgnoreCase(stateText)) {
					return stateType;
				}
			}
			return null;
		}
	}

	/**
	 * Stage for a block that is still taking rows, and the only stage that keeps a long-lived
	 * writer.
	 */
	private final DRBlockState hot = new DRBlockState("HOT") {
		
		// Volatile, so a writer set by init or cleared by closeIndexWriter is seen by other
		// threads that read it through indexWriter().
		private volatile IndexWriter hotIndexWriter;

		// Opens the writer with the repository's index sort. If Lucene reports that existing
		// segments are not sorted with that sort, the writer is opened again with no sort so the
		// old index stays writable; any other corruption is rethrown.
		@Override
		protected void init(DRBlockState oldState) throws Exception {
			try {
				hotIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			}catch (CorruptIndexException ce) {
				// The choice is made by matching the text of the exception message.
				if(ce.getMessage().contains("segment not sorted with indexSort")){
					hotIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), null);
				}else {
					throw ce;
				}
			}
		}

		// Only COLD or ERROR may follow HOT. Before leaving, the doc count is read, the index is
		// merged to one segment and the writer is closed, so the range, count and size figures
		// that follow describe the final on-disk index.
		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != cold && newState != error) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
			// Read before the writer is closed, because closeIndexWriter sets the field to null.
			int currentDocCount = 0;
			try {
				IndexWriter indexWriter = indexWriter();
				currentDocCount = indexWriter == null ? 0 : indexWriter.numDocs();
				if(indexWriter != null) {
					// forceMerge(1, true) blocks until the merge down to a single segment has
					// finished.
					indexWriter.forceMerge(1, true);
				}
			} finally {
				// Runs even if the merge throws, so the hot writer is always committed, closed and
				// cleared on the way out.
				closeIndexWriter();
			}
			// Measured through a searcher after the writer is closed; true only if the merge left
			// exactly one segment.
			isMerged(SearchService.getSegmentCount(AuditLogDRBlock.this) == 1);
			JSONObject jRes = SearchService.getMinMaxLongField(dataRepository().schema().getRangeField(), AuditLogDRBlock.this);
			// A -1 min or max from getMinMaxLongField is stored as 0 rather than -1.
			rangeFrom(jRes.getLong("min") == -1 ? 0 : jRes.getLong("min"));
			rangeTo(jRes.getLong("max") == -1 ? 0 : jRes.getLong("max"));
			AuditLogDRBlock.this.docCount(currentDocCount);
			// size covers the whole block folder, index and raw files together, while rawSize
			// covers only the raw-data folder.
			size(FileUtils.sizeOf(new File(blockPath())));
			rawSize(FileUtils.sizeOf(new File(blockPath()+"raw-data")));
			
		}

		// Only the MAIN meta row is refreshed here; the row moves to ARCHIVE later, when COLD is
		// left.
		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.MAIN);
		}

		// Every blockPath ends with a separator, so callers append "luc-index" or "raw-data"
		// directly.
		@Override
		protected String blockPath() {
			return dataRepository().defaultMainBlocksLocation()+File.separator+blockName()+File.separator;
		}

		@Override
		protected IndexWriter indexWriter() throws Exception {
			return hotIndexWriter;
		}

		// Skips a null or closed writer and commits only when there are pending changes.
		@Override
		protected void commitIndexWriter() throws Exception {
			if(hotIndexWriter != null && hotIndexWriter.isOpen() && hotIndexWriter.hasUncommittedChanges()) {
				LOGGER.debug("COMMITING HOT Block - '"+blockName()+"'!");
				hotIndexWriter.commit();
			}
		}

		// Commits, closes the writer and its directory, then nulls the field. A null field is what
		// reopenHotIndexWriter checks before opening the writer again.
		@Override
		protected void closeIndexWriter() throws Exception {
			if(hotIndexWriter != null) {
				hotIndexWriter.commit();
				hotIndexWriter.close();
				hotIndexWriter.getDirectory().close();
				hotIndexWriter = null;
			}
		}
		
		// Reads the live writer, so this throws NullPointerException while the hot writer is
		// closed.
		@Override
		protected int docCount() {
			return hotIndexWriter.numDocs();
		}

	};

	/**
	 * Stage for a merged block that takes no new rows; it keeps no writer of its own.
	 */
	private final DRBlockState cold = new DRBlockState("COLD") {

		// COLD may only move to COLD__TO_FROZEN, ERROR or DELETED.
		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != cold__to_frozen && newState != error && newState != deleted) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		// Uses one store connection, closed by try-with-resources, and works in this order: the
		// MAIN meta row is updated, an ARCHIVE row is added from the block, then the MAIN row is
		// removed.
		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			try(Connection connection = DBManager.getStoreConnection()) {
				dataRepository().persistenceHandler().updateToMetaFile(connection, AuditLogDRBlock.this, MetaFileType.MAIN);
				dataRepository().persistenceHandler().addToMetaFile(connection, AuditLogDRBlock.this, MetaFileType.ARCHIVE);
				dataRepository().persistenceHandler().deleteFromMetaFile(connection, AuditLogDRBlock.this, MetaFileType.MAIN);
			}
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultMainBlocksLocation()+File.separator+blockName()+File.separator;
		}

		// Opens a short-lived writer just to merge to one segment. It and its directory are
		// closed right away, even when the merge fails, so no writer stays held in COLD.
		@Override
		protected void mergeIndex() throws Exception {
			IndexWriter indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			try {
				indexWriter.forceMerge(1, true);
			} finally {
				indexWriter.close();
				indexWriter.getDirectory().close();
			}
		}

	};

	/**
	 * Intermediate stage of freezeBlock, entered after the archive files are written and left once
	 * the main folder deletion has been tried; its path is still the main blocks location.
	 */
	private final DRBlockState cold__to_frozen = new DRBlockState("COLD__TO_FROZEN") {

		// Only FROZEN, FROZEN__COLD_INDEX_ND or ERROR may follow.
		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if(newState != frozen && newState != frozen__cold_index_nd && newState != AuditLogDRBlock.this.error) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		// From this stage on, the meta row lives in ARCHIVE, so leaving the stage refreshes that
		// row.
		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultMainBlocksLocation()+File.separator+blockName()+File.separator;
		}

	};

	/**
	 * Stage of a block that exists as archive files under the current frozen location.
	 */
	private final DRBlockState frozen = new DRBlockState("FROZEN") {

		// FROZEN may move only to FROZEN__TO_DEFROST, ERROR or DELETED.
		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if(newState != frozen__to_defrost && newState != error && newState != deleted) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return dataRepository().currentFrozenBlocksLocation()+File.separator+blockName()+File.separator;
		}

	};

	/**
	 * Entered from freezeBlock when the main folder still exists after deletion was tried.
	 */
	private final DRBlockState frozen__cold_index_nd = new DRBlockState("FROZEN__COLD_INDEX_ND") {

		// Unlike FROZEN, this stage cannot move to DELETED; only FROZEN__TO_DEFROST or ERROR may
		// follow.
		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if(newState != frozen__to_defrost && newState != error) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}	
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return dataRepository().currentFrozenBlocksLocation()+File.separator+blockName()+File.separator;
		}

	};
	
	/**
	 * Reached from DEFROST, and it leaves the same way as FROZEN__COLD_INDEX_ND, to
	 * FROZEN__TO_DEFROST or ERROR.
	 */
	private final DRBlockState frozen__defrost_index_nd = new DRBlockState("FROZEN__DEFROST_INDEX_ND") {

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if(newState != frozen__to_defrost && newState != error) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}	
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return dataRepository().currentFrozenBlocksLocation()+File.separator+blockName()+File.separator;
		}

	};

	/**
	 * Stage in which a defrost builds an index under the defrost location; its writer is opened
	 * lazily and is finished in beforeExit.
	 */
	private final DRBlockState frozen__to_defrost = new DRBlockState("FROZEN__TO_DEFROST") {

		// Created on the first indexWriter() call and cleared by closeIndexWriter.
		private IndexWriter defrostIndexWriter;

		// May move to DEFROST, FROZEN or ERROR. It merges and commits, then records the range and
		// doc count; unlike HOT, a -1 min or max leaves the old range as it was instead of storing
		// 0.
		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != defrost && newState != frozen && newState != error) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
			try {
				// This local shadows the field of the same name, and indexWriter() opens a writer
				// first if none is open yet.
				IndexWriter defrostIndexWriter = indexWriter();
				// Holds the start time first and is turned into the elapsed time two lines below.
				long elapsedMergeTimeMillis = System.currentTimeMillis();
				defrostIndexWriter.forceMerge(1, true);
				defrostIndexWriter.commit();
				elapsedMergeTimeMillis = System.currentTimeMillis() - elapsedMergeTimeMillis;
				
				JSONObject jRes = SearchService.getMinMaxLongField(dataRepository().schema().getRangeField(), AuditLogDRBlock.this);
				if(jRes.getLong("min") != -1 && jRes.getLong("max") != -1) {
					rangeFrom(jRes.getLong("min"));
					rangeTo(jRes.getLong("max"));	
				}
				// Taken from the writer while it is still open, before finally closes it.
				AuditLogDRBlock.this.docCount(defrostIndexWriter.numDocs());
				
				LOGGER.info("DEFROST :: Total time to merge index : "+elapsedMergeTimeMillis);
				LOGGER.info("DEFROST :: Index-Document count : "+defrostIndexWriter.getDirectory()+" : "+defrostIndexWriter.numDocs());
				LOGGER.info("DEFROST :: maxDoc : "+defrostIndexWriter.maxDoc());
				LOGGER.info("DEFROST :: numRamDocs : "+defrostIndexWriter.numRamDocs());
			} finally {
				// Runs whether or not the merge or the range lookup succeeds, so the writer is
				// closed on every exit.
				closeIndexWriter();
			}
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultDefrostBlocksLocation()+File.separator+blockName()+File.separator;
		}

		// Opens the writer on first use, with the repository's index sort, under the defrost
		// location.
		@Override
		protected IndexWriter indexWriter() throws Exception {
			if(defrostIndexWriter == null){
				defrostIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			}
			return defrostIndexWriter;
		}

		@Override
		protected void commitIndexWriter() throws Exception {
			if(defrostIndexWriter != null && defrostIndexWriter.hasUncommittedChanges()) {
				defrostIndexWriter.commit();
			}
		}

		// A writer that is already closed stays in the field and is only logged; an open one is
		// committed, closed along with its directory, and cleared.
		@Override
		protected void closeIndexWriter() throws Exception {
			if(defrostIndexWriter != null) {
				if(defrostIndexWriter.isOpen()) {
					defrostIndexWriter.commit();
					defrostIndexWriter.close();
					defrostIndexWriter.getDirectory().close();
					defrostIndexWriter = null;
				} else {
					LOGGER.info("Index writer for "+blockName() + "is already closed!");
				}
			}
		}

	};

	/**
	 * A defrosted block may go back to FROZEN or FROZEN__DEFROST_INDEX_ND, or move to ERROR.
	 */
	private final DRBlockState defrost = new DRBlockState("DEFROST") {

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			if(newState != frozen && newState != frozen__defrost_index_nd && newState != error) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultDefrostBlocksLocation()+File.separator+blockName()+File.separator;
		}

	};

	/**
	 * Accepts any next state and writes no meta. Its null path makes updateStateFile return at
	 * once.
	 */
	private final DRBlockState error = new DRBlockState("ERROR") {

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {}

		@Override
		protected String blockPath() {
			return null;
		}

	};

	/**
	 * beforeExit throws for every target, so no state can follow DELETED; the null path makes
	 * updateStateFile skip its marker.
	 */
	private final DRBlockState deleted = new DRBlockState("DELETED") {

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.ARCHIVE);
		}

		@Override
		protected String blockPath() {
			return null;
		}

	};

	/**
	 * The cast throws ClassCastException for a DRBlock.State of another type, and a null state
	 * throws NullPointerException in the switch.
	 */
	@Override
	protected DRBlockState blockState(DRBlock.State state) {
		switch ((State)state) {
		case HOT:
			return hot;
		case COLD:
			return cold;
		case COLD__TO_FROZEN:
			return cold__to_frozen;
		case FROZEN:
			return frozen;
		case FROZEN__COLD_INDEX_ND:
			return frozen__cold_index_nd;
		case FROZEN__DEFROST_INDEX_ND:
			return frozen__defrost_index_nd;
		case FROZEN__TO_DEFROST:
			return frozen__to_defrost;
		case DEFROST:
			return defrost;
		case DELETED:
			return deleted;
		case ERROR:
			return error;
		default:
			return null;
		}
	}

	/**
	 * The null check runs after super, so the superclass constructor has already seen the given
	 * values before a null is rejected.
	 */
	private AuditLogDRBlock(DataRepository dataRepository, String blockName, int version, State state, String status, Long creationTime, int metaIndex, boolean isNew) throws Exception {
		super(dataRepository, blockName, version, status, creationTime, metaIndex, isNew);
		if(blockName == null || dataRepository == null || creationTime == null) {
			throw new NullPointerException("Trying to initailize DRBlock with blockName|dataRepository|creationTime's value as null!");
		}
		// Field initialisers run before the constructor body, so every state object already exists
		// when blockState picks one.
		stateFacade.set(new DRBlockStateFacade(blockState(state)));
		// Only a newly created block gets a MAIN meta row inserted here; loaded blocks already
		// have their rows.
		if(isNew) {
			try(Connection connection = DBManager.getStoreConnection()) {
				dataRepository().persistenceHandler().addToMetaFile(connection, this, MetaFileType.MAIN);
			}
		}
		rawDataFilePath(blockPath()+File.separator+"raw-data"+File.separator+"rawData.gz");
		// Writes the block.state marker for the starting stage.
		updateStateFile();
	}
	
	/**
	 * Builds a new HOT block at CURRENT_VERSION with status "-", prepares raw-data, and makes a
	 * first commit. An AlreadyClosedException from that commit is logged with the block name and
	 * rethrown.
	 */
	public static AuditLogDRBlock createHotBlock(DataRepository dataRepository, String blockName, Long creationTime, int metaIndex) throws Exception {
		AuditLogDRBlock block =  new AuditLogDRBlock(dataRepository, blockName, CURRENT_VERSION, State.HOT, "-", creationTime, metaIndex, true);
		block.initRawDataDir();
		try {
			block.commitIndex();
		}catch (AlreadyClosedException ae) {
			LOGGER.error("HOT-INDEX-CLOSED : DRBlock '"+block.blockName()+"' is closed! ");
			throw ae;
		}
		return block;
	}

	/**
	 * Reopens an existing HOT block with no meta insert; initRawDataDir moves any earlier
	 * rawData.gz aside so new rows go to a fresh file.
	 */
	public static AuditLogDRBlock loadHotBlock(DataRepository dataRepository, String blockName, int version, String status, Long creationTime, int metaIndex) throws Exception {
		AuditLogDRBlock block = new AuditLogDRBlock(dataRepository, blockName, version, State.HOT, status, creationTime, metaIndex, false);
		block.initRawDataDir();
		return block;
	}

	/**
	 * Rebuilds a block in any stage from stored meta. Unknown state text, or a null or -1 in any
	 * of the five stats, is rejected before the constructor runs, so no partly built block is
	 * created; for example a docCount of -1 throws NullPointerException.
	 */
	public static AuditLogDRBlock loadBlock(DataRepository dataRepository, String blockName, int version, String stateStr, String status, Long creationTime, Long startTime, Long endTime, Integer docCount, Long size, Long rawSize, int metaIndex) throws Exception {
		State state = State.get(stateStr);
		if(state == null) {
			throw new IllegalStateException("EXCEPTION while Loading DRBlock, "+blockName+" not in expected state! current state - "+stateStr);
		}
		if(startTime == null || endTime == null || docCount == null || size == null || rawSize == null || startTime == -1 || endTime == -1 || docCount == -1 || size == -1 || rawSize == -1) {
			throw new NullPointerException("Trying to LOAD DRBlock with startTime|endTime|docCount|size|rawSize's value as null!");
		}
		AuditLogDRBlock block = new AuditLogDRBlock(dataRepository, blockName, version, state, status, creationTime, metaIndex, false);

		block.rangeFrom(startTime);
		block.rangeTo(endTime);
		block.docCount(docCount);
		block.size(size);
		block.rawSize(rawSize);
		return block;
	}

	/**
	 * Returns the state object inside the facade, which is what identity checks such as == hot
	 * compare against.
	 */
	@Override
	public DRBlockState currentBlockStateAction() {
		return stateFacade.get().state();
	}

	@Override
	public DRBlockState currentBlockStateFacade() {
		return stateFacade.get();
	}

	/**
	 * Keeps one marker file, block.state.<state in lowercase>, in the block folder, for example
	 * block.state.cold. This happens only for stages whose text starts with HOT or COLD, which
	 * includes COLD__TO_FROZEN; other stages leave any markers as they are.
	 */
	@Override
	public void updateStateFile() throws Exception {
		if(blockPath() == null) {
			return;
		}
		File[] matchingFiles =  new File(blockPath()).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("block.state");
			}
		});

		// listFiles gives null when the folder is missing, and then nothing is deleted or created.
		if(matchingFiles != null && (currentBlockStateAction().toString().startsWith(hot.toString()) || currentBlockStateAction().toString().startsWith(cold.toString()))) {
			for ( File file: matchingFiles ) {
				file.delete();
			}
			new File(blockPath()+File.separator+"block.state."+currentBlockStateAction().toString().toLowerCase()).createNewFile();
		}

	}

	/**
	 * Creates raw-data if it is absent. If the folder already holds files, rawData.gz is renamed
	 * to rawData_<count>.gz, where count is the number of files present; for example with
	 * rawData.gz and rawData_1.gz present, count is 2 and rawData.gz becomes rawData_2.gz.
	 */
	private void initRawDataDir() {
		File rawDataDir = new File(blockPath()+"raw-data");
		if(!rawDataDir.exists()){
			rawDataDir.mkdirs();
		}
		
		int count = rawDataDir.listFiles().length;
		if(count > 0) {
			String newFileName  = blockPath()+File.separator+"raw-data"+File.separator+"rawData.gz".replace(".gz", "")+"_"+count+".gz";
			new File(rawDataFilePath()).renameTo(new File(newFileName));
		}
	}

	/**
	 * freezeBlock logs the returned long, divided by 1000, as seconds.
	 */
	public long saveIndexFilesTo7z(String luceneIndexPath, String archivePath) throws Exception {
		return new SevenZipUtil().zip(luceneIndexPath, archivePath);
	}

	/**
	 * After unpacking, this opens and then releases a searcher on the block as a check that the
	 * index reads. An IOException there becomes a plain Exception, which defrost catches in order
	 * to fall back to the S2 archive.
	 */
	public long createIndexFilesFrom7z(String archivePath, String destPath) throws Exception {
		long millis = new SevenZipUtil().unzip(archivePath, destPath);
		try {
			LuceneIndexHandler.getIndexSearcher(this);
			LuceneIndexHandler.releaseIndexReader(this);
		} catch (IOException e) {
			throw new Exception("Unzipped active archive's index in corrupted state");
		}
		return millis;
	}

	/**
	 * Moves a COLD block into archives. Raw files are merged into <name>_S2.gz, that row count is
	 * compared with the index doc count, and the index is optionally saved to <name>_S1.7z. Sizes
	 * are then recorded, the block goes to COLD__TO_FROZEN, the main folder is deleted, and the
	 * block ends in FROZEN or FROZEN__COLD_INDEX_ND.
	 */
	public void freezeBlock(boolean isS1Enabled) throws Exception {
		String archiveFilePath = "";
		long elapsedTime = 0;
		try  {
			LOGGER.info("COLD-FREEZE :: Going to freeze cold block - "+blockName());

			// Archive base path without an extension; _S1.7z and _S2.gz are appended to it.
			archiveFilePath = dataRepository().currentFrozenBlocksLocation()+File.separator+blockName();

			long totalMergedRecords = mergeRawFiles(archiveFilePath+"_S2.gz");
			long totalIndexRecords = 0;
			try {
				totalIndexRecords = SearchService.getDocCount(this);
			} catch(CorruptIndexException cie) {
				cie.printStackTrace();
				totalIndexRecords = 0;
			}
			boolean rawCorrupted = false;			

			LOGGER.info("COLD-FREEZE :: Block name : "+blockName()+" :: raw file count : "+totalMergedRecords+" | index doc count : "+totalIndexRecords);

			// Three outcomes. Equal counts go straight on. More index docs than raw rows marks the
			// raw side, so the S2 file is rewritten from the index further down. Fewer index docs
			// re-indexes from the raw files now, before S1 is saved, so the 7z holds the rebuilt
			// index.
			if (totalIndexRecords == totalMergedRecords) {
				LOGGER.info("Both lucence indices and raw file have the same # of records");
			} else if (totalIndexRecords > totalMergedRecords) {
				LOGGER.warn("WARNING : raw file of block "+blockName()+" might be corrupted!");
				rawCorrupted = true;
			} else {
				LOGGER.warn("WARNING: lucene indices of block "+blockName()+" might be corrupted");
				LOGGER.warn("Re-Indexing "+blockName()+" from raw file");
				reindexFromRawFile();
			} 
			
			if(isS1Enabled) {
				//Start saving index 
				LOGGER.info("COLD-FREEZE :: Going to freeze cold block - "+blockName()+" to stage 1");
				elapsedTime = saveIndexFilesTo7z(blockPath()+"luc-index", archiveFilePath+"_S1.7z");
				LOGGER.info("COLD-FREEZE :: Block name : "+blockName()+" :: saved lucene indices to 7z in "+elapsedTime/1000.00+" secs");
			}
			//Start saving raw
			LOGGER.info("COLD-FREEZE :: Going to freeze cold block - "+blockName()+" to stage 2");
			// Replaces the merged raw archive with rows written out of the index.
			if (rawCorrupted) {
				SearchService.writeIndexToRawFile(this, archiveFilePath+"_S2.gz");
			}
			
			// Here size is the index folder alone, not the whole block folder as on HOT exit.
			size(FileUtils.sizeOf(new File(blockPath()+"luc-index")));
			if(isS1Enabled) {
				coldSize(FileUtils.sizeOf(new File(archiveFilePath+"_S1.7z")));
				// Marks that an S1 archive exists; deleteArchiveBlock sets VERSION_DE_V1 again
				// when that archive is removed.
				version(VERSION_DE_S1);
			}
			rawSize(FileUtils.sizeOf(new File(archiveFilePath+"_S2.gz")));

			// The main folder is deleted while the block is in COLD__TO_FROZEN. If the folder is
			// still there afterwards, the block is parked in FROZEN__COLD_INDEX_ND instead of
			// FROZEN.
			changeStateTo(State.COLD__TO_FROZEN);
			File file = new File(dataRepository().defaultMainBlocksLocation()+blockName());
			FileUtils.deleteDirectory(file);
			if(file.exists()){
				changeStateTo(State.FROZEN__COLD_INDEX_ND);
			}else {
				changeStateTo(State.FROZEN);
			}
			LOGGER.info("COLD-FREEZE :: Cold block '"+blockName()+"' FROZEN!");
		} catch(Exception e) {
			if(!XNodeManager.isShutdownInitialized()) {
				LOGGER.error("COLD-FREEZE :: EXCEPTION while freezing block '"+blockName()+"!");
				e.printStackTrace();
				LOGGER.info("COLD-FREEZE :: Reverting back!");
				if(currentBlockStateAction().toString().equals(cold.toString())) {
					if(isS1Enabled) {
						LOGGER.info("COLD-FREEZE :: block in BLOCK_STATE_COLD state, deleting archive 7z file if exists");
						File sevenZFile = new File(archiveFilePath+"_S1.7z");
						if(sevenZFile.exists()){
							sevenZFile.delete();
						}
					}
					LOGGER.info("COLD-FREEZE :: block in BLOCK_STATE_COLD state, deleting archive gz file if exists");
					File gzFile = new File(archiveFilePath+"_S2.gz");
					if(gzFile.exists()) {
						gzFile.delete();
					}
				} else if(currentBlockStateAction().toString().equals(cold__to_frozen.toString())) {
					LOGGER.info("COLD-FREEZE :: block in BLOCK_STATE_COLD__TO_FROZEN state!");
				}
			}
			throw e;
		}
	}

	/**
	 * creationTime is reset to now, and the status records which kind of deletion is pending. By
	 * the beforeExit checks above, DELETED can be entered only from COLD or FROZEN.
	 */
	public void markMainBlockForDeletion() throws Exception {
		LOGGER.info("COLD-DELETE-MARK :: Marking COLD block: "+blockName()+" for deletion");
		creationTime(System.currentTimeMillis());
		status("MAIN_MARK_FOR_DELETION");
		changeStateTo(State.DELETED);
	}

	public void markArchiveBlockForDeletion() throws Exception {
		LOGGER.info("FROZEN-DELETE-MARK :: Marking Frozen block: "+blockName()+" in FROZEN_S2 state");
		creationTime(System.currentTimeMillis());
		status("FROZEN_MARK_FOR_DELETION");
		changeStateTo(State.DELETED);
	}

	/**
	 * Removes the block folder under the main location but does not change the state. On success
	 * the status is cleared and the ARCHIVE meta row is updated; if the folder survives, this
	 * throws.
	 */
	public void deleteMainBlock() throws Exception {
		LOGGER.info("COLD-DELETE:: Deleting COLD block: "+blockName());
		File file = new File(dataRepository().defaultMainBlocksLocation()+blockName());
		FileUtils.deleteDirectory(file);
		if(!file.exists()) {
			LOGGER.info("COLD-DELETE:: COLD block: "+blockName()+" deleted successfully");
			status("");
			try(Connection connection = DBManager.getStoreConnection()) {
				dataRepository().persistenceHandler().updateToMetaFile(connection, this, MetaFileType.ARCHIVE);
			}
		} else {
			throw new Exception("COLD-DELETE:: Unable to delete COLD block: "+blockName());
		}
	}

	/**
	 * With isS1Block, the 7z file is removed and the block falls back to S2 only: coldSize becomes
	 * 0, rawSize is taken from the sibling _S2.gz, the version becomes V1, and the status is kept.
	 * Otherwise the S2 file is removed and the status is cleared.
	 */
	public void deleteArchiveBlock(String absArchivePath, boolean isS1Block) throws Exception {
		LOGGER.info("FROZEN-DELETE :: Deleting FROZEN block: "+blockName()+" in "+(isS1Block ? "FROZEN_S1 " : "FROZEN_S2 ")+"state");
		boolean isDeleted = false;
		// A null path ends in an exception either way: at once for S1, and for S2 after the log
		// line, because isDeleted stays false.
		if(absArchivePath != null) {
			isDeleted = new File(absArchivePath).delete();	
		} else {
			if(isS1Block) {
				throw new Exception("FROZEN-DELETE :: Raw file not found unable to delete FROZEN block: "+blockName()+" in FROZEN_S1 state");
			} else {
				LOGGER.info("FROZEN-DELETE :: Unable to delete FROZEN block: "+blockName()+" in FROZEN_S2 state. Removing meta entry because file is not found");
			}
		}

		if (!isDeleted) {
			throw new Exception("FROZEN-DELETE :: Unable to delete FROZEN block: "+blockName()+" in "+ (isS1Block ? "FROZEN_S1":"FROZEN_S2")+"state");
		}
		if(isS1Block) {
			coldSize(0L);
			// The sibling file is found by suffix, for example /x/blk_S1.7z gives /x/blk_S2.gz.
			rawSize(FileUtils.sizeOf(new File(absArchivePath.replace("_S1.7z", "_S2.gz"))));
			version(VERSION_DE_V1);
		}else {
			status("");
		}
		try(Connection connection = DBManager.getStoreConnection()) {
			dataRepository().persistenceHandler().updateToMetaFile(connection, this, MetaFileType.ARCHIVE);
		}
	}

	/**
	 * Builds a searchable index from an archive. An _S1.7z path unpacks the saved index; any other
	 * path is read as a tab-separated gzip of raw rows and indexed through the current stage's
	 * writer. The reply carries error_code 0 with timing, and for raw input also the error count
	 * and the zero-based numbers of the rows that failed.
	 */
	public JSONObject defrost(String archiveAbsPath) throws Exception {
		JSONObject jResponse = new JSONObject();
		File fileObj = new File(archiveAbsPath);
		IndexWriter defrostIndexWriter = null;
		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvReadHandle gzipCsvReadHandle = null;
		int commitBatchSize = 300000;
		JSONArray errorLineList = new JSONArray();

		// Only the file suffix decides between unpacking a saved index and re-indexing raw rows.
		boolean isS1Present = archiveAbsPath.endsWith("_S1.7z");

		if(!fileObj.exists()) {
			throw new Exception("EXCEPTION while indexing file["+archiveAbsPath+"], file does not exist!!");
		}

		// Clears any earlier defrost folder for this block, so unpacking or indexing starts from
		// an empty folder.
		FileUtils.deleteDirectory(new File(dataRepository().defaultDefrostBlocksLocation()+blockName()));

		if(isS1Present) {
			try {
				long elapsedTime = createIndexFilesFrom7z(archiveAbsPath, dataRepository().defaultDefrostBlocksLocation()+File.separator+blockName());
				status("S1_LOAD");
				creationTime(System.currentTimeMillis());
				changeStateTo(State.DEFROST);
				LOGGER.info("DEFROST :: Total time to extract index file '"+archiveAbsPath+"' : "+elapsedTime);
				jResponse.put("error_code", 0);
				jResponse.put("index_process_time", elapsedTime);
			}catch(Exception e) {
				LOGGER.info("DEFROST :: Cannot load from active archive: "+archiveAbsPath);
				LOGGER.info("DEFROST :: Falling back to load from deep archive");
				// If the S1 archive fails to unpack or open, this retries from the matching _S2.gz
				// path, and answers with the result of the retry.
				jResponse = defrost(archiveAbsPath.replace("_S1.7z", "_S2.gz"));
			}
		}else {
			try {
				LOGGER.info("DEFROST :: Starting to index file : "+archiveAbsPath+" ...");
				long startTimeMillis = System.currentTimeMillis();
				gzipCsvReadHandle = gzipUtil.getGzipCsvReadHandle(archiveAbsPath, "UTF-8", '\t');
				ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
				// In FROZEN__TO_DEFROST this call opens the lazy writer under the defrost folder.
				defrostIndexWriter = currentBlockStateAction().indexWriter();
				int totalLineCount = 0, errLineCount = 0, lineNo = 0;
				startTimeMillis = System.currentTimeMillis();

				String[] line;
				while ((line = gzipCsvReadHandle.readNext()) != null) {
					try {
						totalLineCount++;
						// A row with a different column count than the field list is passed
						// through fillMissingCols before the document is built.
						if(line.length != fieldList.size()) {
							line = fillMissingCols(line, fieldList.size());
						}
						Document doc = getLucDocument(line, fieldList);
						defrostIndexWriter.addDocument(doc);
						// Commits every 300000 rows; for example 700000 rows commit at 300000 and
						// 600000, and once more after the loop.
						if(totalLineCount % commitBatchSize == 0) {
							defrostIndexWriter.commit();
						}
					} catch(Exception e) {
						// During shutdown the load stops with an exception. Otherwise a bad row is
						// counted and its number kept, and only the first 10 are logged.
						if(XNodeManager.isShutdownInitialized()) {
							e.printStackTrace();
							throw new Exception("DEFROST :: ShutDown Interrupted Load Action at line - "+totalLineCount);
						}
						if(errLineCount<10) {
							LOGGER.error("EXCEPTION while parsing archive file : "+String.join("\t", line));
							LOGGER.error("EXCEPTION :: "+e.getMessage());
						}
						errLineCount++;
						// lineNo is zero-based, so a failure on the very first row records 0,
						// while totalLineCount is already 1 at that point.
						errorLineList.put(lineNo);
					}
					lineNo++;
				}
				defrostIndexWriter.commit();

				// The load fails when every row fails, and that includes an empty file, where 0
				// equals 0.
				if(totalLineCount == errLineCount) {
					throw new Exception("EXCEPTION while parsing file["+archiveAbsPath+"], total error lines : "+errLineCount);
				}

				// The status grades failures: 1 to 9999 bad rows give WARNING, 10000 or more give
				// SEVERE, and none gives S2_LOAD.
				if(errLineCount > 0 && errLineCount < 10000) {
					status("WARNING : Unable to parse "+errLineCount+" lines!");
				} else if(errLineCount >= 10000) {
					status("SEVERE : Unable to parse "+errLineCount+" lines!");
				} else {
					status("S2_LOAD");
				}

				creationTime(System.currentTimeMillis());
				changeStateTo(State.DEFROST);

				long endTimeMillis = System.currentTimeMillis();
				LOGGER.info("DEFROST :: Total time to index file '"+archiveAbsPath+"' : "+(endTimeMillis - startTimeMillis));
				jResponse.put("error_code", 0);
				jResponse.put("error_count", errLineCount);
				jResponse.put("error_line_list", errorLineList);
				jResponse.put("index_process_time", (endTimeMillis - startTimeMillis));
			} finally {
				if(gzipCsvReadHandle != null) {
					gzipCsvReadHandle.close();
				}
				// Only the local reference is cleared; this method itself does not close the
				// writer.
				defrostIndexWriter = null;
			}
		}
		return jResponse;
	}

	/**
	 * Indexes an older zip archive. The zip is unzipped beside itself with the repository's zip
	 * password, the .csv inside is read with a guessed encoding and delimiter, and rows go through
	 * the current stage's writer as in defrost. The extracted .csv is deleted in finally, whatever
	 * happens.
	 */
	public JSONObject defrostLegacy(String absFileName) throws Exception {
		JSONObject jResponse = new JSONObject();
		Charset encoding = Charset.forName("UTF-8");
		String splitBy = "\t";
		Boolean isMySqlDb = false, isMSSqlDb = false;
		BufferedReader br = null;
		File fileObj = new File(absFileName);
		IndexWriter defrostIndexWriter = null;
		int commitBatchSize = 300000;
		JSONArray errorLineList = new JSONArray();
		String msSQLLineTerminator = "|**|**|";

		if(!fileObj.exists()) {
			throw new Exception("EXCEPTION while indexing file["+absFileName+"], file does not exist!!");
		}

		try {
			LOGGER.info("DEFROST :: Starting to unzip file : "+absFileName+" ...");
			long startTimeMillis = System.currentTimeMillis();
			ZipUtil.unZip(fileObj, fileObj.getParentFile(), null, null, zipPassword());
			long endTimeMillis = System.currentTimeMillis();
			LOGGER.info("DEFROST :: Unzipped file : "+absFileName+", total time : "+(endTimeMillis - startTimeMillis));

			// The csv is expected beside the zip under the same base name, for example a.zip gives
			// a.csv.
			encoding = GuessEncoding.getArchiveFileEncoding(new File(absFileName.replace(".zip", ".csv")));
			// Format detection: UTF-16LE, or a first line containing |**|, means fields are split
			// on the regex for |**| and rows end with |**|**|. A first line with no tab means
			// comma-separated rows with quoted fields; anything else stays tab-separated.
			if(encoding.toString().equals("UTF-16LE")) {
				splitBy = "\\|\\*\\*\\|";
				isMSSqlDb = true;
			} else {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(absFileName.replace(".zip", ".csv")), encoding));
				String firstLine = br.readLine();
				if(firstLine.contains("|**|")) {
					splitBy =  "\\|\\*\\*\\|";
					isMSSqlDb = true;
				} else if (!firstLine.contains("\t")) {
					splitBy = ",";
					isMySqlDb = true;
				}
				br.close();
			}
			LOGGER.info("DEFROST :: Delimeter for file '"+absFileName+"' : " + splitBy);
			LOGGER.info("DEFROST :: Encoding for file '"+absFileName+"' : "+encoding);
			ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
			defrostIndexWriter = currentBlockStateAction().indexWriter();
			int totalLineCount = 0, errLineCount = 0, lineNo = 0;
			// The file is opened again from the start, so the sampled first line is indexed too.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(absFileName.replace(".zip", ".csv")), encoding));
			String line = null;
			startTimeMillis = System.currentTimeMillis();
			while ((line = br.readLine()) != null) {
				try {
					totalLineCount++;
					// An MS row can span physical lines. Following lines are appended with no
					// newline until the terminator appears, for example "a|**|b" then "c|**|**|"
					// becomes "a|**|bc|**|**|", and the joined row counts once in totalLineCount
					// and lineNo.
					if(isMSSqlDb && ! line.endsWith(msSQLLineTerminator)) { //MS SQL Multi Line String Handling
						String secondline;
						while ((secondline = br.readLine()) != null) {
							line += secondline;
							if (line.endsWith(msSQLLineTerminator)) {
								break;
							}
						}
					}
					// Only tab files collapse doubled backslashes here; splitMySqlLine does its
					// own collapsing for comma rows.
					if(!isMSSqlDb && !isMySqlDb) {
						line = line.replace("\\\\", "\\");
					}
					// splitLine yields fieldList.size() values, with empty or missing fields given
					// as "-".
					String[] colVals = splitLine(line, splitBy, fieldList.size(), isMySqlDb);
					if(colVals.length != fieldList.size()) {
						colVals = fillMissingCols(colVals, fieldList.size());
					}
					Document doc = getLucDocument(colVals, fieldList);
					defrostIndexWriter.addDocument(doc);
					if(totalLineCount % commitBatchSize == 0) {
						defrostIndexWriter.commit();
					}
				} catch(Exception e) {
					if(XNodeManager.isShutdownInitialized()) {
						throw new Exception("DEFROST :: ShutDown Interrupted Load Action at line - "+totalLineCount);
					}
					if(errLineCount<10) {
						LOGGER.error("EXCEPTION while parsing archive file : "+line);
						LOGGER.error("EXCEPTION :: "+e.getMessage());
					}
					errLineCount++;
					errorLineList.put(lineNo);
				}
				lineNo++;
			}
			defrostIndexWriter.commit();

			// As in defrost, a file whose rows all fail, or an empty one, is an error.
			if(totalLineCount == errLineCount) {
				throw new Exception("EXCEPTION while parsing file["+fileObj.getName().replace(".zip", ".csv")+"], total error lines : "+errLineCount);
			}

			if(errLineCount > 0 && errLineCount < 10000) {
				status("WARNING : Unable to parse "+errLineCount+" lines!");
			} else if(errLineCount >= 10000) {
				status("SEVERE : Unable to parse "+errLineCount+" lines!");
			} else {
				// A clean legacy load sets the status to "-", whereas defrost uses S2_LOAD.
				status("-");
			}

			creationTime(System.currentTimeMillis());
			changeStateTo(State.DEFROST);

			endTimeMillis = System.currentTimeMillis();
			LOGGER.info("DEFROST :: Total time to index file '"+absFileName+"' : "+(endTimeMillis - startTimeMillis));
			jResponse.put("error_code", 0);
			jResponse.put("error_count", errLineCount);
			jResponse.put("error_line_list", errorLineList);
			jResponse.put("index_process_time", (endTimeMillis - startTimeMillis));
		} finally {
			if(br != null) {
				br.close();
			}
			defrostIndexWriter = null;
			// The extracted csv is removed even when indexing fails; the zip file is left in
			// place.
			new File(absFileName.replace(".zip", ".csv")).delete();
		}
		return jResponse;
	}

	/**
	 * Console re-index that rebuilds the block's index from every file in raw-data, reporting to
	 * ps and the log. The writer is opened only in stages whose text starts with HOT or COLD. ps
	 * must not be null, since every message is printed to it.
	 */
	public void reindexFromRawFile(PrintStream ps) throws Exception {
		IndexWriter indexWriter = null;
		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvReadHandle gzipCsvReadHandle = null;
		int commitBatchSize = 300000;
		try {
			File rawDataDir = new File(blockPath()+"raw-data");
			// An early return still runs finally, and there reopenHotIndexWriter does nothing
			// because the hot writer was never closed.
			if(!rawDataDir.exists()) {
				return;
			}
			File gzFiles[] = rawDataDir.listFiles();
			if(gzFiles == null || gzFiles.length == 0) {
				return;
			}
			ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
			int totalLineCount = 0, errLineCount = 0;
			long startTimeMillis = System.currentTimeMillis();

			printInfoInLogAndConsole(ps, "RE-INDEX :: Going to re-index block "+blockName()+" from raw files...");
			// The hot writer is closed before the old index is deleted, so it commits into the old
			// index; a fresh writer is then opened on the emptied directory, and the hot writer is
			// opened again in finally.
			if(currentBlockStateAction().toString().startsWith(State.HOT.toString())) {
				try {
					printInfoInLogAndConsole(ps, "RE-INDEX :: Going to close IndexWriter for block "+blockName());
					currentBlockStateAction().closeIndexWriter();
					printInfoInLogAndConsole(ps, "RE-INDEX :: Closed IndexWriter for block "+blockName());
				}catch (Exception ex) {
					printInfoInLogAndConsole(ps, "Exception while closing IndexWriter for block "+blockName());
					printErrorInLogAndConsole(ps, "EXCEPTION :: "+ex.getMessage());
				}
			}
			printInfoInLogAndConsole(ps, "RE-INDEX :: Deleting old index...");
			FileUtils.deleteDirectory(new File(blockPath()+"luc-index"));
			printInfoInLogAndConsole(ps, "RE-INDEX :: Deleted old index!");
			if(currentBlockStateAction().toString().startsWith(State.HOT.toString())) {
				// HOT and COLD open the same kind of writer, with the repository's index sort, on
				// the emptied folder.
				indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			} else if(currentBlockStateAction().toString().startsWith(State.COLD.toString())) {
				indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			} else {
				throw new Exception("EXCEPTION while re-indexing DRBlock '"+blockName()+"', can't re-index in "+currentBlockStateAction().toString()+" state!");
			}
			for (File rawFile : gzFiles) {
				printInfoInLogAndConsole(ps, "RE-INDEX :: Starting to index file : "+rawFile.getName()+" ...");
				gzipCsvReadHandle = gzipUtil.getGzipCsvReadHandle(rawFile.getAbsolutePath(), "UTF-8", '\t');
				String[] line;
				while ((line = gzipCsvReadHandle.readNext()) != null) {
					try {
						// The count runs across all files, so commits happen every 300000 rows
						// overall rather than per file.
						totalLineCount++;
						Document doc = getLucDocument(line, fieldList);
						indexWriter.addDocument(doc);
						if(totalLineCount % commitBatchSize == 0) {
							printInfoInLogAndConsole(ps, "RE-INDEX :: Committing @ : "+totalLineCount);
							indexWriter.commit();
						}
					} catch(Exception e) {
						printErrorInLogAndConsole(ps, "EXCEPTION while parsing raw file : "+String.join("\t", line));
						printErrorInLogAndConsole(ps, "EXCEPTION :: "+e.getMessage());
						errLineCount++;
					}
				}
				gzipCsvReadHandle.close();
				// Commits after each file, so finished files stay in the index if a later file
				// fails.
				indexWriter.commit();
			}
			printInfoInLogAndConsole(ps, "RE-INDEX :: Going to merge index...");
			// Merging to one segment is what lets the isMerged check below find a single segment.
			indexWriter.forceMerge(1, true);
			indexWriter.commit();
			printInfoInLogAndConsole(ps, "RE-INDEX :: Merged!");

			// If every line fails, this throws after the merge and commit, and the rebuilt index
			// stays empty on disk.
			if(totalLineCount == errLineCount) {
				throw new Exception("EXCEPTION while parsing raw files for re-index, total error lines : "+errLineCount);
			}

			isMerged(SearchService.getSegmentCount(this) == 1);
			JSONObject jRes = SearchService.getMinMaxLongField(dataRepository().schema().getRangeField(), this);
			rangeFrom(jRes.getLong("min") == -1 ? 0 : jRes.getLong("min"));
			rangeTo(jRes.getLong("max") == -1 ? 0 : jRes.getLong("max"));
			// The count is read from the writer before finally closes it.
			docCount(indexWriter == null ? 0 : indexWriter.numDocs());
			size(FileUtils.sizeOf(new File(blockPath())));
			rawSize(FileUtils.sizeOf(new File(blockPath()+"raw-data")));
			// The block still lives under the main location, so its MAIN meta row is refreshed.
			updateToMetaFile(MetaFileType.MAIN);

			long endTimeMillis = System.currentTimeMillis();
			printInfoInLogAndConsole(ps, "RE-INDEX :: Total time to re-index block '"+blockName()+"' : "+(endTimeMillis - startTimeMillis));
		} finally {
			if(gzipCsvReadHandle != null) {
				gzipCsvReadHandle.close();
			}
			// This always closes the writer, including the new one in HOT. The HOT state's own
			// writer, closed above, is then opened again on the rebuilt index.
			if(indexWriter != null) {
				indexWriter.close();
			}
			reopenHotIndexWriter();
		}
	}

	/**
	 * Quiet re-index used by freezeBlock, with no progress output and bad rows only counted. In
	 * HOT it writes through the stage's own writer and leaves it open; in COLD it opens a writer
	 * with the two-argument getIndexWriter, and only that writer is closed in finally.
	 */
	private void reindexFromRawFile() throws Exception {
		IndexWriter indexWriter = null;
		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvReadHandle gzipCsvReadHandle = null;
		int commitBatchSize = 300000;
		try {
			File rawDataDir = new File(blockPath()+"raw-data");
			if(!rawDataDir.exists()) {
				return;
			}
			File gzFiles[] = rawDataDir.listFiles();
			if(gzFiles == null || gzFiles.length == 0) {
				return;
			}
			ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
			int totalLineCount = 0, errLineCount = 0;
			// The old index folder is removed before a writer for the new index is chosen.
			FileUtils.deleteDirectory(new File(blockPath()+"luc-index"));
			if(currentBlockStateAction().toString().startsWith(State.HOT.toString())) {
				indexWriter = currentBlockStateAction().indexWriter();
			} else if(currentBlockStateAction().toString().startsWith(State.COLD.toString())) {
				indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper());
			} else {
				throw new Exception("EXCEPTION while re-indexing DRBlock '"+blockName()+"', can't re-index in "+currentBlockStateAction().toString()+" state!");
			}
			for (File rawFile : gzFiles) {
				gzipCsvReadHandle = gzipUtil.getGzipCsvReadHandle(rawFile.getAbsolutePath(), "UTF-8", '\t');
				String[] line;
				while ((line = gzipCsvReadHandle.readNext()) != null) {
					try {
						totalLineCount++;
						Document doc = getLucDocument(line, fieldList);
						indexWriter.addDocument(doc);
						if(totalLineCount % commitBatchSize == 0) {
							indexWriter.commit();
						}
					} catch(Exception e) {
						errLineCount++;
					}
				}
				gzipCsvReadHandle.close();
				indexWriter.commit();
			}
			indexWriter.forceMerge(1, true);
			indexWriter.commit();

			// A run where every line fails, including one with no lines at all, throws after the
			// merge.
			if(totalLineCount == errLineCount) {
				throw new Exception("EXCEPTION while parsing raw files for re-index, total error lines : "+errLineCount);
			}

			isMerged(SearchService.getSegmentCount(this) == 1);
			JSONObject jRes = SearchService.getMinMaxLongField(dataRepository().schema().getRangeField(), this);
			rangeFrom(jRes.getLong("min") == -1 ? 0 : jRes.getLong("min"));
			rangeTo(jRes.getLong("max") == -1 ? 0 : jRes.getLong("max"));
			docCount(indexWriter == null ? 0 : indexWriter.numDocs());
			size(FileUtils.sizeOf(new File(blockPath())));
			rawSize(FileUtils.sizeOf(new File(blockPath()+"raw-data")));
			updateToMetaFile(MetaFileType.MAIN);
		} finally {
			if(gzipCsvReadHandle != null) {
				gzipCsvReadHandle.close();
			}
			// HOT's writer belongs to the stage and stays open; only a writer opened here for COLD
			// is closed.
			if(indexWriter != null && !currentBlockStateAction().toString().startsWith(State.HOT.toString())) {
				indexWriter.close();
			}
		}
	}

	/**
	 * Opens the HOT state's writer again after a console job closed it, so the block goes on
	 * taking rows.
	 */
	void reopenHotIndexWriter() throws Exception {
		// Checks both the stage identity and a null writer, so this does nothing outside HOT or
		// while the writer is still open. init ignores its argument, so null is passed.
		if(currentBlockStateAction() == hot && hot.indexWriter() == null) {
			hot.init(null);
		}
	}

	/**
	 * Runs Lucene's CheckIndex on the block's index folder and streams details to ps when one is
	 * given. CheckIndex takes the index write lock, so it cannot run while another writer, such as
	 * the HOT one, holds that lock.
	 */
	public CheckIndex.Status checkIndex(PrintStream ps) throws Exception {
		Directory dir = LuceneIndexHandler.getIndexDirectory(blockPath()+"luc-index");
		try(CheckIndex checkIndex = new CheckIndex(dir)) {
			if(ps != null) {
				checkIndex.setInfoStream(ps);	
			}
			return checkIndex.checkIndex();	
		}
	}

	/**
	 * exorciseIndex drops the segments that the given status marks as broken, and the documents in
	 * them are lost. Pass the status that checkIndex returned for this same folder.
	 */
	public void repairIndex(PrintStream ps, CheckIndex.Status status) throws Exception {
		Directory dir = LuceneIndexHandler.getIndexDirectory(blockPath()+"luc-index");
		try(CheckIndex ci = new CheckIndex(dir)) {
			if(ps != null) {
				ci.setInfoStream(ps);	
			}
			ci.exorciseIndex(status);
		}
	}

	/**
	 * Sums the rows across every file in raw-data; a missing or empty folder gives 0.
	 */
	public int getRawDocCount() throws Exception {
		int totalLineCount = 0;
		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvReadHandle gzipCsvReadHandle = null;
		try {
			File rawDataDir = new File(blockPath()+"raw-data");
			if(!rawDataDir.exists()) {
				return totalLineCount;
			}
			File gzFiles[] = rawDataDir.listFiles();
			if(gzFiles == null || gzFiles.length == 0) {
				return totalLineCount;
			}
			// Only lines are counted, with no parsing. Each file's handle is closed once it is
			// read; finally closes the one being read when an exception stops the loop.
			for (File rawFile : gzFiles) {
				gzipCsvReadHandle = gzipUtil.getGzipCsvReadHandle(rawFile.getAbsolutePath(), "UTF-8", '\t');
				String[] line;
				while ((line = gzipCsvReadHandle.readNext()) != null) {
					totalLineCount++;
				}
				gzipCsvReadHandle.close();
			}
		} finally {
			if(gzipCsvReadHandle != null) {
				gzipCsvReadHandle.close();
			}
		}
		return totalLineCount;
	}

	/**
	 * Returns numDocs from a writer opened fresh on the index; only stages whose text starts with
	 * HOT or COLD are accepted. A failure to close the hot writer is printed and the count goes
	 * on.
	 */
	public int getIndexDocCount() throws Exception {
		IndexWriter indexWriter = null;
		try {
			// In HOT the state's writer is closed first, because a second writer cannot lock the
			// same index. The hot writer is opened again in finally.
			if(currentBlockStateAction().toString().startsWith(State.HOT.toString())) {
				try {
					currentBlockStateAction().closeIndexWriter();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			} else if(currentBlockStateAction().toString().startsWith(State.COLD.toString())) {
				indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			} else {
				throw new Exception("EXCEPTION while getting doc count of DRBlock '"+blockName()+"', can't get count in "+currentBlockStateAction().toString()+" state!");
			}
			// The value is computed before finally closes this writer and reopens the hot one.
			return indexWriter.numDocs();
		} finally {
			if(indexWriter != null) {
				indexWriter.close();
			}
			reopenHotIndexWriter();
		}
	}

	/**
	 * Only COLD or FROZEN blocks with a positive noDays can count as old. rangeTo is treated as
	 * seconds and multiplied by 1000, and whole days are counted, so with noDays 30 a block whose
	 * end lies 29 days and 23 hours back gives dayDiff 29 and is not old.
	 */
	@Override
	public boolean isOlderThan(int noDays) throws Exception{
		if ((currentBlockStateAction() == cold || currentBlockStateAction() == frozen) && noDays > 0) {
			DateTime nowDate = DateTime.now();
			DateTime blockEndTime = new DateTime(rangeTo()*1000);

			int dayDiff = Days.daysBetween(blockEndTime, nowDate).getDays();
			return  dayDiff >= noDays;
		}
		return false;
	}

	/**
	 * Creates the frozen location if needed, deletes any old destination file, and merges every
	 * raw file into one gzip. It returns the row count from mergeGzipFiles, or 0 with no file
	 * written when raw-data is absent.
	 */
	private long mergeRawFiles(String destFilePath) throws Exception {
		long totalRecords = 0;
		File rawDataDir = new File(blockPath()+"raw-data");
		if(rawDataDir.exists()) {
			File archiveDir = new File(dataRepository().currentFrozenBlocksLocation());
			if(!archiveDir.exists()) {
				archiveDir.mkdirs();
			}
			if(new File(destFilePath).exists()) {
				new File(destFilePath).delete();
			}
			GzipUtil gzipUtil = new GzipUtil();
			totalRecords = gzipUtil.mergeGzipFiles(rawDataDir.listFiles(), destFilePath, '\t');
		}
		return totalRecords;
	}

	/**
	 * Always returns exactly totalCols values: a null or empty field becomes "-", and extra fields
	 * are dropped. splitBy is a regex, and limit -1 keeps trailing empty fields, so "a\t\tb" with
	 * totalCols 4 gives [a, -, b, -].
	 */
	private String[] splitLine(String line, String splitBy, int totalCols, boolean isMySql) {
		String rColStr[] = new String[totalCols];
		String aColStr[];
		if (isMySql) {
			aColStr = splitMySqlLine(line, totalCols);
		} else {
			aColStr = line.split(splitBy, -1);
		}

		int actualColLen = aColStr.length;
		int indexLen = totalCols;
		if (actualColLen < totalCols) {
			indexLen = actualColLen;
		}

		for (int i = 0; i < indexLen; i++) {
			if (aColStr[i] != null && !aColStr[i].isEmpty()) {
				rColStr[i] = aColStr[i];
			} else {
				rColStr[i] = "-";
			}
		}
		// Pads the columns past the end of the input; when the input has as many columns or more,
		// this loop does nothing.
		for (int i = actualColLen; i < totalCols; i++) {
			rColStr[i] = "-";
		}
		return rColStr;
	}

	/**
	 * Parses one comma row in which a field may be wrapped in double quotes. A quoted field ends
	 * at the first quote not preceded by a lone backslash; an unquoted one ends at the next comma
	 * or the line end. Slots never reached stay null, as does a trailing empty field after the
	 * last comma. For example 1,"a,b",\N with 3 columns gives [1, a,b, empty].
	 */
	private String[] splitMySqlLine(String line, int totalCols) {
		String[] splitStr = new String[totalCols];
		int len = line.length();
		int commaBeginIndex = 0;
		int commaEndIndex = 0;

		int splitStrIndex = 0;
		while (commaEndIndex < len && splitStrIndex < totalCols) {
			boolean isQuoteChk = false;
			// Quoted values start one character after the opening quote, and that quote is not
			// part of the value.
			if (line.charAt(commaBeginIndex) == '"') {
				commaBeginIndex++;
				commaEndIndex = commaBeginIndex;
				// skip quotes escaped with a single backslash
				while (commaEndIndex < len) {
					if (line.charAt(commaEndIndex) == '"') {
						if ((line.charAt(commaEndIndex - 1) == '\\'
								&& (commaEndIndex - 2 >= 0 && line.charAt(commaEndIndex - 2) != '\\'))) {
							commaEndIndex++;
							continue;
						}
						break;
					}
					commaEndIndex++;
				}
				isQuoteChk = true;
			} else {
				commaEndIndex = line.indexOf(',', commaBeginIndex);
			}
			// indexOf returns -1 for the last unquoted field, which then runs to the end of the
			// line.
			if (commaEndIndex == -1) {
				commaEndIndex = len;
			}
			String colVal = line.substring(commaBeginIndex, commaEndIndex);
			colVal = colVal.replace("\\\\", "\\");
			// \N is MySQL's export marker for NULL, and it becomes an empty string, which
			// splitLine then turns into "-".
			if (colVal.equals("\\N")) {
				colVal = "";
			}
			splitStr[splitStrIndex++] = colVal;
			// Steps 2 after a quoted field, past the closing quote and the comma; otherwise it
			// steps 1, past the comma.
			commaBeginIndex = commaEndIndex + (isQuoteChk ? 2 : 1);
			commaEndIndex = commaBeginIndex;
		}
		return splitStr;
	}

	/**
	 * Writes to the log and, on a new line, to ps, flushing at once so a console reader sees
	 * progress as it happens.
	 */
	private void printInfoInLogAndConsole(PrintStream ps, String msg) {
		LOGGER.info(msg);
		ps.print("\n" + msg);
		ps.flush();
	}

	/**
	 * Same as the info helper, but logged at error level.
	 */
	private void printErrorInLogAndConsole(PrintStream ps, String msg) {
		LOGGER.error(msg);
		ps.print("\n" + msg);
		ps.flush();
	}
}
