// Stand-in for MPAndroidChart 3.0.x ILineDataSet: the type line data sets are handled by (LineDataSet).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
