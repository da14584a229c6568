/*
 * Moves delimited text files into one new cold block of an audit-log data repository.
 * addMigrationData reads each input file in turn and splits every record into field values. It
 * adds each record to a Lucene index and also writes it as a tab-separated row to a single gzip
 * raw-data file in the block folder. After the last file it merges the index to one segment and
 * measures the block's sizes, document count, segment state and range-field min/max. It then
 * records the block in the store meta file and adds it to the repository's cold map. A bad record
 * is counted and reported by file and line number and does not stop the run.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.csvreader.CsvReader;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdapMigrationUtil{

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	public static JSONObject addMigrationData(AuditLogDR dataRepository, DataRepositoryActionRequest dataRepositoryActionRequest) throws Exception {

		JSONObject jResponse = new JSONObject();

		int READ_BUF_SIZE = 4056;
		// Holds one inner array per input file, in input order, listing the line numbers of that
		// file's failed records.
		JSONArray errorLineList = new JSONArray();
		JSONArray dataFilePathList =  dataRepositoryActionRequest.dataFilePathList();
		Charset fileEncoding = dataRepositoryActionRequest.fileEncoding();
		long blockCreationTime = dataRepositoryActionRequest.creationTime();
		char splitBy = dataRepositoryActionRequest.splitBy();
		ArrayList<DRIndexField> fieldList = dataRepository.getIndexFields();

		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;

		IndexWriter indexWriter = null;

		// The block name is the prefix plus the creation time, so prefix "p" and time 1000 give
		// "p_1000". blockPath ends with a separator.
		String blockName = dataRepository.blockPrefix()+"_"+blockCreationTime;
		String blockPath = dataRepository.defaultMainBlocksLocation()+File.separator+blockName+File.separator;
		String rawDataFilePath = blockPath + File.separator +"raw-data"+File.separator+"rawData.gz";

		int errLineCount = 0;
		int indexedCount = 0;
		int totalCount = 0;
		int lineNo = 0;
		boolean isMSSql = false;

		// These terminators are used only for UTF-16 input. A record ends with "|**|**|" and
		// fields are split on "|**|", which is written here as an escaped regex.
		String msSQLLineTerminator = "|**|**|";
		String msSQLFieldTerminator = "\\|\\*\\*\\|";

		LOGGER.info("DATA MIGRATION :: Going to migrate data to block '" + blockName + "'");
		try {

			// Create block folders
			File rawDataDir = new File(blockPath + File.separator+"raw-data");
			if (!rawDataDir.exists()) {
				rawDataDir.mkdirs();
			}

			// UTF-16 selects the multi-line, terminator-based format. Any other encoding, or none,
			// goes through the CSV reader.
			if(fileEncoding != null && fileEncoding.toString().equalsIgnoreCase("UTF-16")) {
				isMSSql = true;
			}

			indexWriter = LuceneIndexHandler.getIndexWriter(blockPath + "luc-index", dataRepository.getAnalyzerWrapper(), dataRepository.getIndexSortObj());

			// One handle, UTF-8 with tab separators, receives the rows of every input file.
			gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(rawDataFilePath, "UTF-8", '\t');
			Long elapsedIndexTimeMillis = System.currentTimeMillis();
			for(int pathIndex =0; pathIndex < dataFilePathList.length(); pathIndex ++) {

				String dataFilePath = dataFilePathList.getString(pathIndex);

				JSONArray fileErrorLineList = new JSONArray();

				BufferedReader br = null;
				CsvReader csvReader = null;
				// lineNo restarts for each file, so error line numbers are relative to that file.
				// totalCount and indexedCount accumulate across all files.
				lineNo = 0;
				try {

					// A null encoding reads with the platform default charset.
					if (fileEncoding == null) {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath)), READ_BUF_SIZE);

					} else {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath), fileEncoding), READ_BUF_SIZE);
					}
					// Shutdown is checked once per file, after it is opened. The exception skips
					// block registration, and the outer finally still closes the writer and the
					// gzip handle.
					if (dataRepository.isStopping()) {
						throw new Exception("DataEngine XNode is shutting down!");
					}

					if (isMSSql) {
						String line = "";
						String secondline;

						while ((line = br.readLine()) != null) {
							try {
								// lineNo counts physical lines, so a record spread over three
								// lines advances it by three. An error then records the record's
								// last line.
								lineNo++;
								// a record may span several physical lines until the line terminator is reached
								if (!line.endsWith(msSQLLineTerminator)) {
									// Lines are joined with no separator between them. If the file
									// ends before the terminator appears, the joined text is still
									// processed as the last record.
									while (((secondline = br.readLine()) != null)) {
										lineNo++;
										line = line + secondline;
										if (line.endsWith(msSQLLineTerminator)) {
											break;
										}
									}
								}
								totalCount++;
								// The limit of -1 keeps trailing empty fields, so the column count
								// matches the data.
								String value[] = line.split(msSQLFieldTerminator, -1);

								if (value.length != fieldList.size()) {
									value = DRBlock.fillMissingCols(value, fieldList.size());
								}
								// A value of the form "%{...}" loses its first two characters and
								// its last one, so "%{abc}" becomes "abc".
								if (value[12].startsWith("%{")) {
									value[12] = value[12].substring(2, value[12].length() - 1);
								}
								Document doc = DRBlock.getLucDocument(value, fieldList);

								indexWriter.addDocument(doc);

								gzipCsvWriteHandle.writeNext(value);
								indexedCount++;

							} catch (Exception e) {
								LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: " + line);
								errLineCount++;
								fileErrorLineList.put(lineNo);
							}
						}

						// Each file's documents are committed once that file has been fully read.
						indexWriter.commit();

					} else {
						csvReader = new CsvReader(br, splitBy);
						// Turning the safety switch off lifts CsvReader's limits on column and
						// record length.
						csvReader.setSafetySwitch(false);

						while (csvReader.readRecord()) {
							lineNo++;
							totalCount++;

							try {
								// read the value
								String value[] = csvReader.getValues();

								String unescapedValue[] = new String[value.length];

								for (int i = 0; i < value.length; i++) {
									// Doubled backslashes become single ones. A value of exactly
									// "\N", the MySQL dump null marker, becomes an empty string.
									unescapedValue[i] = value[i].replace("\\\\", "\\");
									if (unescapedValue[i].equals("\\N")) {
										unescapedValue[i] = "";
									}
								}
								if (unescapedValue.length != fieldList.size()) {
									unescapedValue = DRBlock.fillMissingCols(unescapedValue, fieldList.size());
								}

								if (unescapedValue[12].startsWith("%{")) {
									unescapedValue[12] = unescapedValue[12].substring(2, unescapedValue[12].length() - 1);
								}
								Document doc = DRBlock.getLucDocument(unescapedValue, fieldList);

								indexWriter.addDocument(doc);
								gzipCsvWriteHandle.writeNext(unescapedValue);
								indexedCount++;
							} catch (Exception e) {
								LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: " + csvReader.getRawRecord());
								errLineCount++;
								fileErrorLineList.put(lineNo);
							}
						}
						indexWriter.commit();
					}
					// The inner list is added only after the whole file was read; a failure while
					// reading ends the whole method with an exception.
					errorLineList.put(fileErrorLineList);
				} finally {
					if (csvReader != null) {
						csvReader.close();
					}
					if (br != null) {
						br.close();
					}
				}
			}

			long elapsedMergeTimeMillis = System.currentTimeMillis();
			// The call waits until the index is merged down to a single segment, which is what
			// isMerged checks below.
			indexWriter.forceMerge(1, true);
			indexWriter.commit();
			elapsedMergeTimeMillis = System.currentTimeMillis() - elapsedMergeTimeMillis;
			elapsedIndexTimeMillis = System.currentTimeMillis() - elapsedIndexTimeMillis;

			LOGGER.info("DATA MIGRATION :: Total time to merge index : "+ elapsedMergeTimeMillis);
			LOGGER.info("DATA MIGRATION :: Total time to index block '" + blockName + "' :: " + elapsedIndexTimeMillis);
			LOGGER.info("DATA MIGRATION :: Index-Document count :: "  + indexWriter.getDirectory() + " : "+ indexWriter.numDocs());

			// The raw-data handle is closed first, so its buffered rows and gzip trailer are on disk
			// when the sizes are read.
			gzipCsvWriteHandle.close();
			gzipCsvWriteHandle = null;
			// blockSize covers the whole block folder, index and raw data together. rawSize covers
			// only the raw-data folder, because blockPath already ends with a separator.
			long blockSize = FileUtils.sizeOf(new File(blockPath));
			long rawSize = FileUtils.sizeOf( new File(blockPath+"raw-data"));
			int docCount = indexWriter.numDocs();

			// The block is created COLD with the measured document count and sizes while the index
			// writer is still open.
			AuditLogDRBlock drBlock = AuditLogDRBlock.loadBlock(dataRepository, blockName, DRBlock.CURRENT_VERSION, AuditLogDRBlock.State.COLD.toString(), "-", blockCreationTime, 0L, 0L, docCount, blockSize, rawSize, 0);

			boolean isMerged = SearchService.getSegmentCount(drBlock) == 1 ? true : false;
			JSONObject jRes = SearchService.getMinMaxLongField(dataRepository.schema().getRangeField(), drBlock);
			// A min or max of -1 is stored as 0, so min -1 and max 500 give the range 0 to 500.
			long rangeFrom = jRes.getLong("min") == -1 ? 0 : jRes.getLong("min");
			long rangeTo = jRes.getLong("max") == -1 ? 0 : jRes.getLong("max");

			drBlock.isMerged(isMerged);
			drBlock.rangeFrom(rangeFrom);
			drBlock.rangeTo(rangeTo);

			// The meta file entry is written before the block goes into the in-memory cold map. If
			// persistence fails, the block folder exists but is not registered.
			try (Connection connection = DBManager.getStoreConnection()) {
				dataRepository.persistenceHandler().addToMetaFile(connection, drBlock, MetaFileType.MAIN);
			}

			dataRepository.addBlockToColdMap(drBlock);
			LOGGER.info("DATA MIGRATION :: Successfully migrated data! [blockName : " +blockName+"]");

			// error_code is 0 whenever a response is returned, since failures leave as exceptions.
			// indexed_doc_count counts records this run added, while actual_doc_count is what the
			// index reports.
			jResponse.put("error_code", 0);
			jResponse.put("error_count", errLineCount);
			jResponse.put("error_line_list", errorLineList);
			jResponse.put("index_process_time", elapsedIndexTimeMillis);
			jResponse.put("indexed_doc_count", indexedCount);
			jResponse.put("actual_doc_count", docCount);
			jResponse.put("line_count", totalCount);

		} finally {
			// Runs on success and failure alike. The gzip handle is closed here only if the normal
			// path did not already close it and set it to null.
			if (indexWriter != null) {
				indexWriter.close();
				indexWriter.getDirectory().close();
				indexWriter = null;
			}
			if (gzipCsvWriteHandle != null) {
				gzipCsvWriteHandle.close();
			}
		}
		return jResponse;
	}

}
