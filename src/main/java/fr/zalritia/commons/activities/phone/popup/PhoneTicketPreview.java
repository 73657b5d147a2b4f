/*
 * Shows a document's printed receipt preview in a full-screen dialog. show() inflates the preview
 * layout, opens it through DialogUtils and stretches the window to full width and height. It then
 * has RCPrintedWrapperPreviewBuilder generate the preview, feeding it the container width and
 * placing the generated view into the container. The cross button closes the dialog.
 */
package fr.zalritia.commons.activities.phone.popup;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.model.document.LMDocument;

public class PhoneTicketPreview {
	private Activity activity;
	private LMDocument doc;
	private View previewLayout;
	private LinearLayout container;

	public PhoneTicketPreview(Activity context, LMDocument doc) {
		this.activity = context;
		this.doc = doc;
	}

	public void show(){
		previewLayout = LayoutInflater.from(activity).inflate(R.layout.p_ticket_preview, null , false);
		container = (LinearLayout) previewLayout.findViewById(R.id.preview_container);

		Dialog dialog = DialogUtils.createAndShow(activity, previewLayout, true, true);
		// The dialog is already shown by createAndShow, and only then is its window resized to
		// match the parent.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		new RCPrintedWrapperPreviewBuilder(activity, new RCPrintedWrapperPreviewBuilder.PreviewListener() {
			@Override
			public int getContainerWidth() {
				// The width is read from the container each time the builder asks for it.
				return container.getWidth();
			}

			@Override
			public void onPreviewGenerated(View v) {
				// Clearing first means a repeated callback leaves only the newest preview in the
				// container.
				container.removeAllViews();
				container.addView(v);
			}
		}, doc).generateView();

		previewLayout.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
