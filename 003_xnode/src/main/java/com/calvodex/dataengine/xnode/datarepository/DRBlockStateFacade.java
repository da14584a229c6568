package com.calvodex.dataengine.xnode.datarepository;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

/**
 * Holds a block's current DRBlockState and hands every call to it. moveTo runs the exit and entry
 * hooks around the switch, so afterExit already sees the new state as the current one.
 */
public class DRBlockStateFacade extends DRBlockState {

	/**
	 * Volatile, so callers that read the state without the lock still see the one set by moveTo.
	 */
	private volatile DRBlockState state;

	/**
	 * The first state is entered here with no previous state, so a HOT block opens its writer.
	 */
	public DRBlockStateFacade(DRBlockState state) throws Exception {
		// The facade's own stateName is fixed at the first state. toString is overridden to follow
		// the current state.
		super(state.toString());
		this.state = state;
		state.init(null);
	}

	public DRBlockState state() {
		return this.state;
	}

	@Override
	protected synchronized void moveTo(DRBlockState newState) throws Exception {
		DRBlockState oldState = this.state;
		// If this throws, the move is refused and the state stays unchanged.
		oldState.beforeExit(newState);
		this.state = newState;
		newState.init(oldState);
		// This runs last, so a meta file write here records the new state.
		oldState.afterExit(newState);
	}

	@Override
	protected void init(DRBlockState oldState) throws Exception {
		this.state.init(oldState);
	}

	@Override
	protected void beforeExit(DRBlockState newState) throws Exception {
		this.state.beforeExit(newState);
	}

	@Override
	protected void afterExit(DRBlockState newState) throws Exception {
		this.state.afterExit(newState);
	}

	@Override
	protected String blockPath() {
		return this.state.blockPath();
	}

	@Override
	protected IndexWriter indexWriter() throws Exception {
		return this.state.indexWriter();
	}

	@Override
	protected void commitIndexWriter() throws Exception {
		this.state.commitIndexWriter();
	}

	@Override
	protected void closeIndexWriter() throws Exception {
		this.state.closeIndexWriter();
	}

	@Override
	protected void mergeIndex() throws Exception {
		this.state.mergeIndex();
	}

	@Override
	protected int docCount() throws IOException {
		return this.state.docCount();
	}

	@Override
	public String toString() {
		return this.state.toString();
	}
}
