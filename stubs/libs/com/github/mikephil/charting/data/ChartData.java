// Stand-in for MPAndroidChart 3.0.x ChartData: the data sets one chart shows.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T> {
    private final List<T> mDataSets;

    protected ChartData(List<T> dataSets) { mDataSets = dataSets; }

    public List<T> getDataSets() { return mDataSets; }

    public DataSet<?> getSet(int i) { return (DataSet<?>) mDataSets.get(i); }

    public int getEntryCount() {
        int n = 0;
        for (int i = 0; i < mDataSets.size(); i++) n += getSet(i).getEntries().size();
        return n;
    }

    public void setValueTextSize(float size) {
        for (int i = 0; i < mDataSets.size(); i++) getSet(i).setValueTextSize(size);
    }

    public void setDrawValues(boolean enabled) {
        for (int i = 0; i < mDataSets.size(); i++) getSet(i).setDrawValues(enabled);
    }
}
