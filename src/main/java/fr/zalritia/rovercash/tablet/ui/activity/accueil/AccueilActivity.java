/*
 * Runs the tablet home screen, which pairs a catalogue fragment with a basket area where the
 * basket, sale-attribution and zone-attribution fragments take turns in one shared container. All
 * four fragments report back through one OnDataRefresh callback, and it uses the refresh code to
 * decide which fragments, the page title and the secondary screen to redraw. onResume starts the
 * scanner, the bulk-sync listener and the message-service handler, and onPause stops them again.
 * Service messages reach AccueilHandler and are passed on to a listener that updates the
 * fragments. Bulk-sync activity animates the logo text colour through a loop thread guarded by
 * bulkLock.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.ScreenListener;
import fr.zalritia.commons.activities.AttributionVenteFragment;
import fr.zalritia.commons.activities.AttributionZoneFragment;
import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.msr.MSRActivity;
import fr.zalritia.commons.activities.popup.AssociatedArticleProcess;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.RefreshFragmentManager;
import fr.zalritia.commons.graphics.animation.TextColorLoopThread;
import fr.zalritia.commons.graphics.view.ScanTicketView;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.RefreshContent;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkManager;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.rfid.RFID;
import fr.zalritia.core.sending.AutoSave24h;
import fr.zalritia.core.threads.LoopThread;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.ClientVignettesAdapter;

public class AccueilActivity extends LMBTabletActivity implements BarCodeListener, RefreshContent {

    //Fragment bar de catalogue
    private FrameLayout containerCatalogueFragment;
    /**
     * Created in initFragments and is the only fragment in containerCatalogueFragment.
     */
    private AccueilCatalogueFragment fragmentCatalogue;

    //Fragment panier
    private RefreshFragmentManager containerPanierFragment;
    /**
     * The three fragments below share containerPanierFragment. Comparing its getCurrentId with
     * fragmentPanier.getIdFragment tells which of them is showing.
     */
    private AccueilPanierFragment fragmentPanier;
    private AttributionVenteFragment fragmentAttribution;
    private AttributionZoneFragment fragmentZone;

    /**
     * Created on the first onResume and reused after that. It is registered with the message
     * service on each resume and unregistered on each pause.
     */
    private AccueilHandler accueilHandler ;


    /**
     * Public refresh codes that the onAccueilFragmentRefreshed switch matches alongside its
     * literal codes.
     */
    public static final int ON_COUPON_ADDED = 254;
    public static final int ENCAISSEMENT_LIBRE_ADDED = 234;
    public static final int WAITING_TICKET_DELETED = 321 ;

    /**
     * Single callback handed to every fragment in initFragments. Any code not matched below is
     * only logged as a warning.
     */
    private final OnDataRefresh onAccueilFragmentRefreshed = new OnDataRefresh() {
        @Override
        public void onDataRefresh(LMBRefreshData refreshData) {
            DocHolder.getInstance().getCurrentDoc();
            switch (refreshData.code){
                // Has no break, so code 249 refreshes the basket and then runs all of case 123,
                // which refreshes the basket a second time.
                case 249:
                    fragmentPanier.refresh();
                    //noinspection fallthrough
                case 123:
                    refreshSecondaryScreen();
                    refreshPageTitle();
                    fragmentPanier.show();
                    fragmentPanier.refresh();
                    // Sends code 51 to the catalogue, a code this switch does not handle itself.
                    fragmentCatalogue.refresh(new LMBRefreshData(51));
                    break;
                case 52:
                    fragmentCatalogue.refresh(new LMBRefreshData(52));
                    break;
                case 213:
                    showPanier(refreshData);
                    break;
                // Like 213, but it also refreshes the catalogue and the secondary screen before
                // showing the basket with the payload.
                case 215:
                    fragmentCatalogue.refresh();
                    refreshSecondaryScreen();
                    showPanier(refreshData);
                    break;
                case 413:
                    // The returned title is discarded. The call is made for the
                    // documentHeader.refresh that getPageTitle performs.
                    getPageTitle();
                    break;
                case 214:
                    fragmentPanier.show(new LMBRefreshData(412));
                    refreshPageTitle();
                    fragmentCatalogue.refresh();
                    break;
                case 741:
                    fragmentAttribution.show(new LMBRefreshData(412));
                    break;
                case 742:
                    fragmentZone.show(new LMBRefreshData(412));
                    break;
                case ENCAISSEMENT_LIBRE_ADDED:
                    // multiCodes sends 412 and 451 to the basket in a single refresh.
                    fragmentPanier.refresh(LMBRefreshData.multiCodes(412, 451));
                    refreshSecondaryScreen();
                    break;
                case ON_COUPON_ADDED :
                    fragmentPanier.show(new LMBRefreshData(254));
                    break;
                case WAITING_TICKET_DELETED :
                    fragmentPanier.show(new LMBRefreshData(412));
                    break;
                case 217:
                    fragmentPanier.refresh(refreshData);
                    break;
                case 446:
                    fragmentPanier.refresh(new LMBRefreshData(446));
                    break;
                case 447:
                    fragmentPanier.refresh(new LMBRefreshData(447));
                    break;
                default:
                    Log_Dev.general.w(getClass(), "onDataRefresh", "RefreshCode inconnu: " + refreshData.code);
            }
        }

        // Forwards refreshData.obj with code 412 so the basket receives the caller's payload.
        private void showPanier(LMBRefreshData refreshData) {
            fragmentPanier.show(new LMBRefreshData(412, refreshData.obj));
            refreshPageTitle();
        }
    };

    /**
     * Each call first refreshes the document header with onRefreshDevisHeader, then builds the
     * title from the current document's type. A sale gives titre_accueil, a space and its
     * displayable number. An order gives its upper-cased label, its reference without prefix and a
     * trailing " - ". Any other document uses its upper-cased toString and its nice id. With no
     * document, the title is titre_accueil alone.
     */
    @Override
    public String getPageTitle() {
        documentHeader.refresh(onRefreshDevisHeader);
        LMDocument currDoc = DocHolder.getInstance().getCurrentDoc();
        String currDocTitle ="";
        if(currDoc != null){
            if(currDoc instanceof LMBVente)
                currDocTitle = getResources().getString(R.string.titre_accueil)+" "+((LMBVente)currDoc).getDisplayableNumber();
            else if(currDoc instanceof LMBCommande) {
                currDocTitle = currDoc.getDisplayableLabel().toUpperCase()+" "+((LMBCommande) currDoc).getReferenceWithoutPrefix()+" - ";
            }else
                currDocTitle = currDoc.toString().toUpperCase()+" "+currDoc.getNiceIdWithoutPrefix()+" - ";
        }else{
            currDocTitle = getResources().getString(R.string.titre_accueil);
        }
        return currDocTitle;
    }

    /**
     * Handed to documentHeader.refresh. It updates the title and redraws the basket with code 412.
     */
    private final Runnable onRefreshDevisHeader = new Runnable() {
        @Override
        public void run() {
            refreshPageTitle();
            fragmentPanier.show(new LMBRefreshData(412));
        }
    };

    /**
     * Holds the logo animation while it runs and is null otherwise. It is assigned and cleared
     * only while bulkLock is held, inside bulkListener.
     */
    private LoopThread synchroAlertThread;

    /**
     * showVendeur and showPitGetSolde run before initContent. initContent creates the scanner and
     * the fragments that onResume, onPause and the callbacks later use.
     */
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        ConstraintLayout layoutAccueil = (ConstraintLayout) inflater.inflate(R.layout.activity_accueil, container, false);
        showVendeur();
        showPitGetSolde();
        initContent(layoutAccueil);
        return layoutAccueil;
    }

    @Override
    protected void onVendeurSwitched() {
        // Code 777 goes to both fragments so each can react to the change of vendeur.
        fragmentPanier.refresh(new LMBRefreshData(777));
        fragmentCatalogue.refresh(new LMBRefreshData(777));
    }

    /**
     * Lets the first onResume skip the redraw block, because initFragments has just shown both
     * fragments. It is cleared at the end of every onResume.
     */
    private boolean isFirstLaunch = true;

    /**
     * Reverses what onResume set up. Calling stopBulkAlertListener also kills a running logo
     * animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        scanner.destroy();
        stopBulkAlertListener();
        RoverCashMessageService.getInstance().unregister(accueilHandler);
        RFID.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started again on every resume because onPause destroys the scanner.
        scanner.start(this);

        BulkManager.getInstance().setOnListener(bulkListener);

        // Une vente déjà validée ne reste pas document courant
        LMDocument doc = DocHolder.getInstance().getCurrentDoc() ;
        if(doc != null && doc.isVente() && doc.isValidated()){
            DocHolder.getInstance().clearCurrentDoc();
        }

        if(accueilHandler == null) accueilHandler = new AccueilHandler(this.handlerListener);
        RoverCashMessageService.getInstance().register(accueilHandler);

        showButtonCommandesMagasin();
        showButtonCommandesLivraison();

        // Only on later resumes: recompute catalogue sizes, reload the catalogue with -1 and
        // redraw the basket.
        if(!isFirstLaunch) {
            CatalogueAffichageParams.notifySizes();
            fragmentCatalogue.refresh(new LMBRefreshData(-1));

            // The flag is used up here. When it is true, this resume skips the basket redraw and
            // resets the flag to false, so the next resume redraws as usual.
            if (getIntent().getBooleanExtra(MSRActivity.SKIP_REFRESH_ONRESUME, false)){
                getIntent().putExtra(MSRActivity.SKIP_REFRESH_ONRESUME, false);
            }else
                fragmentPanier.show(LMBRefreshData.multiCodes(451, 412));

            showVendeur();
            initMenuComponents();
            refreshPageTitle();
        }
        isFirstLaunch = false;
    }


    @Override
    protected boolean isRefreshSecondaryScreenAuto() {
        // The callback calls refreshSecondaryScreen itself in cases 123, 215 and
        // ENCAISSEMENT_LIBRE_ADDED.
        return false;
    }

    @Override
    public boolean managePendingEvents() {
        return true;
    }

    /**
     * The null checks let this run before initFragments has created the fragments. This method is
     * also the one called on REFRESH_PANIER messages.
     */
    @Override
    public void refresh() {
        if(fragmentPanier != null)
            fragmentPanier.refresh(new LMBRefreshData(412));
        if(fragmentCatalogue != null)
            fragmentCatalogue.refresh();
    }

    private ScannerUtils scanner;

    private TextView textLogo;
    private static boolean firstTime = true;

    @Override
    public void onBarCodeScanned(String code) {
        // After the base handling, the code goes to the catalogue fragment, marked with the
        // scanned input mode.
        super.onBarCodeScanned(code);
        Log_Dev.general.i(AccueilActivity.class, "onBarCodeScanned", "Mode Saisie : "+"scanner");
        fragmentCatalogue.onBarcodeScanned(code, LMDocument.SourceAddArticle.ModeSaisie.scanned);
    }

    @Override
    protected boolean executeOnBackPressed() {
        Log_User.logClick(Log_User.Element.ACCUEIL_CLICK_BACK);
        // If attribution or zone is showing in the basket area, back returns to the basket. Only
        // when the basket itself is showing does back ask to disconnect. The method always reports
        // the back press as handled.
        if(containerPanierFragment.getCurrentId() != fragmentPanier.getIdFragment()) {
            fragmentPanier.show();
        }else {
            askDeconnectionFromApp();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if(Log_Dev.activity.i()){
            Log_Dev.activity.i(AccueilActivity.class, "onDestroy", Utils.getLogStack());
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // FicheArticle gets the first chance at every result. When it handles one, the empty
        // branch means no other case runs. Its associated-article validation redraws the basket
        // with 412.
        if (FicheArticle.manageResult(this, resultCode, data, new AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener() {
            @Override
            public void onValidated() {
                fragmentPanier.refresh(new LMBRefreshData(412));
            }
        })) {
        } else if(requestCode == ScanTicketView.CODE_SCAN_TICKET) {
            // The scanned ticket goes through the shared callback as code 213, which shows the
            // basket and updates the title.
            onAccueilFragmentRefreshed.onDataRefresh(new LMBRefreshData(213));
        }
        else if (requestCode == Encaissement.REQUEST_ENCAISSEMENT && resultCode == Encaissement.CODE_POPUP_PRINT_RESULT) {
            // Shows a popup only when a payment screen returns the print-result code.
            IPopup.create(CommonsCore.getResourceString(this, R.string.resend_ticket_ok), "").show(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * main interface
     */
    private interface AccueilHandlerListener{
        void articleRefresh(LMBArticle article);
        void onArticleUpdated();
    }

    /**
     * class main handler
     */
    private class AccueilHandler extends MSHandler {

        private AccueilHandlerListener handlerListener;

        public AccueilHandler(AccueilHandlerListener handlerListener) {
            super(AccueilActivity.class, MSMasks.DATA, MSMasks.UPDATE_ARTICLE, MSMasks.REFRESH_PANIER);
            this.handlerListener = handlerListener;
        }

        @Override
        public void handle(Message msg) {
            Log_Dev.serviceMessage.i(getClass(), "handle", "Message : " + msg);
            if (msg.what == MSMasks.DATA) {
                if (msg.obj instanceof LMBArticle) {
                    handlerListener.articleRefresh((LMBArticle) msg.obj);
                }
            }
            if (msg.what == MSMasks.UPDATE_ARTICLE && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                handlerListener.onArticleUpdated();
            }
            if(msg.what == MSMasks.REFRESH_PANIER){
                AccueilActivity.this.refresh();
            }
        }
    }

    /**
     * Makes the checks on synchroAlertThread, and its creation or clearing, a single step across
     * the bulk callbacks and end().
     */
    private final Object bulkLock = new Object();

    /**
     * New bulks and progress updates start the logo animation only if none is running, so repeated
     * progress calls do not stack threads. end() kills the animation and clears it so the next
     * bulk can start a fresh one.
     */
    private BulkManager.BulkListener bulkListener = new BulkManager.BulkListener() {
        @Override
        public void onNewBulkReceive() {
            displayAlert();
        }

        @Override
        public void onProgressUpdated(int currentStep, int totalStep) {
            displayAlert();
        }

        private void displayAlert(){
            synchronized (bulkLock) {
                if(synchroAlertThread == null){
                    synchroAlert();
                }
            }
        }

        @Override
        public void end() {
            synchronized (bulkLock) {
                if (synchroAlertThread != null) {
                    synchroAlertThread.kill();
                    synchroAlertThread = null;
                }
            }
        }
    };

    private AccueilHandlerListener handlerListener = new AccueilHandlerListener() {
        @Override
        public void articleRefresh(LMBArticle article) {
            // Shows the basket with the received article as the payload of code 412.
            AccueilActivity.this.fragmentPanier.show(new LMBRefreshData(412, article));
            showVendeur();
        }

        @Override
        public void onArticleUpdated() {
            // Reloads the catalogue with -1, the same code onResume uses.
            AccueilActivity.this.fragmentCatalogue.refresh(new LMBRefreshData(-1));
        }
    };


    /**
     * Animates textLogo between white and the app colour from RCCommons. It is called only from
     * displayAlert, with bulkLock held.
     */
    private void synchroAlert(){
        int end = ContextCompat.getColor(getActivity(), RCCommons.getColor());
        synchroAlertThread = new TextColorLoopThread(getActivity(), textLogo, Color.WHITE, end);
        synchroAlertThread.start();
    }

    private void  stopBulkAlertListener(){
        // end() runs before the listener is removed, so a running animation is killed before
        // callbacks stop arriving.
        bulkListener.end();
        BulkManager.getInstance().removeListener();
    }

    /**
     * Send refresh order to accueilHandler
     */
    public static void refreshAccueilCatalogue() {
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.UPDATE_ARTICLE, Boolean.TRUE);
        RoverCashMessageService.getInstance().post(msg);
    }

    /**
     * The containers must be found before initFragments, because each fragment is built on one of
     * them.
     */
    private void initContent(ConstraintLayout layoutAccueil) {

        containerCatalogueFragment = layoutAccueil.findViewById(R.id.accueil_catalogue_fragment);
        containerPanierFragment = layoutAccueil.findViewById(R.id.accueil_panier_fragment);
        textLogo = findViewById(R.id.txt_logo);

        scanner = new ScannerUtils(this) ;

        initFragments();
        showAppIcon();
        hideBackButton();

        // Every time the screen turns on, AutoSave24h.startAutoSave is called.
        new ScreenListener(layoutAccueil.getContext()).begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                AutoSave24h.startAutoSave();
            }

            @Override
            public void onScreenOff() {
            }

            @Override
            public void onUserPresent() {

            }
        });
    }


    /**
     * Handed to the catalogue fragment. A client update there redraws the basket.
     */
    private final ClientVignettesAdapter.OnClientUpdate onClientUpdate = new ClientVignettesAdapter.OnClientUpdate() {
        @Override
        public void updateVignetteClient() {
            fragmentPanier.refresh();
        }
    };

    @Override
    protected void amRefresh() {
        // Redraws the basket only when it is the fragment showing in the shared container.
        // Otherwise this does nothing.
        if(containerPanierFragment.getCurrentId() == fragmentPanier.getIdFragment()){
            Log_Dev.am.i(AccueilActivity.class, "amRefresh", "Refresh du panier");
            fragmentPanier.show(new LMBRefreshData(412));
        }
    }

    /**
     * The three basket-area fragments share one container. The switch listener is set before the
     * first show, then the catalogue opens with -1 and the basket with 412.
     */
    private void initFragments() {
        fragmentCatalogue = new AccueilCatalogueFragment(this, containerCatalogueFragment, onAccueilFragmentRefreshed, onClientUpdate);
        fragmentPanier = new AccueilPanierFragment(this, containerPanierFragment, onAccueilFragmentRefreshed);
        fragmentAttribution = new AttributionVenteFragment(this, containerPanierFragment, onAccueilFragmentRefreshed);
        fragmentZone = new AttributionZoneFragment(this, containerPanierFragment, onAccueilFragmentRefreshed);
        initRefreshFragmentManager();
        fragmentCatalogue.show(new LMBRefreshData(-1));
        fragmentPanier.show(new LMBRefreshData(412));
    }

    private void initRefreshFragmentManager() {
        // On every switch, the header is hidden for fragment index 0 and shown for any other. Its
        // click handler is replaced each time, hides the keyboard and returns to the basket.
        containerPanierFragment.setOnSwitchViewListener(currentFragment -> {
            View header = containerPanierFragment.findViewById(R.id.panier_fragment_manager_header);
            header.setVisibility(currentFragment == 0 ? View.GONE : View.VISIBLE);
            header.setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_CLICK_BACK, currentFragment);
                KeyboardUtils.hideKeyboard(AccueilActivity.this);
                fragmentPanier.show();
            });
        });
    }

    public AccueilPanierFragment getFragmentPanier(){
        return this.fragmentPanier;
    }

    public static void open(final Activity current) {
        Log_Dev.activity.i(AccueilActivity.class, "open", "From "+current.getClass().getSimpleName());
        RCFragmentActivity.startRCFragmentActivity(current, new Intent(current, AccueilActivity.class));
    }

    /**
     * Returns this class itself as the previous activity.
     */
    @Override
    protected Class getPreviousClassActivity() {
        return AccueilActivity.class;
    }
}
