/*
 * Builds Star receipt-printer jobs with the StarIO extension command builder, and shares one
 * printer service per printer. A printer comes from a discovered PortInfo, from stored JSON, or
 * from a PrinterModel, and StarSDKParams holds its port and model name plus the settings derived
 * from the model. A print runs initEmulationAndBuilder, then instanciateForPrint to open the
 * document, then printLine, printBitmap, addBarcode, jump and addCut, which append to the shared
 * ICommandBuilder, and getCommands ends the document and returns the bytes. Text output goes
 * through a StarBuilder chosen by emulation: StarGraphic draws each line as a bitmap, while any
 * other emulation sends aligned text bytes. A static map keyed by UUID lets instances for the same
 * printer reuse one LMBStarPrinterService, which is built on the main looper.
 */
package fr.zalritia.core.printer.starPrinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;

import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.printer.displayer.LMBStarDisplayer;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LMBStarTicketPrinter extends LMBAbstractTicketPrinter<LMBStarPrinterService> implements PrinterReader, WithDisplayer {

    private static final String PRINTER_TYPE_STAR = "Star";
    /**
     * Base font size in pixels for graphic rendering; TAILLE2 to TAILLE4 multiply it by 2 to 4.
     */
    private static final int textSize = 24;


    /**
     * Static, so every instance for the same UUID finds the same service; each read and write
     * locks on the map itself.
     */
    private static HashMap<String, LMBStarPrinterService> services = new HashMap<>();
    /**
     * StarInfos derives the connection type, model name and port name from the discovered port's
     * name prefix.
     */
    public static LMBStarTicketPrinter create(PortInfo portInfo){
        return new LMBStarTicketPrinter(new StarInfos(portInfo));
    }

    private LMBStarDisplayer displayer;

    /**
     * Null until initEmulationAndBuilder runs, and every append method dereferences it, so that
     * call must come first.
     */
    private ICommandBuilder builder;
    private StarBuilder starBuilder;
    /**
     * Volatile because a runnable on the main looper may assign it while another thread polls it
     * in executeGetService.
     */
    private volatile LMBStarPrinterService service;

    private LMBStarTicketPrinter(StarInfos starInfos){
        this(starInfos.connexionType, starInfos.modelName,starInfos.portName, starInfos.macAddress);
    }

    private LMBStarTicketPrinter(CONNEXION_TYPE connexionType, String modelSDKName,String portName, String address){
        super(connexionType, DEVICE_MARQUE.STAR, modelSDKName);
        this.address = address;
        this.sdkParams = new StarSDKParams(portName, modelSDKName);
    }

    public LMBStarTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.STAR, model);
    }


    public static void activeBarcodeListener(BarCodeListener listener) {
        LMBPrinterUtils.getFavoriPrinter();
    }

    @Override
    public void setBarcodeListener(BarCodeListener listener) {
        super.setBarcodeListener(listener);
        getService().setBarcodeListener(listener);
    }

    @Override
    public SDKParams init(JSONObject json) {
        return new StarSDKParams(json);
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Star(getSdkModelName());
    }

    /**
     * Creates the service lazily in three steps: the instance field, then the shared map, then a
     * new service. A USB printer gets USBService and every other printer gets the base service.
     * Off the main thread, construction is posted to the main looper and the caller blocks until
     * the field is set.
     */
    @Override
    public LMBStarPrinterService executeGetService() {
        if(service == null){
            LMBStarPrinterService cached;
            synchronized (services) {
                cached = services.get(getUuid());
            }
            if(cached != null){
                service = cached;
            }
            else {
                // On the main thread the service is built inline, because posting to the main
                // looper and then waiting here would block the only thread able to run the
                // runnable.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    service = isUSB() ? new LMBStarPrinterService.USBService(this) :new LMBStarPrinterService(this);
                } else {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            service = isUSB() ? new LMBStarPrinterService.USBService(LMBStarTicketPrinter.this) :new LMBStarPrinterService(LMBStarTicketPrinter.this);
                        }
                    });
                    // Polls every 10 ms until the posted runnable has assigned the field.
                    while (service == null) {
                        Utils.sleep(10);
                    }
                }
                // Checks the map again under the lock: if another caller registered a service for
                // this UUID meanwhile, that one is kept and the newly built one is not stored.
                synchronized (services) {
                    LMBStarPrinterService existing = services.get(getUuid());
                    if (existing != null) {
                        service = existing;
                    } else {
                        services.put(getUuid(), service);
                    }
                }
            }
        }
        return service;
    }

    @Override
    public void removeListener() {
        getService().removeBarCodeListener();
    }


    /**
     * Maps a PortInfo by the prefix of its port name. For network ports the model and port name
     * are kept as reported. For Bluetooth the model name is the port name, and the port name is
     * rebuilt as the BT prefix plus the MAC address. Any other prefix is treated as USB.
     */
    private static class StarInfos{
        public String modelName;
        public String portName;
        public CONNEXION_TYPE connexionType;
        public String macAddress;
        private StarInfos(PortInfo portInfos){
            if(portInfos.getPortName().startsWith(CONNEXION_TYPE.NETWORK.prefix)){
                modelName = portInfos.getModelName();
                portName = portInfos.getPortName();
                connexionType = CONNEXION_TYPE.NETWORK;
            }
            else if(portInfos.getPortName().startsWith(CONNEXION_TYPE.BT.prefix)){
                modelName = portInfos.getPortName();
                portName = CONNEXION_TYPE.BT.prefix + portInfos.getMacAddress();
                connexionType = CONNEXION_TYPE.BT;
            }
            else{
                modelName = portInfos.getModelName();
                portName =  portInfos.getPortName();
                connexionType = CONNEXION_TYPE.USB;
            }
            macAddress = portInfos.getMacAddress();

        }
    }

    /**
     * Only port_name and model_name are written out by toJSON; starType, portSettings and
     * emulation are always worked out again from the model name by init.
     */
    private class StarSDKParams extends LMBAbstractTicketPrinter.SDKParams {
        public static final String PORT_NAME = "port_name";
        public static final String MODEL_NAME = "model_name";

        private String portName;
        private String portSettings;
        private StarIoExtManager.Type starType;
        private StarIoExt.Emulation emulation;
        private String modelName;

        /**
         * Reads the port_name and model_name keys through GetterUtil and passes them to the
         * two-argument constructor.
         */
        StarSDKParams(JSONObject json){
            this(GetterUtil.getString(json, PORT_NAME), GetterUtil.getString(json, MODEL_NAME));
            init();
        }

        StarSDKParams(String portName,String modelName){
            this.portName = portName;
            this.modelName = modelName;
            init();
        }

        private void init(){
            starType = LMBStarUtils.getStarType(modelName);
            portSettings = LMBStarUtils.getPortSettings(modelName);
            emulation = LMBStarUtils.getEmulation(modelName);
        }

        @Override
        protected JSONObject toJSON() {
            JSONObject json = new JSONObject();
            Utils.JSONUtils.put(json, PORT_NAME, portName);
            Utils.JSONUtils.put(json, MODEL_NAME, modelName);
            return json;
        }
    }

    /**
     * Falls back to StarPRNT when the model gives no emulation. If the builder cannot be created,
     * the exception is logged and the builder field keeps its previous value. The text strategy is
     * picked from the same emulation, so graphic-only models get bitmap lines.
     */
    public void initEmulationAndBuilder(){
        if(((StarSDKParams)sdkParams).emulation == null){
            ((StarSDKParams)sdkParams).emulation = StarIoExt.Emulation.StarPRNT;
        }
        try {
            this.builder = StarIoExt.createCommandBuilder(((StarSDKParams)sdkParams).emulation);
        }
        catch (Exception e){
            Log_Dev.printers.w(LMBStarTicketPrinter.class, "initEmultatorAndBuilder", e);
        }
        this.starBuilder = ((StarSDKParams)sdkParams).emulation == StarIoExt.Emulation.StarGraphic ? new StarGraphicsBuilder() : new StarTextLineBuilder();
    }

    /**
     * Builds a fresh builder, so commands appended before this call are not in the result. It
     * holds one document whose only command is a pulse on peripheral channel 1; read it with
     * getCommands.
     */
    public void addOpenDrawerCmds(){
        initEmulationAndBuilder();
        builder.beginDocument();
        builder.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
        builder.endDocument();
    }

    /**
     * Ends the document before reading, so the returned bytes are the complete job from
     * instanciateForPrint onward.
     */
    public byte[] getCommands(){
        builder.endDocument();
        return builder.getCommands();
    }

    /**
     * Opens the document and sets the UTF-8 code page and USA international character set before
     * any line is appended.
     */
    @Override
    public void instanciateForPrint() {
        builder.beginDocument();
        builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
        builder.appendInternational(ICommandBuilder.InternationalType.USA);
    }

    /**
     * Falls back to the base model name when sdkParams is null or is not a StarSDKParams, since
     * the cast or field access then throws.
     */
    public String getSdkModelName(){
        try{
            return ((StarSDKParams) sdkParams).modelName;
        }
        catch (Exception e){
            return getModelName();
        }
    }

    @Override
    public int getReaderTitleTextSize() {
        return getTitleTextSize();
    }

    @Override
    public int getReaderTitleWidth() {
        return getTitleWidth();
    }

    @Override
    public PrinterReader getPrinterReader() {
        return this;
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {

    }

    @Override
    public void addBarcode(String textToPrint) {
        starBuilder.addBarcode(textToPrint);
    }

    @Override
    public void printBitmap(Bitmap bmp) {
        starBuilder.printBitmap(bmp);
    }

    @Override
    public void addCut() {
        starBuilder.addCut();
    }

    /**
     * Accents are stripped first when the printer cannot show symbols. When styles are allowed,
     * applyStyles appends size, emphasis and underline commands and may re-space the line. Only
     * then does the strategy emit the text itself.
     */
    @Override
    public void printLine(String line, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles) {

        if(!isSymbolDisplayable()){
            line = StringsUtils.removeAccents(line);
        }
        if(isStyleDisplayable()){
            line = applyStyles(line, styles);
        }

        starBuilder.printLine(line, alignement, styles);

        // The size multiplier, emphasis and underline are reset after each line, so a styled line
        // does not carry over to the next one.
        builder.appendMultiple(1,1);
        builder.appendEmphasis(false);
        builder.appendUnderLine(false);
    }

    @Override
    public void jump(int nbJump) {
        starBuilder.jump(nbJump);
    }

    /**
     * Zero width and height steps are returned for this printer.
     */
    @Override
    public int getBarcodeWidthStep() {
        return 0;
    }

    @Override
    public int getBarcodeHeightStep() {
        return 0;
    }

    /**
     * Appends one builder command per recognised style and returns the line, re-spaced for the
     * widest factor. Sizes are handled in one if-chain and LARGE, BOLD and UNDERSCORE in a second,
     * so a size and a decoration in the same list both apply. Commands are appended in list order,
     * so a later multiplier overrides an earlier one. For example, [TAILLE2, BOLD] gives
     * appendMultiple(2,2), a re-spacing at size 2, then emphasis on.
     */
    private String applyStyles(String line, List<JsonWrapper.TextStyle> styles){
        int size = 1;
        for(JsonWrapper.TextStyle cur : styles){
            if(cur.equals(JsonWrapper.TextStyle.NONE)){
                continue;
            }
            else if(cur.equals(JsonWrapper.TextStyle.TAILLE2)){
                builder.appendMultiple(2,size = 2);
                line = DisplayUtils.recalculateSpaceIfNeeded(line, getLineLenght(), size, 1);
            }
            else if(cur.equals(JsonWrapper.TextStyle.TAILLE3)){
                builder.appendMultiple(3,size = 3);
                line = DisplayUtils.recalculateSpaceIfNeeded(line, getLineLenght(), size);
            }
            else if(cur.equals(JsonWrapper.TextStyle.TAILLE4)){
                builder.appendMultiple(4,size = 4);
                line = DisplayUtils.recalculateSpaceIfNeeded(line, getLineLenght(), size);
            }
            // LARGE doubles only the width, with height 1, so the line is re-spaced for a factor
            // of 2.
            if(cur.equals(JsonWrapper.TextStyle.LARGE)){
                builder.appendMultiple(2,1);
                line = DisplayUtils.recalculateSpaceIfNeeded(line, getLineLenght(), 2);
            }
            else if(cur.equals(JsonWrapper.TextStyle.BOLD)){
                builder.appendEmphasis(true);
            }
            else if(cur.equals(JsonWrapper.TextStyle.UNDERSCORE)){
                builder.appendUnderLine(true);
            }
        }
        return line;
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_STAR;
    }

    /**
     * Created on first use and bound to this printer and its shared service, which this call may
     * create.
     */
    @Override
    public LMBDisplayer getDisplayer() {
        if(displayer == null){
            displayer = new LMBStarDisplayer(this, executeGetService());
        }
        return displayer;
    }

    public String getPortName() {
        return ((StarSDKParams)sdkParams).portName;
    }

    public String getPortSettings() {
        return ((StarSDKParams)sdkParams).portSettings;
    }

    /**
     * Changes only the port name; portSettings, emulation and starType depend on the model and
     * stay as they were.
     */
    public void majPortName(String portName) {
        ((StarSDKParams)sdkParams).portName = portName;
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    public StarIoExtManager.Type getStarType() {
        return ((StarSDKParams)sdkParams).starType;
    }

    /**
     * Strategy for the emulation-specific output. Barcodes are drawn as CODE_128 bitmaps at the
     * configured height and width and then sent through printBitmap, so each subclass's bitmap
     * handling applies. Cuts are partial cuts with a feed.
     */
    private abstract class StarBuilder{

         public abstract void printLine(String line, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles);

         public abstract void printBitmap(Bitmap bmp);

         public abstract void jump(int nbJump);

         public void addBarcode(String textToPrint) {
            printBitmap(BarcodeUtils.createBarCode(textToPrint, BarcodeFormat.CODE_128, getBarcodeHeight(), getBarcodeWidth()));
        }

        public void addCut() {
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        }
    };

    private class StarGraphicsBuilder extends StarBuilder{

        /**
         * Monospace faces are created once per builder and reused for every line.
         */
        private Typeface normal = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        private Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

        @Override
        public void printLine(String line, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles) {
            // When styles cannot be displayed, an empty list makes the line render as plain text.
            List<JsonWrapper.TextStyle> filteredStyles = (!isStyleDisplayable()) ? new ArrayList<>() : styles;
            Bitmap out = createBitmapFromLine(line, filteredStyles);
            builder.appendBitmap(out, false);
        }

        @Override
        public void printBitmap(Bitmap bmp) {
            if (bmp != null) {
                builder.appendBitmapWithAlignment(bmp, false, getMaxLogoWidth(), true, ICommandBuilder.AlignmentPosition.Center);
            }
        }

        /**
         * Each blank line is an empty bitmap line drawn with null styles, which
         * createBitmapFromLine treats as no styling.
         */
        @Override
        public void jump(int nbJump) {
            for(int i=0; i<nbJump; i++){
                printLine("", JsonWrapperReader.TextAlign.CENTER, null);
            }
        }


        /**
         * Later checks override earlier ones: TAILLE4 beats TAILLE3, which beats TAILLE2, and
         * LARGE replaces any of them with size 28 and density 3. For example, TAILLE2 alone gives
         * 48, TAILLE2 with TAILLE3 gives 72, and any list containing LARGE gives 28. The bitmap is
         * as wide as the logo limit.
         */
        private Bitmap createBitmapFromLine(String line, List<JsonWrapper.TextStyle> styles){
            Typeface font = normal;
            int newSize = textSize;
            boolean underscore = false;
            int density = 1;

            if (styles != null) {
                underscore = styles.contains(JsonWrapper.TextStyle.UNDERSCORE);
                if (styles.contains(JsonWrapper.TextStyle.BOLD)) {
                    font = bold;
                }
                if (styles.contains(JsonWrapper.TextStyle.TAILLE2)){
                    newSize = textSize * 2;
                }
                if (styles.contains(JsonWrapper.TextStyle.TAILLE3)){
                    newSize = textSize * 3;
                }
                if (styles.contains(JsonWrapper.TextStyle.TAILLE4)){
                    newSize = textSize * 4;
                }
                if (styles.contains(JsonWrapper.TextStyle.LARGE)){
                    newSize = 28;
                    density = 3;
                }
            }

            return BitmapUtils.createBitmapFromText(line, font, newSize, getMaxLogoWidth(), Color.WHITE,Color.BLACK,density, underscore);
        }
    }

    /**
     * Text mode: each line sets its own alignment before the text, and any alignment other than
     * LEFT or RIGHT, null included, is centred.
     */
    private class StarTextLineBuilder extends StarBuilder {
        @Override
        public void printLine(String line, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles) {
            if(alignement == JsonWrapperReader.TextAlign.LEFT){
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
            }
            else if(alignement == JsonWrapperReader.TextAlign.RIGHT){
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);
            }
            else{
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            }

            // getBytes uses the platform default charset, which on Android is UTF-8 and so matches
            // the code page set in instanciateForPrint.
            builder.append(line.getBytes());

            builder.appendLineFeed();
        }

        @Override
        public void printBitmap(Bitmap bmp) {
            if (bmp != null) {
                // The image is reduced to black and white before being appended, centred and
                // limited to the logo width.
                bmp = BitmapUtils.blackAndWhite(bmp);
                builder.appendBitmapWithAlignment(bmp, false, getMaxLogoWidth(), true, ICommandBuilder.AlignmentPosition.Center);
            }
        }

        @Override
        public void jump(int nbJump) {
            for(int i=0; i<nbJump; i++){
                builder.appendLineFeed();
            }
        }
    }

    /**
     * Device discovery runs asynchronously on the shared printer pool and reports to the listener.
     */
    public static void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
        new LMBStarUtils.SearchStarDeviceTask(context, listener).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

}
