/*
 * Builds the whole popup in code when the activity is created: a vertical column with a header row
 * (title plus an optional close button) above a frame that fills the rest and receives the
 * subclass's content. The subclass supplies the title, the content view and the log element for
 * the close tap, and may override getHauteur. showCloseButton is read during onCreate, right after
 * super.onCreate. Once the content is set, the window is resized to the full width and a fraction
 * of the display height.
 */
package fr.zalritia.commons.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;

/**
 * Popup with a title bar (getTitre), a close button unless showCloseButton is set to false
 * before onCreate, and the content built by getView. Its height on screen is a share of the
 * screen given by getHauteur.
 */
public abstract class AdvancedActivityPopup extends RCPopupActivity {

    /**
     * Share of the display height given to the popup window; on a 2000-pixel-high screen SMALL
     * gives 800, MEDIUM 1200 and TALL 1800 pixels.
     */
    public enum Hauteur {
        SMALL(0.4f), MEDIUM(0.6f), TALL(0.9f);

        private final float part;

        Hauteur(float part) {
            this.part = part;
        }
    }

    protected boolean showCloseButton = true;

    protected abstract String getTitre();

    protected abstract View getView(ViewGroup containerGlobal);

    protected abstract Log_User.Element getActionForClose();

    protected Hauteur getHauteur() {
        return Hauteur.MEDIUM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout global = new LinearLayout(this);
        global.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titre = new TextView(this);
        titre.setText(getTitre());
        titre.setTextSize(20);
        // Zero width with weight 1 lets the title take all the width the close button leaves,
        // which pushes the button to the right edge.
        header.addView(titre, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (showCloseButton) {
            Button close = new Button(this);
            close.setText("X");
            // The listener is built with the subclass's log element for the close action, and its
            // performClick only finishes this activity.
            close.setOnClickListener(new PerformedClickListener(getActionForClose()) {
                @Override
                public void performClick(View v) {
                    finish();
                }
            });
            header.addView(close);
        }
        global.addView(header);

        FrameLayout container = new FrameLayout(this);
        // Height 0 with weight 1 makes the content frame take all the height left under the
        // header.
        global.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The frame is passed so the subclass can inflate against it; a null result leaves the
        // frame empty.
        View content = getView(container);
        if (content != null) {
            container.addView(content);
        }
        setContentView(global);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Runs after setContentView, and the int cast truncates the fractional pixel count.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (metrics.heightPixels * getHauteur().part));
    }
}
