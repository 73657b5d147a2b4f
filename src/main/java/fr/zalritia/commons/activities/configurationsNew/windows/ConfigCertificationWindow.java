/*
 * Builds the certification settings screen for the fiscal module and runs its actions. getView
 * inflates the layout, then picks one of two set-ups from the license. For an anonymous license
 * the action and consultation blocks are hidden and a restriction text links to LaunchActivity.
 * Otherwise the action buttons are shown and wired to this window's onClick. Both paths then fill
 * the serial, certificate, category and version lines, and onClick dispatches by view id to
 * signature checking, public key display, CSV export, archive sending and, on an emulator in debug
 * mode, extra test actions. Every helper reads the layout field, so getView must run first.
 */
package fr.zalritia.commons.activities.configurationsNew.windows;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configuration.NF525DisplayTablesActivity;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigEntrepriseWindow;
import fr.zalritia.commons.activities.launch.LaunchActivity;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.csv.CSVFile;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalExercice;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalJournalier;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalMensuel;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureUtils;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract only for getEntrepriseWindow, which tells the French profile link where to go; the
 * window is itself the click listener for its action buttons.
 */
public abstract class ConfigCertificationWindow extends ConfigurationWindow implements View.OnClickListener {

    /**
     * Root of the inflated screen. Each getView call replaces it, and every init method and view
     * lookup reads it, so it stays null until getView has run.
     */
    private View layout;

    public ConfigCertificationWindow(Activity activity, int priority, ConfigurationWindowManager windowManager) {
        super(activity, priority, windowManager);
    }

    @Override
    public View getView() {
        // A new view is inflated on each call and replaces the earlier one in layout; both init
        // steps that follow look up their views inside it.
        layout = inflater.inflate(getResLayoutId(), null);
        initViewsOnVersion();
        initContent();
        return layout;
    }

    /**
     * Subclasses may return another layout, but it must hold every id looked up below, since
     * findViewById results are used without null checks.
     */
    protected int getResLayoutId() {
        return R.layout.fragment_config_certification;
    }

    public int getTitleID() {
        return R.string.config_certification;
    }

    private void initViewsOnVersion() {

        // The license decides which blocks are visible: an anonymous license gets only the
        // restriction text, and any other license gets the action and consultation blocks.
        RoverCashLicense roverCashLicense = RoverCashLicense.getInstance();
        if (roverCashLicense.isRoverCashAnonymous()) {
            initVersionAnonymous();
        } else {
            initVersionStarter();
        }

    }

    private void initContent() {
        TextView tvSerial = (TextView) layout.findViewById(R.id.certification_numero_serie);
        tvSerial.setText(activity.getResources().getString(R.string.config_certif_numero_serie, CommonsCore.getSerial()));

        TextView tvNoCertificat = (TextView) layout.findViewById(R.id.certification_numero_certificat);
        // With no certificate number the line keeps the text from the layout rather than a
        // formatted empty value.
        String numCertificat = Legislation.getInstance().getNumCertificat();
        if (numCertificat != null) {
            tvNoCertificat.setText(activity.getResources().getString(R.string.config_certif_numero_certificat, numCertificat));
        }

        TextView tvCategorie = (TextView) layout.findViewById(R.id.certification_categorie);
        tvCategorie.setText(activity.getResources().getString(R.string.config_certif_categorie, Legislation.getInstance().getCategCertificat()));

        TextView tvVersionLogiciel = (TextView) layout.findViewById(R.id.certification_version_logiciel);
        // The version shown is the app key name, a space, then the version without its build
        // number.
        tvVersionLogiciel.setText(activity.getResources().getString(R.string.config_certif_numero_version_logiciel, RCCore.getAppKeyName() + " " + CommonsCore.getRoverCashVersionWithoutBuildNumber()));

        // Opens NF525DisplayTablesActivity; LMOnClickListener is built with the user-log element
        // for this click.
        layout.findViewById(R.id.show_fichiers_NF).setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_CERTIFICATION_SHOW_FILES) {
            @Override
            public void onClickDone(View v) {
                Intent intent = new Intent(activity, NF525DisplayTablesActivity.class);
                activity.startActivity(intent);
            }
        });

        initLinkTexts();
    }

    /**
     * Fills the three info blocks inside the restriction container; the connexion block is only
     * hidden.
     */
    private void initLinkTexts() {
        LinearLayout blocsInfos = (LinearLayout) layout.findViewById(R.id.certification_restrictions_container);
        initBlocTextVersion(blocsInfos);
        initBlocTextInfosProfil(blocsInfos);
        initBlocTextInfosConnexion(blocsInfos);
    }

    private void initBlocTextVersion(View blocsInfos) {
        TextView tvVersionRestriction = (TextView) blocsInfos.findViewById(R.id.certification_version_restriction);
        String textVersion = activity.getResources().getString(R.string.nf_restriction_certification_text, activity.getResources().getString(R.string.appname));
        SpannableString ss = new SpannableString(textVersion);
        // Tapping the link opens LaunchActivity with true as its flag; updateDrawState forces
        // underlining on top of the default link style.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                LaunchActivity.open(activity, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // The link runs from "compte" up to, but not including, " afin" in the translated text. It
        // is added only when both words are present, in that order.
        int debutLien = textVersion.indexOf("compte");
        int finLien = textVersion.indexOf(" afin");
        if (debutLien >= 0 && finLien > debutLien) {
            ss.setSpan(clickableSpan, debutLien, finLien, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvVersionRestriction.setText(ss);
        tvVersionRestriction.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initBlocTextInfosProfil(View blocsInfos) {
        TextView tvInfosRestriction = (TextView) blocsInfos.findViewById(R.id.certification_infos_restriction);
        String texteInfosRestriction = activity.getResources().getString(R.string.nf_valable_toutes_informations);
        SpannableString ssInfosProfil = new SpannableString(texteInfosRestriction);
        if (RoverCashLanguage.isCurrentLanguage(RoverCashLanguage.ROVERCASH_LANGUAGES.FRENCH)) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Tapping the link switches the manager to the company window the subclass
                    // supplies.
                    windowManager.setCurrentWindow(getEntrepriseWindow());
                }
            };
            // The link is attached only in French because its bounds come from French words; a
            // word that is not found gives index 0 instead of -1.
            ssInfosProfil.setSpan(clickableSpan, Math.max(texteInfosRestriction.indexOf("toutes"), 0), Math.max(texteInfosRestriction.indexOf(" demandées"), 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvInfosRestriction.setText(ssInfosProfil);
        tvInfosRestriction.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initBlocTextInfosConnexion(View blocsInfos) {
        // Hidden for every license, in both set-ups.
        blocsInfos.findViewById(R.id.certification_infos_compte).setVisibility(View.GONE);
    }

    /**
     * Anonymous set-up: no button gets a listener here, so the actions cannot be reached from this
     * screen.
     */
    private void initVersionAnonymous() {
        layout.findViewById(R.id.certification_actions_container).setVisibility(View.GONE);
        layout.findViewById(R.id.certification_consultations_container).setVisibility(View.GONE);
        layout.findViewById(R.id.certification_version_restriction).setVisibility(View.VISIBLE);
    }

    private void initVersionStarter() {
        layout.findViewById(R.id.certification_actions_container).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.certification_consultations_container).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.certification_version_restriction).setVisibility(View.GONE);

        //Actions
        ViewGroup actionsScrollContainer = (ViewGroup) layout.findViewById(R.id.certification_container_boutons);

        // The four main buttons share this window as their listener; onClick tells them apart by
        // id.
        View btnExport = layout.findViewById(R.id.certification_btn_export);
        btnExport.setOnClickListener(this);
        DisplayUtils.addRippleEffect(btnExport);

        View btnSave = layout.findViewById(R.id.certification_btn_save);
        btnSave.setOnClickListener(this);
        DisplayUtils.addRippleEffect(btnSave);

        View btnVerif = layout.findViewById(R.id.certification_btn_verif);
        btnVerif.setOnClickListener(this);
        DisplayUtils.addRippleEffect(btnVerif);

        View btnClePublic = layout.findViewById(R.id.certification_btn_cle_public);
        btnClePublic.setOnClickListener(this);
        DisplayUtils.addRippleEffect(btnClePublic);

        // Debug buttons are shown and wired only on an emulator with the debug flag on; elsewhere
        // they keep the layout's default visibility and have no listener.
        if(AndroidUtils.isEmulator() && DebugHolder.DEBUG.get()) {
            layout.findViewById(R.id.certification_container_debug).setVisibility(View.VISIBLE);

            layout.findViewById(R.id.certification_btn_test_signer_contenu).setOnClickListener(this);

            layout.findViewById(R.id.certification_btn_force_grand_total_quotidien).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.certification_btn_force_grand_total_quotidien).setOnClickListener(this);

            layout.findViewById(R.id.certification_btn_force_grand_total_mensuel).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.certification_btn_force_grand_total_mensuel).setOnClickListener(this);

            layout.findViewById(R.id.certification_btn_force_grand_total_exercice).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.certification_btn_force_grand_total_exercice).setOnClickListener(this);

            // Inside the debug block the public key button is shown only for debug or staging;
            // outside it, its visibility comes from the layout.
            layout.findViewById(R.id.certification_btn_cle_public).setVisibility(DebugHolder.isDebugOrStaging() ? View.VISIBLE : View.GONE);
            // delete_all gets a listener here and nowhere else, so its deletion in onClick can
            // only be triggered in this debug mode.
            layout.findViewById(R.id.delete_all).setOnClickListener(this);
        }

    }

    /**
     * Asks for storage read and write permission first. Only once it is granted does it show a
     * progress HUD and start Legislation.SendSavesTask, whose listener closes the HUD on either
     * outcome before showing a popup.
     */
    private void sendSauvegardeLMB() {
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.config_certif_en_cours));
                progressHUD.showInView();

                Legislation.SendSavesTask.send(activity, new Legislation.SendSavesTask.PostArchiveListener() {

                    @Override
                    public void onSuccess() {
                        progressHUD.dismiss();
                        // The archive path is shown relative to external storage by stripping the
                        // storage root and its slash; for example, root /storage/x and archive
                        // /storage/x/a/b display as a/b.
                        String popup_generate_archive_fiscale = activity.getResources().getString(R.string.popup_generate_archive_fiscale, ModelNF.NF_PATH_ARCHIVE.replace(Environment.getExternalStorageDirectory().toString()+"/", ""));
                        MessagePopupNice.show(activity, popup_generate_archive_fiscale,
                                activity.getResources().getString(R.string.success));
                    }

                    @Override
                    public void onError(String message) {
                        progressHUD.dismiss();
                        MessagePopupNice.show(activity, message, activity.getResources().getString(R.string.error));
                    }
                });
            }

            // A refusal is silent: no HUD, no task and no message.
            @Override
            public void onPermissionsRefused() {

            }
        }, AndroidUtils.getReadAndWritePermissions());
    }

    private void exporterFichiers() {
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                // Records an export event in the JET before any file is touched.
                JetNF.tracer(NFEvenement.EXPORTATION_DONNEES,"Fichiers NF");

                // The folder is passed to removeFolderAndContent before writing, so the export is
                // rebuilt rather than added to; then one CSV per table from ModelNF.getTables is
                // written into it.
                File folder = FileUtils.createDir(ModelNF.NF_PATH_EXPORTS);
                if(folder.exists()){
                    FileUtils.removeFolderAndContent(folder.getPath(),false);
                }
                for (String table : ModelNF.getTables()) {
                    CSVFile.fromSQLTable(folder, table).write();
                }
                // The success popup shows the full export path, unlike the archive popup, which
                // strips the storage root.
                MessagePopupNice.show(activity, activity.getResources().getString(R.string.config_certif_btn_export_success, ModelNF.NF_PATH_EXPORTS),
                        activity.getResources().getString(R.string.success));
            }

            @Override
            public void onPermissionsRefused() {

            }
        }, AndroidUtils.getReadAndWritePermissions());
    }

    private void afficherVerificationSignature() {
        // Every signature table the check button covers; verify accepts any list of table names.
        String[] tables = {
                "spe_nf_signature_duplicata_note",
                "spe_nf_signature_duplicata_ticket",
                "spe_nf_signature_grand_total_ticket",
                "spe_nf_signature_grand_total_periode",
                "spe_nf_signature_archive",
                "spe_nf_signature_jet_piste_audit",
                "spe_nf_signature_jet_journal_technique",
                "spe_nf_signature_ticket",
                "spe_nf_signature_note"
        };

        verify(tables);
    }

    private void afficherClePublic() {
        // The key is formatted with URL-safe Base64; the popup title is a fixed French string, not
        // a resource.
        new MessagePopupNice(SignatureUtils.getFormattedPublicKey(Base64.URL_SAFE), "Clé public").show(getActivity());
    }

    /**
     * For each table, selects the columns SignatureNF.getNomContenu lists, splits each row into
     * its signature column and the other values, and checks those values against the signature.
     * resultats ends up counting only failing rows per table, so a table with no failure has no
     * entry.
     */
    private void verify(String... tables) {
        Map<String, Integer> resultats = new HashMap<>();

        for (String table : tables) {
            List<String> contenuSigne = SignatureNF.getNomContenu(table);
            int nb = 0;
            // Columns keep the order getNomContenu returns, which is also the order their values
            // are joined in for checking.
            for (HashMap<String, Object> item : QueryExecutor.rawSelect("SELECT " + StringUtils.join(contenuSigne, ",") + " FROM " + table)) {
                List<String> signature = new ArrayList<>();
                String sign = null;
                for (String s : contenuSigne) {
                    if (item.containsKey(s)) {
                        if (s.equals(ConstantNF.SIGNATURE.name())) {
                            sign = GetterUtil.getString(item, s);
                        } else {
                            signature.add(GetterUtil.getString(item, s));
                        }
                    } else {
                        Log_Dev.nf.e(ConfigCertificationWindow.class, "afficherVerificationSignature", "Pas de champs " + s + " dans " + table);
                    }
                }
                // Rows with a blank signature or with no other values are logged and skipped; they
                // are not counted as failures.
                if (StringUtils.isBlank(sign)) {
                    Log_Dev.nf.e(ConfigCertificationWindow.class, "afficherVerificationSignature", "Pas de signature dans table " + table);
                } else if (signature.isEmpty()) {
                    Log_Dev.nf.e(ConfigCertificationWindow.class, "afficherVerificationSignature", "Pas de contenu dans table " + table);
                } else {
                    // Values are joined with commas, line breaks are removed and spaces become
                    // underscores before checking, so values "A B" and 12 give A_B,12. Only line
                    // breaks are stripped from the signature.
                    String contenu = StringUtils.join(signature, ",").replaceAll("[\n\r]", "").replaceAll(" ", "_");
                    String signatureTrim = sign.replaceAll("[\n\r]", "");
                    boolean res = SignatureUtils.verifySignature(contenu, signatureTrim);
                    if (res == false) {
                        nb++;
                        // nb restarts at zero for each table and is written again on each failure,
                        // so the map holds the table's final count; two failing rows out of three
                        // leave 2.
                        resultats.put(table, nb);
                        System.out.println("Table: " + table + "\nContenu signé: " + contenu + "\nSignature: " + signatureTrim + "\nVérifié: " + res);
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is not fixed, so the lines of the report can come in any order.
        for (Map.Entry<String, Integer> elm : resultats.entrySet()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("Table ").append(elm.getKey()).append(" ").append(elm.getValue()).append(" signatures non vérifiées");
        }
        if (sb.length() > 0) {
            String resStr = sb.toString();
            // The traced event keeps the entries joined without separator; only the warning shows
            // one entry per line.
            JetNF.tracer(NFEvenement.DEFAUT_INTEGRITE, resStr.replace("\n", ""));
            new MessagePopupNice(resStr, "Attention").show(getActivity());
        } else {
            // With no failing table, only an information popup is shown and nothing is traced.
            new MessagePopupNice("Aucune anomalie repérée dans les signatures", "Information").show(getActivity());
        }
    }

    /**
     * Debug action: the text typed in the popup is signed by SignatureUtils.signerContenu, and the
     * result is shown in a message popup.
     */
    private void afficherSignerContenu() {
        InputPopupNice inputPopupNice = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.sign_content));
        inputPopupNice.setLargeInput(true);
        inputPopupNice.setHint(CommonsCore.getResourceString(activity, R.string.content_to_sign));
        inputPopupNice.setOnValidateListener(s -> MessagePopupNice.show(activity, SignatureUtils.signerContenu(s), CommonsCore.getResourceString(activity, R.string.result)));
        inputPopupNice.show(activity);
    }

    /**
     * Traces a daily grand total through Legislation for the current date and time, outside any
     * normal closing, then shows a short toast; the monthly and exercise versions below work the
     * same way.
     */
    private void forcerGrandTotalQuotidien() {
        Date dateJour = Calendar.getInstance().getTime();
        Legislation.trace(new GrandTotalJournalier(dateJour));
        Toast.makeText(activity, "OK", Toast.LENGTH_SHORT).show();
    }

    private void forcerGrandTotalMensuel() {
        Legislation.trace(new GrandTotalMensuel(DateUtils.getCurrentMonth(), DateUtils.getCurrentYear()));
        Toast.makeText(activity, "OK", Toast.LENGTH_SHORT).show();
    }

    private void forcerGrandTotalExercice() {
        Legislation.trace(new GrandTotalExercice());
        Toast.makeText(activity, "OK", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each check is a separate if, not else-if; a view has a single id, so only one branch runs
     * per click. The public key branch logs the same element as verification.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.certification_btn_verif) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_VERIF);
            afficherVerificationSignature();
        }
        if (v.getId() == R.id.certification_btn_cle_public) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_VERIF);
            afficherClePublic();
        }
        if (v.getId() == R.id.certification_btn_test_signer_contenu) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_SIGN);
            afficherSignerContenu();
        }
        if (v.getId() == R.id.certification_btn_export) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_EXPORT);
            exporterFichiers();
        }
        if (v.getId() == R.id.certification_btn_save) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_GENERATE);
            sendSauvegardeLMB();
        }
        if (v.getId() == R.id.certification_btn_force_grand_total_quotidien) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_FORCE_GRAND_TOTAL_QTD);
            forcerGrandTotalQuotidien();
        }
        if (v.getId() == R.id.certification_btn_force_grand_total_mensuel) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_FORCE_GRAND_TOTAL_MENSUEL);
            forcerGrandTotalMensuel();
        }
        if (v.getId() == R.id.certification_btn_force_grand_total_exercice) {
            Log_User.logClick(Log_User.Element.CONFIG_CERTIFICATION_FORCE_GRAND_TOTAL_ANNUAL);
            forcerGrandTotalExercice();
        }
        if(v.getId() == R.id.delete_all){
            // Deletes the in-progress NF folder through Commons IO deleteQuietly, so a failure
            // raises nothing; no message is shown and no user log is written for this click.
            org.apache.commons.io.FileUtils.deleteQuietly(new File(ModelNF.NF_PATH_ENCOURS));
        }
    }

    /**
     * Subclasses return the company window that the French profile link opens.
     */
    protected abstract ConfigEntrepriseWindow getEntrepriseWindow();
}
