/*
 * Builds the app's local screen and operation registries. initViewCustom fills Global.LOCVIEWSETS
 * with ViewModel definitions keyed by lowercased view id. It takes them first from the locViewSet
 * object of the initCustom.json asset, then from hard-coded list and form views, some with their
 * own row binders, row-click handlers and action-bar buttons. initOperationCustom fills
 * Global.ACTIONBARBTNS with record operations. Each callback gets the record JSON, the button and
 * the hosting Activity, then opens another screen through Intent extras, sends an xUtils HTTP
 * request or shows a dialog. initViewCustom reads the "camcard" button from Global.ACTIONBARBTNS,
 * so initOperationCustom must run first.
 */
package com.talvidor.crmv.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.RollCallActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.ActionBarBtnCallback;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import zhangphil.iosdialog.widget.ActionSheetDialog;
import zhangphil.iosdialog.widget.AlertDialog;

/**
 * Holds only static setup methods and one private share helper. It keeps no fields of its own.
 * Everything it builds is put into Global's registries, where activities and adapters look it up
 * later by key.
 */
public class InitCustom {

    /**
     * Asset views are put first and the hard-coded ones after. When both use the same lowercased
     * id, the hard-coded put is the one written last. A failure to open, read or parse the asset
     * is only logged, and the hard-coded views are still registered.
     */
    static public void initViewCustom() {
        // Try-with-resources closes the asset stream. An IOException from opening or reading skips
        // all asset views and continues with the hard-coded part below.
        try (InputStream is = x.app().getAssets().open("initCustom.json")) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer jsonStr = new StringBuffer();
            // The loop ends when readLine returns null at end of stream. Line breaks are dropped
            // while appending, which JSON parsing tolerates because whitespace between tokens is
            // optional.
            while (br != null) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                jsonStr.append(line);
            }

            try {
                JSONObject json = new JSONObject(jsonStr.toString());
                // getJSONObject throws when "locViewSet" is missing or is not an object. In that
                // case no asset view is registered, and the exception is only logged.
                JSONObject locViewSet = json.getJSONObject("locViewSet");
                JsonUtil.eachJSONObject(locViewSet, new JsonUtil.OnJSONObjectEachListener() {
                    @Override
                    public void onEach(Object obj) {
                        // Only object values become views. Any other value type under locViewSet
                        // is skipped without a message.
                        if (obj instanceof JSONObject) {
                            JSONObject json = (JSONObject) obj;
                            ViewModel view = (ViewModel) JsonUtil.fromJson(json, ViewModel.class);
                            // JsonUtil.fromJson maps the object onto ViewModel, and the key is the
                            // lowercased view id. Every lookup in LOCVIEWSETS therefore needs the
                            // lowercased id; for example "myTaskWfMlist" is stored as
                            // "mytaskwfmlist".
                            Global.LOCVIEWSETS.put(view.getViewId().toLowerCase(), view);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ViewModel viewset = new ViewModel();
        ViewModel viewset1 = new ViewModel();
        viewset1.setModule("myTaskWF");
        viewset1.setViewId("myTaskWfMlist");
        viewset1.setTitle("审核任务");
        Random random = new Random();
        random.nextInt();
        try {
            // org.json's parser accepts single-quoted strings and unquoted keys, so this literal
            // yields four field objects. Each gives a label and the record property to show; two
            // of them add a type.
            viewset1.setFieldset(new JSONArray("[{label:'单据名称',name:'processDefName'},{label:'申请人',name:'applyUserName'},{label:'创建时间',name:'createTime',type:'date'},{label:'描述',name:'description',type:'string'}]"));
        } catch (JSONException e) {
            // A parse error here is only logged. The view is then still registered, just without a
            // fieldset.
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewset1.getViewId().toLowerCase(), viewset1);

        //查看审核记录
        ViewModel viewset2 = new ViewModel();
        viewset2.setModule("comment");
        viewset2.setViewId("commentMlist");
        viewset2.setTitle("查看审核列表");
        try {
            viewset2.setFieldset(new JSONArray("[{label:'名称',name:'userName',type:'string'},{label:'审批结果',name:'auditResult'},{label:'创建时间',name:'auditTime',type:'date'},{label:'优先级',name:'priority',type:'string'},{label:'审批意见',name:'fullMessage'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewset2.getViewId().toLowerCase(), viewset2);

        //查看任务
        ViewModel viewset3 = new ViewModel();
        viewset3.setModule("myTaskWF");
        viewset3.setViewId("myTaskWFMView");
        viewset3.setTitle("查看任务");
        try {
            // Form fields name their widget kind through xtype. transformTimeStamp is written as
            // the string 'true' rather than a boolean literal, so it reaches readers of the
            // fieldset as text.
            viewset3.setFieldset(new JSONArray("[{label:'名称',name:'name',xtype:'textfield'},{label:'开始时间',name:'startTime',xtype:'timefield'},{label:'结束时间',name:'endTime',xtype:'timefield'},{label:'持续时间',name:'durationInMillis',xtype:'timefield',transformTimeStamp:'true'},{label:'所有者',name:'ownerName',xtype:'textfield'},{label:'办理人',name:'assigneeName',xtype:'textfield'},{label:'审批结果',name:'auditResult',xtype:'textfield'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewset3.getViewId().toLowerCase(), viewset3);

        //任务完成
        ViewModel viewset4 = new ViewModel();
        viewset4.setModule("myTaskWF");
        // This id is the module + "MComplete" name that the "complete" operation passes to
        // Global.createIntent. For module myTaskWF that operation therefore targets this form,
        // stored under "mytaskwfmcomplete".
        viewset4.setViewId("myTaskWFMComplete");
        viewset4.setTitle("审核");
        try {
            // The result select is required and carries linkage and fieldFilters flags. The
            // rollback-node select is marked initHidden, and the comment is a large text area.
            // These flags are only stored here; the form code that reads them interprets them.
            viewset4.setFieldset(new JSONArray("[{label:'审批结果',name:'audit_result_',xtype:'selectField',options:'conditionOptionsArray',required:'true',linkage:'true',fieldFilters:'fieldArray'},{label:'回退节点',name:'rollBackActivityId',xtype:'selectField',options:'conditionOptionsArray',initHidden:'true'},{label:'审批意见',name:'comment',xtype:'textBigAreaField'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewset4.getViewId().toLowerCase(), viewset4);


        //任务批量办理
        ViewModel viewset5 = new ViewModel();
        viewset5.setModule("myTaskWF");
        // Batch variant of the audit form. It has a required select named isPass and the comment
        // box, without the rollback select or linkage flags of the single form.
        viewset5.setViewId("myTaskWFMCompleteMany");
        viewset5.setTitle("审核");
        try {
            viewset5.setFieldset(new JSONArray("[{label:'审批结果',name:'isPass',xtype:'selectField',options:'conditionOptionsArray',required:'true'},{label:'审批意见',name:'comment',xtype:'textBigAreaField'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewset5.getViewId().toLowerCase(), viewset5);


        ViewModel viewModel6 = new ViewModel();
        // The three call lists below define no fieldset. Rows are described only by title, date
        // and name fields, with nameField given as the dotted path customer.name.
        viewModel6.setTitle("漏接电话");
        viewModel6.setViewId("callmissmlist");
        viewModel6.setTitleField("callingNumber");
        viewModel6.setDateField("dateCreated");
        viewModel6.setNameField("customer.name");
        viewModel6.setModule("callMiss");

        Global.LOCVIEWSETS.put(viewModel6.getViewId().toLowerCase(), viewModel6);

        ViewModel viewModel7 = new ViewModel();
        viewModel7.setTitle("已接电话");
        viewModel7.setViewId("callinmlist");
        viewModel7.setTitleField("callingNumber");
        viewModel7.setDateField("dateCreated");
        viewModel7.setNameField("customer.name");
        viewModel7.setModule("callIn");

        Global.LOCVIEWSETS.put(viewModel7.getViewId().toLowerCase(), viewModel7);

        ViewModel viewModel8 = new ViewModel();
        viewModel8.setTitle("已呼电话");
        viewModel8.setViewId("calloutmlist");
        // Outgoing calls take their title from calledNumber, whereas missed and received calls use
        // callingNumber.
        viewModel8.setTitleField("calledNumber");
        viewModel8.setDateField("dateCreated");
        viewModel8.setNameField("customer.name");
        viewModel8.setModule("callOut");

        Global.LOCVIEWSETS.put(viewModel8.getViewId().toLowerCase(), viewModel8);

        ViewModel viewModel9 = new ViewModel();
        // Install-task list: subject is the title, taskState the type label, installAddress the
        // address and allocateDate the date. Its tab set is repeated verbatim by the repair and
        // maintenance lists.
        viewModel9.setViewId("installTaskMList");
        viewModel9.setTitle("安装单");
        viewModel9.setTitleField("subject");
        viewModel9.setTypeField("taskState");
        viewModel9.setAddressField("installAddress");
        viewModel9.setDateField("allocateDate");
        viewModel9.setModule("installTask");
        // The add button has no callback and is flagged hidden. An "add" entry is still present in
        // buttons, so anything looking up that key finds this hidden one.
        ActionBarBtnModel addbtn = new ActionBarBtnModel("add", "", R.mipmap.addbtn, null);
        addbtn.setIsHidden(true);
        viewModel9.buttons.put("add", addbtn);
        try {
            // Each tab pairs its label with the searchValues object for its filter. The unquoted
            // value today parses as the string "today", while true parses as a boolean.
            viewModel9.setTabItems(new JSONArray("[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewModel9.getViewId().toLowerCase(), viewModel9);

        ViewModel viewModel10 = new ViewModel();
        // Photo list of an outsite record, opened by the "photo" operation. That operation passes
        // initSearchValues {"id": recordId} and submitValues {module: recordId}, which the
        // take-photo button below relies on.
        viewModel10.setViewId("outsiteRecordPhotoList");
        viewModel10.setTitle("照片");
        viewModel10.setTitleField("remark");
        viewModel10.setImageField("photo");
        // The take-photo callback acts only inside a ListActivity. From any other activity the
        // click does nothing.
        ActionBarBtnModel btn = new ActionBarBtnModel("add"
                , x.app()
                .getString(R.string.takephoto)
                , R.mipmap.list_operation_add_photo
                , new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, Activity activity) {
                if (activity instanceof ListActivity) {
                    ListActivity list = (ListActivity) activity;
                    try {
                        // Opens the Photo form of the list's module (module + "Photo", for example
                        // "outsiteRecordPhoto"). It forwards the list's submitValues unchanged as
                        // text, so the form submits the same parent values.
                        Intent i = Global.createIntent(btn.getModule(), btn.getModule() + "Photo", FormActivity.class, activity);
                        if (i != null) {
                            i.putExtra("submitValues", list.submitValues.toString());
                            // The submit URL comes from the first key of submitValues. The photo
                            // operation sets that object to {module: id}, so {"installTask": 42}
                            // yields the key "installTask". On an empty object keys().next()
                            // throws, and the catch below only logs it.
                            i.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(list.submitValues.keys().next()));
                            activity.startActivity(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btn.setShowAsAction(2);
        btn.setShowAways(true);
        viewModel10.buttons.put("add", btn);
        viewModel10.setModule("outsiteRecord");
        // Rows use the photolistitem layout. The binder below looks up title, date, type and
        // image-grid ids in it, so the layout must contain all four.
        viewModel10.setListItemRes(R.layout.photolistitem);
        viewModel10.setImageArrayField("photos");
        viewModel10.setDateField("dateCreated");
        // Binds one photo row. Type and date are hidden when their field is missing or renders
        // empty. The image grid gets one thumbnail per entry of the image array field, or is
        // hidden when that field is absent.
        viewModel10.setSetListItem(new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context context, View view, JSONObject value, ViewModel viewSet, ModuleModel moduleSet) {
                TextView title = (TextView) view.findViewById(R.id.listitem_title);
                TextView date = (TextView) view.findViewById(R.id.listitem_date);
                TextView type = (TextView) view.findViewById(R.id.listitem_type);
                GridLayout images = (GridLayout) view.findViewById(R.id.listitem_images);

                // The title is only touched when the field is present. When the record lacks it,
                // the title view keeps whatever text and visibility it already had.
                if (viewSet.getTitleField() != null && value.has(viewSet.getTitleField())) {
                    // ValueUtil.dataTransformToString formats the record value using the module
                    // field definition found under the given key. Here the key is the title field
                    // as written, while type and date below look theirs up lowercased.
                    String text = ValueUtil.dataTransformToString(value, moduleSet.getFields().get(viewSet.getTitleField()));
                    if (ValueUtil.isEmpty(text)) {
                        title.setVisibility(View.GONE);
                    } else {
                        title.setText(text);
                    }
                }
                // Type is hidden both when the field is not configured or missing from the record,
                // and when it renders to empty text.
                if (viewSet.getTypeField() != null && value.has(viewSet.getTypeField())) {
                    String text = ValueUtil.dataTransformToString(value, moduleSet.getFields().get(viewSet.getTypeField().toLowerCase()));
                    if (ValueUtil.isEmpty(text)) {
                        type.setVisibility(View.GONE);
                    } else {
                        type.setText(text);
                    }
                } else {
                    type.setVisibility(View.GONE);
                }
                // Date follows the same rule as type: hidden when unconfigured, missing or empty
                // after formatting.
                if (viewSet.getDateField() != null && value.has(viewSet.getDateField())) {
                    String text = ValueUtil.dataTransformToString(value, moduleSet.getFields().get(viewSet.getDateField().toLowerCase()));
                    if (ValueUtil.isEmpty(text)) {
                        date.setVisibility(View.GONE);
                    } else {
                        date.setText(text);
                    }
                } else {
                    date.setVisibility(View.GONE);
                }
                // The image array may arrive either as a JSON array or as a string holding JSON
                // array text. Both branches build identical thumbnails.
                if (viewSet.getImageArrayField() != null && value.has(viewSet.getImageArrayField())) {
                    try {
                        if(value.get(viewSet.getImageArrayField()) instanceof JSONArray){
                            JSONArray array = value.getJSONArray(viewSet.getImageArrayField());
                            //图片剪切，缓存
                            for (int i = 0; i < array.length(); i++) {
                                // Each thumbnail is a new 70dp square ImageView with 5px padding,
                                // appended to the grid in array order. Entries must be JSON
                                // objects, because ValueUtil.getWebPath receives
                                // array.getJSONObject(i).
                                ImageView image = new ImageView(context);
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Global.dip2px(context, 70), Global.dip2px(context, 70));
                                image.setLayoutParams(lp);
                                image.setPadding(5, 5, 5, 5);
                                String path = ValueUtil.getWebPath(array.getJSONObject(i));
                                // Glide loads the path as a bitmap and center-crops it to the
                                // square. The light holder image is shown while loading and when
                                // loading fails.
                                Glide.with(context).load(path).asBitmap().centerCrop().placeholder(R.mipmap.bga_pp_ic_holder_light).error(R.mipmap.bga_pp_ic_holder_light).into(image);
                                images.addView(image);
                            }
                        }else{
                            String str = value.getString(viewSet.getImageArrayField());
                            // The string is parsed as array text. If it is not valid JSON, the
                            // JSONException skips every thumbnail and is only logged.
                            JSONArray array = new JSONArray(str);
                            //图片剪切，缓存
                            for (int i = 0; i < array.length(); i++) {
                                ImageView image = new ImageView(context);
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Global.dip2px(context, 70), Global.dip2px(context, 70));
                                image.setLayoutParams(lp);
                                image.setPadding(5, 5, 5, 5);
                                String path = ValueUtil.getWebPath(array.getJSONObject(i));
                                Glide.with(context).load(path).asBitmap().centerCrop().placeholder(R.mipmap.bga_pp_ic_holder_light).error(R.mipmap.bga_pp_ic_holder_light).into(image);
                                images.addView(image);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without the image array field in the record, the whole grid is hidden.
                    images.setVisibility(View.GONE);
                }
            }
        });

        // Tapping a photo row opens the same module + "Photo" form read-only. The tapped record is
        // passed as data, along with the list's initSearchValues as text.
        viewModel10.setOnListItemClick(new ListActivity.OnListItemClick() {
            @Override
            public void onItemClick(View item, JSONObject record, ListActivity list) {
                try {
                    Intent i = Global.createIntent(list.getModule(), list.getModule() + "Photo", FormActivity.class, list);
                    if (i != null) {
                        i.putExtra("readOnly", true);
                        i.putExtra("data", record.toString());
                        i.putExtra("initSearchValues", list.getInitSearchValues().toString());
                        list.startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Global.LOCVIEWSETS.put(viewModel10.getViewId().toLowerCase(), viewModel10);

        ViewModel viewModel11 = new ViewModel();
        viewModel11.setViewId("outsiteRecordPhoto");
        viewModel11.setModule("outsiteRecord");
        // The photo form view carries only its module and a refresh flag of false. It needs no
        // fieldset here, so whatever builds the form supplies the fields.
        viewModel11.setIsRefresh(false);
        Global.LOCVIEWSETS.put(viewModel11.getViewId().toLowerCase(), viewModel11);

        ViewModel viewModel12 = new ViewModel();
        viewModel12.setViewId("outsiteRecordMView");
        viewModel12.setTitle("查看");
        viewModel12.setModule("outsiteRecord");
        try {
            // Read-only record view opened from outsiteRecordMList rows: a location field, the
            // remark text and a photo panel bound to photos.
            viewModel12.setFieldset(new JSONArray("[{xtype:'locationField',label:'当前位置',name:'location'},{xtype:'textfield',label:'备注',name:'remark'},{xtype:'photoPanel',name:'photos',label:'照片'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewModel12.getViewId().toLowerCase(), viewModel12);

        // Outsite record list. The type label combines objectType with actionKind, and photos
        // serves as the image field for the single row image.
        ViewModel viewModel13 = new ViewModel();
        viewModel13.setViewId("outsiteRecordMList");
        viewModel13.setTitle("照片");
        viewModel13.setTypeField("actionKind");
        viewModel13.setTitleField("remark");
        viewModel13.setImageField("photos");
        viewModel13.setModule("outsiteRecord");
        viewModel13.setDateField("dateCreated");
        viewModel13.setSetListItem(new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context context, View view, JSONObject json, ViewModel mViewModel, ModuleModel mModuleModel) {
                TextView title = (TextView) view.findViewById(R.id.listitem_title);
                TextView type = (TextView) view.findViewById(R.id.listitem_type);
                TextView date = (TextView) view.findViewById(R.id.listitem_date);
                ImageView image = (ImageView) view.findViewById(R.id.listitem_image);
                try {
                    // The record is stored as the row view's tag, so other handlers holding the
                    // view can read it back.
                    view.setTag(json);

                    JSONArray fields = mViewModel.getFieldset();
                    // The title comes from the first fieldset entry's name when the fieldset has
                    // at least one entry, else from titleField; otherwise the title is hidden. An
                    // empty title is INVISIBLE rather than GONE, so it still takes its space in
                    // the row.
                    if (fields != null && fields.length() > 0) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(fields.getJSONObject(0).getString("name").toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            title.setVisibility(View.INVISIBLE);
                        } else {
                            title.setText(text);
                        }
                    } else if (mViewModel.getTitleField() != null) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getTitleField().toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            title.setVisibility(View.INVISIBLE);
                        } else {
                            title.setText(text);
                        }
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // The date uses the second fieldset entry, so a one-entry fieldset still falls
                    // back to dateField. An empty date is GONE.
                    if (fields != null && fields.length() > 1) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(fields.getJSONObject(1).getString("name").toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            date.setVisibility(View.GONE);
                        } else {
                            date.setText(text);
                        }
                    } else if (mViewModel.getDateField() != null) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getDateField().toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            date.setVisibility(View.GONE);
                        } else {
                            date.setText(text);
                        }
                    } else {
                        date.setVisibility(View.GONE);
                    }

                    if (mViewModel.getTypeField() != null) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getTypeField().toLowerCase()));
                        // The shown type is objectType's text, a " - " separator, then the type
                        // field's text. For values A and B it reads "A - B". The objectType
                        // definition is looked up under "objecttype".
                        text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get("objectType".toLowerCase())) + " - " + text;
                        if (ValueUtil.isEmpty(text)) {
                            type.setVisibility(View.GONE);
                        } else {
                            type.setText(text);
                        }
                        try {
                            // The background follows the raw integer in the type field: 1, 2 and 3
                            // pick the matching drawable, and any other number, such as 7, picks
                            // listitem_type_bg_5. A value that cannot be read as an int is only
                            // logged and leaves the background as it was.
                            int state = json.getInt(mViewModel.getTypeField());
                            switch (state) {
                                case 1:
                                    type.setBackgroundResource(R.drawable.listitem_type_bg_1);
                                    break;
                                case 2:
                                    type.setBackgroundResource(R.drawable.listitem_type_bg_2);
                                    break;
                                case 3:
                                    type.setBackgroundResource(R.drawable.listitem_type_bg_3);
                                    break;
                                default:
                                    type.setBackgroundResource(R.drawable.listitem_type_bg_5);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        type.setVisibility(View.GONE);
                    }
                    //图片处理
                    if (mViewModel.getImageField() == null) {
                        image.setVisibility(View.GONE);
                    } else {
                        // ValueUtil.getWebPath builds the image address from the record's image
                        // field. Glide loads it without cropping, with the holder image for both
                        // loading and failure.
                        String path = ValueUtil.getWebPath(json, mViewModel.getImageField());
                        Glide.with(context).load(path).asBitmap().placeholder(R.mipmap.bga_pp_ic_holder_light).error(R.mipmap.bga_pp_ic_holder_light).into(image);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Tapping a row opens the fixed outsiteRecordMView form read-only for the list's module.
        // The record and the list's initSearchValues are passed along.
        viewModel13.setOnListItemClick(new ListActivity.OnListItemClick() {
            @Override
            public void onItemClick(View item, JSONObject record, ListActivity list) {
                try {
                    String key = "outsiteRecordMView";
                    Intent i = Global.createIntent(list.getModule(), key, FormActivity.class, list);
                    if (i != null) {
                        i.putExtra("readOnly", true);
                        i.putExtra("data", record.toString());
                        i.putExtra("initSearchValues", list.getInitSearchValues().toString());
                        list.startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Global.LOCVIEWSETS.put(viewModel13.getViewId().toLowerCase(), viewModel13);

        ViewModel viewModel14 = new ViewModel();
        viewModel14.setModule("bulletin");
        viewModel14.setViewId("bulletinMList");
        viewModel14.setTitle("公告");
        viewModel14.setTitleField("subject");
        viewModel14.setTypeField("kind");
        viewModel14.setDateField("dateCreated");
        // Same hidden "add" button pattern as the install-task list. A new instance is created per
        // view rather than sharing one.
        ActionBarBtnModel addbtn1 = new ActionBarBtnModel("add", "", R.mipmap.addbtn, null);
        addbtn1.setIsHidden(true);
        viewModel14.buttons.put("add", addbtn1);
        Global.LOCVIEWSETS.put(viewModel14.getViewId().toLowerCase(), viewModel14);

        ViewModel viewModel15 = new ViewModel();
        viewModel15.setModule("repairTask");
        // Repair and maintenance lists reuse the install list's tab filters and hidden add button,
        // and each adds its own scan button.
        viewModel15.setViewId("repairtaskmlist");
        viewModel15.setTitleField("subject");
        viewModel15.setTypeField("taskState");
        ActionBarBtnModel addbtn2 = new ActionBarBtnModel("add", "", R.mipmap.addbtn, null);
        addbtn2.setIsHidden(true);
        viewModel15.buttons.put("add", addbtn2);
        try {
            viewModel15.setTabItems(new JSONArray("[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Scan buttons on the repair, maintenance and device lists each start the ZXing
        // CaptureActivity with request code 1. The scan result returns to the hosting activity's
        // onActivityResult under that code.
        ActionBarBtnModel btn1 = new ActionBarBtnModel("scan", x.app().getString(R.string.scan), R.mipmap.list_operation_scan, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, ActionBarBtnModel btn, Activity activity) {

                Intent intent = new Intent(activity, CaptureActivity.class);
                activity.startActivityForResult(intent, 1);

            }
        });
        btn1.setShowAways(true);
        btn1.setShowAsAction(2);
        viewModel15.buttons.put("scan", btn1);
        Global.LOCVIEWSETS.put(viewModel15.getViewId().toLowerCase(), viewModel15);

        ViewModel viewModel16 = new ViewModel();
        viewModel16.setModule("maintainTask");
        viewModel16.setViewId("maintaintaskmlist");
        viewModel16.setTitleField("customer.name");
        viewModel16.setTypeField("taskState");
        ActionBarBtnModel addbtn3 = new ActionBarBtnModel("add", "", R.mipmap.addbtn, null);
        addbtn3.setIsHidden(true);
        viewModel16.buttons.put("add", addbtn3);
        try {
            viewModel16.setTabItems(new JSONArray("[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActionBarBtnModel btn2 = new ActionBarBtnModel("scan", x.app().getString(R.string.scan), R.mipmap.list_operation_scan, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, ActionBarBtnModel btn, Activity activity) {
                Intent intent = new Intent(activity, CaptureActivity.class);
                activity.startActivityForResult(intent, 1);
            }
        });
        btn2.setShowAways(true);
        btn2.setShowAsAction(2);
        viewModel16.buttons.put("scan", btn2);
        Global.LOCVIEWSETS.put(viewModel16.getViewId().toLowerCase(), viewModel16);

        ViewModel viewModel17 = new ViewModel();
        viewModel17.setModule("deviceArchive");
        viewModel17.setViewId("devicearchivemlist");
        // Device archive rows use deviceNo as the type label and deviceBrand as the title. Its
        // tabs filter by dnj and expireComing instead of the task tabs.
        viewModel17.setTypeField("deviceNo");
        viewModel17.setTitleField("deviceBrand");

        try {
            viewModel17.setTabItems(new JSONArray("[{text:'全部',searchValues:{myAll:true}},{text:'待年检',searchValues:{dnj:true}},{text:'已到期',searchValues:{expireComing:true}}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActionBarBtnModel btn3 = new ActionBarBtnModel("scan", x.app().getString(R.string.scan), R.mipmap.list_operation_scan, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, ActionBarBtnModel btn, Activity activity) {
                Intent intent = new Intent(activity, CaptureActivity.class);
                activity.startActivityForResult(intent, 1);
            }
        });
        btn3.setShowAways(true);
        btn3.setShowAsAction(2);
        viewModel17.buttons.put("scan", btn3);
        Global.LOCVIEWSETS.put(viewModel17.getViewId().toLowerCase(), viewModel17);

        ViewModel viewModel18 = new ViewModel();
        // Category picker list for the knowledge base. It uses its own row layout with an expand
        // button and a binder that reads the title straight from the record.
        viewModel18.setTitle("服务知识库分类选取");
        viewModel18.setModule("knowledgeKind");
        viewModel18.setViewId("knowledgekindselectlist");
        viewModel18.setTitleField("text");
        viewModel18.setTypeField("kindType");
        viewModel18.setDateField("lastUpdated");
        viewModel18.setListItemRes(R.layout.listitem_knowledgekind);
        viewModel18.setSetListItem(new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context context, View view, JSONObject json, ViewModel mViewModel, ModuleModel mModuleModel) {
                TextView title = (TextView) view.findViewById(R.id.listitem_title);
                TextView type = (TextView) view.findViewById(R.id.listitem_type);
                TextView date = (TextView) view.findViewById(R.id.listitem_date);
                ImageView image = (ImageView) view.findViewById(R.id.listitem_image);
                ImageButton expanded = (ImageButton) view.findViewById(R.id.listitem_expanded);
                // The record is kept as the row tag and, below, also as the expand button's tag,
                // so click handlers on either view can get it back.
                view.setTag(json);

                if (mViewModel.getTitleField() != null) {
                    try {
                        // getString throws when the title field is missing; that is only logged
                        // and the title view is left unchanged. An empty title becomes INVISIBLE.
                        String text = json.getString(mViewModel.getTitleField());
                        if (ValueUtil.isEmpty(text)) {
                            title.setVisibility(View.INVISIBLE);
                        } else {
                            title.setText(text);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    title.setVisibility(View.GONE);
                }
                if (mViewModel.getTypeField() != null) {
                    String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getTypeField().toLowerCase()));
                    if (ValueUtil.isEmpty(text)) {
                        type.setVisibility(View.GONE);
                    } else {
                        type.setText(text);
                    }
                } else {
                    type.setVisibility(View.GONE);
                }
                if (mViewModel.getDateField() != null) {
                    String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getDateField().toLowerCase()));
                    if (ValueUtil.isEmpty(text)) {
                        date.setVisibility(View.GONE);
                    } else {
                        date.setText(text);
                    }
                } else {
                    date.setVisibility(View.GONE);
                }

                if (mViewModel.getImageField() == null) {
                    image.setVisibility(View.GONE);
                } else {
                    // Images load through xUtils' image binder instead of Glide, and only when the
                    // computed path is non-empty. Otherwise the view is left with whatever image
                    // it held.
                    String path = ValueUtil.getWebPath(json, mViewModel.getImageField());
                    if (!ValueUtil.isEmpty(path)) {
                        x.image().bind(image, path);
                    }
                }
                // The expand button shows only when "leaf" is present and false. For example
                // {"leaf": false} shows it, while {"leaf": true} or a record without leaf hides
                // it.
                if (json.has("leaf")) {
                    try {
                        boolean isLeaf = json.getBoolean("leaf");
                        expanded.setTag(json);
                        if (!isLeaf) {
                            expanded.setVisibility(View.VISIBLE);
                        } else {
                            expanded.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    expanded.setVisibility(View.GONE);
                }
            }
        });

        Global.LOCVIEWSETS.put(viewModel18.getViewId().toLowerCase(), viewModel18);

        ViewModel viewModel19 = new ViewModel();
        viewModel19.setTitle("客户点评");
        viewModel19.setModule("customerAppraise");
        viewModel19.setViewId("customerAppraiseMList");
        viewModel19.setTitleField("content");
        viewModel19.setTypeField("kind");
        viewModel19.setDateField("lastUpdated");
        ActionBarBtnModel addbtn4 = new ActionBarBtnModel("add", "", R.mipmap.addbtn, null);
        addbtn4.setIsHidden(true);
        viewModel19.buttons.put("add", addbtn4);
        Global.LOCVIEWSETS.put(viewModel19.getViewId().toLowerCase(), viewModel19);

        ViewModel viewModel20 = new ViewModel();
        viewModel20.setTitle("客户管理");
        viewModel20.setModule("customer");
        viewModel20.setViewId("customerMList");
        // Takes the "camcard" button registered by initOperationCustom, so that method must have
        // run before this one. The button is attached to the customer list under the same key.
        ActionBarBtnModel addbtn5 = Global.ACTIONBARBTNS.get("camcard");
        addbtn5.setShowAsAction(2);
        viewModel20.buttons.put("camcard", addbtn5);
        Global.LOCVIEWSETS.put(viewModel20.getViewId().toLowerCase(), viewModel20);

        ViewModel viewModel21 = new ViewModel();
        viewModel21.setTitle("客户转移");
        viewModel21.setModule("customer");
        viewModel21.setViewId("customerMTransfer");
        // The transfer form is assembled with put calls instead of a literal. item1 is a required
        // owner picker from the EmployeeMlist view of module employee, and item2 is a multi-select
        // named transferModules. The "transfer" operation opens this view for customer records.
        try {
            JSONArray fieldset_transfer = new JSONArray();
            JSONObject item1 = new JSONObject();
            item1.put("label", "员工");
            item1.put("name", "owner.name");
            item1.put("xtype", "selectListField");
            item1.put("required", true);
            item1.put("viewId", "EmployeeMlist");
            item1.put("moduleId", "employee");
            fieldset_transfer.put(item1);

            JSONObject item2 = new JSONObject();
            item2.put("label", "转移附加对象");
            item2.put("name", "transferModules");
            item2.put("xtype", "multiselectfield");
            fieldset_transfer.put(item2);

            viewModel21.setFieldset(fieldset_transfer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.LOCVIEWSETS.put(viewModel21.getViewId().toLowerCase(), viewModel21);

        ViewModel viewModel22 = new ViewModel();
        viewModel22.setTitle("联系人管理");
        viewModel22.setModule("contact");
        viewModel22.setViewId("contactMList");
        // The contact list attaches the "camcard" entry from Global.ACTIONBARBTNS, as the customer
        // list does. The camcard callback chooses its request code from btn.getModule(): 3 for
        // customer, 4 for contact.
        ActionBarBtnModel addbtn6 = Global.ACTIONBARBTNS.get("camcard");
        addbtn6.setShowAsAction(2);
        viewModel22.buttons.put("camcard", addbtn6);
        Global.LOCVIEWSETS.put(viewModel22.getViewId().toLowerCase(), viewModel22);

        ViewModel viewModel23 = new ViewModel();
        viewModel23.setTitle("团队成员选取");
        viewModel23.setModule("remaintainTeamMember");
        // Team-member picker opened by the "transfer" operation for records that have a
        // remaintainTeam. Title, type and photo come from dotted paths into member and team.
        viewModel23.setViewId("remaintainTeamMemberSelectList");
        viewModel23.setTitleField("member.name");
        viewModel23.setTypeField("team.name");
        viewModel23.setImageField("member.photo");
        ActionBarBtnModel addbtn7 = new ActionBarBtnModel("add", "", R.mipmap.addbtn, null);
        addbtn7.setIsHidden(true);
        viewModel23.buttons.put("add", addbtn7);
        Global.LOCVIEWSETS.put(viewModel23.getViewId().toLowerCase(), viewModel23);
    }

    /**
     * Each callback receives the record JSON, the button and the hosting Activity. The button's
     * getModule supplies the module name used to build view ids and URLs. Operations that build an
     * Intent through Global.createIntent do nothing when it returns null. The others post to the
     * server and then finish or refresh the activity.
     */
    static public void initOperationCustom() {
        ActionBarBtnModel btn = new ActionBarBtnModel("delete", x.app().getString(R.string.delete), R.mipmap.form_operation_delete, new ActionBarBtnCallback() {
            @Override
            public void callback(final JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Deletion asks for confirmation first. The cancel button does nothing besides
                // closing the dialog.
                new AlertDialog(activity).builder()
                        .setMsg(activity.getString(R.string.delete_pop_content))
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String submitUrl;
                                // Customers delete through the fixed customer/delete endpoint
                                // under Global.BASEURL. Every other module gets its URL from
                                // UrlUtil.getDeleteSubmitUrl.
                                if (!btn.getModule().equals("customer")) {
                                    submitUrl = UrlUtil.getDeleteSubmitUrl(btn.getModule());
                                } else {
                                    submitUrl = Global.BASEURL + "customer/delete";
                                }
                                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                try {
                                    // ids is sent as one-element array text, so record id 15 gives
                                    // "[15]". If reading id throws, that is only logged and the
                                    // request is still posted without ids or moduleId.
                                    rp.addQueryStringParameter("ids", "[" + data.getString("id") + "]");
                                    rp.addQueryStringParameter("moduleId", Global.transformModule(btn.getModule()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                    @Override
                                    public void onSuccess(JSONObject json, int resultCode, String result) {
                                        // A successful delete closes the current screen. The
                                        // error, cancel and finish callbacks do nothing extra
                                        // here.
                                        activity.finish();
                                    }

                                    @Override
                                    public void onError(int resultCode, String result) {
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {

                                    }

                                    @Override
                                    public void onFinished() {
                                    }
                                }, 0));
                            }
                        })
                        .show();
            }
        });
        Global.ACTIONBARBTNS.put("delete", btn);

        ActionBarBtnModel btn1 = new ActionBarBtnModel("update", x.app().getString(R.string.edit), R.mipmap.form_operation_update, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Opens the module's edit form, whose view id is module + "MEdit". isEdit is set
                // and the whole record is passed as data.
                Intent i = Global.createIntent(btn.getModule(), btn.getModule() + "MEdit", FormActivity.class, activity);
                if (i != null) {
                    i.putExtra("isEdit", true);
                    i.putExtra("data", data.toString());
                    activity.startActivity(i);
                }
            }
        });
        Global.ACTIONBARBTNS.put("update", btn1);

        ActionBarBtnModel btn2 = new ActionBarBtnModel("sign", x.app().getString(R.string.signon), R.mipmap.form_operation_sign, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Sign-in opens the outsiteRecordSignOn form of module outsiteRecord. submitValues
                // holds the record id under the current module name, for example {"customer": 42},
                // and the submit URL comes from UrlUtil for that module.
                String key = "outsiteRecordSignOn";
                Intent i = Global.createIntent("outsiteRecord", key, FormActivity.class, activity);
                if (i != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        // getLong throws when the record has no numeric id. The catch only logs it
                        // and the form is not opened.
                        obj.put(btn.getModule(), data.getLong("id"));
                        i.putExtra("submitValues", obj.toString());
                        i.putExtra("submiturl", UrlUtil.getSignOnSubmitUrl(btn.getModule()));
                        activity.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Global.ACTIONBARBTNS.put("sign", btn2);

        ActionBarBtnModel btn3 = new ActionBarBtnModel("signout", x.app().getString(R.string.signout), R.mipmap.form_operation_signout, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Sign-out follows the sign-in pattern, using the outsiteRecordSignOut form and
                // UrlUtil.getSignOutSubmitUrl.
                String key = "outsiteRecordSignOut";
                Intent i = Global.createIntent("outsiteRecord", key, FormActivity.class, activity);

                if (i != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put(btn.getModule(), data.getLong("id"));
                        i.putExtra("submitValues", obj.toString());
                        i.putExtra("submiturl", UrlUtil.getSignOutSubmitUrl(btn.getModule()));
                        activity.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Global.ACTIONBARBTNS.put("signout", btn3);

        // depart reuses the sign-out label and icon but opens the outsiteRecordDepart form with
        // the depart submit URL.
        ActionBarBtnModel btn4 = new ActionBarBtnModel("depart", x.app().getString(R.string.signout), R.mipmap.form_operation_signout, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                String key = "outsiteRecordDepart";
                Intent i = Global.createIntent("outsiteRecord", key, FormActivity.class, activity);
                if (i != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put(btn.getModule(), data.getLong("id"));
                        i.putExtra("submitValues", obj.toString());
                        i.putExtra("submiturl", UrlUtil.getDepartSubmitUrl(btn.getModule()));
                        activity.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Global.ACTIONBARBTNS.put("depart", btn4);

        // reach reuses the sign-in label and icon, with its own form outsiteRecordReach and the
        // reach submit URL.
        ActionBarBtnModel btn5 = new ActionBarBtnModel("reach", x.app().getString(R.string.signon), R.mipmap.form_operation_sign, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                String key = "outsiteRecordReach";
                Intent i = Global.createIntent("outsiteRecord", key, FormActivity.class, activity);
                if (i != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put(btn.getModule(), data.getLong("id"));
                        i.putExtra("submitValues", obj.toString());
                        i.putExtra("submiturl", UrlUtil.getReachSubmitUrl(btn.getModule()));
                        activity.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Global.ACTIONBARBTNS.put("reach", btn5);

        ActionBarBtnModel btn6 = new ActionBarBtnModel("photo", x.app().getString(R.string.takephoto), R.mipmap.form_operation_photo, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Opens the outsiteRecordPhotoList list for this record. initSearchValues filters
                // by {"id": recordId}, and store names module + "Photo". submitValues {module:
                // recordId} is where that list's take-photo button reads its first key. The full
                // record also travels as operationwithdata.
                String key = "outsiteRecordPhotoList";
                Intent i = Global.createIntent("outsiteRecord", key, ListActivity.class, activity);
                if (i != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", data.getLong("id"));
                        i.putExtra("initSearchValues", obj.toString());
                        i.putExtra("store", btn.getModule() + "Photo");

                        JSONObject obj1 = new JSONObject();
                        obj1.put(btn.getModule(), data.getLong("id"));
                        i.putExtra("submitValues", obj1.toString());
                        i.putExtra("operationwithdata", data.toString());
                        i.putExtra("isPhoto", true);

                        activity.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btn6.setShowAways(true);
        // The same button object is put under both "photolist" and "photo", so either key resolves
        // to this callback.
        Global.ACTIONBARBTNS.put("photolist", btn6);
        Global.ACTIONBARBTNS.put("photo", btn6);

        ActionBarBtnModel btn7 = new ActionBarBtnModel("transfer", x.app().getString(R.string.transfer), R.mipmap.form_operation_transfer, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Branch order matters. A deptCustomer record is judged only by its states. Any
                // other record with a remaintainTeam goes to the team picker before the customer
                // check. Customers open the transfer form, and everything else picks an employee.
                if (btn.getModule().equals("deptCustomer")) {
                    try {
                        int customerState = data.getInt("customerState");
                        // deptAllocateState defaults to the text "null" when absent. When present,
                        // its value becomes text and, unless ValueUtil.isEmpty reports it empty,
                        // is parsed as an integer. Otherwise deptstate stays -1.
                        String deptAllocateState = "null";
                        if (data.has("deptAllocateState")) {
                            deptAllocateState = String.valueOf(data.get("deptAllocateState"));
                        }
                        int deptstate = -1;
                        if (!ValueUtil.isEmpty(deptAllocateState)) {
                            deptstate = Integer.parseInt(String.valueOf(deptAllocateState));
                        }
                        // A dept customer transfers only with customerState 1 or 4 and deptstate
                        // 3. For example, state 4 with deptAllocateState 3 opens the dept picker,
                        // while state 2 shows the refusal message. Any exception here, including a
                        // failed parse, is caught and logged.
                        if ((customerState == 1 || customerState == 4) && deptstate == 3) {
                            Intent i = Global.createIntent("dept", "deptMList", SelectListActivity.class, activity);
                            if (i != null) {
                                // Request code 21 lets the activity's result handler tell this
                                // dept pick apart from the pickers started here with codes 7, 8,
                                // 9, 19 and 20.
                                activity.startActivityForResult(i, 21);
                            }
                        } else {
                            Global.showMessage("不符合转移条件,无法转移");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (data.has("remaintainTeam")) {
                    String key = "remaintainTeamMemberSelectList";
                    Intent i = Global.createIntent("remaintainTeamMember", key, SelectListActivity.class, activity);
                    if (i != null) {
                        try {
                            JSONObject initSearchValues = new JSONObject();
                            // The team picker is pre-filtered to the record's team through
                            // initSearchValues {"team": teamId}. Its result returns with request
                            // code 9.
                            initSearchValues.put("team", data.getJSONObject("remaintainTeam").getString("id"));
                            i.putExtra("initSearchValues", initSearchValues.toString());
                            activity.startActivityForResult(i, 9);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (btn.getModule().equals("customer")) {
                    // Customers open the customerMTransfer form from initViewCustom directly,
                    // without Global.createIntent. Only {"id": ...} is passed as data, with the
                    // fixed customer/transfer submit URL. A record without id opens the form with
                    // no data extra.
                    Intent intent = new Intent(activity, FormActivity.class);
                    intent.putExtra("module", "customer");
                    intent.putExtra("viewId", "customerMTransfer");
                    intent.putExtra("readOnly", false);
                    intent.putExtra("customer_transfer", true);
                    if (data.has("id")) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("id", data.get("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("data", object.toString());
                    }
                    String submitUrl = Global.BASEURL + "customer/transfer";
                    intent.putExtra("submiturl", submitUrl);
                    activity.startActivity(intent);
                } else {
                    // Other modules pick an employee from employeeSelectList, returning with
                    // request code 7.
                    String key = "employeeSelectList";
                    Intent i = Global.createIntent("employee", key, SelectListActivity.class, activity);
                    if (i != null) {
                        activity.startActivityForResult(i, 7);
                    }
                }

            }
        });
        Global.ACTIONBARBTNS.put("transfer", btn7);

        ActionBarBtnModel btn8 = new ActionBarBtnModel("allocate", x.app().getString(R.string.allocate), R.mipmap.form_operation_allocate, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Allocate opens the employee picker for any record without checking its contents,
                // returning with request code 8.
                String key = "employeeSelectList";
                Intent i = Global.createIntent("employee", key, SelectListActivity.class, activity);
                if (i != null) {
                    activity.startActivityForResult(i, 8);
                }
            }
        });
        Global.ACTIONBARBTNS.put("allocate", btn8);

        ActionBarBtnModel btn9 = new ActionBarBtnModel("complete", x.app().getString(R.string.complete), R.mipmap.form_operation_complete, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Opens module + "MComplete" with the record and the complete submit URL. For
                // module myTaskWF that is the audit form registered in initViewCustom.
                Intent i = Global.createIntent(btn.getModule(), btn.getModule() + "MComplete", FormActivity.class, activity);
                if (i != null) {
                    i.putExtra("data", data.toString());
                    i.putExtra("submiturl", UrlUtil.getCompleteSubmitUrl(btn.getModule()));
                    activity.startActivity(i);
                }
            }
        });
        btn9.setShowAways(true);
        Global.ACTIONBARBTNS.put("complete", btn9);

        ActionBarBtnModel btn10 = new ActionBarBtnModel("follow", x.app().getString(R.string.follow), R.mipmap.form_operation_follow, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Follow-ups belong to a separate module named module + "Follow" and open on its
                // FollowMAdd view. The data nests the whole record under the module name, for
                // example {"customer": {...}}, and isadd marks a new entry.
                Intent i = Global.createIntent(btn.getModule() + "Follow", btn.getModule() + "FollowMAdd", FormActivity.class, activity);
                if (i != null) {
                    JSONObject initData = new JSONObject();
                    try {
                        initData.put(btn.getModule(), data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("isadd", true);
                    i.putExtra("data", initData.toString());
                    activity.startActivity(i);
                }
            }
        });
        Global.ACTIONBARBTNS.put("follow", btn10);

        ActionBarBtnModel btn11 = new ActionBarBtnModel("receivetask", x.app().getString(R.string.getorder), R.mipmap.form_operation_receive_task, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // The progress dialog is shown before the request is built. The isShowing checks
                // in onError and onFinished keep it from being dismissed a second time once
                // closed.
                final ProgressDialog progressDialog = Global.showProgress(activity);
                // Accepting sends the record id and the module id, converted by
                // ModuleUtil.transformModule, to the module's receive URL. On success a message is
                // shown and the screen closes.
                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getReceiveSubmitUrl(btn.getModule()));
                try {
                    rp.addQueryStringParameter("id", data.getString("id"));
                    rp.addQueryStringParameter("moduleId", ModuleUtil.transformModule(btn.getModule()));

                    x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {

                        @Override
                        public void onSuccess(JSONObject json, int resultCode, String result) {
                            Global.showMessage("接单成功");
                            activity.finish();
                        }

                        @Override
                        public void onError(int resultCode, String result) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }, 0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Global.ACTIONBARBTNS.put("receivetask", btn11);

        ActionBarBtnModel btn12 = new ActionBarBtnModel("refusetask", x.app().getString(R.string.refuse), R.mipmap.form_operation_refuse_task, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                final ProgressDialog progressDialog = Global.showProgress(activity);
                // Refusal mirrors the receive operation, with the refuse URL and its own success
                // message.
                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getRefuseSubmitUrl(btn.getModule()));
                try {
                    rp.addQueryStringParameter("id", data.getString("id"));
                    rp.addQueryStringParameter("moduleId", ModuleUtil.transformModule(btn.getModule()));

                    x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {

                        @Override
                        public void onSuccess(JSONObject json, int resultCode, String result) {
                            Global.showMessage("拒单成功");
                            activity.finish();
                        }

                        @Override
                        public void onError(int resultCode, String result) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        Global.ACTIONBARBTNS.put("refusetask", btn12);

        ActionBarBtnModel btn13 = new ActionBarBtnModel("camcard", x.app().getString(R.string.camcard), R.mipmap.list_operation_scan, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // The request code depends on the module: 3 for customer, 4 for contact and 0 for
                // anything else. The activity receiving the recognition result can then tell which
                // list started it.
                int requestCode = 0;
                String module = btn.getModule();
                if ("customer".equals(module)) {
                    requestCode = 3;
                } else if ("contact".equals(module)) {
                    requestCode = 4;
                }
                OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
                // Recognition runs only when the card app is installed and supports the OpenApi
                // interface. Otherwise a dialog offers to download it.
                if (openApi.isCamCardInstalled(activity) && openApi.isExistAppSupportOpenApi(activity)) {
                    OpenApiParams params = new OpenApiParams() {
                        {
                            setRecognizeLanguage("");
                            // The parameters ask the library to return the cropped card image with
                            // the result.
                            setReturnCropImage(true);
                        }
                    };
                    openApi.recognizeCardByCapture(activity, requestCode, params);
                } else {
                    new AlertDialog(activity).builder()
                            .setMsg(activity.getString(R.string.nocamcard))
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // On confirm, the installer is downloaded from the library's
                                    // link to a fixed apk path under Global.ROOTDIRETORY. When the
                                    // file arrives, it is opened with ACTION_VIEW and the MIME
                                    // type from AppUtil. Download errors and cancellation are
                                    // ignored.
                                    CommonRequestParams rp = new CommonRequestParams(OpenApi.instance(Global.CAMCARDAPIKEY).getDownloadLink());
                                    rp.setSaveFilePath(Global.ROOTDIRETORY + "/crmv/DOWNLOADS/camcard.apk");
                                    x.http().get(rp, new Callback.CommonCallback<File>() {
                                        @Override
                                        public void onSuccess(File file) {
                                            Intent i = new Intent();
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setAction(android.content.Intent.ACTION_VIEW);
                                            i.setDataAndType(Uri.fromFile(file), com.talvidor.crmv.util.AppUtil.getMIMEType(file));
                                            activity.startActivity(i);
                                        }

                                        @Override
                                        public void onError(Throwable ex, boolean isOnCallback) {
                                        }

                                        @Override
                                        public void onCancelled(Callback.CancelledException cex) {
                                        }

                                        @Override
                                        public void onFinished() {
                                        }
                                    });
                                }
                            })
                            .show();
                }
            }
        });
        // This is the button initViewCustom later fetches and attaches to the customer and contact
        // lists.
        btn13.setShowAways(true);
        Global.ACTIONBARBTNS.put("camcard", btn13);

        ActionBarBtnModel btn14 = new ActionBarBtnModel("revisit", x.app().getString(R.string.revisit), R.mipmap.form_operation_revisit, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Revisits are always added in the customerRevisit module on its MAdd view. The
                // record is nested under the current module's name.
                String key = "customerRevisitMAdd";
                Intent i = Global.createIntent("customerRevisit", key, FormActivity.class, activity);
                if (i != null) {
                    JSONObject initData = new JSONObject();
                    try {
                        initData.put(btn.getModule(), data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("data", initData.toString());
                    activity.startActivity(i);
                }
            }
        });
        Global.ACTIONBARBTNS.put("revisit", btn14);

        ActionBarBtnModel btn15 = new ActionBarBtnModel("feedback", x.app().getString(R.string.feedback), R.mipmap.form_operation_feedback, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Feedback opens module + "FeedBack" on its FeedBackMAdd view, with the record
                // nested under the module name.
                Intent i = Global.createIntent(btn.getModule() + "FeedBack", btn.getModule() + "FeedBackMAdd", FormActivity.class, activity);
                if (i != null) {
                    JSONObject initData = new JSONObject();
                    try {
                        initData.put(btn.getModule(), data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("data", initData.toString());
                    activity.startActivity(i);
                }
            }
        });
        Global.ACTIONBARBTNS.put("feedback", btn15);

        ActionBarBtnModel btn16 = new ActionBarBtnModel("call", x.app().getString(R.string.rollcall), R.mipmap.form_operation_call, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Roll call always opens RollCallActivity on courseDetailTrainee's MEdit view. It
                // passes the record nested under the current module's name.
                Intent i = Global.createIntent("courseDetailTrainee", "courseDetailTraineeMEdit", RollCallActivity.class, activity);
                if (i != null) {
                    JSONObject initData = new JSONObject();
                    try {
                        initData.put(btn.getModule(), data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("data", initData.toString());
                    activity.startActivity(i);
                }
            }
        });
        Global.ACTIONBARBTNS.put("call", btn16);

        ActionBarBtnModel btn17 = new ActionBarBtnModel("financeincome", x.app().getString(R.string.income), R.mipmap.form_operation_financeincome, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // Income entries open module + "Income" on its IncomeMAdd view, with the record
                // nested under the module name.
                Intent i = Global.createIntent(btn.getModule() + "Income", btn.getModule() + "IncomeMAdd", FormActivity.class, activity);
                if (i != null) {
                    JSONObject initData = new JSONObject();
                    try {
                        initData.put(btn.getModule(), data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("data", initData.toString());
                    activity.startActivity(i);
                }
            }
        });
        Global.ACTIONBARBTNS.put("financeincome", btn17);

        ActionBarBtnModel btn18 = new ActionBarBtnModel("apply", x.app().getString(R.string.apply), R.mipmap.form_operation_apply, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {

                // Applying for a pool customer. The module, customer state, department state and
                // the menu decide whether to verify first, ask for confirmation or apply directly.
                String module = btn.getModule();

                try {
                    // customerState and id must be integers in the record. A missing or
                    // non-numeric value throws JSONException, and the whole operation is only
                    // logged.
                    int customerState = data.getInt("customerState");
                    String deptAllocateState = "null";
                    if (data.has("deptAllocateState")) {
                        deptAllocateState = String.valueOf(data.get("deptAllocateState"));
                    }

                    int customers = data.getInt("id");
                    int deptstate = -1;

                    if (!ValueUtil.isEmpty(deptAllocateState)) {
                        deptstate = Integer.parseInt(String.valueOf(deptAllocateState));
                    }
                    // isHasDeptCustomer becomes true when any entry of Global.MenuData_work has
                    // moduleId "dept_customer". It selects the department-aware rules. Every menu
                    // entry must carry a moduleId, or getString throws.
                    boolean isHasDeptCustomer = false;
                    JSONArray menuData = Global.MenuData_work;
                    for (int i = 0; i < menuData.length(); i++) {
                        String moduleId = menuData.getJSONObject(i).getString("moduleId");
                        if (moduleId.equals("dept_customer")) {
                            isHasDeptCustomer = true;
                        }
                    }

                    Log.e("审核的条件", customerState + ";;;" + deptstate);
                    // The verify endpoint is asked before applying whether the customer was
                    // recovered recently. The apply itself goes to publicCustomer/apply.
                    final String VerifyUrl = Global.BASEURL + "publicCustomer/validateAllocateOrApplyLimit";
                    final String submitUrl = Global.BASEURL + "publicCustomer/apply";

                    if (isHasDeptCustomer) {
                        // Under department rules, applying needs customerState 1 or 4 and a
                        // department state that is absent (the text "null"), 1 or 3. For example,
                        // state 1 with deptAllocateState 3 passes, while state 2 or deptstate 2
                        // gets the refusal message.
                        if ((customerState == 1 || customerState == 4) && (deptAllocateState.equals("null") || deptstate == 1 || deptstate == 3)) {
                            // Only deptCustomer records are verified first. Other modules passing
                            // the check apply directly.
                            if (module.equals("deptCustomer")) {
                                CommonRequestParams rp = new CommonRequestParams(VerifyUrl);
                                // The verify call sends the current employee as ownerId and the
                                // customer id as one-element array text, for example "[42]".
                                rp.addBodyParameter("ownerId", "" + Global.EMPLOYEE_ID);
                                rp.addBodyParameter("customers", "[" + customers + "]");
                                x.http().get(rp, new Callback.CommonCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            // The verify reply must contain data and recoverDays.
                                            // If either is missing, the JSONException is only
                                            // logged and no apply follows. Non-empty data means a
                                            // warning is shown first.
                                            JSONObject object = new JSONObject(result);
                                            String data = object.getString("data");
                                            int recoverDay = object.getInt("recoverDays");
                                            if (!ValueUtil.isEmpty(data)) {
                                                // The warning puts data before the recoverDays count
                                                // and asks whether to continue. Only the confirm
                                                // button sends the apply.
                                                String str = data + "距离上次回收时间不超过" + recoverDay + "天，确认继续申请吗？";
                                                new AlertDialog(activity).builder()
                                                        .setTitle("确认申请？")
                                                        .setMsg(str)
                                                        .setPositiveButton("确认", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);

                                                                // The apply sends the customer id array text and the
                                                                // transformed module id. On success it shows a
                                                                // message and refreshes the host when it is a
                                                                // FormActivity.
                                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                                rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                    @Override
                                                                    public void onSuccess(JSONObject json, int resultCode, String result) {
                                                                        Global.showMessage("申请成功");
                                                                        if (activity instanceof FormActivity)
                                                                            ((FormActivity) activity).refresh();
                                                                    }

                                                                    @Override
                                                                    public void onError(int resultCode, String result) {
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(Callback.CancelledException cex) {

                                                                    }

                                                                    @Override
                                                                    public void onFinished() {
                                                                    }
                                                                }, 0));
                                                            }
                                                        })
                                                        .setNegativeButton("取消", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                            }
                                                        })
                                                        .show();

                                            } else {
                                                // Empty data in the verify reply means no warning is
                                                // needed, so the apply is sent straight away.
                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);

                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                rp.addBodyParameter("moduleId", Global.transformModule(module));

                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                    @Override
                                                    public void onSuccess(JSONObject json, int resultCode, String result) {
                                                        Global.showMessage("申请成功");

                                                        if (activity instanceof FormActivity)
                                                            ((FormActivity) activity).refresh();
                                                    }

                                                    @Override
                                                    public void onError(int resultCode, String result) {
                                                    }

                                                    @Override
                                                    public void onCancelled(Callback.CancelledException cex) {

                                                    }

                                                    @Override
                                                    public void onFinished() {
                                                    }
                                                }, 0));

                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {
                                        // Only a failed verify call shows the failure message. The
                                        // apply requests themselves show nothing on error here.
                                        Global.showMessage("申请失败");
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {

                                    }

                                    @Override
                                    public void onFinished() {

                                    }
                                });
                            } else {
                                // Modules other than deptCustomer under department rules skip
                                // verification and apply directly.
                                CommonRequestParams rp = new CommonRequestParams(submitUrl);

                                rp.addBodyParameter("customers", "[" + customers + "]");
                                rp.addBodyParameter("moduleId", Global.transformModule(module));

                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                    @Override
                                    public void onSuccess(JSONObject json, int resultCode, String result) {
                                        Global.showMessage("申请成功");

                                        if (activity instanceof FormActivity)
                                            ((FormActivity) activity).refresh();
                                    }

                                    @Override
                                    public void onError(int resultCode, String result) {

                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {
                                    }

                                    @Override
                                    public void onFinished() {
                                    }
                                }, 0));
                            }
                        } else {
                            Global.showMessage("不符合申请条件");
                        }
                    } else {
                        // Without departments only customerState counts. Values 1 or 4 go through
                        // the same verify, warn and apply sequence as the dept customer branch.
                        if (customerState == 1 || customerState == 4) {
                            CommonRequestParams rp = new CommonRequestParams(VerifyUrl);
                            rp.addBodyParameter("ownerId", "" + Global.EMPLOYEE_ID);
                            rp.addBodyParameter("customers", "[" + customers + "]");
                            x.http().get(rp, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {

                                    try {
                                        JSONObject object = new JSONObject(result);
                                        String data = object.getString("data");
                                        int recoverDay = object.getInt("recoverDays");
                                        if (!ValueUtil.isEmpty(data)) {
                                            String str = data + "距离上次回收时间不超过" + recoverDay + "天，确认继续申请吗？";
                                            new AlertDialog(activity).builder()
                                                    .setTitle("确认申请？")
                                                    .setMsg(str)
                                                    .setPositiveButton("确认", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {


                                                            CommonRequestParams rp = new CommonRequestParams(submitUrl);

                                                            rp.addBodyParameter("customers", "[" + customers + "]");
                                                            rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                @Override
                                                                public void onSuccess(JSONObject json, int resultCode, String result) {
                                                                    Global.showMessage("申请成功");
                                                                    if (activity instanceof FormActivity)
                                                                        ((FormActivity) activity).refresh();
                                                                }

                                                                @Override
                                                                public void onError(int resultCode, String result) {
                                                                }

                                                                @Override
                                                                public void onCancelled(Callback.CancelledException cex) {

                                                                }

                                                                @Override
                                                                public void onFinished() {
                                                                }
                                                            }, 0));


                                                        }
                                                    })
                                                    .setNegativeButton("取消", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                        }
                                                    })
                                                    .show();

                                        } else {
                                            CommonRequestParams rp = new CommonRequestParams(submitUrl);

                                            rp.addBodyParameter("customers", "[" + customers + "]");
                                            rp.addBodyParameter("moduleId", Global.transformModule(module));

                                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                @Override
                                                public void onSuccess(JSONObject json, int resultCode, String result) {
                                                    Global.showMessage("申请成功");

                                                    if (activity instanceof FormActivity)
                                                        ((FormActivity) activity).refresh();
                                                }

                                                @Override
                                                public void onError(int resultCode, String result) {
                                                }

                                                @Override
                                                public void onCancelled(Callback.CancelledException cex) {

                                                }

                                                @Override
                                                public void onFinished() {
                                                }
                                            }, 0));

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    Global.showMessage("申请失败");
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        } else {
                            Global.showMessage("不符合申请条件");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        Global.ACTIONBARBTNS.put("apply", btn18);

        ActionBarBtnModel btn19 = new ActionBarBtnModel("applyaudit", x.app().getString(R.string.applyaudit), R.mipmap.form_operation_applyaudit, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {


                // Auditing an application. Each accepted path ends in an action sheet: the first
                // item sends isPass "1", the second isPass "2". Both send the customer id array
                // text and module id to publicCustomer/applyAudit and refresh a FormActivity host
                // on success.
                final String module = btn.getModule();
                Log.e("module", module);
                Log.e("data", data.toString());

                try {
                    int customerState = data.getInt("customerState");

                    String deptAllocateState = "null";
                    if (data.has("deptAllocateState")) {
                        deptAllocateState = String.valueOf(data.get("deptAllocateState"));
                    }
                    final int customers = data.getInt("id");


                    int deptstate = -1;

                    if (!ValueUtil.isEmpty(deptAllocateState)) {
                        deptstate = Integer.parseInt(String.valueOf(deptAllocateState));
                    }

                    Log.e("申请审核的条件", customerState + ";;;" + deptstate);
                    JSONArray menuData = Global.MenuData_work;
                    boolean isHasDeptCustomer = false;
                    for (int i = 0; i < menuData.length(); i++) {
                        JSONObject jsonObject = menuData.getJSONObject(i);
                        String moduleId = jsonObject.getString("moduleId");
                        if (moduleId.equals("dept_customer")) {
                            isHasDeptCustomer = true;
                        }
                    }
                    final String VerifyUrl = Global.BASEURL + "publicCustomer/validateAllocateOrApplyLimit";
                    final String submitUrl = Global.BASEURL + "publicCustomer/applyAudit";
                    // Under department rules the module decides. deptCustomer needs customerState
                    // 2 and deptstate 3 and may be verified. publicCustomer needs customerState 2
                    // or deptstate 2 and goes straight to the action sheet. Any other module gets
                    // no action and no message.
                    if (isHasDeptCustomer) {
                        if (module.equals("deptCustomer")) {
                            if (customerState == 2 && deptstate == 3) {
                                CommonRequestParams rp = new CommonRequestParams(VerifyUrl);
                                // Verification runs only when the record has an owner object with
                                // an id. The owner's id, not the current employee's, is sent as
                                // ownerId in array text such as "[7]".
                                if (data.has("owner")) {
                                    JSONObject owner = data.getJSONObject("owner");
                                    if (owner.has("id")) {
                                        int id = owner.getInt("id");
                                        rp.addBodyParameter("ownerId", "[" + id + "]");
                                        rp.addBodyParameter("customers", "[" + customers + "]");
                                        x.http().get(rp, new Callback.CommonCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {

                                                try {
                                                    JSONObject object = new JSONObject(result);
                                                    String data = object.getString("data");
                                                    int recoverDay = object.getInt("recoverDays");
                                                    // Non-empty data in the verify reply shows a warning
                                                    // with recoverDays first, and the action sheet
                                                    // appears only after confirm. Empty data shows the
                                                    // action sheet at once.
                                                    if (!ValueUtil.isEmpty(data)) {

                                                        String str = data + "距离上次回收时间不超过" + recoverDay + "天，确认继续审核申请吗？";
                                                        new AlertDialog(activity).builder()
                                                                .setTitle("确认审核申请？")
                                                                .setMsg(str)
                                                                .setPositiveButton("确认", new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // Action sheet after the warning was confirmed. "1"
                                                                        // or "2" is sent depending on the chosen item,
                                                                        // through CommonHttpCallback.
                                                                        new ActionSheetDialog(activity).builder()
                                                                                .setTitle("是否通过")
                                                                                .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                                    @Override
                                                                                    public void onClick(int which) {
                                                                                        CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                                        rp.addBodyParameter("customers", "[" + customers + "]");
                                                                                        rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                                        // isPass carries the chosen item: "1" for the first
                                                                                        // entry, "2" for the second.
                                                                                        rp.addBodyParameter("isPass", "1");

                                                                                        x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                                            @Override
                                                                                            public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                                                Global.showMessage("审核申请成功");

                                                                                                if (activity instanceof FormActivity)
                                                                                                    ((FormActivity) activity).refresh();
                                                                                            }

                                                                                            @Override
                                                                                            public void onError(int resultCode, String result) {
                                                                                            }

                                                                                            @Override
                                                                                            public void onCancelled(Callback.CancelledException cex) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onFinished() {
                                                                                            }
                                                                                        }, 0));
                                                                                    }
                                                                                }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                            @Override
                                                                            public void onClick(int which) {
                                                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                                                rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                                rp.addBodyParameter("isPass", "2");

                                                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                                    @Override
                                                                                    public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                                        Global.showMessage("审核申请成功");

                                                                                        if (activity instanceof FormActivity)
                                                                                            ((FormActivity) activity).refresh();
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(int resultCode, String result) {
                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(Callback.CancelledException cex) {

                                                                                    }

                                                                                    @Override
                                                                                    public void onFinished() {
                                                                                    }
                                                                                }, 0));
                                                                            }
                                                                        }).show();
                                                                    }
                                                                })
                                                                .setNegativeButton("取消", new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                    }
                                                                })
                                                                .show();

                                                    } else {
                                                        new ActionSheetDialog(activity).builder()
                                                                .setTitle("是否通过")
                                                                .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                    @Override
                                                                    public void onClick(int which) {
                                                                        CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                        rp.addBodyParameter("customers", "[" + customers + "]");
                                                                        rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                        rp.addBodyParameter("isPass", "1");

                                                                        // These two requests take a plain xUtils string
                                                                        // callback rather than CommonHttpCallback. The
                                                                        // success message and refresh follow whatever the
                                                                        // library passes to onSuccess.
                                                                        x.http().get(rp, new Callback.CommonCallback<String>() {
                                                                            @Override
                                                                            public void onSuccess(String result) {
                                                                                Global.showMessage("审核申请成功");
                                                                                if (activity instanceof FormActivity)
                                                                                    ((FormActivity) activity).refresh();
                                                                            }

                                                                            @Override
                                                                            public void onError(Throwable ex, boolean isOnCallback) {

                                                                            }

                                                                            @Override
                                                                            public void onCancelled(Callback.CancelledException cex) {

                                                                            }

                                                                            @Override
                                                                            public void onFinished() {

                                                                            }
                                                                        });


                                                                    }
                                                                }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                            @Override
                                                            public void onClick(int which) {
                                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                                rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                rp.addBodyParameter("isPass", "2");

                                                                x.http().get(rp, new Callback.CommonCallback<String>() {
                                                                    @Override
                                                                    public void onSuccess(String result) {
                                                                        Global.showMessage("审核申请成功");
                                                                        if (activity instanceof FormActivity)
                                                                            ((FormActivity) activity).refresh();
                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable ex, boolean isOnCallback) {

                                                                    }

                                                                    @Override
                                                                    public void onCancelled(Callback.CancelledException cex) {

                                                                    }

                                                                    @Override
                                                                    public void onFinished() {

                                                                    }
                                                                });

                                                            }
                                                        }).show();
                                                    }


                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }

                                            @Override
                                            public void onError(Throwable ex, boolean isOnCallback) {

                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {

                                            }

                                            @Override
                                            public void onFinished() {

                                            }
                                        });
                                    } else {
                                        // The owner object exists but has no id, so the action
                                        // sheet is shown without verification.
                                        new ActionSheetDialog(activity).builder()
                                                .setTitle("是否通过")
                                                .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                    @Override
                                                    public void onClick(int which) {
                                                        CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                        rp.addBodyParameter("customers", "[" + customers + "]");
                                                        rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                        rp.addBodyParameter("isPass", "1");

                                                        x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                            @Override
                                                            public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                Global.showMessage("审核申请成功");

                                                                if (activity instanceof FormActivity)
                                                                    ((FormActivity) activity).refresh();
                                                            }

                                                            @Override
                                                            public void onError(int resultCode, String result) {
                                                            }

                                                            @Override
                                                            public void onCancelled(Callback.CancelledException cex) {

                                                            }

                                                            @Override
                                                            public void onFinished() {
                                                            }
                                                        }, 0));
                                                    }
                                                }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                rp.addBodyParameter("isPass", "2");

                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                    @Override
                                                    public void onSuccess(JSONObject json, int resultCode, String result) {

                                                        Global.showMessage("审核申请成功");

                                                        if (activity instanceof FormActivity)
                                                            ((FormActivity) activity).refresh();
                                                    }

                                                    @Override
                                                    public void onError(int resultCode, String result) {
                                                    }

                                                    @Override
                                                    public void onCancelled(Callback.CancelledException cex) {

                                                    }

                                                    @Override
                                                    public void onFinished() {
                                                    }
                                                }, 0));
                                            }
                                        }).show();
                                    }
                                } else {
                                    // The record has no owner object, so the action sheet is shown
                                    // without verification.
                                    new ActionSheetDialog(activity).builder()
                                            .setTitle("是否通过")
                                            .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                    rp.addBodyParameter("customers", "[" + customers + "]");
                                                    rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                    rp.addBodyParameter("isPass", "1");

                                                    x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject json, int resultCode, String result) {

                                                            Global.showMessage("审核申请成功");

                                                            if (activity instanceof FormActivity)
                                                                ((FormActivity) activity).refresh();
                                                        }

                                                        @Override
                                                        public void onError(int resultCode, String result) {
                                                        }

                                                        @Override
                                                        public void onCancelled(Callback.CancelledException cex) {

                                                        }

                                                        @Override
                                                        public void onFinished() {
                                                        }
                                                    }, 0));
                                                }
                                            }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                            rp.addBodyParameter("customers", "[" + customers + "]");
                                            rp.addBodyParameter("moduleId", Global.transformModule(module));
                                            rp.addBodyParameter("isPass", "2");

                                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                @Override
                                                public void onSuccess(JSONObject json, int resultCode, String result) {

                                                    Global.showMessage("审核申请成功");

                                                    if (activity instanceof FormActivity)
                                                        ((FormActivity) activity).refresh();
                                                }

                                                @Override
                                                public void onError(int resultCode, String result) {
                                                }

                                                @Override
                                                public void onCancelled(Callback.CancelledException cex) {

                                                }

                                                @Override
                                                public void onFinished() {
                                                }
                                            }, 0));
                                        }
                                    }).show();
                                }
                            } else {
                                Global.showMessage("不符合审核申请条件");
                            }
                        } else if (module.equals("publicCustomer")) {
                            // Public customers pass with customerState 2 or deptstate 2. For
                            // example, state 1 with deptAllocateState 2 still reaches the action
                            // sheet. No verification happens here.
                            if (customerState == 2 || deptstate == 2) {
                                new ActionSheetDialog(activity).builder()
                                        .setTitle("是否通过")
                                        .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                rp.addBodyParameter("isPass", "1");

                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                    @Override
                                                    public void onSuccess(JSONObject json, int resultCode, String result) {

                                                        Global.showMessage("审核申请成功");

                                                        if (activity instanceof FormActivity)
                                                            ((FormActivity) activity).refresh();
                                                    }

                                                    @Override
                                                    public void onError(int resultCode, String result) {
                                                    }

                                                    @Override
                                                    public void onCancelled(Callback.CancelledException cex) {

                                                    }

                                                    @Override
                                                    public void onFinished() {
                                                    }
                                                }, 0));
                                            }
                                        }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                        rp.addBodyParameter("customers", "[" + customers + "]");
                                        rp.addBodyParameter("moduleId", Global.transformModule(module));
                                        rp.addBodyParameter("isPass", "2");

                                        x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                            @Override
                                            public void onSuccess(JSONObject json, int resultCode, String result) {

                                                Global.showMessage("审核申请成功");

                                                if (activity instanceof FormActivity)
                                                    ((FormActivity) activity).refresh();
                                            }

                                            @Override
                                            public void onError(int resultCode, String result) {
                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {

                                            }

                                            @Override
                                            public void onFinished() {
                                            }
                                        }, 0));
                                    }
                                }).show();
                            } else {
                                Global.showMessage("不符合审核申请条件");
                            }
                        }
                    } else {
                        // Without departments, customerState 2 alone allows the audit. It uses the
                        // same owner-based verification and action sheet as the dept customer
                        // branch.
                        if (customerState == 2) {
                            CommonRequestParams rp = new CommonRequestParams(VerifyUrl);
                            if (data.has("owner")) {
                                JSONObject owner = data.getJSONObject("owner");
                                if (owner.has("id")) {
                                    int id = owner.getInt("id");
                                    rp.addBodyParameter("ownerId", "[" + id + "]");
                                    rp.addBodyParameter("customers", "[" + customers + "]");
                                    x.http().get(rp, new Callback.CommonCallback<String>() {
                                        @Override
                                        public void onSuccess(String result) {

                                            try {
                                                JSONObject object = new JSONObject(result);
                                                String data = object.getString("data");
                                                int recoverDay = object.getInt("recoverDays");
                                                if (!ValueUtil.isEmpty(data)) {

                                                    String str = data + "距离上次回收时间不超过" + recoverDay + "天，确认继续审核申请吗？";
                                                    new AlertDialog(activity).builder()
                                                            .setTitle("确认审核申请？")
                                                            .setMsg(str)
                                                            .setPositiveButton("确认", new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                    // As in the department branch, the action sheet
                                                                    // follows only a confirmed warning.
                                                                    new ActionSheetDialog(activity).builder()
                                                                            .setTitle("是否通过")
                                                                            .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                                @Override
                                                                                public void onClick(int which) {
                                                                                    CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                                    rp.addBodyParameter("customers", "[" + customers + "]");
                                                                                    rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                                    rp.addBodyParameter("isPass", "1");

                                                                                    x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                                        @Override
                                                                                        public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                                            Global.showMessage("审核申请成功");

                                                                                            if (activity instanceof FormActivity)
                                                                                                ((FormActivity) activity).refresh();
                                                                                        }

                                                                                        @Override
                                                                                        public void onError(int resultCode, String result) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onCancelled(Callback.CancelledException cex) {

                                                                                        }

                                                                                        @Override
                                                                                        public void onFinished() {
                                                                                        }
                                                                                    }, 0));
                                                                                }
                                                                            }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                        @Override
                                                                        public void onClick(int which) {
                                                                            CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                            rp.addBodyParameter("customers", "[" + customers + "]");
                                                                            rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                            rp.addBodyParameter("isPass", "2");

                                                                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                                @Override
                                                                                public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                                    Global.showMessage("审核申请成功");

                                                                                    if (activity instanceof FormActivity)
                                                                                        ((FormActivity) activity).refresh();
                                                                                }

                                                                                @Override
                                                                                public void onError(int resultCode, String result) {
                                                                                }

                                                                                @Override
                                                                                public void onCancelled(Callback.CancelledException cex) {

                                                                                }

                                                                                @Override
                                                                                public void onFinished() {
                                                                                }
                                                                            }, 0));
                                                                        }
                                                                    }).show();
                                                                }
                                                            })
                                                            .setNegativeButton("取消", new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                }
                                                            })
                                                            .show();

                                                } else {
                                                    new ActionSheetDialog(activity).builder()
                                                            .setTitle("是否通过")
                                                            .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                @Override
                                                                public void onClick(int which) {
                                                                    CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                                    rp.addBodyParameter("customers", "[" + customers + "]");
                                                                    rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                                    rp.addBodyParameter("isPass", "1");

                                                                    x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                        @Override
                                                                        public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                            Global.showMessage("审核申请成功");

                                                                            if (activity instanceof FormActivity)
                                                                                ((FormActivity) activity).refresh();
                                                                        }

                                                                        @Override
                                                                        public void onError(int resultCode, String result) {
                                                                        }

                                                                        @Override
                                                                        public void onCancelled(Callback.CancelledException cex) {

                                                                        }

                                                                        @Override
                                                                        public void onFinished() {
                                                                        }
                                                                    }, 0));
                                                                }
                                                            }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                        @Override
                                                        public void onClick(int which) {
                                                            CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                            rp.addBodyParameter("customers", "[" + customers + "]");
                                                            rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                            rp.addBodyParameter("isPass", "2");

                                                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                                @Override
                                                                public void onSuccess(JSONObject json, int resultCode, String result) {

                                                                    Global.showMessage("审核申请成功");

                                                                    if (activity instanceof FormActivity)
                                                                        ((FormActivity) activity).refresh();
                                                                }

                                                                @Override
                                                                public void onError(int resultCode, String result) {
                                                                }

                                                                @Override
                                                                public void onCancelled(Callback.CancelledException cex) {

                                                                }

                                                                @Override
                                                                public void onFinished() {
                                                                }
                                                            }, 0));
                                                        }
                                                    }).show();
                                                }


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }

                                        @Override
                                        public void onError(Throwable ex, boolean isOnCallback) {

                                        }

                                        @Override
                                        public void onCancelled(Callback.CancelledException cex) {

                                        }

                                        @Override
                                        public void onFinished() {

                                        }
                                    });
                                } else {
                                    // The owner has no id, so the audit goes straight to the
                                    // action sheet.
                                    new ActionSheetDialog(activity).builder()
                                            .setTitle("是否通过")
                                            .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                    rp.addBodyParameter("customers", "[" + customers + "]");
                                                    rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                    rp.addBodyParameter("isPass", "1");

                                                    x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject json, int resultCode, String result) {

                                                            Global.showMessage("审核申请成功");

                                                            if (activity instanceof FormActivity)
                                                                ((FormActivity) activity).refresh();
                                                        }

                                                        @Override
                                                        public void onError(int resultCode, String result) {
                                                        }

                                                        @Override
                                                        public void onCancelled(Callback.CancelledException cex) {

                                                        }

                                                        @Override
                                                        public void onFinished() {
                                                        }
                                                    }, 0));
                                                }
                                            }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                            rp.addBodyParameter("customers", "[" + customers + "]");
                                            rp.addBodyParameter("moduleId", Global.transformModule(module));
                                            rp.addBodyParameter("isPass", "2");

                                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                @Override
                                                public void onSuccess(JSONObject json, int resultCode, String result) {

                                                    Global.showMessage("审核申请成功");

                                                    if (activity instanceof FormActivity)
                                                        ((FormActivity) activity).refresh();
                                                }

                                                @Override
                                                public void onError(int resultCode, String result) {
                                                }

                                                @Override
                                                public void onCancelled(Callback.CancelledException cex) {

                                                }

                                                @Override
                                                public void onFinished() {
                                                }
                                            }, 0));
                                        }
                                    }).show();
                                }
                            } else {
                                // No owner object, so the audit goes straight to the action sheet.
                                new ActionSheetDialog(activity).builder()
                                        .setTitle("是否通过")
                                        .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                                rp.addBodyParameter("customers", "[" + customers + "]");
                                                rp.addBodyParameter("moduleId", Global.transformModule(module));
                                                rp.addBodyParameter("isPass", "1");

                                                x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                                    @Override
                                                    public void onSuccess(JSONObject json, int resultCode, String result) {

                                                        Global.showMessage("审核申请成功");

                                                        if (activity instanceof FormActivity)
                                                            ((FormActivity) activity).refresh();
                                                    }

                                                    @Override
                                                    public void onError(int resultCode, String result) {
                                                    }

                                                    @Override
                                                    public void onCancelled(Callback.CancelledException cex) {

                                                    }

                                                    @Override
                                                    public void onFinished() {
                                                    }
                                                }, 0));
                                            }
                                        }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                        rp.addBodyParameter("customers", "[" + customers + "]");
                                        rp.addBodyParameter("moduleId", Global.transformModule(module));
                                        rp.addBodyParameter("isPass", "2");

                                        x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                            @Override
                                            public void onSuccess(JSONObject json, int resultCode, String result) {

                                                Global.showMessage("审核申请成功");

                                                if (activity instanceof FormActivity)
                                                    ((FormActivity) activity).refresh();
                                            }

                                            @Override
                                            public void onError(int resultCode, String result) {
                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {

                                            }

                                            @Override
                                            public void onFinished() {
                                            }
                                        }, 0));
                                    }
                                }).show();
                            }
                        } else {
                            Global.showMessage("不符合审核申请条件");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        Global.ACTIONBARBTNS.put("applyaudit", btn19);

        ActionBarBtnModel btn20 = new ActionBarBtnModel("allocation", x.app().getString(R.string.allocation), R.mipmap.form_operation_allocation, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {

                final String module = btn.getModule();
                Log.e("module", module);
                Log.e("data", data.toString());

                try {
                    int customerState = data.getInt("customerState");
                    String deptAllocateState = "null";
                    if (data.has("deptAllocateState")) {
                        deptAllocateState = String.valueOf(data.get("deptAllocateState"));
                    }

                    int deptstate = -1;

                    if (!ValueUtil.isEmpty(deptAllocateState)) {
                        deptstate = Integer.parseInt(String.valueOf(deptAllocateState));
                    }

                    Log.e("分配的条件", customerState + ";;;" + deptstate);
                    JSONArray menuData = Global.MenuData_work;
                    boolean isHasDeptCustomer = false;
                    for (int i = 0; i < menuData.length(); i++) {
                        JSONObject jsonObject = menuData.getJSONObject(i);
                        String moduleId = jsonObject.getString("moduleId");
                        if (moduleId.equals("dept_customer")) {
                            isHasDeptCustomer = true;
                        }
                    }
                    // Allocation only opens a picker; the picked result returns to the activity
                    // under the request code. Dept customers with state 1 or 4 and deptstate 3
                    // pick an employee with code 19.
                    if (isHasDeptCustomer) {
                        if (module.equals("deptCustomer")) {
                            if ((customerState == 1 || customerState == 4) && deptstate == 3) {
                                Intent i = Global.createIntent("employee", "employeeMList", SelectListActivity.class, activity);
                                if (i != null) {
                                    activity.startActivityForResult(i, 19);
                                }
                            } else {
                                Global.showMessage("不符合分配条件");
                            }
                        } else if (module.equals("publicCustomer")) {
                            // Public customers under department rules pick a department instead,
                            // with code 20. This is allowed for state 1 or 4 when the department
                            // state is 1 or absent. Other modules in this branch do nothing.
                            if ((customerState == 1 || customerState == 4) && (deptstate == 1 || deptAllocateState.equals("null"))) {
                                Intent i = Global.createIntent("dept", "deptMList", SelectListActivity.class, activity);
                                if (i != null) {
                                    activity.startActivityForResult(i, 20);
                                }
                            } else {
                                Global.showMessage("不符合分配条件");
                            }
                        }
                    } else {
                        // Without departments, state 1 or 4 is enough to pick an employee with
                        // code 19.
                        if (customerState == 1 || customerState == 4) {
                            Intent i = Global.createIntent("employee", "employeeMList", SelectListActivity.class, activity);
                            if (i != null) {
                                activity.startActivityForResult(i, 19);
                            }
                        } else {
                            Global.showMessage("不符合分配条件");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Global.ACTIONBARBTNS.put("allocation", btn20);

        ActionBarBtnModel btn21 = new ActionBarBtnModel("recover", x.app().getString(R.string.recover), R.mipmap.form_operation_recover, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {

                final String module = btn.getModule();
                Log.e("module", module);
                Log.e("data", data.toString());

                try {
                    int customerState = data.getInt("customerState");
                    String deptAllocateState = "null";
                    if (data.has("deptAllocateState")) {
                        deptAllocateState = String.valueOf(data.get("deptAllocateState"));
                    }

                    int deptstate = -1;

                    if (!ValueUtil.isEmpty(deptAllocateState)) {
                        deptstate = Integer.parseInt(String.valueOf(deptAllocateState));
                    }

                    Log.e("分配的条件", customerState + ";;;" + deptstate);
                    JSONArray menuData = Global.MenuData_work;
                    boolean isHasDeptCustomer = false;
                    for (int i = 0; i < menuData.length(); i++) {
                        JSONObject jsonObject = menuData.getJSONObject(i);
                        String moduleId = jsonObject.getString("moduleId");
                        if (moduleId.equals("dept_customer")) {
                            isHasDeptCustomer = true;
                        }
                    }
                    // The id is read before branching, so a record without an integer id stops
                    // here with only a log entry.
                    final int customers = data.getInt("id");
                    // Under department rules, any module except publicCustomer can be recovered
                    // only with customerState 3.
                    if (isHasDeptCustomer && !module.equals("publicCustomer")) {
                        if (customerState == 3) {
                            // Recovery sends the customer id array text and the module id to
                            // publicCustomer/recover. Success shows a message and refreshes a
                            // FormActivity host.
                            CommonRequestParams rp = new CommonRequestParams(Global.BASEURL + "publicCustomer/recover");
                            rp.addBodyParameter("customers", "[" + customers + "]");
                            rp.addBodyParameter("moduleId", Global.transformModule(module));

                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                @Override
                                public void onSuccess(JSONObject json, int resultCode, String result) {
                                    Global.showMessage("回收成功");

                                    if (activity instanceof FormActivity)
                                        ((FormActivity) activity).refresh();
                                }

                                @Override
                                public void onError(int resultCode, String result) {
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {
                                }
                            }, 0));


                        } else {
                            Global.showMessage("不符合回收条件,无法回收");
                        }
                    } else {
                        // && binds tighter than ||, so the test passes for customerState 3, or for
                        // state 1 or 4 together with deptstate 3. For example, state 4 with
                        // deptstate 3 passes, while state 4 with deptstate 1 is refused.
                        if (customerState == 3 || (customerState == 1 || customerState == 4) && deptstate == 3) {
                            CommonRequestParams rp = new CommonRequestParams(Global.BASEURL + "publicCustomer/recover");
                            rp.addBodyParameter("customers", "[" + customers + "]");
                            rp.addBodyParameter("moduleId", Global.transformModule(module));

                            x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {

                                @Override
                                public void onSuccess(JSONObject json, int resultCode, String result) {
                                    Global.showMessage("回收成功");

                                    if (activity instanceof FormActivity)
                                        ((FormActivity) activity).refresh();
                                }

                                @Override
                                public void onError(int resultCode, String result) {
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {
                                }
                            }, 0));
                        } else {
                            Global.showMessage("不符合回收条件,无法回收");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Global.ACTIONBARBTNS.put("recover", btn21);

        ActionBarBtnModel btn22 = new ActionBarBtnModel("share", x.app().getString(R.string.share), R.mipmap.form_operation_share, new ActionBarBtnCallback() {
            @Override
            public void callback(final JSONObject data, final ActionBarBtnModel btn, final Activity activity) {

                // Shows a share panel inflated from layout_share at the bottom of the screen. The
                // panel is focusable and closes on an outside touch.
                View popView = activity.getLayoutInflater().inflate(R.layout.layout_share, null);
                final PopupWindow mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                // However the panel closes, this listener restores full window opacity.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.alpha = 1f;
                        activity.getWindow().setAttributes(lp);
                    }
                });
                // The activity is cast to FormActivity only to anchor the popup on its fieldset
                // view, so this operation expects a FormActivity host.
                mPopupWindow.showAtLocation(((FormActivity) activity).fieldset, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Alpha 0.7 dims the screen behind the panel until onDismiss resets it to 1.
                lp.alpha = 0.7f;
                activity.getWindow().setAttributes(lp);

                LinearLayout friends = (LinearLayout) popView.findViewById(R.id.share_friend);
                friends.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flag 0 shares to a chat, and the moments option below passes 1 for the
                        // timeline. The panel is dismissed after either choice.
                        wechatShare(activity, 0, data);
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                    }
                });

                LinearLayout moments = (LinearLayout) popView.findViewById(R.id.share_momemts);
                moments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wechatShare(activity, 1, data);
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                    }
                });


            }
        });
        Global.ACTIONBARBTNS.put("share", btn22);


        ActionBarBtnModel btn23 = new ActionBarBtnModel("review", x.app().getString(R.string.comment), R.mipmap.form_operation_default, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, final ActionBarBtnModel btn, final Activity activity) {
                // A button with both a mobile view and a mobile module opens that form, with the
                // module id converted by Global.transformModule. If either is empty, the default
                // reviewMadd form of module review is used.
                String mobileVw = btn.getMobileVw();
                String mobileModuleId = btn.getMobileModuleId();

                Intent i = null;
                if (ValueUtil.isEmpty(mobileVw) || ValueUtil.isEmpty(mobileModuleId)) {
                    i = Global.createIntent("review", "reviewMadd", FormActivity.class, activity);
                } else {
                    i = Global.createIntent(Global.transformModule(mobileModuleId), mobileVw, FormActivity.class, activity);
                }
                if (i != null) {
                    i.putExtra("data", data.toString());
                    i.putExtra("review", true);
                    // Whichever form opens, the whole record is passed as data, the review flag is
                    // set and submission goes to review/insert built by UrlUtil.getUrl.
                    i.putExtra("submiturl", UrlUtil.getUrl("review/insert"));
                    activity.startActivity(i);

                }
            }
        });
        Global.ACTIONBARBTNS.put("review", btn23);

    }

    /**
     * Sends the record as a web-page link through the WeChat SDK: flag 0 to a chat, any other
     * value to the timeline. Missing name, remark or id keep their defaults of empty text, empty
     * text and 0.
     */
    private static void wechatShare(Activity activity, int flag, JSONObject data) {
        String remark = "";
        String name = "";
        int id = 0;
        if (data.has("remark")) {
            try {
                remark = data.getString("remark");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("name")) {
            try {
                name = data.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("id")) {
            try {
                id = data.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new API object is created and registered with the app id on every share, before
        // sendReq is called.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // The link carries the current employee id and the record id as query parameters, so a
        // record without id shares course 0.
        WXWebpageObject webpage = new WXWebpageObject();

        //通过id获取课程链接
        webpage.webpageUrl = "http://cloud.example/hswx/page/index.html?paramUrl=main&paramEmp=" + Global.EMPLOYEE_ID + "&course=" + id;
        Log.e("webpageUrl", webpage.webpageUrl + ":::" + data.toString());
        WXMediaMessage msg = new WXMediaMessage(webpage);
        Log.e("title", name);
        Log.e("description", remark);
        Log.e("data", data.toString());
        String employeeName = null;
        try {
            // If the current employee has no readable name, the exception is only logged and
            // employeeName stays null.
            employeeName = Global.EMPLOYEE.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!ValueUtil.isEmpty(employeeName)) {
            // With an employee name, the title is the record name followed by that name in
            // brackets. Without one it is just the record name.
            msg.title = name + "【教官：" + employeeName + "】";
        } else {
            msg.title = name;
        }
        // The description falls back to the record name when remark is empty.
        if (ValueUtil.isEmpty(remark)) {
            msg.description = name;
        } else {
            msg.description = remark;
        }
        // The app logo is decoded afresh as the thumbnail each time a share is sent.
        Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.logo);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id, which the SDK returns in
        // its response to match it to this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Any flag other than 0 selects the timeline scene.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
}
