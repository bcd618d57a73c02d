// Small replacement for expandablerecyclerview (com.thoughtbot.expandablerecyclerview), which no
// package registry reachable here serves. Written only from this app's callers (OrderHistoryAdapter,
// TradeGroup): groups with children, a tap on a group row expands or collapses it.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holds the row of one item of a group. */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
