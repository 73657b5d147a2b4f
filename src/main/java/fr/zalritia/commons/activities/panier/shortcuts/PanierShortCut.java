/*
 * Turns the cart shortcut configuration, a JSON array, into clickable actions. Each entry's
 * function value picks a nested subclass by reflection. The shared constructor reads the label and
 * the icon, then hands the params object to initParams, which subclasses override to read their
 * own settings. A click delegates to the ShortCutsDisplayer, which owns the screen and its popups.
 * The printing shortcuts chain asynchronous steps: choose the sale, check the duplicate-printing
 * right, choose the printer, then print through the subclass's processPrinting.
 */
package fr.zalritia.commons.activities.panier.shortcuts;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.RechercheTicketActivity;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.utils.GenerositeClientUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PanierShortCut {

    private static final String FUNCTION = "function";
    private static final String LIB = "lib";
    private static final String ICON = "icon";
    private static final String PARAMS = "params";

    private String lib;
    private String icon;

    /**
     * An entry that fails to build is logged and skipped. The returned list can therefore be
     * shorter than the configured array, and it keeps the configured order of the entries that
     * succeed.
     */
    public static List<PanierShortCut> get() {
        JSONArray tabShortCut = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_RACOURCIS);
        List<PanierShortCut> shortCuts = new ArrayList<>();
        String shortCutsFun = PanierShortCut.class.getName();
        for (int i = 0; i < tabShortCut.length(); i++) {
            try {
                JSONObject map = tabShortCut.getJSONObject(i);
                // "function" names the nested class to instantiate
                shortCuts.add((PanierShortCut)Class.forName(shortCutsFun +"$" + GetterUtil.getString(map, FUNCTION)).getDeclaredConstructor(JSONObject.class).newInstance(map));
            } catch (JSONException | ClassNotFoundException | NoSuchMethodException
                    | IllegalAccessException | InstantiationException
                    | InvocationTargetException | NullPointerException e) {
                Log_Dev.general.d(PanierShortCut.class, "get", "ERREUR : " + e.getMessage());
                e.printStackTrace();
            }
        }
        return shortCuts;
    }

    /**
     * initParams runs here, inside the superclass constructor, before a subclass's own field
     * initializers. A field set in initParams must therefore have no initializer, or that
     * initializer would overwrite the configured value. Subclass constructor bodies, such as the
     * ones setting isCheckPermissionDuplicata, run afterwards.
     */
    private PanierShortCut(JSONObject jsonObject) {
        this.icon = GetterUtil.getString(jsonObject, ICON);
        this.lib = GetterUtil.getString(jsonObject, LIB);
        initParams(GetterUtil.getJson(jsonObject, PARAMS));
    }

    public String getLib() {
        return lib;
    }

    /**
     * Resolves the icon name as a drawable resource of the app package. getIdentifier returns 0
     * for an unknown name, which makes getDrawable throw. That case and a blank icon both give
     * null, so callers must handle a missing image.
     */
    public Drawable getDrawable(Context context){
        if(StringUtils.isNotBlank(this.icon)){
            try {
                Resources res = context.getResources();
                return res.getDrawable(res.getIdentifier(this.icon, "drawable", context.getPackageName()));
            } catch (Exception e){
                Log_Dev.general.w(PanierShortCut.class, "getDrawable", "Resource non trouvée: "+this.icon+" pour \""+this.lib+"\"");
            }
        }
        return null;
    }

    /**
     * Reads a config string and maps it to a constant of the given enum by exact name. A string
     * naming no constant falls back to def: "select" gives select, while "Select" gives the
     * default.
     */
    private static <T extends Enum<T>> T getValue(Class<T> enumTyp, JSONObject config, String val, T def){
        try {
            return Enum.valueOf(enumTyp, GetterUtil.getString(config, val));
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Hook called once from the constructor with the entry's params object. The base version
     * ignores it, for shortcuts that need no settings.
     */
    protected void initParams(JSONObject params) {
    }

    /**
     * Called on each tap with the displayer of the current screen, through which every subclass
     * here reaches the activity and its popups.
     */
    public abstract void onClick(ShortCutsDisplayer shortCutsDisplayer);

// Déclaration des différents types

    private static class SoldeCarte extends PanierShortCut{

        SoldeCarte(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            shortCutsDisplayer.consulterSoldeCarte();
        }
    }

    private static class RetourArticle extends PanierShortCut{

        RetourArticle(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            shortCutsDisplayer.startRetourArticle();
        }
    }

    private static class RechercherTicket extends PanierShortCut{

        RechercherTicket(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            RechercheTicketActivity.open(shortCutsDisplayer.getActivity());
        }
    }

    private static class Coupon extends PanierShortCut{

        Coupon(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            shortCutsDisplayer.onClickScanCoupon();
        }
    }

    public static class Pourboire extends PanierShortCut{

        Pourboire(JSONObject jsonObject) {
            super(jsonObject);
        }

         @Override
         public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
             // When the tip popup completes, the cart is refreshed so the cart view reflects the
             // popup's outcome.
             GenerositeClientUtils.launchPopupPourboire(shortCutsDisplayer.getActivity(), new Runnable() {
                 @Override
                 public void run() {
                     shortCutsDisplayer.onRefreshPanier();
                 }
             });
         }
     }

    public static class GoToAccueil extends PanierShortCut{

        GoToAccueil(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            shortCutsDisplayer.onClickAccueil();
        }
    }

    public static class CommandCCM extends PanierShortCut{

        CommandCCM(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            shortCutsDisplayer.saisieNumCommandeCCM();
        }
    }

    public static class AddListArticles extends PanierShortCut{
        static final String INPUT_TYPE = "input_type";
        static final String LIST_ARTICLES = "list_articles";

        /**
         * Maps the configured input_type to the database column that the listed values are matched
         * against.
         */
        private enum InputType{
            code_barre("code_barre1"),
            ref_interne("reference1"),
            ref_lmb("ref_erp");

            String colName;
            InputType(String colName){
                this.colName = colName;
            }
        }

        private JSONArray listArticles;
        private InputType inputType;

        AddListArticles(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * An input_type naming no InputType constant falls back to code_barre, so the values are
         * then matched against the barcode column.
         */
        @Override
        protected void initParams(JSONObject params) {
            listArticles = GetterUtil.getJsonArray(params, LIST_ARTICLES);
            try {
                inputType = InputType.valueOf(GetterUtil.getString(params, INPUT_TYPE));
            } catch (IllegalArgumentException e){
                inputType = InputType.code_barre;
            }
        }

        /**
         * Example: ["A","B"] is passed as ('A','B').
         */
        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            // JSON array turned into a parenthesised value list
            StringBuilder values = new StringBuilder("(");
            // Each value is quoted with sqlEscapeString, which doubles embedded single quotes, so
            // O'K becomes 'O''K'. An empty array yields ().
            for (int i = 0; i < listArticles.length(); i++) {
                if (i > 0) values.append(",");
                values.append(DatabaseUtils.sqlEscapeString(listArticles.optString(i)));
            }
            values.append(")");
            // The column name comes from the fixed enum, never from the config, so only the values
            // part varies.
            shortCutsDisplayer.executeSearch(inputType.colName, values.toString());
        }
    }

    public static class AddArticle extends PanierShortCut{

        private Long idArticle;

        AddArticle(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        protected void initParams(JSONObject params) {
            // Read once at construction. The article itself is looked up on every click, so later
            // changes to the article table are picked up.
            idArticle = GetterUtil.getLong(params, "id_article");
        }

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            // A null result, from an unknown id, shows an error popup instead of adding anything.
            LMBArticle article = UIFront.getById(ModelBridge.getInstance().getArticle(), idArticle);
            if(article == null){
                shortCutsDisplayer.onError(shortCutsDisplayer.getActivity().getString(R.string.article_introuvable));
            } else {
                shortCutsDisplayer.onClickAddArticle(article);
            }
        }
    }

    /**
     * Shared printing flow: onClick picks the sale, checkPermissionAndSelectPrinter gates on
     * rights, selectPrinter picks the printer, and the subclass's processPrinting does the
     * printing. Each step may wait on a popup, so the chain continues inside callbacks.
     */
    private abstract static class PrintShortCut extends PanierShortCut {
        private static final String VENTE = "vente";
        private static final String PRINTER = "printer";

        private enum VenteValue{
            last, select
        }

        private enum PrinterValue{
            active, select
        }

        /**
         * Set by each subclass constructor after super returns, and read only on click, when it is
         * already set. True makes the supervisor permission popup apply.
         */
        protected boolean isCheckPermissionDuplicata;

        private VenteValue venteValue;
        private PrinterValue printerValue;

        PrintShortCut(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        protected void initParams(JSONObject params) {
            // Values naming no constant default to the last validated sale and the favourite
            // printer.
            venteValue = getValue(VenteValue.class, params, VENTE, VenteValue.last);
            printerValue = getValue(PrinterValue.class, params, PRINTER, PrinterValue.active);
        }

        protected abstract void processPrinting(LMBVente vente, LMBAbstractTicketPrinter printer, ShortCutsDisplayer shortCutsDisplayer);

        @Override
        public void onClick(ShortCutsDisplayer shortCutsDisplayer) {
            if(venteValue == VenteValue.last){
                String sql = DatabaseUtils.sqlEscapeString(LMBVente.VenteStatus.validee.name());
                // Fetches the single most recent sale with status validee, ordered by
                // date_validation. The status is escaped and quoted like any other SQL literal.
                LMBVente vente = UIFront.get(new LMBSimpleSelect(LMBVente.class, "vente_statut = " + sql + " ORDER BY date_validation DESC limit 1"), true);
                if(vente != null){
                    checkPermissionAndSelectPrinter(vente, shortCutsDisplayer);
                } else {
                    shortCutsDisplayer.onError(shortCutsDisplayer.getActivity().getString(R.string.error_select_vente));
                }
            } else {
                shortCutsDisplayer.askSelectVente(new ShortCutsDisplayer.OnVenteSelectedListener() {
                    @Override
                    public void onVenteSelected(LMBVente vente) {
                        checkPermissionAndSelectPrinter(vente, shortCutsDisplayer);
                    }
                });
            }
        }

        private void checkPermissionAndSelectPrinter(LMBVente vente, ShortCutsDisplayer shortCutsDisplayer) {
            // With supervisor intervention enabled, a shortcut that requires it asks for the
            // duplicate permission and continues only when that permission is granted; a refusal
            // ends the flow with no message. Otherwise the current seller's own duplicate-printing
            // right decides, and a seller without it gets a toast. This includes
            // PrintTicketCadeau, which never requires the supervisor popup.
            if(ActionAccess.getInstance().interventionSuperviseur() && isCheckPermissionDuplicata){
                PermissionsManager.getInstance().askPermDuplicata(shortCutsDisplayer.getActivity(), new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean granted, LMBVendeur vendeur) {
                        if(granted){
                            selectPrinter(vente, shortCutsDisplayer);
                        }
                    }
                });
            } else if(VendeurHolder.getCurrentVendeur().canAdminImpressionDuplicata()){
                selectPrinter(vente, shortCutsDisplayer);
            } else {
                RCToast.makeText(shortCutsDisplayer.getActivity(), shortCutsDisplayer.getActivity().getString(R.string.autorisation_requise));
            }
        }

        private void selectPrinter(LMBVente vente, ShortCutsDisplayer shortCutsDisplayer) {
            // active uses the favourite printer straight away; select waits for the user's choice
            // in a popup.
            if(printerValue == PrinterValue.active){
                processPrinting(vente, LMBPrinterUtils.getFavoriPrinter(), shortCutsDisplayer);
            } else {
                shortCutsDisplayer.askSelectPrinter(new ShortCutsDisplayer.OnPrinterSelectedListener() {
                    @Override
                    public void onPrinterSelected(LMBAbstractTicketPrinter printer) {
                        processPrinting(vente, printer, shortCutsDisplayer);
                    }
                });
            }
        }
    }
    public static class PrintTicket extends PrintShortCut {

        private static final String FIXED_QUANTITY = "fixed_quantity";
        private static final String QUANTITY = "quantity";

        private boolean fixedQuantity;
        private int quantity;

        PrintTicket(JSONObject jsonObject) {
            super(jsonObject);
            // Makes this shortcut go through askPermDuplicata when supervisor intervention is
            // enabled.
            this.isCheckPermissionDuplicata = true;
        }

        @Override
        protected void initParams(JSONObject params) {
            super.initParams(params);
            // When fixed_quantity is true, the configured quantity is printed without asking; when
            // it is false, the count is asked for each time.
            fixedQuantity = GetterUtil.getBoolean(params, FIXED_QUANTITY);
            quantity = GetterUtil.getInt(params, QUANTITY);
        }

        @Override
        protected void processPrinting(LMBVente vente, LMBAbstractTicketPrinter printer, ShortCutsDisplayer shortCutsDisplayer) {
            if(fixedQuantity){
                processPrinting(vente, quantity, printer, shortCutsDisplayer);
            } else {
                shortCutsDisplayer.askSelectQteForPrinting(new ShortCutsDisplayer.OnQteSelectedListener() {
                    @Override
                    public void onQteSelected(int qte) {
                        processPrinting(vente, qte, printer, shortCutsDisplayer);
                    }
                });
            }
        }
        /**
         * Prints qte copies: 3 yields three separate print jobs, each with a freshly built
         * DocumentWrapper, and 0 or a negative count prints nothing. The sale's client data is
         * initialised first, and the loop then runs on a new worker thread. Each failed copy
         * reports its own error, so three failures show three error popups.
         */
        private void processPrinting(LMBVente vente, int qte, LMBAbstractTicketPrinter printer, ShortCutsDisplayer shortCutsDisplayer){
            RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter motifDuplicataGetter  = new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(shortCutsDisplayer.getActivity());

            LMDocument.initClientDoc(vente, new Runnable() {
                @Override
                public void run() {
                    Utils.ThreadUtils.createAndStart(getClass(), "processPrinting", ()->{
                        for (int i = 0; i < qte; i++) {
                            RCSinglePrinterManager.Print(printer, DocumentWrapper.createDocumentWrapper(vente, LMBImpression.TypeImpressions.impression, true, motifDuplicataGetter), new LMBPrintingCallback() {
                                @Override
                                public void onFailed(String t) {
                                    shortCutsDisplayer.onError(t);
                                }

                                @Override
                                public void onDone() {
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    public static class PrintTicketCadeau extends PrintShortCut {
        private static final String ALL_ARTICLES = "all_articles";

        private boolean allArticles;
        PrintTicketCadeau(JSONObject jsonObject) {
            super(jsonObject);
            // Gift tickets skip the supervisor permission popup, but they still pass through the
            // seller right check in checkPermissionAndSelectPrinter.
            this.isCheckPermissionDuplicata = false;
        }

        @Override
        protected void initParams(JSONObject params) {
            super.initParams(params);
            allArticles = GetterUtil.getBoolean(params, ALL_ARTICLES);
        }

        @Override
        protected void processPrinting(LMBVente vente, LMBAbstractTicketPrinter printer, ShortCutsDisplayer shortCutsDisplayer) {
            // Only lines with a positive quantity are offered; lines with zero or negative
            // quantities are left out.
            List<LineAndQtes> lines = LineAndQtes.getLinesByQtePositive(vente);
            if(allArticles){
                for(LineAndQtes lineAndQtes : lines){
                    // With all_articles, every line is printed at its full quantity (a line with
                    // maxQte 2 gets selectedQte 2), and no selection popup appears.
                    lineAndQtes.selectedQte = lineAndQtes.maxQte;
                }
                processPrinting(vente, lines, printer, shortCutsDisplayer);
            } else {
                shortCutsDisplayer.askSelectLinesForPrinting(lines, new ShortCutsDisplayer.OnLinesSelectedListener() {
                    @Override
                    public void onLinesSelected(List<LineAndQtes> lines) {
                        processPrinting(vente, lines, printer, shortCutsDisplayer);
                    }
                });
            }
        }

        private void processPrinting(LMBVente vente, List<LineAndQtes> lines, LMBAbstractTicketPrinter printer, ShortCutsDisplayer shortCutsDisplayer){
            // Unlike PrintTicket, this prints a single ticket on the callback's own thread once
            // the client data is initialised.
            LMDocument.initClientDoc(vente, new Runnable() {
                @Override
                public void run() {
                    RCSinglePrinterManager.Print(printer, TicketCadeauLMBWrapper.getWrapper(vente, lines), new LMBPrintingCallback() {
                        @Override
                        public void onFailed(String t) {
                            shortCutsDisplayer.onError(t);
                        }

                        @Override
                        public void onDone() {
                        }
                    });
                }
            });
        }
    }
}
