/*
 * Renders a document through RCPrintedWrapperPreviewBuilder and shows the resulting view in a
 * dialog, adding print and mail buttons when built with actions. The dialog exists only once
 * onPreviewGenerated has run. Each action button closes it before handing the document to the
 * print screen or to PopupSendMailTicket.
 */
package fr.zalritia.commons.popup.ticket;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.model.document.LMDocument;

/** A document's ticket preview in a popup; with actions, buttons to print it or send it by mail. */
public class PopupDocPreview {

    private final Activity activity;
    private final LMDocument document;
    private final boolean withActions;
    private Dialog dialog;

    public PopupDocPreview(Activity activity, LMDocument document) {
        this(activity, document, false);
    }

    public PopupDocPreview(Activity activity, LMDocument document, boolean withActions) {
        this.activity = activity;
        this.document = document;
        this.withActions = withActions;
    }

    public void show() {
        // The preview is 480 dp wide but never wider than the screen: at density 2 on a 720 px
        // wide screen, 960 px is cut to 720.
        final int width = Math.min(Math.round(480 * activity.getResources().getDisplayMetrics().density), activity.getResources().getDisplayMetrics().widthPixels);
        new RCPrintedWrapperPreviewBuilder(activity, new RCPrintedWrapperPreviewBuilder.PreviewListener() {
            @Override
            public int getContainerWidth() {
                return width;
            }

            @Override
            public void onPreviewGenerated(View constructedView) {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.dr_solid_white_rounded);
                // A height of 0 with weight 1 lets the preview take the height left over once the
                // action row is placed.
                layout.addView(constructedView, new LinearLayout.LayoutParams(width, 0, 1f));
                if (withActions) {
                    LinearLayout actions = new LinearLayout(activity);
                    // Each action dismisses the preview before opening the next step, so this
                    // popup does not stay open behind it.
                    actions.addView(button(activity.getString(R.string.print), v -> {
                        DialogUtils.safeDismiss(dialog);
                        PrintTicketPopupActivity.open(activity, document);
                    }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    actions.addView(button(activity.getString(R.string.send_email_title), v -> {
                        DialogUtils.safeDismiss(dialog);
                        // The one-argument constructor leaves ticketCadeau false, so the mail is a
                        // normal ticket, not a gift ticket.
                        new PopupSendMailTicket(document).show(activity);
                    }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    layout.addView(actions);
                }
                dialog = DialogUtils.createAndShow(activity, layout, true, true);
            }
        }, document).generateView();
    }

    private Button button(String text, View.OnClickListener onClick) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }
}
