// Small replacement for expandablerecyclerview (com.thoughtbot.expandablerecyclerview), which no
// package registry reachable here serves. Written only from this app's callers (OrderHistoryAdapter,
// TradeGroup): groups with children, a tap on a group row expands or collapses it.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a group's row. A click on the row is passed to the adapter, which toggles the group and
 * then calls {@link #expand()} or {@link #collapse()} on this holder. Subclasses override those two
 * (calling super) to show the state.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** Hears clicks on a group row; set by the adapter. */
    public interface OnGroupClickListener {
        void onGroupClick(GroupViewHolder holder, int flatPosition);
    }

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onGroupClick(this, position);
        }
    }

    /** Called when the group has been expanded. */
    public void expand() {
    }

    /** Called when the group has been collapsed. */
    public void collapse() {
    }
}
