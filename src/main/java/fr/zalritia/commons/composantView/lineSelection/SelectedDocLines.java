/*
 * Opens a popup of selectable lines. show checks that there are lines, builds a titled white panel
 * whose SelectLinesItems part reports the choice, and wraps the panel in a dialog. The done flag
 * tells a choice from a plain closing, so the dismiss listener runs only when the dialog closes
 * without a choice. setMessageNoLine is read when show runs, so it must be called before it.
 */
package fr.zalritia.commons.composantView.lineSelection;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.viewItems.SelectLinesItems;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.objectTools.LineAndQtes;

/**
 * A popup to choose a document's lines (a gift ticket's lines): the listener gets the choice; with
 * no line to choose the "no line" message shows. Closing it without choosing runs the dismiss
 * listener.
 */
public class SelectedDocLines {

    /** Receives the chosen lines with their quantities. */
    public interface DismissWithLines extends ILinesSelected {
        /**
         * Lets a lambda on run stand in for an ILinesSelected, because onDone forwards to it.
         */
        void run(List<LineAndQtes> list);

        @Override
        default void onDone(List<LineAndQtes> lineAndQtes) {
            run(lineAndQtes);
        }
    }

    private final String title;
    private final List<LineAndQtes> lines;
    private final ILinesSelected listener;
    private String messageNoLine;
    private Runnable onDismissListener;
    private Dialog dialog;
    /**
     * Set when a choice is made, before the dialog is closed, so the dismiss listener does not
     * report a cancel.
     */
    private boolean done;

    public SelectedDocLines(String title, List<LineAndQtes> lines, ILinesSelected listener) {
        this.title = title;
        this.lines = lines;
        this.listener = listener;
    }


    public void setMessageNoLine(String messageNoLine) {
        this.messageNoLine = messageNoLine;
    }

    public void setOnDismissListener(Runnable onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show(Activity activity) {
        // A null or empty list shows a message popup instead, with empty text when no message was
        // set. Closing that popup runs the dismiss listener, as a cancel would.
        if (lines == null || lines.isEmpty()) {
            MessagePopupNice.show(activity, messageNoLine != null ? messageNoLine : "", title, d -> {
                if (onDismissListener != null) {
                    onDismissListener.run();
                }
            });
            return;
        }
        // 16 dp turned into pixels for the screen density: 16 px at density 1, 32 px at density 2.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundResource(R.drawable.dr_solid_white_rounded);
        TextView txtTitle = new TextView(activity);
        txtTitle.setText(title);
        txtTitle.setTextSize(20);
        txtTitle.setGravity(Gravity.CENTER);
        layout.addView(txtTitle);
        FrameLayout container = new FrameLayout(activity);
        layout.addView(container);
        new SelectLinesItems(selected -> {
            // done is set first so that the dismiss listener, whenever it runs, sees that a choice
            // was made. The listener then gets the chosen lines.
            done = true;
            DialogUtils.safeDismiss(dialog);
            listener.onDone(selected);
        }, lines).initView(container);
        // The choice callback reads the field dialog only when a choice is made, and by then it is
        // set here.
        dialog = DialogUtils.createAndShow(activity, layout, true, true);
        // A closing without a choice reports a cancel. A choice sets done first, so its own
        // closing does not.
        dialog.setOnDismissListener(d -> {
            if (!done && onDismissListener != null) {
                onDismissListener.run();
            }
        });
    }
}
