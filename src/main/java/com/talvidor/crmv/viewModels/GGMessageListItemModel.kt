package com.talvidor.crmv.viewModels

/** One row of the Messages tab: icon, title, last content, time and unread count. */
class GGMessageListItemModel(val icon: Int, val title: String, var content: String = "", var time: String = "", var badgeNum: Int = 0)
