/*
 * Keeps the back header as child 0, with at most one part's layout after it. setcurrentFragment
 * swaps that layout, records the part's id in fragmentIds the first time it is shown, and reports
 * the id's rank. Ranks follow the order in which ids were first shown and are never removed, so
 * going back to an earlier part gives its old rank. Without a listener, the manager shows the
 * header itself for any rank other than 0.
 */
package fr.zalritia.commons.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.R;

/**
 * A container that shows one LMBRefreshFragments at a time under a "back" header. The listener
 * gets the rank of the shown part among those shown so far (0 for the first, the main one).
 */
public class RefreshFragmentManager extends LinearLayout {

    public interface OnSwitchViewListener {
        void onSwitchView(int currentFragment);
    }

    private final TextView header;
    /**
     * Ids in the order they were first shown; an id's index is the rank reported.
     */
    private final List<Integer> fragmentIds = new ArrayList<>();
    private LMBRefreshFragments currentFragment;
    private OnSwitchViewListener onSwitchViewListener;

    public RefreshFragmentManager(Context context) {
        this(context, null);
    }

    public RefreshFragmentManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setId(R.id.panier_fragment_manager_header);
        header.setText(R.string.back);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSwitchViewListener(OnSwitchViewListener listener) {
        this.onSwitchViewListener = listener;
    }

    /** Shows that part's layout in place of the current one. */
    public void setcurrentFragment(LMBRefreshFragments fragment) {
        View layout = fragment.getMainLayout();
        // When the same layout is already shown it stays in place, and only the part reference is
        // updated.
        if (currentFragment == null || currentFragment.getMainLayout() != layout) {
            // Child 0 is the header, so every child after it is removed.
            while (getChildCount() > 1) {
                removeViewAt(1);
            }
            // A view can have only one parent, so the layout is taken from its former parent
            // before it is added here.
            if (layout.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) layout.getParent()).removeView(layout);
            }
            addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        currentFragment = fragment;
        if (!fragmentIds.contains(fragment.getIdFragment())) {
            fragmentIds.add(fragment.getIdFragment());
        }
        int rank = fragmentIds.indexOf(fragment.getIdFragment());
        if (onSwitchViewListener != null) {
            onSwitchViewListener.onSwitchView(rank);
        } else {
            // When a listener is set, the header is left untouched and the listener handles the
            // rank.
            header.setVisibility(rank == 0 ? GONE : VISIBLE);
        }
    }

    /** The id of the part shown, -1 before any. */
    public int getCurrentId() {
        return currentFragment == null ? -1 : currentFragment.getIdFragment();
    }
}
