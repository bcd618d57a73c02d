// Small replacement for expandablerecyclerview (com.thoughtbot.expandablerecyclerview), which no
// package registry reachable here serves. Written only from this app's callers (OrderHistoryAdapter,
// TradeGroup): groups with children, a tap on a group row expands or collapses it.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Shows each group as a row, and beneath an expanded group a row per item. Groups start
 * collapsed; a tap on a group's row toggles it. Positions are flat: they count the group rows and
 * the item rows of the expanded groups, in order.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View type of a group row. */
    private static final int GROUP_VIEW_TYPE = 2;
    /** View type of an item row. */
    private static final int CHILD_VIEW_TYPE = 1;

    private final List<? extends ExpandableGroup> groups;
    /** The expanded groups, by identity, so that the state follows a group if the list changes. */
    private final Set<ExpandableGroup> expanded =
            Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup, Boolean>());

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group,
                                               int childIndex);

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup group : groups) {
            count += 1 + (expanded.contains(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP_VIEW_TYPE : CHILD_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP_VIEW_TYPE) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(new GroupViewHolder.OnGroupClickListener() {
                @Override
                public void onGroupClick(GroupViewHolder clicked, int flatPosition) {
                    toggleGroup(clicked, flatPosition);
                }
            });
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] where = locate(position);
        ExpandableGroup group = groups.get(where[0]);
        if (where[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            // A bound row shows the state of its group.
            if (expanded.contains(group)) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            onBindChildViewHolder((CVH) holder, position, group, where[1]);
        }
    }

    /**
     * Expands the group at the flat position if it is collapsed, else collapses it: its item rows
     * are inserted beneath it or removed, and the holder hears expand() or collapse().
     */
    private void toggleGroup(GroupViewHolder holder, int flatPosition) {
        int[] where = locate(flatPosition);
        if (where[1] >= 0) {
            return;
        }
        ExpandableGroup group = groups.get(where[0]);
        int itemCount = group.getItemCount();
        if (expanded.remove(group)) {
            if (itemCount > 0) {
                notifyItemRangeRemoved(flatPosition + 1, itemCount);
            }
            holder.collapse();
        } else {
            expanded.add(group);
            if (itemCount > 0) {
                notifyItemRangeInserted(flatPosition + 1, itemCount);
            }
            holder.expand();
        }
    }

    /** The group index and the item index (-1 for the group's own row) at a flat position. */
    private int[] locate(int flatPosition) {
        int rest = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            if (rest == 0) {
                return new int[]{i, -1};
            }
            rest--;
            ExpandableGroup group = groups.get(i);
            if (expanded.contains(group)) {
                int count = group.getItemCount();
                if (rest < count) {
                    return new int[]{i, rest};
                }
                rest -= count;
            }
        }
        throw new IndexOutOfBoundsException("flat position " + flatPosition + " of " + getItemCount());
    }
}
