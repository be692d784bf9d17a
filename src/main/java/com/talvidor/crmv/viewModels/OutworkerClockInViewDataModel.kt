/*
 * Turns one clock-in record's JSON into display values for a single clock-in kind. clockInType 1
 * reads the "first…" keys with the go-to-work label, and 2 reads the "second…" keys with the
 * go-off-work label. The subtitle is the service-format time re-rendered in the default pattern,
 * or empty when it does not parse.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class OutworkerClockInViewDataModel {
    val data: JSONObject

    val title: String

    val subtitle: String

    val rightText: String

    val clockInType: Int

    val latitude: Double

    val longitude: Double

    constructor(data: JSONObject, clockInType: Int) {
        this.data = data
        this.clockInType = clockInType
        if (clockInType == 1) {
            title = data.parseString("firstLocation")
            val date = data.parseString("firstAtdTime").toDateOfServiceFormat()
            subtitle = date?.toStringOfDefaultPattern() ?: ""
            rightText = LanguagesHelper.uiOutworkerClockInGoToWorkClockIn
            latitude = data.parseDouble("firstLatitude")
            // The key is read exactly as spelled, "firstLongtitude", so a differently spelled key
            // in the data would not match.
            longitude = data.parseDouble("firstLongtitude")
        } else if (clockInType == 2) {
            title = data.parseString("secondLocation")
            val date = data.parseString("secondAtdTime").toDateOfServiceFormat()
            subtitle = date?.toStringOfDefaultPattern() ?: ""
            rightText = LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn
            latitude = data.parseDouble("secondLatitude")
            longitude = data.parseDouble("secondLongtitude")
        } else {
            title = ""
            subtitle = ""
            rightText = ""
            latitude = 0.0
            longitude = 0.0
        }
    }
}
