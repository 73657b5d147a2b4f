/*
 * Builds a client creation or edition form as a vertical stack of titled field blocs inside a
 * given LinearLayout, then validates it and saves the client. initBlocs picks the blocs: identity,
 * address, contact details, opt-in, fidelity and client characteristics. Which blocs and lines
 * appear depends on whether the GL template is active, on feature flags, on config values and on
 * edit mode. Each field line writes its value back into the shared client field through its save
 * override. The fidelity lines also set numFid, setFid and setDemat, which save() reads in its
 * callbacks to decide whether to create a loyalty account. initBlocs must therefore run before
 * save() or setMailClient, and it can run again to rebuild the whole form for a returned client.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.CapLines.CapAddresseLines;
import fr.zalritia.commons.activities.clients.CapLines.CapLineHelper;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.view.blocViewContent.SaveResult;
import fr.zalritia.commons.graphics.view.fillField.AutocompleteFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.CodeBarreFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.CountrySelectorFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.DateFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldSelectable;
import fr.zalritia.commons.graphics.view.fillField.MultiChoiceFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SelectorField;
import fr.zalritia.commons.graphics.view.fillField.SelectorFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.ToggleFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.communication.type_liste.PopupDisplayListClient;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBVille;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceFideliteUtils;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.GLClients.GLOptIn;
import fr.zalritia.core.model.clients.GLClients.GLOptinManager;
import fr.zalritia.core.model.clients.LMBClientCategorie;
import fr.zalritia.core.model.fidelity.LMBFideliteProgramme;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance drives one container; calling initBlocs again drops every view and line built
 * earlier and builds a fresh set from the current client.
 */
public class ClientEditionBlocs {

    private final Activity activity;
    private final LinearLayout container;
    /**
     * False while creating a client. The "edit" choice after a partial save switches it to true,
     * which changes the opt-in, fidelity and duplicate-check behaviour on the next rebuild.
     */
    private boolean editMode;
    /**
     * Replaced by the instance returned from each save or reload callback, so field lines built
     * later act on the latest client object.
     */
    private Client client;
    private final ValidateListener validateListener;

    /**
     * List order is both the display order and the focus chain order built at the end of
     * initBlocs.
     */
    private List<ClientDataBloc> clientBlocs;

    private ClientIdentityBloc identityBloc;
    /**
     * Reloaded from the database on each initBlocs. It is shared by the country selector outside
     * GL and by the GL phone helper.
     */
    private List<LMBPays> lstPays;
    /**
     * The three helpers are created only by the GL line builders and stay null otherwise; the save
     * failure callback tests phoneHelper for null before refreshing them.
     */
    private CapLineHelper.CapPhoneLine phoneHelper;
    private CapLineHelper.CapMailLines emailHelper;
    private CapLineHelper addressHelper;
    /**
     * Card number written by the card line's save. initBlocs resets it to an empty string, and a
     * successful save clears it again when dematerialisation was chosen.
     */
    private String numFid;
    /**
     * Computed in getFidelityBloc and changed by the adhesion toggle. save() reads it to decide
     * whether a loyalty programme applies outside GL.
     */
    private boolean setFid;
    /**
     * Written by the GL dematerialisation toggle; reset to false on each initBlocs.
     */
    private boolean setDemat;
    /**
     * Only assigned by the non-GL contact lines; setMailClient uses it when the template is not
     * GL.
     */
    private TextFillFieldLine clientMail;
    private boolean initRunning = false;

    /**
     * Handed to the GL line helpers so that any popup they produce is shown on this form's
     * activity.
     */
    private final CapLineHelper.PostPopupListener listener = new CapLineHelper.PostPopupListener() {
        @Override
        public void popupToPost(IPopup popup) {
            popup.show(ClientEditionBlocs.this.activity);
        }
    };

    /**
     * Only stores references; no view or line exists until initBlocs is called.
     */
    public ClientEditionBlocs(Activity activity, LinearLayout container, ValidateListener validateListener) {
        this.activity = activity;
        this.container = container;
        this.validateListener = validateListener;
    }

    /**
     * Builds every bloc for clientToEdit, then replaces the container's content with them. A call
     * from the partial-save popup rebuilds the form in edit mode.
     */
    public void initBlocs(Client clientToEdit, boolean editMode) {
        this.client = clientToEdit;
        this.editMode = editMode;

        // The country list is queried before any bloc is built because both the address and the
        // phone lines take it as a constructor argument.
        lstPays = UIFront.getListOf(new LMBSimpleSelect(LMBPays.class));
        // setFid is not reset here; getFidelityBloc recomputes it whenever the fidelity bloc is
        // added.
        numFid = "";
        setDemat = false;

        clientBlocs = new ArrayList<>();
        // Created first because the GL email helper later reads its name and first-name lines
        // through getNom and getPrenom.
        identityBloc = new ClientIdentityBloc();

        // Address, then contact details, must be built before the GL opt-in bloc, which receives
        // addressHelper, emailHelper and phoneHelper as constructor arguments.
        ClientDataBloc adressBloc = getAdressBloc();

        clientBlocs.add(identityBloc);
        clientBlocs.add(adressBloc);
        clientBlocs.add(getCoordonneesBloc());


        if(ApplicationTemplate.isGL()){
            //Gestion OptIn
            clientBlocs.add(getGlGOptInBloc());

            //Gestion Dématérialisation
            if (StringUtils.isBlank(client.getNum_fidelite())) {
                // In GL the fidelity bloc is offered only to a client without a card number yet.
                clientBlocs.add(getFidelityBloc());
            }
        }else{

            if (Fonctionnalites.clients.optIn.get()){
                ClientDataBloc optIn = getLMBOptInBloc();
                // The LMB opt-in bloc is skipped when both config switches leave it without any
                // line.
                if(!optIn.getFieldLines().isEmpty()) {
                    clientBlocs.add(optIn);
                }
            }

            List<LMBFideliteProgramme> programmeList = UIFront.getListOf(LMBFideliteProgramme.class, "SELECT * FROM fidelite_programmes WHERE actif = 1");

            // Because && binds tighter than ||, this reads (creation with at least one active
            // programme) or a third-party client. A ClientTierce always gets the bloc, even with
            // no programme; an ordinary client being edited never does.
            if (!editMode && programmeList.size() > 0 || clientToEdit instanceof ClientTierce) {
                clientBlocs.add(getFidelityBloc());
            }else{
                // The warning is logged only when no programme is active; edit mode with active
                // programmes falls here silently.
                if(programmeList.size() <= 0){
                    Log_Dev.client.w(ClientEditionBlocs.class, "init", "Il n'y a aucun programme de fidélité dans la base de donnée");
                }
            }
        }

        List<LMBCaracteristique> carac = LMBCaracteristique.getListOfCaracsActif(LMBCaracteristique.Usages.client);
        // Characteristic lines need both active client characteristics and the current user's
        // right to edit them.
        if (carac.size() > 0 && ActionAccess.getInstance().caracClients()) {
            clientBlocs.add(getCaracClientBloc(carac));
        }

        // Clearing first lets a second initBlocs call replace the previous form instead of
        // appending to it.
        container.removeAllViews();
        FillFieldBloc previousBloc = null;
        for (FillFieldBloc blocAEditer : clientBlocs) {
            // Null blocs are skipped and do not break the focus chain: the next non-null bloc
            // becomes the previous one's focus target.
            if(blocAEditer != null) {
                container.addView(blocAEditer.initBloc(activity));
                if(previousBloc != null){
                    previousBloc.setNextFocusBloc(blocAEditer);
                }
                previousBloc = blocAEditer;
            }
        }
    }

    /**
     * Validates every bloc and, on success, saves the client. Then, depending on template and
     * fidelity choices, it creates a loyalty account before handing the final client to
     * validateListener. On validation failure it only shows a toast.
     */
    public void save() {
        // Pulls focus onto the container so the field being typed loses focus before the blocs are
        // validated.
        container.requestFocus();

        SaveResult resValidation = FillFieldBloc.validateBlocs(clientBlocs);
        if (resValidation.ok) {

            final LMBSVProgressHUD loader = new LMBSVProgressHUD(activity);
            loader.showInView();
            // GL always runs the fidelity path. Elsewhere it depends on setFid as it stands at the
            // moment save() starts.
            final boolean programmeFidelite = ApplicationTemplate.isGL() || setFid;

            // A brand-new GL client gets its postal opt-in validated here, since the postal opt-in
            // line is only shown in edit mode.
            if(!editMode && client instanceof GLClient){
                ((GLClient) client).getOptIns().validOptin(GLOptIn.OptinType.POSTALE);
            }

            client.setActif(true);

            // Creator seller and store are stamped only on creation, so editing never overwrites
            // them.
            if (!editMode) {
                client.setIdVendeurCreation(VendeurHolder.getCurrentId());
                client.setIdMagasinCreation(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.MAGASIN_ID).longValue());
            }

            // The three callbacks cover a partial save with warnings, a full save and a failure;
            // each one dismisses the loader on every path that ends the flow.
            client.save(activity, programmeFidelite, new Client.saveListener() {
                @Override
                public void onDone(Client clientR, String warnings) {
                    loader.dismiss();
                    YesNoPopupNice popupNice = new YesNoPopupNice(warnings, activity.getString(editMode ? R.string.client_partiellement_modifie : R.string.client_partiellement_cree));

                    popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean isOn) {
                            // The returned client is kept in both branches. Choosing edit rebuilds
                            // the form in edit mode around that returned client.
                            client = clientR;
                            if (isOn) { //yes => vers fiche
                                validateListener.onValidated(client);
                            } else {
                                editMode = true;
                                initBlocs(client, editMode);
                            }
                        }
                    });

                    popupNice.setYesButtonText(CommonsCore.getResourceString(activity, R.string.continuer));
                    popupNice.setNoButtonText(CommonsCore.getResourceString(activity,R.string.edit));
                    popupNice.setCancellable(false);

                    popupNice.show(activity);
                }

                @Override
                public void onDone(Client updatedClient) {
                    client = updatedClient;
                    // With dematerialisation chosen the card number is dropped, so the GL account
                    // request further down is sent with an empty number.
                    if (setDemat) {
                        numFid = "";
                    }

                    if (ApplicationTemplate.isRC() && programmeFidelite) {
                        if (setFid) {
                            // A third-party client gets its account through the third-party
                            // service; an ordinary client only has its card number attached
                            // locally before validation.
                            if(client instanceof ClientTierce){
                                createFidTierce();
                            }else{
                                client.updateNumFideliteCompte(numFid);
                                loader.dismiss();
                                validateListener.onValidated(client);
                            }
                        } else {
                            loader.dismiss();
                            validateListener.onValidated(client);
                        }
                    } else if (ApplicationTemplate.isGL() && (StringUtils.isNotBlank(numFid) || setDemat)) {
                        createFidGL();
                    } else {
                        loader.dismiss();
                        validateListener.onValidated(client);
                    }
                }

                // Runs the GL loyalty account creation one second after the client save, on a
                // Handler bound to the calling thread's looper.
                protected void createFidGL(){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GLHttpRequest.CompteFidelityRequest.create((GLClient) client, numFid, new GLHttpRequest.CompteFidelityRequest.GLClientCompteUpdateListener() {


                                @Override
                                public void onFieldError(String title, String message) {
                                    // On a field error the user sees the reason, or a default
                                    // unavailability text when the message is blank. onValidated
                                    // is still called with the saved client once the popup closes,
                                    // so the client save is kept even when the account fails.
                                    loader.dismiss();
                                    String msgText = activity.getString(R.string.impossible_fid_client, (StringUtils.isNotBlank(message) ? message : activity.getString(fr.zalritia.commons.R.string.clm_indispo)));
                                    MessagePopupNice.show(activity, msgText, title, new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            validateListener.onValidated(client);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(GLClient clientBase) {
                                    loader.dismiss();
                                    // On success the client returned by the server is passed on,
                                    // not the local client field.
                                    validateListener.onValidated(clientBase);
                                }
                            });
                        }
                    }, 1000);
                }

                // Both success callbacks pass on the client returned by the third-party service. A
                // failure shows the reason, falling back to a third-party unavailability text,
                // then validates the already saved client on dismiss.
                protected void createFidTierce(){
                    ClientTierceFideliteUtils.createCompteFideliteClientTierce(activity, (ClientTierce)client, numFid, new Client.saveListener() {
                        @Override
                        public void onDone(Client updatedClient) {
                            loader.dismiss();
                            validateListener.onValidated(updatedClient);
                        }

                        @Override
                        public void onDone(Client updateClientBase, String alert) {
                            loader.dismiss();
                            validateListener.onValidated(updateClientBase);
                        }

                        @Override
                        public void onFailed(String title, String message) {
                            loader.dismiss();
                            String msgText = activity.getString(R.string.impossible_fid_client, (StringUtils.isNotBlank(message) ? message : activity.getString(R.string.serveur_tierce_indispo)));
                            MessagePopupNice.show(activity, msgText, title, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    validateListener.onValidated(client);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailed(String title, String message) {
                    // On failure the client is reloaded from its original state, which discards
                    // the form's unsaved edits held in the object before the error is shown.
                    client.reloadOriginal(new Client.saveListener() {
                        @Override
                        public void onDone(Client clientR) {
                            client = clientR;
                            // phoneHelper is non-null only in GL, where all three helpers exist,
                            // so the helpers are refreshed with the reloaded client only there.
                            if(!(phoneHelper == null)){
                                addressHelper.refreshClient((GLClient) client);
                                phoneHelper.refreshClient((GLClient)client);
                                emailHelper.refreshClient((GLClient)client);
                            }
                            loader.dismiss();
                            MessagePopupNice.show(activity, message, title);
                        }

                        @Override
                        public void onDone(Client clientR, String warnings) {
                            client = clientR;
                            if(!(phoneHelper == null)){
                                addressHelper.refreshClient((GLClient) client);
                                phoneHelper.refreshClient((GLClient)client);
                                emailHelper.refreshClient((GLClient)client);
                            }
                            loader.dismiss();
                            MessagePopupNice.show(activity, warnings, title);
                        }

                        @Override
                        public void onFailed(String title, String message) {
                            loader.dismiss();
                            // A blank failure message from the reload is replaced by a generic
                            // communication error text.
                            if (!StringUtils.isNotBlank(message)) {
                                message = activity.getString(fr.zalritia.core.R.string.communcation_service_error);
                            }
                            MessagePopupNice.show(activity, message, title);
                        }
                    });
                }
            });

        } else {
            // The bloc's own error text wins. When it is blank, a generic "required" message
            // naming the failing field is built.
            String displayedError = resValidation.errorLib;
            if (StringUtils.isBlank(displayedError)){
                displayedError = activity.getResources().getString(R.string.required_input, resValidation.fieldName);
            }
            // Messages of 70 characters or more get a long toast, so a 70-character text stays
            // visible longer than a 69-character one.
            RCToast.makeText(activity, displayedError, (displayedError.length() >= 70 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
        }
    }



    //Parties ClientData blocs
    private ClientDataBloc getCoordonneesBloc() {
        ClientDataBloc coordonneesBloc = new ClientDataBloc(activity.getResources().getString(R.string.coordonnees), ContextCompat.getDrawable(activity, R.drawable.phone));
        // GL uses the helper-driven phone and email lines; other templates use one phone and one
        // email text line.
        List<FillFieldLine> lines = ApplicationTemplate.isGL() ? getCapCoordonnesLines() : getRCCoordonneesLines();
        for (FillFieldLine line : lines) {
            coordonneesBloc.addFieldFillLine(line);
        }
        return coordonneesBloc;
    }

    private List<FillFieldLine> getCapCoordonnesLines() {
        List<FillFieldLine> lstLines = new ArrayList<>();

        // The phone helper's validity depends on the email helper through mailOk and the reverse
        // through telOk. emailHelper is assigned just below, and the override reads the field at
        // call time, not at construction.
        phoneHelper = new CapLineHelper.CapPhoneLine(activity, (GLClient)client, listener, lstPays) {
            @Override
            public boolean mailOk() {
                return emailHelper.isOk();
            }
        };
        lstLines.addAll(phoneHelper.getLines());

        emailHelper = new CapLineHelper.CapMailLines(activity, (GLClient)client, listener) {
            @Override
            public boolean telOk() {
                return phoneHelper.isOk();
            }

            // The email helper reads the current name and first name typed in the identity bloc,
            // which initBlocs builds before this bloc.
            @Override
            public String getNom() {
                return identityBloc.clientNom.getValue().toString();
            }

            @Override
            public String getPrenom() {
                return identityBloc.clientPrenom.getValue().toString();
            }
        };
        lstLines.addAll(emailHelper.getLines());

        return lstLines;
    }

    private List<FillFieldLine> getRCCoordonneesLines() {
        TextFillFieldLine line1 = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.phone), LINE_STYLE.CLIENT_DATA, client.getTel1Formatted(), true, Log_User.Element.FICHE_CLIENT_MOBILE) {
            @Override
            public void save(String result) { client.setTel1(result); }

            @Override
            public boolean checkValue(String value) {
                // The phone number is required only in the Intersport configuration; everywhere
                // else any value, blank included, passes.
                if(ConfigAPK.isIntersport()) {
                    return StringUtils.isNotBlank(value);
                }
                return true;
            }
        };
        // When the current seller may not see this client's details, the field is cleared on focus
        // instead of exposing the stored value for editing.
        line1.setPurgeOnFocus(!VendeurHolder.getCurrentVendeur().canDisplayClientDetails(client));
        line1.setInputType(InputType.TYPE_CLASS_PHONE);

        clientMail = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_mail), LINE_STYLE.CLIENT_DATA, client.getMailFormatted(), Log_User.Element.FICHE_CLIENT_EMAIL) {
            @Override
            public void save(String result) {
                client.setMail(result);
            }

            @Override
            public boolean checkValue(String value) {
                return true;
            }
        };
        clientMail.setPurgeOnFocus(!VendeurHolder.getCurrentVendeur().canDisplayClientDetails(client));
        // Only the email variation flag is set, without a text class, and the email line never
        // rejects a value.
        clientMail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Returns a fixed-size list; the caller only iterates it.
        return Arrays.asList(line1, clientMail);
    }

    /**
     * Routes a mail value to whichever mail field the current template built. It must only be
     * called after initBlocs, since before that both targets are null.
     */
    public void setMailClient(String mail) {
        if (ApplicationTemplate.isGL()) {
            emailHelper.setMail(mail);
        } else {
            clientMail.setValue(mail);
        }
    }

    private ClientDataBloc getAdressBloc() {
        ClientDataBloc adresseBloc = new ClientDataBloc(activity.getResources().getString(R.string.address), ContextCompat.getDrawable(activity, R.drawable.envelope_full));
        List<FillFieldLine> lines = ApplicationTemplate.isGL() ? getCapAdresseLines() : getRCAdresseLines();
        for (FillFieldLine line : lines) {
            adresseBloc.addFieldFillLine(line);
        }
        return adresseBloc;
    }

    private List<FillFieldLine> getCapAdresseLines() {
        List<FillFieldLine> lstLines = new ArrayList<>();

        // addressHelper is kept in a field because the GL opt-in bloc later uses it to check the
        // postal opt-in in edit mode.
        addressHelper = new CapAddresseLines(activity, (GLClient)client, listener);
        lstLines.addAll(addressHelper.getLines());

        return lstLines;
    }

    /**
     * Address, postal code, city and country lines for templates other than GL; only the country
     * line has a value type other than text.
     */
    private List<FillFieldLine> getRCAdresseLines() {
        List<FillFieldLine> fieldLines = new ArrayList<>();

        TextFillFieldLine.ClientDataLine adresseLine = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.address), LINE_STYLE.CLIENT_DATA, client.getAdresse(), Log_User.Element.FICHE_CLIENT_ADRESSE) {
            @Override
            public void save(String result) { client.setAdresse(result); }
            @Override
            public boolean checkValue(String value) { return true; }
        };
        fieldLines.add(adresseLine);

        final TextFillFieldLine codePostal = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.postal_code), LINE_STYLE.CLIENT_DATA, client.getCp(), Log_User.Element.FICHE_CLIENT_CP) {
            @Override
            public void save(String result) {
                client.setCp(result);
            }
            @Override
            public boolean checkValue(String value) {return true;}
        };
        // The postal code input is numeric only, and any value passes the check.
        codePostal.setInputType(InputType.TYPE_CLASS_NUMBER);
        fieldLines.add(codePostal);

        // The city field offers suggestions when it gains focus, looked up from the typed postal
        // code.
        final AutocompleteFillFieldLine ville = new AutocompleteFillFieldLine(AutocompleteFillFieldLine.When.focused, activity.getResources().getString(R.string.city), LINE_STYLE.CLIENT_DATA, client.getVille(), Log_User.Element.FICHE_CLIENT_VILLE) {
            @Override
            public void onTrigger() {
                if (StringUtils.isNotBlank(codePostal.getValue())) {
                    // The postal code is quoted and escaped before being concatenated into the
                    // where clause; for "75001" the filter becomes code_postal = '75001'.
                    String formattedCp = DatabaseUtils.sqlEscapeString(codePostal.getValue());
                    List villes = UIFront.getListOf(new LMBSimpleSelect(LMBVille.class, "code_postal = " + formattedCp));
                    // No popup appears when no city matches the postal code.
                    if (!villes.isEmpty()) {
                        displaySuggestions(activity, villes);
                    }
                }
            }

            @Override
            public void save(String result) {
                client.setVille(result);
            }

            @Override
            public boolean checkValue(String value) {
                return true;
            }
        };
        fieldLines.add(ville);

        // A client with no country falls back to the country of the current display language.
        LMBPays pays = client.getPays();

        if (pays == null) {
            pays = (LMBPays) UIFront.getById(LMBPays.class, RoverCashLanguage.getCurrentLanguage().getIdCountry().longValue());
        }

        CountrySelectorFillFieldLine countrySelectorFillFieldLine = new CountrySelectorFillFieldLine(activity.getResources().getString(R.string.country), LINE_STYLE.CLIENT_DATA, lstPays, pays, Log_User.Element.FICHE_CLIENT_PAYS) {
            @Override
            public void save(LMBPays result) {
                client.setId_pays(result.getKeyValue());
            }

            @Override
            public void onSelectedItem(LMBPays item) {
                // The selected country is written to a static field of CapLineHelper, shared by
                // every form and helper in the process, not just this one.
                CapLineHelper.pays = item;
            }

            @Override
            public boolean checkValue(LMBPays value) {
                return true;
            }
        };
        fieldLines.add(countrySelectorFillFieldLine);

        return fieldLines;
    }

    /**
     * GL opt-in bloc with yes/no lines for email and SMS, each tied to the helper whose contact
     * value it covers.
     */
    private ClientDataBloc getGlGOptInBloc() {
        ClientDataBloc optinBloc = new ClientDataBloc(activity.getResources().getString(R.string.optin_client), ContextCompat.getDrawable(activity, R.drawable.security_ok_full));

        GLOptinLines glOptinLines = new GLOptinLines(activity.getResources().getString(R.string.email_client), emailHelper, GLOptIn.OptinType.EMAIL, Log_User.Element.FICHE_CLIENT_OPTIN_EMAIL);
        optinBloc.addFieldFillLine(glOptinLines);

        glOptinLines = new GLOptinLines(activity.getResources().getString(R.string.sms_client), phoneHelper, GLOptIn.OptinType.TEL, Log_User.Element.FICHE_CLIENT_OPTIN_TEL);
        optinBloc.addFieldFillLine(glOptinLines);

        // The postal opt-in line appears only in edit mode; on creation save() validates the
        // postal opt-in directly.
        if (editMode) {
            glOptinLines = new GLOptinLines(activity.getResources().getString(R.string.address), addressHelper, GLOptIn.OptinType.POSTALE, Log_User.Element.FICHE_CLIENT_OPTIN_ADRESSE);
            optinBloc.addFieldFillLine(glOptinLines);
        }

        return optinBloc;
    }

    /**
     * LMB opt-in bloc. Its opt-in choice and its opt-out toggle are each controlled by a separate
     * config variable, so the bloc may end up with zero, one or two lines.
     */
    private ClientDataBloc getLMBOptInBloc() {
        ClientDataBloc optinBloc = new ClientDataBloc(activity.getResources().getString(R.string.communication), ContextCompat.getDrawable(activity, R.drawable.security_ok_full));

        if ( MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CLIENT_GESTION_OPTIN).booleanValue()) {
            MultiChoiceFillFieldLine optinLine = new MultiChoiceFillFieldLine(
                    activity.getString(R.string.optin_client),
                    LINE_STYLE.CLIENT_OPTIN,
                    generateOptinSelectable(client),
                    1,
                    Log_User.Element.FICHE_CLIENT_OPTIN) {

                public void save(FillFieldSelectable result) {
                    if (result != null) {
                        // Choice ids map to two flags: 0 sets company-only consent, 1 sets company
                        // and partner consent, and 2 or no selection clears both.
                        client.setOptinEntreprise(result.getId() == 0 || result.getId() == 1);
                        client.setOptinPartenaires(result.getId() == 1);
                    }else{
                        client.setOptinEntreprise(false);
                        client.setOptinPartenaires(false);
                    }
                }

                @Override
                public boolean checkValue(FillFieldSelectable value) {
                    return true;
                }
            };
            optinBloc.addFieldFillLine(optinLine);
        }

        if (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CLIENT_GESTION_OPTOUT).booleanValue()) {
            // The toggle shows the inverse of the stored opt-out, so "on" means the client accepts
            // communications; save inverts it back.
            ToggleFillFieldLine optoutLine = new ToggleFillFieldLine(
                    activity.getString(R.string.optout_client),
                    activity.getString(R.string.client_gestion_optout),
                    LINE_STYLE.CLIENT_OPTIN,
                    !client.isOptout(),
                    Log_User.Element.FICHE_CLIENT_OPTOUT) {

                public void save(Boolean result) {
                    client.setOptout(!result);
                }

            };
            optinBloc.addFieldFillLine(optoutLine);
        }

        return optinBloc;
    }

    /**
     * Both lines are created in getFidelityBloc, and demat only in GL. They stay null when that
     * bloc is not built, which the birthday checks test for.
     */
    private TextFillFieldLine carte;
    private ToggleFillFieldLine demat;
    /**
     * Builds the card number line, plus an adhesion toggle when the client is not already enrolled
     * and, in GL, a dematerialisation toggle. The lines feed numFid, setFid and setDemat for
     * save().
     */
    private ClientDataBloc getFidelityBloc() {
        // A third-party client counts as enrolled when it already has a fidelity account.
        // Otherwise enrollment is assumed in GL and off elsewhere, which decides whether the
        // adhesion toggle is offered.
        if(client instanceof ClientTierce){
            setFid = ((ClientTierce)client).getFideliteCompte() != null;
        }else {
            setFid = ApplicationTemplate.isGL();
        }
        ClientDataBloc fidelityBloc = new ClientDataBloc(activity.getResources().getString(R.string.fidelite), ContextCompat.getDrawable(activity, R.drawable.heart_green));

        // Tablet mode gets a plain text line; other devices get a barcode line whose icon opens
        // the camera scanner.
        if (CommonsCore.isTabMode()) {
            carte = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.numero_de_carte), LINE_STYLE.CLIENT_DATA, Log_User.Element.FICHE_CLIENT_NUM_CARTE) {
                @Override
                public void save(String result) { numFid = result; }
                @Override
                public boolean checkValue(String value) { return true; }
            };
        } else {
            // The lambda reads the carte field when the icon is clicked, so it uses the line
            // assigned just below.
            Runnable runOnDrawableClick = () -> ScannerUtils.startCamera(activity, s -> carte.setValue(s));
            carte = new CodeBarreFillFieldLine(activity.getResources().getString(R.string.numero_de_carte), LINE_STYLE.CLIENT_DATA, runOnDrawableClick, Log_User.Element.FICHE_CLIENT_NUM_CARTE) {
                @Override
                public void save(String result) { numFid = result; }
                @Override
                public boolean checkValue(String value) { return true; }
            };
        }


        if (!setFid) {
            // Turning the toggle on sets setFid at once and reveals the card field; save writes
            // the final state again.
            ToggleFillFieldLine line = new ToggleFillFieldLine(activity.getString(R.string.adhesion), activity.getString(R.string.adherer_au_programme), LINE_STYLE.CLIENT_DATA, setFid, Log_User.Element.FICHE_CLIENT_ADHESION_FID) {
                @Override
                public void save(Boolean result) {
                    setFid = result;
                }

                @Override
                protected void onToggled(boolean on) {
                    super.onToggled(on);
                    setFid = on;
                    carte.setVisible(on);
                }
            };

            fidelityBloc.addFieldFillLine(line);
        }

        // The card number field starts hidden when the adhesion toggle above is offered, and that
        // toggle makes it visible.
        carte.setVisible(setFid);
        carte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent event) {
                // A null event or a key down or up hides the keyboard and returns false so the
                // default editor action still runs; any other action is reported as consumed.
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)) {
                    KeyboardUtils.hideKeyboard(activity, carte.getEditText());
                    return false;
                }
                return true;
            }
        });

        carte.setOnTextListener(new TextFillFieldLine.TextListener() {
            @Override
            public void textChange(String text) {
                //Si numero de carte remplier => possibilité de demat et proposer carte
                if (text.length() > 0) {
                    // In GL, typing a card number dims the dematerialisation toggle.
                    if (ApplicationTemplate.isGL()) {
                        demat.setAlpha(0.35f);
                    }
                }
            }
        });

        //si fidelite => saisir numero de carte / proposer adhésion
        fidelityBloc.addFieldFillLine(carte);

        if (ApplicationTemplate.isGL()) {
            //si fidelite => demat inverted
            demat = new ToggleFillFieldLine(activity.getResources().getString(R.string.adherer_fidelite), "", LINE_STYLE.CLIENT_DATA_INVERTED, !editMode, Log_User.Element.FICHE_CLIENT_CARTE_DEMAT) {
                @Override
                public void save(Boolean result) {
                    setDemat = result;
                }
            };
            fidelityBloc.addFieldFillLine(demat);
        }

        return fidelityBloc;
    }

    /**
     * One generated input per active client characteristic, each bound to the current client.
     */
    private ClientDataBloc getCaracClientBloc(List<LMBCaracteristique> carac) {
        ClientDataBloc caracClientBloc = new ClientDataBloc(activity.getResources().getString(R.string.fiche_client_infos_compl), ContextCompat.getDrawable(activity, R.drawable.bookmark_128));

        for (LMBCaracteristique car : carac) {
            FillFieldLine line = InputGenerator.generateField(activity, LINE_STYLE.CLIENT_DATA, car, client);
            caracClientBloc.addFieldFillLine(line);
        }
        return caracClientBloc;
    }

    /**
     * Yes starts selected when the GL opt-in state is OK and no when it is KO; any other state
     * leaves both unselected, which GLOptinLines.checkValue may then reject.
     */
    private List<FillFieldSelectable> generateYesNo(GLOptIn.OptinType type) {
        GLOptinManager.OPTIN_STATE optinState = ((GLClient) client).hasOptin(type);
        return Arrays.asList(new YesNoSelectable(activity, true, optinState == GLOptinManager.OPTIN_STATE.OK),
                new YesNoSelectable(activity, false, optinState == GLOptinManager.OPTIN_STATE.KO));
    }

    /**
     * Preselects the choice that matches the two stored flags. Company on and partners off selects
     * choice 0, both on selects 1, and both off selects 2. Company off with partners on matches
     * none, so nothing starts selected.
     */
    private List<FillFieldSelectable> generateOptinSelectable(Client client) {
        return Arrays.asList(new FillFieldSelectable.Big(client.isOptinEntreprise() && !client.isOptinPartenaires()) {
                                 @Override
                                 public String getLabel(Context context) {
                                     return activity.getResources().getString(R.string.accepte_communication_interne);
                                 }
                                 @Override
                                 public long getId() {
                                     return 0;
                                 }
                             },
                new FillFieldSelectable.Big(client.isOptinEntreprise() && client.isOptinPartenaires()) {
                    @Override
                    public String getLabel(Context context) {
                        return activity.getResources().getString(R.string.accepte_communication_interne_externe);
                    }
                    @Override
                    public long getId() {
                        return 1;
                    }
                },
                new FillFieldSelectable.Big(!client.isOptinEntreprise() && !client.isOptinPartenaires()) {
                    @Override
                    public String getLabel(Context context) {
                        return activity.getResources().getString(R.string.accepte_aucune_communication);
                    }
                    @Override
                    public long getId() {
                        return 2;
                    }
                });
    }

    /**
     * Builds one selectable per GL code type, ENSG and PART, each selected when that code's opt-in
     * state for the given type is OK.
     */
    private List<FillFieldSelectable> getOptinPartenaires(GLOptIn.OptinType type) {
        GLOptinManager optIns = ((GLClient) client).getOptIns();
        return Arrays.asList(new PartenaireSelectable(GLOptIn.CodeType.ENSG, optIns.hasOptin(type, GLOptIn.CodeType.ENSG) == GLOptinManager.OPTIN_STATE.OK),
                new PartenaireSelectable(GLOptIn.CodeType.PART, optIns.hasOptin(type, GLOptIn.CodeType.PART) == GLOptinManager.OPTIN_STATE.OK));
    }

    /**
     * Yes has id 1 and no has id 0. GLOptinLines.save relies on id 1 to find the yes choice.
     */
    private static class YesNoSelectable extends FillFieldSelectable.Big {
        boolean yes;
        private Activity activity;

        YesNoSelectable(Activity activity, boolean yes, boolean selected) {
            super(selected);
            this.activity = activity;
            this.yes = yes;
        }

        @Override
        public long getId() {
            return yes ? 1 : 0;
        }

        @Override
        public String getLabel(Context context) {
            return activity.getResources().getString(yes ? R.string.yes : R.string.no).toUpperCase();
        }
    }

    private static class PartenaireSelectable extends FillFieldSelectable.Big {
        GLOptIn.CodeType type;

        public PartenaireSelectable(GLOptIn.CodeType type, boolean selected) {
            super(selected);
            this.type = type;
        }

        @Override
        public long getId() {
            // ENSG maps to 0; PART and any other code type map to 1.
            switch (type) {
                case ENSG:
                    return 0;
                case PART:
                default:
                    return 1;
            }
        }

        @Override
        public String getLabel(Context context) {
            return context.getString(type.resLib);
        }
    }

    //Blocs internes
    private class ClientIdentityBloc extends ClientDataBloc {
        private FillFieldLine clientType;
        private FillFieldLine clientCategorie;
        private FillFieldLine clientFormeJuridique;
        private FillFieldLine clientRaisonSociale;
        private FillFieldLine clientSiren;
        TextFillFieldLine clientNom;
        TextFillFieldLine clientPrenom;

        private ClientIdentityBloc() {
            super(activity.getResources().getString(R.string.identite_de_la_fiche), ContextCompat.getDrawable(activity, R.drawable.user_full_64));

            // The starting layout follows the client's current type.
            final List<FillFieldLine> clientIdentityBlocFielLines = client.isParticular() ? getParticularLines() : getProLines();
            for (FillFieldLine line : clientIdentityBlocFielLines) {
                addFieldFillLine(line);
            }
        }

        /**
         * Swaps the icon and the line set, then redraws the bloc's lines. Called from the type
         * selector's "individual" choice.
         */
        private void refreshParticular() {
            icone = ContextCompat.getDrawable(activity, R.drawable.user_full_64);
            setFieldFillLines(getParticularLines());
            refreshBlocLines(activity, 0);
        }

        private void refreshPro() {
            icone = ContextCompat.getDrawable(activity, R.drawable.city_light);
            setFieldFillLines(getProLines());
            refreshBlocLines(activity, 0);
        }

        /**
         * The type selector and the category spinner appear for individuals only outside GL when
         * the client categories feature is on. The category spinner is skipped when no category
         * exists.
         */
        private List<FillFieldLine> getParticularLines() {
            List<FillFieldLine> fieldLines = new ArrayList<>();

            //Cap n'active pas le type de client
            if(!ApplicationTemplate.isGL() && Fonctionnalites.clients.clientCategories.get()) {
                fieldLines.add(getClientType());

                //gere la categorie client
                List<LMBClientCategorie> allCategories = UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
                if(allCategories.size() > 0)
                    fieldLines.add(getClientCategorie(allCategories));
            }

            fieldLines.add(getClientCivilite());
            fieldLines.addAll(ApplicationTemplate.isGL() ? getGLClientNomPrenom() : getClientNomPrenom());
            // In GL a birth date line is added only while the client has none; once a date is
            // stored it cannot be changed here.
            if(ApplicationTemplate.isGL() && ((GLClient)client).getBirthDay() == null){
                fieldLines.add(getClientBirthday());
            }
            return fieldLines;
        }

        /**
         * Birth date line whose rules depend on the fidelity choices. A missing or non-past date
         * is tolerated only when no loyalty enrolment is requested; otherwise the client must
         * reach the configured minimum age.
         */
        private DateFillFieldLine.Separated getClientBirthday() {
            return new DateFillFieldLine.Separated(activity.getResources().getString(R.string.date_birthday),
                    ((GLClient)client).getBirthDay(),
                    Log_User.Element.FICHE_CLIENT_DATE_BIRTHDAY){

                // The reference date is captured when the line is built, not at each check.
                Date dateNow = new Date();

                @Override
                public void save(Date result) {
                    ((GLClient) client).setBirthday(result);
                }

                @Override
                public boolean checkValue(Date value) {
                    // A null date, today or a later date passes only when demat is null or off and
                    // the card number is blank. For example, in GL with demat on, an empty date
                    // fails.
                    if(value == null || value.compareTo(Calendar.getInstance().getTime()) >= 0 ){
                        return demat == null || !demat.getValue() && StringUtils.isBlank(carte.getValue());
                    }
                    // For a past date, a minimum age of 18 rejects a client aged 17 years whatever
                    // the fidelity choices.
                    return isUserAgeAboveMinimum(value);
                }

                @Override
                public String getErrorLib() {
                    // The error text depends on the case. The parent text is used when the date is
                    // empty. Below the minimum age, the fidelity-specific text is used when demat
                    // exists with a value or a card number is typed, and the plain age text
                    // otherwise. Any other case gets the "date must be in the past" text.
                    if(getValue() == null){
                        return super.getErrorLib();
                    }else if(!isUserAgeAboveMinimum(getValue()) && (demat != null && demat.getValue() != null || carte != null && carte.getValue().length() > 0)){
                        return CommonsCore.getResourceString(activity, R.string.user_age_below_min_fid, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AGE_CLIENT_MIN_YEARS));
                    }else if(!isUserAgeAboveMinimum(getValue())){
                        return  CommonsCore.getResourceString(activity, R.string.user_age_below_min, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AGE_CLIENT_MIN_YEARS));
                    }else {
                        return  activity.getResources().getString(R.string.date_should_be_in_past);
                    }
                }

                public boolean isUserAgeAboveMinimum(Date value) {
                    // Compares the year difference between the build-time date and the birth date
                    // with the configured minimum age.
                    return DateUtils.getDiffYears(dateNow, value) >= MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AGE_CLIENT_MIN_YEARS).longValue();
                }
            };
        }

        /**
         * Professional lines always include the type selector, legal form, company name and SIREN;
         * the category spinner is added only when categories exist.
         */
        private List<FillFieldLine> getProLines() {
            final List<FillFieldLine> fieldLines = new ArrayList<>();

            fieldLines.add(getClientType());

            List<LMBClientCategorie> allCategories = UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
            if(allCategories.size() > 0)
                fieldLines.add(getClientCategorie(allCategories));

            fieldLines.add(getClientFormeJuridique());
            fieldLines.add(getClientRaisonSociale());
            fieldLines.add(getClientSiren());
            return fieldLines;
        }

        /**
         * Built once and reused by both line sets, so the selector keeps its state across type
         * switches.
         */
        private FillFieldLine getClientType() {
            if (clientType == null) {
                final SelectorField particular = new SelectorField(activity.getResources().getString(R.string.particular)) {
                    @Override
                    public void onSelected() {
                        // Both choices reset the spinners' first-time flag before rebuilding the
                        // lines, so the re-added spinners start again as on first display.
                        if (clientCategorie != null) {
                            ((SpinnerFillFieldLine)clientCategorie).setFirstTime(true);
                        }
                        refreshParticular();
                    }
                };
                final SelectorField pro = new SelectorField(activity.getResources().getString(R.string.professionnal)) {
                    @Override
                    public void onSelected() {
                        if (clientCategorie != null) {
                            ((SpinnerFillFieldLine)clientCategorie).setFirstTime(true);
                        }
                        if (clientFormeJuridique != null) {
                            ((SpinnerFillFieldLine)clientFormeJuridique).setFirstTime(true);
                        }
                        refreshPro();
                    }
                };

                clientType = new SelectorFillFieldLine(activity.getResources().getString(R.string.type), LINE_STYLE.CLIENT_DATA, new Pair<>(particular, pro), client.isParticular() ? particular : pro, Log_User.Element.FICHE_CLIENT_TYPE) {
                    @Override
                    public void save(SelectorField value) {
                        // Save compares by identity with the two SelectorField objects captured
                        // above, so only those two instances map to the two types.
                        if (value.equals(particular)) {
                            client.setParticular();
                        } else {
                            client.setPro();
                        }
                    }
                };
                ((SelectorFillFieldLine) clientType).setLogOnSelected(false);
            }
            return clientType;
        }

        private FillFieldLine getClientCategorie(List<LMBClientCategorie> allCategories) {

            // The starting category is the client's stored one when its id is positive, and the
            // default client category otherwise.
            if (clientCategorie == null) {
                LMBClientCategorie currentCategorie = null;
                if(client.getId_client_categorie() > 0) {
                    currentCategorie = (LMBClientCategorie) UIFront.getById(new LMBSimpleSelectById(LMBClientCategorie.class, client.getId_client_categorie()));
                }else{
                    currentCategorie = ClientUtils.getDefaultCategorieClient();
                }

                clientCategorie = new SpinnerFillFieldLine.ClientData<LMBClientCategorie>(activity.getResources().getString(R.string.hint_categ),
                        LINE_STYLE.CLIENT_DATA,
                        allCategories,
                        currentCategorie,
                        Log_User.Element.FICHE_CLIENT_CATEGORIE) {
                    @Override
                    public void save(LMBClientCategorie select) {
                        // Picking a category also applies that category's price list id to the
                        // client.
                        long idCat = select.getKeyValue();
                        client.setId_client_categorie(idCat);
                        client.setId_tarif(select.getIdTarif());
                    }
                    @Override
                    public boolean checkValue(LMBClientCategorie value) {
                        return true;
                    }
                };
                ((SpinnerFillFieldLine) clientCategorie).setAppiumId(Appium.AppiumId.CLIENT_NOUVEAU_PART_SPINNER_CATEGORIE);
            }
            return clientCategorie;
        }

        private FillFieldLine getClientCivilite() {
            // GL offers only the 'M' and 'MME' civilities. This line is rebuilt at each call, so a
            // type switch resets it to the stored civility.
            List<LMBCivilite> availableCivilites = ApplicationTemplate.isGL() ? UIFront.getListOf(new LMBSimpleSelect(LMBCivilite.class,"ref_civilite IN ('M','MME')")) : UIFront.getListOf(new LMBSimpleSelect(LMBCivilite.class));
            LMBCivilite currentCivilite = client.getId_civilite() > 0 ? (LMBCivilite) UIFront.getById(new LMBSimpleSelectById(LMBCivilite.class, client.getId_civilite())) : null;
            FillFieldLine clientCivilite = new SpinnerFillFieldLine.ClientData<LMBCivilite>(activity.getResources().getString(R.string.hint_civ), LINE_STYLE.CLIENT_DATA, availableCivilites, currentCivilite, Log_User.Element.FICHE_CLIENT_CIVILITE) {
                @Override
                public void save(LMBCivilite select) {
                    if(select != null)
                        client.setId_civilite(select.getKeyValue());
                }

                @Override
                public boolean checkValue(LMBCivilite value) {
                    // A civility is required, so an empty spinner fails validation.
                    return !(value == null);
                }
            };
            ((SpinnerFillFieldLine)clientCivilite).setAppiumId(Appium.AppiumId.CLIENT_NOUVEAU_PART_SPINNER_CIVILITE);
            return clientCivilite;
        }

        /**
         * Name and first-name lines outside GL: both required, with sentence capitalisation,
         * created once and then reused.
         */
        private List<FillFieldLine> getClientNomPrenom() {
            List<FillFieldLine> fieldLines = new ArrayList<>();

            if (clientNom == null) {
                clientNom = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_nom), LINE_STYLE.CLIENT_DATA, client.getNom(), Log_User.Element.FICHE_CLIENT_NOM) {
                    public void save(String result) {
                        client.setNom(result);
                    }
                    @Override
                    public boolean checkValue(String value) {
                        return StringUtils.isNotBlank(value);
                    }
                };
                clientNom.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

                fieldLines.add(clientNom);

            if (clientPrenom == null) {
                clientPrenom = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_prenom), LINE_STYLE.CLIENT_DATA, client.getPrenom(), Log_User.Element.FICHE_CLIENT_PRENOM) {
                    public void save(String result) {
                        client.setPrenom(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        return StringUtils.isNotBlank(value);
                    }
                };
                clientPrenom.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

                fieldLines.add(clientPrenom);

            return fieldLines;
        }

        /**
         * GL name and first-name lines: both required, cleared as a whole on clear, and watched by
         * the duplicate search below.
         */
        private List<FillFieldLine> getGLClientNomPrenom() {
            List<FillFieldLine> fieldLines = new ArrayList<>();

            if (clientNom == null) {
                clientNom = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_nom), LINE_STYLE.CLIENT_DATA, client.getNom(), Log_User.Element.FICHE_CLIENT_NOM) {
                    public void save(String result) {
                        client.setNom(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        return StringUtils.isNotBlank(value);
                    }
                };
                clientNom.setResetOnClear();
                clientNom.setOnTextListener(checkDoublon);
            }

            fieldLines.add(clientNom);

            if (clientPrenom == null) {
                clientPrenom = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_prenom), LINE_STYLE.CLIENT_DATA, client.getPrenom(), Log_User.Element.FICHE_CLIENT_PRENOM) {
                    public void save(String result) {
                        client.setPrenom(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        return StringUtils.isNotBlank(value);
                    }
                };
                clientPrenom.setOnTextListener(checkDoublon);
                clientPrenom.setResetOnClear();
            }

            fieldLines.add(clientPrenom);

            return fieldLines;
        }

        /**
         * Set when the duplicate popup is closed, so the same form never searches for duplicates
         * again.
         */
        private boolean alreadyAskdoublon = false;
        /**
         * Called on every text change of either name field; a server search starts only in
         * creation mode, when both fields are non-blank and no duplicate popup has been closed
         * yet.
         */
        TextFillFieldLine.TextListener checkDoublon = new TextFillFieldLine.TextListener() {
            @Override
            public void textChange(String text) {
                String currentNom = clientNom.getValue();
                String currentPrenom = clientPrenom.getValue();
                if(!StringUtils.isBlank(currentNom) && !StringUtils.isBlank(currentPrenom) && !alreadyAskdoublon && !ClientEditionBlocs.this.editMode){
                    checkDoublon( currentNom, currentPrenom);
                }
            }
        };

        /**
         * Searches remote clients with the exact name and first-name filters. An error moves focus
         * on past the first-name field. A non-empty result opens a list where picking a client
         * hides the keyboard and opens that client's sheet; an empty result does nothing.
         */
        private void checkDoublon(String currentNom, String currentPrenom){
            HashMap<String, String> filters = new HashMap<>();
            filters.put("nom", currentNom);
            filters.put("prenom", currentPrenom);

            GLHttpRequest.ClientRequest.searchAdvanced(new GLHttpRequest.ClientRequest.SearchClientListener() {
                @Override
                protected void onError() {
                    clientPrenom.callNextFocus();
                }

                @Override
                protected void onFound(List<GLClient> clients) {
                    if(clients.size() > 0){
                        new PopupDisplayListClient<GLClient>(clients, ClientEditionBlocs.this.activity.getResources().getString(R.string.ignore), ClientEditionBlocs.this.activity.getResources().getString(R.string.doublon_detecte),new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                alreadyAskdoublon = true;
                            }
                        }, false, client -> {
                            KeyboardUtils.hideKeyboard(activity);
                            ClientEditionBlocs.this.validateListener.onOpenFicheClient(client);
                        }).show(ClientEditionBlocs.this.activity);
                    }
                }
            }, filters, false);
        }

        private FillFieldLine getClientFormeJuridique() {
            if (clientFormeJuridique == null) {

                // The current legal form is loaded only when the client has a positive id for it.
                LMBFormeJuridique currentFormeJuridique = client.getId_forme_juridique() > 0 ? (LMBFormeJuridique) UIFront.getById(new LMBSimpleSelectById(LMBFormeJuridique.class, client.getId_forme_juridique())) : null;

                // Only legal forms of the configured country are offered, sorted by abbreviation.
                List<LMBFormeJuridique> allFormes = UIFront.getListOf(new LMBSimpleSelect(LMBFormeJuridique.class, "id_pays=" + RoverCashVariableInstance.ROVERCASH_ID_COUNTRY.get(), 0, "annuaire_formes_juridiques.abrev"));
                clientFormeJuridique = new SpinnerFillFieldLine.ClientData<LMBFormeJuridique>(activity.getResources().getString(R.string.forme_juridique), LINE_STYLE.CLIENT_DATA, activity.getResources().getString(R.string.forme_juridique), allFormes, currentFormeJuridique, Log_User.Element.FICHE_CLIENT_FORME_JURIDIQUE) {
                    @Override
                    public void save(LMBFormeJuridique select) {
                        if(select != null)
                            client.setId_forme_juridique(select.getKeyValue());
                    }

                    @Override
                    public boolean checkValue(LMBFormeJuridique value) {
                        // A legal form is required for professionals.
                        return !(value == null);
                    }
                };
            }
            ((SpinnerFillFieldLine)clientFormeJuridique).setAppiumId(Appium.AppiumId.CLIENT_NOUVEAU_PRO_SPINNER_FORME_JURIDIQUE);
            return clientFormeJuridique;
        }

        private FillFieldLine getClientRaisonSociale() {
            if (clientRaisonSociale == null) {
                // Company name is stored in the organisation name and must be non-blank.
                clientRaisonSociale = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.raison_sociale), LINE_STYLE.CLIENT_DATA, client.getNom_organisation(), Log_User.Element.FICHE_CLIENT_RAISON_SOCIALE) {
                    public void save(String result) {
                        client.setNom_organisation(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        return StringUtils.isNotBlank(value);
                    }

                };
            }
            return clientRaisonSociale;
        }

        private FillFieldLine getClientSiren() {
            if (clientSiren == null) {
                // SIREN is read from and written to the client's SIRET field, and any value, blank
                // included, passes.
                clientSiren = new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.siren), LINE_STYLE.CLIENT_DATA, client.getSiret(), Log_User.Element.FICHE_CLIENT_SIREN) {
                    public void save(String result) {
                        client.setSiret(result);
                    }

                    @Override
                    public boolean checkValue(String value) {
                        return true;
                    }
                };
            }
            return clientSiren;
        }
    }

    /**
     * Field bloc drawn with the client bloc layout and a leading icon. The icon is stored in a
     * field so the identity bloc can swap it when the client type changes.
     */
    public static class ClientDataBloc extends FillFieldBloc {
        Drawable icone;
        ImageView imgv;

        public ClientDataBloc(String title, Drawable icone) {
            super(title);
            this.icone = icone;
        }

        @Override
        protected int getBlocViewResId() {
            return R.layout.client_creation_data_bloc;
        }

        @Override
        public int getTitleResId() {
            return R.id.client_data_bloc_title;
        }

        @Override
        public int getContainerResId() {
            return R.id.client_data_bloc_container;
        }

        @Override
        public void initOtherBlocContents() {
            // Runs on the inflated layout, so the icon view exists only after the bloc is
            // initialised.
            imgv = (ImageView) mLayout.findViewById(R.id.client_data_bloc_icone);
            imgv.setImageDrawable(icone);
        }
    }

    /**
     * onValidated receives the final client after the save flow ends, including when loyalty
     * account creation fails. onOpenFicheClient receives a duplicate the user picked instead.
     */
    public interface ValidateListener {
        void onValidated(Client client);
        void onOpenFicheClient(Client client);
    }

    /**
     * GL yes/no opt-in line for one channel. Its requirement depends on whether the linked helper
     * reports its contact value as OK.
     */
    private class GLOptinLines extends MultiChoiceFillFieldLine {
        private final GLOptIn.OptinType optinType;
        private final CapLineHelper helper;

        public GLOptinLines(String text, CapLineHelper helper, GLOptIn.OptinType optinType, Log_User.Element loggedElement, Object... extraLogsInfo) {
            super(text, LINE_STYLE.CLIENT_OPTIN, generateYesNo(optinType), loggedElement, extraLogsInfo);
            this.helper = helper;
            this.optinType = optinType;
        }

        /**
         * Ignores the passed result and reads the yes choice (id 1) directly. Yes selected records
         * an ENSG opt-in for this channel; anything else unvalidates the channel's opt-in.
         */
        public void save(FillFieldSelectable result) {
            for (FillFieldSelectable selectable : getSelectables()) {
                if (selectable.getId() == 1){
                    if (selectable.isSelected()) {
                        ((GLClient) client).getOptIns().setOptin(optinType, GLOptIn.CodeType.ENSG, true);
                    } else {
                        ((GLClient) client).getOptIns().unvalidOptin(optinType);
                    }
                    return;
                }
            }
        }

        private boolean hasSelection() {
            for (FillFieldSelectable selectable : getSelectables()) {
                if (selectable.isSelected()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean checkValue(FillFieldSelectable value) {
            // An answer is required only when the helper reports OK. With a helper not OK, an
            // unanswered line passes.
            return hasSelection() || !helper.isOk();
        }

        @Override
        public String getErrorLib() {
            // The error text is the generic opt-in message followed by this line's label.
            return activity.getResources().getString(R.string.optin_client_error) + getLib();
        }
    }
}
