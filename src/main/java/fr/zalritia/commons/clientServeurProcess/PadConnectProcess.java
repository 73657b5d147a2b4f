/*
 * Walks the user through pairing a pad with this device. start asks PadMasterService for the
 * available pads and picks one: it fails with a message when there is none, uses the pad directly
 * when there is one, and lets the user choose from a spinner when there are several. The chosen
 * pad gets a popup with a QR code that encodes this device's ip and port and the pad's name and
 * uuid. Connection is then enabled, with this object as the service's ConnectionListener. The
 * service's pending, success, wrong-id and failure callbacks close the popup and the progress
 * indicator and report to ConnectProcessListener.
 */
package fr.zalritia.commons.clientServeurProcess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.SpinnerPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.clientServeur.devices.PadInfos;
import fr.zalritia.core.clientServeur.devices.TabletDevice;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.services.PadMasterService;
import fr.zalritia.core.internet.utils.NetworkUtils;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.LMBBitmapWrapper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PadConnectProcess implements PadMasterService.ConnectionListener {

    private final TabletDevice.DeviceType deviceType;

    /**
     * Written on the background thread that builds the QR code and read on the UI thread by the
     * print button, hence volatile; it stays null until generation reaches it.
     */
    private volatile String qrCodeString;

    /**
     * The connection callbacks dismiss it too, so they rely on openPadConnectionPopup having
     * created and shown it first.
     */
    private AlertDialog alertDialog = null;
    private TextView title;
    private ImageView qrCodeView;
    private LMBSVProgressHUD progressHUD;

    private final ConnectProcessListener listener;
    private final Activity activity;
    public PadConnectProcess(@NonNull Activity activity, TabletDevice.DeviceType deviceType, ConnectProcessListener listener){
        this.activity = activity;
        this.deviceType = deviceType;
        this.listener = listener;
    }

    public void start() {
        PadMasterService.getInstance().refreshPadAvailable(new GetResponse<List<PadInfos>>(){

            @Override
            public void onResponse(List<PadInfos> padInfosList) {
                // The pad count is read from getPadsDispo after the refresh. Zero reports failure,
                // one opens the popup, and several open a spinner whose validation opens the popup
                // for the chosen pad.
                if(PadMasterService.getInstance().getPadsDispo().size() == 0) {
                    listener.onFailed(activity.getString(R.string.aucun_pad_dispo));
                }
                else if(PadMasterService.getInstance().getPadsDispo().size() == 1){
                    openPadConnectionPopup(PadMasterService.getInstance().getPadsDispo().get(0));
                }
                else {
                    SpinnerPopupNice<PadInfos> popup = new SpinnerPopupNice<>(activity, activity.getString(R.string.select_pad_synchro), PadMasterService.getInstance().getPadsDispo());
                    popup.setOnValidateListener(new SpinnerPopupNice.OnSpinnerPopupValidatedListener() {
                        @Override
                        public void onValidated() {
                            openPadConnectionPopup(popup.getSelectedItem());
                        }
                    });
                    popup.show();
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                // Whatever message the service gives is replaced by the prompt to check the
                // internet connection.
                PadConnectProcess.this.listener.onFailed(activity.getString(R.string.verif_etat_internet));
            }
        });
    }

    private void openPadConnectionPopup(PadInfos pad){
        showConnectInfosPopup();
        initDisplayedInfos(pad);

        // Enabled only after the popup and its views exist, because the connection callbacks
        // dismiss alertDialog.
        PadMasterService.getInstance().enableConnexion(activity, PadConnectProcess.this, deviceType);
    }

    private void showConnectInfosPopup() {
        LayoutInflater li = activity.getLayoutInflater();
        @SuppressLint("InflateParams") LinearLayout contentPanel = (LinearLayout) li.inflate(R.layout.pad_connect_process_popup
                , null, false);

        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setView(contentPanel, 0, 0, 0, 0);
        title = contentPanel.findViewById(R.id.popup_title);
        title.setText(CommonsCore.getResourceString(activity, R.string.add));

        qrCodeView = contentPanel.findViewById(R.id.config_pad_qr_code);
        contentPanel.findViewById(R.id.print_QR).setOnClickListener(v -> {
            // Read once into a local; a click before the background task has built the QR text
            // does nothing.
            final String toPrint = qrCodeString;
            if (toPrint == null) {
                return;
            }
            // The print indicator is dismissed on both outcomes, and a failure message is shown as
            // a toast.
            final LMBSVProgressHUD printHUD = new LMBSVProgressHUD(activity).showInView();
            RCSinglePrinterManager.Print("", toPrint, 300, new LMBPrintingCallback() {
                @Override
                public void onFailed(String err) {
                    printHUD.dismiss();
                    RCToast.makeText(activity, err);
                }

                @Override
                public void onDone() {
                    printHUD.dismiss();
                }
            });
        });
        // Cancelling closes the popup and disables the pad connection in the service.
        contentPanel.findViewById(R.id.cancel_process).setOnClickListener(v -> {
            alertDialog.dismiss();
            stop();
        });
        // Fires on every dismissal, including those made by onPending and the other connection
        // callbacks, so onDismiss also reaches the listener when the process moves on.
        alertDialog.setOnDismissListener(dialog -> {
            listener.onDismiss();
        });
        // Back presses and outside taps cannot close the popup; only the cancel button or a
        // connection callback can.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void initDisplayedInfos(PadInfos pad){

        title.setText(CommonsCore.getResourceString(activity, R.string.add)+ " "+pad.lib+" "+deviceType.libelle);
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... voids) {

                try {
                    JSONObject qrCodeJSON = new JSONObject();
                    // The QR payload is a JSON object holding this device's ip and listening port,
                    // plus the pad's lib and its uuid under uuid_lm.
                    qrCodeJSON.put("ip", NetworkUtils.getIpAdress());
                    qrCodeJSON.put("port", TabletDeviceHolder.getInstance().getPort());
                    qrCodeJSON.put("lib",
                            pad.lib);
                    qrCodeJSON.put("uuid_lm",
                            pad.uuid);
                    // Stored before the bitmap is made, so the text print button can work before
                    // the image is shown.
                    qrCodeString = qrCodeJSON.toString();
                    return BarcodeUtils.createBarCode(
                            qrCodeString
                            , BarcodeFormat.QR_CODE, 300
                            , 300);
                } catch (JSONException e) {
                    // A JSON failure yields no bitmap, so the image stays empty and no tap handler
                    // is set.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                if(bitmap != null) {
                    // Runs on the UI thread. Tapping the image prints the bitmap itself, while the
                    // print button prints the QR text.
                    qrCodeView.setImageBitmap(bitmap);
                    qrCodeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imprimerCodeBarre(bitmap);
                        }
                    });
                }
            }
        }.execute();

    }

    private void imprimerCodeBarre(Bitmap toPrint){
        LMBBitmapWrapper wrapper = new LMBBitmapWrapper(toPrint);
        RCSinglePrinterManager.Queue(wrapper);
        RCSinglePrinterManager.Print();
    }

    private void stop(){
        PadMasterService.getInstance().disableConnection();
    }

    @Override
    public void onPending() {
        alertDialog.dismiss();
        // The progress indicator replaces the QR popup while the pad connects. The print
        // indicator is kept separately, so onSuccess, onWrongId and onFailed dismiss only this one.
        progressHUD = new LMBSVProgressHUD(activity, activity.getString(R.string.connection_pad)).showInView();
    }

    @Override
    public void onSuccess(TabletDevice dc) {
        alertDialog.dismiss();
        // Checked because a result can arrive without onPending having created the indicator.
        if(progressHUD != null){
            progressHUD.dismiss();
        }
        listener.onSuccess();
    }

    @Override
    public void onWrongId() {
        alertDialog.dismiss();
        if(progressHUD != null){
            progressHUD.dismiss();
        }
        listener.onFailed(CommonsCore.getResourceString(activity, R.string.pad_wrong_id));
    }

    @Override
    public void onFailed() {
        alertDialog.dismiss();
        if(progressHUD != null){
            progressHUD.dismiss();
        }
        listener.onFailed(CommonsCore.getResourceString(activity, R.string.error_occur));
    }

    /**
     * onSuccess and onFailed end the process; onDismiss is called each time the QR popup closes,
     * whatever the reason.
     */
    public interface ConnectProcessListener{
        void onSuccess();
        void onFailed(String errMessage);
        void onDismiss();
    }
}
