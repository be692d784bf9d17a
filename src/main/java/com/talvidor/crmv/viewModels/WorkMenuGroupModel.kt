package com.talvidor.crmv.viewModels

/** A group of work menus under one title; index is its position in the list. Closed groups show four items. */
class WorkMenuGroupModel(val title: String, val groupNumber: Int, val index: Int, val menuList: List<WorkMenuModel>) {
    var isOpen: Boolean = false
}
