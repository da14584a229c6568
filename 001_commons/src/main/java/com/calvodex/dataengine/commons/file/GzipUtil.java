/*
 * Reads, writes, checks and merges gzip-compressed text and CSV files. A GzipUtil holds a default
 * encoding that its factory methods pass to inner handle classes. Each handle opens its streams in
 * its constructor and relies on the caller to call close. mergeGzipFiles ties these together by
 * opening one CSV write handle and streaming the rows from each source file's read handle into it.
 */
package com.calvodex.dataengine.commons.file;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	
	/**
	 * Used to decode input in extractZip and checkIfFileIsCorrupted, and by the factory overloads
	 * that take no encoding argument.
	 */
	private String encoding = "UTF-8";
	
	public GzipUtil() {
	}
	
	public GzipUtil(String encoding) {
		this.encoding = encoding;
	}
	
	public GzipWriteHandle getGzipWriteHandle(String zipFilePath) throws IOException {
		return new GzipWriteHandle(zipFilePath, encoding);
	}
	
	public GzipCsvWriteHandle getGzipCsvWriteHandle(String zipFilePath, char splitBy) throws IOException {
		return new GzipCsvWriteHandle(zipFilePath, encoding, splitBy);
	}
	
	public GzipCsvWriteHandle getGzipCsvWriteHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
		return new GzipCsvWriteHandle(zipFilePath, encoding, splitBy);
	}
	
	public GzipCsvReadHandle getGzipCsvReadHandle(String zipFilePath, char splitBy) throws IOException {
		return new GzipCsvReadHandle(zipFilePath, encoding, splitBy);
	}
	
	public GzipCsvReadHandle getGzipCsvReadHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
		return new GzipCsvReadHandle(zipFilePath, encoding, splitBy);
	}
	
	/**
	 * Decompresses the file line by line and ends every line with CRLF, so "a\nb" becomes
	 * "a\r\nb\r\n". The output writer uses the platform default charset. Returns the elapsed
	 * milliseconds.
	 */
	public long extractZip(String sourceZipPath, String destFile) throws Exception {
		
		FileInputStream fileStream = null;
		InputStream gzipStream = null;
		BufferedReader br = null;
		BufferedWriter bw = null;
		
		long startTime = 0;
		long endTime = 0;
		
		try {
			startTime = System.currentTimeMillis();
			fileStream = new FileInputStream(sourceZipPath);
			gzipStream = new GZIPInputStream(fileStream);
			br = new BufferedReader(new InputStreamReader(gzipStream, encoding));
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile)));
			
			String line = "";
			while((line = br.readLine()) != null) {
				bw.write(line+"\r\n");
			}
			endTime = System.currentTimeMillis();
		}
		finally {
			if(br != null) br.close();
			if(gzipStream != null) gzipStream.close();
			if(fileStream != null) fileStream.close();
			if(bw != null) bw.close();
		}
		
		return endTime-startTime;
	}
	
	/**
	 * Reads the whole stream to the end. Any IOException on the way, including a missing file, a
	 * bad gzip header or a truncated or checksum-failing body, yields true.
	 */
	public boolean checkIfFileIsCorrupted(String sourceZipPath) throws Exception {
		
		boolean isCorrupted = false;
		
		FileInputStream fileStream = null;
		InputStream gzipStream = null;
		BufferedReader br = null;
				
		try {
			fileStream = new FileInputStream(sourceZipPath);
			gzipStream = new GZIPInputStream(fileStream);
			br = new BufferedReader(new InputStreamReader(gzipStream, encoding));
			
			String line = "";
			while((line = br.readLine()) != null) {
				//read line and move on
			}
		}
		catch (IOException e) {
			isCorrupted = true;
		}
		finally {
			if(br != null) br.close();
			if(gzipStream != null) gzipStream.close();
			if(fileStream != null) fileStream.close();
		}
		
		return isCorrupted;
	}

	
	/**
	 * Returns the number of rows written. A source that fails is printed and skipped, but the rows
	 * it wrote before the failure stay in the output. The write handle opens destFile in append
	 * mode.
	 */
	public long mergeGzipFiles(File[] sourceZipFiles, String destFile, char splitBy) throws Exception {
		
		GzipCsvReadHandle readHandle = null;
		GzipCsvWriteHandle writeHandle = null;
		String[] line = null;
		long totalLines = 0;
		
		try {
			writeHandle = getGzipCsvWriteHandle(destFile, splitBy);
			for(File file : sourceZipFiles) {
				try {
					readHandle = getGzipCsvReadHandle(file.getAbsolutePath(), splitBy);
					
					while((line = readHandle.readNext()) != null) {
						writeHandle.writeNext(line);
						totalLines++;
					}
				} catch (Exception ie) {
					ie.printStackTrace();
				}
				finally {
					if(readHandle != null) readHandle.close();
				}
			}
			
		}
		finally {
			if(readHandle != null) readHandle.close();
			if(writeHandle != null) writeHandle.close();
		}
		return totalLines;
	}
	
	public class GzipWriteHandle {
		
		private String zipFilePath;
		private FileOutputStream zipOutStream;
		private OutputStreamWriter zipWriter;
		private String encoding;
		
		private GzipWriteHandle(String zipFilePath, String encoding) throws IOException {
			
			this.zipFilePath = zipFilePath;
			this.encoding = encoding;
			// Append mode: writing to an existing file adds a new gzip member after its current
			// bytes instead of replacing them.
			zipOutStream = new FileOutputStream(this.zipFilePath, true);
			// A null encoding falls back to the platform default charset.
			zipWriter = (encoding == null) ? new OutputStreamWriter(new GZIPOutputStream(zipOutStream)) : new OutputStreamWriter(new GZIPOutputStream(zipOutStream), this.encoding);
			
		}
		
		private GzipWriteHandle(String zipFilePath) throws IOException {
			this(zipFilePath, null);
		}
		
		public void write(String str) throws IOException {
			zipWriter.write(str);
		}
		
		public void close() throws IOException {
			if(zipWriter != null) {
				zipWriter.close();
			}
			if(zipOutStream != null) {
				zipOutStream.close();
			}
		}
		
	}
	
	public class GzipCsvWriteHandle {
		
		private String zipFilePath;
		private FileOutputStream zipOutStream;
		private OutputStreamWriter zipWriter;
		private CSVWriter csvWriter;
		private char splitBy;
	
		
		private GzipCsvWriteHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
			
			this.zipFilePath = zipFilePath;
			this.splitBy = splitBy;
			
			zipOutStream = new FileOutputStream(this.zipFilePath, true);
			zipWriter = (encoding == null) ? new OutputStreamWriter(new GZIPOutputStream(zipOutStream)) : new OutputStreamWriter(new GZIPOutputStream(zipOutStream), encoding);
			// Uses the given separator, the default quote character and backslash as the escape
			// character. writeNext with false quotes only the fields that need it.
			csvWriter = new CSVWriter(zipWriter, this.splitBy, CSVWriter.DEFAULT_QUOTE_CHARACTER, '\\');
			
		}
		
		private GzipCsvWriteHandle(String zipFilePath, char splitBy) throws IOException {
			this(zipFilePath, null, splitBy);
		}
		
		public void writeNext(String[] data) throws Exception {
			csvWriter.writeNext(data, false);
		}
		
		/**
		 * The CSV writer is closed first so that buffered rows flush through the gzip stream,
		 * which writes its trailer on close.
		 */
		public void close() throws IOException {
			if(csvWriter != null) {
				csvWriter.close();
			}
			
			if(zipWriter != null) {
				zipWriter.close();
			}
			
			if(zipOutStream != null) {
				zipOutStream.close();
			}
		}
		
	}
	
	public class GzipCsvReadHandle {
		
		private String zipFilePath;
		private FileInputStream fileInStream;
		private InputStreamReader streamReader;
		private CSVReader csvReader;
		private char splitBy;
		
		private GzipCsvReadHandle(String zipFilePath, String encoding, char splitBy) throws IOException {
			
			this.zipFilePath = zipFilePath;
			this.splitBy = splitBy;
			
			fileInStream = new FileInputStream(this.zipFilePath);
			try {
				streamReader = (encoding == null) ? new InputStreamReader(new GZIPInputStream(fileInStream)) : new InputStreamReader(new GZIPInputStream(fileInStream), encoding);
			} catch (IOException e) {
				// not gzip: no handle is returned, so the file is closed here
				fileInStream.close();
				throw e;
			}
			// readNext returns null at end of data, which ends the merge loop.
			csvReader = new CSVReader(new BufferedReader(streamReader), this.splitBy);
			
		}
		
		private GzipCsvReadHandle(String zipFilePath, char splitBy) throws IOException {
			this(zipFilePath, null, splitBy);
		}
		
		public String[] readNext() throws Exception {
			return csvReader.readNext();
		}
		
		public void close() throws IOException {
			
			if(csvReader != null) {
				csvReader.close();
			}
			
			if(streamReader != null) {
				streamReader.close();
			}
			
			if(fileInStream != null) {
				fileInStream.close();
			}
			
		}
	}

}
