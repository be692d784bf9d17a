package com.talvidor.crmv.viewModels

/** A department of dept/getCurrAndSubDeptsTree, offered in the workbench department filters. */
data class WorkbenchDeptModel(val name: String, val id: String)
