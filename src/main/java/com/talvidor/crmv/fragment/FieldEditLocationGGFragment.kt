package com.talvidor.crmv.fragment

/**
 * 定位（搜索栏在页面上）：页面搜索栏收起键盘时传入关键字，在附近地点中搜索
 */
class FieldEditLocationGGFragment : FieldEditLocationFragment() {
    fun startSearchKey(key: String) = searchPoi(key)
}
