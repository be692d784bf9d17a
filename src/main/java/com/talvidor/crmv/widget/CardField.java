/*
 * Shows an image chosen for a form field in a BGAImageView, keeps the server-side references for
 * it, and uploads local images when asked. setValue fills photos with image addresses and,
 * depending on the input, fills values with numeric ids or valuesDoc with JSON file records.
 * getValue hands back one of those two arrays, chosen by whether the field name starts with
 * "extendDocFile". upload sends each entry of photos through FileUtil and appends each server
 * reply to that same array, so photos must be filled before upload is called. reset and setValue
 * replace all three collections, and each upload call cancels the requests of the previous call.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGAImageView;

import com.bumptech.glide.Glide;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class CardField extends BaseField{

    /**
     * Image addresses or local paths in insertion order, with no duplicates; a click previews only
     * the first entry, while upload sends every entry.
     */
    private ArrayList<String> photos;
    private BGAImageView mImageView;
    /**
     * Numeric ids used when the field name does not start with "extendDocFile"; they come from the
     * "id" of a JSONObject value or the "docSeed" of an upload reply.
     */
    private JSONArray values;
    /**
     * JSON records for "extendDocFile" fields; each has at least "name", and records built by
     * upload also carry "orgName" and "id".
     */
    private JSONArray valuesDoc;//额外这个JSON字符串多了一个时间

    public CardField(FormActivity activity, JSONObject params,
                     boolean readOnly) {
        super(activity, params, readOnly);
        // Runs after super, so params is already set, and before init; init then replaces values,
        // valuesDoc and photos with empty collections.
        JsonUtil.fromJson(this.params, this);
        this.init();
    }

    /**
     * Binds the image view and starts the field empty; only the FormActivity constructor calls
     * this, so with the two Context constructors mImageView and the collections stay null.
     */
    private void init(){
        mImageView = (BGAImageView) findViewById(R.id.field_value);
        mImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty list a click does nothing; with several photos only photos.get(0)
                // is previewed.
                if(photos != null && photos.size() > 0){
                    final String url = photos.get(0);
                    activity.startActivity(BGAPhotoPreviewActivity.newIntent(
                            activity, null, url));
                }
            }
        });
        values = new JSONArray();
        valuesDoc = new JSONArray();
        photos = new ArrayList<>();
        setReadOnly(this.isReadOnly());
    }

    public CardField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only records the flag; nothing here disables the image view, so it stays clickable
        // either way.
        this.readOnly = readOnly;
    }

    @Override
    public int getRes() {
        return R.layout.widget_cardfield;
    }

    @Override
    public void reset() {
        setReadOnly(this.isReadOnly());
        values = new JSONArray();
        valuesDoc = new JSONArray();
        photos = new ArrayList<>();
    }

    @Override
    public Object getValue(boolean all) {
        // Returns a String for document fields and a JSONArray otherwise, but an empty document
        // list comes back as a new JSONArray, so callers must accept both types; the other branch
        // returns the values field itself, not a copy.
        if(name.startsWith("extendDocFile")){
            return valuesDoc != null && valuesDoc.length() != 0 ?
                    valuesDoc.toString() :new JSONArray();
        }else{
            return values != null && values.length() != 0 ?
                    values : new JSONArray();
        }
    }

    @Override
    public void setValue(Object obj) {
        // Clearing first makes each call replace the previous value; a value of an unhandled type,
        // including null, leaves the field empty and hides the image.
        reset();
        if (obj instanceof JSONObject) {
            photos.clear();
            try {
                JSONObject json = (JSONObject)obj;
                // Both "id" and "name" must be present, or nothing is shown; "fileUrl" is read
                // with getString, so a record without it throws, the catch skips it and values
                // stays empty. Example: fileUrl "a/files", name "p.jpg" and id 7 put 7 in values
                // and load "a/files/p.jpg".
                if(json.has("id") && json.has("name")){
                    String ipUrl = json.getString("fileUrl");
                    String temp = json.getString("name");
                    long id = json.getLong("id");
                    String url = ipUrl + "/" + temp;
                    values.put(id);
                    if(!photos.contains(url)){
                        photos.add(url);
                    }
                    mImageView.setVisibility(View.VISIBLE);
                    // 加载网络图片
                    Glide.with(activity)
                            .load(url)
                            .asBitmap()
                            .placeholder(R.mipmap.bga_pp_ic_holder_dark)
                            .into(mImageView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(obj instanceof String){
            photos.clear();
            if(this.name.startsWith("extendDocFile")){//ExtendDocFile
                String strJson = String.valueOf(obj);
                try {
                    // On card activities the string is taken as one ready address and valuesDoc
                    // stays empty, so a later upload sends it.
                    if(activity.isCard()){
                        String url = String.valueOf(obj);
                        if(!photos.contains(url)){
                            photos.add(url);
                        }
                        mImageView.setVisibility(View.VISIBLE);
                        // 加载网络图片
                        Glide.with(activity)
                                .load(url)
                                .asBitmap()
                                .placeholder(R.mipmap.bga_pp_ic_holder_dark)
                                .into(mImageView);
                    }else{
                        // Otherwise the string must be a JSON array of records; a parse or field
                        // error ends the loop, and the records already added are kept.
                        JSONArray jsonArray = new JSONArray(strJson);
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject json = jsonArray.getJSONObject(i);
                            String ipUrl = "";
                            // Without "fileUrl" the base is Global.FILEURL cut before its last
                            // slash; for example, "a/b/c" gives "a/b".
                            if(json.has("fileUrl"))
                                ipUrl = json.getString("fileUrl");
                            else{
                                int lastIndex = Global.FILEURL.lastIndexOf("/");
                                ipUrl = Global.FILEURL.substring(0, lastIndex);
                            }
                            String temp = json.getString("name");
                            String url = ipUrl + "/" + temp;
                            // The whole record is stored, not just the address, so getValue
                            // returns the records as they were received.
                            valuesDoc.put(json);

                            Log.e("图片地址", url);

                            if(!photos.contains(url)){
                                photos.add(url);
                            }
                            // Each record loads into the same view, so the last record is the one
                            // left on screen.
                            mImageView.setVisibility(View.VISIBLE);
                            // 加载网络图片
                            Glide.with(activity)
                                    .load(url)
                                    .asBitmap()
                                    .placeholder(R.mipmap.bga_pp_ic_holder_dark)
                                    .into(mImageView);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // For other field names the string is taken as the image address and values stays
                // empty, so a later upload will send it.
                String url = String.valueOf(obj);
                if(!photos.contains(url)){
                    photos.add(url);
                }
                mImageView.setVisibility(View.VISIBLE);
                // 加载网络图片
                Glide.with(activity)
                        .load(url)
                        .asBitmap()
                        .placeholder(R.mipmap.bga_pp_ic_holder_dark)
                        .into(mImageView);
            }
        }else{
            mImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getValueType() {
        return 6;
    }

    @Override
    public boolean validate() {
        boolean success = true;
        if (this.isRequired()) {
            // The second check covers an empty JSONArray that ValueUtil.isEmpty did not report;
            // getValue uses that form for an empty field of either kind.
            if (ValueUtil.isEmpty(getValue(true))) {
                Global.showMessage(this.getLabel()
                        + getContext().getString(R.string.donotbeempty));
                success = false;
            }else if(getValue(true) instanceof JSONArray){
                if(((JSONArray)getValue(true)).length() == 0){
                    Global.showMessage(this.getLabel()
                            + getContext().getString(R.string.donotbeempty));
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Requests of the latest upload call; each call makes a new list, and callbacks compare
     * against it to tell whether their round is still current.
     */
    private ArrayList<Callback.Cancelable> cancelables;
    private int uploadingNum;
    private WaitDialog progressDialog;
    /**
     * Uploads each entry of photos only while the target array is still empty, so a field that
     * already holds server ids is not sent again. With nothing to send, no request starts and
     * listener is never called. listener.onFinish runs once for each finished request of the
     * current round, so two photos give two calls. The return value is always false.
     */
    public boolean upload(final OnFinishedUploadListener listener){
        // Cancels the previous call's outstanding requests before starting new ones.
        if(cancelables != null && cancelables.size() > 0){
            for(Callback.Cancelable cancelable:cancelables){
                if(!cancelable.isCancelled())
                    cancelable.cancel();
            }
            cancelables.clear();
        }
        cancelables = new ArrayList<>();
        if(this.name.startsWith("extendDocFile")){//ExtendDocFile
            if(valuesDoc.length() == 0){
                for(int i = 0; i < photos.size(); i++){
                    String path = photos.get(i);
                    // progressDialog holds only the most recently created dialog. Each onFinished
                    // dismisses the dialog created for its own request.
                    progressDialog = new WaitDialog(activity, "");
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    final WaitDialog dialog = progressDialog;
                    // Captured so that onFinished can tell this round apart from a later one.
                    final ArrayList<Callback.Cancelable> round = cancelables;
                    Callback.Cancelable cancelable = FileUtil.uploadFile(activity, path,
                            new HttpCallbackListener() {
                                @Override
                                public void onSuccess(JSONObject root, int what, String method) {
                                    try {
                                        String orgName = root.getString("orgName");
                                        String serverFile = root.getString("serverFile");
                                        JSONObject json = new JSONObject();
                                        json.put("orgName", orgName);
                                        json.put("name", serverFile);
                                        // The id is the upload completion time in milliseconds,
                                        // not an id issued by the server.
                                        long id = System.currentTimeMillis();
                                        json.put("id", id);
                                        valuesDoc.put(json);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(int what, String method) {
                                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // A later upload call replaces cancelables, so a superseded
                                    // request still closes its own dialog but does not notify
                                    // listener.
                                    if (round == cancelables)
                                        listener.onFinish();
                                }
                            });
                    cancelables.add(cancelable);
                }
            }
        }else{
            // Same flow as the document branch, except that each reply adds only its "docSeed"
            // number to values.
            if(values.length() == 0){
                for(int i = 0; i < photos.size(); i++){
                    String path = photos.get(i);
                    progressDialog = new WaitDialog(activity, "");
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    final WaitDialog dialog = progressDialog;
                    final ArrayList<Callback.Cancelable> round = cancelables;
                    Callback.Cancelable cancelable = FileUtil.uploadFile(activity, path,
                            new HttpCallbackListener() {
                                @Override
                                public void onSuccess(JSONObject root, int what, String method) {
                                    try {
                                        long id = root.getLong("docSeed");
                                        values.put(id);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(int what, String method) {
                                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (round == cancelables)
                                        listener.onFinish();
                                }
                            });
                    cancelables.add(cancelable);
                }
            }
        }
        return false;
    }

    public interface OnFinishedUploadListener{
        public void onFinish();
    }
}
