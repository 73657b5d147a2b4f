/*
 * Builds and runs a print dialog for one document: it lists printable entries (the document itself
 * as a duplicate, a no-price gift ticket, related documents), lets the user tick them, pick the
 * favourite printer and set a copy count, then prints. Validation hands the ticked entries to a
 * worker thread. The worker asks once for duplicate permission, then prints liasse copies one by
 * one, queues priced documents in DocQueueBuilder, or opens a line picker that queues gift
 * tickets. doPrint then flushes the queue through EasyPrintingProcess and closes the progress HUD
 * and the dialog. The entry list, the copy-count field, the validate button and the HUD are shared
 * between the UI thread and the worker, and show must run before validation because it creates
 * those views.
 */
package fr.zalritia.commons.popup.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.composantView.lineSelection.ILinesSelected;
import fr.zalritia.commons.composantView.lineSelection.SelectedDocLines;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.SelectDeviceViewItem;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.EasyPrintingProcess;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.document.LMBAbstractDocument;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nfc.NFC;

/**
 * Each instance is tied to the one document given at construction, together with its entry list
 * and the views that show creates.
 */
@Deprecated
public class PrintTicketPopup {
    /**
     * Built once in the constructor; the adapter rows, the validate state and the worker all read
     * and change the same DocToPrint objects, so a tick in the list is exactly what the worker
     * sees.
     */
    private List<DocToPrint> docList;
    /**
     * validate is disabled while nothing is ticked or while a print run is pending, and is
     * re-enabled when the count is invalid or when duplicate permission is refused.
     */
    private View validate, btnMoins, btnPlus;
    private EditText edtNb;
    private LinearLayout selectPrinterItemContainer;
    private Activity activity;
    private AlertDialog alertDialog;
    /**
     * Created anew at each validation; later callbacks such as doPrint and liasse messages reach
     * it through this field, so they act on the HUD of the latest run.
     */
    private LMBSVProgressHUD loading;
    /**
     * True shows the selectable list with related documents; false prints the single document, or
     * the sale linked to an order, with no list.
     */
    private boolean isChoixDocToPrint;
    private LMDocument doc;
    private ListView listViewPrint;

    /**
     * Defaults to choice mode, so related documents and the no-price option are offered.
     */
    public PrintTicketPopup(Activity activity, LMDocument doc){
        this(activity, doc, true);
    }

    /**
     * The entry list is built here, so seller rights and the favourite printer are read at
     * construction, not when show runs.
     */
    public PrintTicketPopup(Activity activity, LMDocument doc, boolean isChoixDoc){
        this.activity = activity;
        this.isChoixDocToPrint = isChoixDoc;
        this.doc = doc;
        initDocList();
    }

    /**
     * In choice mode, every entry starts unticked except the document's own duplicate, which is
     * ticked only for a seller holding the duplicate right. Outside choice mode one ticked entry
     * is added, or none when the rights check fails; show then leaves validate dimmed and without
     * a listener.
     */
    private void initDocList(){
        docList = new ArrayList<>();
        if(isChoixDocToPrint){
            // The no-price entry is offered only for sales with the gift-ticket feature on, and is
            // added first so it heads the list.
            boolean docWithoutPrice = doc.isVente() && Fonctionnalites.ticket.ticketSansPrix.get();
            if(docWithoutPrice) docList.add(new DocToPrint(doc, false, false));
            List<LMBAbstractDocument> relatedDocs = doc.getAllRelatedDocs();
            // Collections.reverse reorders the list returned by getAllRelatedDocs itself, which
            // changes the display order of the related documents.
            Collections.reverse(relatedDocs);
            for (LMBAbstractDocument relatedDoc: relatedDocs) {
                if(relatedDoc instanceof LMDocument){
                    // An entry counts as the popup's own document only when both its class and its
                    // key match; any other related document is listed priced and unticked, with no
                    // rights check.
                    if(relatedDoc.getClass() != doc.getClass() || relatedDoc.getKeyValue() != doc.getKeyValue()){
                        docList.add(new DocToPrint((LMDocument)relatedDoc, true, false));
                    }else{
                        boolean canAdminDuplicata = VendeurHolder.getCurrentVendeur().canAdminImpressionDuplicata();
                        if(canAdminDuplicata || ActionAccess.getInstance().interventionSuperviseur()){
                            LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
                            // Liasse is offered only when a favourite printer exists, accepts
                            // liasse and reports having one; the flag only adds a checkbox to the
                            // row, which the user still has to tick.
                            boolean hasLiasse = printer != null && printer.AcceptsLiasse() && printer.hasLiasse();
                            // print and isAllowed both follow the duplicate right, so with only a
                            // supervisor intervention the row is listed but starts unticked.
                            docList.add(new DocToPrint((LMDocument)relatedDoc, true, canAdminDuplicata, canAdminDuplicata, hasLiasse));
                        }
                    }
                }
            }
        }else{
            //Pour imprimer les facture pas besoin d'être vendeur ayant les droits duplicata
            if (doc.getClass() == LMBFacture.class || VendeurHolder.getCurrentVendeur().canAdminImpressionDuplicata() || ActionAccess.getInstance().interventionSuperviseur()) {
                //Pour une commande, on imprime la vente liée si elle existe
                LMBVente relatedVente = doc instanceof  LMBCommande ? ((LMBCommande)doc).getRelatedVente() : null;
                // Example: an order whose linked sale exists prints that sale instead of the
                // order; an order without one prints the order itself.
                if(relatedVente != null){
                    docList.add(new DocToPrint(relatedVente, true, true));
                }else {
                    docList.add(new DocToPrint(doc, true, true));
                }
            }
        }
    }

    /**
     * Inflates and shows the dialog, so it must run on the UI thread; each call builds a new
     * dialog but reuses the same docList, so ticks from an earlier showing are kept.
     */
    public void show(){

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.print_ticket_popup, null, false);

        alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setView(view, 0, 0, 0, 0);

        TextView title = view.findViewById(R.id.popup_print_ticket_title);

        String docType = doc.getDisplayableDocType(activity);
        // The title uses the bar-code number for documents carrying one, else the short id; orders
        // override both with the reference stripped of its prefix.
        String docRef = doc instanceof WithBarCode ? ((WithBarCode)doc).getCodeBarreNumber() : doc.getNiceId();
        if(doc.isCommande()) docRef = ((LMBCommande)doc).getReferenceWithoutPrefix();
        title.setText(activity.getString(R.string.impression_, docType + " " + docRef));

        selectPrinterItemContainer = view.findViewById(R.id.select_printer_item);

        // Must run after selectPrinterItemContainer is assigned, since the selector is built
        // inside it.
        initSpinnerLstImprimantes();

        btnMoins = view.findViewById(R.id.print_popup_action_moins);
        btnPlus =  view.findViewById(R.id.print_popup_action_plus);
        edtNb = view.findViewById(R.id.print_popup_edt_nb_exemplaires);
        // The three views must be looked up first, because initNbPrint attaches its listeners to
        // them.
        initNbPrint();

        if(isChoixDocToPrint){
            listViewPrint = view.findViewById(R.id.print_doc_list);
            listViewPrint.setAdapter(new DocListPrintAdapter());
        }else{
            view.findViewById(R.id.print_doc_list).setVisibility(View.GONE);
        }

        View close = view.findViewById(R.id.popup_cross);
        close.setOnClickListener(v -> {
            KeyboardUtils.hideKeyboard(activity, v);
            alertDialog.dismiss();
        });

        validate = view.findViewById(R.id.validate);
        validate.setBackground(RCCommons.getColoredDrawable(activity, R.drawable.dr_arrondi_bot_green));

        // An empty list gets no click listener at all, only the dimmed look.
        if(docList.size() > 0){
            validate.setOnClickListener(OnValidated);
        }else{
            validate.setAlpha(0.3f);
        }

        // validate starts disabled unless at least one entry is already ticked; for example, in
        // choice mode for a seller without the duplicate right every entry starts unticked.
        boolean enabledValidate = false;
        for (DocToPrint doc: docList) {
            if(doc.print){
                enabledValidate = true;
                break;
            }
        }
        if(!enabledValidate){
            validate.setEnabled(false);
            validate.setAlpha(0.3f);
        }

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();

    }

    /**
     * The field starts at 1. The minus button stops at 1 while the plus button has no upper bound,
     * and pressing Done on a value read as 0 resets it to 1. Typed negative values are left as
     * they are here; OnValidated rejects any count below 1.
     */
    private void initNbPrint() {
        edtNb.setText("1");
        edtNb.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && GetterUtil.getInt(edtNb.getText().toString()) == 0) {
                edtNb.setText("1");
            }
            return false;
        });
        btnMoins.setOnClickListener(view -> {
            int nbPrint = GetterUtil.getInt(edtNb.getText().toString());
            // Example: 3 becomes 2, while 1 stays 1.
            if (nbPrint > 1) {
                edtNb.setText(String.valueOf(nbPrint - 1));
            }
        });
        btnPlus.setOnClickListener(view -> {
            int nbPrint = GetterUtil.getInt(edtNb.getText().toString()) + 1;
            edtNb.setText(String.valueOf(nbPrint));
        });
    }

    /**
     * The selector appears only with more than one paired printer; otherwise the container keeps
     * its layout visibility and the current favourite is used. Picking a printer makes it the
     * favourite, and saves it only once setFavori reports success; a failure changes nothing here.
     */
    private void initSpinnerLstImprimantes() {
        List<LMBAbstractTicketPrinter> pairedDevices = LMBPrinterUtils.getPairedPrinterDevices();
        if (pairedDevices.size() > 1) {
            selectPrinterItemContainer.setVisibility(View.VISIBLE);
            // The activity is cast to NFC.ActivityListenable, so an activity that does not
            // implement it fails with ClassCastException whenever several printers are paired.
            SelectDeviceViewItem viewItem = new SelectDeviceViewItem<>((NFC.ActivityListenable) activity, pairedDevices, LMBPrinterUtils.getFavoriPrinter(), new SelectDeviceViewItem.OnDeviceSelected<LMBAbstractTicketPrinter>() {
                @Override
                public void selectedDevice(LMBAbstractTicketPrinter object) {
                    UiUtils.Printers.setFavori(activity, object, new LMBAbstractTicketPrinter.SetFavoriListener() {
                        @Override
                        public void onSuccess() {
                            object.saveDevice();
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            });
            viewItem.initView(selectPrinterItemContainer);
        }
    }

    /**
     * The entry loop runs on a worker thread because canPrintDuplicata returns the answer of a
     * permission popup through LockableObject.start, and the liasse and gift-ticket paths also
     * wait on popups.
     */
    private final View.OnClickListener OnValidated = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Disabled first so that a second tap cannot start another run while this one is
            // pending.
            validate.setEnabled(false);
            validate.setAlpha(0.3f);

            KeyboardUtils.hideKeyboard(activity, v);

            // Read once here and used for every priced entry of the run; the gift-ticket path
            // reads the field again itself.
            final int nbPrint = GetterUtil.getInt(edtNb.getText().toString()) ;

            if(nbPrint > 0){
                loading = new LMBSVProgressHUD(activity);
                loading.setAsDialog(true);
                loading.showInView();
                Utils.ThreadUtils.createAndStart(PrintTicketPopup.class, "onValidate", new Runnable() {

                    // Cached per run: permission is asked at most once, on the first priced entry,
                    // and reused for every later priced entry; gift-ticket entries never trigger
                    // it.
                    private Boolean canPrintDuplicata = null;
                    @Override
                    public void run() {
                        for (DocToPrint docPrint : docList) {
                            if(docPrint.print) {
                                if (!docPrint.withPrice) {
                                    // The no-price entry skips NF validation and the duplicate
                                    // permission, and opens the gift-ticket line picker instead.
                                    setTicketCadeauInQueue();
                                } else {
                                    //Dans le cadre de NF525 il faut valider les datas
                                    if (Legislation.isActive() && docPrint.doc instanceof NormeNFBehavior && ((NormeNFBehavior) docPrint.doc).hasNumNote()) {
                                        // Runs only when the legislation is active and the
                                        // document is NF-aware with a note number, before anything
                                        // for this entry is printed or queued.
                                        Legislation.getInstance().validateNFDatas((NormeNFBehavior) docPrint.doc);
                                    }
                                    //Pour les autres impression de texte/image on laisse le EasyPrint
                                    if(docPrint.hasLiasse && docPrint.printLiasse){
                                        if(canPrintDuplicata == null) {
                                            canPrintDuplicata = canPrintDuplicata();
                                        }
                                        // A refusal skips this entry and, through the cache, every
                                        // later priced entry of the run.
                                        if(canPrintDuplicata == true) {
                                            printLiasse(loading, nbPrint);
                                        }
                                    }else {
                                        if(canPrintDuplicata == null) {
                                            canPrintDuplicata = canPrintDuplicata();
                                        }
                                        if(canPrintDuplicata == true) {
                                            Log_Dev.vente.i(PrintTicketPopup.class, "OnValidated.onClick", "queue impression de " + docPrint.doc.getReference() + " en " + nbPrint + " exemplaire(s)");
                                            // Nothing prints yet; the queue is flushed by doPrint
                                            // after the loop.
                                            DocQueueBuilder.getInstance().queue(docPrint.doc, nbPrint, 0);
                                        }
                                    }
                                }
                            }
                        }

                        // Liasse copies and gift tickets do not go through DocQueueBuilder, so
                        // when only those were chosen the queue is empty and the HUD and dialog
                        // are simply closed.
                        if(!DocQueueBuilder.getInstance().isEmpty()){
                            doPrint();
                        }else{
                            // Posted to the UI thread because this code runs on the worker.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    alertDialog.dismiss();
                                }
                            });
                        }
                    }
                });


            } else {
                // A count below 1 prints nothing: a toast explains, and validate is re-enabled so
                // the user can correct the field.
                RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.error_quantity_ticets_must_be_positive));
                validate.setEnabled(true);
                validate.setAlpha(1f);
            }

        }
    };

    /**
     * Prints nbPrint liasse copies one after another, each starting only after the previous one
     * ends, whether it succeeded or failed, then releases the lock. Example with nbPrint 2:
     * print(1) shows "Impression 1/2" and its dismissal prints copy 1. The end of that copy calls
     * print(2), which shows "2/2" and prints, and print(3) then releases the lock.
     */
    private void printLiasse(LMBSVProgressHUD loading, int nbPrint) {
        LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(final LockableObject lockTask) {
                print(1, lockTask);
            }

            private void print(int iPrint, final LockableObject lockTask) {
                if(iPrint > nbPrint){
                    lockTask.release();
                    return;
                }
                // With several copies a non-cancellable popup announces each one, and printing
                // starts only when it is dismissed; a single copy prints at once.
                if (nbPrint > 1){
                    final MessagePopupNice messagePopupNice = new MessagePopupNice("", "Impression " + iPrint + "/" + nbPrint);
                    messagePopupNice.setCancellable(false);
                    final int finalICopy = iPrint + 0;
                    messagePopupNice.setOnDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            print(new Runnable() {
                                @Override
                                public void run() {
                                    print(finalICopy + 1, lockTask);
                                }
                            });
                        }
                    });
                    messagePopupNice.show(activity);
                }else{
                    print(new Runnable() {
                        @Override
                        public void run() {
                            print(iPrint + 1, lockTask);
                        }
                    });
                }
            }

            // Each copy uses the current favourite printer and a wrapper built from the document
            // the popup was opened for, with the duplicate reason getter from the preview builder.
            private void print(final Runnable onEnd){
                LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
                LMBPrintingCallback callback = new LMBPrintingCallback() {
                    @Override
                    public void onFailed(String motif) {
                        // A failed copy shows the reason and still moves on to the next copy, so
                        // one failure does not stop the series.
                        RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.print_fail, motif));
                        onEnd.run();
                    }

                    @Override
                    public void onDone() {
                        System.err.println("printLiasse.onDone");
                        // Clears the control message that onMessage left on the HUD.
                        setMessage(null);
                        onEnd.run();
                    }
                };
                CheckControlCallback controlCallback = new CheckControlCallback() {
                    @Override
                    public void onMessage(String message) {
                        System.err.println(message);
                        // Messages from the printer's check control are shown on the HUD while the
                        // copy prints.
                        setMessage(message);
                    }
                };
                DocumentWrapper wrapper = DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.impression, false, true, 0, null, new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity));
                favoriPrinter.printLiasse( wrapper, callback, controlCallback);
            }

            private void setMessage(String msg) {
                // Posted to the UI thread so the HUD is only touched there, whatever thread the
                // printer callbacks use.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setMessage(msg);
                    }
                });
            }
        });

    }

    /**
     * Invoices print without asking. Otherwise the duplicate permission popup is shown, and its
     * answer, passed to lockTask.release, is read back as the result of LockableObject.start. A
     * refusal re-enables validate so the user can retry; an acceptance leaves it disabled for the
     * run.
     */
    private boolean canPrintDuplicata() {
        if (doc.getClass() == LMBFacture.class){
            return true;
        }

        boolean isAllowed = (Boolean) LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(final LockableObject lockTask) {
                PermissionsManager.getInstance().askPermDuplicata(activity, new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean permission_granted, LMBVendeur vendeurAutorisant) {
                        if(!permission_granted) {
                            validate.setEnabled(true);
                            validate.setAlpha(1f);
                        }
                        lockTask.release(permission_granted);
                    }
                });
            }
        });

        return isAllowed;
    }

    /**
     * Each getView call inflates a fresh row without reusing convertView, and every item id is 0,
     * so rows are identified only by their position in docList.
     */
    private class DocListPrintAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return docList.size();
        }

        @Override
        public Object getItem(int position) {
            return docList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View line = View.inflate(activity, R.layout.print_ticket_popup_doc_to_print_line, null);
            final DocToPrint docToPrint = docList.get(position);
            LMDocument doc = docToPrint.doc;

            ToggleButtonAnimation toggleView = line.findViewById(R.id.print_doc_popup_line);
            TextView actionView = line.findViewById(R.id.print_doc_popup_txt);

            //On considère que le doc cliqué et depuis également une vente
            if(PrintTicketPopup.this.doc instanceof LMBVente && doc.isSameAs(PrintTicketPopup.this.doc)){
                int motifRes = R.string.vente_duplicata;
                if(!docToPrint.withPrice){
                    motifRes = R.string.vente_no_price;
                }
                if(docToPrint.hasLiasse){
                    CustomCheckbox custom = line.findViewById(R.id.checkbox);
                    custom.setText(CommonsCore.getResourceString(activity, R.string.format_liasse));
                    custom.setTextSize(14);
                    custom.setVisibility(View.VISIBLE);
                    // The checkbox only sets printLiasse, which starts false; the worker reads it
                    // at validation.
                    custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            docToPrint.printLiasse = b;
                        }
                    });
                }
                actionView.setText(CommonsCore.getResourceString(activity, motifRes));
            } else {
                // Same reference format as the dialog title: order reference without prefix, else
                // bar-code number, else short id.
                String ttlDocRef = doc.getDisplayableDocType(activity) + " ";
                if(doc.isCommande()){
                    LMBCommande commande = (LMBCommande) doc;
                    ttlDocRef += commande.getReferenceWithoutPrefix();
                }else {
                    ttlDocRef += doc instanceof WithBarCode ? ((WithBarCode) doc).getCodeBarreNumber() : doc.getNiceId();
                }
                actionView.setText(ttlDocRef);
            }

            if(!docToPrint.withPrice){

                //Le ticket sans prix n'est activable que s'il reste une ligne de quantité positive ou nulle
                boolean hasPositiveQte = false;
                // Each content line is cast to LMBDocLineStandard, so the list must hold only that
                // type. Example: lines with quantities -1 and 2 enable the row, while a document
                // whose lines are all -1 disables it.
                for (Object ligne: doc.getContentList()) {
                    if(((LMBDocLineStandard) ligne).getQuantity().compareTo(BigDecimal.ZERO) >= 0){
                        hasPositiveQte = true;
                        break;
                    }
                }
                if(hasPositiveQte){
                    enableButton(line, docToPrint, toggleView, actionView);
                }else{
                    // A disabled row leaves its print flag unchanged; the no-price entry starts
                    // false, so it cannot be printed.
                    toggleView.disableToggle();
                    toggleView.setAlpha(0.5f);
                    actionView.setAlpha(0.5f);
                }
            }else{
                enableButton(line, docToPrint, toggleView, actionView);
            }

            return line;
        }

        /**
         * Both the toggle's own listener and a tap anywhere on the row go through
         * toggleActivation, which keeps print and validate in step with the toggle.
         */
        private void enableButton(View line, final DocToPrint docToPrint, final ToggleButtonAnimation toggleView, TextView actionView){
            toggleView.enableToggle();
            toggleView.setAlpha(1);
            actionView.setAlpha(1);

            // Starts from the entry's print flag, so rows rebuilt while scrolling show the current
            // ticks.
            toggleView.setToggled(docToPrint.print);

            toggleView.setOnToggledListener((view, b) -> toggleActivation(docToPrint, b));

            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isToggle = !toggleView.isToggled();
                    toggleView.setToggled(isToggle);
                    toggleActivation(docToPrint, isToggle);
                }
            });
        }

        /**
         * Unticking a row keeps validate enabled while any listed entry is still ticked. Ticking any
         * row re-enables validate.
         */
        private void toggleActivation(DocToPrint docToPrint, boolean b) {
            if(!b) {
                docToPrint.print = false;
                for(DocToPrint other : docList){
                    if(other.print){
                        return;
                    }
                }

                //C'est tout décocher donc on ne peut pas imprimer
                validate.setEnabled(false);
                validate.setAlpha(0.3f);
            }else{
                docToPrint.print = true;
                validate.setEnabled(true);
                validate.setAlpha(1f);
            }
        }
    }

    /**
     * One row of the choice: the document, whether it prints with prices (false means gift
     * ticket), whether it is ticked, and whether liasse is available and chosen.
     */
    private static class DocToPrint{
        boolean withPrice;
        boolean print;
        boolean isAllowed;
        LMDocument doc;
        boolean hasLiasse = false;
        boolean printLiasse = false;

        /**
         * Through the chained constructors, isAllowed defaults to true and liasse to false.
         */
        DocToPrint(LMDocument doc, boolean withPrice, boolean print){
            this(doc, withPrice, print, true);
        }

        DocToPrint(LMDocument doc, boolean withPrice, boolean print, boolean isAllowed){
            this(doc, withPrice, print, isAllowed, false);
        }

        DocToPrint(LMDocument doc, boolean withPrice, boolean print, boolean isAllowed, boolean liasse){
            this.doc = doc;
            this.withPrice = withPrice;
            this.print = print;
            this.isAllowed = isAllowed;
            this.hasLiasse = liasse;
        }
    }

    /**
     * Runs on the worker and holds it until the line picker ends, either by a choice or by
     * dismissal. Only lines with positive quantities are offered. On a choice, one gift-ticket
     * wrapper per copy is queued on RCSinglePrinterManager and doPrint is called directly, since
     * these tickets do not go through DocQueueBuilder.
     */
    private void setTicketCadeauInQueue(){
        LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(final LockableObject lockTask) {
                final SelectedDocLines selectionTicketCadeau = new SelectedDocLines(activity.getResources().getString(R.string.ticket_cadeau), LineAndQtes.getLinesByQtePositive(doc), new ILinesSelected() {
                    @Override
                    public void onDone(List<LineAndQtes> selectedLignes) {
                        // The count is read again from the field with 0 as the default, so an
                        // unreadable value queues nothing. Example: a count of 3 queues three
                        // identical wrappers.
                        int nbPrint = GetterUtil.getInt(edtNb.getText().toString(), 0);
                        Log_Dev.vente.i(PrintTicketPopup.class, "printTicketCadeau", "queue impression ticket cadeau " + doc.getReference() + " x " + nbPrint);
                        for (int i = 0 ; i<nbPrint ; i++) {
                            RCSinglePrinterManager.Queue(TicketCadeauLMBWrapper.getWrapper(doc, selectedLignes));
                        }
                        lockTask.release();
                        doPrint();
                    }
                });
                selectionTicketCadeau.setMessageNoLine(activity.getResources().getString(R.string.error_no_ticket_cadeau));
                // Dismissing the picker without a choice releases the lock, so the worker loop can
                // move on to the next entry.
                selectionTicketCadeau.setOnDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        lockTask.release();
                    }
                });
                // Shown on the UI thread because this method runs on the worker.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectionTicketCadeau.show(activity);
                    }
                });
            }
        });

    }


    /**
     * Shows the HUD again, then hands the queues to EasyPrintingProcess. The dialog closes only
     * once the order is sent; on failure only the HUD is closed and the dialog stays open.
     */
    private void doPrint(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.showInView();
            }
        });
        Log_Dev.vente.i(PrintTicketPopup.class, "doPrint");
        EasyPrintingProcess.printQueue(new EasyPrintingProcess.OrderSendListener() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void onFailed() {
                onDone();
            }

            @Override
            public void orderSend() {
                alertDialog.dismiss();
            }

            @Override
            public void onDone() {
                loading.dismiss();
            }

            @Override
            public void noPrinter() {
                // new Handler() binds to the looper of the calling thread, so noPrinter must be
                // called on a thread that has a Looper. After 200 ms the dialog and HUD are closed
                // as for a sent order, and a toast reports that there is no printer.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        orderSend();
                        onDone();
                        RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.no_printer));
                    }
                }, 200);
            }
        });
    }
}
