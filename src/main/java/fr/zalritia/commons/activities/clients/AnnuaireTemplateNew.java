package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

/**
 * The phone client directory's search: a text or criteria search whose results fill the list,
 * with the no-result view and the AnnuaireListener told how it went. Each kind of directory
 * (local database, outside directory) searches its own way.
 */
public abstract class AnnuaireTemplateNew {

    public interface AnnuaireListener {
        void onError();

        void onNothingFound();

        void onResults();

        void goToPanier();

        /** A search in the external directory has started (nothing to show by default). */
        default void onRechercheExterneEnCours() {
        }
    }

    protected final Activity activity;
    protected final ListView listView;
    protected final View noResult;
    protected final AnnuaireListener annuaireListener;

    public AnnuaireTemplateNew(Activity activity, ListView listView, View noResult, AnnuaireListener annuaireListener) {
        this.activity = activity;
        this.listView = listView;
        this.noResult = noResult;
        this.annuaireListener = annuaireListener;
    }

    public abstract void search(String term);

    public abstract void search(HashMap<String, String> criteres);
}
