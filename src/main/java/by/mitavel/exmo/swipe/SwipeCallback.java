/*
 * Drives swipe gestures on alert rows through ItemTouchHelper. The draw, clear and select hooks
 * are all applied to the holder's foreground layout, so only that layout moves while the
 * background stays visible beneath it. A finished swipe is forwarded to OnSwipeListener with the
 * holder, the direction and the adapter position. Each of these hooks casts the holder to
 * AlertsRVAdapter.AlertViewHolder, so the callback only fits a RecyclerView that uses that
 * adapter.
 */
package by.mitavel.exmo.swipe;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import by.mitavel.exmo.adapters.AlertsRVAdapter;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private OnSwipeListener listener;
    public interface OnSwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    public SwipeCallback(int dragDirs, int swipeDirs, OnSwipeListener listener)
    {
        super(dragDirs, swipeDirs);

        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target)
    {
        // Reports every move as accepted without changing any data. Whether drags can start at all
        // depends on the dragDirs given to the constructor.
        return true;
    }

    // Only the foreground layout is moved; the background stays in place under it.
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        RelativeLayout foregroundView = ((AlertsRVAdapter.AlertViewHolder) viewHolder).foregroundLayout;

        // Passing foregroundView instead of the whole item view is what leaves the background
        // layout in place.
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        RelativeLayout foregroundView = ((AlertsRVAdapter.AlertViewHolder) viewHolder).foregroundLayout;
        // Resets the translation on the foreground only, because that is the only view the draw
        // hooks moved.
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {

        RelativeLayout foregroundView = ((AlertsRVAdapter.AlertViewHolder) viewHolder).foregroundLayout;

        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, int actionState)
    {
        // ItemTouchHelper calls this with a null holder when an interaction ends, so the null
        // check skips that case.
        if (viewHolder != null)
        {
            RelativeLayout foregroundView = ((AlertsRVAdapter.AlertViewHolder) viewHolder).foregroundLayout;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection)
    {
        // Adds nothing beyond the superclass conversion of relative directions into absolute ones.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has pending
        // changes, and the listener receives that value unchanged.
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
