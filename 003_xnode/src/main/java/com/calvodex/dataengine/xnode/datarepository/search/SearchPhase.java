package com.calvodex.dataengine.xnode.datarepository.search;

import java.io.IOException;

/**
 * One phase of a search request, run over the request's SearchContext.
 */
public interface SearchPhase
{
    void preProcess(SearchContext context);

    /**
     * Failures reading the index reach the caller as IOException.
     */
    void execute(SearchContext context) throws IOException;
}
