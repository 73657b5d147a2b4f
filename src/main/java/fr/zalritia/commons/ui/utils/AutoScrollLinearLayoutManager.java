package fr.zalritia.commons.ui.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A vertical list that keeps showing its last row when rows are added (the customer display's basket). */
public class AutoScrollLinearLayoutManager extends LinearLayoutManager {

    public AutoScrollLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
        setStackFromEnd(true);
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        recyclerView.post(() -> {
            if (getItemCount() > 0) {
                recyclerView.smoothScrollToPosition(getItemCount() - 1);
            }
        });
    }
}
