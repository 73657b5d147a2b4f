/*
 * Runs a queue of pending article effects one at a time on background threads and writes each
 * outcome back to a database table. Subclasses supply the pending rows, the table name and its key
 * column. The constructor loads the rows on a new thread, and then next() takes them from the
 * front of the list, checks their ids, resolves a cached effect type and hands it to
 * declencherEffet. Each attempt fills a ResultArticleEffet held in the shared results. When the
 * type reports back, asyncNext starts a fresh thread that waits one second and calls next() again,
 * so only one effect is in flight at a time. Once the queue is empty, every result is written back
 * as applied or error, and the listener's onEnd receives the results on the UI thread.
 */
package fr.zalritia.core.process;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffet;
import fr.zalritia.core.model.articlesEffets.typesEffets.ArticleEffetException;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public abstract class ArticlesEffetsProcess {

    /** Liste des effets à déclencher */
    private List<HashMap<String, Object>> effets = new ArrayList<>();
    /**
     * Cache from article effect id to its resolved type, filled lazily by getTypeEffet so repeated
     * effects of the same kind resolve their type once.
     */
    private HashMap<Long, LMBArticleEffet.Type> typesEffets = new HashMap<>();
    /** Resultat de toutes les tentatives de déclenchement */
    private ResultArticleEffets results = new ResultArticleEffets();
    /**
     * Sale document passed unchanged to every type's declencher call.
     */
    private LMDocument document;
    /**
     * True when getEffects returned at least one row; the only use shown is to add a one-second
     * pause before processing starts.
     */
    private boolean needSleep;
    /**
     * Supplies the Activity for UI-thread work and for rendering error messages, and receives
     * start, failure and end notifications.
     */
    private ListenerArticlesEffets articlesEffetsListener;

    @Deprecated
    public ArticlesEffetsProcess(LMDocument document, ListenerArticlesEffets articlesEffetsListener) {
        this.document = document;
        this.articlesEffetsListener = articlesEffetsListener;

        // Loading and processing start right away on a background thread, so subclasses must be
        // ready to answer getEffects, getSqlTable and getPrimaryKey during construction. The
        // constructor returns before any effect runs.
        Utils.ThreadUtils.createAndStart(getClass(), "ArticlesEffetsProcess", () -> {
            effets = getEffects();
            needSleep = !effets.isEmpty();
            if(needSleep){
                Utils.sleep(1000);
            }
            if (Log_Dev.effetArticle.i()) {
                String text = "Effets : " + effets.size();
                for (HashMap<String, Object> infos : effets) {
                    text += "\n" + infos.get("id_article_effet") + " - " + infos.get("id_vente_contenu");
                }
                Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "<init>", text);
            }
            // Starts the chain. From here, each step ends by calling asyncNext or by finishing the
            // final write-back.
            next();
        });
    }

    /**
     * Either processes the head of the queue or, once the queue is empty, persists all results and
     * notifies the listener. Each early return still calls asyncNext, so a rejected row never
     * stalls the chain.
     */
    private void next() {
        if (effets.isEmpty()) {
            // A result counts as success only when setSuccess received a non-null ResultSuccess.
            // Rows rejected for a bad id, an unknown type or a cancelled failure all fall into the
            // error branch.
            for (ResultArticleEffets.ResultArticleEffet result : results.results) {
                String query = "UPDATE " + getSqlTable();
                if (result.success) {
                    Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "onResult", "Effet applied " + result.idEffet);
                    query += " SET statut = " + DatabaseUtils.sqlEscapeString(Statut.applied.name())
                            + ", details_statut = " + DatabaseUtils.sqlEscapeString(result.extras.toString());
                    query += " WHERE " + getPrimaryKey() + " = " + result.idEffet;
                    QueryExecutor.rawQuery(query);

                    if (Log_Dev.effetArticle.i()) {
                        try {
                            String idDocLine = QueryExecutor.rawSelectValue("SELECT id_vente_contenu FROM " + getSqlTable() + " WHERE " + getPrimaryKey() + " = " + result.idEffet);
                            Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "onResult", "Effet success sur docLine " + idDocLine);
                        } catch (Exception e) {

                        }
                    }
                } else {

                    Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "onResult", "Effet error " + result.idEffet);
                    query += " SET statut = " + DatabaseUtils.sqlEscapeString(Statut.error.name())
                            + ", details_statut = " + DatabaseUtils.sqlEscapeString(result.extras.toString());
                    query += " WHERE " + getPrimaryKey() + " = " + result.idEffet + " ";
                    QueryExecutor.rawQuery(query);

                    // Each recorded error gets its own row, keyed by the article effect id rather
                    // than the table's primary key. The effect's params JSON is appended to the
                    // message for context.
                    if (result.errors != null && !result.errors.isEmpty()) {
                        for (ResultArticleEffets.ResultArticleEffet.ResultError error : result.errors) {
                            String formatedDateBefore = DatabaseUtils.sqlEscapeString(error.date);
                            String formatedMessage = DatabaseUtils.sqlEscapeString(error.message + " " + result.params);

                            QueryExecutor.rawQuery("INSERT INTO articles_effets_errors (id_article_effet, date, message) VALUES ("
                                    + result.idArticleEffet
                                    + ", " + formatedDateBefore
                                    + ", " + formatedMessage
                                    + ")");

                        }
                    }
                }
            }
            Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "<end>");
            // onEnd is delivered on the UI thread, while all processing above runs on worker
            // threads.
            articlesEffetsListener.getActivity().runOnUiThread(() -> articlesEffetsListener.onEnd(results));
        } else {
            // Removing from the front keeps the order returned by getEffects and shrinks the list
            // toward the empty-queue branch.
            HashMap<String, Object> effetInfos = effets.remove(0);

            JSONObject paramsJSON = GetterUtil.getJson(effetInfos.get("params"));
            // RESULT ---------------
            ResultArticleEffets.ResultArticleEffet result = new ResultArticleEffets.ResultArticleEffet(paramsJSON.toString());
            results.addResult(result);
            // RESULT ---------------

            long idEffet = GetterUtil.getLong(effetInfos, getPrimaryKey());
            result.setIdEffet(idEffet);
            // A missing key is read as 0 here, so a row without the primary key column is rejected
            // with an error.
            if (idEffet <= 0) {
                result.addError("La clé PRIMAIRE de l'objet effet n'est pas renseignée");
                asyncNext();
                return;
            }

            long idArticelEffet = GetterUtil.getLong(effetInfos.get("id_article_effet"));
            result.setIdArticleEffet(idArticelEffet);
            if (idArticelEffet <= 0) {
                result.addError("L'idArticleEffet n'est pas renseigné");
                asyncNext();
                return;
            }

            LMBArticleEffet.Type type = getTypeEffet(idArticelEffet);
            // An unknown type adds no error message. Its result stays unsuccessful and is written
            // with status error and empty extras.
            if (type == null) {
                asyncNext();
                return;
            }

            // The current time in milliseconds serves as the transaction id. It is created once
            // per effect and reused on every retry of that effect.
            declencherEffet(type, effetInfos, paramsJSON, String.valueOf(System.currentTimeMillis()), result);
        }
    }

    /**
     * A new thread plus a one-second sleep separates consecutive effects. It also means next()
     * never runs on the thread of the callback that triggered it.
     */
    private void asyncNext() {
        Utils.ThreadUtils.createAndStart(ArticlesEffetsProcess.class, "asyncNext", () -> {
            Utils.sleep(1000);
            this.next();
        });
    }

    private void declencherEffet(LMBArticleEffet.Type type, HashMap<String, Object> effetInfos, JSONObject arguments, String uuidTransaction, ResultArticleEffets.ResultArticleEffet result) {
        Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet", result.idEffet + " - " + uuidTransaction + " : " + arguments.toString());

        // The type receives the result object itself, so it can add extras or errors directly. It
        // must eventually call onEnd on the callback, or the chain stops.
        type.declencher(articlesEffetsListener.getActivity(), document, effetInfos, arguments, result, uuidTransaction, new ArticleEffetSuccess() {
            @Override
            public void onStart(String msg) {
                Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet.onStart");
                articlesEffetsListener.onStartDeclencher(msg);
            }

            @Override
            public void onEnd(ResultArticleEffetType resultType) {
                // On failure, this method does not add the message to result.errors. It only logs
                // it and passes it to the listener.
                if (!resultType.success) {

                    String message = resultType.getError().getMessage(articlesEffetsListener.getActivity());
                    Log_Dev.effetArticle.w(ArticlesEffetsProcess.class, "declencherEffet.onEnd", "Error :  " + message);

                    articlesEffetsListener.onEffectFailed(message, new ArticleEffetFailed() {
                        @Override
                        public void retry() {
                            Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet", "Retry of " + result.idEffet + " - " + uuidTransaction);
                            // A retry reuses the same arguments, transaction id and result, so any
                            // errors the type added in earlier attempts stay on that result.
                            declencherEffet(type, effetInfos, arguments, uuidTransaction, result);
                        }

                        @Override
                        public void cancel() {

                            Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet.onEnd.error.cancel");
                            // A failed ResultArticleEffetType carries a null resultSuccess, so
                            // this leaves success false and the row is later written as error.
                            result.setSuccess(resultType.resultSuccess);
                            Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet", "Failure of " + result.idEffet + " - " + uuidTransaction);
                            asyncNext();
                        }
                    });

                } else {
                    Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet.onEnd", "Success");
                    // Setting a non-null ResultSuccess marks the result successful, and it is
                    // later written as applied.
                    result.setSuccess(resultType.resultSuccess);
                    Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "declencherEffet", "Success of " + result.idEffet + " - " + uuidTransaction);
                    asyncNext();
                }
            }
        });
    }


    /**
     * Rows to process. Each map must hold the primary key column, "id_article_effet" and "params",
     * and may hold "id_vente_contenu", which is only logged.
     */
    protected abstract List<HashMap<String, Object>> getEffects();

    /**
     * Table that receives the statut and details_statut updates and is queried for
     * id_vente_contenu.
     */
    protected abstract String getSqlTable();

    /**
     * Column name used both to read each row's id from the map and in the WHERE clause of the
     * updates.
     */
    protected abstract String getPrimaryKey();

    private LMBArticleEffet.Type getTypeEffet(long idArticleEffet) {
        // A cached null is looked up again, so types not found earlier are retried on each
        // occurrence.
        if (!typesEffets.containsKey(idArticleEffet) || typesEffets.get(idArticleEffet) == null) {
            typesEffets.put(idArticleEffet, LMBArticleEffet.Type.get(idArticleEffet));
        }

        return typesEffets.get(idArticleEffet);
    }

    public enum Statut {
        not_applied,
        applied,
        error;

        /**
         * Any name outside the three constants, including null, raises an exception from valueOf.
         * That exception is caught, and error is returned.
         */
        public static Statut get(String statutStr) {
            try {
                return Statut.valueOf(statutStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return error;
        }
    }

    public static class ResultArticleEffets {
        public List<ResultArticleEffet> results = new ArrayList<>();

        public void addResult(ResultArticleEffet result) {
            results.add(result);
        }

        /**
         * Looks only at recorded error lists, not at the success flag. A result that failed
         * without addError, such as an unknown type, is not counted here.
         */
        public boolean hasErrors() {
            for (ResultArticleEffet result : results) {
                if (result.errors != null && !result.errors.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true when no result succeeded, since the loop then has nothing to check.
         */
        public boolean isValid() {
            for (ResultArticleEffet.ResultSuccess resultSuccess : getSuccessList()) {
                if (!resultSuccess.isValid()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Collects only non-null ResultSuccess objects, so failed results are left out.
         */
        public List<ResultArticleEffet.ResultSuccess> getSuccessList() {
            List<ResultArticleEffet.ResultSuccess> successList = new ArrayList<>();
            for (ResultArticleEffet result : results) {
                if (result.resultSuccess != null) {
                    successList.add(result.resultSuccess);
                }
            }
            return successList;
        }

        public static class ResultArticleEffet {
            public long idEffet = 0;
            public long idArticleEffet = 0;
            public boolean success = false;
            public ResultSuccess resultSuccess;
            public List<ResultError> errors;
            public JSONObject extras = new JSONObject();
            public String params;

            public abstract static class ResultSuccess {
                public boolean isValid() {
                    return true;
                }

                public abstract String getMessage(Context context);
            }

            public static class ResultError {
                public String message;
                public String date;

                public JSONObject toJSON() {
                    JSONObject json = new JSONObject();
                    Utils.JSONUtils.put(json, "date", date);
                    Utils.JSONUtils.put(json, "message", message);
                    return json;
                }
            }

            public ResultArticleEffet(String params) {
                this.params = params;
            }

            public void setIdEffet(long idEffet) {
                this.idEffet = idEffet;
            }

            public void setIdArticleEffet(long idArticleEffet) {
                this.idArticleEffet = idArticleEffet;
            }

            /**
             * success is derived from nullness, so passing null both clears the success object and
             * marks the attempt failed.
             */
            public void setSuccess(ResultSuccess resultSuccess) {
                this.success = resultSuccess != null;
                this.resultSuccess = resultSuccess;
            }

            public void setExtra(String key, String value) {
                try {
                    this.extras.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * The errors list is created on first use, which is why readers must check it for
             * null. Each error is stamped with the request date format.
             */
            public ResultError addError(String message) {
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                ResultError error = new ResultError();
                error.message = message;
                error.date = LMBDateFormatters.getFormatterForRequest().format(new Date());
                errors.add(error);

                // Mirrors the error into the extras JSON so that it is persisted in details_statut
                // alongside the separate error-table rows.
                if(!extras.has("errors")){
                    Utils.JSONUtils.put(extras, "errors", new JSONArray());
                }
                JSONArray array = Utils.JSONUtils.getJSONArray(extras, "errors");
                array.put(error.toJSON());
                Utils.JSONUtils.put(extras, "errors", array);
                return error;
            }
        }
    }

    public static class ResultCheck {
        private List<ArticleEffetException> errors = new ArrayList<>();

        public ResultCheck() {

        }

        /**
         * Rebuilds the checks from the shape produced by toJSON: an "errors" array of plain
         * message strings, each wrapped back into an ArticleEffetException.
         */
        public ResultCheck(JSONObject results) {
            JSONArray errorArray = Utils.JSONUtils.getJSONArray(results, "errors");
            for (int i = 0; i < errorArray.length(); i++) {
                String error = Utils.JSONUtils.getString(errorArray, i);
                errors.add(new ArticleEffetException(error));
            }
        }

        public void addError(ArticleEffetException error) {
            errors.add(error);
        }

        public void setErrors(List<ArticleEffetException> errors) {
            // Copies the given list, so later changes to the caller's list do not affect this
            // check.
            this.errors = new ArrayList<>(errors);
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            JSONArray errorsArray = new JSONArray();
            for (ArticleEffetException error : errors) {
                // Messages are rendered with the application context, so the JSON holds display
                // text rather than error objects.
                Utils.JSONUtils.put(errorsArray, error.getMessage(CommonsCore.getContext()));
            }
            Utils.JSONUtils.put(json, "errors", errorsArray);
            return json;
        }
    }

    public interface ListenerArticlesEffets {
        void onStartDeclencher(String string);

        void onEnd(ResultArticleEffets results);

        Activity getActivity();

        /**
         * By default a failure is cancelled immediately with no retry. Listeners override this to
         * let the user choose between retry and cancel.
         */
        default void onEffectFailed(String error, ArticleEffetFailed callback) {
            Log_Dev.effetArticle.i(ArticlesEffetsProcess.class, "default.onEffectFailed");
            callback.cancel();
        }
    }

    public interface ArticleEffetFailed {
        void retry();

        void cancel();
    }

    public interface ArticleEffetSuccess {
        void onStart(String message);

        void onEnd(ResultArticleEffetType type);
    }

    public static class ResultArticleEffetType {
        private boolean success;
        private ArticleEffetException error;
        private ResultArticleEffets.ResultArticleEffet.ResultSuccess resultSuccess;


        public ResultArticleEffetType(ResultArticleEffets.ResultArticleEffet.ResultSuccess resultSuccess, ArticleEffetException error) {
            // As in ResultArticleEffet, success depends only on resultSuccess being non-null. The
            // error may be null when the effect succeeds.
            this.success = resultSuccess != null;
            this.resultSuccess = resultSuccess;
            this.error = error;
        }

        public ResultArticleEffetType(ArticleEffetException error) {
            this(null, error);
        }

        public ResultArticleEffetType(ResultArticleEffets.ResultArticleEffet.ResultSuccess resultSuccess) {
            this(resultSuccess, null);
        }

        public ArticleEffetException getError() {
            return error;
        }
    }
}
