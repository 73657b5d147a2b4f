package fr.zalritia.commons.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Popup whose layout (getLayoutId) has a LinearLayout at its root that the subclass fills in
 * initView. Its title is getLibActivity.
 */
public abstract class ActivityPopup extends RCPopupActivity {

    protected LinearLayout contentLayout;

    protected abstract String getLibActivity();

    protected abstract Integer getLayoutId();

    protected abstract void initView(LinearLayout contentLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(getLayoutId(), null, false);
        contentLayout = root instanceof LinearLayout ? (LinearLayout) root : new LinearLayout(this);
        setTitle(getLibActivity());
        initView(contentLayout);
        setContentView(contentLayout);
    }
}
