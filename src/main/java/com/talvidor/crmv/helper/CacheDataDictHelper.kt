/*
 * Keeps a process-wide, in-memory cache of data dictionaries and of the express company list, both
 * fetched by POST requests on a background thread. The one-argument getters only read what is
 * already cached. The callback getters reply at once, on the caller's thread, when data is cached;
 * otherwise they load it and reply on the main thread. The dictionary map is a ConcurrentHashMap
 * because background request callbacks write to it while other threads read it.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.dataModels.CacheDataDictModel
import com.talvidor.crmv.extents.parseString

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object CacheDataDictHelper {
    private val cacheDataDictMap: MutableMap<String, CacheDataDictModel> = ConcurrentHashMap()
    private var expressCompanyList = listOf<JSONObject>()

    fun getCacheDataDict(dataDictId: String) = cacheDataDictMap[dataDictId]

    /**
     * On a miss, the whole dictionary set is reloaded rather than just this id. The response gets
     * null if the id is still absent after loading.
     */
    fun getCacheDataDict(dataDictId: String, response: (CacheDataDictModel?) -> Unit) {
        if (cacheDataDictMap.containsKey(dataDictId)) {
            response(cacheDataDictMap[dataDictId])
        } else {
            loadCacheDataDict {
                val dict = if (cacheDataDictMap.containsKey(dataDictId)) {
                    cacheDataDictMap[dataDictId]
                } else {
                    null
                }

                Utils.runInMainThread {
                    response(dict)
                }
            }
        }
    }

    /**
     * Turns each company into an option object, mapping companyCode to "value" and companyName to
     * "text". Before loading, this returns an empty list.
     */
    fun getExpressCompanyOptions() = expressCompanyList.map { JSONObject().put("value", it.parseString("companyCode")).put("text", it.parseString("companyName")) }

    fun getExpressCompanyOptions(response: (List<JSONObject>) -> Unit) {
        // An empty list counts as not loaded, so an empty server result makes every call send a
        // new request.
        if (expressCompanyList.isNotEmpty()) {
            response(getExpressCompanyOptions())
        } else {
            loadExpressCompany {
                Utils.runInMainThread {
                    response(getExpressCompanyOptions())
                }
            }
        }
    }

    /**
     * complete runs whether or not the request succeeds. Entries are only added or overwritten,
     * never removed, so a failed request leaves the earlier dictionaries in place.
     */
    fun loadCacheDataDict(complete: (() -> Unit)? = null) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.cacheDataDictUrl, null) { success, result ->
            // Each entry of "data" is one data dictionary keyed by its id
            if (success && result != null) {
                val data = result.optJSONObject("data")
                data?.keys()?.forEach { key ->
                    data.optJSONObject(key)?.let { cacheDataDictMap[key] = CacheDataDictModel(it) }
                }
            }
            complete?.invoke()
        }
    }

    fun loadExpressCompany(complete: (() -> Unit)? = null) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.expressCompanyUrl, null) { success, result ->
            if (success && result != null) {
                val array = result.optJSONArray("data")
                if (array != null) {
                    // Elements that are not JSON objects are dropped. If "data" is missing, the
                    // previous list is kept.
                    expressCompanyList = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                }
            }
            complete?.invoke()
        }
    }
}
