// Stand-in for MPAndroidChart 3.0.x IBarDataSet: the type bar data sets are handled by (BarDataSet).
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
