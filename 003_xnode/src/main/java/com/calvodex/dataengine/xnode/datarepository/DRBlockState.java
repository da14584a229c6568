package com.calvodex.dataengine.xnode.datarepository;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * One state of a DRBlock's lifecycle. A block keeps one instance per state and moves between them
 * through its DRBlockStateFacade, which calls beforeExit on the old state, init on the new one and
 * afterExit on the old one. A state without its own writer has nothing to open, commit or close.
 */
public abstract class DRBlockState {

	private final String stateName;

	protected DRBlockState(String stateName) {
		this.stateName = stateName;
	}

	/**
	 * Called when the block enters this state; oldState is null for the state a block is
	 * created or loaded in.
	 */
	protected void init(DRBlockState oldState) throws Exception {
	}

	/**
	 * Called before the block leaves this state. Throws if the move to newState is not allowed.
	 */
	protected abstract void beforeExit(DRBlockState newState) throws Exception;

	/**
	 * Called after the block has left this state, when newState is already the current one.
	 */
	protected abstract void afterExit(DRBlockState newState) throws Exception;

	/**
	 * Directory of the block in this state, ending with a separator; null when the block has no
	 * directory in this state.
	 */
	protected abstract String blockPath();

	/**
	 * The writer this state keeps open, or null when it keeps none.
	 */
	protected IndexWriter indexWriter() throws Exception {
		// Default for states that keep no writer. GenericDRBlock.deleteDataFromIndex treats null
		// as a cue to open a short-lived writer.
		return null;
	}

	protected void commitIndexWriter() throws Exception {
	}

	protected void closeIndexWriter() throws Exception {
	}

	protected void mergeIndex() throws Exception {
		// States that can't merge throw, so a merge request is never skipped silently.
		throw new UnsupportedOperationException("Can't merge index in " + toString() + " state!");
	}

	/**
	 * Live documents of the committed index under blockPath(); 0 when the state has no directory
	 * or no index has been committed there yet.
	 */
	protected int docCount() throws IOException {
		String blockPath = blockPath();
		if (blockPath == null) {
			return 0;
		}
		try (Directory directory = FSDirectory.open(Paths.get(blockPath + DRBlock.LUC_INDEX_DIR))) {
			// DirectoryReader.open throws IndexNotFoundException when no commit exists, so this
			// check turns that case into 0.
			if (!DirectoryReader.indexExists(directory)) {
				return 0;
			}
			try (DirectoryReader reader = DirectoryReader.open(directory)) {
				// numDocs leaves out deleted documents, unlike maxDoc.
				return reader.numDocs();
			}
		}
	}

	/**
	 * A state does not switch a block by itself; only the facade that holds the current state can.
	 */
	protected void moveTo(DRBlockState newState) throws Exception {
		throw new UnsupportedOperationException("Can't move to " + newState.toString() + " state from " + toString() + " without a DRBlockStateFacade!");
	}

	@Override
	public String toString() {
		// GenericDRBlock lower-cases this text for its state marker file name.
		return stateName;
	}
}
