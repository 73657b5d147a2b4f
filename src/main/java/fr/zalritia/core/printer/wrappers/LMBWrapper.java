/*
 * Builds and renders printable documents. Each subclass fills a JsonWrapper of print instructions
 * in initJsonWrapper, and the protected helpers append shared blocks to it: logo, company
 * identity, till reference and a notice. getJsonWrapper builds that wrapper lazily under a lock.
 * toString and toBitmap feed it through JsonWrapperReader.decodeWrapper into one of two private
 * PrinterReader implementations, and LockableObject.start returns the value its end callback
 * passes to release. Print outcomes are recorded through LMBImpression. The nested subclasses wrap
 * either a raw JSON array or a stored LMBImpression for reprinting.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.ticket_modele.IdentiteEntrepriseTicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.RCIdentiteEntrepriseTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.tpe.utils.LockableObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LMBWrapper {
    private String detailDestination;
    /**
     * Seller passed to LMBImpression.saveInfosImpression on each outcome;
     * LMBWrapperQueue.queueWrapper sets it to the current seller.
     */
    protected LMBVendeur vendeurPrinting;
    /**
     * Stays null until getJsonWrapper or setJsonWrapper fills it; the block helpers below
     * dereference it directly, so they must only run once it exists, for example from inside
     * initJsonWrapper.
     */
    protected JsonWrapper jsonWrapper;
    /**
     * Guards only the lazy initialization in getJsonWrapper; setJsonWrapper and getNbOrdres read
     * or write the field without it.
     */
    private final Object lock = new Object();

    public String getDetailDestination() {
        return detailDestination;
    }

    public void setDetailDestination(String detailDestination) {
        this.detailDestination = detailDestination;
    }

    public abstract WrapperType getTypeObjet();

    public abstract String getRefDoc();

    /**
     * L'id de la class seulement s'il donne un LMBObjet
     */
    public long getIdObjet() {
        return 0L;
    }

    public String getUuidObjet() {
        return "";
    }

    public String getCodeBarreObjet() {
        return "";
    }

    public void setVendeurPrinting(LMBVendeur vendeurPrinting) {
        this.vendeurPrinting = vendeurPrinting;
    }

    public void insert() {
        // The impression record is built from this wrapper, and only a positive returned id is
        // logged; any other result is dropped without notice.
        LMBImpression impression = new LMBImpression(this);
        long id = QueryExecutor.insert(impression);
        if (id > 0) {
            Log_Dev.printers.i(LMBWrapper.class, "insert", "Impression insérée:" + impression.getTypeObjet() + ",id:" + id);
        }
    }

    /**
     * Doit être surchargé par les implémentations des versions de la table
     */
    public Long getVersion(){
        return 1L;
    }

    //region bloc entete
    protected void addCompanyHeader(Context context) {
        // addLogo returning false means no logo was added, so the launcher icon is printed
        // instead; the blank line follows in both cases.
        if (!jsonWrapper.addLogo()) {
            jsonWrapper.addBitmap(CommonsCore.getResourceBitmap(context, R.drawable.ic_launcher));
        }
        jsonWrapper.jumpLine();
    }

    protected void addInfosEntreprise(Context context) {
        addInfosEntreprise(context, null);
    }

    protected void addInfosEntreprise(Context context, IdentiteEntrepriseTicketWrapperBloc.Source source) {
        // A new block is built on each call; with a null source its default source is kept, and it
        // writes into this wrapper's jsonWrapper for DocHolder's current document.
        IdentiteEntrepriseTicketWrapperBloc identiteEntrepriseWrapperBloc = new RCIdentiteEntrepriseTicketWrapperBloc();
        if (source != null) {
            identiteEntrepriseWrapperBloc.setSource(source);
        }
        identiteEntrepriseWrapperBloc.manageJSONWrapper(context, jsonWrapper, DocHolder.getInstance().getCurrentDoc(), null);
    }

    protected void addTerminalCaisse(Context context) {
        // The drawer reference is looked up from getIdTiroirCaisse, which subclasses override; the
        // default -1 is still passed to the holder.
        String idCaisse = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);
        String refTiroirCaisse = TerminalCaisseHolder.getInstance().getTiroirCaisseRefById(getIdTiroirCaisse());
        // Nothing is printed when the till reference is blank. With till "C1" and a blank drawer
        // ref, only the till text is printed; with a drawer ref, " - " and the drawer text are
        // appended, all in one left-aligned column of width 100.
        if (StringUtils.isNotBlank(idCaisse)) {
            List<ColLine> lines = new ArrayList<>();
            String caissePrinted = CommonsCore.getResourceString(context, R.string.document_wrapper_caisse, idCaisse);
            if (StringUtils.isNotBlank(refTiroirCaisse)) {
                caissePrinted += " - ";
                caissePrinted += CommonsCore.getResourceString(context, R.string.document_wrapper_tiroir_caisse, refTiroirCaisse);
            }

            lines.add(new ColLine(caissePrinted, JsonWrapperReader.TextAlign.LEFT, 100));
            jsonWrapper.addLines(lines);
        }
    }

    protected Long getIdTiroirCaisse() {
        return -1L;
    }
    //endregion

    //region bloc warning
    protected void addNonValablePourEncaissement(Context context) {
        // The whole notice is skipped when ApplicationTemplate.isGL() is true; otherwise a blank
        // line precedes the two centred, upper-cased resource lines.
        if (!ApplicationTemplate.isGL()) {
            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.justificatif_non_valable_encaissement1).toUpperCase(), JsonWrapperReader.TextAlign.CENTER));
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.justificatif_non_valable_encaissement2).toUpperCase(), JsonWrapperReader.TextAlign.CENTER));
        }
    }
    //endregion

    @Deprecated
    public JsonWrapper getJsonWrapper() {
        // Falls back to the global context held by CommonsCore.
        return getJsonWrapper(CommonsCore.getContext());
    }

    public JsonWrapper getJsonWrapper(Context context) {
        synchronized (lock) {
            // Builds on first call only; if an implementation leaves jsonWrapper null,
            // initJsonWrapper runs again on the next call.
            if (jsonWrapper == null) {
                initJsonWrapper(context);
            }
            return jsonWrapper;
        }
    }

    public void setJsonWrapper(JsonWrapper jsonWrapper) {
        // Assigned without the lock; a non-null value makes later getJsonWrapper calls skip
        // initJsonWrapper.
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Implementations must assign jsonWrapper, since getJsonWrapper returns the field rather than
     * a result of this call.
     */
    public abstract void initJsonWrapper(Context context);

    public void onSuccess(LMBAbstractPrinter printer) {
        saveInfosImpression(printer, true);
    }

    public void onFail(LMBAbstractPrinter printer) {
        // Recorded like onSuccess but with the failure flag, then the concrete subclass name is
        // logged.
        saveInfosImpression(printer, false);
        Log_Dev.printers.i(LMBWrapper.class, "onFail", "Echec " + this.getClass().getSimpleName());
    }

    public void saveInfosImpression(LMBAbstractPrinter printer, boolean success) {
        LMBImpression.saveInfosImpression(printer, this, success, vendeurPrinting);
    }

    /**
     * Renders instructions as plain text for toString: barcodes and bitmaps become placeholder
     * lines, cuts and alignment changes are ignored, and centring uses the 37-character line
     * width.
     */
    private static class StringReader implements PrinterReader {

        private List<String> lines = new ArrayList<>();

        @Override
        public void addBarcode(String barcode) {
            lines.add("==== " + barcode + " =====");
        }

        @Override
        public int getReaderTitleTextSize() {
            return 32;
        }

        @Override
        public void addCut() {

        }

        @Override
        public int getLineLenght() {
            return 37;
        }

        @Override
        public int getBottomSpace() {
            return 0;
        }

        @Override
        public int getReaderTitleWidth() {
            return 400;
        }

        private int getMaxLogoWidth() {
            return 300;
        }

        @Override
        public void instanciateForPrint() {

        }

        @Override
        public void printBitmap(Bitmap bmp) {
            lines.add("================");
            lines.add("==== bitmap ====");
            lines.add("================");
        }

        @Override
        public void printLine(String line, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles) {
            // Only CENTER is padded; other alignments and the null that jump passes leave the line
            // unchanged.
            if (alignement == JsonWrapperReader.TextAlign.CENTER) {
                line = StringsUtils.centerText(line, getLineLenght());
            }
            lines.add(line);
        }

        @Override
        public void jump(int n) {
            for (int i = 0; i < n; i++) {
                printLine("", null, null);
            }
        }


        @Override
        public void setAlignement(JsonWrapperReader.TextAlign alignement) {

        }

        public String getString(){
            // Lines are framed by a leading "." plus three newlines and a trailing three newlines
            // plus "."; lines ["A"] give ".\n\n\nA\n\n\n\n.".
            String r = ".\n\n\n";
            for (String line : lines) {
                r += line + "\n";
            }
            return r + "\n\n\n.";
        }
    }

    /**
     * Renders instructions into one image, 300 px wide, by stacking each piece beneath the current
     * image. instanciateForPrint must run first, because addBitmap reads b.
     */
    private static class BitmapReader implements PrinterReader {

        /**
         * Growing image; null until instanciateForPrint creates the empty starting bitmap.
         */
        private Bitmap b;
        /**
         * Filled by printLine but not read anywhere; getBitmap returns only the image.
         */
        private List<String> lines = new ArrayList<>();

        @Override
        public void addBarcode(String barcode) {
            // CODE_128 barcode 75 high and 300 wide; a null result appends nothing.
            Bitmap b = BarcodeUtils.createBarCode(barcode, BarcodeFormat.CODE_128, 75, getMaxLogoWidth());
            if (b != null) {
                addBitmap(b);
            }
        }

        @Override
        public int getReaderTitleTextSize() {
            return 32;
        }


        @Override
        public void addCut() {

        }

        @Override
        public int getLineLenght() {
            return 37;
        }

        @Override
        public int getBottomSpace() {
            return 0;
        }

        @Override
        public int getReaderTitleWidth() {
            return 400;
        }

        private int getMaxLogoWidth() {
            return 300;
        }

        @Override
        public void instanciateForPrint() {
            b = BitmapUtils.createBitmapFromText("", Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), 16, getMaxLogoWidth());
        }

        @Override
        public void printBitmap(Bitmap bmp) {
            // bmp itself is not drawn; an empty 300×20 ARGB area is appended in its place.
            addBitmap(Bitmap.createBitmap(getMaxLogoWidth(), 20, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void printLine(String line, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles) {
            if (alignement == JsonWrapperReader.TextAlign.CENTER) {
                line = StringsUtils.centerText(line, getLineLenght());
            }
            lines.add(line);
            // Each line is rendered in monospace size 13 at the same 300 px width and appended
            // below the image.
            addBitmap(BitmapUtils.createBitmapFromText(line, Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), 13, getMaxLogoWidth()));
        }

        @Override
        public void jump(int n) {
            for (int i = 0; i < n; i++) {
                printLine("", null, null);
            }
        }


        @Override
        public void setAlignement(JsonWrapperReader.TextAlign alignement) {

        }

        private void addBitmap(Bitmap bmp) {
            // The canvas keeps b's width and adds both heights: with b 40 high and bmp 20 high,
            // the result is 60 high, with bmp drawn from y=40.
            Pair<Bitmap, Integer[]> imageWrapperReader = new Pair<>(Bitmap.createBitmap(b.getWidth(), b.getHeight() + bmp.getHeight(), Bitmap.Config.ARGB_8888), null);
            Pair<Bitmap, Integer[]> imageCanvas = new Pair<>(b, new Integer[]{0, 0});
            Pair<Bitmap, Integer[]> imageLogo = new Pair<>(bmp, new Integer[]{0, b.getHeight()});
            b = BitmapUtils.mergeBitmaps(imageWrapperReader, imageCanvas, imageLogo);
        }

        public Bitmap getBitmap() {
            return b;
        }

    }

    public int getNbOrdres() {
        // Returns 0 for a wrapper not built yet and does not trigger initJsonWrapper.
        if (jsonWrapper == null) {
            return 0;
        } else {
            return jsonWrapper.getLine();
        }
    }

    public JSONObject getInfosSupp() {
        // Default is empty; Re_impression returns the stored extra information.
        return new JSONObject();
    }

    public String toString(Context ctx) {
        // Builds the wrapper if needed and decodes it into a fresh StringReader; the text handed
        // to release in the end callback is what LockableObject.start returns, cast to String.
        final StringReader r = new StringReader();
        return (String) LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(LockableObject lockTask) {
                JsonWrapperReader.decodeWrapper(getJsonWrapper(ctx), r, false, new JsonWrapperReader.OnReadEnded() {
                    @Override
                    public void onTheEnd() {
                        lockTask.release(r.getString());
                    }
                });
            }
        });
    }

    public Bitmap toBitmap(Context ctx) {
        final BitmapReader r = new BitmapReader();
        // Must run before decoding so the reader's base image exists when the first piece is
        // appended.
        r.instanciateForPrint();
        return (Bitmap) LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(LockableObject lockTask) {
                JsonWrapperReader.decodeWrapper(getJsonWrapper(ctx), r, false, new JsonWrapperReader.OnReadEnded() {
                    @Override
                    public void onTheEnd() {
                        lockTask.release(r.getBitmap());
                    }
                });
            }
        });
    }

    public void toBitmap(Context ctx, Utils.BitmapListener l) {
        // Runs the synchronous toBitmap on a new thread, then posts the listener to the main
        // looper, so l.run executes on the UI thread with the rendered bitmap.
        fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(getClass(), "toBitmap", new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = toBitmap(ctx);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        l.run(bmp);
                    }
                });
            }
        });
    }

    //region type print

    public static class DummyWrapper extends LMBWrapper {

        /**
         * Each initJsonWrapper call creates a new JsonWrapper over this same array.
         */
        private JSONArray array;

        public DummyWrapper(JSONArray array) {
            this.array = array;
        }

        @Override
        public void initJsonWrapper(Context ctx) {
            this.jsonWrapper = new JsonWrapper(array);
        }

        @Override
        public String getRefDoc() {
            return "";
        }

        @Override
        public WrapperType getTypeObjet() {
            return WrapperType.DUMMY;
        }

        @Override
        public long getIdObjet() {
            return 0l;
        }
    }

    /**
     * Rebuilds a print from a stored LMBImpression, reading its "json", "ref_doc", "uuid_lm_objet"
     * and "infos_supp" entries; getIdObjet keeps the base value 0.
     */
    public static class Re_impression extends LMBWrapper {
        LMBImpression impression;

        public Re_impression(LMBImpression impression) {
            this.impression = impression;
        }

        @Override
        public void initJsonWrapper(Context ctx) {
            // The stored "json" entry is converted with GetterUtil.getJsonArray and becomes the
            // whole instruction list.
            jsonWrapper = new JsonWrapper(GetterUtil.getJsonArray(impression.getData("json")));
        }

        @Override
        public String getRefDoc() {
            return impression.getDataAsString("ref_doc");
        }

        @Override
        public WrapperType getTypeObjet() {
            return impression.getTypeObjet();
        }

        @Override
        public String getUuidObjet() {
            return impression.getDataAsString("uuid_lm_objet");
        }

        @Override
        public String getCodeBarreObjet() {
            return impression.getCodeBarreObjet();
        }

        @Override
        public JSONObject getInfosSupp(){
            // The stored string is parsed into a JSONObject through GetterUtil.getJson.
            return GetterUtil.getJson(impression.getDataAsString("infos_supp"));
        }
    }

    //endregion
}
