/*
 * Handles what must happen after adding a payment returned a blocking or warning code, such as
 * asking a supervisor for permission, showing a warning, asking for validation, or collecting the
 * payer's identity in a form. start dispatches on the ResultAddReglement code on the UI thread,
 * and each branch reports back through OnCompleteNeedingListener: onFinishWithReglementToAdd lets
 * the payment go ahead, onFinishWithNothingToAdd means the user closed the popup, and
 * onNotFinished means it was refused or dismissed. The identity form fields all write into one
 * shared ReglementIdentity, which onSave hands to the listener before allowing the payment. The
 * static image field links the last built identity-piece line to the host activity's
 * onActivityResult.
 */
package fr.zalritia.commons.process.reglement;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.CapLines.CapLineHelper;
import fr.zalritia.commons.graphics.view.fillField.CountrySelectorFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.DateFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.PieceIdentityFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.popup.AskFieldsPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.PieceIdentity;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.Reglements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CompleteNeedingAfterReglementProcess {

    /**
     * Used to post work to the UI thread, resolve string resources and host every popup and
     * permission dialog.
     */
    private Activity activity;
    private ReglementsNeedingInfos reglementsNeedingInfos;
    private LMDocument document;
    /**
     * Popup for the plain identity request; the focus listener built in generateFields(false)
     * reads this field, so it is assigned before its fields are generated.
     */
    private ReglementIdentifyAskFields reglementIdentifyAskField;
    /**
     * Same as the plain popup, but for the reinforced request that also asks for a second identity
     * document; used by the generateFields(true) focus listener.
     */
    private ReglementIdentifyAskFields reglementIdentifyAskFieldRenforce;
    private OnCompleteNeedingListener onCompleteNeedingListener;
    /**
     * Created once per process; every field's save writes into this same instance, and onSave
     * passes it to the listener.
     */
    private ReglementIdentity reglementIdentity;
    /**
     * Static, so it is shared by all instances: each call to generateFields replaces it, and
     * onActivityResult forwards to whichever line was built last.
     */
    private static PieceIdentityFillFieldLine image;

    /**
     * Only stores its arguments; nothing is shown until start is called.
     */
    public CompleteNeedingAfterReglementProcess(Activity activity, LMDocument lmDocument, ReglementsNeedingInfos needingInfos, OnCompleteNeedingListener listener) {
        this.activity = activity;
        this.document = lmDocument;
        this.reglementsNeedingInfos = needingInfos;
        this.onCompleteNeedingListener = listener;
        this.reglementIdentity = new ReglementIdentity();
    }

    /**
     * Dispatches on the result code already held by the needing-info object.
     */
    public void start() {
        start(reglementsNeedingInfos.getResultAddReglement());
    }

    /**
     * Runs on the UI thread because every branch opens a popup; this overload is also re-entered
     * from initForMaxLimite with a recomputed code. Any code not listed, including one that needs
     * nothing, goes straight to onFinishWithReglementToAdd.
     */
    public void start(final Reglements.ResultAddReglement type) {
        activity.runOnUiThread(() -> {
            switch (type) {
                case NEED_INFO_CLIENT:
                    initForInfos();
                    break;
                case NEED_INFO_CLIENT_RENFORCE:
                    initForRenforce();
                    break;
                case NEED_ALERT_CLIENT:
                    initForAlert();
                    break;
                case NEED_ALERT_CLIENT_RENFORCE:
                    initForRenforceAlert();
                    break;
                case MIN_AMOUNT_OUT:
                    initForMin();
                    break;
                case MAX_AMOUNT_LIMTE_OUT:
                    initForMaxLimite();
                    break;
                case MAX_AMOUNT_REMBOURSABLE_OUT:
                    initForMaxRemboursable();
                    break;
                case MONTANT_SUPERIEUR_RESTANT_BLOQUE:
                    initForMontantSuperieurRestantBloque();
                    break;
                default:
                    onCompleteNeedingListener.onFinishWithReglementToAdd();
                    break;
            }
        });
    }

    /**
     * Cancellable by default; only initForMin passes false.
     */
    private void showMessage(String msg) {
        showMessage(msg, true);
    }
    private void showMessage(String msg, boolean cancellable) {
        MessagePopupNice popupNice = new MessagePopupNice(msg, CommonsCore.getResourceString(activity, R.string.warning));
        // However the warning is dismissed, the caller gets onNotFinished, so a warning never lets
        // the payment through.
        popupNice.setOnDismissListener(() -> {
            onCompleteNeedingListener.onNotFinished();
        });
        popupNice.setCancellable(cancellable);
        popupNice.show(activity);
    }

    /**
     * Asks for permission to go over the maximum refundable amount, passing the requested amount;
     * acceptance lets the payment proceed and refusal reports onNotFinished.
     */
    private void initForMaxRemboursable() {
        if (ActionAccess.getInstance().interventionSuperviseur()) {
            PermissionsManager.getInstance().askPermDepasserMontantMaxRemboursement(activity, reglementsNeedingInfos.getAmount(), new PermissionsManager.OnPermissionAccepted() {
                @Override
                public void accepted(boolean isAccepted, LMBVendeur vendeur) {
                    if (isAccepted) {
                        onCompleteNeedingListener.onFinishWithReglementToAdd();
                    } else {
                        onCompleteNeedingListener.onNotFinished();
                    }
                }
            });
        } else {
            // Without supervisor intervention rights only a toast is shown and no listener method
            // is called in this branch.
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
        }
    }

    /**
     * Asks for permission to go over the maximum payment amount. On the GL template an accepted
     * request is not final: the document re-checks the payment, and the new code is dispatched
     * again.
     */
    private void initForMaxLimite() {
        if (ActionAccess.getInstance().interventionSuperviseur()) {
            PermissionsManager.getInstance().askPermDepasserMontantMaxReglement(activity, reglementsNeedingInfos.getAmount(), new PermissionsManager.OnPermissionAccepted() {
                @Override
                public void accepted(boolean isAccepted, LMBVendeur vendeur) {
                    if (isAccepted) {
                        if (ApplicationTemplate.isGL()) {
                            List<Reglements.ResultAddReglement> availableTypes = new ArrayList<>();
                            availableTypes.add(Reglements.ResultAddReglement.MAX_AMOUNT_LIMTE_OUT);
                            // The re-check gets a list holding only MAX_AMOUNT_LIMTE_OUT, together
                            // with the same mode, amount and refund flag; the code it returns goes
                            // back through start, so another pending requirement such as an
                            // identity form can still follow.
                            Reglements.ResultAddReglement onTypeRetrieved = document.getReglements().canAddReglement(reglementsNeedingInfos.getReglementMode(), reglementsNeedingInfos.getAmount(), document.isRefund(), availableTypes);
                            start(onTypeRetrieved);
                        } else {
                            onCompleteNeedingListener.onFinishWithReglementToAdd();
                        }
                    } else {
                        onCompleteNeedingListener.onNotFinished();
                    }
                }
            });
        } else {
            // Same as the refundable case: no permission right means a toast and no listener
            // callback.
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
        }
    }

    private void initForMontantSuperieurRestantBloque() {
        // Cancellable warning; its dismissal reports onNotFinished.
        showMessage(CommonsCore.getResourceString(activity, R.string.encaissement_montant_superieur_restant_bloque));
    }

    private void initForMin() {
        // Formats the payment mode's minimum amount with its currency symbol so the message can
        // show it.
        String minStr = LMBPriceDisplay.getDisplayablePriceWithDevise(reglementsNeedingInfos.getReglementMode().getMontantMin());
        String msg = CommonsCore.getResourceString(activity, R.string.minimum_amount_not_reached, minStr);
        // Non-cancellable, so the user must dismiss the popup explicitly; dismissal still reports
        // onNotFinished.
        showMessage(msg, false);
    }

    /**
     * Validation popup for supervisor approval: validating lets the payment proceed and closing
     * reports that there is nothing to add. Both callbacks are posted to the UI thread.
     */
    private void showValidate(boolean cancellable) {
        MessagePopupNice popupNice = new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.supervisor_validation_required), CommonsCore.getResourceString(activity, R.string.warning));
        popupNice.setCancellable(cancellable);
        popupNice.setOnValidateListener(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> onCompleteNeedingListener.onFinishWithReglementToAdd());
            }
        });
        popupNice.setOnCloseListener(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> onCompleteNeedingListener.onFinishWithNothingToAdd());
            }
        });
        popupNice.show(activity);
    }

    private void initForRenforceAlert() {
        // The reinforced alert can be cancelled.
        showValidate(true);
    }

    private void initForAlert() {
        // The plain alert is shown non-cancellable.
        showValidate(false);
    }

    /**
     * Builds the form without the second-document fields. The popup field is assigned before
     * generateFields runs so the focus listener can reach it.
     */
    private void initForInfos() {
        reglementIdentifyAskField = new ReglementIdentifyAskFields();
        reglementIdentifyAskField.setFields(generateFields(false));
        reglementIdentifyAskField.setCancelable(true);
        reglementIdentifyAskField.show(activity);
        // Called after show() because it goes through the popup's dialog window. PAN with the
        // keyboard hidden keeps the form in place until a field is used.
        reglementIdentifyAskField.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Index 0 is always the surname line, which generateFields adds first.
        reglementIdentifyAskField.getFields().get(0).requestFocus();
    }

    /**
     * Same sequence as initForInfos, but with the reinforced popup and the extra second-document
     * fields.
     */
    private void initForRenforce() {
        reglementIdentifyAskFieldRenforce = new ReglementIdentifyAskFields();
        reglementIdentifyAskFieldRenforce.setFields(generateFields(true));
        reglementIdentifyAskFieldRenforce.setCancelable(true);
        reglementIdentifyAskFieldRenforce.show(activity);
        reglementIdentifyAskFieldRenforce.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        reglementIdentifyAskFieldRenforce.getFields().get(0).requestFocus();
    }


    /**
     * Builds the lines in a fixed order: surname, first name, document number, document date,
     * then, when reinforced, second number and date, then country and, outside the GL template,
     * the document image. That gives 6 lines for plain non-GL, 5 for plain GL, 8 for reinforced
     * non-GL and 7 for reinforced GL. Each line's save copies its value into reglementIdentity.
     */
    private List<FillFieldLine> generateFields(boolean renforce) {
        Client client = document.getClient();

        List<FillFieldLine> fields = new ArrayList<>();

        // Prefilled from the document's client when there is one, otherwise empty; blank values
        // fail checkValue.
        fields.add(new TextFillFieldLine.ClientDataLine(CommonsCore.getResourceString(activity, R.string.hint_nom), LINE_STYLE.CLIENT_DATA, (client != null ? client.getNom() : ""), Log_User.Element.POPUP_INFO_CLIENT_NOM) {
            @Override
            public void save(String value) {
                reglementIdentity.setNom(value);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }

            @Override
            public String getErrorLib() {
                return CommonsCore.getResourceString(activity, R.string.empty_fields);
            }
        });
        fields.add(new TextFillFieldLine.ClientDataLine(CommonsCore.getResourceString(activity, R.string.hint_prenom), LINE_STYLE.CLIENT_DATA, (client != null ? client.getPrenom() : ""), Log_User.Element.POPUP_INFO_CLIENT_PRENOM) {
            @Override
            public void save(String value) {
                reglementIdentity.setPrenom(value);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }

            @Override
            public String getErrorLib() {
                return CommonsCore.getResourceString(activity, R.string.empty_fields);
            }
        });
        // The document number is never prefilled, even when a client is set.
        fields.add(new TextFillFieldLine.ClientDataLine(CommonsCore.getResourceString(activity, R.string.hint_num_passeport), LINE_STYLE.CLIENT_DATA, Log_User.Element.POPUP_INFO_CLIENT_PIECE_IDENTITE) {
            @Override
            public void save(String value) {
                reglementIdentity.setNumPassport(value);
            }

            @Override
            public boolean checkValue(String value) {
                return StringUtils.isNotBlank(value);
            }

            @Override
            public String getErrorLib() {
                return CommonsCore.getResourceString(activity, R.string.empty_fields);
            }
        });
        // The date starts at the current time, and checkValue only rejects null.
        fields.add(new DateFillFieldLine.Separated(CommonsCore.getResourceString(activity, R.string.hint_date_passeport), Calendar.getInstance().getTime(), Log_User.Element.POPUP_INFO_CLIENT_DATE_DELIVRANCE) {
            @Override
            public void save(Date value) {
                reglementIdentity.setDatePassport(value);
            }

            @Override
            public String getErrorLib() {
                return CommonsCore.getResourceString(activity, R.string.empty_fields);
            }

            @Override
            public boolean checkValue(Date value) {
                return value != null;
            }

        });
        if (renforce) {
            // Only in reinforced mode, where a second identity document number is required.
            fields.add(new TextFillFieldLine.ClientDataLine(CommonsCore.getResourceString(activity, R.string.hint_num_passeport_bis), LINE_STYLE.CLIENT_DATA, Log_User.Element.POPUP_INFO_CLIENT_NUMERO_SECONDE_PIECE_IDENTITE) {
                @Override
                public void save(String value) {
                    reglementIdentity.setNumPassport2(value);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }

                @Override
                public String getErrorLib() {
                    return CommonsCore.getResourceString(activity, R.string.empty_fields);
                }
            });
            // Reuses the first date's hint text but logs a different element, and saves into the
            // second-document date.
            fields.add(new DateFillFieldLine.Separated(CommonsCore.getResourceString(activity, R.string.hint_date_passeport), Calendar.getInstance().getTime(), Log_User.Element.POPUP_INFO_CLIENT_DATE_DEUXIEME_DELIVRANCE) {
                @Override
                public void save(Date value) {
                    reglementIdentity.setDatePassport2(value);
                }

                @Override
                public String getErrorLib() {
                    return CommonsCore.getResourceString(activity, R.string.empty_fields);
                }

                @Override
                public boolean checkValue(Date value) {
                    return value != null;
                }

            });
        }


        //Pays
        List<LMBPays> NATIONALITES = UIFront.getListOf(new LMBSimpleSelect(LMBPays.class));
        // Without a client, the default country comes from the ROVERCASH_ID_COUNTRY configuration
        // variable. With a client whose country is null the selector starts empty, and checkValue
        // fails until a country is chosen.
        LMBPays pays = (client != null ? client.getPays() : (LMBPays) UIFront.getById(LMBPays.class, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY).longValue()));

        // Switches the matching popup to RESIZE while the country selector has focus, then back to
        // PAN when focus leaves. It chooses the popup by the renforce flag, so that popup must
        // already be assigned.
        View.OnFocusChangeListener focuschanged = (v, hasFocus) -> {
            if (hasFocus) {
                if (renforce) {
                    reglementIdentifyAskFieldRenforce.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    reglementIdentifyAskField.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            } else {
                if (renforce) {
                    reglementIdentifyAskFieldRenforce.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } else {
                    reglementIdentifyAskField.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                }
            }
        };

        CountrySelectorFillFieldLine paysFieldLine = new CountrySelectorFillFieldLine(activity.getResources().getString(R.string.country), LINE_STYLE.CLIENT_DATA, NATIONALITES, pays, Log_User.Element.FICHE_CLIENT_PAYS, focuschanged) {
            @Override
            public void save(LMBPays value) {
                reglementIdentity.setPays(value);
            }

            @Override
            public void onSelectedItem(LMBPays value) {
                // The selection is also stored in the static CapLineHelper.pays, outside this
                // process's identity.
                CapLineHelper.pays = value;
            }

            @Override
            public String getErrorLib() {
                return CommonsCore.getResourceString(activity, R.string.empty_fields);
            }

            @Override
            public boolean checkValue(LMBPays value) {
                return value != null;
            }
        };
        // Moving on from the country selector hides the soft keyboard attached to its view.
        paysFieldLine.setCallNextFocus(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.hideKeyboard(activity, paysFieldLine.fieldView);
            }
        });
        fields.add(paysFieldLine);
        // Always built and stored in the static field, even on the GL template where it is not
        // added to the form, so onActivityResult still reaches it.
        image = new PieceIdentityFillFieldLine.Separated(activity, CommonsCore.getResourceString(activity, R.string.hint_piece_passeport), Log_User.Element.POPUP_INFO_CLIENT_PIECE_IDENTITE) {
            @Override
            public void save(String value) {
                // A new PieceIdentity holding only the path is built on each save and replaces the
                // previous one.
                PieceIdentity pieceIdentity = new PieceIdentity();
                pieceIdentity.setPiecePath(value);
                reglementIdentity.setPieceIdentity(pieceIdentity);
            }

            @Override
            public boolean checkValue(String value) {
                // Always true, so the image is optional and never blocks saving.
                return true;
            }
        };
        if (!ApplicationTemplate.isGL()) {
            fields.add(image);
        }
        return fields;
    }

    /**
     * Caller's hooks. onAddReglementIdentity is only called from the identity form's save, just
     * before onFinishWithReglementToAdd.
     */
    public interface OnCompleteNeedingListener {
        void onFinishWithReglementToAdd();

        void onFinishWithNothingToAdd();

        void onNotFinished();

        void onAddReglementIdentity(ReglementIdentity reglementIdentity);

    }

    /**
     * Identity form popup; saving and closing are turned into listener callbacks.
     */
    private class ReglementIdentifyAskFields extends AskFieldsPopup {

        public ReglementIdentifyAskFields() {
            super();
        }

        public ReglementIdentifyAskFields(List<FillFieldLine> fillFieldLines) {
            super(fillFieldLines);
        }

        public void setSoftInputMode(int softInputMode) {
            // Relies on alertDialog already existing, which is why the callers invoke this after
            // show().
            alertDialog.getWindow().setSoftInputMode(softInputMode);
        }

        @Override
        protected void onSave() {
            // The popup is dismissed first, and the identity is delivered before the listener is
            // told to add the payment.
            this.dismiss();
            onCompleteNeedingListener.onAddReglementIdentity(reglementIdentity);
            onCompleteNeedingListener.onFinishWithReglementToAdd();
        }

        @Override
        protected void onClose() {
            // Closing the form reports that there is nothing to add; the partially filled identity
            // is not passed on.
            onCompleteNeedingListener.onFinishWithNothingToAdd();
        }
    }

    /**
     * The host activity forwards its results here. This returns false when no form has been built
     * yet; otherwise the last image line decides whether it handled the result.
     */
    public static boolean onActivityResult(int requestcode, int resultCode, Intent data) {
        if (image != null) {
            return image.onActivityResult(requestcode, resultCode, data);
        }
        return false;
    }

}
