/*
 * Builds a configuration screen from a list of menu lines, each bound to a configuration window
 * that a ConfigurationWindowManager displays. initConfigs inflates the subclass layout and creates
 * the manager first, because every line's window is built with it. It then builds the lines from
 * subclass hooks and global feature checks, binds the adapter, and preselects the line whose TAG
 * matches the intent's CODE_TAG extra. Clicking a row sets currentIndex and calls the line's
 * onClick. When the manager reports EVENT_REFRESH_CONFIG_LIST, the listener rebuilds the lines and
 * re-highlights the one whose title equals the manager's depth-0 window label.
 */
package fr.zalritia.commons.activities.configurationsNew;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.Accueil;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigDemoWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigAProposWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigEtatConnecteurWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigSauvegardeWindow;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.modules.GetAllModules;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nfc.NFC;

public abstract class ConfigurationMenuFragment {
    /**
     * Intent extra key; its string value is resolved to a ConfigurationMenuLine.TAG to choose the
     * row selected on opening.
     */
    public static final String CODE_TAG = "CODE_TAG";

    /**
     * Codes passed to the current window's refresh(int): initConfigs sends CODE_LICENCE and
     * refreshDroits sends CODE_DROITS.
     */
    public static final int CODE_TITRE = 100;
    public static final int CODE_LICENCE = 200;
    public static final int CODE_DROITS = 300;

    protected LinearLayout mainLayout;
    private ListView configListView;
    protected List<ConfigurationMenuLine> lines;
    protected ConfigurationWindowManager windowManager;
    /**
     * Position in lines of the highlighted row. It is set from the intent tag, a click or a title
     * match after a rebuild, and keeps its old value when none of these finds a line.
     */
    protected int currentIndex = 0;
    private static final int INTERVAL = 60 * 1000; // 60 sec
    protected int indexNewPerif;
    private ConfigurationWindowManager.EventListener eventListener = new ConfigurationWindowManager.EventListener() {
        // Linear search by exact title equality; returns -1 for a null label or no match. With
        // duplicate titles the first one wins, since indexOf returns the first equal element.
        int getIndexFromLib(String lib){
            if(lib == null){
                return -1;
            }
            for (ConfigurationMenuLine line : lines) {
                if(line.getTitle().equals(lib)){
                    return lines.indexOf(line);
                }
            }
            return -1;
        }

        @Override
        public void notifyEvent(int code, String activeLib) {
            if(code == ConfigurationWindowManager.EVENT_REFRESH_CONFIG_LIST){
                // A rebuild replaces lines with a new list whose positions may shift, so the index
                // is recomputed from the label rather than kept.
                initConfigurationLines();
                int i = getIndexFromLib(activeLib);
                if(i != -1){
                    currentIndex = i;
                }
                ((BaseAdapter)configListView.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    protected Activity activity;

    public ConfigurationMenuFragment(Activity activityHost){
        this.activity = activityHost;
    }

    public View initConfigs(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false; the caller attaches the returned view.
        mainLayout = (LinearLayout) inflater.inflate(getResLayoutId(), container, false);
        configListView = mainLayout.findViewById(getListViewResId());
        windowManager = initWindowManager();

        // The completion callback is empty, so nothing in this class waits on or reads the result.
        new GetAllModules<>().execute(new Runnable() {
            @Override
            public void run() {

            }
        });
        initConfigurationLines();

        ConfigMenuAdapter adapter = new ConfigMenuAdapter();
        configListView.setAdapter(adapter);

        // Registered only after lines and the adapter exist, because the handler rebuilds lines
        // and casts the list's adapter.
        windowManager.setOnEventListener(eventListener);
        // When the extra resolves to no TAG, or no line carries it, currentIndex stays 0 and the
        // first row is highlighted.
        final ConfigurationMenuLine.TAG tag = ConfigurationMenuLine.TAG.get(activity.getIntent().getStringExtra(CODE_TAG));
        if(tag != null) {
            for(int i = 0; i < lines.size(); i++){
                if(lines.get(i).getTag() == tag) {
                    currentIndex = i;
                    break;
                }
            }
        }
        // refreshCurrentWindow does nothing until some window has been set on the manager (depth
        // -1).
        initMoreContent();
        windowManager.refreshCurrentWindow(CODE_LICENCE);
        return mainLayout;
    }

    protected void initMoreContent() {
    }

    /**
     * The order of the adds is the menu order. Each optional section is skipped when its hook
     * returns null or its condition fails, and the about line is always last. For example, with no
     * compte or entreprise window and backups shown, the backup line lands at index 0.
     */
    protected void initConfigurationLines(){
        lines = new ArrayList<>();

        ConfigurationWindow tmpWindow;
        if((tmpWindow = getCompteWindow(activity, windowManager)) != null){
            lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_COMPTE_RC));
        }

        if((tmpWindow = getEntrepriseWindow(activity, windowManager)) != null){
            lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_ENTREPRISE));
        }

        if (displaySauvegardes()) {
            lines.add(new SauvegardeMenuLine(activity, windowManager, Log_User.Element.CONFIGURATION_MENU_CLICK_SAUVEGARDE));
        }

        if (ProfileHolder.isActiveProfileLMB()) {
            lines.add(new EtatConnecteurMenuLine(activity, windowManager, Log_User.Element.CONFIGURATION_MENU_CLICK_ETAT_CONNECTEUR));
        }

        if (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ACTIVE_HISTORIQUE_VENDEUR) && Fonctionnalites.vendeur.vendeurHistorique.get()) {

            // This line is built from an activity class rather than a ConfigurationWindow.
            lines.add(new ConfigurationMenuLine(R.string.config_menu_histo_vendeur, activity, ActivityBridge.getInstance().getHistoriqueVendeurActivity(), Log_User.Element.CONFIGURATION_MENU_CLICK_HISTORY));
        }

        if((tmpWindow = getPreferencesWindow(activity, windowManager)) != null){
            lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_PREFERENCES));
        }

        if((tmpWindow = getCatalogueWindow(activity, windowManager)) != null){
            lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_CATALOGUE));
        }

        // The badges line needs the hook to allow it, NFC to be available, an LMB profile and a
        // non-null window.
        if (displayBadges() && NFC.isAvailable(activity) && ProfileHolder.isActiveProfileLMB()) {
            if((tmpWindow = getBadgesNFCLine(activity, windowManager)) != null){
                lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_BADGES_NFC));
            }
        }

        if((tmpWindow = getPeriphWindow(activity, windowManager)) != null){
            lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES));
        }
        // Records the position just after the peripherals line, where the certification line goes
        // when present. For example, 5 earlier lines plus peripherals gives size 6, so
        // indexNewPerif is 6.
        indexNewPerif = lines.size();

        if(Legislation.isActive()) {
            if((tmpWindow = getCertificationWindow(activity, windowManager)) != null){
                lines.add(new ConfigurationMenuLine(tmpWindow, Log_User.Element.CONFIGURATION_MENU_CLICK_CERTIFICATION));
            }
        }

        if (displayDemo()) {
            lines.add(new ConfigurationMenuLine(new ConfigDemoWindow(activity, R.string.config_menu_mode_demo, windowManager), Log_User.Element.CONFIGURATION_MENU_CLICK_DEMO));
        }

        lines.add(new ConfigurationMenuLine(new ConfigAProposWindow(activity, windowManager), Log_User.Element.CONFIGURATION_MENU_CLICK_ABOUT_RC));
    }

    protected abstract int getResLayoutId();
    protected abstract int getListViewResId();
    protected abstract ConfigurationWindowManager initWindowManager();

    protected abstract ConfigurationWindow getCompteWindow(Activity activity, ConfigurationWindowManager windowManager);
    protected abstract ConfigurationWindow getEntrepriseWindow(Activity activity, ConfigurationWindowManager windowManager);
    protected abstract ConfigurationWindow getPreferencesWindow(Activity activity, ConfigurationWindowManager windowManager);
    protected abstract ConfigurationWindow getCatalogueWindow(Activity activity, ConfigurationWindowManager windowManager);
    protected abstract ConfigurationWindow getBadgesNFCLine(Activity activity, ConfigurationWindowManager windowManager);
    protected abstract ConfigurationWindow getPeriphWindow(Activity activity, ConfigurationWindowManager windowManager);
    protected abstract ConfigurationWindow getCertificationWindow(Activity activity, ConfigurationWindowManager windowManager);

    public abstract void refreshAccueilCatalogue();

    /**
     * Updates the highlight before delegating, so whatever the line's onClick triggers sees the
     * new index; index must be a valid position in lines.
     */
    protected void initWindow(int index){
        currentIndex = index;
        lines.get(currentIndex).onClick();
    }

    public void refreshDroits(){
        windowManager.refreshCurrentWindow(CODE_DROITS);
    }

    /**
     * Returns true when no manager exists yet, meaning the press was not handled here.
     */
    public final boolean onBackPressed(){
        if (windowManager != null){
            return windowManager.onBackPressed();
        }else {
            return true;
        }
    }

    /**
     * Rows are bound by position in lines; getItem and getItemId return null and 0 for every
     * position. Each call inflates a new row.
     */
    private class ConfigMenuAdapter extends BaseAdapter {

        private boolean tabMode;

        public ConfigMenuAdapter() {
            // Read once when the adapter is created, not on every row.
            tabMode = CommonsCore.isTabMode();
        }

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View menuLinesView = activity.getLayoutInflater().inflate(R.layout.config_user_menu_line, parent, false);

            final ConfigurationMenuLine menuLine = lines.get(i);

            TextView lineLib = menuLinesView.findViewById(R.id.line_title);
            lineLib.setText(menuLine.getTitle());

            if (tabMode) {
                // In tab mode the selected row takes the app accent colour and every other row is
                // black.
                lineLib.setTextColor(ContextCompat.getColor(activity, i == currentIndex ? RCCommons.getColor() : R.color.noir));
            }

            // Outside tab mode every row is clickable. In tab mode the selected row gets no
            // listener unless its line is always clickable, so tapping the open section does
            // nothing.
            if(i != currentIndex || !tabMode || menuLine.isAlwaysClickable()) {
                menuLinesView.setOnClickListener(v -> {
                    initWindow(i);
                    // Redraws so the highlight colour and listeners follow the new currentIndex.
                    notifyDataSetChanged();
                });
            }
            View imgViewError = menuLinesView.findViewById(R.id.btn_error);
            // Visibility is only ever raised here; rows without an error keep the layout's
            // default.
            if (menuLine.isError()) {
                imgViewError.setVisibility(View.VISIBLE);
            }

                // Built from the title string in the French locale, so the content description is
                // the same whatever the device language.
                menuLinesView.setContentDescription(
                        DisplayUtils.formatStrToContentDescription("config_" + DisplayUtils.getStringByLocal(activity, menuLine.getTitleID(), Locale.FRANCE)));

            return menuLinesView;
        }
    }

    /**
     * Hooks default to true; displayBadges, displaySauvegardes and displayDemo gate their lines in
     * initConfigurationLines.
     */
    protected boolean displayBadges() {
        return true;
    }

    protected boolean displaySauvegardes() {
        return true;
    }

    protected boolean displayModules() {
        return true;
    }

    protected boolean displayTicket() {
        return true;
    }

    protected boolean displayDemo(){
        return true;
    }

    /**
     * The error flag comes from the backup check at construction, so it is re-evaluated on each
     * rebuild of lines.
     */
    public static class SauvegardeMenuLine extends ConfigurationMenuLineWithError {

        public SauvegardeMenuLine(Activity activity, ConfigurationWindowManager windowManager, Log_User.Element element) {
            super(new ConfigSauvegardeWindow(activity, windowManager), !Accueil.VerificationSysteme.AlertOrBlockSauvegarde.IsValid(), ConfigurationMenuLine.TAG.SAUVEGARDES, element);
        }

    }

    public static class EtatConnecteurMenuLine extends ConfigurationMenuLineWithError {

        public EtatConnecteurMenuLine(Activity activity, ConfigurationWindowManager windowManager, Log_User.Element element) {
            super(new ConfigEtatConnecteurWindow(activity, windowManager), !Accueil.VerificationSysteme.AlertOrBlockSychro.IsValid(), ConfigurationMenuLine.TAG.ETAT_CONNECTEURS, element);
        }

    }

    /**
     * Holds a fixed error flag, read by the adapter through isError to show the row's error icon.
     */
    public static class ConfigurationMenuLineWithError extends ConfigurationMenuLine {
        private boolean isError;

        public ConfigurationMenuLineWithError(ConfigurationWindow window, boolean isError, ConfigurationMenuLine.TAG tag, Log_User.Element element) {
            super(window, tag, element);
            this.isError = isError;
        }

        public boolean isError() {
            return isError;
        }

    }

    /**
     * Inner class, so it starts the requested activity class from the enclosing fragment's host
     * activity.
     */
    public class GoTo implements View.OnClickListener {

        Class toLaunche;

        GoTo(Class toLaunche) {
            this.toLaunche = toLaunche;
        }

        @Override
        public void onClick(View view) {
            activity.startActivity(new Intent(activity, toLaunche));
        }
    }
}
