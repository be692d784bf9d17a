package com.talvidor.crmv.widget

/**
 * The bottom action sheet of the current screens: the same dialog as
 * [com.talvidor.crmv.dialogs.ActionSheetDialog2], under the name the profile and field-edit screens use.
 */
typealias SheetDialog = com.talvidor.crmv.dialogs.ActionSheetDialog2
