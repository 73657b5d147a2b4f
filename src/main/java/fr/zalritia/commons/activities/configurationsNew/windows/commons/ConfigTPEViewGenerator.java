/*
 * Builds and binds one row of a payment terminal configuration screen for a single
 * RCPaymentDevice. It inflates or reuses the row view, then fills in connection status, name,
 * address, brand, protocol, info pairs, identification, the cheque-control toggle and options. It
 * also attaches click handlers that open popups or run device operations. Deletion, archiving,
 * identification and option results are reported through the dataSetChangedListener so the owning
 * list can refresh. The row is kept in the layout field, so generateTpeConfigurationView must run
 * before any display method or click callback touches it. The nested UIConnexionListener drives a
 * full-screen connection-check dialog and ends by reporting CONNECTED or NOT_CONNECTED.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopupIdentifyDevice;
import fr.zalritia.commons.popup.ValidationPopup;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.TouchSoundsUtils;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is bound to one device and one activity; the activity is used for inflating views,
 * reading strings and hosting popups.
 */
public class ConfigTPEViewGenerator {

    private final Activity activity;
    private final RCPaymentDevice device;
    /**
     * Only the delete path checks this for null; the identification and option callbacks call it
     * directly, so those paths need a non-null listener.
     */
    private final ConfigTPEWindowNew.dataSetChangedListener onChangeListener;

    /**
     * Null until generateTpeConfigurationView runs; every display method and the rename callback
     * read views through it, so they act on the most recently bound row.
     */
    private View layout;

    public ConfigTPEViewGenerator(Activity activity, RCPaymentDevice device, ConfigTPEWindowNew.dataSetChangedListener onChangeListener){
        this.activity = activity;
        this.device = device;
        this.onChangeListener = onChangeListener;
    }

    /**
     * Passing null forces a fresh inflate rather than reusing a row.
     */
    public View generateTpeConfigurationView() {
        return generateTpeConfigurationView(null);
    }
    /**
     * Follows the adapter convertView pattern: a recycled row has all its listeners and fields
     * rebound, so it shows this device's data rather than the previous one's.
     */
    public View generateTpeConfigurationView(View convertView) {
        if (convertView == null) {
            // Inflated with no parent and without attaching, so the caller is responsible for
            // adding the view to its container.
            convertView = activity.getLayoutInflater().inflate(R.layout.tpe_config_line, null, false);
        }
        layout = convertView;
        convertView.findViewById(R.id.config_tpe_edit_lib).setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_STYLO) {
            @Override
            public void performClick(View v) {
                onClickEditTPEName();
            }
        });

        convertView.findViewById(R.id.btnSupprimer).setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_SUPPRIMER) {
            @Override
            public void performClick(View v) {
                onClickSupprimer();
            }
        });

        displayConnected();
        displayName();
        displayAddress();
        displayBrand();
        displayProtocol();
        displayInfos();
        displayIdentification();
        displayControleCheque();
        displayOptions();

        return convertView;
    }

    /**
     * Blank or whitespace-only input is ignored. Otherwise the name is set, saved and written
     * straight into the row's name TextView without rebuilding the row.
     */
    private void onClickEditTPEName() {
        InputPopupNice input = new InputPopupNice(activity.getString(R.string.tpe_lib_edt));
        input.setDefaultValue(device.getName());
        input.setOnValidateListener(text -> {
            if (StringUtils.isNotBlank(text)) {
                device.setName(text);
                device.saveDevice();
                ((TextView) layout.findViewById(R.id.config_tpe_nom_terminal)).setText(text);
            }
        });
        input.show(activity);
    }


    private void onClickSupprimer() {

        // The popup's yes button is labelled archive and its no button delete, so isArchive true
        // archives and false deletes; the list is notified in both cases.
        YesNoPopupNice.OnPopupValidatedListener listener = new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean isArchive) {
                if (isArchive)
                    RCTpe.archive(device.get(), true);
                else
                    RCTpe.delete(device.get(), true);
                if (onChangeListener != null)
                    onChangeListener.notifyDataSetChanged(device);
            }
        };

        YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.delete_peripherique_sure), CommonsCore.getResourceString(activity, R.string.delete));
        yesNoPopupNice.setNoButtonText(CommonsCore.getResourceString(activity, R.string.delete));
        yesNoPopupNice.setYesButtonText(CommonsCore.getResourceString(activity, R.string.archiver));
        yesNoPopupNice.setOnValidateListener(listener );
        yesNoPopupNice.show(activity);
    }

    private void displayName() {
        ((TextView) layout.findViewById(R.id.config_tpe_nom_terminal)).setText(device.getName());
    }

    /**
     * Only physical devices show an address; for other devices the whole container is hidden.
     */
    private void displayAddress() {
        if (device.isPhysique()) {
            layout.findViewById(R.id.tpeContainerAddress).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.config_tpe_address)).setText(device.get().getAddress());
        } else {
            layout.findViewById(R.id.tpeContainerAddress).setVisibility(View.GONE);
        }
    }

    private void displayBrand() {
        ((TextView) layout.findViewById(R.id.config_tpe_brand)).setText(device.getType().getLibelle());
    }

    /**
     * The protocol row and its separator are shown or hidden together; both a null and an empty
     * protocol hide them.
     */
    private void displayProtocol() {
        if (device.get().getProtocole() != null && device.get().getProtocole().isEmpty() == false) {
            layout.findViewById(R.id.container_protocol).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.separator_protocol).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.config_tpe_protocol)).setText(device.get().getProtocole());
        } else {
            layout.findViewById(R.id.container_protocol).setVisibility(View.GONE);
            layout.findViewById(R.id.separator_protocol).setVisibility(View.GONE);
        }
    }

    /**
     * Clearing first stops a reused row from piling up items from earlier bindings. One item is
     * inflated per pair, with first as the label and second as the value; an empty list leaves the
     * container empty.
     */
    private void displayInfos() {
        ViewGroup containerInfos = layout.findViewById(R.id.containerInfos);
        containerInfos.removeAllViews();
        List<Pair<String, String>> infos = device.getInfosToDisplay();
        if (!infos.isEmpty()) {
            for (Pair<String, String> info : infos) {
                View infoLayout = activity.getLayoutInflater().inflate(R.layout.tpe_config_line_item, null);
                TextView itemName = (TextView) infoLayout.findViewById(R.id.itemName);
                if (itemName != null)
                    itemName.setText(info.first);
                TextView itemValue = (TextView) infoLayout.findViewById(R.id.itemValue);
                if (itemValue != null)
                    itemValue.setText(info.second);
                containerInfos.addView(infoLayout);
            }
        }
    }

    /**
     * Status maps three ways: NOT_CONNECTED shows the not-connected string, CONNECTED the
     * connected string, and any other status "Non vérifié". The action link follows the same
     * split: "Connexion", "Vérifier", or for CONNECTED "Lancer une initialisation" when
     * needInitialisation is true and an empty text otherwise.
     */
    private void displayConnected() {
        PaymentDevice.StatutConnexion isConnected = device.getStatutConnexion();
        TextView title = (TextView) layout.findViewById(R.id.tpe_status_title);
        String text = (isConnected == PaymentDevice.StatutConnexion.NOT_CONNECTED)
                ? activity.getResources().getString(R.string.config_entreprise_non_connecte)
                : (isConnected == PaymentDevice.StatutConnexion.CONNECTED)
                ? activity.getResources().getString(R.string.connected_mas)
                : "Non vérifié";
        title.setText(activity.getResources().getString(R.string.config_statut_fixed) + " " + text);

        TextView txtInitTPE = (TextView) layout.findViewById(R.id.config_init_tpe);
        txtInitTPE.setText(isConnected == PaymentDevice.StatutConnexion.NOT_CONNECTED
                ? "Connexion"
                : (isConnected == PaymentDevice.StatutConnexion.CONNECTED)
                ? (device.needInitialisation()) ? "Lancer une initialisation" : ""
                : "Vérifier"
        );
        // OR-ing keeps the existing paint flags and adds an underline so the text reads as a link;
        // repeating it on rebinding changes nothing.
        txtInitTPE.setPaintFlags(txtInitTPE.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtInitTPE.setOnClickListener(new PerformedClickListener(2000, Log_User.Element.CONFIG_TPE_CLICK_INITIALISER, device.getName()) {
            @Override
            public void performClick(View v) {
                // The branch uses the status captured when the row was bound, not a fresh read. A
                // connected device runs an initialisation for the current seller and then redraws
                // the status, while any other status starts a connection check.
                if (isConnected == PaymentDevice.StatutConnexion.CONNECTED) {
                    AddTPEProcess.TPEInitialisation process = new AddTPEProcess.TPEInitialisation(activity, device.get()) {
                        @Override
                        public void onResult(OperationResult operationResult) {
                            super.onResult(operationResult);
                            // displayConnected redraws the status and also rebinds this link with
                            // the new status.
                            displayConnected();
                        }
                    };
                    device.executeOperation(activity, process, null, PaymentDevice.Operation.Initialisation(VendeurHolder.getCurrentID()));
                } else {
                    device.verifierConnexion(activity, new UIConnexionListener(activity) {

                        // One loading indicator per verification request, created lazily by
                        // showLoading.
                        private LMBSVProgressHUD loading;

                        @Override
                        public Context getContext() {
                            return activity;
                        }

                        @Override
                        public void showLoading(boolean b) {
                            // A show request is ignored while an indicator already exists, and a
                            // hide request only dismisses an existing one.
                            if (loading == null && b) {
                                loading = new LMBSVProgressHUD(activity).showInView(400);
                                // Tapping the loading overlay hides it, so the user can close it
                                // without waiting.
                                loading.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_TO_CLOSE_LOADING) {
                                    @Override
                                    public void performClick(View v) {
                                        showLoading(false);
                                    }
                                });
                            } else if (loading != null && !b) {
                                loading.dismiss();
                            }
                        }

                        @Override
                        public void onResult(PaymentDevice.StatutConnexion result) {
                            // The superclass updates or closes the verification dialog before the
                            // row is redrawn.
                            super.onResult(result);
                            // View work is posted to the UI thread whatever thread delivers the
                            // result.
                            activity.runOnUiThread(() -> {
                                if (loading != null)
                                    loading.dismiss();
                                displayConnected();
                            });
                        }
                    });
                }

            }
        });
    }

    /**
     * The text changes only when the identification is non-null: an empty string shows the
     * identify prompt, while null keeps whatever text the row already had.
     */
    private void displayIdentification() {
        TextView identifyDevice = (TextView) layout.findViewById(R.id.config_scan_identification);
        identifyDevice.setPaintFlags(identifyDevice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (device.getIdentification() != null) {
            String identification = device.getIdentification();
            if (identification != null && !identification.equals(""))
                identifyDevice.setText(identification);
            else
                identifyDevice.setText(activity.getResources().getString(R.string.device_identification_action));
        }
        identifyDevice.setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIG_TPE_CLICK_IDENTIFY, device.getName()) {
            @Override
            public void onClickDone(View v) {
                // On identification the device is saved and the list notified. Then, on the UI
                // thread, a sound plays and a validation popup shows the identification's
                // toString.
                PopupIdentifyDevice popup = new PopupIdentifyDevice(activity, device, identification -> {
                    Log_User.logClick(Log_User.Element.CONFIG_TPE_VALIDATE_IDENTIFY, identification.getValue());
                    device.saveDevice();
                    onChangeListener.notifyDataSetChanged(device);
                    activity.runOnUiThread(() -> {
                        TouchSoundsUtils.doSound(activity);
                        ValidationPopup synchroPopup = new ValidationPopup(activity, identification.toString());
                        synchroPopup.show();
                    });
                });
                popup.show();

            }
        });
    }

    /**
     * When the device has no cheque control the container is hidden, but the toggle is still
     * bound.
     */
    private void displayControleCheque() {
        layout.findViewById(R.id.container_config_tpe_controle_cheque).setVisibility(device.hasControleCheque() ? View.VISIBLE : View.GONE);
        ToggleButonRC toggle = (ToggleButonRC) layout.findViewById(R.id.config_tpe_controle_cheque);
        toggle.setToggleWithoutAnimation(device.getAutoriserControleCheque(), false);
        toggle.setAction(Log_User.Element.CONFIG_TPE_TOGGLE_CONTROLE_CHEQUE, device.getName());
        // Writing only when the new state differs from the stored value means a toggle event that
        // matches the device leaves it untouched.
        toggle.setOnToggleListener((view, isActive) -> {
            if (isActive != device.getAutoriserControleCheque()) {
                device.setAutoriserControleCheque(isActive);
            }
        });
    }

    private void displayOptions() {
        TextView tv = layout.findViewById(R.id.config_init_options);
        // Options need both the link view in this layout and device support; otherwise the
        // container is hidden.
        if (tv != null && device.hasOptions()) {
            layout.findViewById(R.id.container_options).setVisibility(View.VISIBLE);
            tv.setOnClickListener((view) -> {
                openOptions(device);
            });
        } else {
            layout.findViewById(R.id.container_options).setVisibility(View.GONE);
        }
    }

    /**
     * Labels are built from each option's toString in list order and the first entry is
     * preselected. The chosen index is then mapped back into the same options list.
     */
    private void openOptions(RCPaymentDevice any) {
        List<String> l = new ArrayList<>();
        final List<PaymentDevice.Option> options = any.getOptions().get();
        for (PaymentDevice.Option o : options) l.add(o.toString());

        RadioPopupNice popup = new RadioPopupNice(activity.getResources().getString(R.string.choose));
        popup.setItemSelected(0);
        popup.setList(l);
        popup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable e) {
                // The selectable's id is used as a list index, so this relies on it being the
                // label's position: choosing the third label gives id 2 and options.get(2).
                int i = (int) e.getId();
                openOption(options.get(i));
            }
        });
        popup.show(activity);
    }

    /**
     * The DefaultUI titled with the option's label is installed on the device before execute, so
     * the operation's progress shows under that title.
     */
    private void openOption(final PaymentDevice.Option option) {
        OperationListener operationListener = new OperationListener() {
            @Override
            public void onResult(OperationResult r) {
                // The list is notified on every result, success or not, before the
                // offline-transaction summary is shown.
                onChangeListener.notifyDataSetChanged(device);


                // The error label is printed to standard error and is not shown to the user.
                System.err.println(r.errorLabel);
                try {
                    // Element 1 is read as the count of transactions not yet sent. With {5, 3} the
                    // popup reports 3 untransmitted, with {5, 0} it reports all transmitted. Any
                    // exception, such as an array shorter than two, is swallowed and no popup
                    // appears.
                    int[] transactionsOffline = r.getTransactionsOffline();
                    if (transactionsOffline != null) {
                        int transactionNB = transactionsOffline[1];
                        String allTransacOk = activity.getString(R.string.toutes_transactions_transmises_au_serveur);
                        String noTransacOk = activity.getString(R.string.x_transactions_pas_transmises_au_serveur, transactionNB);
                        MessagePopupNice.show(activity, transactionNB > 0 ? noTransacOk : allTransacOk, device.getName());
                    }
                } catch (Exception ignored) {
                }
            }
        };

        AddTPEProcess.DefaultUI listener = new AddTPEProcess.DefaultUI(activity);
        listener.setTitre(option.toString());

        device.setUIListener(listener);
        option.execute(activity, operationListener, VendeurHolder.getCurrentID());
    }

    /**
     * Connection-check UI. displayExplanation opens a full-screen dialog, and Continue calls
     * result.run(true), reveals the terminal message line and asks a yes/no question. Yes marks
     * the check started, runs again, hides the buttons and, after 8000 ms, offers a button that
     * reports CONNECTED. No reports NOT_CONNECTED, and Cancel on the first screen calls
     * result.run(false).
     */
    public static abstract class UIConnexionListener extends AddTPEProcess.AbstractUI implements PaymentDevice.ConnectionListener {

        public UIConnexionListener(Activity context) {
            super(context);
        }

        private MessagePopupNice popupMessage;

        /**
         * started is set only when the user answers yes; if onResult arrives before that, the
         * dialog is simply dismissed.
         */
        private boolean started = false;
        /**
         * Set by onResult; after that, terminal messages are ignored.
         */
        private boolean finished = false;

        private Dialog dialog;
        private TextView btnContinuer;
        private TextView btnAnnuler;
        private TextView txtMessageTpe;
        private TextView txtQuestion;

        public void displayExplanation(PaymentDevice.Result<Boolean> result) {

            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
            View viewParametresTPE = layoutInflaterAndroid.inflate(R.layout.popup_tpe_verifier_connexion, null);
            dialog = DialogUtils.create(getContext(), viewParametresTPE, false, false);

            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.show();


            txtMessageTpe = (TextView) viewParametresTPE.findViewById(R.id.txtMessageTpe);
            txtMessageTpe.setVisibility(View.GONE);
            btnContinuer = (TextView) viewParametresTPE.findViewById(R.id.btnContinuer);
            btnAnnuler = (TextView) viewParametresTPE.findViewById(R.id.btnAnnuler);
            txtQuestion = (TextView) viewParametresTPE.findViewById(R.id.txtQuestion);

            btnContinuer.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_TO_CONTINU) {
                @Override
                public void performClick(View v) {
                    result.run(true);
                    txtMessageTpe.setVisibility(View.VISIBLE);
                    txtQuestion = (TextView) viewParametresTPE.findViewById(R.id.txtQuestion);
                    txtQuestion.setText(CommonsCore.getResourceString(activity, R.string.device_txt_question, DeviseHolder.getInstance().getCurrentDevise().getSymbole()));

                    btnAnnuler.setText(CommonsCore.getResourceString(activity, R.string.non).toUpperCase());
                    // Replaces the first-screen cancel action: No now ends the check as
                    // NOT_CONNECTED instead of calling result.run(false).
                    btnAnnuler.setOnClickListener(v1 -> UIConnexionListener.this.onResult(PaymentDevice.StatutConnexion.NOT_CONNECTED));
                    btnContinuer.setText(CommonsCore.getResourceString(activity, R.string.oui).toUpperCase());
                    btnContinuer.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_TO_CONTINU, "oui") {
                        @Override
                        public void performClick(View v) {
                            started = true;
                            result.run(true);
                            btnAnnuler.setVisibility(View.GONE);
                            btnContinuer.setVisibility(View.GONE);

                            txtQuestion.setText(CommonsCore.getResourceString(activity, R.string.device_cancel_transaction));
                            txtMessageTpe.setVisibility(View.GONE);

                            // Once the terminal test runs, back press and outside touches may
                            // close the dialog.
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);

                            // After a delay, let the user confirm that the amount was shown on the terminal
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    btnContinuer.setVisibility(View.VISIBLE);
                                    btnContinuer.setText(CommonsCore.getResourceString(activity, R.string.device_display_amount));

                                    // The button switches to wrapping its new label before it is
                                    // shown again.
                                    btnContinuer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    btnContinuer.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_TO_CONTINU, btnContinuer.getText().toString()) {
                                        @Override
                                        public void performClick(View v) {
                                            UIConnexionListener.this.onResult(PaymentDevice.StatutConnexion.CONNECTED);
                                        }
                                    });
                                }
                            }, 8000);
                        }
                    });
                }
            });
            DisplayUtils.addRippleEffect(btnContinuer);
            // Initial cancel action, which the Continue handler later replaces with the No action.
            btnAnnuler.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_TPE_CLICK_TO_CANCEL) {
                @Override
                public void performClick(View v) {
                    result.run(false);
                }
            });
            DisplayUtils.addRippleEffect(btnAnnuler);
        }

        /**
         * No-op here; the anonymous subclass in displayConnected supplies a real loading
         * indicator.
         */
        @Override
        public void showLoading(boolean b) {

        }

        @Override
        public void onDisplayMessage(Object message) {
            // Once onResult has run, late terminal messages are dropped so they cannot reopen or
            // change the UI.
            if (finished)
                return;
            // After displayExplanation the terminal text goes uppercase into the dialog. Before
            // it, messages go to a single popup that is updated in place.
            if (txtMessageTpe != null) {
                txtMessageTpe.setText(PaymentDevice.translateMessage(getContext(), message).toUpperCase());
            } else {
                if (popupMessage == null) {
                    popupMessage = MessagePopupNice.show(getContext(), PaymentDevice.translateMessage(getContext(), message));
                    // The reference is cleared on dismiss, so the next message opens a new popup.
                    popupMessage.setOnDismissListener(() -> popupMessage = null);
                } else {
                    popupMessage.setMessage(PaymentDevice.translateMessage(getContext(), message));
                }
            }
        }

        /**
         * finished is set first so messages arriving during teardown are ignored. Without a yes
         * answer the dialog closes at once and the method returns, leaving any message popup open.
         */
        public void onResult(PaymentDevice.StatutConnexion b) {
            finished = true;
            if (!started) {
                if (dialog != null)
                    dialog.dismiss();
                return;
            }
            // A non-null cancel button means displayExplanation ran, so the continue button and
            // question text are set as well.
            if (btnAnnuler != null) {
                btnAnnuler.setVisibility(View.GONE);
                btnContinuer.setVisibility(View.GONE);
                if (b == PaymentDevice.StatutConnexion.CONNECTED)
                    txtQuestion.setText(CommonsCore.getResourceString(activity, R.string.device_verification_connection));
                else
                    txtQuestion.setText(CommonsCore.getResourceString(activity, R.string.config_tpe_cant_connect));

                // Keeps the success or failure text on screen for 2000 ms before the dialog
                // closes.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (dialog != null)
                        dialog.dismiss();
                }, 2000);

            }
            // Closes the fallback message popup used before the dialog existed.
            if (popupMessage != null) {
                popupMessage.dismiss();
            }
        }
    }
}
