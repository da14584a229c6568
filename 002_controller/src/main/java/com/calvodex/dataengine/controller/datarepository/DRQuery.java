/*
 * Holds one data-repository query: a free-text search string, the repositories it runs against,
 * and an optional secondary clause made of KEYWORD(arguments) directives that drives aggregation.
 * The static build method checks its input, creates the query, parses the secondary clause and
 * then resolves the repository list. setSecondarySearchClause pulls select, group-by, stats,
 * alias, filter and time-series settings out of that clause with regular expressions, and folds
 * each matched feature into a bitmask that becomes the query type. getParsedElasticQueryStr turns
 * the search string into parser output, appends _index and _type restrictions, and counts indices
 * in a counter that callers can read. Two static helpers build single Lucene-style field clauses
 * and wildcard contains values.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONObject;

/**
 * Instances come only from build because the constructor is private; the public setters can later
 * replace the search string, repositories, parameters or query type.
 */
public class DRQuery
{
    /**
     * build always passes 0, so the id changes only through setQueryId.
     */
    private long queryId;
    private String queryStr;
    /**
     * Starts as SEARCH_ONLY in the constructor and is replaced by the type derived in
     * setSecondarySearchClause, or by setQueryType.
     */
    private DRQueryType queryType;
    
    // Comma separated list of Data Repository Names|Ids, On which query has to executed...
    private ArrayList<CtlrDataRepository> refDataRepositoryList = null;
    /**
     * Both list setters keep this in step with the repository list, filling it from
     * getRepositoryName for objects or from the trimmed comma tokens for a string, in the same
     * order.
     */
    private ArrayList<String> refDataRepositoryNameList = null;
    /**
     * Filled only through setRefDataRepositoryBlockNameList and returned as is.
     */
    private ArrayList<String> refDataRepositoryBlockNameList = null;

    private JSONObject queryParams;
    
    /**
     * Holds the clause exactly as last passed to setSecondarySearchClause; build passes it already
     * trimmed.
     */
    private String secondarySearchClause = null;
    
    // Query for /aggregate
    private ArrayList<String> primGroupCol;
    /**
     * When GROUP is present this holds the GROUP_PRIME columns first and then the GROUP columns,
     * in clause order.
     */
    private ArrayList<String> groupByColList;
    /**
     * These three lists run in parallel: index i of each describes one statistic.
     * setSecondarySearchClause rejects the clause unless all three are present and equal in
     * length.
     */
    private ArrayList<String> statsColList;
    private ArrayList<String> statsTypeList;
    private ArrayList<String> statsColAliasList;
    /**
     * Set only when a SELECT directive matches; otherwise it keeps its earlier value, which is
     * null on a new query.
     */
    private ArrayList<String> selectColList;
    /**
     * Maps each COL_CASE alias to its list of conditions, each a map with the keys "operator",
     * "column" and "value". A "*" condition gives an empty list.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> colCaseMap = null;
    /**
     * Maps each COL_REF_CASE alias to the trimmed text before " AS ".
     */
    private HashMap<String, String> colRefCaseMap = null;
    
    // QUERY for /stats
    private String minCol = null;
    /**
     * Each holds the single trimmed argument of MIN, MAX, SUM or STATS; timeCol holds the column
     * of the last matching *_SERIES directive.
     */
    private String maxCol = null;
    private String sumCol = null;
    private String timeCol = null;
    private String statsCol = null;
    /**
     * These defaults stay in place unless the matching *_COL_ALIAS directive appears in the
     * secondary clause.
     */
    private String countColAlias = "COUNT";
    private String minColAlias = "MIN";
    private String maxColAlias = "MAX";
    private String sumColAlias = "SUM";
    
    // QUERY for /aggregate with time series bucketing or others
    private String timeInterval = null;
    
    // Number of indices the query spans, counted while building the elastic query
    private AtomicInteger totalIndices = new AtomicInteger(0);
    
    // FILTERS - for aggregate data..
    private int filterMinBucketCount = -1;
    /**
     * -1 marks a filter as not given; a FILTER_* directive replaces it with its parsed integer.
     */
    private int filterMaxBucketCount = -1;
    private int filterBucketCount = -1;
    private int filterMinDocCount = -1;
    private int filterMaxDocCount = -1;
    private int filterDocCount = -1;
    
    /**
     * Comparison codes run from 1 to 14 and logical codes from 101 to 103.
     * buildSingleQueryClauseStr switches on these values, so they must stay distinct; INVALID,
     * AND, OR and NOT have no case there and fall back to plain equality.
     */
    public  static class  Operator
    {
        public  static final  int   INVALID                  = 0;
        public  static final  int   EQUALS                   = 1;
        public  static final  int   NOT_EQUALS               = 2;
        public  static final  int   LESS_THAN                = 3;
        public  static final  int   LESS_THAN_OR_EQUAL       = 4;
        public  static final  int   GREATER_THAN             = 5;
        public  static final  int   GREATER_THAN_OR_EQUAL    = 6;
        public  static final  int   STARTS_WITH              = 7;
        public  static final  int   ENDS_WITH                = 8;
        public  static final  int   NOT_STARTS_WITH          = 9;
        public  static final  int   NOT_ENDS_WITH            = 10;
        public  static final  int   LIKE                     = 11;
		public  static final  int   NOTLIKE                  = 12;
        public  static final  int   CONTAINS                 = 13;
        public  static final  int   NOTCONTAINS              = 14;
        public	static final  int   AND                      = 101;
		public  static final  int   OR                       = 102;
        public  static final  int   NOT                      = 103;
	}

    /**
     * Trimming here means a query of only spaces passes build's emptiness check but becomes "", so
     * both parse methods later return null for it.
     */
    private DRQuery(long queryId, String queryStr) throws Exception
    {
        this.queryId = queryId;
        this.queryType = DRQueryType.SEARCH_ONLY;
        this.queryStr = queryStr.trim();
    }
    
    /**
     * The repository argument may be a comma-separated String of names or an ArrayList of
     * CtlrDataRepository; any other type throws. The ArrayList cast is unchecked, so an element of
     * another type fails only when the name loop reads it.
     */
    public static DRQuery build(String queryStr, String secondaryClause, Object refDataRepositoryList) throws Exception
    {
        DRQuery drQuery = null;
        
        if(queryStr == null || queryStr.isEmpty() || refDataRepositoryList == null)
        {
            throw new Exception("Trying to build DRQuery with queryStr|refDataRepositoryList as null!");
        }

        drQuery = new DRQuery(0, queryStr);

        // A null or blank secondary clause is skipped, which leaves the query type at SEARCH_ONLY.
        if(secondaryClause != null && !secondaryClause.trim().isEmpty())
        {
            drQuery.setSecondarySearchClause(secondaryClause.trim());
        }

        // The secondary clause is parsed before this point, so a malformed clause throws before
        // any repository lookup happens.
        if(refDataRepositoryList instanceof String)
        {
            drQuery.setRefDataRepositoryList((String)refDataRepositoryList);
        }
        else if(refDataRepositoryList instanceof ArrayList)
        {
            drQuery.setRefDataRepositoryList((ArrayList<CtlrDataRepository>)refDataRepositoryList);
        }
        else
        {
            throw new Exception("DataType of refDataRepositoryList not supported!");
        }
        
        return drQuery;
    }
    
    public long getQueryId( )                                                       { return queryId;                       }
    public void setQueryId(long queryId)                                            { this.queryId = queryId;               }
    public String getQueryStr( )                                                    { return queryStr;                      }
    public void setQueryStr(String queryStr)                                        { this.queryStr = queryStr;             }
    /**
     * Adds a parenthesised condition to the query. For example, with queryStr "a:1",
     * addSearchStr("b:2", "or") gives "a:1 OR (b:2)". On an empty query it gives just "(b:2)". A
     * null or blank searchStr changes nothing, and the current string is returned in every case.
     */
    public String addSearchStr(String searchStr, String operator)
    {
        if(searchStr != null && !searchStr.trim().isEmpty())
        {
            // The operator is not checked: any text is upper-cased and inserted as given, and null
            // becomes AND.
            operator = (operator == null) ? "AND" : operator.toUpperCase();

            if(this.queryStr != null && !this.queryStr.isEmpty())
            {
                this.queryStr = this.queryStr+" "+operator+" ("+searchStr+")";
            }
            else
            {
                this.queryStr = "("+searchStr+")";
            }
        }

        return queryStr;
    }
    public ArrayList<CtlrDataRepository> getRefDataRepositoryList()                 { return refDataRepositoryList;         }
    /**
     * Stores the list as given and rebuilds the name list from it. A null list throws in the loop
     * after the field has already been assigned.
     */
    public void setRefDataRepositoryList(ArrayList<CtlrDataRepository> refDataRepositoryList)
                                                                                    {
                                                                                        this.refDataRepositoryList = refDataRepositoryList;
                                                                                        this.refDataRepositoryNameList = new ArrayList<>();
                                                                                        for(CtlrDataRepository ctlrDataRepository: refDataRepositoryList)
                                                                                        {
                                                                                            this.refDataRepositoryNameList.add(ctlrDataRepository.getRepositoryName());
                                                                                        }
                                                                                    }
    /**
     * Resolves each non-blank, trimmed token through DE.DR().getDataRepository. For example, "a,,b
     * " yields two repositories, a and b. A null string leaves both lists as they were, and ""
     * yields two empty lists.
     */
    public void setRefDataRepositoryList(String refDataRepositoryListStr) throws Exception
                                                                                    {
                                                                                        if(refDataRepositoryListStr != null)
                                                                                        {
                                                                                            String[] repoArr = refDataRepositoryListStr.trim().split(",");
                                                                                            int len = repoArr.length;
                                                                                            
                                                                                            refDataRepositoryList = new ArrayList<>();
                                                                                            
                                                                                            for(int i=0; i < len; i++)
                                                                                            {
                                                                                                if(repoArr[i] != null && !repoArr[i].trim().isEmpty())
                                                                                                {
                                                                                                    refDataRepositoryList.add( DE.DR().getDataRepository( repoArr[i].trim() ) );
                                                                                                }
                                                                                            }

                                                                                            // The name list is built from the same string with
                                                                                            // the same blank-skipping rule, so its order matches
                                                                                            // the resolved repositories.
                                                                                            setRefDataRepositoryNameList(refDataRepositoryListStr);
                                                                                        }
                                                                                    }
    public ArrayList<String> getRefDataRepositoryNameList()                         { return refDataRepositoryNameList;     }
    /**
     * Splits on commas, trims each token and drops blank ones, replacing the whole list.
     */
    private void setRefDataRepositoryNameList(String refDataRepositoryNameListStr) throws Exception
                                                                                    {
                                                                                        String[] indexArr = refDataRepositoryNameListStr.split(",");
                                                                                        int len = indexArr.length;
                                                                                        
                                                                                        refDataRepositoryNameList = new ArrayList<>();
                                                                                        
                                                                                        for(int i=0; i < len; i++)
                                                                                        {
                                                                                            if(indexArr[i] != null && !indexArr[i].trim().isEmpty())
                                                                                            {
                                                                                                refDataRepositoryNameList.add( indexArr[i].trim() );
                                                                                            }
                                                                                        }
                                                                                    }
    public ArrayList<String> getRefDataRepositoryBlockNameList()                    { return refDataRepositoryBlockNameList; }
    /**
     * The string must not be null, since split is called on it directly. Blank tokens are dropped
     * and the list is replaced, not appended to.
     */
    public void setRefDataRepositoryBlockNameList(String refDataRepositoryBlockNameListStr)
                                                                                    {
                                                                                        String[] indexArr = refDataRepositoryBlockNameListStr.split(",");
                                                                                        int len = indexArr.length;
                                                                                        
                                                                                        refDataRepositoryBlockNameList = new ArrayList<>();
                                                                                        
                                                                                        for(int i=0; i < len; i++)
                                                                                        {
                                                                                            if(indexArr[i] != null && !indexArr[i].trim().isEmpty())
                                                                                            {
                                                                                                refDataRepositoryBlockNameList.add( indexArr[i].trim() );
                                                                                            }
                                                                                        }
                                                                                    }

    public JSONObject getQueryParams()                                              { return  queryParams;                  }
    public void setQueryParams(JSONObject queryParams)                              {  this.queryParams = queryParams;      }

    public void setQueryType(DRQueryType queryType)                                 { this.queryType = queryType;           }
    public DRQueryType getQueryType()                                               { return  queryType;                    }
    
    /**
     * Scans the clause for every known directive in a fixed order and starts from the COUNT bit.
     * GROUP_PRIME adds AGGR_TERMS_SUMMARY, GROUP adds AGGR_TERMS_COUNT, any stats directive adds
     * AGGR_STATS, and any *_SERIES adds AGGR_DATE_HISTOGRAM. For example, "GROUP(city) MIN(price)"
     * yields the bits for COUNT, AGGR_TERMS_COUNT and AGGR_STATS. Fields whose directive is absent
     * keep their previous values, except the two case maps, which are always replaced. A null
     * clause throws.
     */
    public void setSecondarySearchClause(String secondarySearchClause) throws Exception
    {   
        this.secondarySearchClause = secondarySearchClause;
        
        // COUNT  - Default
        int bitMask = 0x00000001;
        
        // Only the first SELECT directive is read; blank entries are skipped, so "SELECT(a, ,b)"
        // gives [a, b].
        Matcher match = SELECT_PATTERN.matcher( secondarySearchClause );
        
        if( match.find() )
        {
            String selectStr = match.group(1);
            String[] selectArr = selectStr.split(",");
            int len = selectArr.length;

            selectColList = new ArrayList<>();

            for(int i=0; i < len; i++)
            {
                if(selectArr[i] != null && !selectArr[i].trim().isEmpty())
                {
                    selectColList.add(selectArr[i].trim());
                }
            }
        }

        // AGGR GROUPBY PARAMS
        
        match = GROUP_PRIME_COL_PATTERN.matcher( secondarySearchClause );
        
        // GROUP_PRIME must be parsed before GROUP, because the GROUP branch copies these columns
        // to the front of groupByColList.
        if( match.find() )
        {
            primGroupCol = new ArrayList<>();
            
            String primGroupStr = match.group(1);
            String[] primGroupArr = primGroupStr.split(",");
            int len = primGroupArr.length;

            for(int i=0; i < len; i++)
            {
                if(primGroupArr[i] != null && !primGroupArr[i].trim().isEmpty())
                {
                    primGroupCol.add(primGroupArr[i].trim());
                }
            }
            
            bitMask |= DRQueryType.AGGR_TERMS_SUMMARY.bitMask();
        }
        
        match = COL_CASE_PATTERN.matcher( secondarySearchClause );
        
        // The map is replaced on every call, so after this method it is never null, even when no
        // COL_CASE appears.
        colCaseMap = new HashMap<>();
        
        while( match.find() )
        {
            ArrayList<HashMap<String, String>> colCaseList = new ArrayList<>();
            // Each COL_CASE needs the form "conditions AS alias"; without " AS " there is no
            // element [1] and this throws. For example, "COL_CASE({STATUS=OK} AND {CODE=1} AS
            // GOOD)" maps GOOD to [{operator:null, column:STATUS, value:OK}, {operator:AND,
            // column:CODE, value:1}].
            String[] colCaseStr = match.group(1).trim().split(" AS ");
            String colCaseAlias = colCaseStr[1].trim();
            
            if(!colCaseStr[0].trim().equals("*"))
            {
                // The first condition usually has no AND or OR before it, so its "operator" entry
                // is null.
                Matcher clauseMatch = COL_CASE_CLAUSE_PATTERN.matcher(colCaseStr[0].trim());
                while(clauseMatch.find())
                {
                    HashMap<String, String> colCaseClause = new HashMap<>();

                    String operator = clauseMatch.group(1);
                    // Only the whole brace content is trimmed and split at "=". "{A = B}"
                    // therefore gives the column "A " and the value " B", and content without "="
                    // throws on keyVal[1].
                    String[] keyVal = clauseMatch.group(2).trim().split("=");

                    colCaseClause.put("operator", operator);
                    colCaseClause.put("column", keyVal[0]);
                    colCaseClause.put("value", keyVal[1]);

                    colCaseList.add(colCaseClause);
                }
            }
            
            // A repeated alias overwrites the earlier entry, so the last COL_CASE with that alias
            // wins.
            colCaseMap.put(colCaseAlias, colCaseList);
        }
        
        match = COL_REF_CASE_PATTERN.matcher( secondarySearchClause );
        
        // This map is also replaced on every call; a repeated alias keeps only the last reference.
        colRefCaseMap = new HashMap<>();
        
        while( match.find() )
        {
            String[] colCaseStr = match.group(1).trim().split(" AS ");
            String colCaseAlias = colCaseStr[1].trim();
            
            colRefCaseMap.put(colCaseAlias, colCaseStr[0].trim());
        }
        
        match = GROUP_PATTERN.matcher( secondarySearchClause );
        
        if( match.find() )
        {
            String groupStr = match.group(1);
            String[] groupArr = groupStr.split(",");
            int len = groupArr.length;
            
            // The list is created only when GROUP matches. "GROUP_PRIME(region) GROUP(city,zip)"
            // gives [region, city, zip]. GROUP_PRIME alone leaves this list unset.
            groupByColList = new ArrayList<>();
            
            // Add primGroupByCols to groupByList
            if(primGroupCol != null)
            {
                for(int i=0; i < primGroupCol.size(); i++)
                {
                    groupByColList.add(primGroupCol.get(i));
                }
            }
            
            for(int i=0; i < len; i++)
            {
                if( groupArr[i] != null && !groupArr[i].trim().isEmpty() )
                {
                    groupByColList.add( groupArr[i].trim() );
                }
            }
            
            bitMask |= DRQueryType.AGGR_TERMS_COUNT.bitMask();
        }
        
        // AGGR TERMS STATS PARAMS
        
        if(    STATS_COL_ARR_PATTERN.matcher( secondarySearchClause ).find()
            || STATS_TYPE_ARR_PATTERN.matcher( secondarySearchClause ).find()
            || STATS_COL_ALIAS_PATTERN.matcher( secondarySearchClause ).find() )
        {
            // This block runs only when at least one of STATS_COL, STATS_TYPE or STATS_COL_ALIAS
            // appears. Each parse is wrapped so that any failure is rethrown with a message naming
            // the directive, and the original exception is not attached.
            try
            {
                match = STATS_COL_ARR_PATTERN.matcher( secondarySearchClause );

                if( match.find() )
                {
                    String statsStr = match.group(1);
                    String[] statsArr = statsStr.split(",");
                    int len = statsArr.length;

                    statsColList = new ArrayList<>();

                    for(int i=0; i < len; i++)
                    {
                        if(statsArr[i] != null && !statsArr[i].trim().isEmpty())
                        {
                            statsColList.add(statsArr[i].trim());
                        }
                    }

                    // STATS_COL_ALIAS sets no bit of its own; the length check below requires
                    // STATS_COL, which does set AGGR_STATS.
                    bitMask |= DRQueryType.AGGR_STATS.bitMask();
                }
            }
            catch(Exception e)
            {
                throw new Exception("Problem in Parsing STATS_COL params in DE_QUERY_2");
            }
            
            try
            {
                match = STATS_TYPE_ARR_PATTERN.matcher( secondarySearchClause );

                if( match.find() )
                {
                    String statsStr = match.group(1);
                    String[] statsArr = statsStr.split(",");
                    int len = statsArr.length;

                    statsTypeList = new ArrayList<>();

                    for(int i=0; i < len; i++)
                    {
                        if(statsArr[i] != null && !statsArr[i].trim().isEmpty())
                        {
                            statsTypeList.add(statsArr[i].trim());
                        }
                    }

                    bitMask |= DRQueryType.AGGR_STATS.bitMask();
                }
            }
            catch(Exception e)
            {
                throw new Exception("Problem in Parsing STATS_TYPE params in DE_QUERY_2");
            }
            
            try
            {
                match = STATS_COL_ALIAS_PATTERN.matcher( secondarySearchClause );

                if( match.find() )
                {
                    String statsStr = match.group(1);
                    String[] statsArr = statsStr.split(",");
                    int len = statsArr.length;

                    statsColAliasList = new ArrayList<>();

                    for(int i=0; i < len; i++)
                    {
                        if(statsArr[i] != null && !statsArr[i].trim().isEmpty())
                        {
                            statsColAliasList.add(statsArr[i].trim());
                        }
                    }
                }
            }
            catch(Exception e)
            {
                throw new Exception("Problem in Parsing STATS_COL_ALIAS params in DE_QUERY_2");
            }
            
            // LENGTH CHECK (a list left out counts as a mismatch)
            if(    statsColList == null || statsTypeList == null || statsColAliasList == null
                || statsColList.size() != statsTypeList.size()
                || statsColList.size() != statsColAliasList.size() )
            {
                // This exception is raised outside the try blocks, so it reaches the caller
                // unchanged. For example, STATS_COL(a,b) STATS_TYPE(avg) STATS_COL_ALIAS(x,y)
                // gives sizes 2, 1 and 2 and fails.
                throw new Exception("The length of STATS_COL , STATS_TYPE , STATS_COL_ALIAS are not same");
            }
        }
        
        
        
        // STATS PARAMS
                
        match = MIN_COL_PATTERN.matcher( secondarySearchClause );
        // Only the first occurrence of each single-column directive counts; "MIN(a) MIN(b)" keeps
        // a.
        if( match.find() )
        {
            minCol = match.group(1).trim();
            
            bitMask |= DRQueryType.AGGR_STATS.bitMask();
        }
        
        match = MAX_COL_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            maxCol = match.group(1).trim();
            
            bitMask |= DRQueryType.AGGR_STATS.bitMask();
        }
        
        match = SUM_COL_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            sumCol = match.group(1).trim();
            
            bitMask |= DRQueryType.AGGR_STATS.bitMask();
        }
        
        match = STATS_COL_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            statsCol = match.group(1).trim();
            
            bitMask |= DRQueryType.AGGR_STATS.bitMask();
        }
        
        match = COUNT_COL_ALIAS_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            // The trimmed argument replaces the default alias; an empty argument such as
            // "COUNT_COL_ALIAS()" sets the alias to "".
            this.countColAlias = match.group(1).trim();
        }
        
        match = MIN_COL_ALIAS_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.minColAlias = match.group(1).trim();
        }
        
        match = MAX_COL_ALIAS_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.maxColAlias = match.group(1).trim();
        }
        
        match = SUM_COL_ALIAS_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.sumColAlias = match.group(1).trim();
        }
        
        
        
        // FILTERS
        
        match = FILTER_MIN_BUCKET_COUNT.matcher( secondarySearchClause );
        if( match.find() )
        {
            // The argument must be an integer after trimming; "FILTER_MIN_BUCKET_COUNT(5)" gives
            // 5, while non-numeric or empty text throws NumberFormatException out of this method.
            this.filterMinBucketCount = Integer.parseInt(match.group(1).trim());
        }
        
        match = FILTER_MAX_BUCKET_COUNT.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.filterMaxBucketCount = Integer.parseInt(match.group(1).trim());
        }
        
        match = FILTER_BUCKET_COUNT.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.filterBucketCount = Integer.parseInt(match.group(1).trim());
        }
        
        match = FILTER_MIN_DOC_COUNT.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.filterMinDocCount = Integer.parseInt(match.group(1).trim());
        }
        
        match = FILTER_MAX_DOC_COUNT.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.filterMaxDocCount = Integer.parseInt(match.group(1).trim());
        }
        
        match = FILTER_DOC_COUNT.matcher( secondarySearchClause );
        if( match.find() )
        {
            this.filterDocCount = Integer.parseInt(match.group(1).trim());
        }
        
        
        
        
        // TIMEBASED PARAMS AND FUNCTIONS
        
        match = HOUR_SERIES_PATTERN.matcher( secondarySearchClause );
        // The series directives are checked from HOUR to YEAR, and each match overwrites timeCol
        // and timeInterval. So "DAY_SERIES(ts) MONTH_SERIES(t2)" ends with t2 and MONTH.
        if( match.find() )
        {
            timeCol = match.group(1).trim();
            timeInterval = "HOUR";
            
            bitMask |= DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
        }
        
        match = DAY_SERIES_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            timeCol = match.group(1).trim();
            timeInterval = "DAY";
            
            bitMask |= DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
        }
        
        match = MONTH_SERIES_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            timeCol = match.group(1).trim();
            timeInterval = "MONTH";
            
            bitMask |= DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
        }
        
        match = QUARTERLY_SERIES_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            timeCol = match.group(1).trim();
            timeInterval = "QUARTERLY";
            
            bitMask |= DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
        }
        
        match = HALFYEARLY_SERIES_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            timeCol = match.group(1).trim();
            timeInterval = "HALFYEARLY";
            
            bitMask |= DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
        }
        
        match = YEAR_SERIES_PATTERN.matcher( secondarySearchClause );
        if( match.find() )
        {
            timeCol = match.group(1).trim();
            timeInterval = "YEAR";
            
            bitMask |= DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
        }
        
        // The combined mask is mapped to a query type by DRQueryType.get; the bits are only ever
        // added here, never cleared.
        queryType = DRQueryType.get( bitMask );
    }
    
    public String secondarySearchClause()
    {
        return secondarySearchClause;
    }
    
    public ArrayList<String> getPrimGroupByCol()
    {
        return primGroupCol;
    }
    
    public ArrayList<String> getGroupByColList()
    {
        return groupByColList;
    }
    
    public ArrayList<String> getStatsColList()
    {
        return statsColList;
    }
    
    public ArrayList<String> getStatsTypeList()
    {
        return statsTypeList;
    }
    
    public ArrayList<String> getStatsColAliasList()
    {
        return statsColAliasList;
    }
    
    public ArrayList<String> getSelectColList()
    {
        return selectColList;
    }
    
    public String getMinCol()
    {
        return minCol;
    }
    
    public String getMaxCol()
    {
        return maxCol;
    }
    
    public String getSumCol()
    {
        return sumCol;
    }
    
    public String getTimeCol()
    {
        return timeCol;
    }
    
    public String getCountColAlias()
    {
        return countColAlias;
    }
    
    public String getMinColAlias()
    {
        return minColAlias;
    }
    
    public String getMaxColAlias()
    {
        return maxColAlias;
    }
    
    public String getSumColAlias()
    {
        return sumColAlias;
    }
    
    public AtomicInteger getTotalIndices()
    {
        return totalIndices;
    }
    
    public String getTimeInterval()
    {
        return timeInterval;
    }
    
    public HashMap<String, ArrayList<HashMap<String, String>>> getColCases()
    {
        return colCaseMap;
    }
    
    public HashMap<String, String> getColRefCases()
    {
        return colRefCaseMap;
    }
    
    public int getFilterMinBucketCount()
    {
        return filterMinBucketCount;
    }
    
    public int getFilterMaxBucketCount()
    {
        return filterMaxBucketCount;
    }
    
    public int getFilterBucketCount()
    {
        return filterBucketCount;
    }
    
    public int getFilterMinDocCount()
    {
        return filterMinDocCount;
    }
    
    public int getFilterMaxDocCount()
    {
        return filterMaxDocCount;
    }
    
    public int getFilterDocCount()
    {
        return filterDocCount;
    }

    /**
     * Returns null when the search string is empty, and otherwise the parsed query wrapped in
     * parentheses plus the index and type restrictions. For example, names [logs, metrics] with
     * typeList [evt] give "(<parsed>) AND _index:(logs OR metrics) AND _type:(evt)".
     */
    public String getParsedElasticQueryStr(DEParams deParams, ArrayList<String> typeList) throws Exception
    {
        String parsedQuery = null;
        // A fresh counter object is created on each call. A counter obtained earlier through
        // getTotalIndices does not see the new counts, so callers should read it after this call.
        totalIndices = new AtomicInteger(0);
        
        if(queryStr != null && !queryStr.isEmpty())
        {
            parsedQuery = "("+getParsedQueryStr(deParams)+")";
            String indexListStr = "";
            String typeListStr = "";
            
            // With no repository objects held, the stored names are used directly and each counts
            // as one index. Otherwise each repository supplies its own index list for the
            // request's time range and is handed the shared counter.
            if(refDataRepositoryList == null)
            {
                for(String indexName : refDataRepositoryNameList)
                {
                    indexListStr += " OR "+indexName;
                    totalIndices.incrementAndGet();
                }
                // Every name is prefixed with " OR ", and removing only the first one leaves a
                // plain separator-joined list.
                indexListStr = indexListStr.replaceFirst(" OR ", "");
            }
            else
            {
                for(CtlrDataRepository repo : refDataRepositoryList)
                {
                    indexListStr += " OR "+repo.getElasticIndexListStr(deParams.viw.from_time,deParams.viw.to_time,totalIndices);
                }
                indexListStr = indexListStr.replaceFirst(" OR ", "");
            }
            
            if(typeList != null)
            {
                for(String typeName : typeList)
                {
                    typeListStr += " OR "+typeName;
                }
                typeListStr = typeListStr.replaceFirst(" OR ", "");
            }
            
            // An empty repository or type list adds no restriction at all, rather than an empty
            // _index:() clause.
            if(!indexListStr.isEmpty())
            {
                parsedQuery += " AND _index:("+indexListStr+")";
            }
                    
            if(!typeListStr.isEmpty())
            {
                parsedQuery += " AND _type:("+typeListStr+")";
            }
        }

        return parsedQuery;
    }

    /**
     * Parsing is delegated to the shared general parser with the request parameters; an empty
     * search string gives null instead of a parser call.
     */
    public String getParsedQueryStr(DEParams deParams) throws Exception
    {
        String parsedQuery = null;
        
        if(queryStr != null && !queryStr.isEmpty())
        {
            parsedQuery = DE.drGeneralQueryParser().parseQuery(queryStr, deParams);
        }

        return parsedQuery;
    }
    
    /**
     * Builds one field clause with an upper-cased key. The steps run in a fixed order: escape,
     * then quote, then backslash every space. For example, ("city", "new york", EQUALS, false,
     * true) gives "CITY:new\ york", and with quoted true it gives "CITY:\"new\ york\"".
     */
    public static String buildSingleQueryClauseStr(String key, String value, int operator, boolean quoted, boolean escape)
    {
        key = key.toUpperCase();
        // Quoting comes after escaping, so the added double quotes are never escaped themselves.
        value = escape ? QueryParser.escape(value) : value;
        value = quoted ? ( "\"" + value + "\"" ) : value ;
        // Lucene's QueryParser.escape leaves spaces alone, so this step puts a backslash before
        // each space to keep the value a single term.
        value = value.contains(" ") ? value.replaceAll(" ", "\\\\ ") : value;

        switch(operator)
        {
            case Operator.EQUALS             : return key+":"+value;

            case Operator.NOT_EQUALS         : return "NOT "+key+":"+value;

            case Operator.LESS_THAN          : return key+":<"+value;

            case Operator.LESS_THAN_OR_EQUAL : return key+":<="+value;

            case Operator.GREATER_THAN       : return key+":>"+value;

            case Operator.GREATER_THAN_OR_EQUAL: return key+":>="+value;

            case Operator.STARTS_WITH        : return key+":"+value+"*";
            // LIKE and CONTAINS produce the same "*value*" form, and NOTLIKE and NOTCONTAINS the
            // same negated form.
            case Operator.LIKE               : return key+":*"+value+"*";

            case Operator.ENDS_WITH          : return key+":*"+value;

            case Operator.NOT_ENDS_WITH      : return "NOT "+key+":*"+value;

            case Operator.NOT_STARTS_WITH    : return "NOT "+key+":"+value+"*";

            case Operator.CONTAINS           : return key+":*"+value+"*";
            case Operator.NOTLIKE            : return "NOT "+key+":*"+value+"*";

            case Operator.NOTCONTAINS        : return "NOT "+key+":*"+value+"*";
			
            // Unknown codes, including INVALID and the logical ones, fall back to plain equality
            // instead of failing.
            default                          : return key+":"+value;
        }
    }

    /**
     * Keeps any leading or trailing wildcard the caller gave and wraps the value in "*" on both
     * sides when there is none. For example, "abc" gives "*abc*", "abc*" stays "abc*", "*abc"
     * stays "*abc", and with escape on "a-b" gives "*a\-b*". Null or empty input is returned
     * unchanged.
     */
    public static String buildContainsStr(String value, boolean escape) throws Exception
    {
        if(value != null && !value.isEmpty())
        {
            // The end checks run on the value as given; only the part between the wildcards is
            // escaped, once. A lone "*" is taken as a trailing wildcard.
            int len = value.length();

            if (len > 1 && value.charAt(0) == '*' && value.charAt(len - 1) == '*')
            {
                value = value.substring(1, len-1);
                value = "*"+(escape ? QueryParser.escape(value) : value)+"*";
            }
            else if(value.charAt(len-1) == '*')
            {
                value = value.substring(0, len-1);
                value = (escape ? QueryParser.escape(value) : value)+"*";
            }
            else if(value.charAt(0) == '*')
            {
                value = value.substring(1, len);
                value = "*"+(escape ? QueryParser.escape(value) : value);
            }
            else
            {
                value = "*"+(escape ? QueryParser.escape(value) : value)+"*";
            }
        }
        
        return value;
    }

    
    
    
    
    /**
     * Every directive pattern captures everything up to the last ")" before the next "(". An
     * argument therefore cannot contain "(". Keywords are matched case-sensitively anywhere in the
     * clause, so "GROUP_PRIME(" does not match GROUP because "_" is not "(".
     */
    private static final Pattern SELECT_PATTERN = Pattern.compile("SELECT[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern GROUP_PRIME_COL_PATTERN = Pattern.compile("GROUP_PRIME[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern GROUP_PATTERN = Pattern.compile("GROUP[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern MIN_COL_PATTERN = Pattern.compile("MIN[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern MAX_COL_PATTERN = Pattern.compile("MAX[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern SUM_COL_PATTERN = Pattern.compile("SUM[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern STATS_COL_PATTERN = Pattern.compile("STATS[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern STATS_COL_ARR_PATTERN = Pattern.compile("STATS_COL[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern STATS_TYPE_ARR_PATTERN = Pattern.compile("STATS_TYPE[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern STATS_COL_ALIAS_PATTERN = Pattern.compile("STATS_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern COUNT_COL_ALIAS_PATTERN = Pattern.compile("COUNT_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern MIN_COL_ALIAS_PATTERN = Pattern.compile("MIN_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern MAX_COL_ALIAS_PATTERN = Pattern.compile("MAX_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern SUM_COL_ALIAS_PATTERN = Pattern.compile("SUM_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");        
    private static final Pattern HOUR_SERIES_PATTERN = Pattern.compile("HOUR_SERIES[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern DAY_SERIES_PATTERN = Pattern.compile("DAY_SERIES[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern MONTH_SERIES_PATTERN = Pattern.compile("MONTH_SERIES[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern QUARTERLY_SERIES_PATTERN = Pattern.compile("QUARTERLY_SERIES[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern HALFYEARLY_SERIES_PATTERN = Pattern.compile("HALFYEARLY_SERIES[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern YEAR_SERIES_PATTERN = Pattern.compile("YEAR_SERIES[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern COL_CASE_PATTERN = Pattern.compile("COL_CASE[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern COL_REF_CASE_PATTERN = Pattern.compile("COL_REF_CASE[\\s]*\\(([^\\(]*)\\)");
    /**
     * Matches one brace condition with an optional AND or OR before it and captures the brace
     * content lazily, so "{A=1} OR {B=2}" yields two matches.
     */
    private static final Pattern COL_CASE_CLAUSE_PATTERN = Pattern.compile("(AND|OR)?[\\s]*\\{(.*?)\\}");
    private static final Pattern FILTER_MIN_DOC_COUNT = Pattern.compile("FILTER_MIN_DOC_COUNT[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern FILTER_MAX_DOC_COUNT = Pattern.compile("FILTER_MAX_DOC_COUNT[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern FILTER_DOC_COUNT = Pattern.compile("FILTER_DOC_COUNT[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern FILTER_MIN_BUCKET_COUNT = Pattern.compile("FILTER_MIN_BUCKET_COUNT[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern FILTER_MAX_BUCKET_COUNT = Pattern.compile("FILTER_MAX_BUCKET_COUNT[\\s]*\\(([^\\(]*)\\)");
    private static final Pattern FILTER_BUCKET_COUNT = Pattern.compile("FILTER_BUCKET_COUNT[\\s]*\\(([^\\(]*)\\)");
}
