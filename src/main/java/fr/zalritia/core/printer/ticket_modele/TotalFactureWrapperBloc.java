/*
 * Prints the totals section of an invoice. manageParams reads size, mode and bold from the
 * settings and turns size and bold into the text styles used for every line. manageJSONWrapper
 * writes the total before tax, one tax line per rate, and the total with tax. When a non-zero
 * discount applies, it adds the total before discounts, the discount and the net amount. Each line
 * goes through addLine, which picks a one- or two-column layout from the size.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalFactureWrapperBloc extends TicketWrapperBloc {

    private static final String SIZE = "size";
    private static final String MODE = "mode";
    private static final String BOLD = "bold";
    /**
     * Styles applied to every line this block prints: one size style, plus BOLD when requested.
     * manageParams appends to this list without clearing it first.
     */
    private final List<JsonWrapper.TextStyle> styleList = new ArrayList<>();
    private boolean isBold = false;
    /**
     * Defaults that remain in effect until manageParams runs, and that it falls back to when a
     * stored name does not match.
     */
    private Mode mode = Mode.ttc;
    private Size size = Size.size1;

    @Override
    public void manageParams(){
        try{
            // valueOf throws IllegalArgumentException for a name that is not a constant, which is
            // caught here to fall back to size1.
            size = TicketWrapperBloc.Size.valueOf(GetterUtil.getString(params, SIZE));
        }catch (IllegalArgumentException e){
            size = Size.size1;
        }
        try {
            mode = Mode.valueOf(GetterUtil.getString(params, MODE));
        } catch (IllegalArgumentException e) {
            mode = Mode.ttc;
        }
        isBold = GetterUtil.getBoolean(params, BOLD);

        // size1 maps to NONE, size3 to TAILLE3 and size2 to TAILLE2.
        switch (size) {
            case size1:
                styleList.add(JsonWrapper.TextStyle.NONE);
                break;
            case size3:
                styleList.add(JsonWrapper.TextStyle.TAILLE3);
                break;
            case size2:
            default:
                styleList.add(JsonWrapper.TextStyle.TAILLE2);
                break;
        }
        if(isBold)
            styleList.add(JsonWrapper.TextStyle.BOLD);

    }


    /**
     * Writes the enum names and the bold flag under the same keys manageParams reads, so the
     * output can be parsed again into the same settings.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(SIZE, size.toString());
            result.put(MODE, mode.toString());
            result.put(BOLD, isBold);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public BlocType getType() {
        return BlocType.TotalFacture;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument doc, LMBModelParam param) {
        addLine(wrapper, CommonsCore.getResourceString(context, R.string.total_ht)+" : ",
                formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(formatPrice(doc.getMontantHT()))));

        for (TVAResume resume : Maths.getTvaResume(doc)) {
            addLine(wrapper, context.getString(R.string.wrapper_amt_tva) +" "+resume.getTva().getTaux(true)+" : ",
                    formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(resume.getTvaAmt())));
        }
        addLine(wrapper,  CommonsCore.getResourceString(context, R.string.total_ttc)+" : ",
                formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(formatPrice(doc.getMontantTTC()))));
        // The wrapper's current line, taken right after the with-tax total, is recorded as the
        // MONTANT_TOTAL entry when the parameter object is an InfoNfParam.
        if(param instanceof InfoNfParam){
            ((InfoNfParam) param).addinfoArticle(InfoNfParam.TypeLine.MONTANT_TOTAL, wrapper.getLine());
        }
        if(doc.haveRemise()){
            BigDecimal totalRemise = doc.getTotalRemiseApplied();
            // Requires both a discount on the document and a non-zero total. For a with-tax total
            // of 90 and a discount of 10, it prints 100 before discounts, -10 as the discount and
            // 90 as the net amount.
            if(totalRemise.compareTo(BigDecimal.ZERO) != 0){
                wrapper.jumpLine();
                addLine(wrapper, CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_total_avant_remises)+" : ",
                        formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getMontantTTC().add(totalRemise))));
                addLine(wrapper, CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_total_remises)+" : ",
                        formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(totalRemise.negate())));
                addLine(wrapper, CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_total_net_to_pay)+" : ",
                        formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getMontantTTC())));
            }
        }
        return wrapper;
    }

    /**
     * With size1, label and amount are joined into one right-aligned column. Any other size splits
     * the line into two 50-percent columns, with the label on the left and the amount on the
     * right.
     */
    private void addLine(JsonWrapper wrapper, String libelle, String amount){
        if(!this.size.equals(Size.size1)){
            List<ColLine> cols = new ArrayList<>();
            cols.add(new ColLine(libelle, JsonWrapperReader.TextAlign.LEFT, 50));
            cols.add(new ColLine(amount, JsonWrapperReader.TextAlign.RIGHT, 50));
            wrapper.addLines(cols, styleList);
        }else{
            wrapper.addLine(new ColLine(libelle+amount, JsonWrapperReader.TextAlign.RIGHT), styleList);
        }
    }

    /**
     * Under the demo profile the amount is printed as zero.
     */
    private BigDecimal formatPrice(BigDecimal toFormat){
        return ProfileHolder.isActiveProfileDemo() ? BigDecimal.ZERO : toFormat;
    }

    /**
     * Width passed, with a space filler, to StringsUtils.fill for every amount string this block
     * prints.
     */
    private static final int SIZE_AFTER_TITLE = 11;
    private String formatString(String toFormat){
        return StringsUtils.fill(toFormat," ", SIZE_AFTER_TITLE, true);
    }

    /**
     * Accepted values for the mode setting; an unknown value falls back to ttc.
     */
    private enum Mode{
        ttc, ttc_ht
    }
}
