package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.SetOnce;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

/**
 * Block of a generic repository. It only lives in the main location and moves HOT -> COLD when
 * full, COLD -> COLD__TO_HOT when deletions leave room in it, and COLD__TO_HOT -> HOT when it is
 * reused as a hot block. Generic repositories keep no raw data and are never archived.
 */
public class GenericDRBlock extends DRBlock {

	/**
	 * Set once in the constructor. A second set throws, and get returns null until it is set.
	 */
	private final SetOnce<DRBlockStateFacade> stateFacade = new SetOnce<>();

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	public static enum State implements DRBlock.State {
		HOT("HOT"),
		COLD("COLD"),
		/**
		 * loadBlock parses stored text back into these values through get.
		 */
		COLD__TO_HOT("COLD__TO_HOT");

		private String stateText;

		private State(String stateText) {
			this.stateText = stateText;
		}

		@Override
		public String toString() {
			return stateText;
		}

		/**
		 * Matches case-insensitively and returns null for unknown text.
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
	 * HOT keeps the block's only long-lived writer. It is opened on entry and closed when the
	 * block moves to COLD.
	 */
	private final DRBlockState hot = new DRBlockState("HOT") {

		// Volatile, so other threads see the null that closeIndexWriter sets.
		private volatile IndexWriter hotIndexWriter;

		@Override
		protected void init(DRBlockState oldState) throws Exception {
			try {
				hotIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
			}catch (CorruptIndexException ce) {
				// Segments written without the current index sort can't be opened with it, so the
				// block is reopened unsorted to stay writable. This test depends on the exact text
				// of Lucene's message. Any other corruption is rethrown.
				if(ce.getMessage().contains("segment not sorted with indexSort")){
					hotIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper(), null);
				}else {
					throw ce;
				}
			}
		}

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			// HOT may only move to COLD.
			if (newState != cold) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
			// The doc count is read before the writer is closed and nulled.
			int currentDocCount = 0;
			try {
				IndexWriter indexWriter = indexWriter();
				currentDocCount = indexWriter == null ? 0 : indexWriter.numDocs();
				if(indexWriter != null) {
					// Blocks until a single segment is left.
					indexWriter.forceMerge(1, true);
				}
			} finally {
				// Runs even when the merge throws, so HOT never leaves a writer open. The writer
				// commits before it closes.
				closeIndexWriter();
			}
			// Segment count, min and max are read from the committed index, so these lines must
			// come after closeIndexWriter.
			isMerged(SearchService.getSegmentCount(GenericDRBlock.this) == 1);
			JSONObject jRes = SearchService.getMinMaxLongField(dataRepository().schema().getRangeField(), GenericDRBlock.this);
			// A min or max of -1 means no value was found. It is stored as 0 instead.
			rangeFrom(jRes.getLong("min") == -1 ? 0 : jRes.getLong("min"));
			rangeTo(jRes.getLong("max") == -1 ? 0 : jRes.getLong("max"));
			// Stores the count read while the writer was still open.
			GenericDRBlock.this.docCount(currentDocCount);
			// Covers the whole block directory after the merge, marker files included.
			size(FileUtils.sizeOf(new File(blockPath())));
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			// The facade already holds the new state here, so the meta file records it.
			updateToMetaFile(MetaFileType.MAIN);
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultMainBlocksLocation()+File.separator+blockName()+File.separator;
		}

		@Override
		protected IndexWriter indexWriter() throws Exception {
			return hotIndexWriter;
		}

		@Override
		protected void commitIndexWriter() throws Exception {
			// Skips the commit when nothing has changed or the writer is gone, so repeated calls
			// on an idle block write no new commit.
			if(hotIndexWriter != null && hotIndexWriter.isOpen() && hotIndexWriter.hasUncommittedChanges()) {
				LOGGER.debug("COMMITING HOT Block - '"+blockName()+"'!");
				hotIndexWriter.commit();
			}
		}

		@Override
		protected void closeIndexWriter() throws Exception {
			if(hotIndexWriter != null) {
				// Commit, then close the writer, then close its directory, so nothing buffered is
				// lost.
				hotIndexWriter.commit();
				hotIndexWriter.close();
				hotIndexWriter.getDirectory().close();
				// Nulled so that indexWriter() reports no writer and a second close does nothing.
				hotIndexWriter = null;
			}
		}

		@Override
		protected int docCount() {
			// Valid only while the hot writer is open.
			return hotIndexWriter.numDocs();
		}

	};

	private final DRBlockState cold = new DRBlockState("COLD") {

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			// COLD may only be reclaimed, once deletions have left room in it.
			if (newState != cold__to_hot) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.MAIN);
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultMainBlocksLocation()+File.separator+blockName()+File.separator;
		}

		@Override
		protected void mergeIndex() throws Exception {
			// COLD keeps no writer, so a merge opens a short-lived one.
			mergeColdIndex();
		}

		@Override
		protected int docCount() {
			// Returns the stored count, set when the block left HOT or after a deletion. No index
			// is opened.
			return GenericDRBlock.this.docCount();
		}

	};

	/**
	 * A cold block with room left after deletions, waiting to be reused as a hot block. Its count
	 * is the one stored after the last deletion.
	 */
	private final DRBlockState cold__to_hot = new DRBlockState("COLD__TO_HOT") {

		@Override
		protected void beforeExit(DRBlockState newState) throws Exception {
			// Only back to HOT. hot.init then opens a writer on the existing index, so new
			// documents are added to the old ones.
			if (newState != hot) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		@Override
		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(MetaFileType.MAIN);
		}

		@Override
		protected String blockPath() {
			return dataRepository().defaultMainBlocksLocation()+File.separator+blockName()+File.separator;
		}

		@Override
		protected void mergeIndex() throws Exception {
			mergeColdIndex();
		}

		@Override
		protected int docCount() {
			return GenericDRBlock.this.docCount();
		}

	};

	@Override
	protected DRBlockState blockState(DRBlock.State state) {
		// A state from another block type fails this cast with ClassCastException.
		switch ((State)state) {
		case HOT:
			return hot;
		case COLD:
			return cold;
		case COLD__TO_HOT:
			return cold__to_hot;
		default:
			return null;
		}
	}

	/**
	 * The facade is set before anything reads blockPath(). A new block is added to the MAIN meta
	 * file here; loaded blocks are already listed.
	 */
	private GenericDRBlock(DataRepository dataRepository, String blockName, int version, State state, String status, Long creationTime, int metaIndex, boolean isNew) throws Exception {
		super(dataRepository, blockName, version, status, creationTime, metaIndex, isNew);
		stateFacade.set(new DRBlockStateFacade(blockState(state)));
		if(isNew) {
			try(Connection connection = DBManager.getStoreConnection()) {
				dataRepository().persistenceHandler().addToMetaFile(connection, this, MetaFileType.MAIN);
			}
		}
		updateStateFile();
	}

	/**
	 * A new block starts HOT, and the constructor adds it to the MAIN meta file.
	 */
	public static GenericDRBlock createHotBlock(DataRepository dataRepository, String blockName, Long creationTime, int metaIndex) throws Exception {
		GenericDRBlock block = new GenericDRBlock(dataRepository, blockName, CURRENT_VERSION, State.HOT, DEFAULT_STATUS, creationTime, metaIndex, true);
		// The first commit writes the empty index, so searches can open the new block at once.
		try {
			block.commitIndex();
		}catch (AlreadyClosedException ae) {
			LOGGER.error("HOT-INDEX-CLOSED : DRBlock '"+block.blockName()+"' is closed! ");
			throw ae;
		}
		return block;
	}

	/**
	 * A loaded HOT block gets no stored range, count or size. Its count is read live from the
	 * writer.
	 */
	public static GenericDRBlock loadHotBlock(DataRepository dataRepository, String blockName, int version, String status, Long creationTime, int metaIndex) throws Exception {
		return new GenericDRBlock(dataRepository, blockName, version, State.HOT, status, creationTime, metaIndex, false);
	}

	public static GenericDRBlock loadBlock(DataRepository dataRepository, String blockName, int version, String stateStr, String status, Long creationTime, Long startTime, Long endTime, Integer docCount, Long size, Long rawSize, int metaIndex) throws Exception {
		// State text is matched case-insensitively. Unknown text fails the load.
		State state = State.get(stateStr);
		if(state == null) {
			throw new IllegalStateException("EXCEPTION while Loading DRBlock, "+blockName+" not in expected state! current state - "+stateStr);
		}
		// Both null and -1 count as missing, and either one fails the load with
		// NullPointerException.
		if(startTime == null || endTime == null || docCount == null || size == null || rawSize == null || startTime == -1 || endTime == -1 || docCount == -1 || size == -1 || rawSize == -1) {
			throw new NullPointerException("Trying to LOAD DRBlock with startTime|endTime|docCount|size|rawSize's value as null!");
		}
		GenericDRBlock block = new GenericDRBlock(dataRepository, blockName, version, state, status, creationTime, metaIndex, false);

		block.rangeFrom(startTime);
		block.rangeTo(endTime);
		block.docCount(docCount);
		block.size(size);
		block.rawSize(rawSize);
		return block;
	}

	@Override
	public DRBlockState currentBlockStateAction() {
		return stateFacade.get().state();
	}

	@Override
	public DRBlockState currentBlockStateFacade() {
		return stateFacade.get();
	}

	/**
	 * Deletes the matching documents and commits. A HOT block deletes through its own writer;
	 * otherwise a short-lived writer is opened, and the new doc count is stored and written to the
	 * MAIN meta file, so isFull() sees the room the deletion left.
	 */
	public void deleteDataFromIndex(Query query) throws Exception {
		// Only the HOT state returns a writer, so a non-null writer means the block is HOT.
		IndexWriter hotIndexWriter = currentBlockStateAction().indexWriter();
		if(hotIndexWriter != null) {
			hotIndexWriter.deleteDocuments(query);
			// The HOT count is read live from the writer, so nothing is stored here or written to
			// the meta file.
			commitIndex();
			return;
		}
		IndexWriter indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
		try {
			indexWriter.deleteDocuments(query);
			indexWriter.commit();
			// Counted after the commit, so the deleted documents are left out.
			docCount(indexWriter.numDocs());
		} finally {
			// Runs even when the delete or commit throws. In that case no count is stored and the
			// meta file is not updated.
			indexWriter.close();
			indexWriter.getDirectory().close();
		}
		LOGGER.info("DELETED data from DRBlock '"+blockName()+"', [Doc Count : "+docCount()+"]");
		updateToMetaFile(MetaFileType.MAIN);
	}

	/**
	 * Opens a short-lived writer just to merge to one segment, as for an audit-log COLD block.
	 */
	private void mergeColdIndex() throws Exception {
		IndexWriter indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper(), dataRepository().getIndexSortObj());
		// Blocks until the index is merged to one segment.
		indexWriter.forceMerge(1, true);
		indexWriter.close();
		indexWriter.getDirectory().close();
	}

	@Override
	public void updateStateFile() throws Exception {
		// Guards a state with no directory. Every generic state here has one.
		if(blockPath() == null) {
			return;
		}
		// Every generic state keeps a marker named after it in lower case, for example
		// "block.state.cold__to_hot"; any old marker is removed first.
		File[] matchingFiles =  new File(blockPath()).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Matches every old marker, whichever state wrote it.
				return name.startsWith("block.state");
			}
		});

		// listFiles returns null when the directory is missing or unreadable. In that case no
		// marker is written either.
		if(matchingFiles != null) {
			for ( File file: matchingFiles ) {
				// The result of delete is ignored, so an old marker that can't be deleted stays
				// next to the new one.
				file.delete();
			}
			new File(blockPath()+File.separator+"block.state."+currentBlockStateAction().toString().toLowerCase()).createNewFile();
		}
	}

	@Override
	public boolean isOlderThan(int noDays) throws Exception {
		// Only COLD and COLD__TO_HOT blocks age. rangeTo is in seconds.
		if ((currentBlockStateAction() == cold || currentBlockStateAction() == cold__to_hot) && noDays > 0) {
			DateTime nowDate = DateTime.now();
			// Converts seconds to milliseconds: a rangeTo of 1000 becomes 1,000,000 ms.
			DateTime blockEndTime = new DateTime(rangeTo()*1000);

			// Counts whole days, rounded down, so 2.9 days counts as 2. A rangeTo in the future
			// gives a negative count, so the block is not old.
			int dayDiff = Days.daysBetween(blockEndTime, nowDate).getDays();
			return  dayDiff >= noDays;
		}
		// Also reached for HOT blocks and for a noDays of 0 or less.
		return false;
	}
}
