/*
 * Builds Lucene queries from query text, looking up each field's type across the given
 * repositories. An unquoted value that starts with a comparison sign is passed to getRangeQuery as
 * a one-sided range, and numeric fields become exact or range point queries. Exclusive bounds are
 * shifted inward there, because the point range queries only take inclusive bounds; every other
 * field falls back to the classic parser.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Classic Lucene query syntax over the fields of the given repositories. Numeric fields are
 * indexed as points, so their terms and ranges become LongPoint/DoublePoint queries. The
 * controller's comparison clauses KEY:<v, KEY:<=v, KEY:>v and KEY:>=v become open-ended ranges,
 * and its contains/ends-with clauses need leading wildcards.
 */
public class DRQueryParser extends QueryParser {

	private final List<DataRepository> dataRepositories;

	public DRQueryParser(String defaultField, Analyzer analyzer, List<DataRepository> dataRepositories) {
		super(defaultField, analyzer);
		this.dataRepositories = dataRepositories;
		// Without this, the classic parser rejects a term that starts with * or ?.
		setAllowLeadingWildcard(true);
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
		if (!quoted && field != null) {
			// The two-character signs are tested first, or "<=5" would match "<" and keep "=5" as
			// the bound; for example ">=10" on price gives getRangeQuery(price, "10", null, true,
			// true). A quoted value skips this and stays a plain term.
			if (queryText.startsWith("<=")) {
				return getRangeQuery(field, null, queryText.substring(2), true, true);
			} else if (queryText.startsWith(">=")) {
				return getRangeQuery(field, queryText.substring(2), null, true, true);
			} else if (queryText.startsWith("<")) {
				return getRangeQuery(field, null, queryText.substring(1), true, false);
			} else if (queryText.startsWith(">")) {
				return getRangeQuery(field, queryText.substring(1), null, false, true);
			}
		}
		// A plain numeric value gets an exact point query here, where the classic parser would
		// build a text term query instead.
		DRFieldDataType fieldType = fieldType(field);
		if (fieldType != null && fieldType.isNumeric()) {
			if (fieldType.hasFloatingPoint()) {
				return DoublePoint.newExactQuery(field, parseDouble(field, queryText));
			}
			return LongPoint.newExactQuery(field, parseLong(field, queryText));
		}
		return super.getFieldQuery(field, queryText, quoted);
	}

	/**
	 * A null part is an open end, as the parser gives for "*".
	 */
	@Override
	protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException {
		DRFieldDataType fieldType = fieldType(field);
		if (fieldType != null && fieldType.isNumeric()) {
			if (fieldType.hasFloatingPoint()) {
				// An exclusive double bound steps to the adjacent representable value, so ">2.5"
				// becomes the range nextUp(2.5) to positive infinity.
				double lowerValue = Double.NEGATIVE_INFINITY;
				double upperValue = Double.POSITIVE_INFINITY;
				if (part1 != null) {
					lowerValue = parseDouble(field, part1);
					if (!startInclusive) {
						lowerValue = DoublePoint.nextUp(lowerValue);
					}
				}
				if (part2 != null) {
					upperValue = parseDouble(field, part2);
					if (!endInclusive) {
						upperValue = DoublePoint.nextDown(upperValue);
					}
				}
				return DoublePoint.newRangeQuery(field, lowerValue, upperValue);
			}
			// An exclusive long bound moves by one, so "<10" becomes Long.MIN_VALUE to 9; addExact
			// throws ArithmeticException instead of wrapping, as it would for
			// ">9223372036854775807".
			long lowerValue = Long.MIN_VALUE;
			long upperValue = Long.MAX_VALUE;
			if (part1 != null) {
				lowerValue = parseLong(field, part1);
				if (!startInclusive) {
					lowerValue = Math.addExact(lowerValue, 1);
				}
			}
			if (part2 != null) {
				upperValue = parseLong(field, part2);
				if (!endInclusive) {
					upperValue = Math.addExact(upperValue, -1);
				}
			}
			return LongPoint.newRangeQuery(field, lowerValue, upperValue);
		}
		// Text fields and "*" keep the classic term range.
		return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
	}

	/**
	 * Type of the field across the repositories, or null when no repository has it. Differing
	 * types in two repositories fail the parse.
	 */
	private DRFieldDataType fieldType(String field) {
		if (field == null || field.equals("*")) {
			return null;
		}
		return DataRepositoryManager.getFieldType(field, dataRepositories);
	}

	private long parseLong(String field, String text) throws ParseException {
		// Spaces around the value are trimmed, and a bad number becomes a ParseException naming
		// the field rather than a NumberFormatException.
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new ParseException("Value '" + text + "' of numeric field '" + field + "' is not a whole number!");
		}
	}

	private double parseDouble(String field, String text) throws ParseException {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			throw new ParseException("Value '" + text + "' of numeric field '" + field + "' is not a number!");
		}
	}
}
