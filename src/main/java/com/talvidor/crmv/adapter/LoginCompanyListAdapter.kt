package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.LoginCompanyListItemModel

/**
 * The companies or languages to pick on the login screen, one title per row.
 */
class LoginCompanyListAdapter(context: Context, objects: List<LoginCompanyListItemModel>) : ArrayAdapter<LoginCompanyListItemModel>(context, 0, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.login_company_list_item, parent, false)
        (view.findViewById<View>(R.id.title_text_view) as? TextView)?.text = getItem(position)?.title
        return view
    }
}
