/*
 * Shows a configuration window with sync and data status: the date of the newest row in
 * esb_reception_queue, the date of the first listed deported save, row counts for catalogue,
 * client and validated-sale tables, and details of the active profile. getView inflates a layout
 * picked by tab mode, initContent binds every view field and then calls displayInfos. The
 * last-sync date and the profile fields are written synchronously, while the save listing and the
 * counts are started from a worker thread. Clicking the connector row or its button logs the click
 * and opens the activity class supplied by ActivityBridge.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.graphics.typeface.IconeLibValueCompoundView;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.sending.LMBDeportedSave;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConfigEtatConnecteurWindow extends ConfigurationWindow {


    /**
     * Root view inflated in getView; each findViewById in initContent and displayInfos searches
     * it, so getView has to run first.
     */
    private View layout;
    /**
     * Active profile read once per getView; when it is null every profile text keeps its inflated
     * value and layoutBack stays visible.
     */
    private RoverCashProfile selectedProfile;
    private IconeLibValueCompoundView compoundArticles;
    private IconeLibValueCompoundView compoundMarques;
    private IconeLibValueCompoundView compoundCategsClients;
    private IconeLibValueCompoundView compoundClients;
    private IconeLibValueCompoundView compoundVentes;
    private IconeLibValueCompoundView compoundCategsArticles;

    private LinearLayout layoutBack;

    private TextView txtDerniereSynchro;
    private TextView txtDerniereSauvegarde;
    private TextView txtBack;
    private TextView txtCanal;
    private TextView txtCaisse;
    private TextView txtConnecteur;
    private TextView txtTerminalRef;
    private TextView txtMagasinRef;
    private LinearLayout layoutConnecteur;

    public ConfigEtatConnecteurWindow(Activity activity, ConfigurationWindowManager context) {
        super(activity, R.string.etat_connecteur, context);
    }

    @Override
    public View getView() {
        // Each call inflates new views and reassigns all fields, so views returned by an earlier
        // call are no longer updated.
        layout = inflater.inflate(getResLayoutId(), null);

        initContent();

        return layout;
    }

    private void initContent(){
        selectedProfile = ProfileHolder.getInstance().getActiveProfile();
        layoutBack = layout.findViewById(R.id.config_layout_back_office);

        txtDerniereSynchro = layout.findViewById(R.id.txt_derniere_synchro);
        txtDerniereSauvegarde = layout.findViewById(R.id.txt_derniere_sauvegarde);
        compoundCategsArticles =  layout.findViewById(R.id.compound_categ_article);
        compoundArticles =  layout.findViewById(R.id.compound_article);
        compoundMarques =  layout.findViewById(R.id.compound_marques);
        compoundCategsClients = layout.findViewById(R.id.compound_categ_client);
        compoundClients = layout.findViewById(R.id.compound_client);
        compoundVentes = layout.findViewById(R.id.compound_vente);
        txtBack = layout.findViewById(R.id.config_entreprise_backoffice);
        // Lets a back-office text longer than the view scroll inside its TextView.
        txtBack.setMovementMethod(new ScrollingMovementMethod());
        txtCanal = layout.findViewById(R.id.config_entreprise_idcanal);
        txtCaisse = layout.findViewById(R.id.config_entreprise_caisse);
        txtConnecteur = layout.findViewById(R.id.config_entreprise_connecteur_vide);
        txtTerminalRef = layout.findViewById(R.id.config_entreprise_ref_interne_caisse);
        txtMagasinRef = layout.findViewById(R.id.config_entreprise_centre_profit);

        layoutConnecteur = layout.findViewById(R.id.config_entreprise_layout_connecteur);

        // Runs only after every lookup above, because it writes to these fields.
        displayInfos();
        // Assigns the identifier CONFIG_ENTREPRISE_ETAT_CONNECTEUR_BTN_VOIR to layoutConnecteur.
        Appium.setId(layoutConnecteur, Appium.AppiumId.CONFIG_ENTREPRISE_ETAT_CONNECTEUR_BTN_VOIR);
    }

    private void displayInfos(){
        // Synchro affichage date dernière synchro
        List<HashMap<String, Object>> lastSync = QueryExecutor.rawSelect("SELECT date_creation FROM esb_reception_queue WHERE id = (SELECT MAX(id) FROM esb_reception_queue)");
        // The subquery picks the row with the highest id, so at most one row returns; an empty
        // queue table gives an empty list and leaves the last-sync text unchanged.
        if(lastSync.size() > 0){
            String lastSyncDate = GetterUtil.getString(lastSync.get(0).get("date_creation"));
            // A null or empty date_creation also leaves the inflated text.
            if(lastSyncDate != null && !lastSyncDate.isEmpty()){
                // Both placeholders of date_a_date come from the same string: the date part first,
                // then the time part.
                txtDerniereSynchro.setText(activity.getResources().getString(R.string.date_a_date, LMBDateDisplay.getDisplayableDate(lastSyncDate), LMBDateDisplay.getDisplayableTime(lastSyncDate)));
            }
        }

        //Les infos longues comme la date de sauvegarde et les totaux en bd
        Utils.ThreadUtils.createAndStart(getClass(), "displayInfos", new Runnable() {
            @Override
            public void run() {
                LMBDeportedSave.listSaves(onListLoadedListener);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        compoundCategsArticles.setValue(GetterUtil.getString(QueryExecutor.getCountOf("catalogue_categories")));
                        // Articles with id_article of 0 or less, or with systeme equal to 1, are
                        // left out of the count.
                        compoundArticles.setValue(GetterUtil.getString(QueryExecutor.getCountOf("articles", "id_article > 0 AND systeme != 1")));
                        compoundMarques.setValue(GetterUtil.getString(QueryExecutor.getCountOf("catalogue_marques")));
                        compoundCategsClients.setValue(GetterUtil.getString(QueryExecutor.getCountOf("clients_categories")));
                        compoundClients.setValue(GetterUtil.getString(QueryExecutor.getCountOf("clients")));
                        // Only sales whose vente_statut equals the string form of
                        // VenteStatus.validee are counted.
                        compoundVentes.setValue(GetterUtil.getString(QueryExecutor.getCountOf("ventes", "vente_statut = '" + LMBVente.VenteStatus.validee +"'")));
                    }
                });
            }
        });


        // Affichage des infos profile
        if(selectedProfile != null){
            // A profile where isLMBProfile is true shows back-office details and the connector row
            // in place of txtConnecteur; any other profile hides the whole back-office block.
            if(selectedProfile.isLMBProfile()){
                try{
                    txtBack.setText(selectedProfile.getExtraInformation());
                    txtCanal.setText(String.valueOf(selectedProfile.getIdCanal()));
                    txtCaisse.setText(RoverCashProfile.getLibelleCaisse());

                    txtConnecteur.setVisibility(View.GONE);
                    layoutConnecteur.setVisibility(View.VISIBLE);
                    layoutConnecteur.setOnClickListener(onClickConnecteur);

                    txtTerminalRef.setText(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE));
                    txtMagasinRef.setText(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.MAGASIN_NAME));

                    layout.findViewById(R.id.config_entreprise_btn_connecteur).setOnClickListener(onClickConnecteur);
                }catch (ClassCastException e){
                    e.getMessage();
                }
            }else{
                layoutBack.setVisibility(View.GONE);
            }
        }
    }


    /**
     * One listener instance shared by layoutConnecteur and the connector button, both leading to
     * the same method.
     */
    private View.OnClickListener onClickConnecteur = v -> onClickConnecteur();

    /**
     * Logs the click before building the intent; the extra open_messages_in is always true.
     */
    private void onClickConnecteur(){
        Log_User.logClick(Log_User.Element.CONFIG_ETAT_CONNECTEUR_CLICK);
        Intent intent = new Intent(activity.getApplicationContext(), ActivityBridge.getInstance().getConnecteurStateActivity());
        intent.putExtra("open_messages_in", true);
        activity.startActivity(intent);
    }

    /**
     * Callback for LMBDeportedSave.listSaves; only onEndListed changes the view.
     */
    private LMBDeportedSave.ListSaveListener onListLoadedListener = new LMBDeportedSave.ListSaveListener() {
        @Override
        public void onEndListed(List<Sauvegardes.LMBSave> list) {
            // An empty list leaves the backup text unchanged, and the first entry is taken as the
            // one to show.
            if(list.size() > 0){
                Sauvegardes.LMBSave lastSave = list.get(0);
                Date d = lastSave.getDate();
                // Unlike the sync line, the time is formatted through the overload taking a Date
                // and true.
                txtDerniereSauvegarde.setText(activity.getResources().getString(R.string.date_a_date, LMBDateDisplay.getDisplayableDate(d), LMBDateDisplay.getDisplayableTime(d, true)));
            }
        }

        @Override
        public void onFailed() {

        }
    };

    /**
     * Tab mode uses config_etat_du_connecteur, otherwise p_config_etat_du_connecteur; both must
     * hold every id looked up in initContent, since txtBack is dereferenced right after lookup.
     */
    private int getResLayoutId() {
        return CommonsCore.isTabMode() ? R.layout.config_etat_du_connecteur : R.layout.p_config_etat_du_connecteur;
    }

}
