/*
 * Holds a document, its container and a preview builder, forwarding the size and text settings to
 * the builder. generatePreview asks the builder for the view of the document printed with a ticket
 * model; the builder reads the width through the listener and hands back a view, which replaces
 * everything in the container, including the loading wheel.
 */
package fr.zalritia.commons.graphics.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;

/** A document's ticket preview drawn in a container, with the ticket model chosen. */
public class RCDocPreview {

    private final Activity activity;
    private final ViewGroup container;
    private final RCPrintedWrapperPreviewBuilder builder;
    private LMDocument document;
    /**
     * Any value not above 0 means the container's own width is used.
     */
    private int width = -1;

    public RCDocPreview(Activity activity, LMDocument document, ViewGroup container) {
        this.activity = activity;
        this.document = document;
        this.container = container;
        this.builder = new RCPrintedWrapperPreviewBuilder(activity);
    }

    public void setDocument(LMDocument document) {
        this.document = document;
    }

    public void setWidth(int width) {
        this.width = width;
        // Kept here too, because the listener reads it when the builder asks for the width.
        builder.setWidth(width);
    }

    public void setLineLength(int lineLength) {
        builder.setLineLenght(lineLength);
    }

    public void setDefaultTextSize(int textSize) {
        builder.setDefaultTextSize(textSize);
    }

    public void setTextViewLayoutID(int layoutId) {
        builder.setTextViewLayoutID(layoutId);
    }

    public void generatePreview(LMBImpressionTicketModele modele) {
        generatePreview(modele, true);
    }

    /** Builds the preview in the container; showLoading shows the wheel meanwhile. */
    public void generatePreview(LMBImpressionTicketModele modele, boolean showLoading) {
        // The document is read when this runs, so setDocument must come before it.
        if (showLoading) {
            loading();
        }
        builder.generateView(document, modele, new RCPrintedWrapperPreviewBuilder.PreviewListener() {
            @Override
            public int getContainerWidth() {
                // container.getWidth() is 0 until the container has been laid out.
                return width > 0 ? width : container.getWidth();
            }

            @Override
            public void onPreviewGenerated(View constructedView) {
                // Also removes the wheel added by loading.
                container.removeAllViews();
                container.addView(constructedView);
            }
        });
    }

    public void clear() {
        container.removeAllViews();
    }

    /** Shows a turning wheel in the container. */
    public void loading() {
        // Added without clearing, so the wheel shows over any previous preview; the FrameLayout
        // parameters centre it when the container is a FrameLayout.
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        container.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
