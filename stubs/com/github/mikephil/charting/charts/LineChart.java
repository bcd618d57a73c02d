// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
