// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * Candle and line data shown together. Its data sets are the candle sets followed by the line
 * sets; each setData replaces the data of its kind.
 */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    private CandleData candleData;
    private LineData lineData;

    public CombinedData() {
        super(new ArrayList<DataSet<? extends Entry>>());
    }

    public void setData(CandleData data) {
        candleData = data;
        rebuild();
    }

    public void setData(LineData data) {
        lineData = data;
        rebuild();
    }

    private void rebuild() {
        mDataSets.clear();
        if (candleData != null) {
            mDataSets.addAll(candleData.getDataSets());
        }
        if (lineData != null) {
            mDataSets.addAll(lineData.getDataSets());
        }
    }
}
