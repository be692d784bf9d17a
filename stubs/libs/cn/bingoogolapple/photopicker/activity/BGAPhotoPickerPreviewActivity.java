// Stand-in for BGAPhotoPicker's BGAPhotoPickerPreviewActivity: shows the preview photos one at a time with a box
// to keep or drop each from the selection (at most max), and returns the selection as the picker does.
package cn.bingoogolapple.photopicker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import java.util.ArrayList;

public class BGAPhotoPickerPreviewActivity extends BGAPhotoPreviewActivity {
    private ArrayList<String> mSelected;
    private CheckBox mCheck;

    public static Intent newIntent(Context context, int maxChooseCount, ArrayList<String> selectedPhotos,
                                   ArrayList<String> previewPhotos, int currentPosition, boolean isFromTakePhoto) {
        return new Intent(context, BGAPhotoPickerPreviewActivity.class)
                .putExtra(BGAPhotoPickerActivity.EXTRA_MAX, maxChooseCount)
                .putStringArrayListExtra(BGAPhotoPickerActivity.EXTRA_SELECTED, selectedPhotos)
                .putStringArrayListExtra(EXTRA_PHOTOS, previewPhotos)
                .putExtra(EXTRA_POSITION, currentPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSelected = new ArrayList<>(BGAPhotoPickerActivity.getSelectedImages(getIntent()));
        super.onCreate(savedInstanceState);
        final int max = getIntent().getIntExtra(BGAPhotoPickerActivity.EXTRA_MAX, 1);
        mCheck = new CheckBox(this);
        mCheck.setText("选择");
        mCheck.setOnClickListener(v -> {
            if (mPhotos.isEmpty()) return;
            String photo = mPhotos.get(mPosition);
            if (!mCheck.isChecked()) mSelected.remove(photo);
            else if (!mSelected.contains(photo) && mSelected.size() < max) mSelected.add(photo);
            mCheck.setChecked(mSelected.contains(photo));
        });
        mRoot.addView(mCheck);
        show(mPosition);
    }

    @Override
    protected void show(int position) {
        super.show(position);
        if (mCheck != null && !mPhotos.isEmpty()) mCheck.setChecked(mSelected.contains(mPhotos.get(mPosition)));
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(BGAPhotoPickerActivity.EXTRA_SELECTED, mSelected));
        super.finish();
    }
}
