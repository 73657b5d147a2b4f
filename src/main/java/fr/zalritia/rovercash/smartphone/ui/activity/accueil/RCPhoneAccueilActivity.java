/*
 * Phone home screen built around a PhoneAccueilActivity helper, whose pager holds the basket,
 * directory and catalogue fragments created here. The helper calls back through
 * onRefreshActivityContent when a page needs refreshing. Those callbacks set the title and the
 * right header button for that page. Fragments switch pages through the static goToPage. The
 * helper is created in getContentLayout, so onResume, onPause, amRefresh and onActivityResult
 * depend on that having run.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.phone.PhoneAccueilActivity;
import fr.zalritia.commons.ui.RefreshContent;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.query.UnlikeValuable;
import fr.zalritia.rovercash.FlavorManager;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneResearchActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneWaitingTickets;

public class RCPhoneAccueilActivity extends RCPhoneActivity implements RefreshContent {

    private PhoneAccueilActivity phoneAccueilActivity;

    private RCPFragmentPanier fragmentPanier;

    @Override
    protected void onResume() {
        super.onResume();
        // The subtitle shows the current seller's pseudo and is rewritten on each resume.
        // getContentLayout makes a tap on it disconnect.
        setActivitySubTitle(VendeurHolder.getCurrentVendeur().getPseudo());
        phoneAccueilActivity.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        phoneAccueilActivity.onPause();
    }

    @Override
    protected void amRefresh() {
        Log_Dev.am.i(RCPhoneAccueilActivity.class, "amRefresh", "Refresh du panier");
        fragmentPanier.refreshDatas();
    }

    @Override
    protected String getActivityTitle() {
        // Left empty because each page's refresh callback sets the real title.
        return "";
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        hideFooter();
        setSubTitleClick(view -> deconnection());

        phoneAccueilActivity = new PhoneAccueilActivity(this, onRefreshActivityContent);

        fragmentPanier = new RCPFragmentPanier();
        RCPFragmentAnnuaire fragmentAnnuaire = new RCPFragmentAnnuaire();
        RCPFragmentCatalogue fragmentCatalogue = new RCPFragmentCatalogue();

        // The helper's layout is built before the scanner, fragments, solde button and RFID are
        // initialised on it.
        View v = phoneAccueilActivity.getContentLayout(inflater, container);

        phoneAccueilActivity.initInnerScanner(RCPhoneResearchActivity.class);

        // Fragment order here is the helper's page order; the basket fragment is kept in a field
        // for later refreshes.
        phoneAccueilActivity.initFragment(fragmentPanier, fragmentAnnuaire, fragmentCatalogue);
        phoneAccueilActivity.showPitGetSolde(findViewById(R.id.button_pit_solde));
        // Each article added over RFID refreshes the basket once onDone reports its database id.
        phoneAccueilActivity.initRFID(getActivity(), findViewById(R.id.btnRfid), new Panier.RCResultAddArticleListener() {
            @Override
            public void onDone(long dbId) {
                fragmentPanier.refreshDatas();
            }
        });

        return v;
    }

    /**
     * Only acts when the given activity is this class, and does nothing otherwise. It marks a
     * refresh as needed, then moves the pager to position.
     */
    public static void goToPage(Activity activity, int position){
        if(activity instanceof RCPhoneAccueilActivity){
            ((RCPhoneAccueilActivity) activity).getPhoneAccueilActivity().setRefreshTrue();
            ((RCPhoneAccueilActivity) activity).getPhoneAccueilActivity().viewPager.setCurrentItem(position);
        }
    }

    private PhoneAccueilActivity getPhoneAccueilActivity() {
        return phoneAccueilActivity;
    }

    private void refreshRightHeaderForTickets(){
        // Counts sales with status enattente, excluding the current document's id. For example, if
        // the only waiting sale is the current one, the count is 0, so the icon is turned off and
        // has no listener.
        long originalID = DocHolder.getInstance().getCurrentId();

        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("ventes",
                "vente_statut",
                new UniqueValuable(LMBVente.VenteStatus.enattente.toString())));
        searchEngine.addFilter(new ColumnFilter("ventes",
                "id_vente",
                new UnlikeValuable(originalID))); //on ne veut pas prendre le vente en cours si elle est en attente

        if(QueryExecutor.getCountOf("ventes", searchEngine.generateWhereClause()) == 0) {
            setHeaderRightTheme(LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME.WAITING_TICKET, false);
            setHeaderRightImgListener(null);
        } else {
            setHeaderRightTheme(LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME.WAITING_TICKET, true);
            setHeaderRightImgListener(new PerformedClickListener.TodoPerformedClick() {
                @Override
                public void performClick(View v) {
                    Intent intent = new Intent(RCPhoneAccueilActivity.this, RCPhoneWaitingTickets.class);
                    // Opens the waiting tickets list with request code 4587. The result comes back
                    // through onActivityResult, which forwards it to the helper.
                    startActivityForResult(intent, 4587);
                }
            });
        }
    }

    private final PhoneAccueilActivity.OnRefreshActivityContent onRefreshActivityContent = new PhoneAccueilActivity.OnRefreshActivityContent() {

        @Override
        public void onBaseRefreshActivityContent(){

        }

        @Override
        public void onRefreshForPanier() {
            // For the basket page this sets the title, rechecks the waiting tickets icon, and
            // reloads basket data if the fragment exists.
            setActivityTitle(getResources().getString(R.string.panier_en_cours));

            refreshRightHeaderForTickets();

            if(fragmentPanier != null){
                fragmentPanier.refreshDatas();
            }
        }

        @Override
        public void onRefreshForCatalogue() {
            setActivityTitle(getResources().getString(R.string.catalog));

            // The plus button appears only when the user may create articles and the flavor allows
            // creation from the catalogue.
            if(ActionAccess.getInstance().createArticle() && FlavorManager.isCatalogueAllowArticleCreation()){
                setHeaderRightThemePlus(true);
                setHeaderRightImgListener(new PerformedClickListener(Log_User.Element.CATALOGUE_CLICK_NEW_ARTICLE) {
                    @Override
                    public void performClick(View v) {
                        launchCreateArticle();
                    }
                });
            }else{
                setHeaderRightThemePlus(false);
            }
        }

        @Override
        public void onRefreshForClient() {
            setActivityTitle(getResources().getString(R.string.annuaire));
            // The directory page uses no right header image.
            hideHeaderImgRight();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        phoneAccueilActivity.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh() {
        // Entry point for RefreshContent callers such as RCPFragmentPanier.refreshActivityContent.
        refreshActivityContent();
    }

    private void refreshActivityContent(){
        phoneAccueilActivity.refreshActivityContent();
    }

    @Override
    protected boolean executeOnBackPressed() {
        return true;
    }

    @Override
    public boolean managePendingEvents() {
        return true;
    }
}
