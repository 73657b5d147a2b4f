package fr.zalritia.core.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Visibility and size of several views at once.
 */
public class ViewUtils {

    public static void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /** VISIBLE when the condition holds, GONE otherwise. */
    public static void setViewsVisibleOnCondition(boolean condition, View... views) {
        setViewsVisibility(condition ? View.VISIBLE : View.GONE, views);
    }

    public static void setViewsVisibleOnCondition(boolean condition, int visibilityIfTrue, int visibilityIfFalse, View... views) {
        setViewsVisibility(condition ? visibilityIfTrue : visibilityIfFalse, views);
    }

    /**
     * Once the reference is laid out, the other views take its height.
     */
    public static void setViewSameHeight(View reference, View... views) {
        reference.post(() -> {
            int height = reference.getHeight();
            for (View view : views) {
                if (view == null) {
                    continue;
                }
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    params.height = height;
                    view.setLayoutParams(params);
                }
            }
        });
    }
}
