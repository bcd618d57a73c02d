// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.data;

import android.graphics.Paint;

import java.util.List;

/** Candles; their range runs from the lowest low to the highest high. */
public class CandleDataSet extends DataSet<CandleEntry> {

    private int shadowColor;
    private float shadowWidth = 3f;
    private int decreasingColor;
    private Paint.Style decreasingPaintStyle = Paint.Style.FILL;
    private int increasingColor;
    private Paint.Style increasingPaintStyle = Paint.Style.STROKE;
    private int neutralColor;

    public CandleDataSet(List<CandleEntry> values, String label) {
        super(values, label);
    }

    @Override
    protected float lowOf(CandleEntry e) {
        return e.getLow();
    }

    @Override
    protected float highOf(CandleEntry e) {
        return e.getHigh();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
    }

    public void setShadowWidth(float width) {
        shadowWidth = width;
    }

    public void setDecreasingColor(int color) {
        decreasingColor = color;
    }

    public void setDecreasingPaintStyle(Paint.Style style) {
        decreasingPaintStyle = style;
    }

    public void setIncreasingColor(int color) {
        increasingColor = color;
    }

    public void setIncreasingPaintStyle(Paint.Style style) {
        increasingPaintStyle = style;
    }

    public void setNeutralColor(int color) {
        neutralColor = color;
    }
}
