/*
 * DRBlock holds the metadata of one block in a data repository (name, version, status, time range,
 * counts, sizes, zip password) and turns delimited rows into Lucene documents. Subclasses supply
 * state objects through blockState, currentBlockStateAction and currentBlockStateFacade. Path, doc
 * count, index writer, merge and commit are all delegated to the current state action. Indexing is
 * meant to run as book(), then one or more addDataToIndex calls from a file or a JSON array, then
 * unbook(), which reports whether the block has reached the repository's hot-block doc threshold.
 * changeStateTo moves the facade to a new state and then persists the state file.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.csvreader.CsvReader;
import com.glaforge.i18n.io.CharsetToolkit;
import com.calvodex.dataengine.commons.crypto.CryptoUtil;
import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.xnode.database.DBManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.BytesRef;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DRBlock {

	private String blockName = null;
	private int metaIndex;
	private DataRepository dataRepository = null;
	/**
	 * The constructor always overwrites this default with its version argument.
	 */
	private int version = CURRENT_VERSION;

	private String status = null;
	private Long creationTime = 0L;
	private Long deletedTime = 0L;
	private Long rangeFrom = 0L;
	private Long rangeTo = 0L;
	/**
	 * zipPassword and encryptedZipPassword are kept in step by their protected setters: setting
	 * either one derives the other through CryptoUtil, but a null or blank value leaves the other
	 * field as it was.
	 */
	private String zipPassword = null;
	private String encryptedZipPassword = null;
	private Boolean isMerged = false;
	private Integer docCount = 0;
	private Long size = 0L;
	private Long coldSize = 0L;
	private Long rawSize = 0L;

	public static final int VERSION_LEGACY_V1 = 1;
	public static final int VERSION_DE_V1 = 10;
	public static final int VERSION_DE_S1 = 11;
	public static final int CURRENT_VERSION = 10;

	public static final String DEFAULT_STATUS = "-";

	public static final String S1_LOADED_STATUS = "S1_LOAD";
	public static final String S2_LOADED_STATUS = "S2_LOAD";

	public static final String COLD_INDEX_NOT_DELETED_STATUS = "_COLD_INDEX_NOT_DELETED";
	public static final String DEFROST_INDEX_NOT_DELETED_STATUS = "_DEFROST_INDEX_NOT_DELETED";

	public static final String LUC_INDEX_DIR = "luc-index";
	public static final String LUC_FACET_DIR = "luc-facet";

	public static final String RAW_DATA_DIR = "raw-data";
	public static final String RAW_GZ_FILE_NAME = "rawData.gz";

	public static final String S1_EXT = "_S1.7z";
	public static final String S2_EXT = "_S2.gz";

	public static final String LEGACY_GZ_EXT = ".gz";
	public static final String LEGACY_ZIP_EXT = ".zip";

	public static final char INDEX_FILE_SPLIT_BY = '\t';
	public static final String INDEX_FILE_ENCODING = "UTF-8";

	public static final char RAW_GZ_SPLIT_BY = '\t';
	public static final String RAW_GZ_ENCODING = "UTF-8";

	/**
	 * Name of the Lucene field that holds the concatenated unique-key values, added both as a
	 * sorted doc value and as a stored string.
	 */
	private static final String UNIQUE_FIELD = "UNIQUE_FIELD";

	/**
	 * Reset to "" and rebuilt on each call of the three-argument getLucDocument, so after the call
	 * it holds the key of the last document built.
	 */
	private String uniqueFieldValue;
	/**
	 * isIndexing and isFull are read and written under index_lock by book and unbook; isFull is
	 * also recomputed by each isFull() call.
	 */
	private boolean isIndexing = false;
	private boolean isFull = false;

	/**
	 * Target of the gzip raw copy written by addDataToIndex when the repository stores raw data.
	 */
	private String rawDataFilePath = null;

	public final Object index_lock = new Object();
	public final Object index_reader_lock = new Object();

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * Throws NullPointerException if blockName, dataRepository or creationTime is null; range,
	 * counts and sizes start at 0 and status may be null.
	 */
	protected DRBlock(DataRepository dataRepository, String blockName, int version, String status, Long creationTime, int metaIndex, boolean isNew) throws Exception {

		if (null == blockName || null == dataRepository || null == creationTime) {
			throw new NullPointerException("Trying to initailize DRBlock with blockName|dataRepository|creationTime's value as null!");
		}

		this.blockName = blockName;
		this.version = version;
		this.metaIndex = metaIndex;
		this.dataRepository = dataRepository;
		this.status = status;
		this.creationTime = creationTime;
	}

	public String blockName() {
		return this.blockName;
	}

	public void blockName(String blockName) {
		this.blockName = blockName;
	}

	public int version() {
		return this.version;
	}

	public void version(int version) {
		this.version = version;
	}

	/**
	 * Delegated to the current state action, so the returned path follows the block's state.
	 */
	public String blockPath() {
		return this.currentBlockStateAction().blockPath();
	}

	public int metaIndex() {
		return this.metaIndex;
	}

	public void metaIndex(int metaIndex) {
		this.metaIndex = metaIndex;
	}

	public DataRepository dataRepository() {
		return this.dataRepository;
	}

	public void dataRepository(DataRepository dataRepository) {
		this.dataRepository = dataRepository;
	}

	public Long creationTime() {
		return this.creationTime;
	}

	public void creationTime(Long creationTime) {
		this.creationTime = creationTime;
	}

	public Long deletedTime() {
		return this.deletedTime;
	}

	public void deletedTime(Long deletedTime) {
		this.deletedTime = deletedTime;
	}

	public String zipPassword() {
		return this.zipPassword;
	}

	public String encryptedZipPassword() {
		return this.encryptedZipPassword;
	}

	/**
	 * A blank or null password is stored as given, and the encrypted copy is then left unchanged.
	 */
	protected void zipPassword(String zipPassword) throws Exception {
		this.zipPassword = zipPassword;
		if (zipPassword != null && !zipPassword.trim().isEmpty()) {
			this.encryptedZipPassword = CryptoUtil.encrypt(zipPassword, 2);
		}
	}

	/**
	 * The reverse of zipPassword(String): decrypts into zipPassword only when the input is
	 * non-blank.
	 */
	protected void encryptedZipPassword(String encryptedZipPassword) throws Exception {
		this.encryptedZipPassword = encryptedZipPassword;
		if (encryptedZipPassword != null && !encryptedZipPassword.trim().isEmpty()) {
			this.zipPassword = CryptoUtil.decrypt(encryptedZipPassword, 2);
		}
	}

	public Boolean isMerged() {
		return this.isMerged;
	}

	protected void isMerged(Boolean isMerged) {
		this.isMerged = isMerged;
	}

	public String status() {
		return this.status;
	}

	public void status(String status) {
		this.status = status;
	}

	public Long rangeFrom() throws Exception {
		return this.rangeFrom;
	}

	public void rangeFrom(Long rangeFrom) {
		this.rangeFrom = rangeFrom;
	}

	public Long rangeTo() throws Exception {
		return this.rangeTo;
	}

	public void rangeTo(Long rangeTo) {
		this.rangeTo = rangeTo;
	}

	public Integer docCount() {
		return this.docCount;
	}

	public void docCount(Integer docCount) {
		this.docCount = docCount;
	}

	public Long size() {
		return this.size;
	}

	public void size(Long size) {
		this.size = size;
	}

	public Long rawSize() {
		return this.rawSize;
	}

	public void rawSize(Long rawSize) {
		this.rawSize = rawSize;
	}

	public void coldSize(Long coldSize) {
		this.coldSize = coldSize;
	}

	public Long coldSize() {
		return this.coldSize;
	}

	public String rawDataFilePath() {
		return this.rawDataFilePath;
	}

	public void rawDataFilePath(String rawDataFilePath) {
		this.rawDataFilePath = rawDataFilePath;
	}

	/**
	 * Calls toString on the current state action, so it needs a state to be set.
	 */
	public void logMetaInfo() {

		LOGGER.info("  -------------------------------");
		LOGGER.info("   BLOCK META INFO - " + this.blockName);
		LOGGER.info("   # DR Name : " + this.dataRepository.repositoryName());
		LOGGER.info("   # Version : " + this.version);
		LOGGER.info("   # Creation Time : " + this.creationTime);
		LOGGER.info("   # Block State : " + this.currentBlockStateAction().toString());
		LOGGER.info("   # Status : " + this.status);
		LOGGER.info("   # Range From : " + this.rangeFrom);
		LOGGER.info("   # Range To : " + this.rangeTo);
		LOGGER.info("   # Doc Count : " + this.docCount);
		LOGGER.info("   # Size : " + this.size);
		LOGGER.info("   # Raw Size : " + this.rawSize);
		LOGGER.info("  -------------------------------");
	}

	public void logMinMetaInfo() {
		LOGGER.info("BLOCK META INFO [BlockName : " + this.blockName + "] [Block State : " + this.currentBlockStateAction().toString() + "] [Range From : " + this.rangeFrom + "] [Range To : " + this.rangeTo + "] [Doc Count : " + this.docCount + "]");
	}

	/**
	 * Atomically claims the block for one indexing session; it returns false if another session
	 * holds it or if the last isFull() check found the block full.
	 */
	public boolean book() {
		synchronized (index_lock) {
			if (isIndexing || isFull) {
				return false;
			}
			isIndexing = true;
			return true;
		}
	}

	/**
	 * Releases the claim and returns 1 if the block is now full, 0 otherwise; isFull is recomputed
	 * under the lock, so the next book() sees the fresh value.
	 */
	public int unbook() throws Exception {
		synchronized (index_lock) {
			isIndexing = false;
			return isFull() ? 1 : 0;
		}
	}

	/**
	 * Opens a store connection for each call, closed by try-with-resources, and hands this block
	 * to the repository's persistence handler.
	 */
	protected void updateToMetaFile(MetaFileType metaFileType) throws Exception {
		try (Connection con = DBManager.getStoreConnection()) {
			this.dataRepository().persistenceHandler().updateToMetaFile(con, this, metaFileType);
		}
	}

	/**
	 * A block is full once the remaining count is zero or below. For example, with a threshold of
	 * 100000 and 100000 docs, the remaining count is 0 and the block is full. A batch can push
	 * docCount past the threshold, because nothing here caps a batch, and the negative result
	 * still counts as full.
	 */
	public boolean isFull() throws Exception {
		this.isFull = getRemainingIndexableDocCount() <= 0;
		return this.isFull;
	}

	public boolean isEmpty() throws Exception {
		return this.currentBlockStateAction().docCount() == 0;
	}

	public int getRemainingIndexableDocCount() throws Exception {
		return this.dataRepository().hotBlockThresholdDocCount() - this.currentBlockStateAction().docCount();
	}

	public void mergeIndex() throws Exception {
		this.currentBlockStateAction().mergeIndex();
	}

	public void commitIndex() throws Exception {
		this.currentBlockStateAction().commitIndexWriter();
	}

	/**
	 * Synchronized on the block, so state changes are serialized. If moveTo throws, the state file
	 * is not rewritten.
	 */
	public final synchronized DRBlockState changeStateTo(State toState) throws Exception {
		DRBlockState toBlockState = this.blockState(toState);
		this.currentBlockStateFacade().moveTo(toBlockState);
		this.updateStateFile();
		return toBlockState;
	}

	/**
	 * Reads a delimited file in the given encoding and turns each record into a Lucene document,
	 * plus a raw gzip line when the repository stores raw data. A bad record is logged and its
	 * 0-based record number is added to error_line_list while processing continues, so error_code
	 * is 0 whenever the method returns. It commits only when the refresh interval is 0; otherwise
	 * the documents wait for a later commitIndex.
	 */
	public JSONObject addDataToIndex(String absFileName, Charset fileEncoding, char splitBy) throws Exception {

		JSONObject jResponse = new JSONObject();

		// Character buffer size for the BufferedReader wrapping the file stream.
		int READ_BUF_SIZE = 4056;

		JSONArray errorLineList = new JSONArray();

		ArrayList<DRIndexField> fieldList = this.dataRepository().getIndexFields();

		BufferedReader br = null;
		CsvReader csvReader = null;

		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;

		IndexWriter indexWriter = this.currentBlockStateAction().indexWriter();

		boolean storeRawData = this.dataRepository().storeRawData();

		try {
			Document doc;

			int errLineCount = 0;
			int indexedCount = 0;
			int lineNo = 0;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(absFileName), fileEncoding), READ_BUF_SIZE);
			csvReader = new CsvReader(br, splitBy);
			// Turns off CsvReader's limit on column and record length, so very long records are
			// parsed rather than rejected.
			csvReader.setSafetySwitch(false);

			if (storeRawData) {
				gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(this.rawDataFilePath(), RAW_GZ_ENCODING, RAW_GZ_SPLIT_BY);
			}

			Long startTimeMillis = System.currentTimeMillis();

			// The shutdown check runs once, before any record is read; the finally block still
			// closes the raw handle opened just above.
			if (this.dataRepository.isStopping()) {
				throw new Exception("DataEngine XNode is shutting down!");
			}

			while (csvReader.readRecord()) {
				try {
					String[] colVals = csvReader.getValues();
					// Rows with too few or too many columns are padded or truncated to the field
					// count, so a field index never runs past the array.
					if (colVals.length != fieldList.size()) {
						colVals = fillMissingCols(colVals, fieldList.size());
					}
					doc = getLucDocument(colVals, fieldList);
					indexWriter.addDocument(doc);
					if (storeRawData) {
						gzipCsvWriteHandle.writeNext(colVals);
					}
					indexedCount++;
				} catch (Exception e) {
					LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: " + csvReader.getRawRecord());
					errLineCount++;
					// lineNo counts every record from 0, failed ones included. If the third record
					// fails, 2 is recorded.
					errorLineList.put(lineNo);
				}
				lineNo++;
			}

			// With a refresh interval of 0, each batch is made durable before returning.
			if (this.dataRepository.hotBlockRefreshInterval() == 0) {
				indexWriter.commit();
			}

			Long endTimeMillis = System.currentTimeMillis();

			jResponse.put("error_code", 0);
			jResponse.put("error_count", errLineCount);
			jResponse.put("error_line_list", errorLineList);
			jResponse.put("index_process_time", (endTimeMillis - startTimeMillis));
			jResponse.put("indexed_doc_count", indexedCount);

		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
			if (br != null) {
				br.close();
			}
			if (gzipCsvWriteHandle != null) {
				gzipCsvWriteHandle.close();
			}
		}
		return jResponse;
	}

	/**
	 * Same flow as the file variant, but each element must be a JSONArray whose values are read as
	 * strings. Rows are not padded, so a row shorter than some field index throws and is counted
	 * as an error line. Extra values beyond the fields are ignored for indexing but are still
	 * written to the raw copy.
	 */
	public JSONObject addDataToIndex(JSONArray jDocList) throws Exception {
		JSONObject jResponse = new JSONObject();

		JSONArray errorLineList = new JSONArray();

		ArrayList<DRIndexField> fieldList = this.dataRepository().getIndexFields();

		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;

		IndexWriter indexWriter = this.currentBlockStateAction().indexWriter();

		boolean storeRawData = this.dataRepository().storeRawData();

		try {
			Document doc;
			JSONArray jRow = null;

			String[] actualColStr;

			int errLineCount = 0;
			int indexedCount = 0;
			int lineNo = 0;
			int len;

			if (storeRawData) {
				gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(this.rawDataFilePath(), RAW_GZ_ENCODING, RAW_GZ_SPLIT_BY);
			}

			Long startTimeMilis = System.currentTimeMillis();

			// As in the file variant, the shutdown check happens only before the loop.
			if (this.dataRepository.isStopping()) {
				throw new Exception("DataEngine XNode is shutting down!");
			}

			int totalDocs = jDocList.length();
			for (int i = 0; i < totalDocs; i++) {
				try {
					jRow = jDocList.getJSONArray(i);
					len = jRow.length();
					actualColStr = new String[len];
					for (int colIndex = 0; colIndex < len; colIndex++) {
						actualColStr[colIndex] = jRow.getString(colIndex);
					}
					doc = getLucDocument(actualColStr, fieldList);
					indexWriter.addDocument(doc);
					if (storeRawData) {
						gzipCsvWriteHandle.writeNext(actualColStr);
					}
					indexedCount++;
				} catch (Exception e) {
					// log the element at this position; jRow may be null or a previous row if it was not an array
					LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: " + String.valueOf(jDocList.opt(i)));
					e.printStackTrace();
					errLineCount++;
					errorLineList.put(lineNo);
				}
				lineNo++;
			}

			if (this.dataRepository.hotBlockRefreshInterval() == 0) {
				indexWriter.commit();
			}

			Long endTimeMillis = System.currentTimeMillis();

			jResponse.put("error_code", 0);
			jResponse.put("error_count", errLineCount);
			jResponse.put("error_line_list", errorLineList);
			jResponse.put("index_process_time", (endTimeMillis - startTimeMilis));
			jResponse.put("indexed_doc_count", indexedCount);

		} finally {
			if (gzipCsvWriteHandle != null) {
				gzipCsvWriteHandle.close();
			}
		}
		return jResponse;
	}

	/**
	 * creationTime is treated as epoch milliseconds, and Days.daysBetween counts whole days only.
	 * A block created 47 hours ago gives 1, so noDays=1 returns true and noDays=2 returns false.
	 */
	public boolean isCreationTimeOlderThan(int noDays) throws Exception {
		DateTime nowDate = DateTime.now();
		DateTime blockCreationTime = new DateTime(this.creationTime());
		int dayDiff = Days.daysBetween(blockCreationTime, nowDate).getDays();
		return dayDiff >= noDays;
	}

	/**
	 * Builds the same fields as the static variant, then appends a unique key made by
	 * concatenating the raw values of uniqueFieldList with no separator. "ab"+"c" and "a"+"bc"
	 * both give "abc", and a null value contributes the text "null".
	 */
	protected Document getLucDocument(String[] actualColStr, ArrayList<DRIndexField> uniqueFieldList, ArrayList<DRIndexField> lucArchFieldList) throws Exception {
		Document doc = new Document();

		uniqueFieldValue = "";

		for (DRIndexField field : lucArchFieldList) {
			String fieldDataType = field.getDataType();
			String fieldVal = actualColStr[field.getFieldIndex()];

			// A null, whitespace-only or "-" value counts as missing. A NOT NULL field then
			// throws, which addDataToIndex records as an error line; other fields are simply left
			// out of the document.
			if (fieldVal == null || fieldVal.trim().isEmpty() || fieldVal.equals("-")) {
				if (field.isNotNull()) {
					throw new Exception("NOT NULL constraint failed for field " + field.getFieldName() + "!");
				}
				continue;
			}

			// The field's declared data type decides which Lucene fields are produced, and the
			// field's analyzer name is passed along to them.
			DRFieldDataType drFieldType = DRFieldDataType.get(fieldDataType);
			List<Field> lucFields = drFieldType.createFields(field.getFieldName(), fieldVal, true, field.hasDocValue(), true, field.getAnalyzer().name());

			for (Field lucField : lucFields) {
				doc.add(lucField);
			}
		}

		for (DRIndexField indexField : uniqueFieldList) {
			uniqueFieldValue += actualColStr[indexField.getFieldIndex()];
		}
		doc.add(new SortedDocValuesField(UNIQUE_FIELD, new BytesRef(uniqueFieldValue)));
		doc.add(new StringField(UNIQUE_FIELD, uniqueFieldValue, Field.Store.YES));

		return doc;

	}

	/**
	 * Builds a document from the columns named by each field's index, without a unique key;
	 * callers must supply an array at least as long as the largest field index plus one.
	 */
	protected static Document getLucDocument(String[] actualColStr, ArrayList<DRIndexField> lucArchFieldList) throws Exception {
		Document doc = new Document();

		for (DRIndexField field : lucArchFieldList) {
			String fieldDataType = field.getDataType();
			String fieldVal = actualColStr[field.getFieldIndex()];

			if (fieldVal == null || fieldVal.trim().isEmpty() || fieldVal.equals("-")) {
				if (field.isNotNull()) {
					throw new Exception("NOT NULL constraint failed for field " + field.getFieldName() + "!");
				}
				continue;
			}

			DRFieldDataType drFieldType = DRFieldDataType.get(fieldDataType);
			List<Field> lucFields = drFieldType.createFields(field.getFieldName(), fieldVal, true, field.hasDocValue(), true, field.getAnalyzer().name());

			for (Field lucField : lucFields) {
				doc.add(lucField);
			}
		}

		return doc;
	}

	/**
	 * Returns a new array of exactly totalCols entries: values are copied in order, null or empty
	 * ones become "", and missing trailing columns become "". For example, ["a",null,"c"] with
	 * totalCols 5 gives ["a","","c","",""], and a 6-value row with totalCols 4 keeps only the
	 * first 4 values.
	 */
	protected static String[] fillMissingCols(String[] lineVals, int totalCols) {

		String[] rColStr = new String[totalCols];

		int actualColLen = lineVals.length;
		int indexLen = totalCols;

		if (actualColLen < totalCols) {
			indexLen = actualColLen;
		}

		for (int i = 0; i < indexLen; i++) {
			if (lineVals[i] == null || lineVals[i].isEmpty()) {
				rColStr[i] = "";
			} else {
				rColStr[i] = lineVals[i];
			}
		}

		// Runs only when the row is shorter than totalCols, filling the tail left null by the copy
		// loop.
		for (int i = actualColLen; i < totalCols; i++) {
			rColStr[i] = "";
		}

		return rColStr;
	}

	/**
	 * Guesses the file's charset from its first 4096 bytes.
	 */
	protected Charset getEncoding(String fileName) throws Exception {
		return CharsetToolkit.guessEncoding(new File(fileName), 4096);
	}

	/**
	 * Maps a State to the subclass's state object; changeStateTo passes the result to the facade.
	 */
	protected abstract DRBlockState blockState(State state);

	/**
	 * The state object that indexing, counting, path and merge calls go through.
	 */
	protected abstract DRBlockState currentBlockStateAction();

	/**
	 * The state object whose moveTo performs a state transition in changeStateTo.
	 */
	protected abstract DRBlockState currentBlockStateFacade();

	public abstract boolean isOlderThan(int noDays) throws Exception;

	/**
	 * Marker type for the states that subclasses define and pass to changeStateTo.
	 */
	public abstract interface State {
	}

	/**
	 * Called after every successful changeStateTo to persist the new state.
	 */
	public abstract void updateStateFile() throws Exception;

}
