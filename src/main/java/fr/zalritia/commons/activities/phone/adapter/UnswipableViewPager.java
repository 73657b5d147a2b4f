package fr.zalritia.commons.activities.phone.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose pages change by swiping only when swiping is enabled; otherwise only through code
 * (the phone home screen's menu bar).
 */
public class UnswipableViewPager extends ViewPager {

    private boolean enabledSwipe = true;

    public UnswipableViewPager(Context context) {
        super(context);
    }

    public UnswipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSwipe(boolean enabledSwipe) {
        this.enabledSwipe = enabledSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return enabledSwipe && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enabledSwipe && super.onTouchEvent(event);
    }
}
