/*
 * Stores chart data, fetching from the URL given to the constructor or, when that is null, from
 * the chartDatas URL supplied by UrlUtil.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.util.UrlUtil;

/**
 * 图表专用Store
 * 
 * 
 */
public class ChartStore extends BaseStore {
	public ChartStore(String module) {
		super(module);
	}

	public ChartStore(String module, String url) {
		super(module, url);
	}

	@Override
	public String getUrl() {
		return url != null ? url : UrlUtil.getUrl("chartDatas");
	}

}
