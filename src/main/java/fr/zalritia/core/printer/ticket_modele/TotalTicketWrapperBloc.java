/*
 * Builds the total section of a printed ticket. manageParams reads size, mode, tax label, bold,
 * currency display and two-line layout from params and rebuilds the style list. manageJSONWrapper
 * stores the model param, then addTotalAndRemise writes the TTC total, an optional HT total, a
 * remaining-to-pay line and discount lines into the wrapper. Amounts come from a
 * ModelParamNoteFrais when the model param implements it, otherwise from the document, and each
 * passes through DeviseHolder.convertAmtForShowing.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalTicketWrapperBloc extends TicketWrapperBloc {


    public enum Mode {
        ttc,
        ttc_ht;
    }

    public enum Size {
        size1,
        size2,
        size3;
    }

    /**
     * Style applied only to the TTC total lines; the other lines are added without it. It stays
     * empty until setSize, setBold or manageParams calls manageStyleList.
     */
    private final List<JsonWrapper.TextStyle>  styleList = new ArrayList<JsonWrapper.TextStyle>();
    private boolean showDevise = true;
    private boolean isBold = false;
    /**
     * These field defaults (ttc_ht, size2) differ from the fallbacks manageParams uses for an
     * unrecognised value (ttc, size1).
     */
    private Mode mode = Mode.ttc_ht;
    private Size size = Size.size2;

    private static final String SIZE = "size";
    private static final String BOLD = "bold";
    private static final String MODE = "mode";
    private static final String TAX_NAME = "tax_name";
    private static final String SHOW_DEVISE = "show_devise";
    /**
     * Chooses which localized tax label getTaxName returns for the total labels.
     */
    protected TVATicketWrapperBloc.TaxType tax = TVATicketWrapperBloc.TaxType.tva;

    private static final String TOTAL_TWO_LINES = "total_two_lines";
    /**
     * When true, the TTC label and amount go on two separate lines instead of one line split into
     * two 50-wide columns.
     */
    private boolean isTotalDeuxLignes;

    /**
     * Size and bold feed the style list, so their setters rebuild it at once; mode and showDevise
     * are read only at render time.
     */
    public void setSize(Size size) {
        this.size = size;
        manageStyleList();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setBold(boolean bold) {
        isBold = bold;
        manageStyleList();
    }

    public void setShowDevise(boolean show) {
        showDevise = show;
    }

    @Override
    public void manageParams() {
        try {
            size = Size.valueOf(GetterUtil.getString(params, SIZE));
        }catch (IllegalArgumentException e){
            size = Size.size1;
        }
        try {
            mode = Mode.valueOf(GetterUtil.getString(params, MODE));
        }catch (IllegalArgumentException e){
            mode = Mode.ttc;
        }
        try {
            tax = TVATicketWrapperBloc.TaxType.valueOf(GetterUtil.getString(params, TAX_NAME));
        }catch (IllegalArgumentException e){
            tax = TVATicketWrapperBloc.TaxType.tva;
        }
        isBold = GetterUtil.getBoolean(params, BOLD);
        showDevise = GetterUtil.getBoolean(params, SHOW_DEVISE);
        isTotalDeuxLignes = GetterUtil.getBoolean(params, TOTAL_TWO_LINES);

        manageStyleList();
    }

    @Override
    protected String checkNF() {
        // Appends one "Key : value" line to the parent's result for each setting that departs from
        // ttc_ht mode or shown currency. For example, mode ttc on a cash-register ticket adds
        // "Mode : ttc".
        String r = super.checkNF();
        if(!showDevise){
            r += "ShowDevise : "+false+"\n";
        }
        if(!mode.equals(Mode.ttc_ht) && modelType.isTicketCaisse()){
            r += "Mode : "+mode+"\n";
        }
        if(!mode.equals(Mode.ttc_ht) && modelType == LMBImpressionTicketModele.ImpressionTicketModelType.note_de_frais){
            r += "Mode : "+mode+"\n";
        }
        return r;
    }

    /**
     * Clearing first keeps repeated setter calls from stacking styles. Size1 falls to the default
     * NONE entry; size3 with bold gives [TAILLE3, BOLD].
     */
    private void manageStyleList() {
        styleList.clear();

        switch (size) {
            case size2:
                styleList.add(JsonWrapper.TextStyle.TAILLE2);
                break;
            case size3:
                styleList.add(JsonWrapper.TextStyle.TAILLE3);
                break;
            default:
                styleList.add(JsonWrapper.TextStyle.NONE);
                break;
        }
        if (isBold) {
            styleList.add(JsonWrapper.TextStyle.BOLD);
        }
    }

    @Override
    public JSONObject toJson() {
        // Writes only size, mode, bold and show_devise.
        JSONObject data = new JSONObject();
        try {
            data.put(SIZE, size.toString());
            data.put(MODE, mode.toString());
            data.put(BOLD, isBold);
            data.put(SHOW_DEVISE, showDevise);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public BlocType getType() {
        return BlocType.Total;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper r, LMDocument doc, LMBModelParam manager) {
        // Must be set before rendering because the total getters and the InfoNfParam and
        // ModelParamNoteFrais checks read modelParam.
        this.modelParam = manager;

        addTotalAndRemise(context, r, doc);

        return r;
    }

    protected void addTotalAndRemise(Context context, JsonWrapper wrapper, LMDocument doc) {
        // The montant variable is reused in turn for the TTC total, the HT total and the applied
        // discount.
        BigDecimal montant = getTotalTTC(doc);
        List<ColLine> line = new ArrayList<ColLine>();
        // This local tax label hides the tax field and is passed as an argument into both the TTC
        // and HT label strings.
        String tax = getTaxName(context);

        if(isTotalDeuxLignes){
            wrapper.addLine(
                    new ColLine(
                            CommonsCore.getResourceString(context, R.string.total_ttc, tax).toUpperCase(),
                            JsonWrapperReader.TextAlign.LEFT),
                    styleList);
            wrapper.addLine(
                    new ColLine(
                            LMBPriceDisplay.getDisplayablePrice(montant, showDevise),
                            JsonWrapperReader.TextAlign.RIGHT),
                    styleList);
        }else {
            // Label and amount each take a 50 column width on the same line.
            line.add(
                    new ColLine(
                            CommonsCore.getResourceString(context, R.string.total_ttc, tax).toUpperCase(),
                            JsonWrapperReader.TextAlign.LEFT, 50f));
            line.add(
                    new ColLine(
                            LMBPriceDisplay.getDisplayablePrice(montant, showDevise),
                            JsonWrapperReader.TextAlign.RIGHT, 50f));
            wrapper.addLines(line, styleList);
        }

        // Runs right after the TTC output, so wrapper.getLine() is read before any later line is
        // added.
        if(modelParam instanceof InfoNfParam){
            ((InfoNfParam) modelParam).addinfoArticle(InfoNfParam.TypeLine.MONTANT_TOTAL, wrapper.getLine());
        }

        // The HT line exists only in ttc_ht mode and is added without styleList, so it prints in
        // the default style.
        if(mode.equals(Mode.ttc_ht)){
            montant = getTotalHT(doc);
            line = new ArrayList<ColLine>();
            line.add(
                    new ColLine(
                            CommonsCore.getResourceString(context, R.string.total_ht, tax).toUpperCase(),
                            JsonWrapperReader.TextAlign.LEFT, 50f));
            line.add(
                    new ColLine(
                            LMBPriceDisplay.getDisplayablePrice(montant, showDevise),
                            JsonWrapperReader.TextAlign.RIGHT, 50f));

            wrapper.addLines(line);
        }

        // Reste à payer
        if(! (modelParam instanceof LMBModelParam.ModelParamNoteFrais) && !doc.isValidated() && doc.canBePartiallyPaid()){
            // Reached only for documents that are not expense-note params, not validated and can
            // be partially paid. The amount always shows the currency, whatever showDevise says.
            wrapper.jumpLine();
            line = new ArrayList<ColLine>();
            line.add(
                    new ColLine(
                            CommonsCore.getResourceString(context, R.string.write_to_pay),
                            JsonWrapperReader.TextAlign.LEFT, 50f));
            line.add(
                    new ColLine(
                            LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getToPayValue(), true),
                            JsonWrapperReader.TextAlign.RIGHT, 50f));

            wrapper.addLines(line);
        }

        // Remises
        if(doc.haveRemise() && modelType.isTicketCaisse()){
            // Discount detail is printed only for cash-register tickets, and the whole block is
            // skipped when the converted discount is zero.
            montant = getTotalRemiseApplied(doc);
            if(montant.compareTo(BigDecimal.ZERO) != 0){
                line = new ArrayList<>();

                wrapper.jumpLine();

                line.add(new ColLine(CommonsCore.getResourceString(context,
                        R.string.document_wrapper_galeries_total_avant_remises),
                        JsonWrapperReader.TextAlign.LEFT, 60f));
                // The total before discounts is rebuilt as TTC plus discount: with TTC 90 and
                // discount 10 this prints 100, then -10, then a net of 90. The label gets the
                // wider 60 column here.
                line.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(getTotalTTC(doc).add(montant), true),
                        JsonWrapperReader.TextAlign.RIGHT, 40f));

                wrapper.addLines(line);

                line = new ArrayList<>();
                line.add(new ColLine(CommonsCore.getResourceString(context,
                        R.string.document_wrapper_galeries_total_remises),
                        JsonWrapperReader.TextAlign.LEFT, 50f));
                // Negated so the discount prints as a deduction.
                line.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(montant.negate(), true),
                        JsonWrapperReader.TextAlign.RIGHT, 50f));

                wrapper.addLines(line);

                line = new ArrayList<>();
                line.add(new ColLine(CommonsCore.getResourceString(context,
                        R.string.document_wrapper_galeries_total_net_to_pay),
                        JsonWrapperReader.TextAlign.LEFT, 50f));
                line.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(getTotalTTC(doc), true),
                        JsonWrapperReader.TextAlign.RIGHT, 50f));

                wrapper.addLines(line);
            }

        }else if(doc.haveRemise() && modelType.equals(LMBImpressionTicketModele.ImpressionTicketModelType.note_de_frais)){
            // Expense notes show only the discount total line, with no before and net lines.
            montant = getTotalRemiseApplied(doc);
            if(montant.compareTo(BigDecimal.ZERO) != 0){
                line = new ArrayList<>();
                wrapper.jumpLine();
                line = new ArrayList<>();
                line.add(new ColLine(CommonsCore.getResourceString(context,
                        R.string.document_wrapper_galeries_total_remises),
                        JsonWrapperReader.TextAlign.LEFT, 50f));
                line.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(montant.negate(), true),
                        JsonWrapperReader.TextAlign.RIGHT, 50f));

                wrapper.addLines(line);
            }
        }

    }

    /**
     * Uses the expense-note param's total when present; otherwise it uses the document's TTC
     * amount.
     */
    private BigDecimal getTotalTTC(LMDocument doc) {
        return modelParam instanceof LMBModelParam.ModelParamNoteFrais ?
                DeviseHolder.convertAmtForShowing(((LMBModelParam.ModelParamNoteFrais) modelParam).getTotalTTC()) :
                DeviseHolder.convertAmtForShowing(doc.getMontantTTC());
    }

    private BigDecimal getTotalHT(LMDocument doc) {
        return modelParam instanceof LMBModelParam.ModelParamNoteFrais ?
                DeviseHolder.convertAmtForShowing(((LMBModelParam.ModelParamNoteFrais) modelParam).getTotalHT()) :
                DeviseHolder.convertAmtForShowing(doc.getMontantHT());
    }

    /**
     * For expense notes the document's discount first passes through modifyMontant, then through
     * the currency conversion.
     */
    private BigDecimal getTotalRemiseApplied(LMDocument doc) {
        return modelParam instanceof LMBModelParam.ModelParamNoteFrais ?
                DeviseHolder.convertAmtForShowing(((LMBModelParam.ModelParamNoteFrais) modelParam).modifyMontant(doc.getTotalRemiseApplied())) :
                DeviseHolder.convertAmtForShowing(doc.getTotalRemiseApplied());
    }

    /**
     * The default branch covers tva and any other TaxType not listed.
     */
    private String getTaxName(Context context) {
        String result;
        switch (tax) {
            case iva:
                result = CommonsCore.getResourceString(context, R.string.wrapper_amt_iva);
                break;
            case igic:
                result = CommonsCore.getResourceString(context, R.string.wrapper_amt_igic);
                break;
            case ipsi:
                result = CommonsCore.getResourceString(context, R.string.wrapper_amt_ipsi);
                break;
            default:
                result = CommonsCore.getResourceString(context, R.string.wrapper_amt_tva);
                break;
        }
        return result;
    }


}
