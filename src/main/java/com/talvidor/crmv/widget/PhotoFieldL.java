/*
 * Backs a form field that shows photos and documents in a nine-cell grid, keeps the server-side
 * record of each item, and uploads new local files before the form is submitted. setValue turns
 * server JSON into display URLs for the grid, records ids in values or whole item objects in
 * valuesDoc when the field name starts with extendDocFile, and marks those URLs as already on the
 * server in mLoadPhoto. Grid taps arrive through the Delegate callbacks, which launch the picker,
 * camera, preview, image editor or a file download. upload() walks getData(), sends only entries
 * not in mLoadPhoto, appends each reply to the matching value array and calls the listener once
 * every entry is counted. The grid list and the value arrays are matched only by position, so
 * deletes and edits rebuild the arrays index by index.
 */
package com.talvidor.crmv.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import zhangphil.iosdialog.widget.ActionSheetDialog;

/**
 * Registered as the grid's delegate in init(), so the three onClick...NinePhotoItem callbacks
 * below receive each tap with the tapped index and the grid's current list.
 */
public class PhotoFieldL extends BaseField implements MySortableNinePhotoLayout.Delegate {
    /**
     * JSON keys read from server items in setValue; the array and object branches need both id and
     * name for an item to produce an entry.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_NAME = "name";


    /**
     * Request codes handed to activity.startActivityForResult: 100 for the multi-picker, 200 for
     * preview, 300 for the camera and 400 for the image editor.
     */
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 100;
    public static final int REQUEST_CODE_PHOTO_PREVIEW = 200;
    public static final int REQUEST_CODE_TAKE_PHOTO = 300;
    public static final int REQUEST_CODE_EDIT_PHOTO = 400;
    private int maxLength = 9;
    /**
     * Index of the photo being edited, with models holding the list it came from; both are set by
     * setImagePath just before the editor starts and stay -1 and empty until then.
     */
    private int position = -1;
    private ArrayList<String> models = new ArrayList<>();

    /**
     * Grid view found by the field_value id in widget_photofield; its getData() list decides what
     * upload() sends and what every tapped index refers to.
     */
    public MySortableNinePhotoLayout mPhotosSnpl;
    /**
     * Absolute path of the last file made by createImageFile, which is the file the camera intent
     * is told to write into.
     */
    public String mCurrentPhotoPath;
    /**
     * Server ids as longs for ordinary fields; getValue returns this array when the name does not
     * start with extendDocFile.
     */
    private JSONArray values;

    /**
     * Whole item objects for extendDocFile fields, each holding at least name, and after an upload
     * also orgName and a millisecond id; getValue returns it as a JSON string.
     */
    private JSONArray valuesDoc;

    /**
     * URLs from setValue and paths uploaded earlier, all already on the server. upload() counts
     * these as done and does not send them again.
     */
    private ArrayList<String> mLoadPhoto;
    /**
     * Display URLs built by setValue and handed to the grid; the contains checks keep one entry
     * per URL.
     */
    private ArrayList<String> photos;

    /**
     * Shared by upload and the download path; each new dialog replaces the reference, so every
     * dismiss call acts on whichever dialog was made last.
     */
    public ProgressDialog progressDialog;
    /**
     * Handles of the current upload batch; upload() cancels and clears the previous list before
     * replacing it, and each callback compares its own batch with this field to tell whether it is
     * still current.
     */
    private List<Callback.Cancelable> cancelables;
    /**
     * Count of entries done in the current batch, compared with getData().size() to decide when to
     * call the listener; -1 after a cancel keeps it below that size.
     */
    private int uploadingNum;

    /**
     * Only the FormActivity constructor calls init(), so fields made through these two view
     * constructors have no grid reference and null collections.
     */
    public PhotoFieldL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoFieldL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * params is passed to JsonUtil.fromJson together with this field before init(), so whatever
     * that call sets is in place when the grid is configured.
     */
    public PhotoFieldL(FormActivity activity, JSONObject json, boolean isReadOnly) {
        super(activity, json, isReadOnly);
        JsonUtil.fromJson(params, this);
        init();
    }


    private void init() {
        mPhotosSnpl = (MySortableNinePhotoLayout) findViewById(R.id.field_value);

        // Read-only grids hide the plus tile; editable ones show it with the addbtn drawable.
        // Sorting is off in both cases, so grid order does not drift from the order of the value
        // arrays.
        if (isReadOnly()) {
            mPhotosSnpl.setIsPlusSwitchOpened(false);
            mPhotosSnpl.setIsReadOnly(true);
        } else {
            mPhotosSnpl.setIsReadOnly(false);
            mPhotosSnpl.setIsPlusSwitchOpened(true);
            mPhotosSnpl.setPlusDrawableResId(R.mipmap.addbtn);
        }
        mPhotosSnpl.setIsSortable(false);
        mPhotosSnpl.setDelegate(this);
        mPhotosSnpl.init(activity);

        // Collections are created here rather than at declaration, and reset() replaces them in
        // the same way.
        values = new JSONArray();
        valuesDoc = new JSONArray();
        mLoadPhoto = new ArrayList<>();
        photos = new ArrayList<>();
    }

    /**
     * Stores the flag only; the grid's plus tile and read-only mode were fixed in init() and are
     * not changed here.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public int getRes() {
        return R.layout.widget_photofield;
    }

    /**
     * Replaces all four collections with empty ones but leaves the grid's own list alone; setValue
     * calls this first and then sets the grid data itself.
     */
    @Override
    public void reset() {
        setReadOnly(isReadOnly());
        values = new JSONArray();
        valuesDoc = new JSONArray();
        photos = new ArrayList<>();
        mLoadPhoto = new ArrayList<>();
    }

    /**
     * Document fields return a JSON string when there are entries and an empty JSONArray
     * otherwise, so callers can receive either type; ordinary fields return a JSONArray in both
     * cases. isSubmit does not change the result.
     */
    @Override
    public Object getValue(boolean isSubmit) {
        if (name.startsWith("extendDocFile")) {
            return (valuesDoc != null) && (valuesDoc.length() != 0) ? valuesDoc.toString() : new JSONArray();
        }
        return (values != null) && (values.length() != 0) ? values : new JSONArray();
    }

    /**
     * Accepts a JSONArray of items, a single JSONObject, or anything whose string form parses as a
     * JSON array. The first two branches record ids in values; only the string branch stores whole
     * items in valuesDoc. A bad item is logged and skipped, and the grid gets the same photos list
     * again after each item.
     */
    @Override
    public void setValue(Object value) {
        reset();
        if (value instanceof JSONArray) {
            JSONArray v = (JSONArray) value;
            if (v.length() == 0) {
                mPhotosSnpl.setData(null);
            } else {
                for (int j = 0; j < v.length(); j++) {

                    try {
                        JSONObject item = v.getJSONObject(j);
                        String fileUrl;
                        if (item.has("fileUrl")) {
                            fileUrl = item.getString("fileUrl");
                        } else {
                            // Items without fileUrl fall back to Global.FILEURL cut before its
                            // last slash, e.g. a/b/c becomes a/b, giving the URL a/b/ followed by
                            // the name.
                            int i = Global.FILEURL.lastIndexOf("/");
                            fileUrl = Global.FILEURL.substring(0, i);
                        }
                        String name = item.getString(KEY_NAME);
                        long id = item.getLong(KEY_ID);
                        String url = fileUrl + "/" + name;

                        // The id is recorded before the URL is checked for duplicates, so two
                        // items with the same URL add two ids but only one grid entry.
                        values.put(id);

                        Log.e("图片地址", url);

                        if (!photos.contains(url)) {
                            photos.add(url);
                        }

                        // Marking the URL as loaded is what makes upload() count it as done
                        // instead of sending it.
                        if (!mLoadPhoto.contains(url)) {
                            mLoadPhoto.add(url);
                        }

                        mPhotosSnpl.setData(photos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (value instanceof JSONObject) {
            JSONObject item = (JSONObject) value;
            // A single object is used only when it has id and name, and it has no fileUrl
            // fallback: a missing fileUrl throws before the id is stored, so nothing is recorded.
            if (item.has(KEY_ID) && item.has(KEY_NAME))
                try {

                    String fileUrl = item.getString("fileUrl");
                    String name = item.getString(KEY_NAME);
                    long id = item.getLong(KEY_ID);
                    String url = fileUrl + "/" + name;

                    values.put(id);

                    if (!photos.contains(url)) {
                        photos.add(url);
                    }

                    if (!mLoadPhoto.contains(url)) {
                        mLoadPhoto.add(url);
                    }

                    mPhotosSnpl.setData(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else {
            try {
                String s = String.valueOf(value);
                // A value that ValueUtil reports empty, or the literal [], clears the grid without
                // parsing; text that is not a JSON array ends in the outer catch with nothing
                // recorded.
                if (!ValueUtil.isEmpty(s) && !"[]".equals(s)) {
                    JSONArray jsonArray = new JSONArray(s);

                    if (jsonArray.length() == 0) {
                        mPhotosSnpl.setData(null);
                    } else {
                        for (int j = 0; j < jsonArray.length(); j++) {

                            try {
                                JSONObject item = jsonArray.getJSONObject(j);
                                String fileUrl;
                                if (item.has("fileUrl")) {
                                    fileUrl = item.getString("fileUrl");
                                } else {
                                    int i = Global.FILEURL.lastIndexOf("/");
                                    fileUrl = Global.FILEURL.substring(0, i);
                                }
                                String name = item.getString("name");
                                String url = fileUrl + "/" + name;

                                // Stores the whole item rather than an id, so valuesDoc keeps name
                                // and every other key it came with; this branch never reads id.
                                valuesDoc.put(item);

                                Log.e("图片地址", url);

                                if (!photos.contains(url)) {
                                    photos.add(url);
                                }

                                if (!mLoadPhoto.contains(url)) {
                                    mLoadPhoto.add(url);
                                }

                                mPhotosSnpl.setData(photos);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    mPhotosSnpl.setData(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public int getValueType() {
        return 6;
    }

    /**
     * Only required fields are checked. The second test catches the empty JSONArray that getValue
     * returns in both modes when nothing is set, in case ValueUtil.isEmpty lets it pass. Either
     * failure shows the label followed by the donotbeempty text.
     */
    @Override
    public boolean validate() {
        if (isRequired()) {
            if (ValueUtil.isEmpty(getValue(true))) {
                Global.showMessage(getLabel() + this.getContext().getString(R.string.donotbeempty));
                return false;
            }
            if ((getValue(true) instanceof JSONArray) && (((JSONArray) getValue(true)).length() == 0)) {
                Global.showMessage(getLabel() + this.getContext().getString(R.string.donotbeempty));
                return false;
            }
        }
        return true;
    }

    /**
     * 上传文件
     */
    public boolean upload(final OnFinishedUploadListener finishedUploadListener) {


        // Returns true when uploads were started and the caller should wait for the listener,
        // false when the grid is empty or the value array already matches the grid size. Example:
        // three entries, two in mLoadPhoto and one local file: the loop counts 2, starts one
        // upload and returns true; that upload's onSuccess makes the count 3 and its onFinished
        // calls the listener. When every entry is already loaded but the array length still
        // differs, the listener runs inside the loop before upload returns.
        boolean needsUpload = true;

        // Stops the previous batch before a new one starts. Its onCancelled sets the count to -1
        // only if it still sees its own list as current, and the count is set back to 0 just below
        // either way.
        if (cancelables != null && cancelables.size() > 0) {
            for (Callback.Cancelable cancel : cancelables) {
                if (!cancel.isCancelled()) {
                    cancel.cancel();
                }
            }
            cancelables.clear();
        }

        uploadingNum = 0;
        // Each batch gets its own list, so callbacks from a replaced batch can tell by reference
        // that they are stale and skip the listener.
        final List<Callback.Cancelable> batch = new ArrayList<>();
        cancelables = batch;

        // With no grid entries both value arrays are emptied, so getValue reports nothing and no
        // dialog or request is made.
        if (getData().size() == 0) {

            values = new JSONArray();
            valuesDoc = new JSONArray();
            needsUpload = false;
        } else if (this.name.startsWith("extendDocFile")) {
            //长传附件
            if (valuesDoc.length() != getData().size()) {
                // Work starts only when the stored item count differs from the grid size; equal
                // counts are taken as already uploaded. The dialog is not cancelable, but the key
                // listener dismisses it on back press and returns false so the key still gets its
                // default handling.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("上传图片中。。。");
                progressDialog.setCancelable(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (progressDialog != null
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        return false;
                    }
                });

                progressDialog.show();
                for (int i = 0; i < getData().size(); i++) {
                    try {
                        final String photo = getData().get(i);

                        // Entries already on the server are counted at once; if they complete the
                        // count, the listener fires here without any request.
                        if (mLoadPhoto.contains(photo)) {

                            uploadingNum++;

                            if (uploadingNum == getData().size()) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                finishedUploadListener.onFinish();
                            }
                        } else {

                            // The Cancelable returned by FileUtil.uploadFile joins the current
                            // batch so the next upload() call can stop it.
                            final Callback.Cancelable cancelable = FileUtil.uploadFile(activity, photo, new HttpCallbackListener() {
                                @Override
                                public void onSuccess(JSONObject json, int resultCode, String result) {

                                    try {

                                        // The stored object puts the server file name under name
                                        // and the original name under orgName; its id is the
                                        // current time in milliseconds, not a value from the
                                        // reply.
                                        String orgName = json.getString("orgName");
                                        String serverFile = json.getString("serverFile");
                                        JSONObject object = new JSONObject();

                                        object.put("orgName", orgName);
                                        object.put("name", serverFile);
                                        object.put("id", System.currentTimeMillis());

                                        valuesDoc.put(object);
                                        // Adding the local path to mLoadPhoto keeps a later
                                        // upload() from sending this file again.
                                        mLoadPhoto.add(photo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // On a malformed reply the decrement offsets the increment
                                        // below, so the count stays short and this batch does not
                                        // reach the listener.
                                        uploadingNum--;
                                    }
                                    uploadingNum++;
                                }

                                @Override
                                public void onError(int resultCode, String result) {
                                    // A failed upload shows a toast and closes the dialog without
                                    // counting, so onFinished never matches the size and the
                                    // listener is not called for this batch.
                                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {
                                    // Only the current batch is set to -1, which keeps its count
                                    // below the item count, so a cancelled batch never reports completion.
                                    if (batch == cancelables) {
                                        uploadingNum = -1;
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    // Runs after success, error or cancel; the dialog is closed
                                    // and the listener called only when this is still the current
                                    // batch and every entry has been counted.
                                    if (batch == cancelables && uploadingNum == getData().size()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        finishedUploadListener.onFinish();
                                    }
                                }
                            });

                            cancelables.add(cancelable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A pending upload leaves valuesDoc shorter than the grid at this point, so
            // needsUpload stays true; it turns false only when the counts already match.
            if (valuesDoc.length() == getData().size()) {
                needsUpload = false;
            }

        } else {
            // Same flow for ordinary fields, except that this dialog stays cancelable and each
            // reply contributes its docSeed as the id appended to values.
            if (values.length() != getData().size()) {


                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("上传图片中。。。");
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (progressDialog != null
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        return false;
                    }
                });

                progressDialog.show();
                for (int i = 0; i < getData().size(); i++) {
                    try {
                        final String photo = getData().get(i);

                        if (mLoadPhoto.contains(photo)) {

                            uploadingNum++;

                            if (uploadingNum == getData().size()) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                finishedUploadListener.onFinish();
                            }
                        } else {


                            final Callback.Cancelable cancelable = FileUtil.uploadFile(activity, photo, new HttpCallbackListener() {
                                @Override
                                public void onSuccess(JSONObject json, int resultCode, String result) {

                                    try {

                                        // docSeed from the reply is the id that getValue later
                                        // returns for this photo.
                                        final long id = json.getLong("docSeed");

                                        values.put(id);
                                        mLoadPhoto.add(photo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        uploadingNum--;
                                    }
                                    uploadingNum++;
                                }

                                @Override
                                public void onError(int resultCode, String result) {
                                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {
                                    if (batch == cancelables) {
                                        uploadingNum = -1;
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    if (batch == cancelables && uploadingNum == getData().size()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        finishedUploadListener.onFinish();
                                    }
                                }
                            });

                            cancelables.add(cancelable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // As in the document branch, needsUpload turns false only when values already holds
            // one id per grid entry.
            if (values.length() == getData().size()) {
                needsUpload = false;
            }
        }
        return needsUpload;
    }

    /**
     * The field is stored on the activity before the read-only check, so even a tap that starts
     * nothing updates toSetField. A true byCamera flag in params opens the camera, while false or
     * a missing flag opens the picker.
     */
    @Override
    public void onClickAddNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int i, ArrayList<String> arrayList) {
        activity.toSetField = this;

        if (!isReadOnly()) {
            if (params.has("byCamera")) {
                try {
                    boolean byCamera = params.getBoolean("byCamera");
                    if (byCamera) {
                        try {
                            activity.startActivityForResult(getTakePictureIntent(), REQUEST_CODE_TAKE_PHOTO);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        choicePhotoWrapper();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                choicePhotoWrapper();
            }
        }

    }

    /**
     * 相机拍照
     */
    public Intent getTakePictureIntent() throws IOException {
        // When no camera app resolves the intent, it is returned without EXTRA_OUTPUT and no file
        // is made; otherwise the camera is pointed at a new file whose path is left in
        // mCurrentPhotoPath. An IOException from making the file reaches the caller, which logs it
        // and starts nothing.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            photoFile = createImageFile();

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
        }
        return takePictureIntent;
    }

    private File createImageFile() throws IOException {

        // Names are PNG_, the yyyyMMdd_HHmmss time, an underscore and digits added by
        // File.createTempFile, ending in .png, inside crmv/IMAGES on external storage;
        // createTempFile throws IOException when the file cannot be made there, such as when the
        // folder is absent.
        File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = File.createTempFile("PNG" + "_" + timeStamp + "_", ".png", takePhotoDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Removes entry i from the grid and rebuilds the matching value array without position i,
     * which relies on grid order and array order being the same. mLoadPhoto is not changed.
     */
    @Override
    public void onClickDeleteNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int i, String s, ArrayList<String> arrayList) {
        mPhotosSnpl.removeItem(i);
        JSONArray array = new JSONArray();

        if (name.startsWith("extendDocFile")) {
            for (int j = 0; j < valuesDoc.length(); j++) {
                if (j != i) {
                    try {
                        array.put(valuesDoc.get(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            valuesDoc = array;
        } else {

            for (int j = 0; j < values.length(); j++) {
                if (j != i) {
                    try {
                        array.put(values.get(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            values = array;
        }
    }

    /**
     * The extension is the text after the last dot of the tapped entry, e.g. a.b.pdf gives pdf,
     * and a string without a dot gives itself. Matching is case-sensitive: only png and jpg take
     * the image path, and everything else is opened or downloaded as a file. Read-only fields, and
     * fields without a true isEditor flag, just open the preview at index i.
     */
    @Override
    public void onClickNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int i, final String s, final ArrayList<String> arrayList) {

        String[] split = s.split("\\.");
        String lastFileName = split[split.length - 1];


        if (lastFileName.equals("png") || lastFileName.equals("jpg")) {
            if (isReadOnly()) {
                activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), arrayList, arrayList, i, false), REQUEST_CODE_PHOTO_PREVIEW);
            } else {
                if (params.has("isEditor")) {
                    try {
                        boolean isEditor = params.getBoolean("isEditor");
                        if (isEditor) {
                            // With isEditor true the user picks between a view item, which opens
                            // the same preview, and an edit item, which starts the image editor.
                            new ActionSheetDialog(activity)
                                    .builder()
                                    .setCancelable(true)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem("查看照片", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {

                                            activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), arrayList, arrayList, i, false), REQUEST_CODE_PHOTO_PREVIEW);

                                        }
                                    })
                                    .addSheetItem("编辑照片", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // The editor writes into a new JPEG_ temp file in
                                            // crmv/IMAGES; if that file cannot be made, the edit
                                            // stops before toSetField, the saved index or the
                                            // value arrays change.
                                            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");
                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                            String imageFileName = "JPEG_" + timeStamp + "_";
                                            File image = null;
                                            try {
                                                image = File.createTempFile(
                                                        imageFileName,
                                                        ".jpg",
                                                        takePhotoDir
                                                );
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            activity.toSetField = PhotoFieldL.this;

                                            Intent it = new Intent(activity, EditImageActivity.class);
                                            it.putExtra("file_path", s);
                                            // The tapped list and index are saved for getImageList
                                            // and getImagePosition, and entry i is dropped from
                                            // the value array before the editor starts, while the
                                            // grid is left as it is here.
                                            setImagePath(arrayList, i);
                                            JSONArray array = new JSONArray();

                                            if (name.startsWith("extendDocFile")) {
                                                for (int j = 0; j < valuesDoc.length(); j++) {
                                                    if (j != i) {
                                                        try {
                                                            array.put(valuesDoc.get(j));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                valuesDoc = array;
                                            } else {

                                                for (int j = 0; j < values.length(); j++) {
                                                    if (j != i) {
                                                        try {
                                                            array.put(values.get(j));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                values = array;
                                            }

                                            // file_path carries the tapped entry as the source and
                                            // extra_output the new temp file; the result comes
                                            // back under REQUEST_CODE_EDIT_PHOTO.
                                            it.putExtra("extra_output",
                                                    image.getAbsolutePath());
                                            activity.startActivityForResult(it, REQUEST_CODE_EDIT_PHOTO);
                                        }
                                    }).show();
                        } else {
                            activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), arrayList, arrayList, i, false), REQUEST_CODE_PHOTO_PREVIEW);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), arrayList, arrayList, i, false), REQUEST_CODE_PHOTO_PREVIEW);

                }
            }
        } else {
            String filepath = s;

            // Non-image entries map to a path under Global.ROOTDIRETORY/crmv by appending the
            // entry text; the containment check returns early for any entry whose canonical path
            // leaves that folder, such as one with ../ segments.
            String localpath = Global.ROOTDIRETORY + "/crmv/" + filepath;
            File file = new File(localpath);
            if (!isInsideDirectory(new File(Global.ROOTDIRETORY + "/crmv"), file)) {
                return;
            }
            // A file already present is opened at once with the MIME type for its lowercased
            // extension, falling back to application/pdf when no type is known.
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromFile(new File(localpath));


                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastFileName.toLowerCase());
                intent.setDataAndType(uri, mimeType != null ? mimeType : "application/pdf");
                activity.startActivity(intent);
            } else {
                // Otherwise the entry text itself is the request for a download saved at the local
                // path with auto resume on; this local CommonRequestParams hides the params field
                // inside the block.
                CommonRequestParams params = new CommonRequestParams(filepath);
                params.setAutoResume(true);
                params.setSaveFilePath(localpath);
                x.http().get(params, new Callback.ProgressCallback<File>() {
                    @Override
                    public void onWaiting() {

                    }

                    @Override
                    public void onStarted() {

                        // The progress dialog is built only once the download starts; its button
                        // opens the file only when the bar reads 100 and does nothing before that.
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle("下载文件");
                        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        progressDialog.setMax(100);
                        progressDialog.setButton("点击打开", new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                if (progressDialog.getProgress() == 100) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Uri uri = Uri.fromFile(new File(localpath));


                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastFileName.toLowerCase());
                                    intent.setDataAndType(uri, mimeType != null ? mimeType : "application/pdf");
                                    activity.startActivity(intent);
                                }
                            }
                        });
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        progressDialog.setProgress(0);
                    }

                    // The remaining callbacks do nothing, so opening is left to the dialog button
                    // or to a later tap, which finds the file present.
                    @Override
                    public void onSuccess(File result) {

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

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        // Converts bytes to a percentage, e.g. 512 of 2048 gives 25, which drives
                        // both the bar and the check in the open button.
                        long progress = (int) ((100 * current) / total);
                        progressDialog.setProgress((int) (progress));
                    }

                });

            }


        }

    }


    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first, and adds a
     * trailing separator so a sibling such as crmv2 does not match crmv. Example: base /r/crmv and
     * file /r/crmv/../x resolve to /r/crmv/ and /r/x, so the result is false. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the list reference as given, without copying it.
     */
    private void setImagePath(ArrayList<String> arrayList, int i) {
        models = arrayList;
        position = i;
    }


    public ArrayList<String> getImageList() {
        return models;
    }

    public int getImagePosition() {
        return position;
    }

    /**
     * Opens the multi-picker with crmv/IMAGES as its take-photo folder, a limit of 9 and no
     * preselected photos; results come back under REQUEST_CODE_CHOOSE_PHOTO.
     */
    private void choicePhotoWrapper() {
        File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");
        activity.startActivityForResult(BGAPhotoPickerActivity.newIntent(activity, takePhotoDir, 9, null, false), REQUEST_CODE_CHOOSE_PHOTO);
    }

    /**
     * The grid's list is what upload() walks and what the delete and edit indexes refer to.
     */
    public ArrayList<String> getData() {
        return mPhotosSnpl.getData();
    }

  
    /**
     * Called by upload() when every grid entry of the current batch counts as on the server; a
     * batch with a failed, malformed or cancelled upload does not call it.
     */
    public interface OnFinishedUploadListener {
        void onFinish();
    }
}
