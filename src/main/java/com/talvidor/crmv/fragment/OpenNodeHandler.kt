package com.talvidor.crmv.fragment

import com.talvidor.crmv.viewModels.TreeNodeModel
import com.talvidor.crmv.widget.WaitDialog

/**
 * Opens a tree node: a node without loaded children gets them from the server first, with the
 * wait dialog shown meanwhile; then done is called.
 */
internal class OpenNodeHandler(private val waitDialog: WaitDialog) : (TreeNodeModel, () -> Unit) -> Unit {
    override fun invoke(node: TreeNodeModel, done: () -> Unit) {
        if (node.children.isNotEmpty()) {
            done()
            return
        }
        waitDialog.show()
        FieldEditSelectListTreeFragment.loadNodes(node.id, node.level + 1) {
            waitDialog.dismiss()
            node.children = it
            done()
        }
    }
}
