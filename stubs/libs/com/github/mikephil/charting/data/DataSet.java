// Stand-in for MPAndroidChart 3.0.x DataSet: a labelled list of entries with its colours and value text.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    private final List<E> mEntries;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private int mValueTextColor = Color.BLACK, mHighLightColor = Color.rgb(255, 187, 115);
    private float mValueTextSize = 9f;
    private boolean mDrawValues = true;
    protected boolean mDrawHorizontalHighlight;

    public DataSet(List<E> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<E>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public List<E> getEntries() { return mEntries; }

    public String getLabel() { return mLabel; }

    public List<Integer> getColors() { return mColors; }

    public void setColors(List<Integer> colors) { mColors = new ArrayList<>(colors); }

    public void setColors(int... colors) {
        mColors = new ArrayList<>();
        for (int c : colors) mColors.add(c);
    }

    public void setColor(int color) { setColors(color); }

    /** The colour of entry i; the colours repeat when there are fewer colours than entries. */
    public int getColor(int i) { return mColors.isEmpty() ? Color.GRAY : mColors.get(i % mColors.size()); }

    public int getValueTextColor() { return mValueTextColor; }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    /** In dp. */
    public float getValueTextSize() { return mValueTextSize; }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    public boolean isDrawValuesEnabled() { return mDrawValues; }

    public int getHighLightColor() { return mHighLightColor; }

    public void setHighLightColor(int color) { mHighLightColor = color; }

    public boolean isHorizontalHighlightIndicatorEnabled() { return mDrawHorizontalHighlight; }
}
