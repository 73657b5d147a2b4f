/*
 * Renders a print job as an on-screen ticket preview by acting as a PrinterReader.
 * JsonWrapperReader decodes a JSON wrapper array and calls back printLine, addBarcode, printBitmap
 * and jump, and each of these appends an item to a RecyclerView adapter. The outer builder gets
 * its array from a document, a cash-drawer check or a raw array. It inflates the preview layout in
 * instanciateForPrint, decodes 200 ms later on the main thread, then hands the built view to its
 * PreviewListener. instanciateForPrint must run before any print callback, because the callbacks
 * write into the adapter it creates. WrapperPreview does the same for an LMBWrapper without a
 * delay and puts the result into a given ViewGroup.
 */
package fr.zalritia.commons.graphics.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.ticketPreview.ItemBarcodeDH;
import fr.zalritia.commons.graphics.view.ticketPreview.ItemBitmapDH;
import fr.zalritia.commons.graphics.view.ticketPreview.ItemJumpDH;
import fr.zalritia.commons.graphics.view.ticketPreview.ItemLineDH;
import fr.zalritia.commons.graphics.view.ticketPreview.WrapperTicketPreviewAdapter;
import fr.zalritia.commons.popup.PopupMotifDuplicata;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMBTicketMotifDuplicata;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.tpe.utils.LockableObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class RCPrintedWrapperPreviewBuilder implements PrinterReader {

    private Context activity;
    protected PreviewListener previewListener;
    /**
     * A negative value means not yet known: getLineLenght then computes it on first use. A value
     * of zero or more set through setLineLenght is used as it is.
     */
    protected int lineLenght = -1;
    /**
     * Returned as the reader title width; setWidth overrides it.
     */
    protected int width = 580;
    protected int defaultTextSize = 16;
    protected int textViewLayoutID = -1;
    protected int padding = 8;
    /**
     * Tablet and phone layouts: instanciateForPrint picks one through CommonsCore.isTabMode, and
     * only the tablet one can be changed by setLayoutTicketPreviewID.
     */
    protected int layoutTicketPreviewID = R.layout.ticket_preview_background;
    protected int phoneLayoutTicketPreviewID = R.layout.p_ticket_preview_background;

    protected WrapperTicketPreviewAdapter previewAdapter;
    private View mainView;
    /**
     * Decoded by generateView. With the Context-only constructor it stays null until
     * generateView(doc, ...) fills it.
     */
    private JSONArray array;

    public void setLineLenght(int lineLenght) {
        this.lineLenght = lineLenght;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public RCPrintedWrapperPreviewBuilder(Context activity, PreviewListener previewListener, JSONArray array) {
        this.activity = activity;
        this.previewListener = previewListener;
        this.array = array;
    }

    /**
     * Each of these constructors builds the wrapper and its JSON array at construction time, so
     * the check or document must already be complete.
     */
    public RCPrintedWrapperPreviewBuilder(Activity activity, PreviewListener previewListener, TiroirCaisseControle controle) {
        this(activity, previewListener, new RCCaisseControleWrapper(controle).getJsonWrapper(activity).getArray());
    }

    public RCPrintedWrapperPreviewBuilder(Activity activity, PreviewListener previewListener, LMDocument doc) {
        this(activity, previewListener, DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.preview, false, null).getJsonWrapper(activity).getArray());
    }

    public RCPrintedWrapperPreviewBuilder(Activity activity, PreviewListener previewListener, LMDocument doc, LMBImpression.TypeImpressions impressions) {
        this(activity, previewListener, DocumentWrapper.createDocumentWrapper(doc, impressions, false, null).getJsonWrapper(activity).getArray());
    }

    public RCPrintedWrapperPreviewBuilder(Activity activity, PreviewListener previewListener, LMDocument doc, LMBImpressionTicketModele impressionModele) {
        // Passes a CommonMotifDuplicataGetter so that, whenever a duplicate reason is requested
        // while the wrapper is built, the user is asked for it on this activity.
        this(activity, previewListener, DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.preview, false, impressionModele, new CommonMotifDuplicataGetter(activity)).getJsonWrapper(activity).getArray());
    }

    /**
     * Leaves both the listener and the array null; generateView(doc, modele, listener) supplies
     * both later.
     */
    public RCPrintedWrapperPreviewBuilder(Context context) {
        this(context, null, (JSONArray) null);
    }


    /**
     * Replaces the listener and rebuilds the array from the document before decoding, so one
     * builder can preview several documents in turn.
     */
    public void generateView(LMDocument doc, LMBImpressionTicketModele impressionModele, PreviewListener previewListener) {
        this.previewListener = previewListener;
        array = DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.preview, false, impressionModele, new CommonMotifDuplicataGetter(activity)).getJsonWrapper(activity).getArray();
        generateView();
    }

    public void generateView() {
        // Posting to the main looper lets callers on any thread start the build, since inflation
        // and the adapter belong to the UI thread; the decode starts 200 ms after the call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Must come first, because it creates the view and adapter that the print
                // callbacks below fill; each call starts from a fresh, empty adapter.
                instanciateForPrint();
                JsonWrapperReader.decodeWrapper(array, RCPrintedWrapperPreviewBuilder.this, true, new JsonWrapperReader.OnReadEnded() {
                    @Override
                    public void onTheEnd() {
                        // One full refresh once every item has been added, before the view is
                        // handed to the listener.
                        previewAdapter.notifyDataSetChanged();
                        if (previewListener != null) {
                            previewListener.onPreviewGenerated(mainView);
                        }
                    }
                });
            }
        }, 200);
    }


    public void setLayoutTicketPreviewID(int idLayout) {
        this.layoutTicketPreviewID = idLayout;
    }

    public void setDefaultTextSize(int defaultTextSize) {
        this.defaultTextSize = defaultTextSize;
    }

    public void setTextViewLayoutID(int textViewLayoutID) {
        this.textViewLayoutID = textViewLayoutID;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public void instanciateForPrint() {
        if(CommonsCore.isTabMode()) {
            mainView = LayoutInflater.from(activity).inflate(layoutTicketPreviewID, null, false);
        } else {
            mainView = LayoutInflater.from(activity).inflate(phoneLayoutTicketPreviewID, null, false);
        }
        RecyclerView container = (RecyclerView) mainView.findViewById(R.id.container);
        container.setPadding(padding, padding, padding, padding);
        previewAdapter = new WrapperTicketPreviewAdapter();
        // The default of -1 keeps the adapter's own text layout.
        if (textViewLayoutID > 0) {
            previewAdapter.setTextViewLayoutID(textViewLayoutID);
        }
        container.setHasFixedSize(false);
        container.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        container.setAdapter(previewAdapter);
    }

    /**
     * Takes the favourite printer's line length, or 40 without a printer, and caps it at the
     * container width divided by 22; a quotient of zero falls back to 40. Example: printer 48 and
     * container 660 give 660/22 = 30, so 30 columns; a container of 20 gives 0, so 40.
     * previewListener must be set.
     */
    private void initLineLenght() {
        LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
        lineLenght = printer != null ? printer.getLineLenght() : 40;
        int lineLenghtScreen = previewListener.getContainerWidth() / 22;
        lineLenght =  lineLenghtScreen != 0 ? Math.min(lineLenght, lineLenghtScreen) : 40;
    }

    @Override
    public int getLineLenght() {
        // Lazy: computed on the first call, then kept in the field.
        if (lineLenght < 0)
            initLineLenght();
        return lineLenght;
    }

    @Override
    public int getReaderTitleWidth() {
        return width;
    }

    /**
     * A preview has no paper to cut, so the cut command adds nothing.
     */
    @Override
    public void addCut() {

    }

    @Override
    public void addBarcode(String barcode) {
        // A blank code adds no item.
        if (StringUtils.isBlank(barcode))
            return;
        previewAdapter.addItem(new ItemBarcodeDH(barcode));
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        previewAdapter.addItem(new ItemBitmapDH(bitmap));
    }

    @Override
    public void printLine(String content, JsonWrapperReader.TextAlign textAlign, List<JsonWrapper.TextStyle> styles) {
        // defaultTextSize is read when each line item is created, so setDefaultTextSize affects
        // only lines printed after the call.
        previewAdapter.addItem(new ItemLineDH(content, textAlign, styles, defaultTextSize, this));
    }

    @Override
    public int getBottomSpace() {
        return 1;
    }

    @Override
    public int getReaderTitleTextSize() {
        return 30;
    }

    @Override
    public void jump(int linesToJump) {
        previewAdapter.addItem(new ItemJumpDH(linesToJump));
    }

    /**
     * Alignment arrives with each printLine call, so this global setting is ignored.
     */
    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {

    }

    /**
     * Asks the user for a duplicate reason and keeps it in motif, so later calls return it without
     * asking again.
     */
    public static class CommonMotifDuplicataGetter implements TicketInfosNF.MotifDuplicataGetter {
        private final Context context;
        private LMBTicketMotifDuplicata motif;

        public CommonMotifDuplicataGetter(Context context) {
            this.context = context;
        }

        @Override
        public LMBTicketMotifDuplicata get() {
            // Without a context nothing is asked and null is returned. A dismissed popup also
            // leaves motif null, so the next call asks again.
            if (motif == null && context != null) {
                // Both popup callbacks release the lock, so the locked task ends whether the user
                // picks a reason or closes the popup; get then returns whatever motif holds.
                LockableObject.start(new LockableObject.ILocked() {
                    @Override
                    public void run(LockableObject lockTask) {
                        PopupMotifDuplicata.show(context, new PopupMotifDuplicata.PopupMotifDuplicataListener() {
                            @Override
                            public void onDismissed() {
                                lockTask.release();
                            }

                            @Override
                            public void result(LMBTicketMotifDuplicata result) {
                                motif = result;
                                lockTask.release();
                            }
                        });
                    }
                });
            }
            return motif;
        }
    }

    /**
     * getContainerWidth feeds the line-length computation. onPreviewGenerated receives the
     * inflated preview once all items are added.
     */
    public interface PreviewListener {
        int getContainerWidth();

        void onPreviewGenerated(View constructedView);
    }

    /**
     * Variant for an LMBWrapper with a fixed 35-column line and a borderless layout. It puts the
     * preview straight into a container instead of calling a listener.
     */
    public static class WrapperPreview implements PrinterReader {

        private Activity activity;
        private int lineLenght = 35;
        private int width = 600;
        private int defaultTextSize = 14;

        private WrapperTicketPreviewAdapter previewAdapter;
        private LMBWrapper wrapper;
        private View mainView;

        public WrapperPreview(Activity activity, LMBWrapper wrapper) {
            this.activity = activity;
            this.wrapper = wrapper;
        }

        public void generateView(final ViewGroup container) {
            // The wrapper's JSON must be initialised before its array is read.
            wrapper.initJsonWrapper(activity);
            JSONArray array = wrapper.getJsonWrapper(activity).getArray();
            instanciateForPrint();
            // Unlike the outer builder, nothing is posted to the main looper here and there is no
            // delay.
            JsonWrapperReader.decodeWrapper(array, this, true, new JsonWrapperReader.OnReadEnded() {
                @Override
                public void onTheEnd() {
                    previewAdapter.notifyDataSetChanged();
                    // The container's earlier content is removed, so only this preview shows.
                    container.removeAllViews();
                    container.addView(mainView);
                }
            });
        }

        @Override
        public void instanciateForPrint() {
            mainView = activity.getLayoutInflater().inflate(R.layout.ticket_preview_commande_background_no_border, null, false);
            RecyclerView container = (RecyclerView) mainView.findViewById(R.id.container);
            previewAdapter = new WrapperTicketPreviewAdapter();
            container.setHasFixedSize(false);
            container.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            container.setAdapter(previewAdapter);
        }

        @Override
        public int getLineLenght() {
            return lineLenght;
        }

        @Override
        public int getReaderTitleWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public void addCut() {

        }

        @Override
        public void addBarcode(String barcode) {
            if (StringUtils.isBlank(barcode))
                return;
            previewAdapter.addItem(new ItemBarcodeDH(barcode));
        }

        @Override
        public void printBitmap(Bitmap bitmap) {
            if (bitmap == null)
                return;
            previewAdapter.addItem(new ItemBitmapDH(bitmap));
        }

        @Override
        public void printLine(String content, JsonWrapperReader.TextAlign textAlign, List<JsonWrapper.TextStyle> styles) {
            previewAdapter.addItem(new ItemLineDH(content, textAlign, styles, defaultTextSize, this));
        }

        @Override
        public int getBottomSpace() {
            return 1;
        }

        @Override
        public int getReaderTitleTextSize() {
            return 30;
        }

        @Override
        public void jump(int linesToJump) {
            previewAdapter.addItem(new ItemJumpDH(linesToJump));
        }

        @Override
        public void setAlignement(JsonWrapperReader.TextAlign align) {

        }

        public void setDefaultTextSize(int defaultTextSize) {
            this.defaultTextSize = defaultTextSize;
        }
    }
}
