// Stand-in for BGAPhotoPicker's BGAPhotoPickerActivity: lists the images in the take-photo folder (and those
// already selected) for a choice of at most max of them, and returns the chosen paths. No camera, no thumbnails.
package cn.bingoogolapple.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class BGAPhotoPickerActivity extends Activity {
    static final String EXTRA_SELECTED = "EXTRA_SELECTED_PHOTOS", EXTRA_MAX = "EXTRA_MAX_CHOOSE_COUNT";
    private static final String EXTRA_DIR = "EXTRA_TAKE_PHOTO_DIR";

    public static Intent newIntent(Context context, File takePhotoDir, int maxChooseCount,
                                   ArrayList<String> selectedPhotos, boolean pauseOnScroll) {
        return new Intent(context, BGAPhotoPickerActivity.class)
                .putExtra(EXTRA_DIR, takePhotoDir != null ? takePhotoDir.getPath() : null)
                .putExtra(EXTRA_MAX, maxChooseCount)
                .putStringArrayListExtra(EXTRA_SELECTED, selectedPhotos);
    }

    /** The chosen paths in a picker result; empty when there are none. */
    public static ArrayList<String> getSelectedImages(Intent data) {
        ArrayList<String> list = data.getStringArrayListExtra(EXTRA_SELECTED);
        return list != null ? list : new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> selected = getSelectedImages(getIntent());
        final ArrayList<String> photos = new ArrayList<>(selected);
        String dir = getIntent().getStringExtra(EXTRA_DIR);
        File[] files = dir != null ? new File(dir).listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            String path = files[i].getPath();
            if (path.toLowerCase().matches(".+\\.(jpe?g|png|gif|webp|bmp)") && !photos.contains(path)) photos.add(path);
        }
        final int max = getIntent().getIntExtra(EXTRA_MAX, 1);
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, photos));
        for (int i = 0; i < selected.size(); i++) list.setItemChecked(i, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > max) list.setItemChecked(position, false);
        });
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            ArrayList<String> chosen = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < photos.size(); i++) if (checked.get(i)) chosen.add(photos.get(i));
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED, chosen));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(ok);
        setContentView(root);
    }
}
