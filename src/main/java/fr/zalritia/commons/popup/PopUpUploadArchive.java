/*
 * Shows the progress of an archive upload in a MessagePopupNice and receives the upload callbacks
 * of AppArchiveManager. The constructor sets title, message and button text; addAdditionalContent
 * hides the validate and close buttons and adds a progress bar and a percent label. onStart,
 * onProgressUpload, onSuccess and onFail update these views, and only onSuccess and onFail bring
 * the validate button back. show keeps the screen on until one of those two ends the upload.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.UploadArchiveError;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

public class PopUpUploadArchive extends MessagePopupNice implements AppArchiveManager.ArchiveSendingListener {
    public static PopUpUploadArchive open(Activity activity) {
        return new PopUpUploadArchive(activity);
    }

    public PopUpUploadArchive(Activity activity) {
        super(CommonsCore.getResourceString(activity, R.string.sauvegarde_en_cours),
                CommonsCore.getResourceString(activity, R.string.deported_saves_save),
                CommonsCore.getResourceString(activity, R.string.ok));
        this.activity = activity;
    }

    private Activity activity;
    public void show() {
        show(activity);
        // Keeps the screen on during the upload; onSuccess and onFail clear the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void addAdditionalContent(Context context) {
        // With both buttons hidden the popup can't be closed by them until the upload ends.
        validate.setVisibility(View.GONE);
        cross.setVisibility(View.GONE);

        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.popup_deported_save, null, false);
        progressBar = content.findViewById(R.id.deported_save_progres_bar);
        txtPercent  = content.findViewById(R.id.deported_save_txt_percent);
        additionalContent.addView(content);
    }

    private ProgressBar progressBar;
    private TextView txtPercent;

    @Override
    public void onStart() {
        text.setText(CommonsCore.getResourceString(activity, R.string.recuperation_donnees_encours));
    }

    @Override
    public void onProgressUpload(long progress, long max) {
        // The ratio is floored to 4 decimals, then the percentage to one: 1234 of 5000 gives
        // 0.2468, then 24.68, shown as 24.6. A max of 0 makes divide throw ArithmeticException.
        final BigDecimal percent = new BigDecimal(progress).divide(new BigDecimal(max), 4, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(100)).setScale(1, BigDecimal.ROUND_FLOOR);
        // Views are touched only on the UI thread; runOnUiThread posts there when the callback
        // runs on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The longs are cast to int for the bar, while the label uses the BigDecimal
                // percent.
                progressBar.setMax((int) max);
                progressBar.setProgress((int) progress);
                txtPercent.setText(GetterUtil.getString(percent) + "%");
            }
        });
    }

    @Override
    public void onSuccess() {
        // Forces bar and label to full, whatever the last progress report was.
        this.txtPercent.setText("100%");
        this.progressBar.setMax(100);
        this.progressBar.setProgress(100);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        text.setText(CommonsCore.getResourceString(activity, R.string.deported_saves_end_saving));
        validate.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFail(ArchivesTables errorReasonDTO, String messageForUser) {
        UploadArchiveError reason = errorReasonDTO.getError();
        // The bar and percent are hidden, and the message is replaced by a generic error line plus
        // the reason's text.
        progressBar.setVisibility(View.GONE);
        text.setText("");
        text.append("\n" + CommonsCore.getResourceString(activity, R.string.error_occur));
        // The error code and the caller's message are joined with no separator inside the
        // parentheses.
        text.append("\n" + reason.getDisplayMessage(activity) + " (" + reason.getCodeError() +  messageForUser + ")");
        txtPercent.setVisibility(View.GONE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        validate.setVisibility(View.VISIBLE);
    }
}
