/*
 * Shows the signed-in employee's profile screen: name, avatar and a set of menu rows, plus avatar
 * changes and logout. onCreateView injects the layout and views through xUtils, onActivityCreated
 * wires the listeners, and onResume either fetches the employee record (while data is still null)
 * or redraws from the cached JSON text in data, or from imagePath after an upload. The fetch goes
 * through CommonHttpCallback back into onSuccess with RC_TOMYINFO, which caches the record, picks
 * the placeholder drawable into imageId and loads the avatar. A picked photo comes back through
 * onActivityResult, optionally through the image editor, into uploadImage, which posts the file
 * and then writes it to the employee record. Logout posts to the server, then resets global state
 * and ends the push, phone and chat sessions.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.demo.DesignActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.linphone.LinphoneManager;

import zhangphil.iosdialog.widget.ActionSheetDialog;
import zhangphil.iosdialog.widget.AlertDialog;

@ContentView(R.layout.fragment_mine)
public class MineFragment extends Fragment implements HttpCallbackListener, View.OnClickListener {


    public String TAG = "MineFragment";
    /**
     * Avatar view. Clicking it opens the photo picker, and uploadImage redraws it after a
     * successful upload.
     */
    @ViewInject(R.id.mine_image)
    private ImageView employee_photo;

    /**
     * onActivityResult matches this request code to the photo picker's result.
     */
    public static final int REQUEST_CODE = 2;//修改头像具体实现


    @ViewInject(R.id.mine_name)
    private TextView employee_name;
    @ViewInject(R.id.rv_mine)
    private RelativeLayout main_relative_1;
    @ViewInject(R.id.rv_password)
    private RelativeLayout main_relative_2;
    @ViewInject(R.id.rv_about_us)
    private RelativeLayout main_relative_3;
    @ViewInject(R.id.rv_compline)
    private RelativeLayout main_relative_4;
    @ViewInject(R.id.rv_quit)
    private RelativeLayout main_relative_7;
    @ViewInject(R.id.rv_message)
    private RelativeLayout main_relative_5;
    @ViewInject(R.id.rv_design)
    private RelativeLayout main_relative_6;
    /**
     * Drawable used as the avatar placeholder and error image. It starts as the male image, and
     * onSuccess switches it by the record's gender before the avatar is loaded.
     */
    private int imageId =R.mipmap.mine_male;

    private static final int RC_EMPLOYEE = 5;
    /**
     * Passed to CommonHttpCallback so that onSuccess can recognise the employee-record response.
     */
    private static final int RC_TOMYINFO = 6;
    /**
     * Wait dialog for the logout request. onStop hides it through hideDialog.
     */
    private WaitDialog progressDialog;
    /**
     * Wait dialog for the employee fetch. onSuccess dismisses it for RC_TOMYINFO, and onError
     * hides it.
     */
    private WaitDialog refreshDialog;
    /**
     * Handle of the pending logout post, kept so that cancelling the wait dialog can cancel the
     * request.
     */
    private Callback.Cancelable request;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflates the layout named in @ContentView and fills every @ViewInject field. The
        // listeners in initView depend on this having happened first.
        return x.view().inject(this,inflater,container);
    }

    /**
     * All seven rows share this fragment as their listener, and onClick tells them apart by view
     * identity. The avatar gets its own listener.
     */
    public void initView() {

         /*个人设置*/
        main_relative_1.setOnClickListener(this);
        main_relative_2.setOnClickListener(this);
        main_relative_3.setOnClickListener(this);
        main_relative_4.setOnClickListener(this);
        main_relative_5.setOnClickListener(this);
        main_relative_6.setOnClickListener(this);
        main_relative_7.setOnClickListener(this);
        //设置头像
        employee_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the /crmv/IMAGES directory on external storage, and its result
                // returns to onActivityResult under REQUEST_CODE.
                File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");
                startActivityForResult(BGAPhotoPickerActivity.newIntent(getActivity(), takePhotoDir, 1, null, false), REQUEST_CODE);
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // data stays null until a fetch has returned a record, so the first show (or a show after
        // a failed fetch) loads from the server. Later resumes redraw from the cache without a
        // request.
        if (data == null) {
            refresh();
        } else {
            // imagePath is set only after an upload was accepted. It wins over the cached record,
            // whose photo fields still describe the previous avatar. The name is not touched on
            // this path, so it keeps its current text.
            if(imagePath != null) {
                Glide.with(getActivity()).load(imagePath).asBitmap().placeholder(imageId).into(employee_photo);
            } else {
                try {
                    JSONObject obj = new JSONObject(data);
                    // getString throws a JSONException when "name" is missing. The catch below
                    // then skips all of the avatar handling.
                    if (!ValueUtil.isEmpty(obj.getString("name"))) {
                        employee_name.setText(obj.getString("name"));
                    }
                    // A photo object with both fileUrl and name gives the URL fileUrl + "/" +
                    // name. For example, "files" and "a.jpg" give "files/a.jpg". Any other shape
                    // falls back to the imageId drawable.
                    if (obj.has("photo")) {
                        Object object = obj.get("photo");

                        if (object instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) object;
                            if (jsonObject.has("fileUrl") && jsonObject.has("name")) {
                                String fileUrl = jsonObject.getString("fileUrl");
                                String name = jsonObject.getString("name");
                                String path = fileUrl + "/" + name;

                                Glide.with(getActivity().getApplicationContext()).load(path).asBitmap().placeholder(imageId).error(imageId).into(employee_photo);
                            } else {
                                employee_photo.setImageResource(imageId);
                            }
                        }else{
                            employee_photo.setImageResource(imageId);
                        }
                    } else {
                        // Without a photo, extendDocFile1 may hold JSON array text, and only its
                        // first element is used. When that element has no fileUrl, the base is
                        // Global.FILEURL cut at its last slash, so "base/upload" becomes "base".
                        // An empty array makes getJSONObject(0) throw, which the catch handles.
                        if(obj.has("extendDocFile1")) {
                            String extendDocFile = obj.getString("extendDocFile1");
                            if (!ValueUtil.isEmpty(extendDocFile)) {
                                JSONObject jsonObject = new JSONArray(extendDocFile).getJSONObject(0);
                                String fileUrl;
                                if (jsonObject.has("fileUrl")) {
                                    fileUrl = jsonObject.getString("fileUrl");
                                } else {
                                    int lastIndex = Global.FILEURL.lastIndexOf("/");
                                    fileUrl = Global.FILEURL.substring(0, lastIndex);
                                }
                                String url = fileUrl + "/" + jsonObject.getString("name");
                                Glide.with(getActivity().getApplicationContext()).load(url).asBitmap().placeholder(imageId).error(imageId).into(employee_photo);
                            } else {
                                employee_photo.setImageResource(imageId);
                            }
                        } else {
                            employee_photo.setImageResource(imageId);
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged, and the avatar and name stay as they were.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void refresh() {
        // Each call creates a new wait dialog. It is dismissed only by onSuccess for RC_TOMYINFO
        // or by onError.
        refreshDialog = new WaitDialog(getActivity(), "正在加载");
        refreshDialog.show();
        CommonRequestParams rp = new CommonRequestParams(UrlUtil.getListUrl("employee"));
        // The employee id is concatenated with an empty string so that it is sent as a
        // query-string value.
        rp.addQueryStringParameter("id", Global.EMPLOYEE_ID + "");
        x.http().post(rp, new CommonHttpCallback(this, RC_TOMYINFO));
    }

    /**
     * Handles only RC_TOMYINFO. It caches the first record and then resolves the avatar exactly as
     * onResume does, but with the gender-specific imageId.
     */
    @Override
    public void onSuccess(JSONObject json, int resultCode, String result) {
        try {
            if (resultCode == RC_TOMYINFO) {
                refreshDialog.dismiss();
                // getJSONArray throws when "data" is absent, which the catch handles. An empty
                // array returns here with data still null, so the next onResume fetches again.
                if (json.getJSONArray("data") == null || json.getJSONArray("data").length() == 0) {
                    return;
                }
                JSONObject obj = json.getJSONArray("data").getJSONObject(0);
                if (obj != null) {
                    // Caching the record makes later onResume calls take the redraw path, and
                    // toMyInfo passes the same text to the form.
                    data = obj.toString();
                    if(obj.has("gender")) {
                        String gender = obj.getString("gender");
                        if(!ValueUtil.isEmpty(gender)) {
                            // Gender "1" selects the male drawable and "2" the female one. Any
                            // other number keeps the current imageId. This must run before the
                            // loads below, because they use imageId as placeholder and error
                            // image.
                            switch (Integer.parseInt(gender)) {
                                case 1:
                                    imageId = R.mipmap.mine_male;
                                    break;
                                case 2:
                                    imageId = R.mipmap.mine_famale;
                                    break;
                            }
                        }
                    }
                    // From here on, the avatar logic repeats onResume's photo and extendDocFile1
                    // rules, including the Global.FILEURL fallback.
                    if (!ValueUtil.isEmpty(obj.getString("name"))) {
                        employee_name.setText(obj.getString("name"));
                    }
                    if (obj.has("photo")) {
                        Object object = obj.get("photo");

                        if (object instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) object;
                            if (jsonObject.has("fileUrl") && jsonObject.has("name")) {
                                String fileUrl = jsonObject.getString("fileUrl");
                                String name = jsonObject.getString("name");
                                String path = fileUrl + "/" + name;

                                Glide.with(getActivity().getApplicationContext()).load(path).asBitmap().placeholder(imageId).error(imageId).into(employee_photo);
                            } else {
                                employee_photo.setImageResource(imageId);
                            }
                        }else{
                            employee_photo.setImageResource(imageId);
                        }
                    } else {
                        if(obj.has("extendDocFile1")) {
                            String extendDocFile = obj.getString("extendDocFile1");
                            if (!ValueUtil.isEmpty(extendDocFile)) {
                                JSONObject jsonObject = new JSONArray(extendDocFile).getJSONObject(0);
                                String fileUrl;
                                if (jsonObject.has("fileUrl")) {
                                    fileUrl = jsonObject.getString("fileUrl");
                                } else {
                                    int lastIndex = Global.FILEURL.lastIndexOf("/");
                                    fileUrl = Global.FILEURL.substring(0, lastIndex);
                                }
                                String url = fileUrl + "/" + jsonObject.getString("name");
                                Glide.with(getActivity().getApplicationContext()).load(url).asBitmap().placeholder(imageId).error(imageId).into(employee_photo);
                            } else {
                                employee_photo.setImageResource(imageId);
                            }
                        } else {
                            employee_photo.setImageResource(imageId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int resultCode, String result) {
        // Only the wait dialog is hidden. data stays null, so the next onResume tries the fetch
        // again.
        hideDialog(refreshDialog);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }


    /**
     * JSON text of the employee record. It is null until the first successful fetch, and it is
     * read by onResume and toMyInfo.
     */
    private String data;


    private void toMyInfo() {
        // Global.createIntent can return null, and then nothing opens. data may still be null if
        // the fetch has not finished.
        Intent i = Global.createIntent("employee", "employeeMView", FormActivity.class, getContext());
        if (i != null) {
            i.putExtra("data", data);
            i.putExtra("title", getString(R.string.mine_my_info));
            startActivity(i);
        }
    }

    private void toChangePassword() {
        Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
        // The change-password screen receives the employee id under the "data" key.
        i.putExtra("data", Global.EMPLOYEE_ID);
        startActivity(i);
    }

    private void toAboutUs() {
        Intent i = new Intent(getContext(), AboutUsActivity.class);
        startActivity(i);
    }

    private void toVersionMessage() {
        Intent i = new Intent(getContext(), VersionMessageActivity.class);
        startActivity(i);
    }

    private void toUserFeedback() {
        Intent i =new Intent(getContext(),FeedbackActivity.class);
        startActivity(i);
    }
    private void toDesign(){
        Intent i = new Intent(getContext(),DesignActivity.class);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by reference to the injected fields, so each branch depends on those
        // fields being the views that were clicked.
        if (v == main_relative_1) {
            toMyInfo();
        } else if(v == main_relative_2) {
            toChangePassword();
        } else if(v == main_relative_3) {
            toAboutUs();
        } else if(v == main_relative_6) {
            toDesign();
        } else if(v == main_relative_4) {
            toUserFeedback();
        } else if(v == main_relative_5) {
            toVersionMessage();
        } else if(v == main_relative_7) {
            // Logout asks for confirmation first, and the negative button's handler is empty.
            new AlertDialog(getActivity()).builder().setMsg(getString(R.string.submit_loginout)).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog = new WaitDialog(getActivity(), "");
                    // Cancelling the wait dialog cancels the pending logout post through the
                    // request field.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (request != null && !request.isCancelled()) {
                                request.cancel();
                            }
                        }
                    });
                    progressDialog.show();
                    CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("loginout"));
                    // The returned handle is stored in request so that the cancel listener above
                    // can reach this exact call.
                    request = x.http().post(rp, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            try {
                                // Global menus, chart data, user map and module map are reset, and
                                // tracked requests cancelled, before the sessions are torn down.
                                initData();

                                //解除极光绑定
                                JPushInterface.setAliasAndTags(getContext(),"",new HashSet<String>());
                                //删除电话账号
                                LinphoneManager.getInstance().deleteOldAccount();
                                // The chat logout runs only while connected, and on a separate
                                // thread so that its synchronous call does not block the UI
                                // thread.
                                if(EMClient.getInstance().isConnected()) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EMClient.getInstance().logout(true);
                                        }
                                    }).start();

                                }
                                // When Global.isOutLogin is false, the login screen is started
                                // first. In both cases ExitAppUtils then finishes.
                                if (!Global.isOutLogin) {
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    getActivity().startActivity(intent);
                                }
                                ExitAppUtils.getInstance().finish();
                                System.gc();
                            } catch (Exception e) {
                                // A failure anywhere in the teardown is only logged, and the steps
                                // after the failing one are skipped.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable, boolean isOnCallback) {
                            // On failure the dialog closes and a toast is shown. No state has been
                            // reset, so the user can retry.
                            hideDialog(progressDialog);
                            Toast.makeText(getActivity(), "注销失败，请重试", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            }).show();
        }
    }
    /**
     * Local path of the last avatar the server accepted. onResume and the upload callbacks load it
     * directly instead of the server URL.
     */
    private String imagePath;
    /**
     * onActivityResult matches this request code to the image editor's result.
     */
    public static final int ACTION_REQUEST_EDITIMAGE = 9;
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled picker or editor, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                // After picking, the user chooses between uploading the photo as it is and editing
                // it first.
                new ActionSheetDialog(getContext())
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("使用照片", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {

                                    @Override
                                    public void onClick(int which) {
                                        if (data != null) {
                                            // Only the first selected path is used, and an empty
                                            // selection does nothing.
                                            ArrayList<String> selectedImages = BGAPhotoPickerActivity.getSelectedImages(data);
                                            if(selectedImages.size() > 0) {
                                                uploadImage(selectedImages.get(0));
                                            }
                                        }
                                    }
                                })
                        .addSheetItem("编辑照片", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {

                                    @Override
                                    public void onClick(int which) {
                                        if (data != null) {
                                            ArrayList<String> selectedImages = BGAPhotoPickerActivity.getSelectedImages(data);
                                            if(selectedImages.size() > 0) {
                                                String pickedPath = selectedImages.get(0);
                                                // createTempFile makes an empty, uniquely named file
                                                // in /crmv/IMAGES, named JPEG_ plus a
                                                // yyyyMMdd_HHmmss timestamp, a random part and .jpg.
                                                // If that fails, the editor is not opened.
                                                File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");
                                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                String imageFileName = "JPEG_" + timeStamp + "_";
                                                File image = null;
                                                try {
                                                    image = File.createTempFile(  imageFileName,  /* prefix */
                                                            ".jpg",         /* suffix */
                                                            takePhotoDir      /* directory */
                                                    );
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                                Intent it = new Intent(getContext(), EditImageActivity.class);
                                                // The editor reads from file_path and writes its
                                                // output to the extra_output path. That path comes
                                                // back under ACTION_REQUEST_EDITIMAGE and is
                                                // uploaded.
                                                it.putExtra("file_path", pickedPath);
                                                it.putExtra("extra_output", image.getAbsolutePath());
                                                startActivityForResult(it, ACTION_REQUEST_EDITIMAGE);
                                            }
                                        }
                                    }
                                }).show();
            } else if(requestCode == ACTION_REQUEST_EDITIMAGE) {
                // The editor's output path is uploaded, so once stored onResume shows the edited
                // image.
                uploadImage(data.getStringExtra("extra_output"));
            }
        }
    }

    /**
     * Uploads in two steps: first the file itself, then an edit of the employee record pointing at
     * it. A path whose file does not exist does nothing.
     */
    private void uploadImage(final String path) {
        File file = new File(path);
        if(file.exists()) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("上传头像中。。。");
            progressDialog.setCancelable(true);
            progressDialog.show();
            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("uploadFile"));
            rp.addBodyParameter("file", file);
            // fileName is the text after the last slash and mimeType the text after the last dot.
            // For example, "/d/IMG_1.jpg" gives "IMG_1.jpg" and "jpg".
            rp.addBodyParameter("fileName", path.substring(path.lastIndexOf("/") + 1));
            rp.addBodyParameter("mimeType", path.substring(path.lastIndexOf(".") + 1));

            x.http().post(rp, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The shape of the upload response decides how the record is updated. A
                        // docSeed is stored as the photo id. Otherwise orgName and serverFile are
                        // wrapped into an extendDocFile1 array.
                        if (json.has("docSeed")) {
                            long id = json.getLong("docSeed");
                            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getEditSubmitUrl("employee"));
                            rp.addQueryStringParameter("id", "" + Global.EMPLOYEE_ID);
                            rp.addQueryStringParameter("photo", "" + id);
                            x.http().post(rp, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    progressDialog.dismiss();
                                    // imagePath is set only after the record edit succeeded.
                                    // onResume then shows this local file instead of the cached
                                    // record, which is not updated.
                                    imagePath = path;
                                    Glide.with(getActivity()).load(path).asBitmap().placeholder(imageId).into(employee_photo);
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    progressDialog.dismiss();
                                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        } else {
                            // getString throws when either key is missing, and the catch below
                            // dismisses the dialog and shows the error toast.
                            String orgName = json.getString("orgName");
                            String serverFile = json.getString("serverFile");

                            // This one-element array has a name but no fileUrl. When read back,
                            // the avatar URL is therefore built from the Global.FILEURL fallback.
                            JSONObject object = new JSONObject();
                            object.put("orgName", orgName);
                            object.put("name", serverFile);
                            // The entry's id is the current time in milliseconds.
                            object.put("id", System.currentTimeMillis());
                            JSONArray array = new JSONArray();
                            array.put(object);
                            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getEditSubmitUrl("employee"));
                            rp.addQueryStringParameter("id", "" + Global.EMPLOYEE_ID);
                            rp.addQueryStringParameter("extendDocFile1", array.toString());
                            x.http().post(rp, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    progressDialog.dismiss();
                                    imagePath = path;
                                    Glide.with(getActivity()).load(path).asBitmap().placeholder(imageId).into(employee_photo);
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    progressDialog.dismiss();
                                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    progressDialog.dismiss();
                    Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Accepts null or already hidden dialogs. An exception thrown while dismissing is logged
     * rather than propagated.
     */
    public void hideDialog(WaitDialog pd) {
        try {
            if(pd!=null && pd.isShowing()){
                pd.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the logout wait dialog is hidden here.
        hideDialog(progressDialog);
    }

    private void initData() {
        Global.MenuData_work = new JSONArray();
        Global.MenuData_support = new JSONArray();
        Global.CHARTDATA_X = new ArrayList<>();
        Global.CHARTDATA_Y = new ArrayList<>();
        Global.USER = new HashMap<>();
        ModuleUtil.moduleMap = null;
        // Every tracked request in Global.moudleHttp is cancelled. The list itself keeps its
        // entries.
        for (int i = 0; i < Global.moudleHttp.size(); i++) {
            Callback.Cancelable cancelable = Global.moudleHttp.get(i);
            cancelable.cancel();
        }
    }

}
