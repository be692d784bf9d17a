package com.talvidor.crmv.helper

import org.xutils.x

/** China's provinces and their prefecture-level cities, for the province-city field (res/values/arrays.xml). */
object ProvenceCityHelper {
    fun getProvinceList(): List<String> = array("province")

    /** The cities of province; empty for an unknown name. */
    fun getCityList(province: String): List<String> = array(province)

    private fun array(name: String): List<String> {
        val res = x.app().resources
        val id = res.getIdentifier(name, "array", x.app().packageName)
        return if (id == 0) emptyList() else res.getStringArray(id).toList()
    }
}
