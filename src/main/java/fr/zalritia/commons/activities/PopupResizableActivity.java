/*
 * Hosts a screen's content inside a popup frame whose size comes from four constraint guidelines
 * given as fractions of the screen. onCreate inflates the frame, looks up its container,
 * guidelines and close button, and in tab mode sizes the popup to 60% width and 96% height. The
 * overridden setContentView variants then put subclass content into that container in tab mode, or
 * pass it to the superclass otherwise. Subclass content must therefore be set after
 * super.onCreate, once the container exists.
 */
package fr.zalritia.commons.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.Guideline;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;

public class PopupResizableActivity extends RCPopupActivity {

    private static final float DEFAULT_WIDTH = 0.6f;
    private static final float DEFAULT_HEIGHT = 0.96f;

    private RelativeLayout container;
    private Guideline leftGuideLine;
    private Guideline rightGuideLine;
    private Guideline topGuideLine;
    private Guideline bottomGuideLine;

    protected View btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because the override below would try to add the frame into
        // the container, which is still null here.
        super.setContentView(View.inflate(this, R.layout.popup_resizable_activity, null));
        container = findViewById(R.id.popup_container);
        leftGuideLine = findViewById(R.id.guideline_left);
        rightGuideLine = findViewById(R.id.guideline_right);
        topGuideLine = findViewById(R.id.guideline_top);
        bottomGuideLine = findViewById(R.id.guideline_bottom);
        btnClose = findViewById(R.id.popup_btn_close);
        // Hides any open keyboard before the popup closes.
        btnClose.setOnClickListener(view -> {
            KeyboardUtils.hideKeyboardAll(this);
            finish();
        });
        if(CommonsCore.isTabMode()){
            setPopupSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
    }

    /**
     * Centres the popup by splitting the unused fraction equally between the two sides: for width
     * 0.6, left = (1 - 0.6) / 2 = 0.2 and right = 0.6 + 0.2 = 0.8.
     */
    public void setPopupSize(float width, float height){
        leftGuideLine.setGuidelinePercent((1f - width) /2f );
        rightGuideLine.setGuidelinePercent(width + ((1f - width) /2f )  );

        topGuideLine.setGuidelinePercent((1f - height) /2f );
        bottomGuideLine.setGuidelinePercent(height + ((1f - height) /2f )  );
    }

    @Override
    public void setContentView(View view) {
        if(CommonsCore.isTabMode()) {
            // Content fills the area between the guidelines, and any layout params set by the
            // caller are replaced.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(view);
            // Raises the close button above the new content so it stays visible and clickable.
            btnClose.bringToFront();
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent so the view goes through the tab-mode routing above.
        setContentView(View.inflate(this, layoutResID, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Outside tab mode these params reach the superclass; in tab mode they are overwritten
        // with MATCH_PARENT.
        view.setLayoutParams(params);
        setContentView(view);
    }
}
