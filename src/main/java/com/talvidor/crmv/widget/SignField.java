/*
 * Form field holding one signature image. A tap opens SignatureActivity, and setValue shows either
 * a returned local file or a stored server file. Before the form is sent, upload pushes a new
 * local image to the server. Fields whose name starts with extendDocFile keep file entries in
 * valuesDoc; others keep a two-slot values array, with the image name at index 0 and the server id
 * at index 1. flag marks whether the current image is a new local file that still needs uploading.
 * uploadingNum and cancelables track the current upload batch, so a later upload call cancels the
 * earlier one.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SignatureActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SignField extends BaseField {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    /**
     * The single ImageView showing the signature; it stays hidden until setValue binds an image.
     */
    private ImageView images;
    /**
     * For fields not named extendDocFile: slot 0 holds {name}, and slot 1 holds {id} once the
     * server id is known.
     */
    private JSONArray values;
    /**
     * For fields named extendDocFile: file entries, with slot 0 being the one that upload sends.
     */
    private JSONArray valuesDoc;
    /**
     * 1 while an upload is pending, 0 after it succeeds or when there is nothing to send, and -1
     * when the current batch is cancelled. onFinished only calls the listener at 0.
     */
    private int uploadingNum = 1;
    /**
     * Handles of the latest upload batch, cancelled at the start of the next upload call.
     */
    private List<Callback.Cancelable> cancelables;
    /**
     * True after setValue receives a local file path, false after it receives stored server files.
     * upload only sends a file while this is true.
     */
    private boolean flag = true;

    public SignField(Context context, AttributeSet rest) {
        super(context, rest);
    }

    public SignField(Context context, AttributeSet rest, int defStyle) {
        super(context, rest, defStyle);

    }

    public SignField(FormActivity activity, JSONObject params, boolean readonly) {
        super(activity, params, readonly);
        JsonUtil.fromJson(params, this);
        init();
    }

    /**
     * Both arrays start empty, so getValue, validate and upload can run before any setValue.
     */
    private void init() {
        images = (ImageView) findViewById(R.id.field_value);
        values = new JSONArray();
        valuesDoc = new JSONArray();
        setReadOnly(readOnly);
        if (!readOnly) {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!isReadOnly())
                        toSelect();
                }
            });
        }
        ImageView select = (ImageView) findViewById(R.id.select);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);
        }

    }

    private void toSelect() {
        activity.toSetField = this;
        // The signature screen's result returns to the form activity under request code 13, with
        // this field recorded as activity.toSetField.
        Intent i = new Intent(activity, SignatureActivity.class);
        activity.startActivityForResult(i, 13);
    }

    @Override
    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;

    }

    @Override
    public int getRes() {
        return R.layout.widget_signfield;
    }

    /**
     * Does nothing, so values, valuesDoc and the shown image are kept.
     */
    @Override
    public void reset() {

    }

    /**
     * Returns a String for extendDocFile fields with entries and a JSONArray otherwise. A non-doc
     * field yields its id only when values holds both slots. Example: [{name:"/s.png"},{id:"123"}]
     * gives ["123"]. A local image not yet uploaded has one slot and gives [], so a required field
     * fails validate until upload stores an id.
     */
    @Override
    public Object getValue(boolean isSubmit) {
        Object object;
        if (name.startsWith("extendDocFile")) {
            object = valuesDoc == null || valuesDoc.length() == 0 ? new JSONArray() : valuesDoc.toString();
        } else {
            if (values == null || values.length() == 0) {
                object = new JSONArray();
            } else {
                JSONArray id = new JSONArray();
                object = id;
                if (values.length() == 2) {
                    try {
                        String ids = values.getJSONObject(1).getString("id");
                        id.put(0, ids);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return object;


    }

    /**
     * Accepts a String (a local path, or a JSON array of stored files for extendDocFile) or a
     * JSONObject with name and id. Any other type is ignored.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            if (this.name.startsWith("extendDocFile")) {
                try {
                    ImageOptions options = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_XY).
                            setRadius(DensityUtil.dip2px(5)).build();
                    String s = String.valueOf(value);
                    Log.e("ssss", s);
                    if (s.startsWith("file://")) {
                        images.setVisibility(View.VISIBLE);
                        x.image().bind(images, String.valueOf(value), options);
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put(KEY_NAME, String.valueOf(value).replace("file://", ""));
                        if (values == null) {
                            values = new JSONArray();
                        }
                        valuesDoc.put(0, jsonObject);
                        flag = true;
                    } else {
                        // Otherwise the string must be a JSON array of stored file entries. Each
                        // entry is appended to valuesDoc and bound to the same ImageView, so the
                        // last one is what shows.
                        JSONArray jsonArray = new JSONArray(s);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String fileUrl = null;
                            if (jsonObject.has("fileUrl")) {
                                fileUrl = jsonObject.getString("fileUrl");
                            } else {
                                // Without fileUrl, the base is Global.FILEURL cut before its last
                                // slash. Example: "a/b/c" gives "a/b", so the image URL becomes
                                // "a/b/" plus the entry's name.
                                int lastIndex = Global.FILEURL.lastIndexOf("/");
                                fileUrl = Global.FILEURL.substring(0, lastIndex);
                            }
                            String fileName = jsonObject.getString(KEY_NAME);
                            String imageUrl = fileUrl + "/" + fileName;
                            valuesDoc.put(jsonObject);
                            if (!imageUrl.isEmpty()) {
                                images.setVisibility(View.VISIBLE);
                            }
                            x.image().bind(images, imageUrl, options);
                            flag = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ImageOptions options = new ImageOptions
                            .Builder()
                            .setImageScaleType(ImageView.ScaleType.FIT_XY)
                            .setRadius(DensityUtil.dip2px(5))
                            .build();
                    images.setVisibility(View.VISIBLE);
                    x.image().bind(images, String.valueOf(value), options);
                    JSONObject jsonObject = new JSONObject();

                    String s = String.valueOf(value).replace("file://", "");
                    jsonObject.put(KEY_NAME, s);
                    if (values == null) {
                        values = new JSONArray();
                    }
                    values.put(0, jsonObject);
                    flag = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.has(KEY_NAME)) {
                try {
                    String s = UrlUtil.getFileUrl(json.getString(KEY_NAME));
                    if (!s.isEmpty()) {
                        ImageOptions options = new ImageOptions.Builder()
                                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                                .setRadius(DensityUtil.dip2px(5))
                                .build();
                        images.setVisibility(View.VISIBLE);
                        x.image().bind(images, s, options);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(KEY_NAME, s);
                        JSONObject jsonObject1 = new JSONObject();
                        // A missing id throws here, after the image is already bound, so values
                        // stays unchanged.
                        jsonObject1.put(KEY_ID, json.getString(KEY_ID));
                        if (values == null) {
                            values = new JSONArray();
                        }
                        values.put(0, jsonObject);
                        values.put(1, jsonObject1);
                        flag = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }


    }

    @Override
    public int getValueType() {
        return 6;
    }

    /**
     * Returns true when a request was started and false when there was nothing to send. In the
     * false case the listener is never called, so the caller must continue by itself.
     */
    public boolean upload(final OnFinishedUploadListener listener) {
        // Earlier requests are cancelled before the new batch is made. In onCancelled, the batch
        // identity check plus the reset of uploadingNum below keep an old batch from altering the
        // new count.
        if (cancelables != null && cancelables.size() > 0) {
            for (Callback.Cancelable cancelable : cancelables) {
                if (!cancelable.isCancelled()) cancelable.cancel();
            }
            cancelables.clear();
        }
        final List<Callback.Cancelable> batch = new ArrayList<>();
        cancelables = batch;
        uploadingNum = 1;
        if (name.startsWith("extendDocFile")) {
            //上传签字
            if (flag && valuesDoc.length() > 0) {
                try {
                    String path = valuesDoc.getJSONObject(0).getString(KEY_NAME);
                    Callback.Cancelable cancelable = FileUtil.uploadFile(activity, path, new HttpCallbackListener() {

                        @Override
                        public void onSuccess(JSONObject json, int resultCode,
                                              String result) {
                            try {
                                String orgName = json.getString("orgName");
                                String serverFile = json.getString("serverFile");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(KEY_NAME, orgName);
                                jsonObject.put(KEY_NAME, serverFile);
                                jsonObject.put(KEY_ID, System.currentTimeMillis());
                                // Slot 0 is replaced with the server's name and a time-based id,
                                // so getValue then returns the server-side entry.
                                valuesDoc.put(0, jsonObject);
                                // Reaching 0 here lets onFinished, which runs after onSuccess,
                                // call the listener.
                                uploadingNum--;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }

                        // Shows a toast only; uploadingNum stays 1, so the listener is not called
                        // for a failed upload.
                        @Override
                        public void onError(int resultCode, String result) {
                            Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            if (batch == cancelables) {
                                uploadingNum = -1;
                            }

                        }

                        @Override
                        public void onFinished() {
                            if (uploadingNum == 0) listener.onFinish();

                        }
                    });
                    cancelables.add(cancelable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                uploadingNum = 0;
            }
        } else {
            // Non-doc fields send the path in slot 0; success stores the returned docSeed as slot
            // 1's id, which getValue then submits.
            if (flag && values.length() > 0) {
                try {
                    String path = values.getJSONObject(0).getString(KEY_NAME);
                    Callback.Cancelable cancelable = FileUtil.uploadFile(activity, path, new HttpCallbackListener() {

                        @Override
                        public void onSuccess(JSONObject json, int resultCode,
                                              String result) {
                            try {
                                long docSeed = json.getLong("docSeed");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(KEY_ID, docSeed);
                                values.put(1, jsonObject);
                                uploadingNum--;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onError(int resultCode, String result) {
                            Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            if (batch == cancelables) {
                                uploadingNum = -1;
                            }

                        }

                        @Override
                        public void onFinished() {
                            if (uploadingNum == 0) listener.onFinish();

                        }
                    });
                    cancelables.add(cancelable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                uploadingNum = 0;
            }
        }
        return uploadingNum == 0 ? false : true;

    }

    /**
     * Callback for a finished upload; it is only called when the upload succeeds.
     */
    public interface OnFinishedUploadListener {
        public void onFinish();
    }

    /**
     * Only required fields are checked. For non-doc fields getValue gives a JSONArray, so a
     * missing server id fails through the length check as well.
     */
    @Override
    public boolean validate() {
        if (this.isRequired()) {
            if (ValueUtil.isEmpty(this.getValue(true))) {
                Global.showMessage(this.getLabel() + this.getContext().getString(R.string.donotbeempty));
                return false;
            } else if ((this.getValue(true) instanceof JSONArray) && ((JSONArray) this.getValue(true)).length() == 0) {
                Global.showMessage(this.getLabel() + this.getContext().getString(R.string.donotbeempty));
                return false;
            }
        }
        return true;
    }
}
