// Small replacement for expandablerecyclerview (com.thoughtbot.expandablerecyclerview), which no
// package registry reachable here serves. Written only from this app's callers (OrderHistoryAdapter,
// TradeGroup): groups with children, a tap on a group row expands or collapses it.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/** A titled group whose items are shown beneath its row when it is expanded. */
public class ExpandableGroup<T> {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    /** The items, the very list that was given. */
    public List<T> getItems() {
        return items;
    }

    /** The number of items; 0 when the list is null. */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
