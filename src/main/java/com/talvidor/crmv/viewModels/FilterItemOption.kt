package com.talvidor.crmv.viewModels

/** One choosable option of a filter item: the value sent and the text shown. */
class FilterItemOption(val value: String, val text: String, var selected: Boolean = false) {
    val isSelected: Boolean get() = selected
}
