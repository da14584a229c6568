/*
 * Guesses a file's charset from its first bytes. It decodes them as UTF-16LE and looks for the
 * "|**|" delimiter, then decodes them as UTF-8 and looks for a caret in processed files or a tab
 * in archive files. When neither matches, it falls back to UTF-8.
 */
package com.calvodex.dataengine.commons.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class GuessEncoding {
	
	/**
	 * Only up to this many leading bytes are read and decoded for the delimiter test.
	 */
	public static int bufferLen = 100;
	public static String[] usedCharsets = {"UTF-16LE", "UTF-8"};
	public static String msSQLDelimiter = "|**|";
	public static String pgSQLProcessedDelimiter = "^";
	public static String pgSQLArchiveDelimiter = "\t";
	
	public static Charset getProcessedFileEncoding(File file) {
		try(InputStream inputStream = new FileInputStream(file);) {
			
			byte[] bytes = new byte[bufferLen];
			
			inputStream.read(bytes);
			
			String content;
			// UTF-16LE is tried first. ASCII characters such as the caret or tab keep their byte
			// values in UTF-16LE data, so the UTF-8 test alone would also match those files.
			for(String charsetName : usedCharsets) {
				
				try {
					content = new String(bytes, charsetName);
					
					if(charsetName.equals("UTF-16LE")) {
						if(content.contains(msSQLDelimiter)) {
							return Charset.forName("UTF-16LE");
						}
					}
					else if(charsetName.equals("UTF-8")){
						if(content.contains(pgSQLProcessedDelimiter)) {
							return Charset.forName("UTF-8");
						}
					}
					
				} catch (Exception e) {
					//do nothing
				}
			}
			
			
		} catch (Exception e) {
			// Failures opening or reading the file surface as an unchecked RuntimeException;
			// decoding failures inside the loop are ignored.
			throw new RuntimeException(e);
		}
		
		return Charset.forName("UTF-8");
	}
	
	public static Charset getArchiveFileEncoding(File file){	
		try(InputStream inputStream = new FileInputStream(file);) {
			
			byte[] bytes = new byte[bufferLen];
			
			inputStream.read(bytes);
			
			String content;
			for(String charsetName : usedCharsets) {
				
				try {
					content = new String(bytes, charsetName);
					
					if(charsetName.equals("UTF-16LE")) {
						if(content.contains(msSQLDelimiter)) {
							return Charset.forName("UTF-16LE");
						}
					}
					else if(charsetName.equals("UTF-8")){
						// Differs from getProcessedFileEncoding only in testing UTF-8 content for
						// a tab instead of a caret.
						if(content.contains(pgSQLArchiveDelimiter)) {
							return Charset.forName("UTF-8");
						}
					}
					
				} catch (Exception e) {
					//do nothing
				}
			}
			
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return Charset.forName("UTF-8");
		
	}

}
