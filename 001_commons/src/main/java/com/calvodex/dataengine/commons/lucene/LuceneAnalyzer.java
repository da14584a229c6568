/*
 * Names three analysis chains, each a tokenizer followed by lowercasing: the whole input as one
 * token, whitespace-split words, or values pulled out of ACL JSON text. get maps a name to a
 * constant, and analyzer() builds that chain on demand.
 */
package com.calvodex.dataengine.commons.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordTokenizerFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.custom.CustomAnalyzer;

public enum LuceneAnalyzer {

	KEYWORD_LOWERCASE {

		@Override
		public Analyzer analyzer() throws IOException {
			// Each call builds a new Analyzer instance rather than sharing one.
			return CustomAnalyzer.builder()
					.withTokenizer(KeywordTokenizerFactory.class)
					.addTokenFilter(LowerCaseFilterFactory.class).build();
		}

		@Override
		public String toString() {
			return "KEYWORD_LOWERCASE";
		}
	},WHITESPACE_LOWERCASE {

		@Override
		public Analyzer analyzer() throws IOException {
			return CustomAnalyzer.builder().withTokenizer(WhitespaceTokenizerFactory.class)
					.addTokenFilter(LowerCaseFilterFactory.class)
					.build();
		}

		@Override
		public String toString() {
			return "WHITESPACE_LOWERCASE";
		}
	}, ACL_JSON_LOWERCASE {

		@Override
		public Analyzer analyzer() throws IOException {
			return CustomAnalyzer.builder()
					.withTokenizer(ACLJsonTokenizerFactory.class)
					.addTokenFilter(LowerCaseFilterFactory.class).build();
		}

		@Override
		public String toString() {
			return "ACL_JSON_LOWERCASE";
		}
	};

	public abstract Analyzer analyzer() throws IOException;

	/**
	 * Compares against toString, not name(), ignoring case, so "acl_json_lowercase" finds
	 * ACL_JSON_LOWERCASE.
	 */
	public static LuceneAnalyzer get(String analyzerStr) {
		for (LuceneAnalyzer analyzer : LuceneAnalyzer.values()) {
			if (analyzer.toString().equalsIgnoreCase(analyzerStr)) {
				return analyzer;
			}
		}
		// No match, including a null argument, returns null, which callers must check.
		return null;
	}
}
