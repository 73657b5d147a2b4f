/*
 * Gathers the print and email choices made at checkout for the current document and turns them
 * into print jobs, an article effect and mail sends. Subclasses supply the form lines through
 * getLines() and the expand control through initExpandLine(), and build those lines from the
 * factory methods here, which share the expanded flag, modeleTicketLines and lstDocModeleQties
 * with the bloc. getModeleTicketLines() must run before save, getTotalQteToPrint or
 * getLstDocModeleQties, because it creates both lists; the model lines' onValidate callbacks then
 * fill lstDocModeleQties. save(Runnable) queues the document with that list and runs the duplicata
 * effect, and printLiasse prints the first entry as a liasse. The mail lines match the typed
 * address against known clients and may offer to associate or create one.
 */
package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.searchComponants.SearchEditText;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.view.fillField.DisplayFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TicketQuantityFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TicketToggleFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.utils.DocModeleQty;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.RCRecuPaiementWrapper;
import fr.zalritia.core.printer.wrappers.avoir.ClientAvoirWrapper;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.core.process.effetArticle.ArticleEffetProcess_Document;
import fr.zalritia.core.process.effetArticle.effects.TicketDuplicata;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;

public abstract class PrintBloc extends FillFieldBloc {

    /**
     * Activité d'encaissement à laquelle ce bloc est rattaché
     */
    protected Activity activity;
    /**
     * Null until getPrintTicketLine() or a subclass creates it; save and printLiasse treat null as
     * "no printing requested".
     */
    protected PrintTicketLine printTicketLine;
    /**
     * Captured once from DocHolder at construction, so a later change of the current document is
     * not seen by this bloc.
     */
    protected LMDocument doc;
    private ImageViewColored imgv;
    /**
     * Flipped by expandAllLines; the quantity lines' setExpanded overrides AND their argument with
     * this flag and with the print toggle's value.
     */
    protected boolean expanded = false;
    /**
     * Created lazily by getPrintRecu(); PrintTicketLine.onToggled only reaches it once it exists.
     */
    protected TicketQuantityFillFieldLine recuLine;
    /**
     * Created lazily by getTicketCadeauLine(); stays null if no subclass asks for it.
     */
    private TicketQuantityFillFieldLine cadeauLine;

    /**
     * Looked up in initOtherBlocContents, so expandAllLines must not run before that method.
     */
    private View changePrinter;
    /**
     * Assigned only by getPrintFacture(); GenerateFactureLine and getPrintFactureInfo read it and
     * handle null.
     */
    private TicketQuantityFillFieldLine factureQtyLine;
    private Drawable icone;
    /**
     * updateMails and getTotalQteToPrintAndToSend use this without a null check, so
     * getSendTicketLine must have been called first.
     */
    private SendMailTicket sendTicketLine;

    /**
     * Replaced by each getModeleTicketLines call; onIncremented sums over it and
     * PrintTicketLine.onToggled expands every entry.
     */
    private List<TicketQuantityFillFieldLine> modeleTicketLines;

    /**
     * activity, doc and icone are set before init(), so getLines() can use them. Because
     * getLines() runs inside this constructor, field initialisers of a subclass have not run yet
     * when it is called.
     */
    public PrintBloc(Activity activity, String title, Drawable icone){
        super(title);
        this.activity = activity;
        this.doc = DocHolder.getInstance().getCurrentDoc();
        this.icone = icone;
        init();
    }

    /**
     * Each returned line is added to the bloc in list order by init().
     */
    protected abstract List<FillFieldLine> getLines();

    //On init tout les fillFieldLines
    private void init() {
        for (FillFieldLine line : getLines()){
            addFieldFillLine(line);
        }
    }

    /**
     * Calls the inherited save() first, then decides on printing. With the print toggle on, the
     * document is queued with every model entry and the duplicata effect gets the summed copy
     * count. For example, entries of 2 and 1 copies give TicketDuplicata(3). With the toggle off
     * or absent, the effect still runs with 0. onEnd runs only from the effect's callback.
     */
    public void save(Runnable onEnd) {
        save();
        // A null printTicketLine counts as "do not print", so nothing is queued.
        if(printTicketLine != null && printTicketLine.getValue()) {
            DocQueueBuilder.getInstance().queue(doc, lstDocModeleQties);
            launchEffetDuplicata(getTotalQteToPrint(), onEnd);
            Log_Dev.printers.i(getClass(), "sendOrderPrint", "Ticket(s) placé dans la file d'attente pour impression : " + getLogFrom(lstDocModeleQties));
        } else {
            launchEffetDuplicata(0, onEnd);
            Log_Dev.printers.i(getClass(), "sendOrderPrint", "Pas d'impression de ticket demandé");

        }
    }

    /**
     * The Boolean answer of the effect process is ignored; onEnd runs whenever the callback fires,
     * so it must not be null.
     */
    private void launchEffetDuplicata(int qty, final Runnable onEnd){
        Log_Dev.effetArticle.d(DocValidationProcess.class, "launchEffetDuplicata", "Lancement de l'effet de ticket duplicata.");
        ArticleEffetProcess_Document.processed(activity, doc, new TicketDuplicata(qty), LMBArticleEffetAssocie.Declenchement.vente_validation, new GetResponse<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                onEnd.run();
            }
        });
    }

    /**
     * Prints only when the print toggle is on, its liasse box is checked and the favourite printer
     * both accepts and has a liasse. Otherwise onEnd runs at once. isLiasse reads a checkbox
     * created in PrintTicketLine.initOtherContent, so that view must exist before this is called.
     */
    public void printLiasse(Runnable onEnd){
        if(this.printTicketLine != null && this.printTicketLine.getValue() && printTicketLine.isLiasse()) {
            LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
            // Only the first model entry is printed as a liasse; an empty list skips printing and
            // just ends.
            if (printer != null && printer.AcceptsLiasse() && printer.hasLiasse() && !lstDocModeleQties.isEmpty()) {
                new PrintLiasse().start(lstDocModeleQties.get(0), printer, onEnd);
            } else {
                onEnd.run();
            }
        } else {
            onEnd.run();
        }
    }

    /**
     * Sums the quantities of all model entries, for example 2 and 1 give 3; an empty list gives 0.
     * lstDocModeleQties must already exist through getModeleTicketLines.
     */
    public int getTotalQteToPrint(){
        int i = 0;
        for(DocModeleQty docQty : lstDocModeleQties){
            i += docQty.getQuantite();
        }
        return i;
    }

    /**
     * Adds one to the printed total when the mail toggle is on, so 3 printed copies plus a mail
     * give 4.
     */
    public int getTotalQteToPrintAndToSend(){
        int i = 0;
        for(DocModeleQty docQty : lstDocModeleQties){
            i += docQty.getQuantite();
        }
        if(sendTicketLine().getValue()){
            i++;
        }
        return i;
    }

    /**
     * Lazy creation through the overridable initPrintTicketLine, so a subclass can supply its own
     * line type.
     */
    public PrintTicketLine getPrintTicketLine(){
        if(printTicketLine == null){
            printTicketLine = initPrintTicketLine();
        }
        return printTicketLine;
    }

    /**
     * Override point for subclasses that need a different print toggle.
     */
    protected PrintTicketLine initPrintTicketLine(){
        return new PrintTicketLine();
    }

    /**
     * Lazy; the first call creates the line through initCadeauLine.
     */
    public TicketQuantityFillFieldLine getTicketCadeauLine(){
        if(cadeauLine == null){
            cadeauLine = initCadeauLine();
        }
        return cadeauLine;
    }

    /**
     * The gift line shows only when its caller, the whole bloc and the print toggle all ask for
     * it. Its onValidate is empty, so gift copies are never added to lstDocModeleQties here.
     */
    protected TicketQuantityFillFieldLine initCadeauLine(){
        return new TicketQuantityFillFieldLine(activity, new TicketOptionManager.PrintTicketCadeauOptionManager(), Log_User.Element.ENCAISSEMENT_IMPRIMER_TICKET_CADEAU) {
            @Override
            public void setExpanded(boolean expanded) {
                super.setExpanded(expanded && PrintBloc.this.expanded && getPrintTicketLine().getValue());
            }

            @Override
            protected void onValidate(LMBImpressionTicketModele model, int qtyToPrint) {}

            @Override
            protected LMBImpressionTicketModele.ImpressionTicketModelType getTicketModelType() {
                return LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau;
            }

        };
    }

    /**
     * Lazy; the first call creates the line through initRecuLine.
     */
    public TicketQuantityFillFieldLine getPrintRecu(){
        if(recuLine == null) {
            recuLine = initRecuLine();
        }
        return recuLine;
    }

    /**
     * Receipts have no ticket model type, hence the null; each payment gets its own receipt
     * wrapper.
     */
    protected TicketQuantityFillFieldLine initRecuLine(){
        return new TicketQuantityFillFieldLine(activity, new TicketOptionManager.PrintRecuOptionManager(), Log_User.Element.ENCAISSEMENT_IMPRIMER_RECU) {
            @Override
            protected LMBImpressionTicketModele.ImpressionTicketModelType getTicketModelType() {
                return null;
            }

            @Override
            public void setExpanded(boolean expanded) {
                super.setExpanded(expanded && PrintBloc.this.expanded && getPrintTicketLine().getValue());
            }

            @Override
            public void onValidate(LMBImpressionTicketModele model, int qtyToPrint) {
                // The index keeps counting across copies. Two copies of a sale with three payments
                // queue six wrappers with indices 0 to 5: payments one to three as 0, 1, 2, then
                // again as 3, 4, 5.
                int i = 0;
                for (int k = 0; k < qtyToPrint; k++) {
                    for (Reglement reg : doc.getReglements().getList()) {
                        RCSinglePrinterManager.Queue(new RCRecuPaiementWrapper(doc, reg, i));
                        i++;
                    }
                }

            }
        };
    }

    /**
     * Builds a new invoice quantity line on every call and replaces factureQtyLine, so only the
     * last one built is seen by GenerateFactureLine and getPrintFactureInfo.
     */
    protected TicketQuantityFillFieldLine getPrintFacture(){
        return  (factureQtyLine = new TicketQuantityFillFieldLine(activity, new TicketOptionManager.PrintFactureOptionManager() {
            @Override
            public String getTitle(Context context) {return context.getString(R.string.facture);}

            @Override
            public boolean isVisible() {
                // The invoice quantity line is visible only when the option manager allows it and
                // a generate-invoice line exists and is switched on.
                return super.isVisible() && PrintBloc.this.generateFactureLine != null && PrintBloc.this.generateFactureLine.getValue();
            }
        }, 1, Log_User.Element.ENCAISSEMENT_IMPRIMER_FACTURE) {
            @Override
            protected LMBImpressionTicketModele.ImpressionTicketModelType getTicketModelType() {
                return LMBImpressionTicketModele.ImpressionTicketModelType.facture;
            }

            // Unlike the ticket lines, this passes the request through without checking the bloc's
            // expanded flag; GenerateFactureLine supplies toggled && isExpanded instead.
            @Override
            public void setExpanded(boolean expanded) {
                super.setExpanded(expanded);
            }

            @Override
            public void onValidate(LMBImpressionTicketModele model, int validatedQty) {
                System.out.println("Debug Print Facture");
                System.out.println("Fin Print Facture");
            }
        });
    }

    /**
     * Returns a new drawer switch line on each call.
     */
    protected SwitchCaisseTiroir getSwitchTC(){
        return new SwitchCaisseTiroir(activity.getString(R.string.change_tiroir_caisse));
    }

    public SendMailTicket getSendTicketLine(){
        return getSendTicketLine(null);
    }

    /**
     * The listener is kept only when the line is first built; later calls with another listener
     * get the existing line with the first listener.
     */
    public SendMailTicket getSendTicketLine(OnUpdateClientListener listener){
        if(sendTicketLine == null){
            sendTicketLine = new SendMailTicket(listener);
        }
        return sendTicketLine;
    }

    /**
     * Replaced by each getGenerateFactureLine call; the invoice option manager's visibility test
     * and getPrintFactureInfo read it.
     */
    private GenerateFactureLine generateFactureLine;
    protected GenerateFactureLine getGenerateFactureLine(IGenerateFacture listener){
        generateFactureLine = new GenerateFactureLine(listener);
        return generateFactureLine;
    }

    /**
     * Rebuilds both the model lines and the entry list from every ticket model of the terminal's
     * ticket type. The current ticket model starts at the configured number of copies and the
     * others at 0. With three models, the current one set to 2 copies gives starting quantities 2,
     * 0 and 0. With no models at all, no lines are returned but the list gets the default model
     * with 1 copy, so printing still has an entry.
     */
    protected List<TicketQuantityFillFieldLine> getModeleTicketLines(){
        modeleTicketLines = new ArrayList<>();
        List<LMBImpressionTicketModele> lstModel = TicketModelManager.getAllTicketModel(TicketModelManager.getInstance().getCaisseTicketModelType());
        lstDocModeleQties = new ArrayList<>();
        for (LMBImpressionTicketModele mdl : lstModel) {
            // Models are matched by key value, not by object identity.
            int qty = TicketModelManager.getInstance().getTicketModele().getKeyValue() == mdl.getKeyValue() ?
                    RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().getPrintNbCopies() : 0;
            TicketQuantityFillFieldLine fillFieldLine = new TicketQuantityFillFieldLine(activity, mdl, new TicketOptionManager.PrintTicketOptionManager(), qty, Log_User.Element.ENCAISSEMENT_IMPRIMER_TICKET) {

                @Override
                protected void onValidate(LMBImpressionTicketModele model, int qtyToPrint) {
                    // Saving a line records its model with the quantity chosen on its spinner.
                    lstDocModeleQties.add(new DocModeleQty(model, qtyToPrint));
                }

                @Override
                public void setExpanded(boolean expanded) {
                    super.setExpanded(expanded && PrintBloc.this.expanded && getPrintTicketLine().getValue());
                }

                @Override
                protected LMBImpressionTicketModele.ImpressionTicketModelType getTicketModelType() {
                    return mdl.getModelType();
                }

                @Override
                protected void onIncremented(int qty) {
                    // Sums the current value of every model line, not just this one, so the
                    // duplicata limit covers all models together.
                    int totalQuantity = 0;
                    for (TicketQuantityFillFieldLine fillFieldLine : modeleTicketLines){
                        totalQuantity += fillFieldLine.getValue();
                    }
                    // More than one copy in total needs the vendor's duplicata admin right, or a
                    // supervisor's permission when supervisor intervention is enabled.
                    if(totalQuantity > 1 && !VendeurHolder.getCurrentVendeur().canAdminImpressionDuplicata()){
                        if(ActionAccess.getInstance().interventionSuperviseur()) {
                            // The lambda needs an effectively final copy of the running total.
                            final int totalQty = totalQuantity;
                            PermissionsManager.getInstance().askPermDuplicata(activity, (hasPerm, superviseur) -> {
                                if (!hasPerm) {
                                    // A refused permission puts this spinner back at position 0
                                    // when other lines already hold copies, or at position 1
                                    // otherwise. For example, raising this line to 1 while another
                                    // line holds 1 gives a total of 2, which is more than 1, so
                                    // position 0 is used.
                                    spinnerQuantity.setSelection(totalQty > qty ? 0 : 1);
                                }
                            });
                        } else {
                            // Without supervisor intervention the spinner is reset the same way at
                            // once and a toast tells the vendor that authorisation is needed.
                            spinnerQuantity.setSelection(totalQuantity > qty ? 0 : 1);
                            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
                        }
                    }
                }
            };
            modeleTicketLines.add(fillFieldLine);
        }
        // Fallback entry for terminals without any ticket model.
        if (modeleTicketLines.isEmpty()) {
            lstDocModeleQties.add(new DocModeleQty(TicketModelManager.getInstance().getDefaultTicketModel(), 1));
        }
        return modeleTicketLines;
    }

    /**
     * Saves each model line first so that their onValidate callbacks push entries into
     * lstDocModeleQties before it is returned. modeleTicketLines must exist, which means
     * getModeleTicketLines has already run.
     */
    public List<DocModeleQty> getLstDocModeleQties(){
        for (TicketQuantityFillFieldLine ticketLines : modeleTicketLines){
            ticketLines.save();
        }
        return lstDocModeleQties;
    }
    private SendMailFacture sendFacture;
    /**
     * Replaces sendFacture on each call; updateMails and getPrintFactureInfo use the last one
     * built.
     */
    protected FillFieldLine getSendFacturesLine(IGenerateFacture listener){
        sendFacture = new SendMailFacture(listener);
        return sendFacture;
    }

    /**
     * Unlike getSendTicketLine this never creates the line and may return null.
     */
    public SendMailTicket sendTicketLine(){
        return sendTicketLine;
    }
    /**
     * Returns the field as is, possibly null, without the lazy creation done by
     * getPrintTicketLine.
     */
    public PrintTicketLine printTicketLine(){
        return printTicketLine;
    }

    @Override
    protected int getBlocViewResId() {
        return R.layout.ticket_data_bloc;
    }

    @Override
    public int getTitleResId() {
        return R.id.ticket_data_bloc_title;
    }

    @Override
    public int getContainerResId() {
        return R.id.ticket_data_bloc_container;
    }

    /**
     * Sets up the header icon in white, the printer switch and, in debug or staging builds only, a
     * gear that opens the test print screen. initExpandLine runs last, so the subclass sees every
     * view already found.
     */
    @Override
    public void initOtherBlocContents() {
        imgv = mLayout.findViewById(R.id.ticket_data_bloc_icone);
        imgv.setImageDrawable(icone);
        imgv.setColorId(R.color.blanc);

        if(DebugHolder.isDebugOrStaging()) {
            View gear = mLayout.findViewById(R.id.encaissement_ticket_options);
            gear.setVisibility(View.VISIBLE);
            gear.setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.ENCAISSEMENT_CHANGER_TICKETS_OPTIONS);
                // The activity class comes from ActivityBridge at click time, not at setup.
                Class clazz = ActivityBridge.getInstance().getTestImpressionActivity();
                Intent intent = new Intent(activity, clazz);
                activity.startActivity(intent);
            });
        }

        changePrinter = mLayout.findViewById(R.id.encaissement_img_printer);
        changePrinter.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CHANGER_TICKETS_PRINTER) {
            @Override
            public void performClick(View v) {
                // Opens the printer chooser with no change listener, so nothing here reacts to the
                // selection.
                SwitchDevicePopup.Printers.build().open(activity, null);
            }
        });

        initExpandLine();
    }

    protected abstract void initExpandLine();

    /**
     * Each call flips the state, so two calls return to the start. The printer switch follows the
     * new state, and toggle, quantity and drawer lines receive it; the quantity lines then apply
     * their own extra conditions.
     */
    protected void expandAllLines(){
        expanded = !expanded;
        changePrinter.setVisibility(expanded ? View.VISIBLE:View.GONE);

        for(FillFieldLine ffl  : getFieldLines()) {
            if (ffl instanceof TicketToggleFillFieldLine){
                ((TicketToggleFillFieldLine)ffl).setExpanded(expanded);
            }
            if(ffl instanceof TicketQuantityFillFieldLine) {
                ((TicketQuantityFillFieldLine)ffl).setExpanded(expanded);
            }
            if(ffl instanceof SwitchCaisseTiroir){
                ((SwitchCaisseTiroir)ffl).setExpanded(expanded);
            }
        }
    }

    /**
     * Null until getModeleTicketLines runs; filled by the model lines' onValidate or by the
     * default-model fallback.
     */
    private List<DocModeleQty> lstDocModeleQties;




    /**
     * Builds a log string such as " - X qte 2 - " for each entry. A null list gives an empty
     * string, and any exception while reading entries is swallowed so logging cannot interrupt
     * save; the text built so far is returned.
     */
    private String getLogFrom(List<DocModeleQty> lstDocModeleQties){
        if(lstDocModeleQties == null){
            return "";
        }
        String result = "";
        try {
            for (DocModeleQty e : lstDocModeleQties) {
                result += " - " + e.getModele().getLib() + " qte " + e.getQuantite() + " - ";
            }
        } catch (Exception e){}
        return result;
    }

    /**
     * Refreshes the ticket mail field and, if it exists, the invoice mail field from DocHolder's
     * current client; the ticket mail line must already exist.
     */
    public void updateMails() {
        sendTicketLine.updateMail();
        if (sendFacture != null) {
            sendFacture.updateMail();
        }
    }

    //Gestion onglet changement tiroir-caisse
    private static class SwitchCaisseTiroir extends DisplayFieldLine {
        private boolean expanded = false;
        public SwitchCaisseTiroir(String label) {
            super(label, LINE_STYLE.BASIC, label);
        }

        @Override
        public int getResLayoutId() { return R.layout.switch_tiroir_caisse; }

        @Override
        public int getTitleResId() { return R.id.txt; }
        @Override
        public int getValueResId() { return R.id.txt; }

        @Override
        public void initOtherContent(final Context context) {
            valueTv.setPaintFlags(valueTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            valueTv.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_SWITCH_DEVICE) {
                @Override
                public void performClick(View v) {
                    SwitchDevicePopup.Builder popup;
                    // Both branches build the cash drawer chooser.
                    if (TerminalCaisseHolder.getInstance().hasTiroir()) {
                        popup = SwitchDevicePopup.TiroirsCaisse.build(context);
                    } else {
                        popup = SwitchDevicePopup.TiroirsCaisse.build(context);
                    }
                    popup.open(context, new SwitchDevicePopup.ChangeDeviceListener() {
                        @Override
                        public void onSelected(Object device) {
                            // A chosen drawer's key is written to every payment of DocHolder's
                            // current payment list, which can differ from doc if the current
                            // document has changed.
                            if (device instanceof LMBTiroirCaisse) {
                                List<Reglement> reglements = DocHolder.getInstance().getReglementList();
                                for (Reglement reglement : reglements) {
                                    reglement.setIdTiroirCaisse(((LMBTiroirCaisse) device).getKeyValue());
                                }
                            } else if(device != null) {
                                Log_Dev.caisse.w(PrintBloc.class, "performClick", "Tiroir caisse malformé");
                            }
                        }
                    });
                }
            });
            initVisibility();
        }

        /**
         * Stores the flag and reapplies visibility at once.
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            initVisibility();
        }

        private void initVisibility() {
            // The line is shown only when the bloc is expanded and the terminal's cash register is
            // shared.
            fieldView.setVisibility(expanded && TerminalCaisseHolder.getInstance().isCaissePartage() ? View.VISIBLE:View.GONE);
        }

    }

    /**
     * Called when a sale has neither a client nor an internal contact reference and the user tries
     * to switch on an invoice option.
     */
    public interface IGenerateFacture {
        void onNoClient();
    }

    /**
     * Invoice email toggle whose text field is filled from the current client and whose typed
     * address can be stored on a local client record.
     */
    private class SendMailFacture extends TicketToggleFillFieldLine {

        private EditText txtMail;
        /**
         * Read by onValidate and getMail together with the client's confidential flag before the
         * typed text is used.
         */
        private boolean isFirstSearch;
        /**
         * Last client seen by updateMail, used to detect a new, changed or removed client.
         */
        private Client client = null;
        private IGenerateFacture listener;

        public SendMailFacture(IGenerateFacture listener) {
            super(activity, new TicketOptionManager.SendFactureOptionManager(), Log_User.Element.ENCAISSEMENT_ENVOI_FACTURE);
            this.listener = listener;
        }

        /**
         * Writes the client's address when a client first appears or changes, and clears the field
         * when the client is gone. When the client is unchanged, whatever the user typed stays.
         * txtMail must already be bound by initOtherContent.
         */
        public void updateMail(){
            Client client_ = DocHolder.getInstance().getCurrentClient();
            if(client_ != null){
                if(this.client == null){
                    Log_Dev.client.i(SendMailFacture.class, "updateMail", "Client "+client_.getNom_complet()+" ajouté à l'envoi de facture ["+client_.getMail()+"]");
                    txtMail.setText(client_.getMail());
                } else if(!client_.isSameAs(this.client)){
                    Log_Dev.client.i(SendMailFacture.class, "updateMail", "Changement de client dans l'envoi de facture. From ["+this.client.getMail()+"] To ["+client_.getMail()+"]");
                    txtMail.setText(client_.getMail());
                }
            } else {
                Log_Dev.client.i(SendMailFacture.class, "updateMail", "Client supprimé de l'envoi de facture");
                txtMail.setText("");
            }
            this.client = client_;
        }

        @Override
        protected int getResLayoutId() {
            return R.layout.print_bloc_send_mail;
        }

        @Override
        protected void initOtherContent() {
            // The field is bound before updateMail and refreshMailEditText, since both use it.
            super.initOtherContent();
            txtMail = fieldView.findViewById(R.id.encaissement_client_impression_txt_email);
            updateMail();
            refreshMailEditText(getValue());
        }

        /**
         * Copies the typed address onto a local client that has none, escaping it with
         * sqlEscapeString. A null or non-LMBClient document client leaves the database untouched.
         */
        @Override
        protected void onValidate() {
            String mail = txtMail.getText().toString();
            Client client = doc.getClient();
            if (isFirstSearch && client.isConfidentiel()) {
                mail = client.getMail();
            }
            if (client instanceof LMBClient && StringUtils.isBlank(client.getMail()) && StringUtils.isNotBlank(mail)) {
                String query = "UPDATE clients SET mail = " + DatabaseUtils.sqlEscapeString(mail) + " WHERE id_client = " +client.getKeyValue();
                QueryExecutor.rawQuery(query);
            }
        }

        @Override
        protected void onToggled(boolean toggled) {
            super.onToggled(toggled);

            // A sale with no client and no internal contact reference switches the toggle back off
            // and hands over to the listener instead of opening the field.
            if (toggled && doc instanceof LMBVente && doc.getClient() == null && doc.getContactRefInterne().isEmpty()) {
                toggle.setToggled(false);
                listener.onNoClient();
            } else {
                refreshMailEditText(toggled);
            }
        }

        private void refreshMailEditText(boolean opened){
            // Calls made before the view is built are ignored.
            if(txtMail == null){
                return;
            }
            if(opened && txtMail.getVisibility() != View.VISIBLE){
                AnimationUtils.expand(txtMail);
            } else if(txtMail.getVisibility() == View.VISIBLE){
                AnimationUtils.collapse(txtMail);
            }
        }

        /**
         * Returns the client's stored mail only in the confidential case tested above; otherwise
         * it returns the field's text.
         */
        public String getMail(){
            Client client = doc.getClient();
            if (isFirstSearch && client.isConfidentiel()) {
                return client.getMail();
            }
            return txtMail.getText().toString();
        }
    }

    /**
     * onRefreshClient follows an accepted association with an existing client; onCreationClient
     * receives the typed address when the vendor agrees to create a client.
     */
    public interface OnUpdateClientListener {
        void onRefreshClient();
        void onCreationClient(String mail);
    }

    /**
     * E-ticket email toggle. The address is matched against the remote or local client base, and a
     * known client can be attached to the document or a new one proposed.
     */
    public class SendMailTicket extends TicketToggleFillFieldLine {

        private SearchEditText searchEdtMail;
        /**
         * Set to true when the view is built. With a confidential client, the field holds
         * getMailConfidentiel while sending uses the client's getMail.
         */
        private boolean isFirstSearch;
        /**
         * May be null; both popups check it before calling back.
         */
        private final OnUpdateClientListener onUpdateClientListener;
        /**
         * Last client seen by updateMail, compared with isSameAs to spot a change.
         */
        private Client client = null;

        public SendMailTicket(OnUpdateClientListener onUpdateClientListener) {
            super(activity, new TicketOptionManager.SendTicketOptionManager(), Log_User.Element.ENCAISSEMENT_ENVOI_TICKET);
            this.onUpdateClientListener = onUpdateClientListener;
        }

        @Override
        protected int getResLayoutId() { return R.layout.print_bloc_send_mail; }

        @Override
        protected void initOtherContent() {
            super.initOtherContent();
            // Set before updateMail so that the first fill counts as the first search.
            isFirstSearch = true;
            searchEdtMail = fieldView.findViewById(R.id.encaissement_client_impression_txt_email);
            // Enter or the IME done action checks the address without callbacks. Returning false
            // leaves the event unconsumed, so the default editor handling still runs.
            searchEdtMail.setOnEditorActionListener((textView, id, keyEvent) -> {

                if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (id == EditorInfo.IME_ACTION_DONE)){
                    checkMail(searchEdtMail.getText().toString());
                }
                return false;
            });
            updateMail();
            refreshMailEditText(getValue());
        }

        /**
         * The field is rewritten only when a client appears, changes or disappears. With the same
         * client still selected, the user's edits are kept, and with no client before or after,
         * the field is left alone.
         */
        public void updateMail(){
            Client client_ = DocHolder.getInstance().getCurrentClient();
            if(client_ != null){
                if(this.client == null){
                    setMailClient("updateMail.newClient", client_);
                } else if(!client_.isSameAs(this.client)){
                    setMailClient("updateMail.changeClient", client_);
                }
            } else if(this.client != null){
                setMailClient("updateMail.noClient", null);
            }
            this.client = client_;
        }

        /**
         * Confidential clients show getMailConfidentiel, other clients their plain mail, and a
         * null client clears the field. The source tag gains a suffix for the log line.
         */
        private void setMailClient(String from, Client client_){
            if(client_ != null) {
                if(client_.isConfidentiel()){
                    String mailConf = client_.getMailConfidentiel();
                    setSearchEdtMail(from+".clientConfidentiel", mailConf);
                } else {
                    String mail = client_.getMail();
                    setSearchEdtMail(from+".clientNormal", mail);
                }
            } else {
                setSearchEdtMail(from, "");
            }
        }

        private void checkMail(String mail) {
            checkMail(mail, null, null);
        }

        /**
         * Outcome rules. An empty address runs onValidate. When a lookup finds exactly one client
         * different from the document's, an association popup opens and onError runs. When it
         * finds several, or the document's own client, onValidate runs. When it finds none, a
         * creation popup opens and onError runs. In the non-required creation case onValidate is
         * also handed to the popup, so it can run later if the vendor answers no, after onError
         * has already run.
         */
        private void checkMail(String mail, final Runnable onValidate, final Runnable onError) {
            if (!mail.isEmpty()) {
                if(EmailValidator.getInstance().isValid(mail)) {
                    final Client clientDoc = doc.getClient();

                    // Applications with the GL template search the remote client base, and the
                    // address is then required: refusing association or creation turns the toggle
                    // off.
                    if(ApplicationTemplate.isGL()) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("mail", mail);
                        GLHttpRequest.ClientRequest.searchAdvanced(new GLHttpRequest.ClientRequest.SearchClientListener() {
                            @Override
                            protected void onError() {
                                Log_Dev.client.w(PrintBloc.class, "checkMail.onError", Utils.getLogStack());
                                launchPopupCreationClient(mail, true);
                                if(onError != null){
                                    onError.run();
                                }
                            }

                            @Override
                            protected void onFound(List<GLClient> clients) {
                                if(clients.size() > 0){
                                    Log_Dev.client.i(PrintBloc.class, "checkMail.onFound", "OK");
                                    // Remote clients are compared with the document's client by
                                    // ref_interne; a null document client always counts as
                                    // different.
                                    if(clients.size() == 1 && (clientDoc == null || !clientDoc.getRef_interne().equals(clients.get(0).getRef_interne()))) {
                                        searchDetailClient(clients.get(0), true);
                                        if(onError != null){
                                            onError.run();
                                        }
                                    } else if(onValidate != null){
                                        onValidate.run();
                                    }
                                } else {
                                    Log_Dev.client.w(PrintBloc.class, "checkMail.onFound", "Le mail est inconnu de socle");
                                    launchPopupCreationClient(mail, true);
                                    if(onError != null){
                                        onError.run();
                                    }
                                }
                            }
                        }, params, true);
                    } else if(clientDoc instanceof ClientTierce){
                        // A third-party document client skips any lookup and validates directly.
                        if(onValidate != null){
                            onValidate.run();
                        }
                    } else {
                        // Otherwise the local clients table is searched on the escaped address,
                        // and clients are compared by key value.
                        Class<LMBClient> modelClass = LMBClient.class;
                        final String where = "mail = " + DatabaseUtils.sqlEscapeString(mail);
                        LMBSimpleSelect req = new LMBSimpleSelect(modelClass, where);
                        List<Client> clients = UIFront.getListOf(req);

                        if(clients.size() > 0){
                            if(clients.size() == 1 && (clientDoc == null|| clientDoc.getKeyValue() != clients.get(0).getKeyValue())) {
                                searchDetailClient(clients.get(0), false);
                                if(onError != null){
                                    onError.run();
                                }
                            } else if(onValidate != null){
                                onValidate.run();
                            }
                        } else {
                            // With the LMB profile active, a miss in the local base is retried
                            // through the external client search, using the same rules.
                            if (ProfileHolder.isActiveProfileLMB()) {
                                SearchEngineParam searchEngineParam  = new SearchEngineParam();
                                searchEngineParam.addFiltre("mail", mail);
                                ClientUtils.rechercheExterne(searchEngineParam, true, new ClientUtils.ClientExterneListener() {
                                    @Override
                                    public void onResult(List<? extends Client> lstClient) {
                                        if(lstClient.size() > 0){
                                            if (lstClient.size() == 1 && (clientDoc == null|| clientDoc.getKeyValue() != lstClient.get(0).getKeyValue())) {
                                                searchDetailClient(lstClient.get(0), false);
                                                if(onError != null){
                                                    onError.run();
                                                }
                                            } else if(onValidate != null){
                                                onValidate.run();
                                            }
                                        } else {
                                            launchPopupCreationClient(mail, false, onValidate);
                                            if(onError != null){
                                                onError.run();
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Without that profile, a local miss goes straight to a
                                // non-required creation popup.
                                launchPopupCreationClient(mail, false, onValidate);
                                if(onError != null){
                                    onError.run();
                                }
                            }
                        }
                    }
                } else {
                    // A badly formed address is accepted only for a confidential document client;
                    // otherwise creation is proposed, required only under the GL template.
                    Client clientDoc = doc.getClient();
                    if(clientDoc != null && clientDoc.isConfidentiel()){
                        if(onValidate != null){
                            onValidate.run();
                        }
                    } else {
                        launchPopupCreationClient(mail, ApplicationTemplate.isGL(), onValidate);
                        if(onError != null){
                            onError.run();
                        }
                    }
                }
            } else if(onValidate != null){
                // Empty address: nothing to check.
                onValidate.run();
            }
        }

        /**
         * Fetches the full client by ref_interne. On success the fetched GLClient is offered; on
         * error or not found, the client passed in is offered instead, so the popup always opens.
         */
        private void searchDetailClient(final Client client, final boolean required){
            GLHttpRequest.ClientRequest.get(client.getRef_interne() , new GLHttpRequest.ClientRequest.GetClientListener() {
                @Override
                public void onFound(GLClient client) {
                    launchPopupAssociationClient(client, required);
                }

                @Override
                public void onError(int responseCode, String message) {
                    launchPopupAssociationClient(client, required);
                }

                @Override
                public void onNotFound(int responseCode) {
                    launchPopupAssociationClient(client, required);
                }
            });
        }

        /**
         * Yes attaches the client to the document and asks the listener to refresh. No clears the
         * field and turns the toggle off only when a client is required; otherwise nothing
         * happens, and no callback runs either way.
         */
        private void launchPopupAssociationClient(Client client, final boolean required){
            final Client finalClient = client;
            final String message =  CommonsCore.getResourceString(activity, R.string.client_found_association, client.getDisplayableName());
            YesNoPopupNice popup = new YesNoPopupNice(message, "");
            popup.setYesButtonText(CommonsCore.getResourceString(activity, R.string.yes));
            popup.setNoButtonText(CommonsCore.getResourceString(activity, R.string.no));
            popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean isYes) {
                    if(isYes) {
                        doc.setClient(finalClient);
                        if(onUpdateClientListener != null) {
                            onUpdateClientListener.onRefreshClient();
                        }
                    } else if(required) {
                        RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.send_mail_nedd_client));
                        setSearchEdtMail("launchPopupAssociationClient", "");
                        toggle.setToggled(false);
                    }
                }
            });
            popup.show(activity);
        }

        private void launchPopupCreationClient(final String mail, final boolean required) {
            launchPopupCreationClient(mail, required, null);
        }

        /**
         * Only vendors allowed to administer clients get the popup. Yes hands the address to
         * onCreationClient; no clears the field and turns the toggle off when a client is
         * required, or else runs onValidate. A vendor without that right on a non-required check
         * gets no popup and no callback.
         */
        private void launchPopupCreationClient(final String mail, final boolean required, final Runnable onValidate) {
            if(VendeurHolder.getInstance().getCurrent().canAdminClients()) {
                String message =  CommonsCore.getResourceString(activity, R.string.client_not_found_creation);
                YesNoPopupNice popup = new YesNoPopupNice(message, "");
                popup.setYesButtonText(CommonsCore.getResourceString(activity, R.string.yes));
                popup.setNoButtonText(CommonsCore.getResourceString(activity, R.string.no));
                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean isYes) {
                        if (isYes) {
                            if (onUpdateClientListener != null) {
                                onUpdateClientListener.onCreationClient(mail);
                            }
                        } else if (required) {
                            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.send_mail_nedd_client));
                            setSearchEdtMail("launchPopupCreationClient.1", "");
                            toggle.setToggled(false);
                        } else if (onValidate != null) {
                            onValidate.run();
                        }
                    }
                });
                popup.show(activity);
            } else if (required) {
                RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.send_mail_nedd_client));
                setSearchEdtMail("launchPopupCreationClient.2", "");
                toggle.setToggled(false);
            }
        }

        /**
         * A blank field does nothing. Otherwise the document is flagged for an e-ticket with
         * prices, each credit note generated by the payments gets an impression record, one resend
         * mail is queued, and the recipient list is stored on the document.
         */
        @Override
        public void onValidate() {
            String mail = searchEdtMail.getText().toString();
            if(StringUtils.isNotBlank(mail)) {

                doc.setData("eticket", 1);
                doc.setData("ticket_with_price", 1);
                JSONArray mails = new JSONArrayParcelable();
                //Il y à un avoir
                for (LMBClientAvoir avoir : doc.getReglements().getClientAvoirsGenerated()) {
                    LMBImpression.saveInfosImpression(null, ClientAvoirWrapper.createAvoirWrapper(avoir, doc), false, doc.getVendeur());
                }
                // The recipient test reads DocHolder's current client, while the database update
                // below reads doc's own client.
                Client client = DocHolder.getInstance().getCurrentClient();
                // For a confidential client found on the first search, the field holds
                // getMailConfidentiel, so the client's stored mail is sent instead.
                if (client != null && isFirstSearch && client.isConfidentiel()) {
                    LMBResendMail.queue(doc, true, Arrays.asList(client.getMail()));
                    mails.put(client.getMail());
                } else {
                    LMBResendMail.queue(doc, true, Arrays.asList(mail));
                    mails.put(mail);
                }
                doc.setData("mails_eticket", mails);

                //Si le client existe mais qu'il n'a pas de mail et qu'on en a renseigné un, on le sauvegarde en base
                Client clientDocument = doc.getClient();
                // The address is escaped with sqlEscapeString before it is placed into the raw
                // UPDATE.
                if (clientDocument instanceof LMBClient && StringUtils.isBlank(clientDocument.getMail()) && StringUtils.isNotBlank(mail)) {
                    String query = "UPDATE clients SET mail = " + DatabaseUtils.sqlEscapeString(mail) + " WHERE id_client = " + clientDocument.getKeyValue();
                    QueryExecutor.rawQuery(query);
                }
            }
        }

        public String getSearchEdtMail() {
            return searchEdtMail.getText().toString();
        }

        /**
         * Every programmatic change of the field goes through here, so each one is logged with its
         * source tag.
         */
        public void setSearchEdtMail(String from, String toSet) {
            Log_Dev.client.i(PrintBloc.class, from, "Set mail in EditText ["+toSet+"]");
            searchEdtMail.setText(toSet);
        }

        @Override
        protected void onToggled(boolean toggled) {
            super.onToggled(toggled);
            refreshMailEditText(toggled);
        }

        private void refreshMailEditText(boolean opened){
            // Ignores calls made before initOtherContent has bound the field.
            if(searchEdtMail == null){
                return;
            }
            if(opened && searchEdtMail.getVisibility() != View.VISIBLE){
                AnimationUtils.expand(searchEdtMail);
            } else if(searchEdtMail.getVisibility() == View.VISIBLE) {
                AnimationUtils.collapse(searchEdtMail);
            }
        }

        /**
         * With the toggle off, onValidate runs directly and must not be null; with it on and a
         * non-empty address, checkMail decides which callback runs.
         */
        public void checkValidationMail(Context context, final Runnable onValidate, final Runnable onError) {
            if (getValue()) {
                // With the toggle on and no address, the message popup is shown and onError
                // then runs if given.
                if (getSearchEdtMail().isEmpty()) {
                    Log_Dev.vente.i(EncaissementReglementFragment.class, "validateDocument", "Besoin d'un email pour valider le document");
                    MessagePopupNice.show(context, CommonsCore.getResourceString(context, R.string.message_erreur_adresse_mail_vide));
                    if(onError != null){
                        onError.run();
                    }
                } else {
                    checkMail(searchEdtMail.getText().toString(), onValidate, onError);
                }
            } else {
                onValidate.run();
            }
        }
    }

    /**
     * Print toggle whose layout also holds a liasse checkbox. Switching it passes the new state to
     * the model, gift and receipt lines that exist, and each of those also requires the bloc to be
     * expanded.
     */
    public class PrintTicketLine extends TicketToggleFillFieldLine {

        public PrintTicketLine() {
            super(activity, new TicketOptionManager.PrintTicketOptionManager(), Log_User.Element.ENCAISSEMENT_IMPRIMER_TICKET);
        }
        @Override
        protected int getResLayoutId() { return R.layout.toggle_fill_field_line_printer; }

        @Override
        protected void onToggled(boolean toggled) {
            super.onToggled(toggled);
            if(modeleTicketLines != null){
                for (TicketQuantityFillFieldLine modeleTicketLine : modeleTicketLines) {
                    modeleTicketLine.setExpanded(toggled);
                }
            }
            if (cadeauLine != null) {
                cadeauLine.setExpanded(toggled);
            }
            if (recuLine != null) {
                recuLine.setExpanded(toggled);
            }
        }

        @Override
        protected void onValidate() {
            System.err.println("onValidate");
        }

        @Override
        public Boolean getValue() {
            return super.getValue();
        }


        /**
         * Bound in initOtherContent; isLiasse and refresh need it non-null.
         */
        private CustomCheckbox checkboxLiasse;
        @Override
        protected void initOtherContent() {
            super.initOtherContent();
            checkboxLiasse = fieldView.findViewById(R.id.checkbox);
            checkboxLiasse.setText(CommonsCore.getResourceString(activity, R.string.format_liasse));
            checkboxLiasse.setTextSize(14);
            refresh();
        }

        /**
         * Reports only the check state. printLiasse checks printer support again, so a hidden but
         * checked box does not print a liasse on its own.
         */
        public boolean isLiasse(){
            return checkboxLiasse.isChecked();
        }

        /**
         * Shows the liasse option only when the favourite printer both accepts and has a liasse;
         * with no favourite printer it stays hidden.
         */
        public void refresh(){
            boolean isLiasse = false;
            LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
            if (printer != null) {
                isLiasse = printer.AcceptsLiasse() && printer.hasLiasse();
            }
            checkboxLiasse.setVisibility(isLiasse ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compared by identity. An entry of 3 copies drops to 2 on the first attempt and stays at 2 on
     * a retry. Entries rebuilt by getModeleTicketLines are new objects, so they would be
     * decremented again.
     */
    private DocModeleQty liasseDecrementedQty;

    /**
     * One liasse attempt with its progress overlay; once interrupted, later printer callbacks are
     * ignored through the canceled flag.
     */
    private class PrintLiasse {

        /**
         * Set only when the user chooses to interrupt; every printer callback returns early once
         * it is true.
         */
        private boolean canceled = false;
        /**
         * Takes one copy off this entry before the first attempt only, so the liasse itself counts
         * as one of the requested copies. Each retry from the failure popup goes back through
         * printLiasse and starts a new PrintLiasse on the same first entry.
         */
        public void start(final DocModeleQty qteTicketMultiple, final LMBAbstractTicketPrinter printer, final Runnable onEnd){
            //On fait un ticket liasse, on enleve le ticket qui à servi à faire la liasse
            if (liasseDecrementedQty != qteTicketMultiple) {
                qteTicketMultiple.decrementQuantite();
                liasseDecrementedQty = qteTicketMultiple;
            }

            final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity);
            // The overlay is shown through runOnUiThread, while its message and click listener are
            // set straight away on the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.showInView();
                }
            });
            progressHUD.setMessage("Impression liasse");
            // Tapping the overlay asks for confirmation; the yes button continues and does
            // nothing, and the no button interrupts the print.
            progressHUD.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_IMPRIMER_LIASSE) {
                @Override
                public void performClick(View v) {
                    YesNoPopupNice popin = new YesNoPopupNice("Impression en cours. Veuillez patienter");
                    popin.setYesButtonText("Continuer");
                    popin.setNoButtonText("Interrompre l'impression");
                    popin.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean isYes) {
                            if (!isYes) {
                                // Set before the printer is closed, so messages and the final
                                // print result arriving afterwards are ignored.
                                canceled = true;
                                progressHUD.setMessage("Déconnexion..");
                                // The printer check is closed on a background thread. On success,
                                // or after the error popup is dismissed, the helper below runs.
                                fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(PrintLiasse.class, "onClickInterrompre", new Runnable() {
                                    @Override
                                    public void run() {
                                        printer.getService().simpleCloseCheck(new CheckControlCallback() {
                                            @Override
                                            public void onMessage(String message) {
                                                progressHUD.setMessage(message);
                                            }

                                            @Override
                                            public void onEnd(boolean success) {
                                                if (success) {
                                                    onEnd();
                                                } else {
                                                    MessagePopupNice.show(activity, "L'abandon a provoqué une erreur de connexion sur l'imprimante. Veuillez l'éteindre puis la rallumer.")
                                                            .setOnDismissListener(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onEnd();
                                                        }
                                                    });
                                                }
                                            }

                                            // Waits 2000 ms on the main looper, then hides the
                                            // overlay and runs the caller's onEnd.
                                            private void onEnd(){
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressHUD.dismiss();
                                                        onEnd.run();
                                                    }
                                                }, 2000);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                    popin.show(activity);
                }
            });
            // The wrapper uses the model of the entry passed in, that is the first entry of
            // lstDocModeleQties.
            DocumentWrapper documentWrapper = DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.impression, false, true, 0, qteTicketMultiple.getModele(), new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity));
            printer.printLiasse(documentWrapper, new LMBPrintingCallback() {
                @Override
                public void onFailed(final String message) {
                    // The failure popup cannot be dismissed. Retry calls printLiasse again, which
                    // re-checks the toggle, checkbox and printer before starting a new attempt;
                    // abandon runs onEnd.
                    if(canceled){return;}
                    progressHUD.dismiss();
                    YesNoPopupNice popup = new YesNoPopupNice(message);
                    popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean isYes) {
                            if(isYes) {
                                printLiasse(onEnd);
                            } else {
                                onEnd.run();
                            }
                        }
                    });
                    popup.setYesButtonText(activity.getString(R.string.reessayer));
                    popup.setNoButtonText(activity.getString(R.string.abandonner));
                    popup.setCancellable(false);
                    popup.show(activity);
                }

                @Override
                public void onDone() {
                    // On success the wrapper is told which printer printed it before onEnd runs.
                    if(canceled){return;}
                    progressHUD.dismiss();
                    documentWrapper.onSuccess(printer);
                    onEnd.run();
                }
            }, new CheckControlCallback() {
                @Override
                public void onMessage(String message) {
                    // Printer progress messages replace the overlay text until the user
                    // interrupts.
                    if(canceled){return;}
                    progressHUD.setMessage(message);
                }
            });
        }
    }

    /**
     * Invoice generation toggle. It refuses to switch on for a sale without a client or contact
     * reference, or when no favourite printer is set, and it expands the invoice quantity line
     * when switched on while this line is expanded.
     */
    private class GenerateFactureLine extends TicketToggleFillFieldLine {
        private final IGenerateFacture listener;

        public GenerateFactureLine(IGenerateFacture listener) {
            super(activity, new TicketOptionManager.PrintFactureOptionManager(), Log_User.Element.ENCAISSEMENT_GENERER_FACTURE);
            this.listener = listener;
        }

        @Override
        protected void onToggled(boolean toggled) {
            super.onToggled(toggled);
            // A sale with no client and no internal contact reference is switched back off and
            // reported to the listener, and nothing else runs.
            if (toggled && doc instanceof LMBVente && doc.getClient() == null && doc.getContactRefInterne().isEmpty()) {
                toggle.setToggled(false);
                listener.onNoClient();
                return;
            }
            // With no favourite printer the toggle is switched back off and a toast says there is
            // no printer.
            if (toggled && LMBPrinterUtils.getFavoriPrinter() == null) {
                toggle.setToggled(false);
                RCToast.makeText(activity, activity.getString(R.string.no_printer));
            }

            if(factureQtyLine != null){
                factureQtyLine.setExpanded(toggled && isExpanded);
            }
        }

        @Override
        protected void onValidate() {
            System.out.println("Debut Generate Facture");
            System.out.println("Fin Generate Facture");
        }
    }

    /**
     * Plain value holder returned by getPrintFactureInfo.
     */
    public static class PrintFactureInfo {
        public boolean printFacture;
        public int nbImpression;
        public boolean sendFacture;
        public String mail;

        public PrintFactureInfo(boolean printFacture, int nbImpression, boolean sendFacture, String mail) {
            this.printFacture = printFacture;
            this.nbImpression = nbImpression;
            this.sendFacture = sendFacture;
            this.mail = mail;
        }
    }

    /**
     * Lines that were never created fall back to no invoice, 1 copy, no sending and an empty
     * address. The address is read straight from the text field, without the confidential
     * substitution done by getMail.
     */
    public PrintFactureInfo getPrintFactureInfo() {
        return new PrintFactureInfo(
                (generateFactureLine != null)      ? generateFactureLine.getValue() : false,
                (factureQtyLine != null)           ? factureQtyLine.getValue() : 1,
                (sendFacture != null)              ? sendFacture.getValue() : false,
                (sendFacture != null)              ? sendFacture.txtMail.getText().toString() : ""
        );
    }

    /**
     * Re-evaluates the liasse checkbox against the current favourite printer; does nothing before
     * the print toggle exists.
     */
    public void refresh(){
        if(printTicketLine != null) {
            printTicketLine.refresh();
        }
    }
}
