/*
 * Base phone screen for a history list of sales (LMBVente) and payments (LMBReglements) over a
 * date range. Subclasses decide whether the scan button and selectors appear, and load data in
 * initHistoView, reading from and to. getContentLayout binds the views, sets the default range,
 * wires the scanner and the selectors, then calls initHistoView; results come back through
 * displayResults. generateListWithSection builds a list that mixes model rows with String date
 * labels. Tapping a row expands its action menu (return, show, print, send, invoice), and the
 * scroll listener keeps dateHeader on the date of the first visible row.
 */
package fr.zalritia.commons.activities.phone;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.adapter.PHistoTicketAdapter;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.commons.graphics.typeface.TextViewSelectable;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.CouponWrapper;
import fr.zalritia.core.process.CouponsManagerProcess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class PHistorique extends LMBPhoneActivity {

    /**
     * One shared formatter both displays section dates and parses the picker texts in
     * refreshTabContentHistoList, so the picker text must be in this format.
     */
    protected static final SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();

    public static final int INDEX_PANIER = 2;

    /**
     * Set to this in getContentLayout; the menu actions use it for toasts, printing and resending.
     */
    private PHistorique activity;
    protected ListView histoList;
    protected View loading;
    protected TextView dateHeader;

    //View Selection
    protected TextViewSelectable selectorMouv;
    protected TextViewSelectable selectorTicket;
    private View viewFrom;
    private View viewTo;
    private TextView textFrom;
    private TextView textTo;
    /**
     * Search range read by subclasses in initHistoView. It defaults to the last month and is
     * replaced on every picker change.
     */
    protected Date from;
    protected Date to;
    protected View noResult;
    private View btnScan;
    protected LayoutInflater inflater;

    @Override
    public boolean managePendingEvents() {
        return true;
    }

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(getApplicationContext(), R.string.historique);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = (LinearLayout)inflater.inflate(R.layout.p_historique,container, false);
        activity = this;
        this.inflater = inflater;
        histoList = (ListView) root.findViewById(R.id.p_list_histo);
        // The list, the no-result view and the loading view start hidden; displayResults or
        // onBarcodeScanned shows the right one.
        histoList.setVisibility(View.GONE);

        noResult = root.findViewById(R.id.no_result);
        noResult.setVisibility(View.GONE);

        dateHeader = (TextView) root.findViewById(R.id.p_date_section);
        viewFrom = root.findViewById(R.id.p_date_picker_from);
        viewTo = root.findViewById(R.id.p_date_picker_to);
        textFrom = (TextView) viewFrom.findViewById(R.id.date_picker_text);
        textTo = (TextView) viewTo.findViewById(R.id.date_picker_text);
        btnScan = root.findViewById(R.id.historique_btn_scan);

        selectorMouv = (TextViewSelectable) root.findViewById(R.id.histo_mouv);
        selectorTicket = (TextViewSelectable) root.findViewById(R.id.histo_ticket);

        loading = root.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        //Gestion des visibilités
        this.selectorMouv.setVisibility(showSelector() ? View.VISIBLE : View.GONE);
        this.selectorTicket.setVisibility(showSelector() ? View.VISIBLE : View.GONE);
        btnScan.setVisibility(showScan() ? View.VISIBLE : View.GONE);

        // The date picker and the selectors are set up before initHistoView, so the subclass's
        // first load sees a valid range and the ticket selector already selected.
        initDatePicker();
        initScan();
        hideFooter();
        hideHeaderImgRight();
        setHeaderOnBackArrow();
        hideMenu();

        initSelectors();
        initHistoView();

        return root;
    }

    private void initScan() {
        // The same listener serves the scanner built by ScannerUtils and the full-screen camera
        // opened by the scan button.
        BarCodeListener listener = s -> onBarcodeScanned(s);

        new ScannerUtils(listener);
        btnScan.setOnClickListener(v -> ScannerUtils.startCamera(getActivity(), CameraScanner.SCAN_MODE.Fullscreen, listener, false));
    }



    private void onBarcodeScanned(String barcode){
        try {
            // Les apostrophes sont doublées pour rester dans le littéral SQL
            String escapedBarcode = String.valueOf(barcode).replace("'", "''");
            LMBVente scannedVente = (LMBVente) UIFront.get(LMBVente.class, "code_barre = '" + escapedBarcode + "'", true);
            noResult.setVisibility(scannedVente != null ? View.GONE : View.VISIBLE);
            histoList.setVisibility(scannedVente == null ? View.GONE : View.VISIBLE);
            dateHeader.setVisibility(scannedVente == null ? View.GONE : View.VISIBLE);
            if(scannedVente != null){
                // A match forces the ticket tab, flipping both selectors so exactly one stays
                // selected. initHistoView is not called, so the list shows only the scanned sale.
                if(!selectorTicket.isSelected()){
                    selectorMouv.switchState();
                    selectorTicket.switchState();
                }
                generateListWithSection(Collections.singletonList(scannedVente));
            }
        } catch (Exception e){
            // Any failure is printed and swallowed, and the visibility changes made before it stay
            // in place.
            e.printStackTrace();
        }
    }

    /**
     * Affiche la liste des résultats
     */
    protected void displayResults( final List results) {
        // Posted to the UI thread so subclasses may call this from a background load.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                // An empty result never reaches generateListWithSection, which reads the first
                // element.
                if(results.size() > 0) {
                    noResult.setVisibility(View.GONE);
                    histoList.setVisibility(View.VISIBLE);
                    dateHeader.setVisibility(View.VISIBLE);
                    generateListWithSection(results);
                } else {
                    noResult.setVisibility(View.VISIBLE);
                    histoList.setVisibility(View.GONE);
                    dateHeader.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Genere la liste de ticket avec integration des sections par date
     */
    private void generateListWithSection(List<? extends LMBMetaModel> liste){

        final List<Object> dataList = new ArrayList<>();
        // The first item's date goes into the fixed header rather than into the list, so no label
        // comes before the first row.
        dateHeader.setText(getSimpleDate(liste.get(0)));
        int index = 0;
        for (LMBMetaModel obj : liste){
            dataList.add(obj);
            // A label is inserted after an item only when the next item's date differs. For dates
            // A, A, B the list becomes [v1, v2, "B", v3]. The last item is skipped because it has
            // no successor.
            if (index < liste.size() - 1 && !getSimpleDate(obj).matches(getSimpleDate(liste.get(index +1)))){
                dataList.add(getSimpleDate(liste.get(index +1)));
            }
            index++;

        }

        // The adapter receives model rows mixed with String date labels.
        final PHistoTicketAdapter adapter = new PHistoTicketAdapter(dataList, this, inflater);

        //Gestion du clic sur un element.
        histoList.setAdapter(adapter);
        histoList.setOnScrollListener(onHistoListScrolling);
        histoList.setOnItemClickListener((parent, view, position, id) -> {
            // Only model rows react to taps; date label rows are ignored.
            if(histoList.getAdapter().getItem(position) instanceof LMBMetaModel) {
                try {
                    final View menuLayout = view.findViewById(R.id.line_to_expand); // Le menu contenant les boutons d'action
                    Animation animation = menuLayout.getAnimation();
                    // The menu toggles only when no animation is running, so repeated taps do not
                    // restart one mid-way. The menu listeners are wired again on every toggle,
                    // both opening and closing.
                    if (animation == null || animation.hasEnded()){
                        AnimationUtils.expandOrCollapse(menuLayout, menuLayout.getVisibility() != View.VISIBLE);
                        initExpandMenuListener((LMBMetaModel) histoList.getAdapter().getItem(position) , menuLayout);
                    }
                } catch (NullPointerException NPEe) {
                    // A row without line_to_expand throws here and the tap is ignored.
                    NPEe.getMessage();
                }
            }
        });
    }

    private void showTicketFromDoc(LMDocument docToShow) {
        DocActionUtils.showTicket(activity, docToShow);
    }

    /**
     * Initialise le menu d'action de la ligne (retour, consulter, imprimer, envoyer, facture)
     */
    private void initExpandMenuListener(final LMBMetaModel line, final View menuLayout){
        if(line instanceof LMBVente){
            // A sale is fully loaded by DocActionUtils before its menu is wired. The callback's
            // work is posted back to the UI thread because initMenu touches views.
            DocActionUtils.loadDocument(this.activity, (LMDocument) line, new DocActionUtils.OnDocumentLoading() {
            @Override
            public void onDocumentLoaded(LMDocument doc) {
                PHistorique.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initMenu(doc, menuLayout);
                    }
                });
            }
        });
        } else {
            initMenu(line, menuLayout);
        }

    }

    private void initMenu(LMBMetaModel line, View menuLayout) {
        // The return option is shown only when the feature is on and the row is a sale; otherwise
        // option_back keeps its layout visibility.
        if(Fonctionnalites.vente.retourDepuisTicket.get()){
            if(line instanceof LMBVente) {
                initOptionRetour(line, menuLayout);
            }
        }


        menuLayout.findViewById(R.id.option_show_ticket).setOnClickListener(v -> actionTicket(line, ActionTicket.ACTION_SHOW_TICKETS));

        // A sale with no returnable article left gets print and send dimmed to 0.45 alpha, and
        // those clicks only show a toast. Payments are never blocked.
        final boolean docIsBlockByRetour = line instanceof LMBVente && !((LMBVente) line).hasAnyRetournableArticle();

        final View imprimerView = menuLayout.findViewById(R.id.option_print_tickets);
        if(docIsBlockByRetour){
            imprimerView.setAlpha(.45f);
            imprimerView.setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_IMPRIMER) {
                @Override
                public void performClick(View clickedView) {
                    Toast.makeText(activity, activity.getString(R.string.impossible_imprimer_vente_retourne), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            imprimerView.setAlpha(1f);
            imprimerView.setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_IMPRIMER) {
                @Override
                public void performClick(View clickedView) {
                    actionTicket(line, ActionTicket.ACTION_PRINT_TICKETS);
                }
            });
        }

        final View envoyerView = menuLayout.findViewById(R.id.option_send_tickets);
        // The send option exists only with the dematerialised ticket feature; otherwise it is
        // hidden.
        if (Fonctionnalites.ticket.ticketDemat.get()) {
            envoyerView.setVisibility(View.VISIBLE);
            if(docIsBlockByRetour){
                envoyerView.setAlpha(.45f);
                envoyerView.setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_ENVOYER) {
                    @Override
                    public void performClick(View clickedView) {
                        Toast.makeText(activity, activity.getString(R.string.impossible_envoyer_vente_retourne), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                envoyerView.setAlpha(1f);
                envoyerView.setOnClickListener(v -> actionTicket(line, ActionTicket.ACTION_SEND_TICKETS));
            }
        } else {
            envoyerView.setVisibility(View.GONE);
        }

        // The invoice option needs the GL template and a sale that already has an invoice or can
        // get one. In every other case it is hidden.
        if(ApplicationTemplate.isGL() && line instanceof LMBVente
                && (((LMBVente)line).hasFacture() || ((LMBVente)line).canFacture())){
            menuLayout.findViewById(R.id.option_facture).setOnClickListener(v ->
                    DocActionUtils.handleFacture(activity, (LMBVente) line));
        }
        else {
            menuLayout.findViewById(R.id.option_facture).setVisibility(View.GONE);

        }
    }

    private void initOptionRetour(final LMBMetaModel line, View menuLayout) {
        menuLayout.findViewById(R.id.option_back).setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.option_back).setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_RETOUR) {
            @Override
            public void performClick(View clickedView) {
                // A yes/no confirmation comes before the return screen. Only yes opens
                // RetourArticle for the sale.
                YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(CommonsCore.getResourceString(PHistorique.this, R.string.confirm_sell_back), CommonsCore.getResourceString(PHistorique.this, R.string.retour_vente));
                yesNoPopupNice.setYesButtonText(CommonsCore.getResourceString(PHistorique.this, R.string.yes));
                yesNoPopupNice.setNoButtonText(CommonsCore.getResourceString(PHistorique.this, R.string.no));
                yesNoPopupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean isYes) {
                        if(isYes){
                            RetourArticle.open(PHistorique.this.getActivity(), (LMBVente) line );
                        }
                    }
                });
                yesNoPopupNice.show(PHistorique.this);
            }
        });
    }

    protected enum ActionTicket{
        ACTION_SHOW_TICKETS,
        ACTION_PRINT_TICKETS,
        ACTION_SEND_TICKETS;
    }

    /**
     * Documents are used directly, while a payment is first resolved to its document. Rows of any
     * other type do nothing.
     */
    private void actionTicket(LMBMetaModel line, ActionTicket action){
        if(line instanceof LMDocument){
            LMDocument doc = (LMDocument)line;
            switch (action){
                case ACTION_SEND_TICKETS:
                    Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_LINE_ENVOYER);
                    resendTicket(doc);
                    break;
                case ACTION_PRINT_TICKETS:
                    Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_LINE_IMPRIMER);
                    printTickets(doc);
                    break;
                case ACTION_SHOW_TICKETS:
                    Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_LINE_CONSULTER);
                    showTicketFromDoc(doc);
                    break;
            }
        } else if (line instanceof LMBReglements){
            LMBReglements reglements = (LMBReglements)line;
            // The blank document only supplies the class for type_doc; the real document is then
            // loaded by id_doc.
            LMDocument doc = DocumentUtils.docTypeToBlankDocument(reglements.getDataAsString("type_doc"));
            doc = (LMDocument) UIFront.getById(doc.getClass(), reglements.getDataAsInt("id_doc"));
            switch (action){
                case ACTION_SEND_TICKETS:
                    Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_LINE_ENVOYER);
                    resendTicket(doc);
                    break;
                case ACTION_PRINT_TICKETS:
                    Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_LINE_IMPRIMER);
                    printTickets(doc);
                    break;
                case ACTION_SHOW_TICKETS:
                    Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_LINE_CONSULTER);
                    showTicketFromDoc(doc);
                    break;
            }
        }
    }

    private void resendTicket(LMDocument doc) {
        DocActionUtils.resendTicket(activity, doc);
    }

    private void printTickets(LMDocument doc) {
        // Without a favourite printer, an info message is posted instead of the print popup.
        if (LMBPrinterUtils.getFavoriPrinter() == null) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(activity.getApplicationContext(), R.string.no_printer_added));
        } else {
            PrintTicketPopupActivity.open(activity, doc);
        }
    }



    private void queueGeneratedCoupons(LMDocument doc) {
        // Queues each generated coupon line for printing.
        List<AMDocLine> listGenerated = CouponsManagerProcess.getGeneratedCouponsLines(doc);
        for(AMDocLine line : listGenerated){
            AMDocLine.Coupon createdCoupon = line.getCreatedCoupon();
            // !isNotBlank means only coupons whose error is null, empty or whitespace are queued.
            if(createdCoupon != null && !StringUtils.isNotBlank(createdCoupon.getError())){
                String code = createdCoupon.getCode();
                CouponWrapper wrapper = new CouponWrapper(code, line.getJsonParams());
                RCSinglePrinterManager.Queue(wrapper);
            }
        }

    }

    private void suggestVenteRetour(LMBVente vente){
        // The sale becomes the current document before back navigation leaves this screen.
        DocHolder.getInstance().setCurrentDocument(vente);
        onBackPressed();
    }



    private String getSimpleDate(LMBMetaModel line){
        String date = "";
        // Payments use date_reglement and sales use date_validation. Any other type passes an
        // empty string to getDisplayableDate.
        if (line instanceof LMBReglements){
            date = line.getDataAsString("date_reglement");
        }
        else if (line instanceof LMBVente) {
            date = line.getDataAsString("date_validation");
        }

        return LMBDateDisplay.getDisplayableDate(formatter, date);
    }

    protected abstract boolean showScan();

    protected abstract boolean showSelector();

    private void initSelectors() {
        this.selectorMouv.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
        this.selectorMouv.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);
        this.selectorTicket.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
        this.selectorTicket.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);
        this.selectorMouv.unselect();
        this.selectorTicket.setSelected();
        this.selectorMouv.setOnClickListener(this.OnSelectorClick);
        this.selectorTicket.setOnClickListener(this.OnSelectorClick);
    }

    /**
     * Listener gerant l'affichage en fonction de la selection.
     */
    private final View.OnClickListener OnSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the unselected selector flips both; clicking the selected one changes
            // nothing. Either way the list reloads through initHistoView.
            if (v.getId() == R.id.histo_mouv) {
                if (!selectorMouv.isSelected()){
                    selectorMouv.switchState();
                    selectorTicket.switchState();
                }
            }
            else if (v.getId() == R.id.histo_ticket) {
                if (!selectorTicket.isSelected()){
                    selectorMouv.switchState();
                    selectorTicket.switchState();
                }
            }
            initHistoView();
        }
    };

    /**
     * Initialise la liste (pour les mouvements ou les tickets)
     */
    protected abstract void initHistoView();

    /**
     * Initialise le controle des dates de recherche
     */
    private void initDatePicker() {
        // to is the current instant and from is the same instant one calendar month earlier.
        to = Calendar.getInstance().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        from = calendar.getTime();

        // Each picker change reloads the list after re-reading both texts.
        new RCDatePicker(this.getActivity(), viewFrom, textFrom, from, date -> refreshTabContentHistoList());

        new RCDatePicker(this.getActivity(), viewTo, textTo, to, date -> refreshTabContentHistoList());
    }

    /**
     * Recharge la liste en lisant les dates
     */
    private void refreshTabContentHistoList() {
        try {

            // A parse failure skips the reload. If the first parse succeeds and the second fails,
            // from is updated while to keeps its old value.
            from = formatter.parse(textFrom.getText().toString());
            to = formatter.parse(textTo.getText().toString());
            PHistorique.this.initHistoView();
        } catch (ParseException e) {

        }
    }

    protected final AbsListView.OnScrollListener onHistoListScrolling = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The header follows the first visible row. A label is shown as is, a GLClientCommande
            // is formatted from getDate, and any other row goes through getSimpleDate, which
            // assumes it is an LMBMetaModel.
            Object obj = histoList.getAdapter().getItem(firstVisibleItem);
            if (obj instanceof String )
                dateHeader.setText(obj.toString());
            else {
                if (obj instanceof GLClientCommande){
                    dateHeader.setText(formatter.format(((GLClientCommande)obj).getDate()));
                }
                else
                    dateHeader.setText(getSimpleDate((LMBMetaModel) obj));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 with result 13 closes this screen with result 2, the same code
        // PCreateClientActivity sets when a client is attached.
        if (requestCode == 12 && resultCode == 13) {
            setResult(2);
            finish();
        }

    }
}
