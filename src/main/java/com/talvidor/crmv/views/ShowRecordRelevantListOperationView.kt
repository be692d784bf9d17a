package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet

/**
 * 关联事项记录的操作: the same sheet as the record's operation view, for a row of a related list.
 */
class ShowRecordRelevantListOperationView : ShowRecordOperationView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
