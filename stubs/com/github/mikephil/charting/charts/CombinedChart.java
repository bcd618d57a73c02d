// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

/** Candles and lines in one chart. */
public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
