/*
 * Base for cart quick-scan functions configured by the PANIER_SCAN_RAPIDE array. completeLoad
 * builds one instance per active entry through the injected instanciator, collecting comments and
 * error messages along the way. load caches the resulting list and registers a listener so that
 * each time that variable is set the list is rebuilt. Subclasses decide in fillCondition whether a
 * Search applies to them and act in execute, reporting through InternListener. Search carries the
 * trimmed term, its source and free-form parameters.
 */
package fr.zalritia.core.config.variable.datas;

import android.app.Activity;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UniversalSearchFunction {

    public static final String SIZE = "size";
    public static final String PREFIX = "prefix";

    public static final String FONCTION = "fonction";
    public static final String CRITERES = "criteres";
    public static String ARTICLE_CODE_BARRE = "ARTICLE_CODE_BARRE";
    /**
     * These three have no initial value, so they stay null until something assigns them.
     */
    public static String ARTICLE_CLASSIC_CLASSNAME;
    public static String ARTICLE_CODE_BARRE_CLASSNAME;
    public static String GL_LR_LOGAS_LINE_CLASSNAME;
    public static final String GL_LR_LOGAS_LINE_CODE_BARRE_COMMANDE = "code_barre_commande";

    public static final String ACTIF = "actif";

    private static List<UniversalSearchFunction> searchFonctions;

    protected JSONObject json;


    public UniversalSearchFunction(JSONObject jsonObject){
        json = jsonObject;
    }

    /**
     * Loads on the first call only; after that, the cached list is returned, and it changes only
     * when the set listener registered in load rebuilds it.
     */
    public static List<UniversalSearchFunction> getFunctions(){
        if (searchFonctions == null) {
            searchFonctions = load();
        }
        return searchFonctions;
    }

    public abstract boolean fillCondition(Search search);

    public abstract void execute(Activity activity, Search search, InternListener internListener);

    public static List<UniversalSearchFunction> load(){
        // Reload the functions whenever the scan configuration is set again
        RoverCashVariableInstance.PANIER_SCAN_RAPIDE.addVariableSetListener(new Runnable() {
            @Override
            public void run() {
                searchFonctions = load();
            }
        });

        // load assigns the cache itself and returns the same list, so the assignment in
        // getFunctions stores that same list.
        ResultLoad resultLoad = completeLoad();
        searchFonctions = resultLoad.getFunctions();

        return searchFonctions;

    }

    public static ResultLoad completeLoad(){
        ResultLoad resultLoad = new ResultLoad();
        List<UniversalSearchFunction> functions = new ArrayList<>();
        List<String> commentaires = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        JSONArray jsonFonctions = RoverCashVariableInstance.PANIER_SCAN_RAPIDE.get();

        if(jsonFonctions.length() > 0) {
            IUniversalSearchInstanciator instanciator = CoreInjector.get().getUniversalSearchInstanciator();
            for (int i = 0; i < jsonFonctions.length(); i++) {
                try {
                    JSONObject fonction = jsonFonctions.getJSONObject(i);
                    String nomFonction = GetterUtil.getString(fonction, FONCTION);
                    // A missing actif key counts as active; any other value than 1 skips the
                    // entry, which is both commented and logged.
                    if (fonction.has(ACTIF) && GetterUtil.getInt(fonction, ACTIF) != 1) {
                        commentaires.add(nomFonction + " n'est pas actif : " + fonction);
                        Log_Dev.general.w(UniversalSearchFunction.class, "load", nomFonction + " n'est pas actif : " + fonction);
                        continue;
                    }
                    JSONObject criteres = GetterUtil.getJson(fonction, CRITERES);
                    // The instanciator receives the name with dots replaced by underscores,
                    // together with the entry's criteres object.
                    UniversalSearchFunction searchFonction = instanciator.instanciate(nomFonction.replace(".", "_"), criteres);

                    functions.add(searchFonction);
                } catch (Exception e) {
                    String message = e.getMessage();
                    Log_Dev.general.w(UniversalSearchFunction.class, "load", "ERREUR : " + message);
                    errors.add(message);
                }
            }

            // Counts only the instances built, not the skipped or failed entries.
            commentaires.add(functions.size() + " functions chargées.");
        }else{
            // An empty configuration only logs this warning and returns three empty lists.
            Log_Dev.article.w(UniversalSearchFunction.class, "completeLoad", "Attention, la recherche universelle est vide");
        }
        resultLoad.functions = functions;
        resultLoad.commentaires = commentaires;
        resultLoad.errors = errors;
        return resultLoad;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean activeWithSco(){
        return false;
    }
    public interface InternListener{
        void onDone();
        void onNothingFound();
        void afficheMessage(int resID, Object... param);

        void onArticlesFound(Search search, List<? extends LMBArticle> articles);
        void executeClassicSearch(String ean, InternListener internListener);

        void onArticleToAdd(LMBArticle article, BigDecimal qte);
        LMDocument.SourceAddArticle getSourceAddArticle();
        void onArticleAdded(long idArticle);

        void onClientToAdd(Client client);
        void onClientAdded(Client client);

        void onCouponApplied();
    }

    public interface IUniversalSearchInstanciator{
        UniversalSearchFunction instanciate(String functionName, JSONObject criteres) throws Exception;
    }


    public static class Search {

        public String term;
        public LMDocument.SourceAddArticle source;
        public Map<String, Object> params = new HashMap<>();

        public Search(String term) {
            // Both constructors trim the term, so a null term throws a NullPointerException here.
            this.term = term.trim();
        }

        public Search(String term, LMDocument.SourceAddArticle source){
            this.term = term.trim();
            this.source = source;
        }

        public void setParam(String paramName, Object paramValue) { this.params.put(paramName, paramValue); }

        /**
         * A value counts only when its text form is non-empty. For example, "" gives false and a
         * missing key gives false, but 0 gives true because "0" is not empty.
         */
        public boolean hasParam(String paramName) {
            Object value = this.params.get(paramName);
            if (value == null) return false;
            return !(value.toString().isEmpty());
        }
    }


    /**
     * completeLoad fills these private fields directly; callers read them through the getters.
     */
    public static class ResultLoad{
        private List<UniversalSearchFunction> functions = new ArrayList<>();
        private List<String> commentaires = new ArrayList<>();
        private List<String> errors = new ArrayList<>();

        public List<UniversalSearchFunction> getFunctions() {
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
