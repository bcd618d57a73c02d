// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.components.YAxis;

/** The common base of the data sets: a labelled list of entries and how they are shown. */
public abstract class DataSet<T extends Entry> {

    private final List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
    }

    /** The entries, the very list that was given. */
    public List<T> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    /** The entry whose x is nearest to the given x (the first of equals), or null if none. */
    public T getEntryForXValue(float x) {
        T best = null;
        for (T e : values) {
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                best = e;
            }
        }
        return best;
    }

    public String getLabel() {
        return label;
    }

    /** The lowest y over the entries; Float.MAX_VALUE when there are none. */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T e : values) {
            min = Math.min(min, lowOf(e));
        }
        return min;
    }

    /** The highest y over the entries; -Float.MAX_VALUE when there are none. */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T e : values) {
            max = Math.max(max, highOf(e));
        }
        return max;
    }

    /** The lowest value an entry reaches; its y unless a subclass says otherwise. */
    protected float lowOf(T e) {
        return e.getY();
    }

    /** The highest value an entry reaches; its y unless a subclass says otherwise. */
    protected float highOf(T e) {
        return e.getY();
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }
}
