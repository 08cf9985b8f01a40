/*
 * Drives swipe-to-delete on the config list: ItemTouchHelper reports a left or right swipe, and
 * the row's adapter position is passed to the adapter's onItemDissmiss.
 */
package com.zalvotor.ras1ution.custom;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * A swipe left or right on a config row asks the adapter to remove it; rows are not dragged.
 */
public class Config_List_SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final Config_Button_ItemTouchHelperAdapter mAdapter;

    public Config_List_SimpleItemTouchHelperCallback(Config_Button_ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The drag flags are 0, so a user drag never reaches onMove; only left and right swipes
        // are enabled.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the adapter changed during
        // the swipe, and the adapter receives it as it is.
        mAdapter.onItemDissmiss(viewHolder.getAdapterPosition());
    }
}
