/*
 * Builds and drives the sales history tab. It inflates the layout and keeps the current filters in
 * fields: the period, search type, reference text and seller. Each time a filter changes,
 * refreshList starts a fresh HistoQueryManager with all of them. The query reports back through
 * queryManagerListener, which fills the list, its column header, the summary block and the
 * progress bar. The scroll listener then keeps a sticky header showing the first visible day and
 * its total. Around the list it can print a payment summary, export a CSV by mail and open
 * per-line action or assistance panels.
 */
package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.net.Uri;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.historique.HistoQueryManager.SearchType;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.spinners.LMBAbstractSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.PeriodSelectorComponent;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.csv.CSVFile;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.utils.SyntheseVentesWrapperUtils;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.MailUtils;
import fr.zalritia.core.utils.StringsUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses can override displayResume and displayCurrentVendeur to change whether the summary
 * block is filled and whether the seller spinner starts on the current seller. initView must run
 * before the listeners and helpers, which rely on the views it looks up.
 */
public class HistoriqueView {
    protected LinearLayout mainLayout;
    private View waitingView;
    private ListView doclist;
    private View superHeader;
    private View header;
    private TextView refDocTextView;
    private TextView headerLeft;
    private TextView headerMid;
    private TextView headerRight;
    private LinearLayout resumeBlock;
    private ProgressBar progressResume;
    private Spinner searchTypeSpinner;
    /**
     * Reference text passed to each query; it is updated from the search field only by the
     * debounce timer or the keyboard action.
     */
    private String refDoc = "";
    private TypefaceTextView exportCSV;
    /**
     * Period bounds used for queries, the summary print, the export file name and the mail
     * subject; set in initView, then replaced as they come by the period selector.
     */
    private Date from;
    private Date to;
    /**
     * Seller filter passed to the query: the selected seller's key, or the spinner row id for an
     * entry that is not a seller.
     */
    private long vendeur = 0;
    /**
     * Lines of the last completed query; list positions, CSV rows and click handling all index
     * into it, so it must match the adapter currently on doclist.
     */
    private List<HistoLine> loadedLines;
    /**
     * The query currently tracked; also read by the adapter and by the scroll listener for per-day
     * totals.
     */
    private HistoQueryManager queryManager;
    /**
     * Chosen report kind: fixed to COMMANDES for an order document, otherwise set by the spinner.
     * It picks the CSV columns, the super-header labels and whether lines react to clicks.
     */
    private SearchType searchType;

    private final Activity activity;
    private final LMDocument document;
    private final boolean assistanceMode;
    private final OnClickLineListener onClickLineListener;

    /**
     * The document sets the mode: an LMBCommande hides the type and seller selectors, and
     * assistanceMode makes line clicks open the assistance panel instead of the action panel.
     */
    public HistoriqueView(Activity activity, LMDocument doc, boolean assistanceMode, OnClickLineListener listener) {
        this.activity = activity;
        this.document = doc;
        this.assistanceMode = assistanceMode;
        this.onClickLineListener = listener;
    }

    /**
     * Order matters: initRefDocSearch reads defaultVente, so it must run before defaultVente is
     * cleared at the end.
     */
    public View initView(){
        mainLayout = (LinearLayout) (activity.getLayoutInflater()).inflate(R.layout.historique_tab, null, false);
        doclist = mainLayout.findViewById(R.id.doc_list);
        superHeader = mainLayout.findViewById(R.id.line_super_header);
        waitingView = mainLayout.findViewById(R.id.loadingPanel);
        PeriodSelectorComponent periodSelecteur = mainLayout.findViewById(R.id.historique_periode_selecteur);
        header = mainLayout.findViewById(R.id.line_header);
        headerLeft = mainLayout.findViewById(R.id.header_left);
        headerMid = mainLayout.findViewById(R.id.header_mid);
        headerRight = mainLayout.findViewById(R.id.header_right);
        exportCSV = mainLayout.findViewById(R.id.export_csv);
        resumeBlock = mainLayout.findViewById(R.id.resume_block);
        progressResume = mainLayout.findViewById(R.id.resume_block_progress);

        // With a preselected sale, the period is narrowed to its validation day and its ticket is
        // shown at once; otherwise the period is today.
        if (defaultVente != null){
            from = defaultVente.getValidationDate();
            to = defaultVente.getValidationDate();
            DocActionUtils.showTicket(activity, defaultVente);
        }else {
            from = Calendar.getInstance().getTime();
            to = Calendar.getInstance().getTime();
        }

        MappingManager mm = MappingManager.getInstance();
        // Both bounds get the configured start and end of the working day applied.
        from = RCCreneaux.getDateWithCreneau(from, mm.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_DEBUT));
        to = RCCreneaux.getDateWithCreneau(to, mm.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_FIN));
        //si la date de début est apres celle de fin
        if(to != null && (to.before(from) || to.equals(from))){
            // Example: a day set to start at 06:00 and end at 02:00 gives an end earlier than the
            // start, so the end moves to 02:00 the next day and covers the night. Equal bounds
            // also get a full day.
            to = DateUtils.addDayToDate(to, 1);
        }

        // A period picked by the user replaces both bounds directly, without the working-day
        // hours, and reloads.
        periodSelecteur.setOnSelectDateListener((dateFrom, dateTo) -> {
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_PERIODE, dateFrom, dateTo);
            from = dateFrom;
            to = dateTo;
            refreshList();
        });

        initSearchTypeSpinner();
        initPriceBar();
        initRefDocSearch();
        initVendeurSpinner();
        initSyntheseEncaissements();
        initExport();
        // Cleared so a later initView starts on today rather than on the same sale again.
        defaultVente = null;
        return mainLayout;
    }

    /**
     * Only one query is tracked. Each filter change (type, seller, reference or period) asks the
     * previous query to cancel, then starts a new one on the shared thread pool with a snapshot of
     * the current filters.
     */
    private void refreshList(){
        if (queryManager != null) {
            queryManager.cancel(false);
        }
        queryManager = new HistoQueryManager(activity, searchType, document, from,
                to, refDoc, vendeur, queryManagerListener);

        queryManager.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
    }

    private void initSyntheseEncaissements(){
        mainLayout.findViewById(R.id.synthese_encaissements).setOnClickListener(syntheseEncaissementsListener);
    }

    /**
     * Printing needs a favourite printer; without one, the HUD closes and a toast says so.
     */
    private View.OnClickListener syntheseEncaissementsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_SYNTHESE_IMPRESSION, from, to);
            LMBSVProgressHUD hud = new LMBSVProgressHUD(activity, activity.getString(R.string.impression_synthese));
            hud.showInView();
            if(LMBPrinterUtils.getFavoriPrinter() != null){
                // Queues the summary wrapper for from..to, then prints. The inner HUD tracks the
                // print and closes from the callback, while the outer one closes right after Print
                // is called.
                Runnable printSynthese = () -> {
                    LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity, "Impression en cours");
                    progressHUD.showInView();
                    RCSinglePrinterManager.Queue(
                            ActivityBridge.getInstance().getSyntheseVenteWrapper(
                                    from, to
                            )
                    );
                    RCSinglePrinterManager.Print(new LMBPrintingCallback() {
                        @Override
                        public void onFailed(String msg) {
                            progressHUD.dismiss();
                            RCToast.makeText(activity, msg,Toast.LENGTH_SHORT);
                        }
                        @Override
                        public void onDone() {
                            progressHUD.dismiss();
                        }
                    }) ;
                    hud.dismiss();
                };
                // When sales at the period start have been purged, the user first sees a warning
                // giving the retention duration, and the print runs only if they validate it.
                boolean purged = SyntheseVentesWrapperUtils.Companion.hasPurgedSales(from);
                if(purged){
                    // The retention duration is read from the "value" entry of the
                    // DUREE_CONSERVER_VENTES variable.
                    int dureeConservation = GetterUtil.getInt(RoverCashVariableInstance.DUREE_CONSERVER_VENTES.get(), "value");
                    String message = activity.getString(R.string.warn_vente_purged, dureeConservation);
                    MessagePopupNice mpn = new MessagePopupNice(message,
                            activity.getString(R.string.warning));
                    mpn.setOnValidateListener(printSynthese);
                    mpn.show(activity);
                }else{
                    printSynthese.run();
                }
            }else{
                hud.dismiss();
                RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.no_printer),Toast.LENGTH_SHORT);
            }

        }
    };

    /**
     * The export button is wired only when the license handles exports; otherwise it is hidden.
     */
    private void initExport() {
        if(RoverCashLicense.getInstance().hasToHandle(RoverCashLicense.Cas.EXPORTS)) {
            exportCSV.setOnClickListener(exportCSVlistener);
        }else{
            exportCSV.setVisibility(View.GONE);
        }
    }

    /**
     * Writes one CSV row per loaded line and opens a mail with the resulting files attached; with
     * nothing loaded, it only shows an empty-search toast.
     */
    private final View.OnClickListener exportCSVlistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_EXPORT_CSV);
            List<List<String>> content = new LinkedList<>();
            if(loadedLines != null && !loadedLines.isEmpty()) {
                for (HistoLine histoLine : loadedLines) {
                    content.add(getContenuForCSV(histoLine));
                }

                DateFormat df = LMBDateFormatters.getDateFormatter();
                String fileName = getFilename(df) + ".csv";
                // Date formats with slashes, such as dd/MM/yyyy, would put path separators in the
                // name, so slashes become dashes.
                fileName = fileName.replaceAll("/", "-");
                CSVFile.writeCSV(activity, fileName, null, content, new CSVFile.ResultCSV() {
                    @Override
                    public void onSuccess(List<File> file) {
                        final ArrayList<Uri> uriFile = new ArrayList<>();
                        for (File uri : file) {
                            // Files are shared through the app's FileProvider, whose authority is
                            // the package name plus ".provider", so the mail app receives content
                            // URIs rather than file paths.
                            uriFile.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", uri));
                        }
                        MailUtils.MailContent mailContent = new MailUtils.MailContent();
                        mailContent.objet = RCCommons.getAppName(activity) +" - "+CommonsCore.getResourceString(
                                activity, R.string.csv_objet_mail, df.format(from), df.format(to));
                        mailContent.attachments = uriFile;
                        MailUtils.sendMail(activity, mailContent);
                    }

                    @Override
                    public void onError(CSVFile.ErrorCSV errorCSV) {
                        // Each CSV error maps to its own toast, with a generic error for anything
                        // else.
                        switch (errorCSV) {
                            case FILE_NOT_FOUND:
                                Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                                break;
                            case PERMISSION_REQUIRED:
                                Toast.makeText(activity, R.string.perm_required, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
            }else{
                Toast.makeText(activity, R.string.empty_search, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Example: app name Shop with a search type named "A b'c" gives
     * "Shop_Export_A_b_c_<from>_<to>", since spaces and apostrophes become underscores. Requires
     * searchType to be set.
     */
    private String getFilename(DateFormat dateFormatter){
        return RCCommons.getAppName(activity) + "_Export_" + searchType.getName(activity).replaceAll("[ ']", "_")+"_" + dateFormatter.format(from)+"_"+ dateFormatter.format(to);
    }

    private List<String> getContenuForCSV(HistoLine histoLine){
        // Returns an empty row when no type is set or nothing is loaded. loadedLines must be
        // non-null, which the export listener checks before calling.
        if(searchType != null && !loadedLines.isEmpty()) {
            List<String> content = new LinkedList<>();
            // Lines with a date start with day and time columns; dateless lines skip them, so rows
            // can differ in width.
            if(histoLine.date != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(histoLine.date);
                content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.day));
                content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.time));
            }
            // Each type has its own column set; types not listed here, such as COMMANDES, get only
            // the date columns.
            switch (searchType) {
                case TVA:
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.leftTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midRightTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.rightTxt));
                    break;
                case TICKETS:
                    // The time already has its own column, so it is stripped from the left text.
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.leftTxt.replace(histoLine.time, "")));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midLeftTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midRightTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.rightTxt));
                    break;
                case ARTICLES:
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.leftTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midLeftTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midRightTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.rightTxt));
                    break;
                case REGLEMENTS:
                    // A blank mid-left value is written as the n/a string, so the column is never
                    // empty.
                    if(StringUtils.isNotBlank(histoLine.midLeftTxt)){
                        content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midLeftTxt));
                    }else{
                        content.add(StringsUtils.doubleQuoteEncapsulate(CommonsCore.getResourceString(activity, R.string.n_a)));
                    }
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.midRightTxt));
                    content.add(StringsUtils.doubleQuoteEncapsulate(histoLine.rightTxt));
                    break;
            }
            return content;
        }else{
            return new LinkedList<>();
        }
    }

    /**
     * Labels the column header from the template line for the current type, with the hour always
     * in the first column. The mid-left and mid columns collapse when their label is blank. Any
     * failure hides the header instead of breaking the list load.
     */
    private void initSuperHeader(){
        try {
            superHeader.setVisibility(View.VISIBLE);
            HistoLine headerLine = HistoLine.getHeader(activity, searchType);
            ((TextView)superHeader.findViewById(R.id.col_start_header)).setText(CommonsCore.getResourceString(activity, R.string.heure));
            ((TextView)superHeader.findViewById(R.id.col_left_header)).setText(headerLine.leftTxt);

            if(StringUtils.isNotBlank(headerLine.midLeftTxt)) {
                superHeader.findViewById(R.id.col_mid_left_header).setVisibility(View.VISIBLE);
                ((TextView) superHeader.findViewById(R.id.col_mid_left_header)).setText(headerLine.midLeftTxt);
            }else{
                superHeader.findViewById(R.id.col_mid_left_header).setVisibility(View.GONE);
            }

            if(StringUtils.isNotBlank(headerLine.mid)) {
                superHeader.findViewById(R.id.col_mid_header).setVisibility(View.VISIBLE);
                ((TextView) superHeader.findViewById(R.id.col_mid_header)).setText(headerLine.mid);
            }else{
                superHeader.findViewById(R.id.col_mid_header).setVisibility(View.GONE);
            }

            ((TextView)superHeader.findViewById(R.id.col_mid_right_header)).setText(headerLine.midRightTxt);
            ((TextView)superHeader.findViewById(R.id.col_right_header)).setText(headerLine.rightTxt);
        }catch (Exception e){
            Log_Dev.vente.w(HistoriqueFragment.class, "initSuperHeader", "Erreur de génération du header "+e.getMessage());
            superHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each click that toggles a row's assistance panel. It reloads the document from the
     * database by its class and id, then wires the panel's button to save a CREATE event for it
     * and show a "sending" popup with its reference.
     */
    private void initAssistanceListener(View assistanceLayout, HistoLine histoLine){
        LMDocument doc = (LMDocument) UIFront.getById(new LMBSimpleSelectById(histoLine.doc.getClass(), histoLine.idDoc));
        assistanceLayout.findViewById(R.id.assistance_vente).setOnClickListener(v -> {
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_ASSISTANCE, doc);
            new LMBEvent(LMBEvent.Type.CREATE, doc).save();
            MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.historique_vente_is_sending, doc.getReference()), CommonsCore.getResourceString(activity, R.string.envoi_en_cours));
        });
    }

    /**
     * For an order document, the type is fixed and the selector is hidden; otherwise the spinner
     * lists every SearchType by its display name.
     */
    private void initSearchTypeSpinner(){
        if(document instanceof LMBCommande){
            mainLayout.findViewById(R.id.txt_synthese).setVisibility(View.GONE);
            mainLayout.findViewById(R.id.search_type_spinner).setVisibility(View.GONE);
            searchType = SearchType.COMMANDES;
        }else {
            SearchType[] values = SearchType.values();
            searchTypeSpinner = mainLayout.findViewById(R.id.search_type_spinner);
            searchTypeSpinner.setAdapter(new LMBAdvancedSpinnerAdapter("", "", Arrays.asList(values), new LMBAbstractSpinnerAdapter.StdSpinnerDataDisplayer<SearchType>() {
                @Override
                public String dataToString(SearchType searchType) {
                    return searchType.getName(activity);
                }
            }));
            // Android reports the initial selection through this listener once the spinner is laid
            // out, which also triggers the first load.
            searchTypeSpinner.setOnItemSelectedListener(onSearchTypeSelected);
        }
    }

    /**
     * Keeps the sticky header in step with scrolling. TVA has no per-day header; other types show
     * the first visible line's day and that day's TTC total from queryManager, converted for the
     * display currency.
     */
    private AbsListView.OnScrollListener onHistoScrolling = new AbsListView.OnScrollListener() {
        @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(searchType == SearchType.TVA){
                hideHeader();
            }else{
                // An empty adapter shows the no-result message instead.
                if(doclist.getAdapter().getCount() > 0) {
                    HistoLine histoLine = (HistoLine) doclist.getAdapter().getItem(firstVisibleItem);
                    BigDecimal sumTTC = queryManager.getSumTTCOfDay(histoLine.date);
                    refreshHeader(histoLine.day, "", LMBPriceDisplay.getDisplayablePriceWithDevise(DeviseHolder.convertAmtForShowing(sumTTC)));
                }else{
                    refreshHeader("", CommonsCore.getResourceString(activity, R.string.no_result_header), "");
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onLineClick;

    /**
     * Rebuilt after every load. In assistance mode, a click toggles and wires the row's assistance
     * panel. Otherwise, for every type but TVA, it toggles the action panel and hands it, with the
     * line, to onClickLineListener. TVA rows in normal mode do nothing.
     */
    private void initAssistanceListener(){
        onLineClick = (parent, clickedView, position, id) -> {
            try {
                if (assistanceMode) {
                    View assistanceLayout = clickedView.findViewById(R.id.histo_assistance_vente);
                    // expandOrCollapse receives true when the panel is not visible, so each click
                    // flips it.
                    AnimationUtils.expandOrCollapse(assistanceLayout, assistanceLayout.getVisibility()!=View.VISIBLE);
                    // position indexes loadedLines, which backs the current adapter.
                    initAssistanceListener(assistanceLayout, loadedLines.get(position));
                }else if (searchType != SearchType.TVA) {
                    View actionLayout = clickedView.findViewById(R.id.histo_action_line);
                    AnimationUtils.expandOrCollapse(actionLayout, actionLayout.getVisibility()!=View.VISIBLE);
                    onClickLineListener.onClickLine(actionLayout, loadedLines.get(position));
                }
            } catch (NullPointerException e) {
                e.getMessage();
            }
        };
    }
    private HistoQueryManager.OnQueryManagerListener queryManagerListener = new HistoQueryManager.OnQueryManagerListener() {
        @Override
        public void onPreExecute() {
            // Hides the list and shows the loading panel until onListLoaded runs.
            doclist.setVisibility(View.GONE);
            waitingView.setVisibility(View.VISIBLE);
            // removeAllViews also detaches progressResume if it sits in the block, which is why
            // onProgress re-adds it when it has no parent.
            resumeBlock.removeAllViews();
        }

        @Override
        public void onListLoaded(List<HistoLine> res) {
            loadedLines = res;

            initSuperHeader();
            // Each load gets a new adapter, which also receives the current queryManager.
            HistoLineAdapter adapter = new HistoLineAdapter(loadedLines, activity.getLayoutInflater(), queryManager);
            doclist.setAdapter(adapter);
            doclist.setOnScrollListener(onHistoScrolling);

            doclist.setVisibility(View.VISIBLE);
            initAssistanceListener();
            doclist.setOnItemClickListener(onLineClick);
            // An empty result keeps the list's space (INVISIBLE rather than GONE) and shows the
            // no-result header.
            if(!loadedLines.isEmpty()) {
                doclist.setVisibility(View.VISIBLE);
            }else{
                doclist.setVisibility(View.INVISIBLE);
                refreshHeader("", CommonsCore.getResourceString(activity, R.string.no_result_header), "");
            }
            waitingView.setVisibility(View.GONE);
        }

        @Override
        public void onResumeLoaded(List<Pair<String, BigDecimal>> resLines) {
            // displayResume is a hook; in this class it always returns true.
            if(displayResume()) {
                refreshResumeBlock(resLines);
            }else{
                resumeBlock.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgress(int value, int max) {
            if(displayResume()) {
                if(progressResume == null){
                    return;
                }
                if(progressResume.getParent() == null){
                    resumeBlock.addView(progressResume);
                }
                progressResume.setMax(max);
                progressResume.setProgress(value);
            }
        }
    };

    /**
     * Typing is debounced through onRefEdited, while the keyboard action searches at once.
     */
    private void initRefDocSearch(){
        refDocTextView = mainLayout.findViewById(R.id.ref_doc_search);
        refDocTextView.addTextChangedListener(onRefEdited);
        refDocTextView.setOnEditorActionListener(searchBarEditorActionListener);
        if(defaultVente != null){
            // Filling in the sale's reference fires the text watcher, so a search for that
            // reference is scheduled.
            refDocTextView.setText(defaultVente.getReference());
        }
    }

    private AdapterView.OnItemSelectedListener onSearchTypeSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The type is read from the spinner's selected item, then the list reloads.
            searchType = (SearchType) searchTypeSpinner.getSelectedItem();
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_SYNTHESE_PAR, searchType);
            refreshList();
        }
        @Override public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Pending debounce timer; replaced on every text change.
     */
    private Timer timer = null;
    private TextWatcher onRefEdited = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshTimerForSearch();
        }
    };

    /**
     * Each change cancels the pending timer and schedules a new one 500 ms out, so only the last
     * change in a burst searches. Example: typing A then B within 500 ms cancels the timer from A,
     * and one search for "AB" runs 500 ms after B.
     */
    private void refreshTimerForSearch(){
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
        timer = new Timer();
        // The task keeps a local reference so it cancels its own Timer, ending that timer's
        // thread, even after the field points to a newer one.
        final Timer taskTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                taskTimer.cancel();
                // TimerTask runs on the timer's thread, so reading the field and starting the
                // query happen back on the UI thread.
                activity.runOnUiThread(()-> {
                    refDoc = refDocTextView.getText().toString();
                    Log_User.logSaisie(Log_User.Element.HISTORIQUE_VENTE_REFERENCE, refDoc);
                    refreshList();
                });
            }
        }, 500);
    }

    /**
     * Any editor action hides the keyboard and searches immediately with the current text;
     * returning true consumes the action.
     */
    private final TextView.OnEditorActionListener searchBarEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            KeyboardUtils.hideKeyboard(activity, refDocTextView);
            refDoc = refDocTextView.getText().toString();
            Log_User.logSaisie(Log_User.Element.HISTORIQUE_VENTE_REFERENCE, refDoc);
            refreshList();
            return true;
        }
    };

    /**
     * Shown only with a connected license and a document that is not an order. The adapter puts an
     * "all" entry first, so seller i sits at position i + 1.
     */
    private void initVendeurSpinner(){
        if(RoverCashLicense.getInstance().isLicenseConnected() && !(document instanceof LMBCommande)){
            Spinner vendeurSpinner = mainLayout.findViewById(R.id.vendeur_spinner);
            List<LMBVendeur> vendeurList = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class));

            LMBAbstractSpinnerAdapter spinnerAdapter = new LMBAdvancedSpinnerAdapter(CommonsCore.getResourceString(activity, R.string.all), vendeurList);

            vendeurSpinner.setAdapter(spinnerAdapter);
            // displayCurrentVendeur returns false here; a subclass returning true preselects the
            // current seller by matching key values.
            if(displayCurrentVendeur()) {
                LMBVendeur vendeurOrigin = VendeurHolder.getCurrentVendeur();
                for (int i = 0; i < vendeurList.size(); i++) {
                    LMBVendeur vendeurLine = vendeurList.get(i);
                    if (vendeurLine.getKeyValue() == vendeurOrigin.getKeyValue()) {
                        vendeurSpinner.setSelection(i + 1);
                        break;
                    }
                }
            }
            vendeurSpinner.setOnItemSelectedListener(onVendeurSelected);
        }else{
            mainLayout.findViewById(R.id.txt_vendeur).setVisibility(View.GONE);
            mainLayout.findViewById(R.id.vendeur_spinner).setVisibility(View.GONE);
        }
    }

    /**
     * Sticky header above the list; its middle slot also carries the no-result message.
     */
    private void refreshHeader(String leftTxt, String midLeftTxt, String rightTxt){
        header.setVisibility(View.VISIBLE);
        headerLeft.setText(leftTxt);
        headerMid.setText(midLeftTxt);
        headerRight.setText(rightTxt);
    }

    private void hideHeader(){
        header.setVisibility(View.GONE);
    }

    private AdapterView.OnItemSelectedListener onVendeurSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Starts as the row id, which stays for entries that are not sellers, such as the
            // leading "all" entry; a seller entry replaces it with the seller's key.
            vendeur = id;
            Object value = ((LMBAdvancedSpinnerAdapter) parent.getAdapter()).getItem(position);
            if(value instanceof LMBVendeur) {
                vendeur = ((LMBVendeur) value).getKeyValue();
            }
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_VENDEUR_PAR, value.toString());
            refreshList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Rebuilds the summary block with one row per (title, amount) pair, clearing any progress bar
     * first. Amounts are rounded half-up to two decimals before currency conversion, so 12.345
     * gives 12.35.
     */
    private void refreshResumeBlock(List<Pair<String, BigDecimal>> resumeLines){
        resumeBlock.removeAllViews();
        for(Pair<String, BigDecimal> resumeLine : resumeLines){
            LinearLayout lineResume = (LinearLayout) (activity.getLayoutInflater()).inflate(R.layout.histo_resume_line, null, false);
            TextView title = lineResume.findViewById(R.id.resume_title);
            TextView amt = lineResume.findViewById(R.id.resume_amt);
            title.setText(resumeLine.first);
            amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(DeviseHolder.convertAmtForShowing(resumeLine.second.setScale(2, BigDecimal.ROUND_HALF_UP))));
            resumeBlock.addView(lineResume);
        }
    }

    /**
     * Sale to preselect when the view opens; read by initView and initRefDocSearch, then cleared
     * at the end of initView.
     */
    private LMBVente defaultVente = null;

    /**
     * Hook: when false, summary results hide the block and progress updates are ignored.
     */
    protected boolean displayResume(){
        return true;
    }

    private void initPriceBar(){
    }

    /**
     * Hook: when true, the seller spinner starts on the current seller.
     */
    protected boolean displayCurrentVendeur(){
        return false;
    }


    /**
     * Called for a line click outside assistance mode on any type but TVA, after the line's action
     * panel has been toggled.
     */
    public interface OnClickLineListener{
        void onClickLine(View actionLayout, HistoLine histoLine);
    }
}
