/*
 * Resolves a scanned or typed term by trying a configured chain of search functions one after
 * another until one of them reports an outcome. executeSearch copies the function list, then
 * asyncExecution removes the head entry, checks whether it applies (activeWithSco in SCO mode,
 * then fillCondition) and runs it with a relaying listener. A non-matching function or an
 * onNothingFound restarts the process on the remaining entries through
 * Utils.ThreadUtils.createAndStart. Every notification to the caller's UniversalSearchListener is
 * posted to the main looper. The nested classes are the functions themselves, created by
 * reflection from a configuration key: client cards and QR codes, articles by barcode, reference
 * or remote lookup, order barcodes that stamp caracs on the current document, and coupons. Several
 * of them cache a characteristic in a static field loaded on first use.
 */
package fr.zalritia.commons.universalSearch;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.catalogue.ArticleInconnuActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.venteEdition.PackEditionActivity;
import fr.zalritia.commons.graphics.view.ScanTicketView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.CCM_CommandeProcess;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.compta.Arrondis;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchListener;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.CodeBarreEAN;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every search function in the chain. It holds the chain driver as static methods plus
 * shared helpers, and its nested subclasses implement fillCondition and execute for one kind of
 * term each.
 */
public abstract class UniversalSearch extends UniversalSearchFunction {

    /**
     * In CLASSIC mode every function in the list may run. In SCO mode a function is skipped unless
     * its activeWithSco() returns true, as checked at the start of each step of asyncExecution.
     */
    public enum SearhMode{CLASSIC, SCO}

    /**
     * Convenience entry point that always searches in CLASSIC mode.
     */
    public static void executeSearch(Activity activity, Search searchTerm, LMDocument.SourceAddArticle.ModeSaisie modeSaisie, UniversalSearchListener listener){
        executeSearch(activity, searchTerm, SearhMode.CLASSIC, modeSaisie, listener);
    }
    /**
     * getFunctions() is wrapped in a new ArrayList because asyncExecution consumes the list with
     * remove(0). Working on this copy leaves the configured order untouched for the next search.
     */
    public static void executeSearch(Activity activity, Search searchTerm, SearhMode modeRecherche, LMDocument.SourceAddArticle.ModeSaisie modeSaisie, UniversalSearchListener listener){
        Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch", "Recherche universelle - DEBUT avec le code barre : " + searchTerm.term + ", ModeSaisie : " + modeSaisie);
        executeSearch(activity, searchTerm, modeRecherche, new ArrayList<>(getFunctions()), modeSaisie, listener);
    }

    /**
     * Step of the chain that switches threads. With an empty list it ends the search with
     * onNothingFound. Otherwise it runs asyncExecution through Utils.ThreadUtils.createAndStart,
     * so lookups such as database queries are started from there. It is called again with the
     * shrinking list each time a function does not match or finds nothing.
     */
    private static void executeSearch(final Activity activity, final Search searchTerm, final SearhMode modeRecherche, final List<UniversalSearchFunction> functions, final LMDocument.SourceAddArticle.ModeSaisie modeSaisie, final UniversalSearchListener listener){
        // The Handler is bound to the main looper. Each notification to the outer listener goes
        // through handler.post, so the caller is notified on the UI thread whatever thread a
        // function reports from.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Checked here so that an exhausted list ends the search without starting a thread just to
        // reach the same conclusion.
        if(functions.isEmpty()){
            Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.functions.isEmpty", "Recherche universelle - FIN");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNothingFound();
                }
            });
            return;
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch", "Recherche universelle - DEBUT avec le code barre : " + searchTerm.term + ", ModeSaisie : " + modeSaisie);
                asyncExecution(activity, searchTerm, modeRecherche, functions, modeSaisie, listener, handler);
            }
        };
        // The Runnable captures the same mutable functions list. The next step therefore sees the
        // list minus every entry already consumed.
        Utils.ThreadUtils.createAndStart(UniversalSearch.class, "executeSearch", runnable);


    }

    /**
     * Runs one step of the chain. It takes the head function, decides whether it applies, records
     * the input in a SourceAddArticle and executes it with a listener that relays results to the
     * caller. For example, with the list [CLIENT_FID_NUMBER, ARTICLE_CODE_BARRE, ARTICLE_UNKNOWN]
     * and a 13-digit term, a card lookup that calls onNothingFound moves on to the barcode search,
     * and an empty barcode result moves on to ARTICLE_UNKNOWN. Only one function runs at a time,
     * strictly in list order.
     */
    private static void asyncExecution(final Activity activity, final Search searchTerm, final SearhMode modeRecherche, final List<UniversalSearchFunction> functions, final LMDocument.SourceAddArticle.ModeSaisie modeSaisie, final UniversalSearchListener listener, final Handler handler){
        // Guards the remove(0) below, which would throw IndexOutOfBoundsException on an empty
        // list.
        if(functions.isEmpty()){
            Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.functions.isEmpty", "Recherche universelle - FIN");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNothingFound();
                }
            });
            return;
        }
        // Removing the entry, not indexing it, makes the list itself the progress marker. The
        // recursive calls below pass the same list object, so each step sees one entry fewer.
        final UniversalSearchFunction function = functions.remove(0);
        final String className = function.getClass().getSimpleName();

        Log_Dev.universalSearch.d(function.getClass(), "executeSearch", "============= "+className+" ==> CHECK ===============");
        Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch", "Recherche universelle en cours : " + className);
        // Because && short-circuits, fillCondition is only evaluated when the mode allows the
        // function. This matters because some fillCondition implementations store state, such as
        // CCM infos or the parsed EAN. In CLASSIC mode the first clause is always false, so
        // fillCondition alone decides.
        if(!(modeRecherche != SearhMode.CLASSIC && !function.activeWithSco()) && function.fillCondition(searchTerm)){
            // The source records the raw input, the function that matched (its toString) and the
            // entry mode. Cart additions and the unknown-article screen read it later.
            final LMDocument.SourceAddArticle source = new LMDocument.SourceAddArticle();
            source.setValeurSaisie(searchTerm.term);
            source.setMotifRecherche(function.toString());
            source.setModeSaisie(modeSaisie);

            // Attached to the Search object so that functions such as GL_CDC_ERESA and
            // ARTICLE_UNKNOWN can read term.source. It is replaced each time another function
            // matches the same term.
            searchTerm.source = source;

            Log_Dev.universalSearch.d(function.getClass(), "executeSearch", "============= "+className+" ==> START ===============");
            // Every callback in this listener ends the search for the caller, except
            // onNothingFound, which continues the chain, and afficheMessage and
            // executeClassicSearch, which only relay.
            function.execute(activity, searchTerm, new InternListener() {
                @Override
                public LMDocument.SourceAddArticle getSourceAddArticle() {
                    return source;
                }

                @Override
                public void onArticleToAdd(final LMBArticle article, final BigDecimal qte) {
                    // onDone is posted before the cart addition starts. The caller therefore sees
                    // the search end first and receives onArticleAdded later, once Panier reports
                    // the new line id.
                    handler.post(listener::onDone);
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onArticleToAdd", "Recherche universelle - FIN");
                    // The article goes into whichever document DocHolder holds as current when the
                    // function reports. The method name indicates a document is always returned.
                    final LMDocument currentDoc = DocHolder.getInstance().getNonNullCurrentDoc();
                    Panier.RCResultAddArticleListener callbackForAdd = new Panier.RCResultAddArticleListener() {
                        @Override
                        public void onDone(final long idDocLine) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onArticleAdded(idDocLine);
                                }
                            });
                        }
                    };
                    // The quantity found by the function (for example 1 from
                    // ArticleSearchFonction, or the decoded quantity of a GL_LR_LOGAS_LINE code)
                    // is passed through unchanged.
                    Panier.addArticleToCartNoDefaultQty(activity, currentDoc, source, article, qte, callbackForAdd, 0);
                }

                // Used when the function has already created the line itself, for example
                // GL_LR_LOGAS_HEADER or a CCM process, so no cart call is made here.
                @Override
                public void onArticleAdded(final long idDocLine){
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onArticleAdded", "Recherche universelle - FIN");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onArticleAdded(idDocLine);
                        }
                    });
                }

                // onClientToAdd hands over a client not yet attached to the sale. The caller
                // decides what to do with it, whereas onClientAdded reports one already set on the
                // current sale.
                @Override
                public void onClientToAdd(final Client client){
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onClientToAdd", "Recherche universelle - FIN");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClientToAdd(client);
                        }
                    });
                }

                @Override
                public void onClientAdded(Client client){
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onClientAdded", "Recherche universelle - FIN");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClientAdded(client);
                        }
                    });
                }

                // Several candidates were found. The caller receives the whole list and the search
                // ends without adding anything.
                @Override
                public void onArticlesFound(final Search search, final List articles) {
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onArticlesFound", "Recherche universelle - FIN");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onArticlesFound(search, articles);
                        }
                    });
                }

                @Override
                public void onCouponApplied(){
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onCouponApplied", "Recherche universelle - FIN");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCouponApplied();
                        }
                    });
                }

                // A message does not end the search on its own; the function is expected to report
                // an outcome separately.
                @Override
                public void afficheMessage(final int res, final Object... params){
                    Log_Dev.universalSearch.d(function.getClass(), "executeSearch.afficheMessage", String.valueOf(res));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.afficheMessage(res, params);
                        }
                    });
                }

                // No handler post here: executeSearch either posts the final onNothingFound itself
                // or starts the next function on the remaining list.
                @Override
                public void onNothingFound(){
                    Log_Dev.universalSearch.d(function.getClass(), "executeSearch", "============= "+className+" ==> NOT FOUND ===============");
                    executeSearch(activity, searchTerm, modeRecherche, functions, modeSaisie, listener);
                }

                // onDone ends the search without an article or client result, for example after an
                // error popup or after another screen was opened.
                @Override
                public void onDone(){
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.onDone", "Recherche universelle - FIN");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log_Dev.universalSearch.d(function.getClass(), "executeSearch", "============= "+className+" ==> DONE ===============");
                            Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch", "Recherche universelle - FIN");
                            listener.onDone();
                        }
                    });
                }

                // Lets ARTICLE_CLASSIC delegate its local search to the outer caller. The outer
                // listener receives the original Search object, and the callback it is given
                // reports back into ARTICLE_CLASSIC's own listener.
                @Override
                public void executeClassicSearch(String input, InternListener callback) {
                    Log_Dev.universalSearch.i(UniversalSearch.class, "executeSearch.executeClassicSearch");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.executeClassicSearch(searchTerm, callback);
                        }
                    });
                }
            });
        }
        else{
            // Functions that do not apply are skipped by moving straight to the remaining list.
            Log_Dev.universalSearch.d(function.getClass(), "executeSearch", "============= "+className+" ==> NOT MATCHED ===============");
            executeSearch(activity, searchTerm, modeRecherche, functions, modeSaisie, listener);
        }

    }


    /**
     * The JSON holds the function's configured criteria. Subclasses read keys such as size, prefix
     * or format from it after this call.
     */
    public UniversalSearch(JSONObject json){
        super(json);
    }

    /**
     * Attaches a found client to the current sale for use inside the chain. Success ends the
     * search with onClientAdded. Failure maps to onNothingFound, so the chain continues with the
     * next function and the error result itself is not reported.
     */
    public static void selectClientForVente(Activity activity, Client client, InternListener listener){
        ListenerUtils.setClientForCurrentVente(
                activity,
                client,
                new ListenerUtils.SelectClientListener() {

                    @Override
                    public void onSuccess(Client addedClient) {
                        listener.onClientAdded(addedClient);
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient result) {
                        listener.onNothingFound();
                    }
                }
        );
    }


    /**
     * Same attachment, but both outcomes are forwarded to the given listener through
     * runOnUiThread, so that listener always runs on the UI thread.
     */
    public static void selectClientForVente(final Activity activity, final Client client, final ListenerUtils.SelectClientListener listener){

        ListenerUtils.setClientForCurrentVente(
                activity,
                client,

                new ListenerUtils.SelectClientListener() {

                    @Override
                    public void onSuccess(final Client addedClient) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(addedClient);
                            }
                        });
                    }

                    @Override
                    public void onError(final LMDocument.ResultSetClient result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(result);
                            }
                        });
                    }
                }
        );
    }

    /**
     * A null message produces no popup. This is how the handleError overloads end a search
     * silently when given a non-positive message id.
     */
    private static void showMessage(final Activity activity, final String title, final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(message != null) {
                    MessagePopupNice.show(activity, message, title);
                }
            }
        });
    }

    private static void addTestERESA(JSONArray array){
        JSONObject fonction = new JSONObject();
        Utils.JSONUtils.put(fonction, "fonction", "ERESA.COMMANDE");
        JSONObject criteres = new JSONObject();
        Utils.JSONUtils.put(criteres, "size", Integer.valueOf(19));
        Utils.JSONUtils.put(criteres, "prefix", "CR");
        Utils.JSONUtils.put(fonction, "criteres", criteres);
        Utils.JSONUtils.put(array, fonction);
    }

    private static void addTestLaRedouteHeader(JSONArray array){
        JSONObject fonction = new JSONObject();
        Utils.JSONUtils.put(fonction, "fonction", "LR.CDC_LOGAS_HEADER");
        JSONObject criteres = new JSONObject();
        Utils.JSONUtils.put(criteres, "size", Integer.valueOf(17));
        Utils.JSONUtils.put(criteres, "prefix", "LRI");
        Utils.JSONUtils.put(fonction, "criteres", criteres);
        Utils.JSONUtils.put(array, fonction);
    }

    private static void addTestCCMRetourCommande(JSONArray array){
        JSONObject fonction = new JSONObject();
        Utils.JSONUtils.put(fonction, "fonction", "CCM_COMMANDE_RC");
        JSONObject criteres = new JSONObject();
        Utils.JSONUtils.put(criteres, "size", Integer.valueOf(37));
        Utils.JSONUtils.put(criteres, "prefix", "CCMRC");
        Utils.JSONUtils.put(fonction, "criteres", criteres);
        Utils.JSONUtils.put(array, fonction);
    }

    private static void addTestPVE(JSONArray array){
        JSONObject fonction = new JSONObject();
        Utils.JSONUtils.put(fonction, "fonction", "PVE.COMMANDE");
        JSONObject criteres = new JSONObject();
        Utils.JSONUtils.put(criteres, "size", Integer.valueOf(36));
        Utils.JSONUtils.put(criteres, "prefix", "OMS");
        Utils.JSONUtils.put(fonction, "criteres", criteres);
        Utils.JSONUtils.put(array, fonction);
    }

    /**
     * Creates a function from its configuration key by resolving the nested class
     * UniversalSearch$key. For example, "ARTICLE_EPC" resolves to the ARTICLE_EPC class below and
     * calls its JSONObject constructor. An unknown key, an abstract class or a missing constructor
     * raises an exception to the caller through throws Exception.
     */
    public static class UniversalSearchInstanciator implements IUniversalSearchInstanciator{
        @Override
        public UniversalSearchFunction instanciate(String key, JSONObject json) throws Exception {
            Class<?> childClass = Class.forName(UniversalSearch.class.getName() + "$" + key);
            Constructor constructor = childClass.getDeclaredConstructor(new Class[] { JSONObject.class });
            return (UniversalSearchFunction) constructor.newInstance(json);
        }
    }

    /**
     * Second key for the coupon function: it behaves exactly as AM_COUPON.
     */
    static class COUPON_AM extends AM_COUPON{
        COUPON_AM(JSONObject json) {
            super(json);
        }
    }

    /**
     * Order-header barcode, using ERESA's exact size and prefix test and its caracs. It stamps the
     * current document with a fixed touchpoint value and the order code, and adds an information
     * line. It reports that line's key as the added line, which ends the search.
     */
    static class GL_LR_LOGAS_HEADER extends ERESA {

        GL_LR_LOGAS_HEADER(JSONObject json) {
            super(json);
        }

        @Override
        public void doExecute(Activity activity, Search searchTerm, InternListener listener) {
            // replaceAll reads prefix as a regular expression and removes every match anywhere in
            // the term. For a term "ABC123" with prefix "ABC" the order code is "123".
            String code_cmd = searchTerm.term.replaceAll(prefix, "");
            try {
                // If the current document is not an LMDocumentWithCarac the cast throws. The catch
                // below turns that into onNothingFound, so the chain continues.
                LMDocumentWithCarac currentDocument = (LMDocumentWithCarac) DocHolder.getInstance().getNonNullCurrentDoc();

                LMBDocLineInfo info = new LMBDocLineInfo(currentDocument, "Commande Enseigne Exemple n°" + code_cmd, "");

                currentDocument.setCaracValue(caracTouchPointID, "LAREDOUTE");
                currentDocument.setCaracValue(caracSpecialOrderNumber, code_cmd);

                currentDocument.addDocLineInfo(info);
                // Caracs and the info line are saved together before the line id is reported.
                currentDocument.doSaveOrUpdate();

                listener.onArticleAdded(info.getKeyValue());
            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.vente.w(getClass(), "execute", e.getMessage());
                listener.onNothingFound();
            }
        }
    }

    /**
     * Order-line barcode, mapped to an article with a price and quantity taken from the code
     * itself. It registers its toString in UniversalSearchFunction.GL_LR_LOGAS_LINE_CLASSNAME when
     * constructed, and it skips the carac loading done by CommandeSearch.execute.
     */
    static class GL_LR_LOGAS_LINE extends ERESA {

        GL_LR_LOGAS_LINE(JSONObject json) {
            super(json);
            // Stored in a static field, so the last instance constructed decides the value read
            // elsewhere.
            UniversalSearchFunction.GL_LR_LOGAS_LINE_CLASSNAME = toString();
        }

        @Override
        public void doExecute(final Activity activity, final Search term, final InternListener listener) {
            // After the prefix is removed, the remainder must be at least 25 characters. Otherwise
            // a substring call below throws and the catch moves the chain on.
            final String code_cmd = term.term.replaceAll(prefix, "");
            try{
                //--- DECOUPE DU CODE BARRE ---
                //1-13   : code cmd
                //14-21  : total cmd ttc
                //22-25  : qte line cmd
                String ref_article = GetterUtil.getString(code_cmd.substring(0, 13));
                // Characters 14 to 21 are a total in cents. For example "00001999" becomes 19.99
                // after moving the decimal point two places left.
                final BigDecimal total_ttc = GetterUtil.getBigDecimal(code_cmd.substring(13, 21)).movePointLeft(2);
                // Characters 22 to 25 are the line quantity. For example "0002" gives 2.
                final BigDecimal qte = GetterUtil.getBigDecimal(code_cmd.substring(21, 25));
                // A zero quantity only sends a message; no article is looked up and no further
                // call is made on the listener here.
                if(qte.compareTo(BigDecimal.ZERO) == 0){
                    listener.afficheMessage(R.string.no_articles_into_commande);
                } else {
                    // The article reference replaces the raw scan as the entered value, and the
                    // full order reference is kept as extra info on the same source object.
                    term.source.addInfoSupp("code_barre_commande", ref_article);
                    term.source.setValeurSaisie(ref_article);

                    // The article lookup runs on a separate Search for the reference alone,
                    // sharing the source built by the chain.
                    final Search article_terme = new Search(ref_article);
                    article_terme.source = term.source;

                    this.getArticle(activity, article_terme, new OnArticleFound() {
                        @Override
                        public void onArticle(Object o) {
                            // getArticle can return either an article object or a raw map of
                            // columns, so both forms are accepted. Any other type leaves article
                            // null and counts as not found.
                            if (o != null) {
                                LMBArticle article = null;
                                if(o instanceof LMBArticle){
                                    article = (LMBArticle) o;
                                }
                                if(o instanceof Map){
                                    article = new LMBArticle((HashMap) o);
                                }
                                if (article != null) {
                                    // The unit price is the line total divided by the quantity,
                                    // with rounding left to Arrondis.divide. For example, total
                                    // 20.00 and quantity 0004 give 5.00.
                                    article.setPuTTC(Arrondis.divide(total_ttc, qte), qte.intValue());
                                    article.setPuTTC(Arrondis.divide(total_ttc, qte), 1);
                                    // The decoded quantity, not 1, is passed on, so the outer
                                    // listener adds it with that quantity through Panier.
                                    listener.onArticleToAdd(article, qte);
                                } else {
                                    listener.onNothingFound();
                                }
                            } else {
                                listener.onNothingFound();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while decoding or looking up ends this function with onNothingFound,
                // letting the next function try the term.
                Log_Dev.vente.w(getClass(), "execute", e.getMessage());
                listener.onNothingFound();
            }
        }

        /**
         * Overrides CommandeSearch.execute so that the touchpoint and special-order caracs are not
         * required for this function.
         */
        @Override
        public void execute(final Activity activity, final Search term, final InternListener listener) {
            //Cas particulier : pas de chargement des caracs
            doExecute(activity, term, listener);
        }

        /**
         * Runs an ARTICLE_CLASSIC search built from the same JSON and collapses every possible
         * outcome into a single onArticle call. A found article or the first element of a list is
         * passed on. Nothing found, done or an already added line all give null. Messages and
         * client events are ignored.
         */
        private void getArticle(final Activity activity, final Search term, final OnArticleFound articleFoundListener){
            final UniversalSearchFunction search = new ARTICLE_CLASSIC(json);
            search.execute(activity, term, new InternListener() {
                @Override
                public void executeClassicSearch(String input, InternListener callback) {
                    // Local barcode search with both flags set. An empty or null result falls back
                    // to the external article search, otherwise the local matches are returned.
                    List<LMBArticle> articles = LMBArticle.simpleSearchCodeBarre(term.term, true, true);
                    if (articles == null || articles.isEmpty()) {
                        // External results come back through the callback, that is
                        // ARTICLE_CLASSIC's wrapper. An empty list there continues to the
                        // ARTICLE_SOCLE lookup before this listener finally gets null.
                        RechercheExterne.getArticleExterne(input, new RechercheExterne.OnArticlesFound() {
                            @Override
                            public void onArticlesFound(List<ArticleExterne> articles) {
                                callback.onArticlesFound(term, articles);
                            }
                        }, Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_EXTERNE_ACCUEIL);
                    } else {
                        callback.onArticlesFound(term, articles);
                    }
                }

                @Override
                public void onArticleToAdd(LMBArticle article, BigDecimal qte) {
                    articleFoundListener.onArticle(article);
                }

                // Messages, client events and coupon events have no meaning for a line barcode and
                // are dropped.
                @Override
                public void afficheMessage(int res, Object... params) {

                }

                @Override
                public void onClientAdded(Client client) {

                }

                @Override
                public void onClientToAdd(Client client) {

                }

                // A line already added means no article object is available to price, so it counts
                // as not found.
                @Override
                public void onArticleAdded(long idDocLine) {
                    articleFoundListener.onArticle(null);
                }

                @Override
                public void onCouponApplied() {

                }

                @Override
                public void onArticlesFound(Search searchTerm, List articles) {
                    // With several matches only the first one is used; the others are ignored.
                    if(articles.size() > 0){
                        articleFoundListener.onArticle(articles.get(0));
                    } else {
                        articleFoundListener.onArticle(null);
                    }
                }

                @Override
                public void onNothingFound() {
                    articleFoundListener.onArticle(null);
                }

                @Override
                public void onDone() {
                    articleFoundListener.onArticle(null);
                }

                @Override
                public LMDocument.SourceAddArticle getSourceAddArticle() {
                    return term.source;
                }
            });
        }

        private interface OnArticleFound {
            void onArticle(Object result);
        }
    }

    /**
     * Base for order barcodes that write the gl_special_order_number carac. The characteristic is
     * cached in a static field shared by GL_LR_LOGAS_HEADER, GL_LR_LOGAS_LINE and GL_CDC_ERESA. It
     * is separate from the fields of the same name in GL_VAD and GL_CDC_PVE.
     */
    static abstract class ERESA extends CommandeSearch {
        protected static final String REF_CARAC_SPECIAL_ORDER_NUMBER = "gl_special_order_number";
        protected static LMBCaracteristique caracSpecialOrderNumber;

        ERESA(JSONObject json) {
            super(json);
        }

        /**
         * Queries the characteristic only while the cache is still empty. A missing row is logged
         * and signalled with ClassNotFoundException, which CommandeSearch.execute turns into the
         * getErrorCaracNotFound message.
         */
        @Override
        protected final void loadCaracSpecialOrderNumber() throws ClassNotFoundException {
            if(caracSpecialOrderNumber == null){
                // sqlEscapeString wraps the reference in SQL quotes, giving the condition
                // ref_carac = 'gl_special_order_number'.
                caracSpecialOrderNumber = UIFront.get(new LMBSimpleSelect(LMBCaracteristique.class, "ref_carac = " + DatabaseUtils.sqlEscapeString(REF_CARAC_SPECIAL_ORDER_NUMBER)), false);
            }
            if(caracSpecialOrderNumber == null){
                Log_Dev.vente.e(getClass(), "loadCaracs", "Impossible de charger la carac "+ REF_CARAC_SPECIAL_ORDER_NUMBER);
                throw new ClassNotFoundException(REF_CARAC_SPECIAL_ORDER_NUMBER);
            }
        }

        @Override
        protected final int getErrorCaracNotFound(){
            return R.string.need_caracs_laredoute;
        }
    }

    /**
     * Order barcode whose whole scanned value, prefix included, becomes the special-order carac
     * and the text of an information line. It finishes with onDone, so nothing is added to the
     * cart.
     */
    static class GL_CDC_ERESA extends ERESA{

        GL_CDC_ERESA(JSONObject json) {
            super(json);
        }

        @Override
        public void doExecute(Activity activity, Search searchTerm, InternListener listener) {
            try {
                // The source was attached by the chain just before execute, so getValeurSaisie
                // returns the raw scanned term.
                LMDocument.SourceAddArticle source = searchTerm.source;
                LMDocumentWithCarac currentDocument = (LMDocumentWithCarac) DocHolder.getInstance().getNonNullCurrentDoc();

                LMBDocLineInfo info = new LMBDocLineInfo(currentDocument, CommonsCore.getResourceString(activity, R.string.commande_ERESA_, source.getValeurSaisie()), "");

                currentDocument.setCaracValue(caracTouchPointID, "ERESA");
                currentDocument.setCaracValue(caracSpecialOrderNumber, source.getValeurSaisie());

                currentDocument.addDocLineInfo(info);
                currentDocument.doSaveOrUpdate();

                listener.onDone();
            } catch (Exception e) {
                Log_Dev.vente.w(getClass(), "execute", e.getMessage());
                // Errors such as a document without caracs move the chain on to the next function.
                listener.onNothingFound();
            }
        }
    }

    /**
     * Order barcode of the form described below. It adds the article whose reference1 is
     * configured, priced at the amount in the code, after attaching the client named in the code
     * to the sale. It keeps its own size and prefix and its own cached pve_special_order_number
     * characteristic.
     */
    static class GL_CDC_PVE extends UniversalSearch {
        private static final String REF_CARAC_SPECIAL_ORDER_NUMBER = "pve_special_order_number";
        private static LMBCaracteristique caracSpecialOrderNumber;

        protected int size;
        protected String prefix;

        GL_CDC_PVE(JSONObject json) {
            super(json);
            this.size = GetterUtil.getInt(json, "size");
            this.prefix = GetterUtil.getString(json, "prefix");
        }

        @Override
        public boolean fillCondition(Search term) {
            // Both tests must pass. For example, with size 12 and prefix "PVE", "PVE-1-1999-7"
            // matches while "PVE-1-199-7" does not.
            boolean sizeMatch = term.term.length() == size;
            boolean prefixMatch = term.term.startsWith(prefix);
            return sizeMatch && prefixMatch;
        }

        /**
         * Ajout du socle ayant l'IDS et de l'article ayant la REF1 configurée.
         * La Carac « pve_special_order_number » prend la valeur du code commande (CODCDE).
         * Prix de l'article forcé au montant (PRIXCDE), exprimé en centimes.
         * Format : XXXX-CODCDE-PRIXCDE-IDS
         */
        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            //REF1 renseignée dans les configurations
            if(StringUtils.isBlank(ConfigAPK.get(ConfigAPK.Key.ref_interne_ug_pve))){
                // Without the configured reference the function stops here after a message and an
                // exception report sent through CrashlyticsUtils.
                listener.afficheMessage(R.string.gl_ug_pve_malformat);
                CrashlyticsUtils.recordException(new Exception("L'UG PVE semble mal configurée"));
                return;
            }

            //Carac
            if(caracSpecialOrderNumber == null) {
                // Loaded once and cached in a static field private to this class.
                caracSpecialOrderNumber = UIFront.get(new LMBSimpleSelect(LMBCaracteristique.class, "ref_carac = " + DatabaseUtils.sqlEscapeString(REF_CARAC_SPECIAL_ORDER_NUMBER)), false);
            }
            if(caracSpecialOrderNumber == null) {
                Log_Dev.vente.w(getClass(), "loadCaracs", "Impossible de charger la carac " + REF_CARAC_SPECIAL_ORDER_NUMBER);
                listener.afficheMessage(R.string.need_carac_pve);
                return;
            }

            // Splitting on "-" must give exactly four parts. For example "X-123-1999-456" gives
            // order "123", amount 19.99 and client id "456". Trailing empty parts are dropped by
            // String.split, so "X-1-2-" gives three parts and is rejected.
            String[] decoup = term.term.split("-");
            if(decoup.length != 4){
                // No progress indicator exists yet, so null is passed and handleError only shows
                // the popup and ends the search with onDone.
                handleError(activity, null, listener, R.string.barcode_wrong);
                return;
            }
            final String noCommande = decoup[1]; //Code cmd
            if(StringUtils.isBlank(noCommande)){
                handleError(activity, null, listener, R.string.barcode_wrong);
                return;
            }
            String montantStr = decoup[2];
            if(StringUtils.isBlank(montantStr)){
                handleError(activity, null, listener, R.string.barcode_wrong);
                return;
            }
            // The amount is in cents. "1999" becomes 19.99, and a zero amount is rejected as a
            // malformed barcode.
            final BigDecimal montantTTC = GetterUtil.getBigDecimal(montantStr).movePointLeft(2);
            if(montantTTC == null || montantTTC.compareTo(BigDecimal.ZERO) == 0){
                handleError(activity, null, listener, R.string.barcode_wrong);
                return;
            }
            String ids = decoup[3];
            if(StringUtils.isBlank(ids)){
                handleError(activity, null, listener, R.string.barcode_wrong);
                return;
            }

            // Execution
            final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView(400);
            Utils.ThreadUtils.createAndStart(getClass(), "execute", new Runnable() {
                @Override
                public void run() {
                    final LMDocumentWithCarac doc = (LMDocumentWithCarac) DocHolder.getInstance().getNonNullCurrentDoc();

                    // The configured reference is escaped into the query. Only the first returned
                    // article is used.
                    String sql = "SELECT * FROM articles WHERE reference1 = " + DatabaseUtils.sqlEscapeString(ConfigAPK.get(ConfigAPK.Key.ref_interne_ug_pve));
                    List<LMBArticle> articles = UIFront.getListOf(ModelBridge.getInstance().getArticle(), sql);
                    if(articles == null || articles.isEmpty() || articles.get(0) == null){
                        handleError(activity, loading, listener, activity.getString(R.string.article_pas_trouve));
                        Log_Dev.article.w(GL_CDC_PVE.class, "Impossible de trouver l'article ", ConfigAPK.get(ConfigAPK.Key.ref_interne_ug_pve));
                        return;
                    }
                    final LMBArticle article = articles.get(0);
                    // The client id from the barcode is looked up remotely. Each outcome either
                    // continues or ends through handleError.
                    GLHttpRequest.ClientRequest.get(ids, new GLHttpRequest.ClientRequest.GetClientListener() {

                        @Override
                        protected void onError(int codeError, String message) {
                            handleError(activity, loading, listener, activity.getString(R.string.impossible_recup_client));
                        }

                        @Override
                        protected void onFound(GLClient client) {
                            // A sale that already has a client accepts the barcode only when that
                            // client is not an LMBClient and has the same ref_interne as the one
                            // fetched. A sale without a client goes ahead.
                            if(doc.hasClient()){
                                Client doc_customer = doc.getClient();
                                if(doc_customer instanceof LMBClient || !doc_customer.getRef_interne().equals(client.getRef_interne())){
                                    handleError(activity, loading, listener, R.string.client_different);
                                    return;
                                }
                            }

                            // Document changes happen only after the client has been attached. A
                            // refused client leaves the document untouched and reports the
                            // returned message id.
                            ListenerUtils.setClientForCurrentVente(
                                    activity,
                                    client,
                                    new ListenerUtils.SelectClientListener() {

                                        @Override
                                        public void onSuccess(Client addedClient) {
                                            doc.addDocLineInfo(new LMBDocLineInfo(doc, "Commande PVE n°" + noCommande, ""));

                                            doc.setCaracValue(caracSpecialOrderNumber, noCommande);

                                            doc.doSaveOrUpdate();
                                            // The scanned amount replaces the article's price on
                                            // this article object before it is handed to the chain
                                            // for adding.
                                            article.setPuTTC(montantTTC);
                                            onArticleToAdd(activity, loading, listener, article);
                                        }

                                        @Override
                                        public void onError(LMDocument.ResultSetClient result) {
                                            handleError(activity, loading, listener, result.messageID);
                                        }
                                    }
                            );
                        }

                        @Override
                        protected void onNotFound(int responseCode) {
                            handleError(activity, loading, listener, R.string.gl_no_clients_codebarre);
                        }

                    });
                }
            });
        }

        /**
         * Turns a resource id into text. Ids of zero or below give a null message, so no popup
         * appears but the indicator is still dismissed and the search still ends.
         */
        private void handleError(Activity activity, LMBSVProgressHUD loading, InternListener listener, int messageID){
            String message = null;
            if(messageID > 0){
                message = CommonsCore.getResourceString(activity, messageID);
            }
            handleError(activity, loading, listener, message);
        }

        /**
         * Every error after the format checks ends the search with onDone, not onNothingFound, so
         * later functions in the chain never see the term.
         */
        private void handleError(final Activity activity, final LMBSVProgressHUD loading, final InternListener listener, final String message){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(activity, CommonsCore.getResourceString(activity, R.string.warning), message);
                    if(loading != null) {
                        loading.dismiss();
                    }
                    if(listener != null) {
                        listener.onDone();
                    }
                }
            });
        }

        /**
         * Dismisses the indicator on the UI thread, then reports the article with quantity 1. The
         * chain's listener adds it to the current document.
         */
        private void onArticleToAdd(final Activity activity, final LMBSVProgressHUD loading, final InternListener listener, final LMBArticle article){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loading != null) {
                        loading.dismiss();
                    }
                    if(listener != null) {
                        listener.onArticleToAdd(article, BigDecimal.ONE);
                    }
                }
            });
        }
    }

    /**
     * Base for CCM barcodes identified by a fixed prefix. fillCondition also decodes the barcode
     * and keeps the result in infos, and execute relies on it. So execute must only run right
     * after a successful fillCondition on the same instance, which is the order asyncExecution
     * uses.
     */
    static abstract class Abstract_CCM_COMMANDE extends UniversalSearch {
        private CCM_CommandeActionInfos infos;
        private String prefix;

        Abstract_CCM_COMMANDE(JSONObject json, String prefix) {
            super(json);
            this.prefix = prefix;
        }

        /**
         * Assignment inside the condition: infos is only set once the prefix matches, and a null
         * decode makes the function not apply. Because "CCM" is also the start of "CCMPA", "CCMRC"
         * and the other prefixes, which function handles such a term depends on list order and on
         * CCM_CommandeActionInfos.get.
         */
        @Override
        public boolean fillCondition(Search term) {
            // Les infos de la commande sont conservées pour l'exécution
            return term.term.startsWith(prefix) && (infos = CCM_CommandeActionInfos.get(term.term)) != null;
        }

        /**
         * Refuses a command already handled in the current document, otherwise runs
         * CCM_CommandeProcess and maps its outcomes onto the chain listener.
         */
        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            // getCurrentDoc may return null here, hence the null test. With no current document
            // the duplicate check is skipped.
            LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
            if(currentDoc != null && currentDoc.containsOperationCCM(infos.getRefCommande())){
                // The search only ends when the user dismisses the popup, because onDone runs from
                // the dismiss listener.
                MessagePopupNice.show(activity, R.string.operation_ccm_en_cours, R.string.error).setOnDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDone();
                    }
                });
                return;
            }
            // The process receives the chain's SourceAddArticle through getSourceAddArticle, so
            // lines it creates carry the same source as other additions.
            new CCM_CommandeProcess(activity, infos, new CCM_CommandeProcess.CCMProcessListener() {
                @Override
                public LMDocument.SourceAddArticle getSourceAddArticle() {
                    return listener.getSourceAddArticle();
                }

                @Override
                public void onCommandeInvalidated(int messageID) {
                    // -1 means no message, so the search just ends.
                    if(messageID != -1){
                        listener.afficheMessage(messageID);
                    }
                    listener.onDone();
                }

                @Override
                public void onNoArticle() {
                    // The subclass label, such as the order or the deposit, is passed as the
                    // format argument of the not-found message.
                    listener.afficheMessage(R.string.article_ccm_not_found, Abstract_CCM_COMMANDE.this.getNameToDisplay(activity));
                    listener.onDone();
                }

                @Override
                public void onFinished(Boolean success) {
                    listener.onDone();
                }

                // A created line ends the search with its id, like a direct cart addition.
                @Override
                public void onSuccess(long idDocLine) {
                    listener.onArticleAdded(idDocLine);
                }
            }).execute(true);
        }

        /**
         * Text used in the article-not-found message for this kind of CCM barcode.
         */
        public abstract String getNameToDisplay(Context context);
    }

    /**
     * Uses prefix "CCM", which is also the start of the other CCM prefixes.
     */
    static class GL_CCM extends Abstract_CCM_COMMANDE {
        private static final String PREFIX = "CCM";
        GL_CCM(JSONObject json) {
            super(json, PREFIX);
        }

        @Override
        public String getNameToDisplay(Context context) {
            return context.getString(R.string.la_commande);
        }
    }

    static class GL_CCMPA extends Abstract_CCM_COMMANDE {
        private static final String PREFIX = "CCMPA";
        GL_CCMPA(JSONObject json) {
            super(json, PREFIX);
        }

        @Override
        public String getNameToDisplay(Context context) {
            return context.getString(R.string.paiement_acompte);
        }
    }

    static class GL_CCMPB extends Abstract_CCM_COMMANDE {
        private static final String PREFIX = "CCMPB";

        GL_CCMPB(JSONObject json) {
            super(json, PREFIX);
        }

        @Override
        public String getNameToDisplay(Context context) {
            return context.getString(R.string.paiement_acompte_supp);
        }
    }


    static class GL_CCMRA extends Abstract_CCM_COMMANDE {
        private static final String PREFIX = "CCMRA";
        GL_CCMRA(JSONObject json) {
            super(json, PREFIX);
        }

        @Override
        public String getNameToDisplay(Context context) {
            return context.getString(R.string.rendu_acompte);
        }
    }

    static class GL_CCMRC extends Abstract_CCM_COMMANDE {
        private static final String PREFIX = "CCMRC";
        GL_CCMRC(JSONObject json) {
            super(json, PREFIX);
        }

        @Override
        public String getNameToDisplay(Context context) {
            return context.getString(R.string.remboursement_commande);
        }
    }

    /**
     * Order barcode built from segments separated by "#", one tagged VAD and one tagged IDS. After
     * loading its own vad_special_order_number carac, it fetches the client given by IDS, attaches
     * it to the sale, and stamps the document with the VAD touchpoint, the order code and an
     * information line.
     */
    static class GL_VAD extends CommandeSearch {

        /**
         * Parsed from the scan at each doExecute and reset first, so values from a previous scan
         * never carry over.
         */
        private String codeBarreVAD;
        private String clientRefInterne;

        protected static final String REF_CARAC_SPECIAL_ORDER_NUMBER = "vad_special_order_number";
        protected static LMBCaracteristique caracSpecialOrderNumber;

        GL_VAD(JSONObject json) {
            super(json);
        }

        @Override
        protected final void loadCaracSpecialOrderNumber() throws ClassNotFoundException {
            if(caracSpecialOrderNumber == null){
                caracSpecialOrderNumber = UIFront.get(new LMBSimpleSelect(LMBCaracteristique.class, "ref_carac = " + DatabaseUtils.sqlEscapeString(REF_CARAC_SPECIAL_ORDER_NUMBER)), false);
            }
            if(caracSpecialOrderNumber == null){
                Log_Dev.vente.e(getClass(), "loadCaracs", "Impossible de charger la carac "+ REF_CARAC_SPECIAL_ORDER_NUMBER);
                throw new ClassNotFoundException(REF_CARAC_SPECIAL_ORDER_NUMBER);
            }
        }

        @Override
        protected int getErrorCaracNotFound(){
            return R.string.need_caracs_vad;
        }

        /**
         * Size and prefix have already been checked by CommandeSearch.fillCondition, and both
         * caracs are loaded before this runs.
         */
        @Override
        /**
         * Ajout du socle ayant l'IDS. La Carac « vad_special_order_number » prend la valeur du code VAD.
         */
        public void doExecute(final Activity activity, Search term, final InternListener listener) {
            try {
                LMDocument.SourceAddArticle source = term.source;
                this.codeBarreVAD = null;
                this.clientRefInterne = null;
                // For example "VAD123#IDS456" gives codeBarreVAD "123" and clientRefInterne "456".
                // If a tag appears twice, the later segment wins.
                String[] decoup = source.getValeurSaisie().split("#");
                for (String str : decoup) {
                    if (str.startsWith("VAD")) {
                        this.codeBarreVAD = str.substring(3);
                    }
                    if (str.startsWith("IDS")) {
                        this.clientRefInterne = str.substring(3);
                    }
                }

                // A missing or blank segment makes the scan unusable for this function, and the
                // chain moves on. Later errors end the search with onDone instead.
                if (StringUtils.isBlank(this.codeBarreVAD) || StringUtils.isBlank(this.clientRefInterne)) {
                    Log_Dev.vente.w(getClass(), "execute", "Code scanné non conforme : " + source.getValeurSaisie());
                    listener.onNothingFound();
                } else {
                    final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView(400);
                    loading.setMessage("Recherche du client..");
                    // The remote client request is started from its own thread after the indicator
                    // is shown.
                    Utils.ThreadUtils.createAndStart(getClass(), "doExecute.RechercheClient", new Runnable() {
                        @Override
                        public void run() {
                            GLHttpRequest.ClientRequest.get(clientRefInterne, new GLHttpRequest.ClientRequest.GetClientListener() {

                                @Override
                                protected void onError(int codeError, String message) {
                                    handleError(activity, loading, listener, R.string.impossible_recup_client);
                                }

                                @Override
                                protected void onFound(final GLClient client) {
                                    final LMDocument document = DocHolder.getInstance().getNonNullCurrentDoc();
                                    // Same rule as GL_CDC_PVE: an existing client must not be an
                                    // LMBClient and must share the fetched client's ref_interne,
                                    // otherwise the scan is refused.
                                    if (document != null && document.hasClient()) {
                                        Client doc_customer = document.getClient();
                                        if (doc_customer instanceof LMBClient || !doc_customer.getRef_interne().equals(client.getRef_interne())) {
                                            handleError(activity, loading, listener, R.string.client_different);
                                            return;
                                        }
                                    }

                                    ListenerUtils.setClientForCurrentVente(
                                            activity,
                                            client,
                                            new ListenerUtils.SelectClientListener() {

                                                @Override
                                                public void onSuccess(Client addedClient) {
                                                    LMDocumentWithCarac currentDocument = (LMDocumentWithCarac) DocHolder.getInstance().getNonNullCurrentDoc();
                                                    LMBDocLineInfo info = new LMBDocLineInfo(document, CommonsCore.getResourceString(activity, R.string.commande_VAD_, codeBarreVAD), "");
                                                    // The caracs and the info line are saved together
                                                    // once the client is attached.
                                                    currentDocument.setCaracValue(caracTouchPointID, "VAD");
                                                    currentDocument.setCaracValue(caracSpecialOrderNumber, codeBarreVAD);
                                                    currentDocument.addDocLineInfo(info);
                                                    currentDocument.doSaveOrUpdate();
                                                    // The caller receives onClientAdded and then onDone,
                                                    // both posted to the main thread by the chain
                                                    // listener. The indicator is dismissed separately on
                                                    // the UI thread.
                                                    listener.onClientAdded(addedClient);
                                                    listener.onDone();
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if(loading != null) {
                                                                loading.dismiss();
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(LMDocument.ResultSetClient result) {
                                                    handleError(activity, loading, listener, result.messageID);
                                                }
                                            }
                                    );
                                }

                                @Override
                                protected void onNotFound(int responseCode) {
                                    handleError(activity, loading, listener, R.string.gl_no_clients_codebarre);
                                }

                            });
                        }
                    });
                }

            } catch (Exception e) {
                Log_Dev.vente.w(getClass(), "execute", e.getMessage());
                listener.onNothingFound();
            }
        }

        /**
         * Same mapping as in GL_CDC_PVE: a non-positive id yields no popup, but the indicator is
         * still dismissed and the search ends.
         */
        private void handleError(Activity activity, LMBSVProgressHUD loading, InternListener listener, int messageID){
            String message = null;
            if(messageID > 0){
                message = CommonsCore.getResourceString(activity, messageID);
            }
            handleError(activity, loading, listener, message);
        }

        /**
         * Runs on the UI thread: shows the warning when there is text, dismisses the indicator,
         * then ends the search with onDone.
         */
        private void handleError(final Activity activity, final LMBSVProgressHUD loading, final InternListener listener, final String message){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(activity, CommonsCore.getResourceString(activity, R.string.warning), message);
                    if(loading != null) {
                        loading.dismiss();
                    }
                    if(listener != null) {
                        listener.onDone();
                    }
                }
            });
        }
    }

    /**
     * Template for order barcodes. fillCondition is fixed to an exact length and prefix match, and
     * execute loads the touchpoint carac and then the subclass's special-order carac before
     * calling doExecute. A missing carac shows the subclass's message and doExecute is not called.
     */
    static abstract class CommandeSearch extends UniversalSearch{

        protected static final String REF_CARAC_TOUCHPOINT_ID = "gl_touchpoint_id";
        /**
         * Cached in a static field shared by every subclass, loaded by whichever instance runs
         * first.
         */
        protected static LMBCaracteristique caracTouchPointID;

        protected int size;
        protected String prefix;

        CommandeSearch(JSONObject json) {
            super(json);
            this.size = GetterUtil.getInt(json, "size");
            this.prefix = GetterUtil.getString(json, "prefix");
        }

        @Override
        public final boolean fillCondition(Search term) {
            // For example, with size 10 and prefix "AB", "AB12345678" matches while "AB123" and
            // "XY12345678" do not.
            boolean sizeMatch = term.term.length() == size;
            boolean prefixMatch = term.term.startsWith(prefix);
            return sizeMatch && prefixMatch;
        }

        @Override
        public void execute(final Activity activity, Search term, InternListener listener) {
            try{
                // If loading fails, only the message is sent; the listener is not told that the
                // search ended or found nothing.
                loadCaracs();
            } catch (ClassNotFoundException ex){
                ex.printStackTrace();
                listener.afficheMessage(getErrorCaracNotFound());
                return;
            }
            doExecute(activity, term, listener);

        }

        /**
         * The touchpoint carac is loaded first; if it is missing, the special-order carac is not
         * queried.
         */
        private final void loadCaracs() throws ClassNotFoundException {
            loadCaracTouchPoint();
            loadCaracSpecialOrderNumber();
        }

        /**
         * Queries the characteristic only while the shared cache is empty. A missing row throws
         * ClassNotFoundException as the signal caught in execute.
         */
        private final  void loadCaracTouchPoint() throws ClassNotFoundException {
            if(caracTouchPointID == null){
                caracTouchPointID = UIFront.get(new LMBSimpleSelect(LMBCaracteristique.class, "ref_carac = " + DatabaseUtils.sqlEscapeString(REF_CARAC_TOUCHPOINT_ID)), false);
            }
            if(caracTouchPointID == null){
                Log_Dev.vente.e(getClass(), "loadCaracs", "Impossible de charger la carac "+ REF_CARAC_TOUCHPOINT_ID);
                throw new ClassNotFoundException(REF_CARAC_TOUCHPOINT_ID);
            }
        }

        /**
         * Each subclass caches its own special-order characteristic and throws
         * ClassNotFoundException when it is missing.
         */
        protected abstract void loadCaracSpecialOrderNumber() throws ClassNotFoundException;
        protected abstract int getErrorCaracNotFound();

        /**
         * Called only after both caracs are loaded. The source on input has been set by the chain.
         */
        protected abstract void doExecute(Activity activity, Search input, InternListener listener);
    }

    /**
     * Loyalty card number lookup. It looks the card up in the local client table or remotely
     * depending on the application template, and attaches a found client to the sale. It stays
     * active in SCO mode.
     */
    static class CLIENT_FID_NUMBER extends UniversalSearch {

        int size;
        String prefix;

        CLIENT_FID_NUMBER(JSONObject json) {
            super(json);
            this.size = GetterUtil.getInt(json, "size");
            // Without a prefix key the prefix stays null, and fillCondition then accepts any
            // start.
            if (json.has("prefix")) {
                this.prefix = GetterUtil.getString(json, "prefix");
            }
        }

        @Override
        public boolean fillCondition(Search term) {
            // A size of zero or less disables the length test. For example, size 0 with no prefix
            // accepts every term, while size 8 with prefix "9" accepts "91234567" only.
            boolean sizeMatch = size <= 0 || term.term.length() == size;
            boolean prefixMatch = prefix == null || term.term.startsWith(prefix);
            return sizeMatch && prefixMatch;
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            // In the RC template the card number is matched exactly against numero_carte_fidelite
            // in the local database, and no remote request is made.
            if(ApplicationTemplate.isRC()) {
                String sql = "numero_carte_fidelite = " + DatabaseUtils.sqlEscapeString(term.term);
                Client client = UIFront.get(new LMBSimpleSelect(LMBClient.class, sql), false);
                if (client != null) {
                    // Attachment failure is reported as onNothingFound, so the chain tries the
                    // next function.
                    selectClientForVente(activity, client, listener);
                } else {
                    listener.onNothingFound();
                }
            }
            else {
                // Other templates resolve the card through GLClientByCarte. Each of its callbacks
                // is mapped onto the chain listener.
                GLClientByCarte.get(activity, term.term, null, false, new LMBHttpRequestNew.SearchClientListener() {

                    @Override
                    public void onDummyClient(Client client, int requestCode, LMBHttpRequestNew.Origine origine) {
                        listener.onClientToAdd(client);
                    }

                    @Override
                    public void onNotFound(int requestCode, String errorMessage) {
                        listener.onNothingFound();
                    }

                    @Override
                    public void onClientFound(Client client, final boolean modifFiche) {
                        selectClientForVente(activity, client, listener);
                    }

                    @Override
                    public void onAfficheMessage(String textMessage) {
                        // The free text is passed as the argument of the escape_string resource.
                        listener.afficheMessage(R.string.escape_string, textMessage);
                    }
                });
            }
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }
    }

    /**
     * Client QR code: exactly 19 characters starting with "QR", resolved like a loyalty card once
     * the prefix is removed. It stays active in SCO mode.
     */
    static class GL_QR_CODE_CLIENT extends UniversalSearch {

        static final String QR_PREFIX = "QR";

        GL_QR_CODE_CLIENT(JSONObject json) {
            super(json);
        }

        @Override
        public boolean fillCondition(Search term) {
            return term.term.length() == 19 && term.term.startsWith(QR_PREFIX);
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {

            // String.replace removes every literal "QR" in the term, not only the leading one.
            // "QR" followed by 17 characters normally gives a 17-character card number.
            GLClientByCarte.get(activity, term.term.replace(QR_PREFIX, ""), null, false, new LMBHttpRequestNew.SearchClientListener() {

                @Override
                public void onDummyClient(Client client, int requestCode, LMBHttpRequestNew.Origine origine) {
                    listener.onClientToAdd(client);
                }

                @Override
                public void onNotFound(int requestCode, String errorMessage) {
                    listener.onNothingFound();
                }

                @Override
                public void onClientFound(Client client, boolean modifFiche){
                    selectClientForVente(activity, client, listener);
                }

                @Override
                public void onAfficheMessage(String textMessage) {
                    listener.afficheMessage(R.string.escape_string, textMessage);
                }
            });
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }
    }

    /**
     * Shared ending for article searches: exactly one result is added with quantity 1, several are
     * offered as a list, and none lets the chain try the next function.
     */
    static abstract class ArticleSearchFonction extends UniversalSearch{
        ArticleSearchFonction(JSONObject json) {
            super(json);
        }

        protected void onArticlesFound(Search term, final List<? extends LMBArticle> articles, InternListener listener){
            if(articles.size() == 1){
                Log_Dev.universalSearch.i(getClass(), "onArticlesFound", "1 article trouvé "+term.term);
                // A single match is added directly with quantity 1, with no choice shown to the
                // user.
                listener.onArticleToAdd(articles.get(0), BigDecimal.ONE);
            } else if(!articles.isEmpty()){
                listener.onArticlesFound(term, articles);
            } else {
                listener.onNothingFound();
            }
        }
    }

    /**
     * Catch-all that accepts every term and opens the unknown-article screen with the chain's
     * source. It ends the search with onDone if the screen opened, otherwise it continues the
     * chain.
     */
    static class ARTICLE_UNKNOWN extends ArticleSearchFonction {

        ARTICLE_UNKNOWN(JSONObject json) {
            super(json);
        }

        @Override
        public void execute(Activity activity, Search term, InternListener listener) {
            if (ArticleInconnuActivity.open(activity, term.source)) {
                listener.onDone();
            } else {
                listener.onNothingFound();
            }
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }
        @Override
        public boolean fillCondition(Search term) {
            return true;
        }
    }

    /**
     * General article search that accepts every term. It registers its toString in
     * UniversalSearchFunction.ARTICLE_CLASSIC_CLASSNAME when constructed. In the SCO template it
     * tries the external search first; otherwise it asks the caller's executeClassicSearch. Both
     * paths fall back to ARTICLE_SOCLE.
     */
    static class ARTICLE_CLASSIC extends ArticleSearchFonction {
        ARTICLE_CLASSIC(JSONObject json) {
            super(json);
            UniversalSearchFunction.ARTICLE_CLASSIC_CLASSNAME = toString();
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }

        @Override
        public boolean fillCondition(Search term) {
            return true;
        }

        @Override
        public void execute(final Activity activity, final Search term, final InternListener listener) {

            // In SCO only a single external result is added directly. Zero or several results go
            // on to ARTICLE_SOCLE rather than being offered as a list.
            if(ApplicationTemplate.isSCO()){
                Log_Dev.universalSearch.i(ARTICLE_CLASSIC.class, "execute", "Sous-recherche getArticleExterne");
                RechercheExterne.getArticleExterne(term.term, new RechercheExterne.OnArticlesFound() {
                    @Override
                    public void onArticlesFound(List<ArticleExterne> articles) {
                        if(articles.size() == 1){
                            Log_Dev.universalSearch.i(ARTICLE_CLASSIC.this.getClass(), "onArticlesFound", "ARTICLE_EXTERNE trouvé : "+term.term);
                            listener.onArticleToAdd(articles.get(0), BigDecimal.ONE);
                        } else {
                            startArticleSocle(activity, term, listener);
                        }
                    }
                }, Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_EXTERNE_ACCUEIL);
            } else {
                startArticleInterne(activity, term, listener);
            }

        }

        /**
         * Delegates the local search to listener.executeClassicSearch, so the outer caller or
         * GL_LR_LOGAS_LINE's wrapper decides how to look up articles. The wrapper sends empty
         * results and onNothingFound to ARTICLE_SOCLE and forwards every other callback unchanged.
         */
        private void startArticleInterne(final Activity activity, final Search term, final InternListener listener) {
            Log_Dev.universalSearch.i(ARTICLE_CLASSIC.class, "startArticleInterne", "Sous-recherche universelle en cours");
            listener.executeClassicSearch(term.term, new InternListener() {
                @Override
                public void onArticlesFound(Search searchTerm, List articles) {
                    if(articles.isEmpty()){
                        // Calls this wrapper's own onNothingFound, so an empty list also falls
                        // back to ARTICLE_SOCLE.
                        onNothingFound();
                    } else {
                        listener.onArticlesFound(searchTerm, articles);
                    }
                }

                @Override
                public void onArticleToAdd(LMBArticle article, BigDecimal qte) {
                    listener.onArticleToAdd(article, qte);
                }

                @Override
                public void afficheMessage(int res, Object... mess) {
                    listener.afficheMessage(res, mess);
                }

                @Override
                public void executeClassicSearch(String input, InternListener callback) {
                    // Nested delegation is passed straight through to the outer listener.
                    listener.executeClassicSearch(input, callback);
                }

                @Override
                public void onClientAdded(Client client) {
                    listener.onClientAdded(client);
                }

                @Override
                public void onClientToAdd(Client client) {
                    listener.onClientToAdd(client);
                }

                @Override
                public void onArticleAdded(long idDocLine) {
                    listener.onArticleAdded(idDocLine);
                }

                @Override
                public void onCouponApplied() {
                    listener.onCouponApplied();
                }

                @Override
                public void onNothingFound() {
                    startArticleSocle(activity, term, listener);
                }

                @Override
                public void onDone() {
                    listener.onDone();
                }

                @Override
                public LMDocument.SourceAddArticle getSourceAddArticle() {
                    return term.source;
                }
            });
        }

        /**
         * Last stage of ARTICLE_CLASSIC: runs a fresh ARTICLE_SOCLE built from the same JSON and
         * forwards its results. An empty list or nothing found now reaches the outer listener as
         * onNothingFound, so the chain moves on.
         */
        private void startArticleSocle(final Activity activity, final Search term, final InternListener listener) {
            String msg = ARTICLE_SOCLE.class.getSimpleName();
            Log_Dev.universalSearch.i(ARTICLE_CLASSIC.class, "startArticleSocle", "Sous-recherche universelle en cours : "+msg);
            UniversalSearchFunction search = new ARTICLE_SOCLE(json);
            search.execute(activity, term, new InternListener() {
                @Override
                public void onArticlesFound(Search searchTerm, List articles) {
                    if(articles.isEmpty()){
                        // Calls this wrapper's onNothingFound, which reports to the outer listener
                        // and does not recurse.
                        onNothingFound();
                    } else {
                        listener.onArticlesFound(searchTerm, articles);
                    }
                }

                @Override
                public void onArticleToAdd(LMBArticle article, BigDecimal qte) {
                    listener.onArticleToAdd(article, qte);
                }

                @Override
                public void afficheMessage(int res, Object... mess) {
                    listener.afficheMessage(res, mess);
                }

                @Override
                public void executeClassicSearch(String input, InternListener callback) {
                    listener.executeClassicSearch(input, callback);
                }

                @Override
                public void onClientAdded(Client client) {
                    listener.onClientAdded(client);
                }

                @Override
                public void onClientToAdd(Client client) {
                    listener.onClientToAdd(client);
                }

                @Override
                public void onArticleAdded(long idDocLine) {
                    listener.onArticleAdded(idDocLine);
                }

                @Override
                public void onCouponApplied() {
                    listener.onCouponApplied();
                }

                @Override
                public void onNothingFound() {
                    listener.onNothingFound();
                }

                @Override
                public void onDone() {
                    listener.onDone();
                }

                @Override
                public LMDocument.SourceAddArticle getSourceAddArticle() {
                    return term.source;
                }
            });
        }
    }

    /**
     * EAN article search. The configured format picks the length to accept. An unreadable format
     * becomes none, and fillCondition then always returns false, so the function never runs.
     */
    static class ARTICLE_CODE_BARRE extends ArticleSearchFonction {

        static final String FORMAT = "format";

        private CodeBarreEAN.CodeBarreType codeBarreType;
        private CodeBarreEAN ean;

        ARTICLE_CODE_BARRE(JSONObject json) {
            super(json);
            UniversalSearchFunction.ARTICLE_CODE_BARRE_CLASSNAME = toString();
            try {
                // CodeBarreType.valueOf needs the exact enum constant name, for example "ean13".
                // Any other name throws IllegalArgumentException and is mapped to none.
                codeBarreType = CodeBarreEAN.CodeBarreType.valueOf(GetterUtil.getString(json, FORMAT));
            } catch (IllegalArgumentException ex) {
                codeBarreType = CodeBarreEAN.CodeBarreType.none;
            }
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }

        @Override
        public boolean fillCondition(Search term) {
            // The EAN is parsed on every check, even one that returns false. execute reads this
            // field, so it relies on fillCondition having just run on the same term.
            this.ean = CodeBarreEAN.get(term.term);
            // For example format ean13 accepts "3012345678901" (13 characters) and rejects an
            // 8-character code. ean8 accepts exactly 8 characters.
            switch (codeBarreType){
                case ean13: return term.term.length() == 13;
                case ean8:  return term.term.length() == 8;
                default:    return false;
            }
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            // The first lookup uses only the main barcode column of the articles table; the next
            // one uses the supplementary references.
            List<LMBArticle> articles = LMBArticle.simpleSearchCodeBarre(term.term, true, false);
            if (!(articles.isEmpty())) { //Table articles
                Log_Dev.universalSearch.d(ARTICLE_CODE_BARRE.class, "execute", "Articles trouvé dans la table articles: " + articles.size());
                onArticlesFound(term, articles, listener);
                return;
            }
            articles = LMBArticle.simpleSearchCodeBarre(term.term, false, true);
            if (!(articles.isEmpty())) { //Référence supplémentaire (=> codebarre)
                Log_Dev.universalSearch.d(ARTICLE_CODE_BARRE.class, "execute", "Articles trouvé dans les codes barre supp: " + articles.size());
                onArticlesFound(term, articles, listener);
                return;
            }
            // Last resort for formatted EANs: the reference embedded in the code is searched. A
            // single match with a non-zero price is added with the quantity computed by
            // ean.execute(article).
            if (ean.isFormatted()) { //Code ean
                articles = LMBArticle.simpleSearchCodeBarre(ean.getCodeBarreRef());
                Log_Dev.universalSearch.d(ARTICLE_CODE_BARRE.class, "execute", "Nombre de resultats pour les code ean: " + articles.size());
                if (articles.size() == 1) {
                    LMBArticle article = articles.get(0);
                    // A zero-priced article cannot be sold from a price-embedded code. With the
                    // unknown-article feature on, its screen is opened instead; otherwise a
                    // message is sent. Both paths fall through to onNothingFound unless the screen
                    // opens.
                    if (article.getPuTTC().compareTo(BigDecimal.ZERO) == 0) {
                        if (Fonctionnalites.catalogue.articleInconnu.get()) {
                            if (ArticleInconnuActivity.open(activity, term.source)) {
                                listener.onDone();
                                return;
                            }
                        } else {
                            listener.afficheMessage(R.string.impossible_ean_prix_0);
                        }
                    } else {
                        listener.onArticleToAdd(article, ean.execute(article));
                        return;
                    }
                } else {
                    // Zero or several matches go through the shared ending: a list is offered for
                    // several, and the chain moves on for none.
                    onArticlesFound(term, articles, listener);
                    return;
                }
            }
            // Reached when no lookup succeeded, including when the unknown-article screen could
            // not be opened.
            listener.onNothingFound();
        }
    }

    /**
     * Article search by EPC: any term whose length equals the configured size is looked up with
     * the single-argument barcode search.
     */
    static class ARTICLE_EPC extends ArticleSearchFonction {

        private int size;

        ARTICLE_EPC(JSONObject json) {
            super(json);
            size = GetterUtil.getInt(json, "size");
        }

        @Override
        public boolean fillCondition(Search term) {
            // With size 24, only 24-character terms match. A size missing from the JSON gives
            // whatever default GetterUtil.getInt returns.
            return term.term.length() == size;
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            List<LMBArticle> list = LMBArticle.simpleSearchCodeBarre(term.term);
            Log_Dev.universalSearch.d(ARTICLE_EPC.class, "execute", "Nombre de resultats: " + list.size());
            onArticlesFound(term, list, listener);
        }
    }

    /**
     * Accepts every term and searches the external catalogue, ending through the shared one,
     * several or none rule. It stays active in SCO mode.
     */
    static class ARTICLE_EXTERNE extends ArticleSearchFonction {

        ARTICLE_EXTERNE(JSONObject json) {
            super(json);
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }

        @Override
        public boolean fillCondition(Search term) {
            return true;
        }

        @Override
        public void execute(final Activity activity, final Search search, InternListener listener) {
            RechercheExterne.getArticleExterne(search.term, new RechercheExterne.OnArticlesFound() {
                @Override
                public void onArticlesFound(List<ArticleExterne> articles) {
                    ARTICLE_EXTERNE.this.onArticlesFound(search, articles, listener);
                }
            }, Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_EXTERNE_ACCUEIL);
        }
    }

    /**
     * Remote article lookup used on its own in the chain and as ARTICLE_CLASSIC's final fallback.
     * It accepts every term but only searches in the GL template.
     */
    static class ARTICLE_SOCLE extends ArticleSearchFonction {

        ARTICLE_SOCLE(JSONObject json) {
            super(json);
        }

        @Override
        public boolean activeWithSco() {
            return true;
        }

        @Override
        public boolean fillCondition(Search term) {
            return true;
        }

        @Override
        public void execute(final Activity activity, final Search term, final InternListener listener) {
            // Outside the GL template it reports nothing found at once, so the next function runs.
            if(!ApplicationTemplate.isGL()) {
                listener.onNothingFound();
                return;
            }
            GLHttpRequest.ArticleRequest.get(term.term, new GLHttpRequest.ArticleRequest.GetArticleListener() {

                @Override
                protected void onError(String errorMessage) {
                    // A request error is treated like an empty result, so the chain continues
                    // rather than showing an error.
                    listener.onNothingFound();
                }

                @Override
                protected void onFound(List<? extends LMBArticle> listArticle) {
                    if(listArticle.isEmpty()){
                        listener.onNothingFound();
                    } else {
                        ARTICLE_SOCLE.this.onArticlesFound(term, listArticle, listener);
                    }
                }

            });
        }
    }

    /**
     * Exact match on the reference1 column. A size of zero or less accepts terms of any length.
     */
    static class ARTICLE_REF_INTERNE extends ArticleSearchFonction {

        private int size;

        ARTICLE_REF_INTERNE(JSONObject json) {
            super(json);
            size = GetterUtil.getInt(json, "size");
        }

        @Override
        public boolean fillCondition(Search term) {
            // For example, size 6 accepts "ABC123" only, while size 0 sends every term to the
            // query.
            return term.term.length() == size || size <= 0;
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            LMBSimpleSelect<LMBArticle> request = new LMBSimpleSelect<>(
                    ModelBridge.getInstance().getArticle(),
                    "reference1 = " + DatabaseUtils.sqlEscapeString(term.term)
            );
            List<LMBArticle> articles = UIFront.getListOf(request);
            Log_Dev.universalSearch.d(ARTICLE_REF_INTERNE.class, "execute", "Nombre de resultats: " + articles.size());
            onArticlesFound(term, articles, listener);
        }
    }

    /**
     * Exact match on the reference2 column, with the same size rule as ARTICLE_REF_INTERNE.
     */
    static class ARTICLE_REF_OEM extends ArticleSearchFonction {

        private int size;

        ARTICLE_REF_OEM(JSONObject json) {
            super(json);
            size = GetterUtil.getInt(json, "size");
        }

        @Override
        public boolean fillCondition(Search term) {
            return term.term.length() == size || size <= 0;
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            LMBSimpleSelect<LMBArticle> request = new LMBSimpleSelect<>(
                    ModelBridge.getInstance().getArticle(),
                    "reference2 = " + DatabaseUtils.sqlEscapeString(term.term)
            );

            final List<LMBArticle> articles = UIFront.getListOf(request);
            Log_Dev.universalSearch.d(ARTICLE_REF_OEM.class, "execute", "Nombre de resultats: " + articles.size());
            onArticlesFound(term, articles, listener);
        }
    }

    /**
     * Coupon barcode checked through ScanTicketView.CheckCouponProcess. A newly added coupon
     * triggers the automatic marketing animations for coupon entry before the search ends.
     */
    static class AM_COUPON extends UniversalSearch {
        int size;
        String prefix;

        AM_COUPON(JSONObject json) {
            super(json);
            this.size = GetterUtil.getInt(json, "size");
            this.prefix = GetterUtil.getString(json, "prefix");
        }

        @Override
        public boolean fillCondition(Search term) {
            // A size of 0 accepts any length. A blank term passes the prefix test as well, so with
            // size 0 an empty term reaches the coupon check.
            boolean sizeMatch = size == 0 || term.term.length() == size;
            return sizeMatch && (StringUtils.isBlank(term.term) || term.term.startsWith(prefix));
        }

        @Override
        public void execute(final Activity activity, Search term, final InternListener listener) {
            // Already applied or already used ends the search after an error popup. Not found lets
            // the chain continue, and added starts the marketing animation check.
            ScanTicketView.CheckCouponProcess.launchCheck(term.term, new ScanTicketView.CheckCouponProcess.CheckCouponListener() {
                @Override
                public void onCouponAlreadyApplied() {
                    showMessage(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.coupon_already_applied));
                    listener.onDone();
                }

                @Override
                public void onCouponAlreadyUsed() {
                    showMessage(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.coupon_deja_utilise));
                    listener.onDone();
                }

                @Override
                public void onCouponNotFound() {
                    listener.onNothingFound();
                }

                @Override
                public void onCouponAdded() {

                    AMApplicationListener callBack = new AMApplicationListener(18L) {
                        @Override
                        public void onDone(AMApplicationResult result) {
                            // onCouponApplied is relayed first. The search then ends with onDone
                            // on the UI thread, only after any popups or the pack edition screen
                            // have been started.
                            listener.onCouponApplied();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When there are popups to show, onDone is held back until
                                    // AMPopupsManager runs the Runnable passed to it.
                                    if (result.somethingToPop) {
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onDone();
                                            }
                                        };
                                        new AMPopupsManager(runnable).start(activity);
                                    } else if(result.getExtra() != null){
                                        // A result with extra data opens the pack edition screen
                                        // for its line, then ends the search straight away.
                                        PackEditionActivity.start(activity, result.getExtra().line);
                                        listener.onDone();
                                    } else {
                                        listener.onDone();
                                    }
                                }
                            });
                        }
                    };

                    // Checks the marketing animations triggered by coupon entry and reports
                    // through the callback above.
                    CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.saisie_coupon, "ScanTicketView onBarcodeScanned", callBack);
                }
            });
        }
    }
}
