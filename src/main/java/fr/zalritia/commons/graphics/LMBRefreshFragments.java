/*
 * Base for screen sections that build their own view once and swap it into a shared container.
 * show builds the view lazily through the subclass's initView and keeps it in mainLayout. It then
 * either hands this section to a RefreshFragmentManager container or puts the view into the plain
 * container, fading when another view is already there. The refresh overloads push LMBRefreshData
 * to the subclass's single-argument refresh, and the show overloads that take data display first
 * and refresh after. Subclasses supply getIdFragment, typically from the constants below.
 */
package fr.zalritia.commons.graphics;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.graphics.animation.AnimationUtils;

public abstract class LMBRefreshFragments {
    protected Activity activity;
    private View mainLayout;
    protected ViewGroup container;

    protected OnDataRefresh onDataRefresh;
    /**
     * Display order given by the four-argument constructor; it stays 0 when the three-argument
     * constructor is used.
     */
    private int ordre;

    /**
     * Each id is defined from an earlier one, starting at 1, so editing one line moves every id
     * derived from it: STATISTIQUE_FRAGMENT_ID works out to 9 and HISTORIQUE_FRAGMENT_ID to 24.
     */
    protected static final Integer ABOUT_FRAGMENT_ID = 1;
    protected static final Integer CLIENT_INFO_FRAGMENT_ID = ABOUT_FRAGMENT_ID + 1;
    protected static final Integer CLIENT_RECHERCHE_FRAGMENT_ID = CLIENT_INFO_FRAGMENT_ID + 1;
    protected static final Integer CLIENT_DETAIL_FRAGMENT_ID = CLIENT_RECHERCHE_FRAGMENT_ID + 1;
    protected static final Integer CLIENT_HISTO_FRAGMENT_ID = CLIENT_DETAIL_FRAGMENT_ID + 1;
    protected static final Integer VENDEUR_HISTO_FRAGMENT_ID = CLIENT_HISTO_FRAGMENT_ID + 1;
    protected static final Integer PANIER_FRAGMENT_ID = VENDEUR_HISTO_FRAGMENT_ID + 1;
    protected static final Integer SELECT_CLIENT_FRAGMENT_ID = PANIER_FRAGMENT_ID + 1;
    protected static final Integer STATISTIQUE_FRAGMENT_ID = SELECT_CLIENT_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_ANIMATION_MARKETING_FRAGMENT_ID = STATISTIQUE_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_CATALOGUE_FRAGMENT_ID = ACCUEIL_ANIMATION_MARKETING_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_COMMANDE_FRAGMENT_ID = ACCUEIL_CATALOGUE_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_SCAN_TICKET_AM_FRAGMENT_ID = ACCUEIL_COMMANDE_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_ADD_REMISE_FRAGMENT_ID = ACCUEIL_SCAN_TICKET_AM_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_WAITING_TICKET_FRAGMENT_ID =ACCUEIL_ADD_REMISE_FRAGMENT_ID + 1;
    protected static final Integer ACCUEIL_OPTIONS_FRAGMENT_ID = ACCUEIL_WAITING_TICKET_FRAGMENT_ID + 1;
    protected static final Integer ATTRIBUTION_VENTE_FRAGMENT_ID = ACCUEIL_OPTIONS_FRAGMENT_ID + 1;
    protected static final Integer AGENDA_CONTENU_FRAGMENT_ID = ATTRIBUTION_VENTE_FRAGMENT_ID +1;
    protected static final Integer AGENDA_CALENDAR_FRAGMENT_ID = AGENDA_CONTENU_FRAGMENT_ID +1;
    protected static final Integer CLIENT_AVOIRS_FRAGMENT_ID = AGENDA_CALENDAR_FRAGMENT_ID + 1;
    protected static final Integer CLIENT_MAILING_FRAGMENT_ID = CLIENT_AVOIRS_FRAGMENT_ID + 1;
    protected static final Integer CLIENT_RDV_FRAGMENT_ID = CLIENT_MAILING_FRAGMENT_ID + 1;
    protected static final Integer ENCAISSEMENT_REGLEMENT_FRAGMENT_ID = CLIENT_RDV_FRAGMENT_ID + 1;
    protected static final Integer HISTORIQUE_FRAGMENT_ID = ENCAISSEMENT_REGLEMENT_FRAGMENT_ID + 1;
    protected static final Integer CLIENT_FIDELITE_FRAGMENT_ID = HISTORIQUE_FRAGMENT_ID + 1;
    /**
     * Offset from CLIENT_FIDELITE_FRAGMENT_ID (25), giving 28; the next line is derived from 25
     * again, not from this one.
     */
    protected static final Integer CLIENT_PORTE_MONNAIE_FRAGMENT_ID = CLIENT_FIDELITE_FRAGMENT_ID + 3;
    protected static final Integer ENCAISSEMENT_CLIENT_FRAGMENT_ID = CLIENT_FIDELITE_FRAGMENT_ID + 1;
    /**
     * CLIENT_NOTES, ENCAISSEMENT_TICKET and ACCUEIL_PANIER all take the value of
     * ENCAISSEMENT_CLIENT_FRAGMENT_ID, which is 26.
     */
    protected static final Integer CLIENT_NOTES_FRAGMENT_ID = ENCAISSEMENT_CLIENT_FRAGMENT_ID;
    protected static final Integer ENCAISSEMENT_TICKET_FRAGMENT_ID = CLIENT_NOTES_FRAGMENT_ID;
    protected static final Integer ACCUEIL_PANIER_FRAGMENT_ID = ENCAISSEMENT_TICKET_FRAGMENT_ID;
    protected static final Integer CLIENT_CREATION_FRAGMENT_ID = ENCAISSEMENT_CLIENT_FRAGMENT_ID + 1;
    /**
     * Offsets from CLIENT_CREATION_FRAGMENT_ID (27) give 29 here and 30 for
     * SELECT_LINES_FRAGMENT_ID.
     */
    protected static final Integer DOCUMENTS_ASSOCIES_FRAGMENT_ID = CLIENT_CREATION_FRAGMENT_ID + 2;
    protected static final Integer SELECT_LINES_FRAGMENT_ID = CLIENT_CREATION_FRAGMENT_ID + 3;
    protected static final Integer CLIENT_AVANTAGES_FRAGMENT_ID = SELECT_LINES_FRAGMENT_ID + 1;
    protected static final Integer ATTRIBUTION_ZONE_FRAGMENT_ID = CLIENT_AVANTAGES_FRAGMENT_ID + 1;

    public static final int REFRESH_PERMISSIONS = 777;

    public abstract Integer getIdFragment();

    public LMBRefreshFragments(Activity activity, ViewGroup container, final OnDataRefresh onDataRefresh) {
        this.activity = activity;
        this.container = container;
        this.onDataRefresh = onDataRefresh;
    }

    public LMBRefreshFragments(Activity activity, ViewGroup container, int ordre, final OnDataRefresh onDataRefresh) {
        this.activity = activity;
        this.container = container;
        this.onDataRefresh = onDataRefresh;
        this.ordre = ordre;
    }

    public abstract View initView();
    /**
     * Hook for subclasses; the base does nothing. The varargs refresh, the int refresh and every
     * show overload that takes data end here, once per data item.
     */
    public void refresh(LMBRefreshData data) {}

    /**
     * A call with exactly one LMBRefreshData resolves to the single-argument overload, not this
     * one, so this runs for zero or several items. With none, it sends one LMBRefreshData built
     * with -1, so subclasses still get a call.
     */
    public final void refresh(LMBRefreshData... datas) {
        if (datas.length > 0) {
            for (LMBRefreshData d : datas) {
                refresh(d);
            }
        } else {
            refresh(new LMBRefreshData(-1));
        }
    }

    public void refresh(int typeData) {
        refresh(new LMBRefreshData(typeData));
    }

    public void show() {
        show(false);
    }

    /**
     * mainLayout is built once and reused across show and hide; forced rebuilds it through
     * initView and drops the previous view instance.
     */
    public void show(boolean forced) {
        if (mainLayout == null || forced) {
            mainLayout = initView();
        }
        if(container instanceof RefreshFragmentManager){
            ((RefreshFragmentManager)container).setcurrentFragment(this);
        }else{
            // An empty container takes the view at once; if its first child already has the same
            // hashCode as mainLayout, nothing changes.
            if (container.getChildCount() == 0) {
                container.removeAllViews();
                container.addView(mainLayout);
            } else if (container.getChildAt(0).hashCode() != mainLayout.hashCode()) {
                // The swap happens in out(), partway through the 250 ms fade, so the old view
                // stays until then; a refresh called right after show runs before the new view is
                // attached.
                AnimationUtils.fadeInAndOut(container, 250, new AnimationUtils.FadeInOutListener() {
                    @Override
                    public void in() {
                    }

                    @Override
                    public void out() {
                        container.removeAllViews();
                        container.addView(mainLayout);
                    }
                });
            }
        }


    }

    public void show(LMBRefreshData data) {
        show(data, false);
    }

    /**
     * show runs first so mainLayout exists before the subclass refresh is called.
     */
    public void show(LMBRefreshData data, boolean forced) {
        show(forced);
        refresh(data);
    }

    public void show(LMBRefreshData... datas) {
        show();
        refresh(datas);
    }

    /**
     * Only detaches the container's views; mainLayout is kept, so the next show reattaches it
     * without calling initView.
     */
    public void hide() {
        container.removeAllViews();
    }

    public LayoutInflater getLayoutInflater() {
        return activity.getLayoutInflater();
    }

    public Activity getActivity() {
        return activity;
    }

    public View getMainLayout() {
        return mainLayout;
    }

    public int getOrdre() {
        return ordre;
    }

    public void onDestroy() {
    }
}
