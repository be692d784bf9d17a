// Stand-in for BGAPhotoPicker's BGAPhotoPreviewActivity: shows the photos it is given (file path or URL, through
// Glide) one at a time; a tap shows the next. Nothing is saved.
package cn.bingoogolapple.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class BGAPhotoPreviewActivity extends Activity {
    static final String EXTRA_PHOTOS = "EXTRA_PREVIEW_PHOTOS", EXTRA_POSITION = "EXTRA_CURRENT_POSITION";
    protected ArrayList<String> mPhotos;
    protected int mPosition;
    protected LinearLayout mRoot;
    private ImageView mImage;

    public static Intent newIntent(Context context, File saveImgDir, String photoPath) {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photoPath);
        return new Intent(context, BGAPhotoPreviewActivity.class).putStringArrayListExtra(EXTRA_PHOTOS, photos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotos = getIntent().getStringArrayListExtra(EXTRA_PHOTOS);
        if (mPhotos == null) mPhotos = new ArrayList<>();
        mRoot = new LinearLayout(this);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mImage = new ImageView(this);
        mImage.setOnClickListener(v -> show(mPosition + 1));
        mRoot.addView(mImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(mRoot);
        show(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    protected void show(int position) {
        if (mPhotos.isEmpty()) return;
        mPosition = Math.max(0, position) % mPhotos.size();
        setTitle((mPosition + 1) + "/" + mPhotos.size());
        Glide.with(this).load(mPhotos.get(mPosition)).into(mImage);
    }
}
