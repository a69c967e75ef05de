// Stand-in for the Baidu search SDK's SearchResult: a search answer's error code.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error = ERRORNO.NO_ERROR;

    public enum ERRORNO { NO_ERROR }
}
