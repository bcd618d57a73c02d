// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry reachable
// here serves. Written only from this app's calls: settings are stored, data is kept and its
// values computed, and nothing is rendered.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The y axis a data set is plotted against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    /** Room kept above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /** Room kept below the lowest value, in percent of the range. */
    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }
}
