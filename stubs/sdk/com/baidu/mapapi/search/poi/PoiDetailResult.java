// Stand-in for Baidu search's PoiDetailResult (never produced: the app searches no POI details).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
