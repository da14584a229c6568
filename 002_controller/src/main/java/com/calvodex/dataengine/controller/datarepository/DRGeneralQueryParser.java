package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.controller.view.DEParams;

/**
 * Plugin base that turns a view's query text into the query string sent to the engine. The host
 * sets its subclass in DE.plugins before DE.build(); DRQuery.getParsedQueryStr calls it through
 * DE.drGeneralQueryParser().
 */
public abstract class DRGeneralQueryParser {

    /**
     * Declared to throw, so a parser can reject query text rather than return a string.
     */
    public abstract String parseQuery(String queryStr, DEParams deParams) throws Exception;
}
