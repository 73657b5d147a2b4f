/*
 * Shows the state of the local message queues and media synchronisation, and offers recovery
 * actions on them. At creation it reads counts from the esb_reception_queue, esb_emission_queue,
 * articles_photos and pieces tables to fill the header, progress bars and network indicator. It
 * then sets up the message list for the direction given by the intent extra or picked with the
 * selector. MessageAdapter hands loading to a DelayedQuery worker thread that reads fixed-size
 * pages and pushes cumulative copies back to the UI thread; binding a row on a later page starts
 * more loading, and the two sides share the static currentPage. Buttons requeue outgoing messages
 * created since a chosen day, reset errored photos or pieces, and open sales assistance.
 */
package fr.zalritia.commons.activities.configuration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.activities.historique.Historique;
import fr.zalritia.commons.graphics.animation.ExpandAnimationBottom;
import fr.zalritia.commons.graphics.typeface.HorizontalSelectorCompoundView;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.sending.LMBSendingDataProcess;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConnecteurStateActivity extends RCActivity {

    /**
     * Intent extra key read in initSelector: true or absent opens the incoming list, false opens
     * the outgoing one.
     */
    public static final String OPEN_MESSAGES_IN = "open_messages_in";

    /**
     * Rows per page: getView divides a position by this to get its page, and DelayedQuery uses it
     * as both LIMIT count and offset step, so page 3 reads rows 300 to 399.
     */
    protected static int nbrMessageParPage = 100;
    /**
     * Page of the row last bound by getView. It is shared by the adapter and the static
     * DelayedQuery loader, which measures its read-ahead from it. It is reset to 0 whenever a new
     * adapter is built.
     */
    protected static int currentPage = 0;
    /**
     * How many pages past currentPage the loader keeps reading before it stops; with currentPage 0
     * it reads pages 0 to 5, that is up to 600 rows.
     */
    protected static int nbrPageAffiche = 5;

    /**
     * Read once when the activity object is built; it picks the tablet or phone layouts, header
     * strings and separator handling throughout.
     */
    private boolean isTabMode = CommonsCore.isTabMode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isTabMode) {
            setContentView(R.layout.popup_etat_connecteur);
        } else {
            setContentView(R.layout.p_popup_etat_connecteur);
        }

        // Both formatters are set before initContent builds the list, so they exist before any row
        // is bound. requestFormatter parses the stored date strings and formmatter renders them
        // for display.
        formmatter = LMBDateFormatters.getDateAndTimeFormatter();
        requestFormatter = LMBDateFormatters.getFormatterForRequest();

        initContent();
    }

    private ImageViewColored piecesRefresh;
    private ProgressBar barPieces;
    private TextView piecesState;
    private TextView piecesNumberState;
    private Button btnRelancePiecesErreur;

    private TextView imagesState;
    private TextView imagesNumberState;
    private ImageViewColored imagesRefresh;
    private ProgressBar barImages;
    private Button btnRelanceImagesErreur;
    private TextView internetState;
    private View internetNo;
    private View internetOk;


    private View separatorTraite;
    private View separatorSent;
    private TextView headerRefState;
    private TextView headerTraite;
    private TextView headerSent;
    private TextView nbMsgRecus;
    private TextView nbMsgEnvoyer;
    private HorizontalSelectorCompoundView selectorMessages;
    private ListView messagesList;

    /**
     * Binds every view before initSelector and initHeaderInfo, which write into them; initSearch
     * runs last, after the list and its selection are set up.
     */
    private void initContent() {
        selectorMessages = (HorizontalSelectorCompoundView) findViewById(R.id.selector_messages);
        internetState = (TextView) findViewById(R.id.internet_state);
        nbMsgRecus = (TextView) findViewById(R.id.nb_waiting_msg_recus);
        nbMsgEnvoyer = (TextView) findViewById(R.id.nb_waiting_msg_envoyes);
        imagesState = (TextView) findViewById(R.id.images_state);
        imagesNumberState = (TextView) findViewById(R.id.images_number_state);
        imagesRefresh = (ImageViewColored) findViewById(R.id.images_refresh);
        barImages = (ProgressBar) findViewById(R.id.images_progress);
        btnRelanceImagesErreur = (Button) findViewById(R.id.btn_relance_images_erreur);
        piecesState = (TextView) findViewById(R.id.pieces_state);
        piecesNumberState = (TextView) findViewById(R.id.pieces_number_state);
        piecesRefresh = (ImageViewColored) findViewById(R.id.pieces_refresh);
        barPieces = (ProgressBar) findViewById(R.id.pieces_progress);
        btnRelancePiecesErreur = (Button) findViewById(R.id.btn_relance_pieces_erreur);

        findViewById(R.id.validate).setOnClickListener(onValidate);
        findViewById(R.id.send_ventes).setOnClickListener(onSendVentes);
        findViewById(R.id.send_datas).setOnClickListener(onSendDatas);

        headerRefState = (TextView) findViewById(R.id.header_line_ref_state);
        headerTraite = (TextView) findViewById(R.id.header_line_traite);
        headerSent = (TextView) findViewById(R.id.header_line_sent);
        separatorTraite = findViewById(R.id.separator_traite);
        separatorSent = findViewById(R.id.separator_send);
        internetNo = findViewById(R.id.internet_no);
        internetOk = findViewById(R.id.internet_ok);

        messagesList = (ListView) findViewById(R.id.log_list);
        initSelector();
        initHeaderInfo();


        findViewById(R.id.go_back).setOnClickListener(v -> onBackPressed());

        initSearch();
    }


    /**
     * Stops the current adapter's loader before finishing, so its thread ends its loop instead of
     * reading further pages.
     */
    @Override
    protected boolean executeOnBackPressed() {
        deleteAdapters();
        finish();
        return true;
    }

    /**
     * Does nothing when no list has been built yet; otherwise clears the loader's query so its
     * thread ends and stops calling back.
     */
    private void deleteAdapters(){
        if(adapter != null) {
            adapter.destroy();
        }
    }

    private View.OnClickListener onValidate = v -> {
        Log_User.logClick(Log_User.Element.CONFIG_ETAT_CONNECTEUR_VALIDATE);
        onBackPressed();
    };

    /**
     * Two steps: a warning popup first, and only after confirmation the date picker whose listener
     * requeues the messages.
     */
    private View.OnClickListener onSendDatas = v -> {
        Log_User.logClick(Log_User.Element.CONFIG_ETAT_CONNECTEUR_RENVOIE_DONNEES);
        YesNoPopupNice popup = new YesNoPopupNice(getActivity().getResources().getString(R.string.assistance_procedure),getActivity().getResources().getString(R.string.warning));
        popup.setYesButtonText(getActivity().getResources().getString(R.string.go_on));
        popup.setNoButtonText(getActivity().getResources().getString(R.string.cancel));
        popup.setOnValidateListener(result -> {
            if(result){
                askChooseDate();
            }
        });
        popup.show(ConnecteurStateActivity.this);
    };

    /**
     * Requeues outgoing messages by blanking date_envoi, which is exactly the state that
     * initHeaderInfo and the outgoing rows treat as still waiting to be sent.
     */
    private final DatePickerDialog.OnDateSetListener datePickerFromListener = (view, year, monthOfYear, dayOfMonth) -> {
        Date date = DateUtils.toDate(year, monthOfYear, dayOfMonth);
        // The threshold is midnight of the day before the picked day: picking day D gives D-1 at
        // 00:00, so messages created after the start of D-1 are counted and requeued.
        date = DateUtils.getDateAtFirstHourOfDay(date);
        date = DateUtils.addDayToDate(date, -1);
        // The date string is escaped with sqlEscapeString, and both sides go through SQLite's
        // Datetime() so they compare in one normalised format.
        String where = "Datetime(date_creation)" + " > " + "Datetime(" + DatabaseUtils.sqlEscapeString(LMBDateFormatters.getFormatterForRequest().format(date)) + ")";
        long nb = QueryExecutor.getCountOf("esb_emission_queue", where);
        // The count shown to the user and the update both use the same where clause.
        if (nb > 0) {
            MessagePopupNice.show(ConnecteurStateActivity.this, CommonsCore.getResourceString(getActivity(), R.string.connecteur_x_messages_will_be_sent, String.valueOf(nb)), CommonsCore.getResourceString(getActivity(), R.string.envoi_en_cours));
            String req = "UPDATE esb_emission_queue SET date_envoi = '' WHERE " + where;
            QueryExecutor.rawQuery(req);
        } else {
            // Nothing matches, so only an error popup is shown and no update runs.
            MessagePopupNice.show(ConnecteurStateActivity.this, CommonsCore.getResourceString(getActivity(), R.string.connecteur_no_messages), CommonsCore.getResourceString(getActivity(), R.string.error));
        }
    };

    private View.OnClickListener onSendVentes = v -> {
        Log_User.logClick(Log_User.Element.CONFIG_ETAT_CONNECTEUR_ASSISTANCE_VENTES);
        onClickAssistance();
    };

    private View.OnClickListener onSendLog = v -> {
        Log_User.logClick(Log_User.Element.CONFIG_ETAT_CONNECTEUR_SEND_LOGS);
    };

    /**
     * Same confirm-then-act pattern as onSendDatas, but confirming runs sendDatas directly, with
     * no date to choose.
     */
    private View.OnClickListener onForceLogSending = v -> {
        Log_User.logClick(Log_User.Element.CONFIG_ETAT_CONNECTEUR_SEND_DATA_COPY);
        YesNoPopupNice popup = new YesNoPopupNice(getActivity().getResources().getString(R.string.assistance_procedure),getActivity().getResources().getString(R.string.warning));
        popup.setYesButtonText(getActivity().getResources().getString(R.string.send_button));
        popup.setNoButtonText(getActivity().getResources().getString(R.string.cancel));
        popup.setOnValidateListener(result -> {
            if(result){
                sendDatas();
            }
        });
        popup.show(ConnecteurStateActivity.this);
    };


    public void onClickAssistance() {
        Historique.openVenteAssistance(this);
    }

    /**
     * Opens on today's date taken from DateUtils.getNow(); the chosen date goes to
     * datePickerFromListener.
     */
    private void askChooseDate() {
        DateUtils now = DateUtils.getNow();
        DatePickerDialog dialog = new DatePickerDialog(this, RCCommons.getDatePickerStyle(), datePickerFromListener, now.year, now.month, now.day);
        dialog.setTitle(getActivity().getResources().getString(R.string.send_datas));
        dialog.setMessage(getActivity().getResources().getString(R.string.assistance_send_datas));
        dialog.show();
    }

    /**
     * Sends data for the active profile through LMBSendingDataProcess; the outcome is reported
     * only through the two callbacks, each of which shows a popup.
     */
    private void sendDatas(){
        LMBSendingDataProcess task = new LMBSendingDataProcess(this, ProfileHolder.getInstance().getActiveProfile());
        task.setOnSendingDataProgress(new LMBSendingDataProcess.OnSendingDataProgress() {
            @Override
            public void onTaskEnded() {
                MessagePopupNice.show(ConnecteurStateActivity.this, getActivity().getResources().getString(R.string.operation_successfull), getActivity().getResources().getString(R.string.termine));
            }

            @Override
            public void onTaskFailed() {
                MessagePopupNice.show(ConnecteurStateActivity.this, getActivity().getResources().getString(R.string.error_occur), getActivity().getResources().getString(R.string.error));
            }
        });
        task.execute();
    }

    private SimpleDateFormat formmatter;
    private SimpleDateFormat requestFormatter;
    /**
     * Fills the header from counts taken once at creation; afterwards only the photo and piece
     * sections can be recomputed, through their refresh and retry buttons.
     */
    private void initHeaderInfo() {
        Context context = getActivity();

        // An incoming row counts as waiting whenever statut is not 1, the value getView labels as
        // treated.
        long nbRecusEnAttente = QueryExecutor.getCountOf("esb_reception_queue", "statut != 1");
        // An outgoing row counts as waiting when date_envoi is NULL or empty, matching the
        // outgoing rows' waiting label and the blanking done by the date picker listener.
        long nbEnvoyesEnAttente = QueryExecutor.getCountOf("esb_emission_queue", "date_envoi IS NULL OR date_envoi = \"\"");
        nbMsgRecus.setText(context.getResources().getString(R.string.nb_msg_recus_waiting, String.valueOf(nbRecusEnAttente)));
        nbMsgEnvoyer.setText(context.getResources().getString(R.string.nb_msg_envoyer_waiting, String.valueOf(nbEnvoyesEnAttente)));

        // Only the matching indicator is made visible; the other keeps whatever visibility the
        // layout gives it.
        boolean isConnected = CommonsCore.isNetworkAvailable(context);
        if (isConnected) {
            internetState.setText(context.getResources().getString(R.string.connecte));
            internetOk.setVisibility(View.VISIBLE);
        } else {
            internetState.setText(context.getResources().getString(R.string.non_connecte));
            internetNo.setVisibility(View.VISIBLE);
        }

        imagesRefresh.setOnClickListener(onClickImagesRefresh);
        btnRelanceImagesErreur.setOnClickListener(onClickRelanceImagesErreur);
        barImages.setProgress(0);
        // The bar maximum is the total photo row count and its progress is later set to the saved
        // count, so the bar fills as photos reach 'saved'; the long count is narrowed to int.
        barImages.setMax(Long.valueOf(QueryExecutor.getCountOf("articles_photos")).intValue());
        setEtatArticlePhotos();

        piecesRefresh.setOnClickListener(onClickPiecesRefresh);
        btnRelancePiecesErreur.setOnClickListener(onClickRelancePiecesErreur);
        barPieces.setProgress(0);
        barPieces.setMax(Long.valueOf(QueryExecutor.getCountOf("pieces")).intValue());
        setEtatArticlePieces();
    }

    /**
     * Recolours the refresh icon and recomputes the section; while work is pending,
     * setEtatArticlePhotos sets the icon back to black, so the colour only briefly marks the
     * click.
     */
    private View.OnClickListener onClickImagesRefresh = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            imagesRefresh.setColorId(RCCommons.getColor());
            setEtatArticlePhotos();
        }

    };

    private View.OnClickListener onClickPiecesRefresh = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            piecesRefresh.setColorId(RCCommons.getColor());
            setEtatArticlePieces();
        }

    };

    /**
     * Turns every 'error' photo back to an empty statut, which setEtatArticlePhotos then counts as
     * pending, so the section shows progress again.
     */
    private View.OnClickListener onClickRelanceImagesErreur = v -> {
        String sql = "UPDATE articles_photos SET statut = '' WHERE statut = 'error'";
        DatabaseMaster.getInstance().execSQL(sql);
        setEtatArticlePhotos();
    };

    /**
     * Same reset as for photos, applied to the pieces table.
     */
    private View.OnClickListener onClickRelancePiecesErreur = v -> {
        String sql = "UPDATE pieces SET statut = '' WHERE statut = 'error'";
        DatabaseMaster.getInstance().execSQL(sql);
        setEtatArticlePieces();
    };

    private TextView txtMessageSearch;
    /**
     * The search box appears only when DebugHolder.AF.isMyTablette() is true and the current
     * layout contains txtMessageSearch; otherwise the layout is left as is and no watcher is
     * added.
     */
    private void initSearch(){
        if(!DebugHolder.AF.isMyTablette()) return;
        if((txtMessageSearch = (TextView) findViewById(R.id.txtMessageSearch)) == null) return;
        findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);

        txtMessageSearch.addTextChangedListener(new SimpleTextWatcher() {
            // next holds the earliest time a search may run, and each keystroke moves it forward.
            long next = 0;
            Handler h = new Handler(Looper.getMainLooper());

            @Override
            public void afterTextChanged(Editable s) {
                String txt = ConnecteurStateActivity.this.txtMessageSearch.getText().toString();
                // Debounce example: keys at t=0 and t=300 ms set next to 600, then 900. The first
                // runnable fires near 601, sees 601 <= 900 and skips. The second fires near 901
                // and searches with the text captured at its own keystroke.
                next = System.currentTimeMillis() + 600;
                // only the last keystroke after a short pause triggers the search
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 601 ms delay against a 600 ms window lets the last runnable pass
                        // this strict comparison by about one millisecond.
                        if(System.currentTimeMillis() > next){
                            // Restarts the current adapter's loading with the new filter and keeps
                            // the direction.
                            adapter.setSearch(txt);
                        }
                    }
                }, 601);
            }
        });
    }

    /**
     * Counts photos by statut: 'saved' counts as done and '' or NULL as pending. For example, 40
     * saved out of 50 shows " (40/50)" and, if any row is pending, a visible bar at 40 of 50.
     */
    private void setEtatArticlePhotos() {
        long nbphoto = QueryExecutor.getCountOf("articles_photos", "statut = 'saved'");
        long nbTotal = QueryExecutor.getCountOf("articles_photos");
        String textTotal = " (" + nbphoto + "/" + nbTotal + ")";
        imagesNumberState.setText(textTotal);

        // While rows are pending, progress is shown and the retry button is hidden, so retrying is
        // offered only once nothing is pending.
        if (QueryExecutor.getCountOf("articles_photos", "statut = '' OR statut ISNULL") > 0) {
            imagesRefresh.setVisibility(View.VISIBLE);
            barImages.setVisibility(View.VISIBLE);
            btnRelanceImagesErreur.setVisibility(View.GONE);
            imagesState.setText(getActivity().getResources().getString(R.string.in_progress));
            barImages.setProgress(Long.valueOf(nbphoto).intValue());
            imagesRefresh.setColorId(android.R.color.black);
        } else {
            imagesRefresh.setVisibility(View.GONE);
            barImages.setVisibility(View.GONE);
            imagesState.setText(getActivity().getResources().getString(R.string.termine));
            if (QueryExecutor.getCountOf("articles_photos", "statut = 'error' or statut = ''") > 0) {
                btnRelanceImagesErreur.setVisibility(View.VISIBLE);
            } else {
                btnRelanceImagesErreur.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same logic as setEtatArticlePhotos, applied to the pieces table and its own views.
     */
    private void setEtatArticlePieces() {
        long nbPieces = QueryExecutor.getCountOf("pieces", "statut = 'saved'");
        long nbTotal = QueryExecutor.getCountOf("pieces");
        String textTotal = " (" + nbPieces + "/" + nbTotal + ")";
        piecesNumberState.setText(textTotal);
        if (QueryExecutor.getCountOf("pieces", "statut = '' OR statut ISNULL") > 0) {
            piecesRefresh.setVisibility(View.VISIBLE);
            barPieces.setVisibility(View.VISIBLE);
            btnRelancePiecesErreur.setVisibility(View.GONE);
            piecesState.setText(getActivity().getResources().getString(R.string.in_progress));
            barPieces.setProgress(Long.valueOf(nbPieces).intValue());
            piecesRefresh.setColorId(android.R.color.black);
        } else {
            piecesRefresh.setVisibility(View.GONE);
            barPieces.setVisibility(View.GONE);
            piecesState.setText(getActivity().getResources().getString(R.string.termine));
            if (QueryExecutor.getCountOf("pieces", "statut = 'error' or statut = ''") > 0) {
                btnRelancePiecesErreur.setVisibility(View.VISIBLE);
            } else {
                btnRelancePiecesErreur.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On phone layouts the selector is widened to 300 dp, converted to pixels, and given its
     * labels; the tablet layout keeps its own.
     */
    private void initSelector() {
        if (!CommonsCore.isTabMode()) {
            ViewGroup.LayoutParams params = selectorMessages.getLayoutParams();
            params.width = DisplayUtils.convertDpToPixelInt(300, this);
            selectorMessages.setLayoutParams(params);
            selectorMessages.setSelectorsText(
                    CommonsCore.getResourceString(this, R.string.p_msg_in),
                    CommonsCore.getResourceString(this, R.string.p_msg_out));
        }
        // The listener is attached before initMessages selects a side, so any change that
        // selection triggers reaches onSelectorMessageClick.
        selectorMessages.setOnSelectorChangedListener(onSelectorMessageClick);
        initMessages(getIntent().getBooleanExtra(OPEN_MESSAGES_IN, true));
    }

    /**
     * Each switch builds a fresh adapter with no search filter; clickedIsRight is not read, so any
     * change that is not left means outgoing.
     */
    private final HorizontalSelectorCompoundView.OnSelectorChangedListener onSelectorMessageClick = (clickedIsLeft, clickedIsRight) -> {
        if (clickedIsLeft) {
            initMessageIn("");
        } else {
            initMessageOut("");
        }
    };

    private void initMessages(boolean isMessageIn) {
        if (isMessageIn) {
            selectorMessages.selectLeftSelector();
        } else {
            selectorMessages.selectRightSelector();
        }
    }

    private MessageAdapter adapter;

    /**
     * Rebuilds the list for one direction. The old loader is stopped first so it no longer feeds
     * the replaced adapter, then the new adapter starts its own loading from its constructor.
     */
    private void initMessagesAdapter(boolean isIn, String search) {
        deleteAdapters();
        adapter = new MessageAdapter(isIn);
        messagesList.setAdapter(adapter);
        // currentPage is static and read by the loader, so it restarts at 0 for each new list;
        // otherwise read-ahead would be measured from the old list's scroll position.
        currentPage = 0;
        if (isIn) {
            headerRefState.setText(getActivity().getResources().getString(isTabMode ? R.string.ref_msg : R.string.p_ref_msg));
        } else {
            headerRefState.setText(getActivity().getResources().getString(isTabMode ? R.string.msg_state : R.string.p_msg_state));
        }
        // Only incoming lists show the treated column header and only outgoing ones the sent
        // header; separators are toggled only in tablet mode.
        headerTraite.setVisibility(isIn ? View.VISIBLE : View.GONE);
        headerSent.setVisibility(isIn ? View.GONE : View.VISIBLE);
        if (isTabMode) {
            separatorTraite.setVisibility(isIn ? View.VISIBLE : View.GONE);
            separatorSent.setVisibility(isIn ? View.GONE : View.VISIBLE);
        }
        initExpand();
    }

    private void initMessageIn(String search) {
        initMessagesAdapter(true, search);
    }

    private void initMessageOut(String search) {
        initMessagesAdapter(false, search);
    }

    /**
     * Tapping a row starts a 350 ms ExpandAnimationBottom on its line_to_expand part; a tap while
     * that part's animation is still running is ignored.
     */
    private void initExpand() {
        messagesList.setOnItemClickListener((parent, viewClicked, position, id) -> {
            View expandLayout = viewClicked.findViewById(R.id.line_to_expand);
            Animation animation = expandLayout.getAnimation();
            if (animation == null || animation.hasEnded()) {
                ExpandAnimationBottom expandAnimation = new ExpandAnimationBottom(expandLayout, 350);
                expandLayout.startAnimation(expandAnimation);
            }
        });
    }

    /**
     * Adapter for one direction of messages. msg is replaced whole each time the loader delivers,
     * and the swap always happens on the UI thread through onMessageLoaded.
     */
    private class MessageAdapter extends BaseAdapter {

        private List<HashMap<String, Object>> msg;
        private final boolean in;
        /**
         * Loader for the current query; init replaces it and destroy stops it.
         */
        private DelayedQuery delayedQuery;

        /**
         * Field initialisers, including onMessageLoaded, run before this body, so the first load
         * can already deliver.
         */
        MessageAdapter(boolean in) {
            this.in = in;
            init("");
        }


        /**
         * Stops the running loader and starts a new one with the filter, keeping the direction.
         */
        public void setSearch(String search){
            destroy();
            init(search);
        }

        /**
         * Builds SELECT * over the direction's queue table, newest id first and optionally
         * filtered; msg is emptied until the new loader delivers its first page.
         */
        private void init(String search){
            String query = "SELECT * FROM " + (in ? "esb_reception_queue" : "esb_emission_queue");
            // A non-blank search matches ref_msg_type values containing the text, so abc becomes
            // LIKE '%abc%'; sqlEscapeString only quotes the text, so any % or _ typed keeps its
            // LIKE meaning.
            if(StringUtils.isNotBlank(search)) query += " WHERE ref_msg_type LIKE "+ DatabaseUtils.sqlEscapeString("%"+search+"%");
            query += " ORDER BY id DESC";
            msg = new ArrayList<>();
            delayedQuery = new DelayedQuery(query, new DelayedQuery.OnMessageLoaded() {
                @Override
                public void run(List<HashMap<String, Object>> msg) {
                    onMessageLoaded.run(msg);
                }
            });
            delayedQuery.execute();
        }

        /**
         * Loader callbacks arrive on its worker thread, so the list swap and notify are posted to
         * the UI thread.
         */
        private final DelayedQuery.OnMessageLoaded onMessageLoaded = msg -> runOnUiThread(() ->{
                setMsg(msg);
         });

        /**
         * Takes the delivered list as is, a fresh copy on each delivery, then redraws.
         */
        public void setMsg(List<HashMap<String, Object>> value) {
            msg = value;
            notifyDataSetChanged();
        }

        public void destroy() {
            delayedQuery.destroy();
        }

        @Override
        public int getCount() {
            return msg.size();
        }

        @Override
        public Object getItem(int position) {
            return msg.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds one row and also drives paging: binding a row on a later page asks the loader for
         * more.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgLineHolder holder;
            View view = convertView;
            // Example with 100 rows per page: position 250 is page 2. If currentPage was 1,
            // execute() starts a new read-ahead from the loader's own page counter; it does
            // nothing while a loader thread is still running.
            int nextPage = position / nbrMessageParPage;
            if(nextPage > currentPage) delayedQuery.execute();
            // Updated even when scrolling back up, so the read-ahead limit follows the row bound
            // last.
            currentPage = nextPage;

            if (view == null) {
                // Both directions use the same msg_in row layout; the views for each direction are
                // shown or hidden further down.
                if(isTabMode) {
                    view = getLayoutInflater().inflate(R.layout.line_etat_connecteur_msg_in, parent, false);
                } else {
                    view = getLayoutInflater().inflate(R.layout.p_line_etat_connecteur_msg_in, parent, false);
                }
                holder = new MsgLineHolder();

                holder.id = (TextView) view.findViewById(R.id.id_msg);
                holder.type = (TextView) view.findViewById(R.id.type_msg);
                holder.refEtat = (TextView) view.findViewById(R.id.ref_etat);
                holder.layoutRef = (LinearLayout) view.findViewById(R.id.layout_ref);
                holder.traite = (TextView) view.findViewById(R.id.text_traite);
                holder.creation = (TextView) view.findViewById(R.id.creation_date);
                holder.envoi = (TextView) view.findViewById(R.id.envoi_date);
                holder.msg = (TextView) view.findViewById(R.id.msg_content);
                holder.expandLine = (LinearLayout) view.findViewById(R.id.line_to_expand);
                holder.separatorRef = view.findViewById(R.id.separator_ref);
                holder.layoutTraite = view.findViewById(R.id.layout_traite);
                holder.separatorTraite = view.findViewById(R.id.separator_traite);
                holder.separatorEnvoiDate = view.findViewById(R.id.separator_envoi_date);
                holder.traiteVal = view.findViewById(R.id.traite_val);
                holder.traiteCancel = view.findViewById(R.id.traite_cancelled);
                view.setTag(holder);
            } else {
                holder = (MsgLineHolder) view.getTag();
                // A recycled row whose expandable part is still visible is not reused: a new row
                // is inflated from the layout, so the expansion does not carry over to another
                // message.
                if(holder.expandLine.getVisibility() == View.VISIBLE) {
                    if(isTabMode) {
                        view = getLayoutInflater().inflate(R.layout.line_etat_connecteur_msg_in, parent, false);
                    } else {
                        view = getLayoutInflater().inflate(R.layout.p_line_etat_connecteur_msg_in, parent, false);
                    }
                    holder = new MsgLineHolder();
                    holder.id = (TextView) view.findViewById(R.id.id_msg);
                    holder.type = (TextView) view.findViewById(R.id.type_msg);
                    holder.refEtat = (TextView) view.findViewById(R.id.ref_etat);
                    holder.layoutRef = (LinearLayout) view.findViewById(R.id.layout_ref);
                    holder.traite = (TextView) view.findViewById(R.id.text_traite);
                    holder.creation = (TextView) view.findViewById(R.id.creation_date);
                    holder.envoi = (TextView) view.findViewById(R.id.envoi_date);
                    holder.msg = (TextView) view.findViewById(R.id.msg_content);
                    holder.expandLine = (LinearLayout) view.findViewById(R.id.line_to_expand);
                    holder.separatorRef = view.findViewById(R.id.separator_ref);
                    holder.layoutTraite = view.findViewById(R.id.layout_traite);
                    holder.separatorTraite = view.findViewById(R.id.separator_traite);
                    holder.separatorEnvoiDate = view.findViewById(R.id.separator_envoi_date);
                    holder.traiteVal = view.findViewById(R.id.traite_val);
                    holder.traiteCancel = view.findViewById(R.id.traite_cancelled);
                    view.setTag(holder);
                }
            }
            HashMap<String, Object> msg = this.msg.get(position);

            // Any failure while binding, for example toString() on a NULL column value, falls to
            // the catch that blanks the row.
            try {
                Date date;
                if (in) {
                    holder.layoutTraite.setVisibility(View.VISIBLE);
                    holder.envoi.setVisibility(View.GONE);
                    holder.layoutRef.setVisibility(View.VISIBLE);
                    if (isTabMode) {
                        holder.separatorRef.setVisibility(View.VISIBLE);
                        holder.separatorTraite.setVisibility(View.VISIBLE);
                        holder.separatorEnvoiDate.setVisibility(View.GONE);
                    }
                    holder.id.setText(msg.get("id").toString());
                    holder.type.setText(msg.get("ref_msg_type").toString());
                    holder.msg.setText(msg.get("message").toString());
                    // id_objet_lmb may be NULL; the text is then cleared explicitly so a recycled
                    // row never keeps another message's reference.
                    if (msg.get("id_objet_lmb") != null) {
                        holder.refEtat.setText(msg.get("id_objet_lmb").toString());
                    } else {
                        holder.refEtat.setText("");
                    }

                    // Status label: 1 shows treated with the validated icon; 0, 2, 3 and 4 show
                    // waiting, pending, pending bulk or locked with the cancelled icon. Any other
                    // value matches no case and leaves the label and icons untouched.
                    int statut = GetterUtil.getInt(msg, "statut");
                    switch (statut) {
                    case 0:
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_en_attente));
                        holder.traiteCancel.setVisibility(View.VISIBLE);
                        holder.traiteVal.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_pending));
                        holder.traiteCancel.setVisibility(View.VISIBLE);
                        holder.traiteVal.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_traited));
                        holder.traiteCancel.setVisibility(View.GONE);
                        holder.traiteVal.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_locked));
                        holder.traiteCancel.setVisibility(View.VISIBLE);
                        holder.traiteVal.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_pending_bulk));
                        holder.traiteCancel.setVisibility(View.VISIBLE);
                        holder.traiteVal.setVisibility(View.GONE);
                        break;
                    }

                    // An unparsable creation date leaves the cell empty instead of failing the
                    // whole row.
                    try {
                        date = requestFormatter.parse(msg.get("date_creation").toString());
                        holder.creation.setText(formmatter.format(date));
                    } catch (ParseException e) {
                        holder.creation.setText("");
                        e.printStackTrace();
                    }
                } else {
                    holder.envoi.setVisibility(View.VISIBLE);
                    holder.layoutRef.setVisibility(View.GONE);
                    if (isTabMode) {
                        holder.separatorRef.setVisibility(View.GONE);
                        holder.separatorEnvoiDate.setVisibility(View.VISIBLE);
                    }

                    // A NULL date_envoi becomes an empty string, which fails to parse so the sent
                    // cell goes blank, and which counts as not yet sent further down.
                    String dateEnvoi = msg.get("date_envoi") != null ? msg.get("date_envoi").toString() : "";
                    try {
                        date = requestFormatter.parse(msg.get("date_creation").toString());
                        holder.creation.setText(formmatter.format(date));
                    } catch (ParseException e) {
                        holder.creation.setText("");
                    }
                    try {
                        Date date2 = requestFormatter.parse(dateEnvoi);
                        holder.envoi.setText(formmatter.format(date2));
                    } catch (ParseException e) {
                        holder.envoi.setText("");
                    }
                    holder.id.setText(msg.get("id").toString());
                    holder.type.setText(msg.get("ref_msg_type").toString());
                    holder.msg.setText(msg.get("message").toString());
                    // The sent state follows date_envoi alone: any non-blank value counts as
                    // treated, so blanking it from the date picker turns the row back to waiting.
                    if (StringUtils.isNotBlank(dateEnvoi)) {
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_traited));
                        holder.traiteCancel.setVisibility(View.GONE);
                        holder.traiteVal.setVisibility(View.VISIBLE);
                    } else {
                        holder.traite.setText(getActivity().getResources().getString(R.string.msg_en_attente));
                        holder.traiteCancel.setVisibility(View.VISIBLE);
                        holder.traiteVal.setVisibility(View.GONE);


                    }
                }
            } catch (Exception ex) {
                // Fallback that clears every text and hides both icons, so a recycled row shows
                // nothing stale.
                ex.printStackTrace();
                holder.id.setText("");
                holder.type.setText("");
                holder.msg.setText("");
                holder.refEtat.setText("");
                holder.traite.setText("");
                holder.creation.setText("");
                holder.envoi.setText("");
                holder.traiteCancel.setVisibility(View.GONE);
                holder.traiteVal.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Per-row cache of looked-up views, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private static class MsgLineHolder {
        TextView id;
        TextView type;
        TextView refEtat;
        LinearLayout layoutRef;
        View layoutTraite;
        TextView traite;
        TextView creation;
        TextView envoi;
        TextView acquitte;
        TextView msg;
        View traiteVal;
        View traiteCancel;
        View acquitteVal;
        View acquitteCancel;
        LinearLayout expandLine;
        View separatorRef;
        View separatorTraite;
        View separatorEnvoiDate;
    }

    /**
     * Background pager over one SQL query. It appends each page to allMessage and hands the
     * listener a copy of everything read so far. execute does nothing while a previous thread is
     * still recorded, and destroy ends the loop by clearing baseQuery.
     */
    private static class DelayedQuery {

        /**
         * Next page to read; it is kept across execute calls, so later reads continue after the
         * rows already loaded.
         */
        private int page = 0;
        private String baseQuery;
        private List<HashMap<String, Object>> allMessage;
        private OnMessageLoaded listener;
        /**
         * Set while a loading thread runs and cleared by that thread when it ends.
         */
        private Thread thread;

        public DelayedQuery(String query, OnMessageLoaded listener) {
            allMessage = new ArrayList<>();
            this.baseQuery = query;
            this.listener = listener;
        }

        /**
         * Example for a fresh loader with currentPage 0: pages 0 to 5 are read with pauses of 100,
         * 200 ... 600 ms after each, about 2.1 s in all. The loop then stops because page 6
         * exceeds 0 + 5.
         */
        private void execute() {
            if (thread != null) return;
            thread = Utils.ThreadUtils.createAndStart(getClass(), "execute", new Runnable() {
                @Override
                public void run() {
                    // loads pages until a few pages past the displayed one or until no more rows
                    while (baseQuery != null) {
                        int size = executePage();
                        page++;
                        // The pause grows with the page count, so later pages arrive more and more
                        // slowly.
                        Utils.sleep(page * 100);
                        if(page > currentPage + nbrPageAffiche) {
                            break;
                        }
                        // An empty page still went through executePage's delivery and its pause
                        // before this check ends the loop.
                        if(size <= 0) {
                            break;
                        }
                    }
                    // Cleared last so that a later execute, such as one from getView, can start a
                    // new thread.
                    thread = null;
                }
            });
        }

        private int executePage(){
            // Uses the LIMIT offset, count form: page 2 with 100 rows per page gives LIMIT 200,
            // 100.
            String query = baseQuery + " LIMIT " + (nbrMessageParPage * page) + ", " + nbrMessageParPage;
            List<HashMap<String, Object>> msg = QueryExecutor.rawSelect(query);
            allMessage.addAll(msg);
            // A copy of the accumulated list is passed every time, so the adapter always sees every row
            // loaded so far. Nothing is delivered once destroy() has cleared baseQuery.
            if(baseQuery != null) listener.run(new ArrayList<>(allMessage));
            return msg.size();
        }

        /**
         * Clearing the query ends the loader loop at its next check.
         */
        private void destroy(){
            baseQuery = null;
        }

        public interface OnMessageLoaded {
            public void run(List<HashMap<String, Object>> msg);
        }

    }

}
