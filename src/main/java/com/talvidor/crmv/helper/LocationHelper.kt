/*
 * Wraps a Baidu LocationClient and GeoCoder to get one location fix and pass it to a callback as a
 * JSONObject. startLocation resets state and starts the client, and each fix goes to
 * locationResultEvent. That method restarts the client on an invalid fix and otherwise builds
 * geoInfo. It then either reports geoInfo or, when no address came back and isNeedReverseGeoCode
 * is set, asks the GeoCoder, whose answer reverseGeoCodeResultEvent adds before reporting. The
 * handler, geoInfo and retry counter are shared across these asynchronous callbacks, and each
 * reporting path calls stopLocation afterwards.
 */
package com.talvidor.crmv.helper

import android.app.Activity
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.putAnyOfCrude
import org.json.JSONObject

class LocationHelper(activity: Activity) {



    /**
     * 是否需要解析当前位置名字
     * */
    var isNeedReverseGeoCode: Boolean = false

    /**
     * Receives the result, or null once retries run out; it is set by startLocation or
     * bindResponse and kept between runs.
     */
    private var responseHandle: ((geoInfo: JSONObject?) -> Unit)? = null

    /**
     * Result being built for the current run: it is created in locationResultEvent, filled in
     * further by reverseGeoCodeResultEvent, and cleared by startLocation and stopLocation.
     */
    private var geoInfo: JSONObject? = null

    /**
     * Number of client restarts after invalid coordinates, checked against the limit of 3 in
     * locationResultEvent.
     */
    private var repeatNumber = 0

    private val locationClient: LocationClient

    private val geoCoder: GeoCoder

    init {
        locationClient = LocationClient(activity)
        val option = LocationClientOption()
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)//设置为高精度，即使用wifi和GPS定位
        option.coorType = "bd09ll"//返回的是百度自家的经纬度坐标系,bd09ll百度经纬度坐标系,bd09墨卡托系
        option.openGps = true //设置为true，会打开GPS，建议打开，可设高精度
        option.setIsNeedLocationDescribe(true)
        option.setIsNeedAddress(true)
        if (locationClient != null)
            locationClient.setLocOption(option)
        locationClient.registerLocationListener(object : BDAbstractLocationListener() {

            override fun onReceiveVdrLocation(bdLocation: BDLocation?) {
                super.onReceiveVdrLocation(bdLocation)
            }

            // A null location only shows a message; nothing is reported and the client is not
            // stopped.
            override fun onReceiveLocation(bdLocation: BDLocation?) {
                if (bdLocation != null) {
                    locationResultEvent(bdLocation)
                } else {
                    Global.showMessage("无法获取当前位置")
                }
            }
        })

        geoCoder = GeoCoder.newInstance()
        geoCoder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {

            override fun onGetGeoCodeResult(p0: GeoCodeResult?) {

            }

            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                reverseGeoCodeResultEvent(result)
            }
        })
    }

    /**
     * A null handle keeps the handler set earlier by bindResponse or a previous call, so
     * bindResponse followed by startLocation() works.
     */
    fun startLocation(handle: ((geoInfo: JSONObject?) -> Unit)? = null) {
        if (handle != null)
            responseHandle = handle
        repeatNumber = 0
        geoInfo = null
        locationClient.start()
    }

    fun stopLocation() {
        repeatNumber = 0
        geoInfo = null
        locationClient.stop()
    }

    //解析当前位置结束
    private fun reverseGeoCodeResultEvent(result: ReverseGeoCodeResult?) {

        // On failure the location is marked as unresolved and geoInfo is reported as it stands,
        // then the client stops.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            geoInfo?.putAnyOfCrude("location", "位置无法解析")
            responseHandle?.invoke(geoInfo)
            stopLocation()
            return
        }

        val poiList = result.poiList
        var locationStr = result.address

        // Address fallback order: the result's address, then the first POI's address, then the
        // fixed unresolved text.
        if (locationStr.isNullOrEmpty()) {
            if (poiList.size > 0)
                locationStr = poiList[0].address
        }

        if (locationStr.isNullOrEmpty())
            locationStr = "位置无法解析"

        geoInfo?.putAnyOfCrude("location", locationStr)
        geoInfo?.putAnyOfCrude("provinceText", result.addressDetail.province)
        geoInfo?.putAnyOfCrude("cityText", result.addressDetail.city)
        geoInfo?.putAnyOfCrude("businessCircle", result.businessCircle)
        geoInfo?.putAnyOfCrude("latitude", result.location.latitude)
        // The key is spelled "longtitude", the same as in locationResultEvent.
        geoInfo?.putAnyOfCrude("longtitude", result.location.longitude)

        val latitude = result.location.latitude
        val longtitude = result.location.longitude
        // Double.MIN_VALUE in either coordinate counts as no position; then nothing is reported,
        // the client restarts and the retry count rises, so a later fix rebuilds geoInfo.
        if (latitude != Double.MIN_VALUE && longtitude != Double.MIN_VALUE) {
            responseHandle?.invoke(geoInfo)
            stopLocation()
        } else {
            locationClient.start()
            repeatNumber++
        }
    }

    //定位当前位置结束
    private fun locationResultEvent(bdLocation: BDLocation) {

        // Trace: three invalid fixes raise repeatNumber to 3 with three restarts, and the next
        // result, valid or not, ends the run with a null callback.
        if (repeatNumber == 3) {
            repeatNumber = 0
            responseHandle?.invoke(null)
            stopLocation()
            return
        }


        val latitude = bdLocation.latitude
        val longtitude = bdLocation.longitude
        if (latitude != Double.MIN_VALUE && longtitude != Double.MIN_VALUE) {
        } else {
            locationClient.start()
            repeatNumber++
            return
        }

        // When there is no address string, the location description is used instead.
        var location = bdLocation.addrStr
        if (location.isNullOrEmpty())
            location = bdLocation.locationDescribe

        geoInfo = JSONObject()
        geoInfo?.putAnyOfCrude("location", location)
        geoInfo?.putAnyOfCrude("latitude", bdLocation.latitude)
        geoInfo?.putAnyOfCrude("longtitude", bdLocation.longitude)
        geoInfo?.putAnyOfCrude("provinceText", bdLocation.province)
        geoInfo?.putAnyOfCrude("cityText", bdLocation.city)

        // Reverse geocoding runs only when both strings are empty and the flag is set; otherwise
        // geoInfo is reported even with an empty location.
        if (location.isNullOrEmpty() && isNeedReverseGeoCode) {
            val ll = LatLng(bdLocation.latitude, bdLocation.longitude)
            val reverseGeoCodeOption = ReverseGeoCodeOption().location(ll)
            geoCoder.reverseGeoCode(reverseGeoCodeOption)
        } else {
            responseHandle?.invoke(geoInfo)
            stopLocation()
        }
    }

    /**
     * Sets the handler without starting the client; a later startLocation(null) uses it.
     */
    fun bindResponse(handel: (geoInfo: JSONObject?) -> Unit) {
        responseHandle = handel
    }
}
