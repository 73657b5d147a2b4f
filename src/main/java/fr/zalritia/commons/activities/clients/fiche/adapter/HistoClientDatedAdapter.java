/*
 * Abstract list adapter that shows one client's history of a model type over a date range, as an
 * item of a bar menu selector. refresh stores the range and, unless a load is already running,
 * starts a background thread that calls the subclass's selectModels. The subclass must hand its
 * results to the IModel callback, which swaps the list on the UI thread and then calls
 * notifyDataSetChanged. The optional OnListLoadedListener is told when loading starts and when the
 * list is in, and gets the degraded-mode message when selectModels returns true.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.widget.BaseAdapter;

import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.componants.BarMenuSelector;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class HistoClientDatedAdapter <T extends LMBMetaModel> extends BaseAdapter implements BarMenuSelector.BarMenuItem {
    /**
     *
     * Classe référençant simplement une liste de résultats sur une entité quelconque.
     *
     **/
    protected interface IModel<T> {
        /**
         * Reçoit la liste des modèles chargés.
         **/
        void onModel(List<T> models);
    }

    /**
     * Starts empty so getCount returns 0 before the first load; the callback in refresh replaces
     * it as a whole instead of changing it in place.
     */
    protected List<T> models = new ArrayList<>();
    protected Client client;
    protected Activity activity;
    /**
     * Set by refresh before the load starts, and read by the subclasses' selectModels and
     * where-clause builders.
     */
    protected Date from;
    protected Date to;
    protected OnDataRefresh onDataRefresh;
    /**
     * Set before the thread starts and cleared only in the IModel callback, so a selectModels that
     * never calls onModel blocks every later refresh.
     */
    private boolean isLoading = false;
    private OnListLoadedListener onListLoadedListener;

    public HistoClientDatedAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        this.activity = activity;
        this.client = client;
        this.onDataRefresh = onDataRefresh;
        this.onListLoadedListener = null;
    }

    public HistoClientDatedAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        this.activity = activity;
        this.client = client;
        this.onDataRefresh = onDataRefresh;
        this.onListLoadedListener = onListLoadedListener;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * While a load runs, a call still overwrites from and to but starts no new load, so the
     * running selection may read either range.
     */
    public void refresh(Date from, Date to){
        this.from = from;
        this.to = to;
        if(!isLoading){
            isLoading = true;
            if(onListLoadedListener != null) {
                onListLoadedListener.onListLoading();
            }
            Utils.ThreadUtils.createAndStart(getClass(), "refreshListe", new Runnable() {
                @Override
                public void run() {
                    boolean degrade = selectModels(new IModel<T>() {
                        @Override
                        public void onModel(final List<T> models) {
                            // The list is replaced on the UI thread right before
                            // notifyDataSetChanged, so the list view sees the new count.
                            isLoading = false;
                            // The list swap and notifyDataSetChanged stay together on the UI
                            // thread, so the list view never sees a count that does not match the
                            // items.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HistoClientDatedAdapter.this.models = models;

                                    if(onListLoadedListener != null) {
                                        onListLoadedListener.onListLoaded();
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });

                    // Runs on the background thread after selectModels returns, so it can come
                    // before or after onListLoaded, which is posted to the UI thread.
                    if(degrade && onListLoadedListener != null){
                        onListLoadedListener.onModeDegrade(getMessageDegrade());
                    }
                }
            });
        }
    }

    /**
     * Sélection... des modèles qui seront affichés.
     *
     * @param iModel - le résultat de la fonction doit toujours être passé par ce modèle. Même si cela impose d'en appeler une deuxième si besoin.
     *
     * @return TRUE si la sélection se fait en mode dégradé. FALSE sinon.
     **/
    protected abstract boolean selectModels(IModel<T> iModel);
    public abstract String getHeaderType();
    public abstract String getTitle();
    /**
     * Defaults to null; the adapters that can run in degraded mode override it with their own
     * message.
     */
    protected String getMessageDegrade(){
        return null;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the model's key as the row id, so ids follow the models rather than their
        // positions.
        return models.get(position).getKeyValue();
    }

    /**
     * Builds a SQLite condition for this client's ticket-type purchases. It takes the date filter
     * on clients_achats.date from from to to, then adds id_client equal to the client key and
     * type_doc equal to the escaped tic name.
     */
    protected String getClientAchatWhereClause(Date from, Date to){
        DateFilter dateFilter = new DateFilter("clients_achats", "date", from, to, true);
        String whereClause = dateFilter.generateSqlitePart();
        whereClause += " AND " + "clients_achats" + "." + "id_client" + " = " + client.getKeyValue();

        whereClause += " AND " + "clients_achats" + "." + "type_doc" + " = " + DatabaseUtils.sqlEscapeString(LMDocument.DocTypes.tic.name());
        return whereClause;
    }

    @Override
    public String getAppiumId() {
        return getClass().getSimpleName();
    }

    @Override
    public String getActionName() {
        return getAppiumId();
    }

    /**
     * Shown only when not blocked; subclasses declare their own static isDisplayed, so which rule
     * applies depends on the class named in the call.
     */
    public static boolean isDisplayed(boolean bloque){
        return !bloque;
    }

    public interface OnListLoadedListener{
        void onModeDegrade(String message);
        void onListLoading();
        void onListLoaded();
    }
}
