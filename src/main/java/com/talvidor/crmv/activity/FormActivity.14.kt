package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.adapter.FormRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseOptAny
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    enum class FormOperationType { LOOK_FORM, INSERT, UPDATE, SAVE_FORM, BATCH_UPDATE, DATA_MODIFY }

    private var fieldList: List<FormFieldViewModel> = emptyList()

    var listAdapter: FormRecylerAdapter? = null

    // 表单操作类型，查看/新建/编辑等类型
    var formOperationType = FormOperationType.LOOK_FORM

    var formValues = JSONObject()


    //字段选择联动
    private fun fieldSelectLinkage(vm: FormFieldViewModel) {

        //有关联字段过滤的，需要优先开放唯一约束、字段隐藏等
        for (model in vm.fieldModel.fieldFilters) {
            // This first pass undoes every filter's effect whatever the current value is, so only
            // filters that match the new value take effect in the second pass; without it a field
            // hidden by an earlier value would stay hidden.
            val linkageField = model.parseString("linkageField")
            val mode = model.parseInt("mode")
            val linkageVm =getFieldViewModel(linkageField)
            linkageVm?.let {
                when (mode) {
                    1 -> linkageVm.hiddenOfLinkage = false
                    // Mode 2 restores read-only from the form type and the field definition rather
                    // than setting false, so a view form stays read-only.
                    2 -> linkageVm.readOnly = formOperationType == FormOperationType.LOOK_FORM || linkageVm.fieldModel.readOnly
                    3 -> linkageVm.uniqueOfLinkage = false
                }
            }
        }
        //找到字段关联过滤部分
        for (model in vm.fieldModel.fieldFilters) {
            val linkageField = model.parseString("linkageField")
            val mode = model.parseInt("mode")
            val value = vm.value?.toString() ?: ""
            val valueField = model.parseString("value")
            // A filter value of "-1" matches any non-empty value; a null value counts as "", so it
            // never matches "-1".
            if (value == valueField || (valueField == "-1" && value.isNotEmpty())) {
                //如果是空，那么需要清空关联字段的值
                val linkageVm = getFieldViewModel(linkageField)
                linkageVm?.let {
                    // The target is cleared before the mode is applied, in the same matching pass.
                    if (model.parseBoolean("isEmpty")) {
                        setFieldValue(linkageVm, null)
                    }
                    when (mode) {
                        1 -> linkageVm.hiddenOfLinkage = true
                        2 -> linkageVm.readOnly = true
                        3 -> linkageVm.uniqueOfLinkage = true
                    }
                }
            }
        }
        this.refreshListView()
    }




    //字段选择条件联动
    private fun fieldSelectRangeLinkage(vm: FormFieldViewModel) {
        if (vm.fieldModel.label=="分公司类型"){
            System.out.print("ggg")
        }
        //先把原来的清空掉
        for (model in vm.selectRangeLinkageList) {
            // Every target's options are reset first, so targets whose rule no longer matches end
            // up with null options.
            val vmId = model.parseString("targetFieldName")
            if (vmId.isEmpty()) continue
            getFieldViewModel(vmId)?.selectLinkageOptions = null
        }
        //条件联动
        for (model in vm.selectRangeLinkageList) {
            //1 根据值找到对应的参数
            val value = vm.value ?: break

            // With a null or empty value no rule can match, so the loop stops and the targets stay
            // reset.
            val vId = value.toString()
            if (vId.isEmpty()) break
            val linkageValueId = model.parseString("linkageValueId")
            if (vId.isNotEmpty() && vId == linkageValueId) {
                //2 确定需要联动的字段及取值范围
                val vmId = model.parseString("targetFieldName")
                if (vmId.isEmpty()) continue
                getFieldViewModel(vmId)?.let { _vm ->
                    //范围
                    val valueRange = ArrayList<JSONObject>()
                    for (range in model.parseJSONArray("valueRange").toJSONArrayList()) {
                        val rangeItem = range.toStringList()
                        // Each range item must be a [value, text] pair; anything else is skipped.
                        // The value goes in unquoted, so ["1","A"] becomes {"value":1,"text":"A"}.
                        if (rangeItem.size != 2) continue
                        valueRange.add(
                                "{\"value\":${rangeItem[0]},\"text\":\"${rangeItem[1]}\"}".toJSONObject()
                        )
                    }

                    _vm.selectLinkageOptions = valueRange
                    //3 确定默认值
                    val def = model.parseString("defValue")
                    // The default is set after the options, so it is taken against the new range.
                    _vm.setFieldValue(def)
                }

            }
        }
        //这边需要自动设置值，必须全部刷新才行
        listAdapter?.notifyDataSetChanged()
    }

    //本地联动
    private fun fieldSelectCacheRangeLinkage(vm: FormFieldViewModel) {
        // A null value counts as empty, which shows the whole cached list.
        val vId = vm.value?.toString() ?: ""
        //确定需要联动的字段
        for (vmId in vm.fieldModel.childFieldNames) {
            this.getFieldViewModel(vmId)?.let {
                val ddi = it.fieldModel.dataDictId
                val cacheList = CacheDataDictHelper.getCacheDataDict(ddi)
                // If the dictionary is not cached, the child's options are left as they were.
                if (cacheList != null) {
                    if (vId.isEmpty()) {
                        //直接显示全部
                        it.selectCacheLinkageOptions = cacheList.optionList
                    } else {
                        //从缓存结果中筛选值
                        it.selectCacheLinkageOptions = cacheList.optionList.filter { option ->
                            vId == option.parseString("pid")
                        }
                    }
                }
            }
        }
    }

    //下推字段
    private fun fieldCopyTo(vm: FormFieldViewModel) {
        vm.fieldModel.copyTo?.let {
            val pushTo = it
            if (pushTo.isNullOrEmpty()) return
            this.getFieldViewModel(pushTo)?.let {
                // Values are pushed only to select-list targets; other field types are ignored.
                if (it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    this.setFieldValue(it, vm.value)
                }
            }
        }
    }

    //查找字段选择数据包的关联字段
    private fun fieldSelectListSetValueToRelevance(vm: FormFieldViewModel) {
        val o = vm.value as? JSONObject ?: return
        // The prefix is the first name segment plus a dot; for "customer.name", a field
        // "customer.phone" gets the record's "phone".
        val preName = "${vm.fieldModel.name.split(".").first()}."
        for (v in this.fieldList) {
            val vmName = v.fieldModel.name
            if (vmName == vm.fieldModel.name) continue
            // On a view form, a field that already has a saved value is not overwritten.
            if (this.formOperationType == FormOperationType.LOOK_FORM && this.formValues.parseString(vmName).isNotEmpty()) continue
            if (vmName.startsWith(preName)) {
                var fieldName = vmName.replace(preName, "")
                if (v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    fieldName = vmName.split(".").first()
                }
                this.setFieldValue(v, o.parseOptAny(fieldName))
            }

            // This runs after the name match, so when both match, the initName value is the one
            // kept.
            if (v.fieldModel.initName.startsWith(preName)) {
                var initName = v.fieldModel.initName.replace(preName, "")
                if (v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    initName = initName.split(".").first()
                }
                this.setFieldValue(v, o.parseOptAny(initName))
            }
        }
    }

    //根据联动条件给关联字段赋值
    private fun fieldSelectListSetValueToLinkageCondition(vm: FormFieldViewModel) {
        val o = vm.value as? JSONObject ?: return
        // "linkageCondition":[{"fieldName":"name","linkageFieldName":"aaa.name"}
        for (model in vm.fieldModel.linkageCondition) {
            var fieldName = model.parseString("fieldName")
            val linkageName = model.parseString("linkageFieldName")
            // An entry that points back at the source field is skipped, so the source never
            // overwrites itself.
            if (linkageName == vm.fieldModel.name) continue
            if (this.formOperationType == FormOperationType.LOOK_FORM && this.formValues.parseString(linkageName).isNotEmpty()) continue
            this.getFieldViewModel(linkageName)?.let { vmLinkage ->
                if (vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    // Select-list targets read only the first segment, e.g. "owner.name" reads
                    // "owner".
                    fieldName = fieldName.split(".").first()
                }

                val linkageValue = o.parseOptAny(fieldName)
                // A key missing from the record clears the target instead of keeping its old
                // value.
                if (linkageValue != null) {
                    if (vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                            vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                        vmLinkage.loadRecordValue(linkageValue)
                    }
                    this.setFieldValue(vmLinkage, o.parseOptAny(fieldName))
                } else {
                    this.setFieldValue(vmLinkage, null)
                }
            }
        }

    }

    //处理拉取明细
    private fun fieldSelectListPullDetail(vm: FormFieldViewModel) {
        //查看表单的时候不需要
        if (this.formOperationType == FormOperationType.LOOK_FORM) return
        //通过主数据包，拉取明细
        val pullDetail = vm.fieldModel.pullDetail.toJSONArray().toJSONList()

        if (pullDetail.isEmpty()) return
        //获取模块名
        val moduleName = vm.fieldModel.fieldJson.parseString("moduleId")
        val multi = vm.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD

        // Only one of these is filled, depending on multi; the other keeps its default.
        var masterId :String =""
        var masterIds :List<String?>? =null

        if(multi){
            masterIds = (vm.value as? JSONArray)?.toJSONList()?.map {
                it.parseString("id")
            }
        }else{
            masterId = (vm.value as? JSONObject)?.parseString("id") ?: ""
        }

        for (detail in pullDetail) {
            val targetDetail = detail.parseString("targetDetail")
            val targetVm = getFieldViewModel(targetDetail) ?: continue
            //如果是多选类型
            this.setFieldValue(targetVm, null)
            if (vm.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD) {
                if (masterIds.isNullOrEmpty()) continue
            }else{
                if (masterId.isEmpty()) continue
            }
            val sourceModule = detail.parseString("sourceModule")

            var url = detail.parseString("url")
            // An empty url falls back to the record url of the source module.
            url = if (url.isEmpty()) UrlHelper.getRecordUrl(sourceModule) else UrlHelper.getNormalUrl(url)


            // Values are read per detail, after this target was cleared, so they reflect that
            // clear.
            val values = getRealTimeFormValues()
            //固定参数
            val fixedParams = ParametersHelper.parseFixedParameters(detail.parseString("fixedParams"), values)
            //拉取条件
            val searchConditions = ParametersHelper.parseSearchConditions(detail.parseString("searchCondition"))

            val nParams = fixedParams?.toMutableMap() ?: mutableMapOf()
            searchConditions?.let {
                // A searchCondition, sort or dir entry replaces a fixed parameter with the same
                // key.
                nParams["searchCondition"] = it.toString()
            }

            val sortStr = detail.parseString("sort")
            val dirStr = detail.parseString("dir")
            if (sortStr.isNotEmpty()) {
                nParams["sort"] = sortStr
            }
            if (dirStr.isNotEmpty()) {
                nParams["dir"] = dirStr
            }

            //去根据情况选择动作
            StoreHelper.loadDetailRecords(
                    masterId,multi,masterIds,moduleName,sourceModule, vm.fieldModel.moduleId,url,nParams, PullDetailCallback(this,detail,targetVm,values)
            )
        }
    }


}
