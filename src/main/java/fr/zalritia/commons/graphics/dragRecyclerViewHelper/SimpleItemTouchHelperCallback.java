/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter, so rows can be dragged
 * vertically and swiped towards the start or the end. Moves and swipes are passed on with adapter
 * positions. When a drag starts, its starting position is kept in dragFrom; when the row is
 * released, clearView reports the drop with that position and resets it. Rows that implement
 * ItemTouchHelperViewHolder are told when they are picked up and when they are released.
 */
package fr.zalritia.commons.graphics.dragRecyclerViewHelper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Lets rows be dragged up and down (long press) and swiped sideways, telling the adapter. */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    /**
     * Position where the current drag began, or NO_POSITION when no drag is running. Only a drag
     * sets it, so releasing a swiped row reports no drop.
     */
    private int dragFrom = RecyclerView.NO_POSITION;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The first argument gives the drag directions, the second the swipe directions. A long
        // press starts a drag, as ItemTouchHelper does by default.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The helper also calls this with a null holder when it goes back to idle, hence the null
        // check.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFrom = viewHolder.getAdapterPosition();
            adapter.onDragStart(dragFrom);
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            }
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        // onItemDropped receives the start position, not the final one: a row dragged from 2 to 5
        // reports 2.
        if (dragFrom != RecyclerView.NO_POSITION) {
            adapter.onItemDropped(dragFrom);
            dragFrom = RecyclerView.NO_POSITION;
        }
    }
}
