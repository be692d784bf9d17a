/*
 * Holds a workbench header's title, icon and refresh and filter flags; the filter label defaults
 * to a localized string.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.helper.LanguagesHelper

data class WorkbenchItemTitleModel constructor (
    var title: String,
    val icon: Int,
    val isRefresh: Boolean,
    val isFilter: Boolean,
    var filterTitle: String = LanguagesHelper.uiWorkbenchFilter,
    var isMore: Boolean = false)
