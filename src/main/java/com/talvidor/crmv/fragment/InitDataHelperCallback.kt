/*
 * Finishes tree loading: it dismisses the wait dialog, builds a TreeListAdapter from the loaded
 * roots, gives it an OpenNodeHandler sharing that dialog, then attaches it to the owner's list
 * view.
 */
package com.talvidor.crmv.fragment

import com.talvidor.crmv.viewModels.TreeNodeModel
import com.talvidor.crmv.widget.WaitDialog

internal class InitDataHelperCallback(private val owner: FieldEditSelectListTreeFragment, private val waitDialog: WaitDialog): (List<TreeNodeModel>) -> Unit {
    override fun invoke(roots: List<TreeNodeModel>) {
        waitDialog.dismiss()
        owner.listAdapter = FieldEditSelectListTreeFragment.TreeListAdapter(owner.context, roots)
        owner.listAdapter?.setOpenNodeHandle(OpenNodeHandler(waitDialog))
        owner.listView?.adapter = owner.listAdapter
    }
}
