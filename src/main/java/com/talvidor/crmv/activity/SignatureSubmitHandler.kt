/*
 * Takes the signature file list (a JSON array string) for the field being edited and either stores
 * it locally or uploads it.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.widget.WaitDialog

internal class SignatureSubmitHandler(val activity: FormActivity) : ((String) -> Unit) {

    override fun invoke(it: String) {

        // With no field being edited, the signature is discarded.
        val model = activity.currentEditField ?: return

        val moduleId = activity.moduleId

        val getOfflineModule: String? = SharedPreferencesHelper.getOfflineModule(activity)
        val offlineModules: List<String>? = getOfflineModule?.toJSONArray()?.toStringList()

        // Local saving needs all three conditions: the module is listed as offline, there is no
        // network, and the account is in offline mode. Otherwise the files are uploaded.
        if (offlineModules?.contains(moduleId) == true && !HttpRequestHelper.checkConnectOfNetwork() && LoginHelper.getAccountModel().isOffline) {

            val fileList = it.toJSONArray().toJSONList()
            fileList.forEach {
                // Each record's "name" is set to its local path, so the field refers to the
                // on-device file.
                it.put("name", it.get("localPath"))
            }

            activity.setFieldValue(model, fileList.toString())

            // 离线状态下以本地路径保存签名图片，不上传

        } else {

            // The wait dialog and the target field are passed to SignatureUploadCallback, which
            // handles the result of the upload.
            val dialog = WaitDialog.showProgressDialog(activity, "")
            FileHelper.uploadFiles(activity, it.toJSONArray().toJSONList(),
                    SignatureUploadCallback(this, dialog, model))
        }

    }

}
