package com.talvidor.crmv.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.talvidor.crmv.R

/**
 * One row of a data-modify request: the field (title), its value before (frist) and after (two)
 * the change.
 */
class DataModifCellView(context: Context) : LinearLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.data_modif_cell_view, this)
    }
}
