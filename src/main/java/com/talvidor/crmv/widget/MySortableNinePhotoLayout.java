package com.talvidor.crmv.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talvidor.crmv.R;

import java.util.ArrayList;

/**
 * The nine-photo grid of a photo field: the photos (paths or URLs), a delete mark on each unless read-only,
 * and a plus item while there is room; taps go to the Delegate.
 */
public class MySortableNinePhotoLayout extends MyGridView {
    public interface Delegate {
        void onClickAddNinePhotoItem(MySortableNinePhotoLayout layout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(MySortableNinePhotoLayout layout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(MySortableNinePhotoLayout layout, View view, int position, String model, ArrayList<String> models);
    }

    private ArrayList<String> data = new ArrayList<>();
    private boolean plusSwitchOpened = true, readOnly, sortable;
    private int plusDrawableResId = R.mipmap.addbtn;
    private final int maxItemCount = 9;
    private Delegate delegate;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return data.size() + (isPlus(data.size()) ? 1 : 0); }
        @Override public Object getItem(int position) { return position < data.size() ? data.get(position) : null; }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FrameLayout item = new FrameLayout(getContext());
            int size = getResources().getDisplayMetrics().widthPixels / 5;
            item.setLayoutParams(new AbsListView.LayoutParams(size, size));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(image, new FrameLayout.LayoutParams(size, size));
            if (position >= data.size()) {
                image.setImageResource(plusDrawableResId);
                return item;
            }
            Glide.with(getContext()).load(data.get(position)).placeholder(R.mipmap.bga_pp_ic_holder_light).into(image);
            if (!readOnly) {
                ImageView delete = new ImageView(getContext());
                delete.setImageResource(android.R.drawable.ic_delete);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null)
                            delegate.onClickDeleteNinePhotoItem(MySortableNinePhotoLayout.this, v, position, data.get(position), data);
                    }
                });
                item.addView(delete, new FrameLayout.LayoutParams(size / 3, size / 3, Gravity.TOP | Gravity.END));
            }
            return item;
        }
    };

    public MySortableNinePhotoLayout(Context context) {
        super(context);
    }

    public MySortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isPlus(int position) {
        return position == data.size() && plusSwitchOpened && !readOnly && data.size() < maxItemCount;
    }

    /** Sets up the grid for the screen it is on. */
    public void init(Activity activity) {
        setNumColumns(4);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate == null) return;
                if (position < data.size())
                    delegate.onClickNinePhotoItem(MySortableNinePhotoLayout.this, view, position, data.get(position), data);
                else
                    delegate.onClickAddNinePhotoItem(MySortableNinePhotoLayout.this, view, position, data);
            }
        });
    }

    public void setData(ArrayList<String> photos) {
        data = photos == null ? new ArrayList<String>() : photos;
        adapter.notifyDataSetChanged();
    }

    public ArrayList<String> getData() { return data; }

    public void removeItem(int position) {
        data.remove(position);
        adapter.notifyDataSetChanged();
    }

    public int getMaxItemCount() { return maxItemCount; }

    public void setIsPlusSwitchOpened(boolean opened) { plusSwitchOpened = opened; adapter.notifyDataSetChanged(); }

    public void setIsReadOnly(boolean readOnly) { this.readOnly = readOnly; adapter.notifyDataSetChanged(); }

    public void setPlusDrawableResId(int resId) { plusDrawableResId = resId; }

    public void setIsSortable(boolean sortable) { this.sortable = sortable; }

    public void setDelegate(Delegate delegate) { this.delegate = delegate; }
}
