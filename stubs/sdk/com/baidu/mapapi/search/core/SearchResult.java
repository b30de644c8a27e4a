// Stand-in for Baidu search's SearchResult.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, NETWORK_ERROR
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
