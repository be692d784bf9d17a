/*
 * Turns enum constants into small branch numbers. Each IntArray has one slot per constant of its
 * enum and is indexed by ordinal, and the init block stores a 1-based number for each constant a
 * switch handles. For example, enumSwitchMapping0[OperationModel.OperationType.OCR.ordinal] yields
 * 5, while a constant never assigned reads 0. Tables 1 to 4 all cover FieldModel.FieldType with
 * different subsets, and tables 5 and 6 cover FormActivity.FormOperationType.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.OperationModel

// Branch indices used by the enum switches in FormActivity
object FormActivityWhenMappings {
    /**
     * Sizing by values().size gives one slot per constant, so an added enum constant still fits.
     * That new constant reads 0 until a line for it is added in init.
     */
    @JvmField
    val enumSwitchMapping0 = IntArray(OperationModel.OperationType.values().size)
    @JvmField
    val enumSwitchMapping1 = IntArray(FieldModel.FieldType.values().size)
    @JvmField
    val enumSwitchMapping2 = IntArray(FieldModel.FieldType.values().size)
    @JvmField
    val enumSwitchMapping3 = IntArray(FieldModel.FieldType.values().size)
    @JvmField
    val enumSwitchMapping4 = IntArray(FieldModel.FieldType.values().size)
    @JvmField
    val enumSwitchMapping5 = IntArray(FormActivity.FormOperationType.values().size)
    @JvmField
    val enumSwitchMapping6 = IntArray(FormActivity.FormOperationType.values().size)

    /**
     * Entries are set by constant name through ordinal, so reordering an enum's constants keeps
     * each constant's branch number. All arrays are filled once, when the object is first
     * accessed.
     */
    init {
        enumSwitchMapping0[OperationModel.OperationType.UPDATE.ordinal] = 1
        enumSwitchMapping0[OperationModel.OperationType.CONFIRM.ordinal] = 2
        enumSwitchMapping0[OperationModel.OperationType.ADD.ordinal] = 3
        enumSwitchMapping0[OperationModel.OperationType.COPY.ordinal] = 4
        enumSwitchMapping0[OperationModel.OperationType.OCR.ordinal] = 5
        enumSwitchMapping0[OperationModel.OperationType.OUT_PAGE.ordinal] = 6

        // Tables 1 and 2 hold the same seven entries, from SELECT_LIST_FIELD at 1 to SELECT_FIELD
        // at 7.
        enumSwitchMapping1[FieldModel.FieldType.SELECT_LIST_FIELD.ordinal] = 1
        enumSwitchMapping1[FieldModel.FieldType.SELECT_LIST_TREE_FIELD.ordinal] = 2
        enumSwitchMapping1[FieldModel.FieldType.LOCATION_FIELD.ordinal] = 3
        enumSwitchMapping1[FieldModel.FieldType.DETAIL_FIELD.ordinal] = 4
        enumSwitchMapping1[FieldModel.FieldType.DATE_FIELD.ordinal] = 5
        enumSwitchMapping1[FieldModel.FieldType.PROVINCE_CITY_FIELD.ordinal] = 6
        enumSwitchMapping1[FieldModel.FieldType.SELECT_FIELD.ordinal] = 7

        enumSwitchMapping2[FieldModel.FieldType.SELECT_LIST_FIELD.ordinal] = 1
        enumSwitchMapping2[FieldModel.FieldType.SELECT_LIST_TREE_FIELD.ordinal] = 2
        enumSwitchMapping2[FieldModel.FieldType.LOCATION_FIELD.ordinal] = 3
        enumSwitchMapping2[FieldModel.FieldType.DETAIL_FIELD.ordinal] = 4
        enumSwitchMapping2[FieldModel.FieldType.DATE_FIELD.ordinal] = 5
        enumSwitchMapping2[FieldModel.FieldType.PROVINCE_CITY_FIELD.ordinal] = 6
        enumSwitchMapping2[FieldModel.FieldType.SELECT_FIELD.ordinal] = 7

        // Table 3 repeats the first six entries of table 1 but leaves SELECT_FIELD at 0, so that
        // constant gets no branch here.
        enumSwitchMapping3[FieldModel.FieldType.SELECT_LIST_FIELD.ordinal] = 1
        enumSwitchMapping3[FieldModel.FieldType.SELECT_LIST_TREE_FIELD.ordinal] = 2
        enumSwitchMapping3[FieldModel.FieldType.LOCATION_FIELD.ordinal] = 3
        enumSwitchMapping3[FieldModel.FieldType.DETAIL_FIELD.ordinal] = 4
        enumSwitchMapping3[FieldModel.FieldType.DATE_FIELD.ordinal] = 5
        enumSwitchMapping3[FieldModel.FieldType.PROVINCE_CITY_FIELD.ordinal] = 6

        // Table 4 numbers twenty FieldType constants, from TEXT_FIELD at 1 to OCR_FIELD at 20; a
        // constant outside this list reads 0.
        enumSwitchMapping4[FieldModel.FieldType.TEXT_FIELD.ordinal] = 1
        enumSwitchMapping4[FieldModel.FieldType.NUMBER_FIELD.ordinal] = 2
        enumSwitchMapping4[FieldModel.FieldType.SELECT_FIELD.ordinal] = 3
        enumSwitchMapping4[FieldModel.FieldType.TOGGLE_FIELD.ordinal] = 4
        enumSwitchMapping4[FieldModel.FieldType.MULTI_SELECT_FIELD.ordinal] = 5
        enumSwitchMapping4[FieldModel.FieldType.LOCATION_FIELD.ordinal] = 6
        enumSwitchMapping4[FieldModel.FieldType.PROVINCE_CITY_FIELD.ordinal] = 7
        enumSwitchMapping4[FieldModel.FieldType.DETAIL_FIELD.ordinal] = 8
        enumSwitchMapping4[FieldModel.FieldType.YEAR.ordinal] = 9
        enumSwitchMapping4[FieldModel.FieldType.YEARMONTH.ordinal] = 10
        enumSwitchMapping4[FieldModel.FieldType.DATE_FIELD.ordinal] = 11
        enumSwitchMapping4[FieldModel.FieldType.SIGN_FIELD.ordinal] = 12
        enumSwitchMapping4[FieldModel.FieldType.PHOTO_FIELD.ordinal] = 13
        enumSwitchMapping4[FieldModel.FieldType.SELECT_LIST_FIELD.ordinal] = 14
        enumSwitchMapping4[FieldModel.FieldType.SELECT_LIST_MULTI_FIELD.ordinal] = 15
        enumSwitchMapping4[FieldModel.FieldType.SELECT_LIST_TEXT_FIELD.ordinal] = 16
        enumSwitchMapping4[FieldModel.FieldType.SELECT_LIST_MULTI_TEXT_FIELD.ordinal] = 17
        enumSwitchMapping4[FieldModel.FieldType.SELECT_LIST_TREE_FIELD.ordinal] = 18
        enumSwitchMapping4[FieldModel.FieldType.HTML_EDITOR_FIELD.ordinal] = 19
        enumSwitchMapping4[FieldModel.FieldType.OCR_FIELD.ordinal] = 20

        // Tables 5 and 6 are identical: INSERT maps to 1, UPDATE maps to 2, and any other
        // FormOperationType constant reads 0.
        enumSwitchMapping5[FormActivity.FormOperationType.INSERT.ordinal] = 1
        enumSwitchMapping5[FormActivity.FormOperationType.UPDATE.ordinal] = 2

        enumSwitchMapping6[FormActivity.FormOperationType.INSERT.ordinal] = 1
        enumSwitchMapping6[FormActivity.FormOperationType.UPDATE.ordinal] = 2
    }
}
