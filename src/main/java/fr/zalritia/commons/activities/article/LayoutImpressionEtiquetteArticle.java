/*
 * Builds a panel for printing labels or price-info tickets for one article. getView inflates the
 * layout, fills the printer, model, barcode and copy-count spinners, and wires the print button,
 * so it must run before any click. A click reads the copy count and passes it with the selected
 * printer to printEtiquette. printEtiquette queues one job per copy on that printer through
 * RCSinglePrinterManager, then starts printing and shows a toast on the UI thread if printing
 * fails. The caller's listener is told once the jobs are queued.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.adapter.BarCodeSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.LMBAbstractSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.etiquettePrinter.utils.LMBEtiquettePrinterUtils;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.EtiquetteArticleWrapper;
import fr.zalritia.core.printer.wrappers.InfoPrixArticleWrapper;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the spinners and barcode list created by getView so the click handler can read the user's
 * choices later.
 */
public class LayoutImpressionEtiquetteArticle {

    private final Activity activity;
    private final LMBArticle article;

    private Spinner spinnerImprimantes;
    private Spinner spinnerModeleImpression;
    private Spinner spinnerCodeBarre;
    private Spinner spinnerNbImpressions;
    private Button btnImprimer;
    /**
     * Spinner positions follow this list: devices from LMBEtiquettePrinterUtils first, then those
     * from LMBPrinterUtils.
     */
    private List<LMBAbstractPrinter> printers;

    /**
     * Mixes header rows (type 0) with barcode rows (type 1) in the same order as the barcode
     * spinner's positions, so a spinner position indexes this list directly.
     */
    private List<BarCodeSpinnerAdapter.BarcodeSpinnerModel> listCodeBarre;
    private final OnPrintListener onPrintListener;

    public LayoutImpressionEtiquetteArticle(Activity activity, LMBArticle article, OnPrintListener onPrintListener) {
        this.activity = activity;
        this.article = article;
        this.onPrintListener = onPrintListener;
    }

    public ViewGroup getView(){
        // Inflated with a null parent; the caller attaches the returned view.
        ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.fiche_article_impression_barcode, null, false);

        spinnerImprimantes = (Spinner) root.findViewById(R.id.spinner_imprimante);
        spinnerModeleImpression = (Spinner) root.findViewById(R.id.spinner_modele_impression);
        spinnerCodeBarre = (Spinner) root.findViewById(R.id.spinner_code_barre);
        spinnerNbImpressions = (Spinner) root.findViewById(R.id.spinner_nb_impression);
        btnImprimer = (Button) root.findViewById(R.id.btn_imprimer);
        DisplayUtils.addRippleEffect(btnImprimer);

        // Runs after every findViewById, because each init method writes to the spinner and button
        // fields.
        initSpinnerPrinters();
        initSpinnerModeles();
        initSpinnerBarcode();
        initSpinnerNbImpression();
        initBtnImprimer();
        return root;
    }

    private void initSpinnerPrinters() {

        printers = new ArrayList<>();
        printers.addAll(LMBEtiquettePrinterUtils.getPairedPrinterDevices());
        printers.addAll(LMBPrinterUtils.getPairedPrinterDevices());

        // An empty title is passed; each row is rendered by the PrinterAdapter displayer, which
        // appends " (fav)" to favourites.
        PrinterAdapter printerAdapter = new PrinterAdapter("", printers);
        printerAdapter.setBaseLayoutID(R.layout.spinner_base_bold);
        spinnerImprimantes.setAdapter(printerAdapter);
    }

    private void initSpinnerModeles(){
        LMBAdvancedSpinnerAdapter<MODELE_IMPRESSION> modeleAdapter = new LMBAdvancedSpinnerAdapter<>("", Arrays.asList(MODELE_IMPRESSION.values()));
        modeleAdapter.setBaseLayoutID(R.layout.spinner_base_bold);
        spinnerModeleImpression.setAdapter(modeleAdapter);
    }

    private void initSpinnerBarcode(){
        listCodeBarre = generateBarcodeList();

        BarCodeSpinnerAdapter barCodeAdapter = new BarCodeSpinnerAdapter(listCodeBarre);
        barCodeAdapter.setBaseLayoutID(R.layout.spinner_base_bold);
        spinnerCodeBarre.setAdapter(barCodeAdapter);

        // Header rows cannot stay selected. A header is always followed by at least one barcode
        // row, so position + 1 is in range; this also moves the initial selection off the header
        // at position 0.
        spinnerCodeBarre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // type 0 is a section header: skip to the first barcode below it
                if(listCodeBarre.get(position).type == 0){
                    spinnerCodeBarre.setSelection(position + 1);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Builds a "code_barre" header followed by the non-empty main barcodes, then a
     * "code_barre_supp" header followed by every extra barcode. With barcodes "A", "", "B" and
     * extras ["C"], the list is [header, A, B, header, C], size 5. With none at all, it is empty.
     */
    private List<BarCodeSpinnerAdapter.BarcodeSpinnerModel> generateBarcodeList(){
        List<BarCodeSpinnerAdapter.BarcodeSpinnerModel> listCodeBarre = new ArrayList<>();

        String barCode1 = article.getCodeBarre1();
        String barCode2 = article.getCodeBarre2();
        String barCode3 = article.getCodeBarre3();
        // The header is added only when at least one main barcode is non-empty, so it never
        // appears alone; none of the three getters may return null.
        if(!barCode1.isEmpty() || !barCode2.isEmpty() || !barCode3.isEmpty()){
            listCodeBarre.add(new BarCodeSpinnerAdapter.BarcodeSpinnerModel(CommonsCore.getResourceString(activity, R.string.code_barre),0));
            if(!barCode1.isEmpty()){
                listCodeBarre.add(new BarCodeSpinnerAdapter.BarcodeSpinnerModel(barCode1,1));
            }
            if(!barCode2.isEmpty()){
                listCodeBarre.add(new BarCodeSpinnerAdapter.BarcodeSpinnerModel(barCode2,1));
            }
            if(!barCode3.isEmpty()){
                listCodeBarre.add(new BarCodeSpinnerAdapter.BarcodeSpinnerModel(barCode3,1));
            }
        }

        List<String> barcodesSupp = article.getCodeBarresSupp();
        // The extra barcodes are added as they are, empty strings included; the list must not be
        // null.
        if(barcodesSupp.size() > 0){
            listCodeBarre.add(new BarCodeSpinnerAdapter.BarcodeSpinnerModel(CommonsCore.getResourceString(activity, R.string.code_barre_supp),0));
            for(String barcode : barcodesSupp){
                listCodeBarre.add(new BarCodeSpinnerAdapter.BarcodeSpinnerModel(barcode,1));
            }
        }

        return listCodeBarre;
    }

    private void initSpinnerNbImpression(){
        List<String> nbPrintList = new ArrayList<>();

        // Produces "1" to "9"; 10 is excluded by the strict bound.
        for(int i=1;i<10;i++){
            nbPrintList.add(GetterUtil.getString(i));
        }

        LMBAdvancedSpinnerAdapter<String> nbPrintAdapter = new LMBAdvancedSpinnerAdapter<>("", nbPrintList);
        nbPrintAdapter.setBaseLayoutID(R.layout.spinner_base_bold);
        spinnerNbImpressions.setAdapter(nbPrintAdapter);
    }

    private void initBtnImprimer(){

        btnImprimer.setOnClickListener(v -> {
            // The count is parsed back from the selected spinner text; the toast branch handles
            // any value that is not positive.
            int nbImpression = GetterUtil.getInt(spinnerNbImpressions.getSelectedItem().toString());
            if(nbImpression > 0){
                printEtiquette((LMBAbstractPrinter) spinnerImprimantes.getSelectedItem(), nbImpression);
                // The listener is called after printEtiquette returns, when the jobs are queued
                // but not necessarily printed.
                onPrintListener.onPrintStart();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.nombre_impression_erreur), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public interface OnPrintListener{
        void onPrintStart();
    }

    /**
     * Each iteration re-reads the model spinner and enqueues one wrapper, so nbCopy = 3 queues
     * three identical jobs. A list longer than one always holds a header and a barcode, so the
     * selected barcode row is used. An empty list falls back to article.getCodeBarre().
     */
    private void printEtiquette(LMBAbstractPrinter currentPrinter, int nbCopy){

        for(int i = 0; i < nbCopy; i++){
            if(spinnerModeleImpression.getSelectedItem().equals(MODELE_IMPRESSION.ETIQUETTE)){
                RCSinglePrinterManager.Queue(currentPrinter,
                        new EtiquetteArticleWrapper(
                                listCodeBarre.size() > 1 ? spinnerCodeBarre.getSelectedItem().toString() : article.getCodeBarre(),
                                article));
            } else {
                RCSinglePrinterManager.Queue(currentPrinter,
                        new InfoPrixArticleWrapper(
                                listCodeBarre.size() > 1 ? spinnerCodeBarre.getSelectedItem().toString() : article.getCodeBarre(),
                                article));
            }
        }

        // A single Print call after the loop sends all queued copies. Success needs no action
        // here.
        RCSinglePrinterManager.Print(currentPrinter, new LMBPrintingCallback() {
            @Override
            public void onDone() {
            }

            @Override
            public void onFailed(String error) {
                // The callback may not run on the main thread, and a Toast must be shown from it,
                // hence runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.echec_impression_, error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * toString returns the label, so wherever the model is rendered with toString the user sees
     * "Etiquette" or "Info prix" instead of the constant name.
     */
    public enum MODELE_IMPRESSION {
        ETIQUETTE("Etiquette"), INFO_PRIX("Info prix");

        private final String libelle;
        MODELE_IMPRESSION(String libelle){
            this.libelle = libelle;
        }

        @Override
        public String toString() {
            return libelle;
        }

        public String getLibelle(){
            return libelle;
        }

    }

    /**
     * Renders each printer with its own toString, adding " (fav)" when isFavori() is true. An item
     * that is not a printer falls back to its toString.
     */
    private static class PrinterAdapter extends LMBAdvancedSpinnerAdapter<LMBAbstractPrinter> {

        public PrinterAdapter(String spinnerTitle, List<LMBAbstractPrinter> models) {
            super(spinnerTitle, models);

            this.setSpinnerDataDisplayer(new LMBAbstractSpinnerAdapter.StdSpinnerDataDisplayer(){
                @Override
                public String dataToString(Object item) {
                    if(item instanceof LMBAbstractPrinter){
                        LMBAbstractPrinter prt = (LMBAbstractPrinter) item;
                        String display = prt.toString();
                        if(prt.isFavori()){
                            display += " (fav)";
                        }
                        return display;
                    }
                    return item.toString();
                }
            });
        }
    }
}
