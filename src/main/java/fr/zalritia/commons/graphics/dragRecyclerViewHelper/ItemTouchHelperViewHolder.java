package fr.zalritia.commons.graphics.dragRecyclerViewHelper;

/** A row that may show that it is being dragged. */
public interface ItemTouchHelperViewHolder {
    default void onItemSelected() {
    }

    default void onItemClear() {
    }
}
