package com.talvidor.crmv.activity

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.adapter.FormRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomSignatureView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.views.SpeechBlendInputTextView
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * Implements the print SDK's binder listener, so this activity itself receives the printer binding
 * callbacks.
 */
class FormActivity : Activity(), PrintUtil.PrinterBinderListener{

    enum class FormOperationType {
        LOOK_FORM,
        INSERT,
        UPDATE,
        SAVE_FORM,
        BATCH_UPDATE,
        DATA_MODIFY,
    }

    companion object {
        /**
         * Keys for intent extras. The string values form the contract with whoever starts this
         * activity, so changing a value breaks any caller or receiver that writes the literal
         * instead of the constant.
         */
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_FORMHOME = "FORMHOME"
        const val INTENT_EXTRA_ChaiFen_MODEL = "ChaiFen_MODEL"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_ENTER_MENU_TEXT = "ENTER_MENU_TEXT"
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"
        const val INTENT_EXTRA_ENTER_SUBMIT_PARAMETERS = "ENTER_SUBMIT_PARAMETERS"
        const val INTENT_EXTRA_ENTER_DETAILS = "ENTER_DETAILS"
        const val INTENT_EXTRA_ENTER_DETAIL_EDIT_ROW = "ENTER_DETAIL_EDIT_ROW"
        const val INTENT_EXTRA_ENTER_OPERATION_ID = "ENTER_OPERATION_ID"
        const val INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS = "ENTER_FILTER_OPERATION_IDS"
        const val INTENT_EXTRA_ENTER_SUPER_FORM_VALUES = "ENTER_SUPER_FORM_VALUES"
        const val INTENT_EXTRA_FORM_VALUES = "FORM_VALUES"
        const val INTENT_EXTRA_BACK_PASS_FIELD_VALUE = "FIELD_VALUE"
        const val INTENT_EXTRA_FORM_OPERATION_TYPE = "FORM_OPERATION_TYPE"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_PERIGON_VIEW_ID = "PERIGON_VIEW_ID"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_ID = "MY_TASK_WF_TASK_ID"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_TYPE = "MY_TASK_WF_TASK_TYPE"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY = "MY_TASK_WF_ALLOW_MODIFY"
        const val INTENT_EXTRA_IS_DISABLE_OPERATION = "IS_DISABLE_OPERATION"
        const val INTENT_EXTRA_DETAIL_FIELD_MODEL = "DETAIL_FIELD_MODEL"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_Ban = "MY_TASK_WF_ALLOW_Ban"

        /**
         * Request codes run 2001 to 2013 and must stay distinct from each other, because a
         * returned result is told apart only by its code; a duplicate would route one result to
         * another field's handling.
         */
        const val REQUEST_CODE_FIELD_EDIT_STRING = 2001
        const val REQUEST_CODE_FIELD_EDIT_JSON = 2002
        const val REQUEST_CODE_FIELD_EDIT_JSON_ARRAY = 2003
        const val REQUEST_CODE_FIELD_EDIT_SELECT_LIST_TEXT = 2004
        const val REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT = 2005
        const val REQUEST_CODE_FIELD_EDIT_FILES = 2006
        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007
        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        const val REQUEST_CODE_OPERATION_LOCATION = 2009
        const val REQUEST_CODE_SCAN = 2010
        const val REQUEST_CODE_BUSINESS_INFO = 2011
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 2012
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 2013
    }

    /**
     * A private monitor object, so no code outside this class can synchronize on the same lock.
     */
    private val lock: Any = Any()
    var isHomeSchude = false
    var listDetail: List<JSONObject> = listOf()
    var isBan = false
    var isHideCF = false
    var moduleModel: ModuleModel? = null
    var viewModel: ViewModel? = null
    var moduleId: String = ""
    var taskNum = 0
    var num = 0
    /**
     * Publicly readable, but only this class can change it.
     */
    var isDidShow = false
        private set
    private var isOver = false
    private var viewId: String = ""
    private var perigonViewId: String = ""
    /**
     * The form starts in LOOK_FORM mode until it is set. The setter is private, so only this
     * activity can change the mode while others only read it.
     */
    var formOperationType: FormOperationType = FormOperationType.LOOK_FORM
        private set
    /**
     * Starts as an empty JSONObject rather than null, so reads before any values arrive see an
     * empty form instead of failing.
     */
    var formValues = JSONObject()
    var viewModelParameters: MutableMap<String, Any?>? = null
    private var enterTitle: String = ""
    private var enterUrl: String = ""
    /**
     * Defaults to an empty map rather than null, so callers can read it without a null check.
     */
    private var enterSubmitParameters: Map<String, Any> = emptyMap()
    var enterMenuText: String = ""
    private var enterOperationId: String = ""
    /**
     * Defaults to an empty list rather than null, so filtering by these ids with nothing passed in
     * matches no ids.
     */
    private var enterFilterOperationIds: List<String> = listOf()
    /**
     * Null and an empty JSONObject are different states here, unlike formValues, which always
     * starts as an empty object.
     */
    private var enterSuperFormValues: JSONObject? = null
    private var enterDetailList: List<JSONObject>? = null
    /**
     * Nullable so that "no row given" stays distinct from row 0.
     */
    private var enterDetailEditRow: Int? = null
    private var myTaskWFTaskId: String = ""
    private var myTaskWFTaskType: Int = 0
    private var detailFieldModel: FieldModel? = null

    /**
     * Starts empty rather than null, so iterating before any operations are loaded simply does
     * nothing.
     */
    private var operationList: List<OperationModel> = listOf()
    /**
     * Starts empty rather than null, so iterating before any fields are loaded simply does
     * nothing.
     */
    private var fieldList: List<FormFieldViewModel> = listOf()
    private var myTaskWFAllowModify = false
    private var isUpdatedFormValues = false
    /**
     * The map reference never changes; only its entries do, so code holding this map always sees
     * the current contents.
     */
    private val fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()
    private var perigonItemList: List<PerigonItemModel> = listOf()
    var snJson: JSONObject? = null
    var isSNJiaoYan = false
    /**
     * A three-state flag: null is distinct from false, so a check must compare against true or
     * false explicitly rather than treat null as either.
     */
    var isTempSaveSubmit: Boolean? = null // 是否是暂存提交

    private var currentValidateIndex = 0
    private var ocrFilePath: File? = null
    private var ocrInitValues: JSONObject? = null
    private var selectListTextHiddenParameters: Map<String, Any>? = null
    private var selectListTextMatchCondition: JSONObject? = null

    /**
     * Like isTempSaveSubmit, null here is a third state separate from false, so a plain null check
     * is not the same as a false check.
     */
    private var isNeedTempSaveFormValues: Boolean? = null
    private var currentOperation //当前操作model
            : OperationModel? = null
    private var titleView //标题
            : CustomTitleView? = null
    var operationView //操作列表
            : OperationView? = null
    var currentEditField //当前编辑的个字段
            : FormFieldViewModel? = null
    /**
     * Receives the edited field and a string parameter. Null means no handler is set, so it must
     * be called with a safe call.
     */
    private var fieldCompleteEditingHandler //字段编辑完成
            : ((fieldModel: FormFieldViewModel, param: String) -> Unit)? = null
    //设置弹窗
    private var datePickerView //日期窗口
            : CustomDatePickerView? = null
    private var signatureView //签名窗口
            : CustomSignatureView? = null
    private var speechInputView //语音输入
            : SpeechBlendInputTextView? = null
    var perigonView
            : FormPerigonView? = null
    private var showBigPictureView //展示大图
            : ShowBigPictureView? = null
    var listAdapter: FormRecylerAdapter? = null
    private var listView //字段展示列表
            : RecyclerView? = null

    private var businessInfoSubmitParameters
            : Map<String, Any>? = null

    private var dayinBtn: TextView? = null
    private var dayinBtnF: RelativeLayout? = null

    private var eventService: EventBusService? = null
    /**
     * Null until a handler is set, so it must be invoked with a safe call.
     */
    private var eventHandler: ((EventBusMessage) -> Unit)? = null

    private var isDisableOperation = false
    private var isPassAssociateRequiredOfUnique = false

    /**
     * 重复更新
     */
    private var repeatUpdateUrl: String? = null
    private var repeatUpdateParameters: Map<String, Any>? = null

    // 标题栏按钮处理
    private val titleViewBackHandle: () -> Unit = { }
    private val titleViewQuickHandle: () -> Unit = { }
    private val titViewRightChaiFenHandle: () -> Unit = { }
    private val titleViewRightHandle: () -> Unit = { }

    /**
     * 点击字段(点击条目)
     */
    private val fieldItemClickHandle: (FormFieldViewModel) -> Unit = { fieldModel ->

    }
    private val fieldItemClickTitleHandler: (FormFieldViewModel) -> Unit = { }
    /**
     * 打开拆分界面
     */
    private val fieldSplitterOpenHandle: (FormFieldViewModel) -> Unit = { fieldModel ->

    }

    /**
     * 清除字段值处理
     */
    private val fieldClearHandle: (FormFieldViewModel) -> Unit = { fieldModel ->

    }

    //扫描
    private val fieldScanHandle: (FormFieldViewModel) -> Unit = { fieldModel ->

    }

    //拨打电话
    private val fieldCallHandle: (FormFieldViewModel) -> Unit = { fieldModel ->

    }

    /**
     * 显示大图处理
     */
    private val fieldShowBigPictureHandle: (src: String) -> Unit = { src ->

    }
    private val fieldFormulaCalculateHandle: (FormFieldViewModel) -> Unit = { }
    private val fieldFormulaCalculateOfUpdateDetailHandle: (FormFieldViewModel) -> Unit = { }

    private val fieldSelectLinkageHandle: (FormFieldViewModel) -> Unit = { }

    private val fieldFindOwnerBlock: (FormFieldViewModel) -> Unit = { fieldModel ->

    }
    private val fieldSelectLinkageHandle1: (FormFieldViewModel) -> Unit = { fieldModel ->

    }

    private val fieldSelectRangeLinkageHandle: (FormFieldViewModel) -> Unit = { fieldModel ->

    }

    /**
     * 字段解析
     */
    private val fieldDecode: (FormFieldViewModel, value: Any?) -> Unit =
            { fieldModel, value ->

            }

    private val fieldSelectCacheRangeLinkageHandle: (FormFieldViewModel) -> Unit =
            { fieldModel ->

            }

    private val fieldSelectListSetValueToRelevanceHandle:
            (fieldModel: FormFieldViewModel) -> Unit = { fieldModel ->

    }

    /**
     * 复制
     */
    private val copyTo: (fieldModel: FormFieldViewModel) -> Unit = { fieldModel ->

    }

    /**
     * 字段选择设置关联条件值到字段
     */
    private val fieldSelectListSetValueToLinkageConditionHandle: (fieldModel: FormFieldViewModel) -> Unit =
            { }

    private val fieldSelectListPullDetailHandle: (FormFieldViewModel) -> Unit =
            { fieldModel ->

            }
    private val refListHandle: (fieldModel: FormFieldViewModel) -> Unit =
            { fieldModel ->

            }

    private val fieldClearLinkageClearFieldsHandle: (fieldModel: FormFieldViewModel) -> Unit =
            { fieldModel ->

            }

    private val fieldCustomPriceHandle: (fieldMode: FormFieldViewModel) -> Unit =
            { fieldMode ->

            }

    /**
     * 选销售组织的价格政策
     */
    private val fieldSalesOrgPriceHandler: (fieldModel: FormFieldViewModel) -> Unit =
            { fieldModel ->

            }

    private val fieldShouldSetFieldValueHandle: (FormFieldViewModel) -> Unit = { }

    private val fieldIsNeedQueryBusinessInfoHandler: (FormFieldViewModel) -> Boolean =
            { fieldModel ->
                false
            }

    private val fieldRequiredConditionValidateHandler: (fieldModel: FormFieldViewModel) -> Unit =
            { }

    private val fieldStatisticsValueCondHandler: (fieldModel: FormFieldViewModel) -> Unit =
            { }
    private val fieldLinkagePullDetailHandler: (fieldModel: FormFieldViewModel) -> Unit =
            { }

    /**
     * 操作处理
     */
    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit =
            { operation ->

            }

    /**
     * 设置日期处理
     */

    private val datePickerViewSelectedDateHandle: (date: Date) -> Unit = { date ->

    }

    /**
     * 提交签名处理
     */
    private val signatureViewSubmitSignatureHandle: (url: String) -> Unit = { url ->

    }

    /**
     * 语音输入结束处理
     */
    private val speechInputViewEndEditingHandle: (speechText: String) -> Unit = { speechText ->

    }

    /**
     * 选择项处理
     */
    private val perigonViewSelectItemHandle: (perigonModule: PerigonItemModel) -> Unit =
            { perigonModule ->

            }


}
