/*
 * Prints the tax summary table of a receipt: a header row, then one row per rate from
 * Maths.getTvaResume. The tax family (TVA, IVA, IGIC, IPSI) selects the localized headings, and
 * show_code controls a code column. Size and bold are read from params at each print, while
 * manageParams reads the code and tax options. Amounts go through DeviseHolder for display and,
 * for expense-note models, through the model's amount change first. Each rate row is also reported
 * to an InfoNfParam when one is given.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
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

public class TVATicketWrapperBloc extends TicketWrapperBloc {

    private static final String SHOW_CODE= "show_code";
    private static final String TAX_NAME= "tax_name";
    private static final String BOLD="bold";
    private static final String SIZE  ="size";

    /**
     * Styles applied to the header and every rate row. initPolice rebuilds this list before each
     * print.
     */
    private final List<JsonWrapper.TextStyle> styleList = new ArrayList<>();
    private Size size = Size.size1;
    /**
     * The column widths depend on this flag: with the code column they are 20/25/30/25, and
     * without it 25/40/35. Either way they add up to 100.
     */
    protected boolean showCode = true;
    protected TaxType tax = TaxType.tva;

    @Override
    public BlocType getType() {
        return BlocType.TVA;
    }

    @Override
    public void manageParams() {
        // An unrecognized tax name falls back to tva instead of failing.
        showCode = GetterUtil.getBoolean(params, SHOW_CODE);
        try {
            tax = TaxType.valueOf(GetterUtil.getString(params, TAX_NAME));
        }catch (IllegalArgumentException e){
            tax = TaxType.tva;
        }

    }

    @Override
    protected String checkNF() {
        // Adds a line to the NF check text when the code column is hidden, so that this deviation
        // shows in the check result.
        String txt = super.checkNF();
        if(!showCode){
            txt += "ShowCode : false\n";
        }
        return txt;
    }

    @Override
    public JSONObject toJson() {
        // Only show_code and tax_name are serialized; size and bold are not written by this
        // method.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SHOW_CODE, showCode);
            jsonObject.put(TAX_NAME, tax.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        // modelParam must be stored before the rows are built, because getBaseHT, getTvaAmt and
        // the InfoNfParam report all read this field.
        this.modelParam = modelParam;
        initPolice();
        addTvaResumeLines(context, wrapper, document);
        return wrapper;
    }

    protected void initPolice(){
        try{
            // An unrecognized size falls back to size1, which also selects the four-column row
            // layout below.
            size = Size.valueOf(GetterUtil.getString(params, SIZE));
        }catch (IllegalArgumentException e){
            size = Size.size1;
        }

        boolean bold = GetterUtil.getBoolean(params, BOLD);

        // styleList is an instance field and is rebuilt here on each print.
        styleList.clear();
        switch (size){
            case size2 :
                styleList.add(JsonWrapper.TextStyle.TAILLE2);
                break;
            case size3 :
                styleList.add(JsonWrapper.TextStyle.TAILLE3);
                break;
            default:
                styleList.add(JsonWrapper.TextStyle.NONE);
                break;
        }

        if (bold){
            styleList.add(JsonWrapper.TextStyle.BOLD);
        }

    }

    public enum TaxType {
        tva,
        iva,
        igic,
        ipsi
    }

    private String getTaxName(Context context){
        String tax;
        // Any value not listed, in practice tva, uses the TVA heading.
        switch (this.tax){
            case iva:
                tax = CommonsCore.getResourceString(context, R.string.wrapper_amt_iva);
                break;
            case igic:
                tax = CommonsCore.getResourceString(context, R.string.wrapper_amt_igic);
                break;
            case ipsi:
                tax = CommonsCore.getResourceString(context, R.string.wrapper_amt_ipsi);
                break;
            default:
                tax = CommonsCore.getResourceString(context, R.string.wrapper_amt_tva);
                break;
        }
        return tax;
    }

    private String getTaxRateName(Context context){
        String tax;
        // The same selection as getTaxName, but for the heading of the rate column.
        switch (this.tax){
            case iva:
                tax = CommonsCore.getResourceString(context, R.string.taux_iva);
                break;
            case igic:
                tax = CommonsCore.getResourceString(context, R.string.taux_igic);
                break;
            case ipsi:
                tax = CommonsCore.getResourceString(context, R.string.taux_ipsi);
                break;
            default:
                tax = CommonsCore.getResourceString(context, R.string.taux_tva);
                break;
        }
        return tax;
    }

    protected void addTvaResumeLines(Context context, JsonWrapper wrapper, LMDocument document) {
        List<ColLine> title = new ArrayList<>();

        if(showCode){
            title.add(new ColLine(CommonsCore.getResourceString(context, R.string.code), JsonWrapperReader.TextAlign.LEFT, 20));
        }

        String tvaName = getTaxName(context);

        title.add(new ColLine(getTaxRateName(context), JsonWrapperReader.TextAlign.LEFT, 25));
        title.add(new ColLine(CommonsCore.getResourceString(context, R.string.amt_sans_tva, tvaName), JsonWrapperReader.TextAlign.RIGHT, showCode ? 30 : 40));
        title.add(new ColLine(tvaName, JsonWrapperReader.TextAlign.RIGHT, showCode ? 25 : 35));
        wrapper.addLines(title, styleList);

        List<TVAResume> resumes = Maths.getTvaResume(document);
        for (TVAResume tvaResume : resumes) {
            List<ColLine> lines = new ArrayList<>();
            String code = tvaResume.getCode();
            // stripTrailingZeros with toPlainString turns a rate like 5.50 into "5.5%" and 20.00
            // into "20%".
            String tax = tvaResume.getTva().getTvaValue().stripTrailingZeros().toPlainString() + "%";

            String baseHt = LMBPriceDisplay.getDisplayableSimplePrice(getBaseHT(tvaResume));
            String tvaAmt = LMBPriceDisplay.getDisplayableSimplePrice(getTvaAmt(tvaResume));

            // At size1 the four columns match the header. Larger sizes pack the row into two
            // half-width columns: code and rate on the left, base and tax amounts joined by a
            // space on the right.
            if(size.equals(Size.size1)){
                if(showCode){
                    lines.add(new ColLine(code, JsonWrapperReader.TextAlign.LEFT, 20));
                }
                lines.add(new ColLine(tax, JsonWrapperReader.TextAlign.LEFT, 25));
                lines.add(new ColLine( " " +baseHt, JsonWrapperReader.TextAlign.RIGHT, showCode ? 30 : 40));
                lines.add(new ColLine(tvaAmt, JsonWrapperReader.TextAlign.RIGHT, showCode ? 25 : 35));
            }else{
                lines.add(new ColLine( (showCode ? code + " " : "") + tax, JsonWrapperReader.TextAlign.LEFT, 50));
                lines.add(new ColLine(baseHt + " " + tvaAmt, JsonWrapperReader.TextAlign.RIGHT, 50));
            }

            wrapper.addLines(lines, styleList);

            // Each rate row is registered as a TOTAL_TVA entry, passing wrapper.getLine() taken
            // right after the row is added.
            if(modelParam instanceof InfoNfParam){
                ((InfoNfParam) modelParam).addinfoArticle(InfoNfParam.TypeLine.TOTAL_TVA, wrapper.getLine());
            }
        }
    }

    /**
     * For expense-note models the base amount first goes through modifyMontant, then is converted
     * for display. getTvaAmt follows the same path for the tax amount.
     */
    private BigDecimal getBaseHT(TVAResume tvaResume){
        BigDecimal baseHT;
        if(modelParam instanceof LMBModelParam.ModelParamNoteFrais){
            LMBModelParam.ModelParamNoteFrais modelnetefrais = (LMBModelParam.ModelParamNoteFrais) modelParam;
            baseHT = DeviseHolder.convertAmtForShowing(modelnetefrais.modifyMontant(tvaResume.getBaseHT()));
        }else{
            baseHT = DeviseHolder.convertAmtForShowing(tvaResume.getBaseHT());
        }
        return baseHT;
    }

    private BigDecimal getTvaAmt(TVAResume tvaResume){
        BigDecimal amt;
        if(modelParam instanceof LMBModelParam.ModelParamNoteFrais){
            LMBModelParam.ModelParamNoteFrais modelnetefrais = (LMBModelParam.ModelParamNoteFrais) modelParam;
            amt = DeviseHolder.convertAmtForShowing(modelnetefrais.modifyMontant(tvaResume.getTvaAmt()));
        }else{
            amt = DeviseHolder.convertAmtForShowing(tvaResume.getTvaAmt());
        }
        return amt;
    }

}
