package com.talvidor.crmv.viewModels

/**
 * One item of a filter panel. searchCondition is the item's single condition (null when nothing is
 * set); getSearchCondition1 gives the extra conditions of items that make several.
 */
interface FilterItemData {
    val dataType: FilterItemDataType
    val title: String
    val name: String
    val searchCondition: Any?
    fun getSearchCondition1(): List<Any>
    fun selectOption(index: Int, isSelected: Boolean)
    fun emptySelectedOptions()
    fun copy(): FilterItemData
}
