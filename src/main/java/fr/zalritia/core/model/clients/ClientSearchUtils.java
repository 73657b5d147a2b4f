/*
 * Builds client search criteria in two forms. The first is a JSON parameter object wrapped in a
 * SearchEngineParam for a remote lookup. The second is a SearchEngine filter tree over the clients
 * table for local queries. The local filter splits the typed text into words, gives each word its
 * own group of column filters, joins the groups with AND, and can add a test on the actif column.
 */
package fr.zalritia.core.model.clients;

import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.query.AlikeValuable;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.EqualsValuable;
import fr.zalritia.core.query.MultiAbstractFilter;
import fr.zalritia.core.query.SearchEngine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSearchUtils {


    public enum DisponibilityParam {DISPO, NON_DISPO, ALL}

    public final static String NOM_COMPLET_RC = "nom_complet_rc";
    public final static String ACTIF = "actif";
    public final static String CLIENT_UUID_LM = "client_uuid_lm";

    public static SearchEngineParam getClientSearchEngineParam(String filterNom, DisponibilityParam withActif, boolean searchByNom) {
        JSONObject param = new JSONObject();
        try {
            // With searchByNom the text goes under the "nom" key. Otherwise it goes under
            // nom_complet_rc and the search is also restricted to actif "1".
            param.put(searchByNom ? "nom" : NOM_COMPLET_RC, filterNom);
            if(!searchByNom){
                param.put(ACTIF, "1");
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the parameter object built so far is still
            // wrapped and returned.
            e.printStackTrace();
        }
        return new SearchEngineParam(param, 1, 500);
    }

    public static SearchEngineParam getClientSearchEngineParam(HashMap<String, String> labelSearchBundle, DisponibilityParam withActif) {
        JSONObject param = new JSONObject();
        try {
            // Each bundle entry is copied unchanged as a JSON key and value. A failing put stops
            // the copy at that entry, and the caller still gets the partial object.
            for (Map.Entry<String, String> entry : labelSearchBundle.entrySet()) {
                param.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new SearchEngineParam(param, 1, 500);
    }

    public static SearchEngine getClientSearchFilter(String filterNom, boolean withActif) {
        // true maps to DISPO and false to NON_DISPO, so ALL cannot be reached through this
        // overload.
        return getClientSearchFilter(filterNom, withActif ? DisponibilityParam.DISPO :DisponibilityParam.NON_DISPO);
    }

    public static SearchEngine getClientSearchFilter(String filterNom, DisponibilityParam dispo) {
        SearchEngine sEng = new SearchEngine();
        // Null, empty or whitespace-only text adds no name filter at all, leaving only the
        // optional actif test.
        if (StringUtils.isNotBlank(filterNom)) {
            // For example, "Dupont 0612" gives two words. Each gets its own group of eight column
            // filters, and the two groups are joined with AND.
            String[] nameList = filterNom.split("\\s+");
            MultiAbstractFilter rootNomFilter = new MultiAbstractFilter();
            rootNomFilter.setSqliteSeparator(SearchEngine.SqliteSeparator.AND);

            for (String s : nameList) {
                MultiAbstractFilter fullNomFilter = new MultiAbstractFilter();
                // Name and organisation are matched with accents stripped against the _ascii
                // columns. The other columns are matched with the raw word.
                fullNomFilter.addFilter(new ColumnFilter("clients", "nom_complet_ascii", new AlikeValuable(StringUtils.stripAccents(s))));
                fullNomFilter.addFilter(new ColumnFilter("clients", "organisation_complet_ascii", new AlikeValuable(StringUtils.stripAccents(s))));
                fullNomFilter.addFilter(new ColumnFilter("clients", "siret", new AlikeValuable(s)));
                fullNomFilter.addFilter(new ColumnFilter("clients", "tel1", new AlikeValuable(s)));
                fullNomFilter.addFilter(new ColumnFilter("clients", "tel2", new AlikeValuable(s)));
                fullNomFilter.addFilter(new ColumnFilter("clients", "mail", new AlikeValuable(s)));
                fullNomFilter.addFilter(new ColumnFilter("clients", "num_fidelite", new AlikeValuable(s)));
                fullNomFilter.addFilter(new ColumnFilter("clients", "ref_interne", new AlikeValuable(s)));
                rootNomFilter.addFilter(fullNomFilter);
            }
            sEng.addFilter(rootNomFilter);
        }

        // ALL adds no actif constraint. DISPO tests for active clients and NON_DISPO for inactive
        // ones.
        if (dispo != DisponibilityParam.ALL) {
            MultiAbstractFilter rootDispoFilter = new MultiAbstractFilter();
            boolean actif = dispo == DisponibilityParam.DISPO;
            // The same actif test is added twice in one group, once as the text "true"/"false" and
            // once as "1"/"0".
            rootDispoFilter.addFilter(new ColumnFilter("clients", "actif", new EqualsValuable(Boolean.valueOf(actif).toString())));
            rootDispoFilter.addFilter(new ColumnFilter("clients", "actif", new EqualsValuable(actif ? "1" : "0")));
            sEng.addFilter(rootDispoFilter);
        }
        return sEng;
    }

}
