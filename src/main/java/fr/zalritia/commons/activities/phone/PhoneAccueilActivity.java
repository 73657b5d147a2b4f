/*
 * Builds and runs a three-tab phone sales home screen (clients, catalogue, cart) for a host
 * RCFragmentActivity, using a drawer layout, an optional bar menu and a pager that cannot be
 * swiped. Its pages are the three fragments handed to initFragment. Every tab change, whether from
 * the menu, the pager or startup, goes through initForPosition: it hides the other fragments,
 * records the static CURRENT_INDEX, syncs the pager and the menu, then calls
 * refreshActivityContent. That method calls the host's OnRefreshActivityContent callback for the
 * tab and sends the seller back to the cart when they lack rights for it. Scanned codes are routed
 * by the current tab, and onResume and onPause register and release the scanner and a
 * message-service handler that toasts each article added.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.phone.adapter.UnswipableViewPager;
import fr.zalritia.commons.activities.phone.fragment.PhoneAccueilFragment;
import fr.zalritia.commons.activities.popup.PopupMaxModelDone;
import fr.zalritia.commons.graphics.componants.BarMenuSelector;
import fr.zalritia.commons.popup.communication.ToastArticle;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.RFIDButton;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.EpcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneAccueilActivity implements PhoneAccueilHandlerListener {

    /**
     * Static, so every instance shares this one flag; setRefreshTrue is its only writer here.
     */
    public static boolean forceRefresh = false;
    /**
     * Static tab index read through getCurrentIndex, including by the scanner callback; -1 means
     * no tab has been initialised yet.
     */
    private static int CURRENT_INDEX;
    public static final int INDEX_CLIENTS = 0, INDEX_CATALOGUE = 1, INDEX_PANIER = 2;
    /**
     * Page count the pager adapter reports and its offscreen limit; it must be set before
     * initViewPager runs, and both branches of getContentLayout set it to 3.
     */
    private static int BAR_MENU_ITEM_COUNT;
    public static final int REQUEST_CODE_INDEX = 254;
    public static final int BARCODE_SCANNED = 299;
    public static final int REQUEST_RECEIPT = 4589;
    public static final int REQUEST_WAITING_TICKET = 4587;
    public static final String INDEX_TO_START = "index_to_start";

    private DrawerLayout mainLayout;
    private List<PhoneBarMenuItem> barMenuItems;
    private BarMenuSelector barMenu;
    public UnswipableViewPager viewPager;
    private PhoneAccueilFragment fragmentAnnuaire, fragmentCatalogue, fragmentPanier;
    protected ScrollView scrollinOptions;
    protected LinearLayout layoutOptions;

    private ScannerUtils scanner;

    protected OnRefreshActivityContent onRefreshActivityContent;
    private MSHandler phoneAccueilHandler;
    private RFIDButton btnRFID;

    private RCFragmentActivity activity;

    public PhoneAccueilActivity(RCFragmentActivity activity, OnRefreshActivityContent onRefreshActivityContent){
        this.activity = activity;
        this.onRefreshActivityContent = onRefreshActivityContent;
    }

    @Override
    public void articleAdded(LMBArticle article) {
        ToastArticle.makeText(activity, article.getLibelle(), 1500);
    }

    /**
     * Menu taps on the clients or catalogue tab need the matching admin right of the current
     * seller; without it a toast is shown and the menu selection is pushed back to the cart.
     */
    private final BarMenuSelector.OnSelectedItemListener onBarMenuIndexSelectedListener = new BarMenuSelector.OnSelectedItemListener() {
        @Override
        public void onItemSelected(BarMenuSelector.BarMenuItem item) {
            int index = ((PhoneBarMenuItem) item).getIndex();
            if(
                    (index == INDEX_CLIENTS && !VendeurHolder.getInstance().getCurrent().canAdminAnnuaireClients())
                            || (index == INDEX_CATALOGUE && !VendeurHolder.getInstance().getCurrent().canAdminCatalogue())
            ){
                Toast.makeText(activity, activity.getResources().getString(R.string.autorisation_requise), Toast.LENGTH_SHORT).show();
                barMenu.setSelectedIndex(INDEX_PANIER);
            }else{
                initForPosition(index);
            }
        }
    };

    /**
     * Only page selection matters; because swiping is disabled, pages change only through
     * setCurrentItem calls.
     */
    private final ViewPager.OnPageChangeListener onVentePageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            initForPosition(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }
    };

    public View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        return getContentLayout(inflater, container, true);
    }
    public View getContentLayout(LayoutInflater inflater, ViewGroup container, boolean withBarMenu) {
        // Resetting to -1 makes the startup initForPosition(INDEX_PANIER) differ from the stored
        // index, so that first call is not skipped as a no-op.
        CURRENT_INDEX = -1;
        mainLayout = (DrawerLayout) inflater.inflate( R.layout.phone_accueil_activity, container, false);
        if (withBarMenu)
            initBarMenuSelector();
        else {
            // Without a bar menu the page count is still fixed at three and the menu container is
            // hidden, so barMenu stays null and every later barMenu use is skipped.
            BAR_MENU_ITEM_COUNT = 3;
            mainLayout.findViewById(R.id.menu_container).setVisibility(View.GONE);
        }
        scrollinOptions = mainLayout.findViewById(R.id.scrolling_options);
        layoutOptions = mainLayout.findViewById(R.id.layout_options);
        // initViewPager already triggers a full refresh through initForPosition, so the host
        // callbacks run before this method returns.
        initViewPager();
        return mainLayout;
    }

    /**
     * Rebuilds the options drawer content from scratch; options whose mustBeDisplayed is false get
     * no view.
     */
    public void initOptions(List<OptionLine> options) {
        layoutOptions.removeAllViews();
        for (OptionLine o : options) {
            if (o.mustBeDisplayed())
                layoutOptions.addView(o.getView(activity, layoutOptions, true, o.getDescriptionName()));
        }
    }

    /**
     * Toggles the end-side drawer: open closes it, closed opens it.
     */
    public void displayOptions() {
        if (mainLayout.isDrawerOpen(Gravity.END))
            mainLayout.closeDrawer(GravityCompat.END);
        else
            mainLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Returns true only when it closed an open drawer, and false when nothing changed.
     */
    public boolean hideOptions() {
        if (mainLayout.isDrawerOpen(Gravity.END)) {
            mainLayout.closeDrawer(GravityCompat.END);
            return true;
        }
        return false;
    }

    /**
     * With a null layout btnRFID stays null, and refreshActivityContent then skips all RFID button
     * handling.
     */
    public void initRFID(Activity activity, View layoutRFID, Panier.RCResultAddArticleListener rcResultAddArticleListener) {
        if (layoutRFID != null) {
            btnRFID = RFIDButton.createForPanier(activity, layoutRFID, rcResultAddArticleListener);
        }
    }

    /**
     * Must run before onResume and onPause, which start and destroy this scanner.
     */
    public void initInnerScanner(final Class fromPhoneVenteClass) {
        scanner = new ScannerUtils(code -> {
            // The tab is read when the code arrives: on the catalogue a search activity of the
            // given class opens with the code as initial article search, on the cart the code goes
            // to the cart search, and on the clients tab it is ignored.
            switch (PhoneAccueilActivity.getCurrentIndex()) {
                case INDEX_CATALOGUE:
                    final Intent search = new Intent(activity, fromPhoneVenteClass);
                    search.putExtra(PhoneResearchActivity.getSelectedSearchTerms(), code);
                    search.putExtra(PhoneResearchActivity.getSelectedSearchMode(), PhoneResearchActivity.RechercheInitiale.INIT_ARTICLE.toString());
                    activity.startActivity(search);
                    break;
                case INDEX_PANIER:
                    onBarcodeScanned(code);
                    break;
            }
        });
    }

    public void onPause() {
        scanner.destroy();
        RoverCashMessageService.getInstance().unregister(phoneAccueilHandler);
    }

    /**
     * The fragments given here are what the pager adapter returns for each index; fragment checks
     * elsewhere skip any that are null.
     */
    public void initFragment(PhoneAccueilFragment fragmentPanier, PhoneAccueilFragment fragmentAnnuaire, PhoneAccueilFragment fragmentCatalogue) {
        this.fragmentPanier = fragmentPanier;
        this.fragmentAnnuaire = fragmentAnnuaire;
        this.fragmentCatalogue = fragmentCatalogue;
    }

    public void showPitGetSolde(View layoutSoldingPit) {
        layoutSoldingPit.setVisibility(View.GONE);
    }

    /**
     * Menu entry pairing a display label (via toString), a tab index and an action name.
     */
    private class PhoneBarMenuItem implements BarMenuSelector.BarMenuItem{
        private final String lib;
        private final int index;
        private final String name;
        private PhoneBarMenuItem(String lib, int index, String name){
            this.lib = lib;
            this.index = index;
            this.name = name;
        }
        @Override
        public String toString() {
            return lib;
        }
        private int getIndex(){
            return this.index;
        }

        @Override
        public String getAppiumId() {
            // The id is the prefix plus the index, for example "PhoneBarMenuItem_2" for the cart
            // entry.
            return "PhoneBarMenuItem_"+index;
        }
        @Override
        public String getActionName() {
            return name;
        }
    }

    private void initBarMenuSelector() {
        barMenuItems = new ArrayList<>();
        // Each index is the list size before the add, giving 0, 1 and 2, so the add order must
        // match INDEX_CLIENTS, INDEX_CATALOGUE and INDEX_PANIER.
        barMenuItems.add(new PhoneBarMenuItem(CommonsCore.getResourceString(activity, R.string.clients), barMenuItems.size(), "CLIENTS"));
        barMenuItems.add(new PhoneBarMenuItem(CommonsCore.getResourceString(activity, R.string.catalog), barMenuItems.size(), "CATALOGUE"));
        barMenuItems.add(new PhoneBarMenuItem(CommonsCore.getResourceString(activity, R.string.p_header_vente_vente), barMenuItems.size(), "PANIER"));
        BAR_MENU_ITEM_COUNT = barMenuItems.size();
        barMenu = new BarMenuSelector(activity, mainLayout.findViewById(R.id.menu_container), barMenuItems, RCCommons.getBarMenuTheme());
        barMenu.init();
        barMenu.setOnSelectedItemListener(onBarMenuIndexSelectedListener);
    }

    private void initViewPager(){
        VenteFragmentSliderPagerAdapter adapter = new VenteFragmentSliderPagerAdapter(activity.getSupportFragmentManager());
        viewPager = (UnswipableViewPager) mainLayout.findViewById(R.id.phone_accueil_pager);
        viewPager.setAdapter(adapter);
        // Swipe is turned off so tabs change only through the menu or code, which keeps the rights
        // checks in the menu listener and refresh in force.
        viewPager.setEnabledSwipe(false);
        viewPager.addOnPageChangeListener(onVentePageChangeListener);
        // With a limit equal to the page count, all three fragments stay attached while another
        // tab is shown.
        viewPager.setOffscreenPageLimit(BAR_MENU_ITEM_COUNT);
        // The screen always opens on the cart tab.
        initForPosition(INDEX_PANIER);
    }

    public void setRefreshTrue() {
        forceRefresh = true;
    }

    private class VenteFragmentSliderPagerAdapter extends FragmentStatePagerAdapter{

        private VenteFragmentSliderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map to fragments by the INDEX constants; any other position yields null,
            // which getCount of 3 keeps the pager from asking for.
            switch (position){
                case INDEX_PANIER:
                    return fragmentPanier;
                case INDEX_CATALOGUE:
                    return fragmentCatalogue;
                case INDEX_CLIENTS:
                    return fragmentAnnuaire;
            }
            return null;
        }

        @Override
        public int getCount() {
            return BAR_MENU_ITEM_COUNT;
        }
    }

    public static int getCurrentIndex(){
        return CURRENT_INDEX;
    }

    /**
     * The keyboard is hidden on every call, even when the position is unchanged.
     */
    private void initForPosition(int position) {
        KeyboardUtils.hideKeyboard(activity);
        // Re-selecting the current tab does nothing more, which avoids repeated refreshes when the
        // menu and pager both report the same change.
        if(position != CURRENT_INDEX){
            if(position != INDEX_CATALOGUE){
                if(fragmentCatalogue != null){
                    fragmentCatalogue.onHide();
                }
            }
            if(position != INDEX_CLIENTS){
                if(fragmentAnnuaire != null)
                    fragmentAnnuaire.onHide();
            }
            if(position != INDEX_PANIER){
                if(fragmentPanier != null)
                    fragmentPanier.onHide();
            }
            // The index is stored before the pager and menu are moved, so callbacks they fire see
            // the new tab as current and return early.
            CURRENT_INDEX = position;

            viewPager.setCurrentItem(position);
            if(barMenu != null)
                barMenu.setSelectedIndex(position);

            refreshActivityContent();
        }
    }

    /**
     * Runs on startup, on every tab change and on each onResume.
     */
    public void refreshActivityContent() {
        // The base callback always runs first, before any tab-specific callback.
        onRefreshActivityContent.onBaseRefreshActivityContent();

        // The RFID button is refreshed and started, then hidden when the cash terminal is not
        // open.
        if (btnRFID != null) {
            btnRFID.updateView();
            btnRFID.start();
            if (!TerminalCaisseHolder.getInstance().isTerminalOpen())
                btnRFID.setVisibility(View.GONE);
        }
        // The branch follows the pager's own current item, not CURRENT_INDEX.
        switch (viewPager.getCurrentItem()) {
            case INDEX_CLIENTS:
                if(!VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()){
                    viewPager.setCurrentItem(INDEX_PANIER);
                    // After moving to the cart the method recurses once; the cart case has no
                    // rights check, so the recursion stops there.
                    refreshActivityContent();
                    return;
                }else{
                    onRefreshActivityContent.onRefreshForClient();
                }
                break;
            case INDEX_CATALOGUE:
                if(!VendeurHolder.getCurrentVendeur().canAdminCatalogue()){
                    viewPager.setCurrentItem(INDEX_PANIER);
                    refreshActivityContent();
                    return;
                }else{
                    onRefreshActivityContent.onRefreshForCatalogue();
                }
                break;
            case INDEX_PANIER:
                onRefreshActivityContent.onRefreshForPanier();
                break;
        }
        // The button is updated and started again after the tab callbacks have run.
        if (btnRFID != null) {
            btnRFID.updateView();
            btnRFID.start();
        }
        // Header visibility follows SHOW_HEADER_MODE on each refresh. It stays GONE when the
        // screen was built without a bar menu.
        int visibility = barMenu != null && MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.SHOW_HEADER_MODE) ? View.VISIBLE : View.GONE;
        mainLayout.findViewById(R.id.menu_container).setVisibility(visibility);
        onVendeurChange();
    }

    /**
     * Every non-null fragment is told of a seller change on every refresh, whichever tab is shown.
     */
    private void onVendeurChange(){
        if(fragmentAnnuaire != null)
            fragmentAnnuaire.onVendeurChange();
        if(fragmentCatalogue != null)
            fragmentCatalogue.onVendeurChange();
        if(fragmentPanier != null)
            fragmentPanier.onVendeurChange();
    }

    public void onBarcodeScanned(String barcode) {
        scan(barcode, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.EPC_SEARCH_MODE));
    }
    private void scan(String barcode, boolean epcModeOn) {
        // When EPC mode is on the code is converted to an EAN; if conversion throws, the exception
        // is logged and the raw scanned code is searched unchanged.
        String code = barcode;
        if(epcModeOn){
            try {
                code = EpcUtils.getEAN(code);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // Every scanned code ends up as a cart article search tagged as scanned input, which needs
        // fragmentPanier to be set.
        fragmentPanier.executeArticleSearch(code, LMDocument.SourceAddArticle.ModeSaisie.scanned);
    }

    public static void launchCreateClient(Activity activity){
        launchCreateClient(activity, null);
    }

    public static void launchCreateClient(Activity activity, String prefill){
        // Creation opens when isGL is true or the license allows another client; otherwise the
        // limit popup for the client model is shown.
        if(ApplicationTemplate.isGL() || RoverCashLicense.getInstance().userIsAllowedToCreate(new LMBClient())) {
            PCreateClientActivity.startFor(activity, true, prefill);
        }else{
            //produit la popup qui convient
            LMBClient client = new LMBClient();
            PopupMaxModelDone pop = new PopupMaxModelDone(activity, client);
            pop.show();
        }
    }

    /**
     * Each request-code check below is a separate if, so more than one branch could run for one
     * result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_INDEX) {
            // For this request the result code carries the tab index whose data must be reloaded.
            switch (resultCode) {
                case INDEX_CLIENTS:
                    fragmentAnnuaire.refreshDatas();
                    break;
                case INDEX_CATALOGUE:
                    fragmentCatalogue.refreshDatas();
                    break;
                case INDEX_PANIER:
                    // The cart result also brings the pager back to the cart before reloading it.
                    viewPager.setCurrentItem(INDEX_PANIER);
                    fragmentPanier.refreshDatas();
                    break;
            }
        }
        // A waiting-ticket result with RESULT_OK only refreshes the cart content through the host
        // callback.
        if (requestCode == REQUEST_WAITING_TICKET && resultCode == Activity.RESULT_OK) {
            onRefreshActivityContent.onRefreshForPanier();

        }
        if (requestCode == 13487 && resultCode == Activity.RESULT_OK) {
            fragmentCatalogue.refreshDatas();
        }
        // A RESULT_OK for this code must carry a serializable map under client_params, which is
        // handed to the directory fragment to reload it.
        if (requestCode == 687 && resultCode == Activity.RESULT_OK) {
            HashMap params = (HashMap) data.getSerializableExtra("client_params");
            fragmentAnnuaire.refreshWith(params);
        }
    }

    /**
     * Host callbacks called by refreshActivityContent; only the one for the tab shown is called,
     * after the base callback.
     */
    public interface OnRefreshActivityContent{
        /**
         * Default no-op, so hosts only implement it when they need work on every refresh.
         */
        default public void onBaseRefreshActivityContent(){}
        public void onRefreshForCatalogue();
        public void onRefreshForClient();
        public void onRefreshForPanier();
    }

    /**
     * Static so it holds only the listener and no outer instance; it subscribes under this class
     * with the DATA mask.
     */
    private static class PhoneAccueilActivityHandler extends MSHandler{

        private PhoneAccueilHandlerListener handlerListener;

        PhoneAccueilActivityHandler(PhoneAccueilHandlerListener handlerListener){
            super(PhoneAccueilActivity.class, MSMasks.DATA);
            this.handlerListener = handlerListener;
        }

        @Override
        public void handle(Message msg) {
            // Only DATA messages whose object is an LMBArticle are forwarded; all other messages
            // are ignored.
            if(msg.what == MSMasks.DATA){
                if(msg.obj instanceof LMBArticle){
                    handlerListener.articleAdded((LMBArticle)msg.obj);
                }
            }
        }
    }

    public void onResume() {
        // The handler is created once and reused, so onPause unregisters the same instance that
        // was registered here.
        if (phoneAccueilHandler == null)
            phoneAccueilHandler = new PhoneAccueilActivityHandler(this);
        RoverCashMessageService.getInstance().register(phoneAccueilHandler);

        refreshActivityContent();

        // Needs initInnerScanner to have been called first, or scanner is still null.
        scanner.start(activity);


    }
}
