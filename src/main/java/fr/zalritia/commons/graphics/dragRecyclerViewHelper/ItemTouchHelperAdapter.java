package fr.zalritia.commons.graphics.dragRecyclerViewHelper;

/** A list whose rows can be dragged to another place or swiped away. */
public interface ItemTouchHelperAdapter {
    /** A row dragged over another; true when the move was taken. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** Whether that move is animated. */
    boolean isAnimated(int fromPosition, int toPosition);

    /** The dragged row was dropped. */
    void onItemDropped(int fromPosition);

    void onDragStart(int position);

    /** The row was swiped away. */
    void onItemDismiss(int position);
}
