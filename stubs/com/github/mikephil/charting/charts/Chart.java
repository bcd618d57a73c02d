// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Base of the chart views. It keeps the data, the description and legend, and the selection
 * listener. Drawing is left to View, which paints the background only.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;
    private int maxVisibleValueCount = 100;
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        highlighted = null;
    }

    public T getData() {
        return mData;
    }

    public Description getDescription() {
        return description;
    }

    /** A null description means none is shown. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Sets the highlighted values without telling the listener; null clears them. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
    }

    /**
     * Selects the value that the highlight points at, as a tap on it would. The entry is the one of
     * data set {@code high.getDataSetIndex()} whose x is nearest to {@code high.getX()}. With
     * callListener the listener hears onValueSelected(entry, high), or onNothingSelected() when
     * high is null or points at no entry.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry entry = high == null || mData == null ? null : mData.getEntryForHighlight(high);
        highlighted = entry == null ? null : new Highlight[]{high};
        if (callListener && selectionListener != null) {
            if (entry == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(entry, high);
            }
        }
    }
}
