/*
 * Turns a filter string into a Lucene Query: square brackets group clauses, parentheses hold one
 * field, operator and value, and AND or OR between them picks MUST or SHOULD. constructMultiQuery
 * scans the string, recursing into each bracket group that getMultiQueryEndIndex closes and
 * passing each parenthesised clause to constructSingleQuery, which builds a text, negated or
 * long-range query. Errors are printed and absorbed, not thrown.
 */
package com.calvodex.dataengine.commons.lucene;

import java.util.Stack;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneQueryConstructor {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("DataEngineLogger");
    
    /**
     * Example "[(a=1) AND (b=2)]": the '[' at 0 closes at 16; inside, "(a=1)" becomes a clause,
     * the look-ahead finds AND, the loop skips the space and the three letters, then "(b=2)"
     * follows, giving two MUST clauses in a nested BooleanQuery. Empty input gives a query with no
     * clauses.
     */
    public static Query constructMultiQuery(String query) {
                
        BooleanQuery.Builder outer = new BooleanQuery.Builder();
        String oper = null;
        try {
            
            int len = query.length();
            int startIndex = 0, endIndex = 0;
            // endIndex ends on the last character consumed, so each step resumes just after a
            // group, a clause or an operator.
            for (int index = 0; index < len; index = endIndex + 1) {
                
                endIndex = index;
                Query lquery = null;
                if (query.charAt(index) == '[' || query.charAt(index) == '(') {
                    
                    if (query.charAt(index) == '[') {
                        
                        endIndex = getMultiQueryEndIndex(query, index);
                        startIndex = index + 1;
                        lquery = constructMultiQuery(query.substring(startIndex, endIndex));
                    } else if (query.charAt(index) == '(') {
                        
                        // The clause stops at the first ')' after it, so a value cannot contain
                        // ')'.
                        endIndex = query.indexOf(')',index);
                        startIndex = index + 1;
                        lquery = constructSingleQuery(query.substring(startIndex, endIndex));
                    }
                } else {
                    
                    // Characters that are neither a bracket nor an operator, such as spaces, are
                    // skipped one at a time and keep the operator read before them.
                    String nextOper = getOperator(query, index);
                    if (nextOper != null) {
                        oper = nextOper;
                        startIndex = index;
                        endIndex = index + oper.length()-1;
                    }
                }
                
                if (lquery != null) {
                    // The operator before a clause wins; only the first clause looks ahead, past
                    // any spaces, e.g. "(a=1) OR (b=2)" gives both SHOULD.
                    if (oper == null) {
                        oper = getOperator(query.substring(endIndex + 1).trim(), 0);
                    }
                    if (oper == null) {
                        outer.add(lquery, BooleanClause.Occur.MUST);
                    } else if (oper.equals("AND")) {
                        outer.add(lquery, BooleanClause.Occur.MUST);
                    } else {
                        // Once any MUST clause exists Lucene treats SHOULD as optional, so "(a=1)
                        // AND (b=2) OR (c=3)" requires a and b and only scores c.
                        outer.add(lquery, BooleanClause.Occur.SHOULD);
                    }
                }
            }
        } catch (Exception e) {
            // A null query, or a missing ']' or ')' that makes substring fail on -1, lands here;
            // the clauses added before it are still returned.
            e.printStackTrace();
        }
        
        return outer.build(); 
    }
    
    /**
     * Returns null for text without a supported operator or when parsing fails;
     * constructMultiQuery then skips the clause.
     */
    public static Query constructSingleQuery(String query) {
        
        String [] qParams = null;
        Query retVal = null;
        try {
            
            // Order matters: "!=", "<=" and ">=" contain "=", "<" or ">", so the two-character
            // forms are tested first.
            if (query.contains("!=")) {
                qParams = query.split("!=");
                // Comma-separated fields, e.g. "title,body!=foo", search the value in each listed
                // field.
                String[] fields = qParams[0].split(",");
                MultiFieldQueryParser msmp = new MultiFieldQueryParser(fields, new CaseInsensitiveWhitespaceAnalyzer());
                msmp.setAllowLeadingWildcard(true);
                
                BooleanQuery.Builder innerQuery = new BooleanQuery.Builder();
                // Lucene matches nothing for a query of only MUST_NOT clauses, so the match-all
                // clause supplies the documents the value is removed from.
                innerQuery.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD));
                innerQuery.add(new BooleanClause(msmp.parse(escape(qParams[1])), BooleanClause.Occur.MUST_NOT));
                retVal= innerQuery.build();
            } else if (query.contains("<=")) {
                qParams = query.split("<=");
                // Here and below, the number must be a bare long; spaces around it make parseLong
                // throw, and the field name is used untrimmed.
                retVal = longRangeQuery(qParams[0], null, Long.parseLong(qParams[1]), false, true);
            } else if (query.contains(">=")) {
                qParams = query.split(">=");
                retVal = longRangeQuery(qParams[0], Long.parseLong(qParams[1]), null, true, false);
            } else if (query.contains("<")) {
                qParams = query.split("<");
                // Strict comparisons pass exclusive bounds, so "size<10" becomes size from
                // Long.MIN_VALUE to 9.
                retVal = longRangeQuery(qParams[0], null, Long.parseLong(qParams[1]), false, false);
            } else if (query.contains(">")) {
                qParams = query.split(">");
                retVal = longRangeQuery(qParams[0], Long.parseLong(qParams[1]), null, false, false);
            } else if (query.contains("=")) {
                // Only the first "=" splits, so a value may hold "=" itself.
                qParams = query.split("=", 2);
                String[] fields = qParams[0].split(",");
                MultiFieldQueryParser msmp = new MultiFieldQueryParser(fields, new CaseInsensitiveWhitespaceAnalyzer());
                msmp.setAllowLeadingWildcard(true);
                // escape leaves '*' and '?' alone, so they stay wildcards, and
                // setAllowLeadingWildcard lets the value start with one.
                retVal= msmp.parse(escape(qParams[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * LongPoint.newRangeQuery includes both ends, so an exclusive bound is shifted by one, e.g.
     * ">5" starts at 6; a null bound opens that side to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public static Query longRangeQuery(String field, Long lowerTerm, Long upperTerm, boolean includeLower, boolean includeUpper) {
        
        long l = Long.MIN_VALUE;
        long u = Long.MAX_VALUE;
        if (lowerTerm != null) {
          l = Long.valueOf(lowerTerm);
          if (includeLower == false) {
            // An exclusive bound at the extreme has nothing beyond it and shifting would overflow,
            // so it matches no documents.
            if (l == Long.MAX_VALUE) {
              return new MatchNoDocsQuery();
            }
            ++l;
          }
        }
        if (upperTerm != null) {
          u = Long.valueOf(upperTerm);
          if (includeUpper == false) {
            // Same overflow guard for the upper bound.
            if (u == Long.MIN_VALUE) {
              return new MatchNoDocsQuery();
            }
            --u;
          }
        }

        return LongPoint.newRangeQuery(field, l, u);
    }
    
    /**
     * Each pass takes every ']' with the nearest '[' before it, the innermost group ending there,
     * unwraps it if it holds at most one '(', and drops bracket pairs directly around it; passes
     * repeat until nothing is unwrapped, so "[[(a=1)]]" becomes "(a=1)".
     */
    public static String removeExtraBrac(String query) {
        
        String prosQueryStr = query;
        boolean more = true;
        while (more) {
            more = false;
            int closeTokenBrac = 0;
            int openTokenBrac = 0;
            while (openTokenBrac!= -1 && closeTokenBrac != -1) {
                closeTokenBrac = prosQueryStr.indexOf("]", closeTokenBrac + 1);
                openTokenBrac = prosQueryStr.lastIndexOf("[",closeTokenBrac);
                if (openTokenBrac != -1 && closeTokenBrac != -1) {
                    String subTerm = prosQueryStr.substring(openTokenBrac, closeTokenBrac + 1);
                    // Equal indexes mean one '(' or none, both then being -1.
                    if (subTerm.indexOf("(") == subTerm.lastIndexOf("(")) {
                        subTerm = subTerm.substring(1, subTerm.length()-1);
                        more = true;
                    }
                    String startph = (openTokenBrac == 0) ? "" : prosQueryStr.substring(0, openTokenBrac);
                    String endPh = (closeTokenBrac == prosQueryStr.length()-1) ? "" : prosQueryStr.substring(closeTokenBrac + 1);
                    // Runs even for a kept group, so "[[(a=1) OR (b=2)]]" becomes "[(a=1) OR
                    // (b=2)]".
                    while (startph.endsWith("[") && endPh.startsWith("]")) {
                        startph = startph.substring(0, startph.length()-1);
                        endPh = endPh.substring(1);
                    }
                    prosQueryStr = startph + subTerm + endPh;
                }
            }
        }
        return prosQueryStr;
    }
    
    /**
     * Counts nesting from the '[' at startPos and returns the index of its matching ']', or -1 if
     * the string ends first; "[[x]]" from 0 gives 4. Parentheses do not count.
     */
    private static int getMultiQueryEndIndex(String query, int startPos) throws Exception {
        
        Stack<Character> stack = new Stack<Character>();
        int queryStrLen = query.length();
        int endIndex = -1;
        
        for (int i = startPos; i < queryStrLen; i++) {            
            
            char curChar = query.charAt(i);            
            if (curChar == '[') {   //To check for enclosed query               
                stack.push(curChar);
            } else if (curChar == ']') {    //To check for enclosed query ending
                                
                if (stack.isEmpty() || stack.pop() == null) {
                    throw new Exception("Query - bracket parsing exception");
                } else if (stack.isEmpty()) {                    
                    endIndex = i;
                    break;
                }
            }
        }
        return endIndex;
    }
    
    /**
     * Matches only uppercase AND or OR as a prefix, with no check of what follows; a null query or
     * startPos at or past the end gives null.
     */
    private static String getOperator(String query, int startPos) throws Exception {
        
        String oper = null;
        if (query != null) {
            int len = query.length();
            if (startPos < len) {
                
                String subStr = query.substring(startPos);
                if (subStr.startsWith("AND")) {
                    oper = "AND";
                } else if (subStr.startsWith("OR")) {
                    oper = "OR";
                }
            }
        }
        return oper;
    }
    
    /**
     * Backslash-prefixes each listed character so the parser reads it literally, e.g. "a-b:c"
     * becomes "a\-b\:c"; other characters, spaces included, pass unchanged.
     */
    private static String escape(String s) {
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // These characters are part of the query syntax and must be escaped
            if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
                || c == '^' || c == '[' || c == ']' || c == '{' || c == '}' || c == '~'
                || c == '|' || c == '&' || c == '/') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    
    
}
