/*
 * Base for the payment-side quick-scan functions. completeLoad reads the PAIMENT_SCAN_RAPIDE
 * array, skips inactive entries and asks the injected instanciator to build one function per
 * remaining entry from its name and its criteres. load stores that list in a static cache, and
 * getFunctions builds the cache on its first call. Each function's constructor reads allowed term
 * lengths and prefixes from its criteres, and fillCondition checks a scanned term against them.
 * Subclasses then act in execute and report back through InternListener.
 */
package fr.zalritia.core.config.variable.datas;

import android.app.Activity;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.LMBPolePeripherique;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UniversalSearchEncaissementFunction{

    public static final String FONCTION = "fonction";
    public static final String CRITERES = "criteres";
    public static final String SIZES = "sizes";
    public static final String PREFIXES = "prefixes";
    public static final String ACTIF = "actif";

    /**
     * Static cache filled by load; getFunctions only loads while it is null, so later
     * configuration changes show up only when load is called again.
     */
    private static List<UniversalSearchEncaissementFunction> searchFonctions;

    protected JSONObject json = new JSONObject();

    protected List<String> sizes;
    protected List<String> prefixes;

    public UniversalSearchEncaissementFunction(JSONObject jsonObject){
        json = jsonObject;

        // Lengths are kept as strings so fillCondition can match the term length converted to
        // text; an element that cannot be read is printed and skipped.
        JSONArray array = GetterUtil.getJsonArray(jsonObject, SIZES);
        sizes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                sizes.add(GetterUtil.getString(array.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array = GetterUtil.getJsonArray(jsonObject, PREFIXES);
        prefixes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                prefixes.add(GetterUtil.getString(array.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Example with sizes ["13"] and prefixes ["29"]: "2912345678901" succeeds, "3012345678901"
     * fails with "Prefix not match", and any 12-character term fails with "Size not match". Empty
     * prefixes accept every term of a listed length, and empty sizes reject every term.
     */
    public ResultFillCondition fillCondition(String searchTerm){
        ResultFillCondition result = new ResultFillCondition();

        if(sizes.contains(GetterUtil.getString(searchTerm.length()))){
            if(prefixes.isEmpty()){
                return result;
            }
            for(String prefix : prefixes){
                if(searchTerm.startsWith(prefix)){
                    return result;
                }
            }
            result.success = false;
            result.reasonNotFilled = "Prefix not match";
        }else{
            result.success = false;
            result.reasonNotFilled = "Size not match";
        }
        return result;
    }

    public static List<UniversalSearchEncaissementFunction> getFunctions(){
        if (searchFonctions == null) {
            load();
        }
        return searchFonctions;
    }

    public static void load(){
        ResultLoad resultLoad = completeLoad();
        searchFonctions = resultLoad.getFunctions();

    }
    /**
     * Builds a fresh ResultLoad without touching the cache. An entry that throws, whether from bad
     * JSON or from the instanciator, adds its message to errors, and the loop goes on with the
     * next entry.
     */
    public static ResultLoad completeLoad(){
        ResultLoad resultLoad = new ResultLoad();
        List<UniversalSearchEncaissementFunction> functions = new ArrayList<>();
        List<String> commentaires = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        JSONArray jsonFonctions = RoverCashVariableInstance.PAIMENT_SCAN_RAPIDE.get();

        // An empty configuration yields three empty lists and no comment at all.
        if (jsonFonctions.length() > 0) {
            IUniversalSearchEncaissementInstanciator instanciator = CoreInjector.get().getUniversalSearchEncaissementInstanciator();


            for (int i = 0; i < jsonFonctions.length(); i++) {
                try {
                    JSONObject fonction = jsonFonctions.getJSONObject(i);
                    String nomFonction = GetterUtil.getString(fonction, FONCTION);
                    // An entry with no actif key counts as active; any value other than 1 disables
                    // it.
                    if (fonction.has(ACTIF) && GetterUtil.getInt(fonction, ACTIF) != 1) {
                        commentaires.add(nomFonction + " n'est pas actif : " + fonction);
                        continue;
                    }
                    JSONObject criteres = GetterUtil.getJson(fonction, CRITERES);
                    // Dots in the configured name become underscores before the instanciator sees
                    // it.
                    UniversalSearchEncaissementFunction searchFonction = instanciator.instanciate(nomFonction.replace(".", "_"), criteres);

                    functions.add(searchFonction);
                } catch (Exception e) {
                    String message = e.getMessage();
                    Log_Dev.general.w(UniversalSearchEncaissementFunction.class, "load", "ERREUR : " + message);
                    errors.add(message);
                }
            }

            // Counts only the functions actually built, not the skipped or failed entries.
            commentaires.add(functions.size() + " functions chargées.");
        }
        resultLoad.functions = functions;
        resultLoad.commentaires = commentaires;
        resultLoad.errors = errors;
        return resultLoad;
    }

    public abstract void execute(Activity activity, String ean, InternListener internListener);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + json;
    }

    public static class ResultFillCondition{
        /**
         * Starts true; only the two failing branches of fillCondition clear it and set a reason.
         */
        public boolean success = true;
        public String reasonNotFilled;
    }

    public interface InternListener{
        void onNeedPaymentDevice();
        void onPaymentToAdd(Reglement reglement);

        void onPoleSelected(LMBPolePeripherique.PoleSelectionResult pole);
        void onDeviceSelected(WithIdentification device);
        void onDeviceFailedToSelect(WithIdentification error);
        void onDone();
        void onNothingFound();
        void afficheMessage(int resID, Object... param);
        void afficheMessage(String title, String msg);
    }

    public interface IUniversalSearchEncaissementInstanciator{
        UniversalSearchEncaissementFunction instanciate(String functionName, JSONObject criteres) throws Exception;
    }

    /**
     * completeLoad assigns these private fields directly, which the nesting allows.
     */
    public static class ResultLoad{
        private List<UniversalSearchEncaissementFunction> functions = new ArrayList<>();
        private List<String> commentaires = new ArrayList<>();
        private List<String> errors = new ArrayList<>();

        public List<UniversalSearchEncaissementFunction> getFunctions() {
            return functions;
        }
        public List<String> getCommentaires() {
            return commentaires;
        }
        public List<String> getErrors() {
            return errors;
        }
    }

}
