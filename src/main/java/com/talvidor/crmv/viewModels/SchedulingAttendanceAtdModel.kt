/*
 * Wraps one scheduled attendance record. The constructor parses the id, name, picture flag, date,
 * allowed clock-in locations (atdLocus) and time sets. It builds one
 * SchedulingAttendanceShiftsModel per time set and tells each whether the record's date is today.
 * calculateOffsetDistance stores a position and updates isInRange and offsetDistance.
 * getCurrentAtdPlace runs the same scan but returns a location without touching stored state. Both
 * measure distances with the Baidu map DistanceUtil.getDistance between LatLng points and compare
 * them to each location's "maxDistance".
 */
package com.talvidor.crmv.viewModels

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toStringOfYMDPattern
import org.json.JSONObject
import java.util.Date

class SchedulingAttendanceAtdModel {
    val data: JSONObject

    val id: Int

    val name: String

    val havePictures: Int

    val date: Date

    val atdLocus: List<JSONObject>

    // 是否是今天
    val isToday: Boolean

    val timeSets: List<JSONObject>

    val shiftsList: List<SchedulingAttendanceShiftsModel>

    // 是否在考勤范围内
    var isInRange: Boolean = false
        get() = field
        private set

    // 距离范围内多的距离
    var offsetDistance: Double = 0.0
        get() = field
        private set

    // 获取到的位置信息
    var currentGeoInfo: JSONObject? = null
        private set

    constructor(data: JSONObject) {
        this.data = data
        this.id = data.parseInt("id")
        this.name = data.parseString("name")
        this.havePictures = data.parseInt("havePictures")
        val atdDate = data.parseString("date")

        // A missing or unparseable date falls back to now, which also makes isToday true.
        this.date = atdDate.toDateOfYmdFormat() ?: Date()
        this.atdLocus = data.parseJSONArray("atdLocus").toJSONList()
        this.timeSets = data.parseJSONArray("timeSets").toJSONList()
        // Compares YMD strings so that only the calendar day matters, not the time.
        this.isToday = date.toStringOfYMDPattern() == Date().toStringOfYMDPattern()

        this.shiftsList = timeSets.map {
            return@map SchedulingAttendanceShiftsModel(it, isToday)
        }
    }

    fun calculateOffsetDistance(geoInfo: JSONObject) {
        val latitude = geoInfo.parseDouble("latitude")
        val longitude = geoInfo.parseDouble("longtitude")
        if (latitude == 0.0 || longitude == 0.0) {
            return // 判断是否有获取到坐标
        }
        currentGeoInfo = geoInfo
        // Results are reset only after a valid fix, so a call with 0.0 coordinates leaves the
        // previous results and currentGeoInfo in place.
        isInRange = false
        offsetDistance = 0.0
        if (atdLocus.isEmpty()) {
            isInRange = true
            return // 如果没有范围则代表全国都可以进行考勤
        }

        val currentLatlng = LatLng(latitude, longitude)
        // Locations are checked in list order, and the first one within its maxDistance wins.
        // Otherwise, offsetDistance ends as the smallest distance seen, with 0.0 serving as "not
        // yet set". For example, distances 500 then 300, each with maxDistance 100, give isInRange
        // false and offsetDistance 300.
        for (atd in atdLocus) {
            val southwestLat = atd.parseDouble("latitude")
            val southwestLng = atd.parseDouble("longtitude")
            val maxDistance = atd.parseDouble("maxDistance")
            val atdPoint = LatLng(southwestLat, southwestLng)
            val distance = DistanceUtil.getDistance(atdPoint, currentLatlng)
            if (maxDistance >= distance) {
                isInRange = true
                // When in range, this holds the distance to the matched point, not an excess over
                // maxDistance.
                offsetDistance = distance
                return
            } else if (offsetDistance != 0.0) {
                if (distance < offsetDistance) {
                    offsetDistance = distance
                }
            } else {
                offsetDistance = distance
            }
        }
    }

    /**
     * Returns null with no fix or with an empty atdLocus, whereas calculateOffsetDistance treats
     * an empty list as in range. Otherwise it returns the first location within its maxDistance,
     * or else the nearest one.
     */
    fun getCurrentAtdPlace(geoInfo: JSONObject): JSONObject? {
        val latitude = geoInfo.parseDouble("latitude")
        val longitude = geoInfo.parseDouble("longtitude")
        if (latitude == 0.0 || longitude == 0.0) {
            return null
        }
        if (atdLocus.isEmpty()) {
            return null
        }

        var atdPlace: JSONObject? = null
        // This local shadows the property, so the stored offsetDistance is not changed here.
        var offsetDistance = 0.0
        val currentLatlng = LatLng(latitude, longitude)
        for (atd in atdLocus) {
            val southwestLat = atd.parseDouble("latitude")
            val southwestLng = atd.parseDouble("longtitude")
            val maxDistance = atd.parseDouble("maxDistance")
            val atdPoint = LatLng(southwestLat, southwestLng)
            val distance = DistanceUtil.getDistance(atdPoint, currentLatlng)
            if (maxDistance >= distance) {
                return atd
            } else if (offsetDistance != 0.0) {
                if (distance < offsetDistance) {
                    atdPlace = atd
                    offsetDistance = distance
                }
            } else {
                atdPlace = atd
                offsetDistance = distance
            }
        }
        return atdPlace
    }
}
