/*
 * Holds a catalogue mode (autonome or esclave) and a version, defaulting to autonome with version
 * 1.1, and converts to and from JSON. It also carries table-name knowledge used during CSV import:
 * which tables carry esclave ids, which link tables to purge before an import, and which link
 * tables belong to articles. CatalogueModeUtils copies the stored configuration into a fresh
 * instance and then calls these methods.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

import com.opencsv.CSVReader;

import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueMode {
    public enum Mode {autonome, esclave}
    private static final String KEY_MODE = "mode";
    private static final String KEY_VERSION = "version";

    private static final Mode DEFAULT_MODE = Mode.autonome;
    private static final LMBVersionning.Version DEFAULT_VERSION = LMBVersionning.Version.VERSION_1_1;

    private Mode mode;
    private LMBVersionning.Version version;

    public CatalogueMode() {
        this(DEFAULT_MODE, DEFAULT_VERSION);
    }

    public CatalogueMode(Mode mode, LMBVersionning.Version version) {
        this.mode = mode;
        this.version = version;
    }

    /**
     * Overload, not Object.clone: copies mode and version from the given instance in place, and a
     * null argument resets both to the defaults.
     */
    public void clone(CatalogueMode catalogueMode){
        if(catalogueMode == null) {
            this.mode = DEFAULT_MODE;
            this.version = DEFAULT_VERSION;
        }else {
            this.mode = catalogueMode.getMode();
            this.version = catalogueMode.getVersion();
        }
    }

    public Mode getMode() {
        return mode;
    }

    public LMBVersionning.Version getVersion() {
        return version;
    }

    /**
     * Fixed presets: the GL mode is esclave version 1, the latest esclave mode is esclave version
     * 1.1.
     */
    public static CatalogueMode getGLCatalogueMode(){
        return new CatalogueMode(Mode.esclave, LMBVersionning.Version.VERSION_1);
    }

    public static CatalogueMode getLastEsclaveCatalogueMode(){
        return new CatalogueMode(Mode.esclave, LMBVersionning.Version.VERSION_1_1);
    }

    /**
     * Builds a new list on each call, so callers may modify the result freely.
     */
    public List<String> getListTableWithEsclaveId() {
        List<String> liste = new ArrayList<>();
        liste.addAll( Arrays.asList(new String[]{"articles", "catalogue_categories", "catalogue_marques", "caracs", "ventes_codes_remises", "tarifs",
                "stocks", "avis_articles", "pieces", "pieces_types", "articles_valorisations", "articles_effets", "catalogue_liaisons_types", "articles_declinaisons_groupes", "articles_tarifs_promo",
                "articles_photos", "magasins", "tiroir_caisses", "peripheriques_poles", "tiroir_caisse_motifs_ouverture", "caisses_terminaux_modes_ouverture",
                "reglements_modes", "reglements_types", "ventes_motifs_abandon", "ventes_motifs_retour", "livraison_modes", "clients_categories", "fidelite_programmes",
                "devises", "taxes", "vendeurs", "impression_tickets_modeles", "am_campagnes", "animations_marketing", "am_conditions_types", "am_effets_types", "am_listes",
                "am_conditions_groupes", "am_conditions", "am_effets_groupes", "am_effets", "permissions"}));
        return liste;
    }

    /**
     * Link rows keyed by id_article, or id_client for clients_caracs, are deleted only for
     * INSERT_OR_REPLACE imports. animations_marketing is purged whatever the method. Any other
     * table name does nothing.
     */
    public void processDeleteLiaison(CSVReader csvReader, String nameTable, ImportDataFromCSVProcess.InsertMethod method){
        switch (nameTable){
            /******* CATALOGUE ********/
            case "articles_liaisons":
            case "articles_categories":
            case "stocks_articles":
            case "articles_tarifs_promo":
            case "articles_codebarres_supp":
            case "articles_caracs":
            case "stocks_articles_sn":
            case "articles_effets_associes":
                if (method.equals(ImportDataFromCSVProcess.InsertMethod.INSERT_OR_REPLACE))
                    DatabaseMaster.getInstance().deleteLiaisonFromCsv(nameTable, "id_article", csvReader);
                break;
            case "animations_marketing":
                DatabaseMaster.getInstance().deleteAm(csvReader);
                break;
            case "clients_caracs":
                if (method.equals(ImportDataFromCSVProcess.InsertMethod.INSERT_OR_REPLACE))
                    DatabaseMaster.getInstance().deleteLiaisonFromCsv(nameTable, "id_client", csvReader);
                break;
        }
    }

    /**
     * Only "articles" has dependent link tables, ten of them; any other name returns an empty
     * list.
     */
    public List<String> getLiaison(String tableName){
        List<String> liaisons = new ArrayList<>();
        switch (tableName){
            /******* CATALOGUE ********/
            case "articles":
                liaisons.addAll(Arrays.asList("articles_categories","articles_caracs","articles_liaisons","stocks_articles","stocks_articles_sn",
                        "articles_tarifs","articles_tarifs_promo","articles_photos","articles_effets_associes","articles_codebarres_supp"));
                break;
        }

        return liaisons;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();

        try {
            json.put(KEY_MODE, GetterUtil.defaultIfNull(mode.toString(), DEFAULT_MODE.toString()));
            // A null version is written as the default version.
            json.put(KEY_VERSION, GetterUtil.defaultIfNull(version, DEFAULT_VERSION));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Any failure, such as a missing key, an unknown mode name or a Version constructor error,
     * falls back to autonome with version 1.1. For example, {"mode":"esclave"} with no version
     * yields the default mode, not esclave.
     */
    public static CatalogueMode fromJson(JSONObject json){

        try{
            CatalogueMode.Mode mode = CatalogueMode.Mode.valueOf(json.getString(KEY_MODE));
            String version = json.getString(KEY_VERSION);

            return new CatalogueMode(mode,new LMBVersionning.Version(version));
        }catch (Exception e){
            return new CatalogueMode();
        }
    }

    /**
     * This overload takes a CatalogueMode, so collections and callers using equals(Object) still
     * compare by identity. Both mode and version must match.
     */
    public boolean equals(@Nullable CatalogueMode other) {
        if(other == null){
            return false;
        }
        boolean equalsMode = this.mode.equals(other.getMode());
        boolean equalsVersion = this.version.equals(other.getVersion());
        return equalsMode && equalsVersion;
    }

    @Override
    public String toString() {
        // Returns the JSON text, for example {"mode":"autonome","version":...}.
        return toJson().toString();
    }
}
