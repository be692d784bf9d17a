package com.talvidor.crmv.viewModels

/** One row of the version/settings list: title, divider style, what a tap does, and the text on its right. */
class SystemSettingModel(val title: String, val splitLineStyle: SplitLineStyle, val operationType: OperationType, val description: String = "") {
    enum class SplitLineStyle { TOP, MIDDLE, BOTTOM, SINGLE }
    enum class OperationType { NONE, TO_UPDATE, CONTACT_US, MODIFY_PASSWORD, GESTURE, OPEN_WORK_MENU, KEEP_FORM_VIEW, KEEP_360_VIEW, FORCE_NOTICE, CLEAR_CACHE }
}
