/*
 * Base for the discount-entry screens shown in the home basket area. Subclasses pick the
 * AddRemiseLayout: Lignes applies to a list of line ids, Unitaires to a single document line and
 * Globale to the whole document. initView builds the layout through getRemiseLayout and keeps it
 * so refresh code 777 can redraw it. Applying a discount reports code 213 to the owning callback.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.composantView.AddRemiseLayout;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.util.List;

public abstract class AccueilAddRemiseFragment extends LMBRefreshFragments implements AddRemiseLayout.RemiseLayoutListener {

    /**
     * Can be null when the short base constructor is used. Unitaires and Globale then fall back to
     * the current vendeur when the layout is built, while Lignes passes the value unchanged.
     */
    protected LMBVendeur superviseur;
    private AddRemiseLayout remiseLayout;

    AccueilAddRemiseFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    public AccueilAddRemiseFragment(Activity activity, ViewGroup container, LMBVendeur superviseur, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
        this.superviseur = superviseur;
    }

    /**
     * Only code 777 is handled, by refreshing the layout kept from initView. Every other code is
     * ignored.
     */
    @Override
    public void refresh(LMBRefreshData refreshData) {
        if(refreshData.code == 777){
            remiseLayout.refresh();
        }
    }

    @Override
    public View initView() {
        remiseLayout = getRemiseLayout();
        return remiseLayout.generateView(container);
    }

    protected abstract AddRemiseLayout getRemiseLayout();

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_ADD_REMISE_FRAGMENT_ID;
    }

    @Override
    public void onRemiseApplied() {
        // In AccueilActivity's callback, 213 shows the basket fragment and updates the page title.
        onDataRefresh.onDataRefresh(new LMBRefreshData(213));
    }

    @Override
    public void onSupperviseurlogged() {
        // After a supervisor logs in, this fragment is shown again.
        show();
    }

    public static class Lignes extends AccueilAddRemiseFragment{

        List<Long> lineIds;

        Lignes(Activity activity, ViewGroup container, List<Long> lineIds, OnDataRefresh onDataRefresh) {
            // Looks up the current vendeur when the fragment is built and passes it as the
            // supervisor.
            this(activity, container, lineIds, VendeurHolder.getCurrentVendeur(), onDataRefresh);
        }

        Lignes(Activity activity, ViewGroup container, List<Long> lineIds, LMBVendeur superviseurGiven, OnDataRefresh onDataRefresh) {
            super(activity, container, superviseurGiven, onDataRefresh);
            this.lineIds = lineIds;
        }

        @Override
        protected AddRemiseLayout getRemiseLayout() {
            return new AddRemiseLayout.AddRemiseOnLines(activity, lineIds, superviseur, this);
        }
    }

    public static class Unitaires extends AccueilAddRemiseFragment{

        private LMBDocLineStandard docLine;

        Unitaires(Activity activity, ViewGroup container, LMBDocLineStandard docLine, OnDataRefresh onDataRefresh) {
            // Resolves the current vendeur at construction. The long constructor may still be
            // given null, which getRemiseLayout covers with its fallback.
            this(activity, container, docLine, VendeurHolder.getCurrentVendeur(), onDataRefresh);
        }

        Unitaires(Activity activity, ViewGroup container, LMBDocLineStandard docLine, LMBVendeur superviseurGiven, OnDataRefresh onDataRefresh) {
            super(activity, container, superviseurGiven, onDataRefresh);
            this.docLine = docLine;
        }

        @Override
        protected AddRemiseLayout getRemiseLayout() {
            return new AddRemiseLayout.AddRemiseLineLayout(activity, superviseur != null ? superviseur : VendeurHolder.getCurrentVendeur(), this, docLine);
        }
    }

    public static class Globale extends AccueilAddRemiseFragment{

        Globale(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
            // Leaves superviseur null, so getRemiseLayout uses whoever is the current vendeur when
            // the view is built.
            super(activity, container, onDataRefresh);
        }

        public Globale(Activity activity, ViewGroup container, LMBVendeur superviseurGiven, OnDataRefresh onDataRefresh) {
            super(activity, container, superviseurGiven, onDataRefresh);
        }

        @Override
        protected AddRemiseLayout getRemiseLayout() {
            return new AddRemiseLayout.AddRemiseGlobaleLayout(activity, superviseur != null ? superviseur : VendeurHolder.getCurrentVendeur(), this);
        }
    }
}
