/*
 * Renders the article section of a V1 ticket into a JsonWrapper. Each article gets a quantity ×
 * unit price line with its amount on the right, then one line per priced component, then its
 * discount lines, and the document-wide discounts come last. Amounts follow the inherited isTTC
 * flag, and showTVA appends each VAT rate's code in parentheses. A promotion whose type is enabled
 * but not set to display its amount is taken off the printed prices by the getValueWithPromos
 * overloads instead of getting its own line. The two getMontantTtc overloads choose the amount for
 * a grouped item or for a single line.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.articles.LMBArticlesValorisations;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.utils.DisplayPromos;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.TypePromo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LigneArticleV1TicketWrapperBloc extends LigneArticleWrapperBloc {


    @Override
    public BlocType getType() {
        return BlocType.LignesArticlesV1;
    }

    @Override
    protected void displayRemises(Context context, JsonWrapper jsonWrapper, ArticleLinePrint line) {
        // The guard checks only unit and line discounts, but once inside, multi-line discounts of
        // the same line are printed too; a discount whose TTC amount is zero produces no lines.
        if(line.mainLine.haveRemiseUnitaire() || line.mainLine.haveRemiseLigne()) {
            for (Remise rem : new ArrayList<>(line.mainLine.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes))) {
                if(rem.getMontantTTC().compareTo(BigDecimal.ZERO) != 0) {
                    List<ColLine> displayPromosLines = DisplayPromos.addLines(context, isTTC, rem);
                    jsonWrapper.addLines(displayPromosLines);
                }
            }
        }
    }


    @Override
    protected void addRemisesGlobales(Context context, JsonWrapper jsonWrapper, LMDocument document) {
        List<Remise> remises = document.getRemises();
        ColLine col1, col2;
        List<ColLine> colLines = new ArrayList<>();
        // The per-rate summary and the document amount drive the proportional split of each
        // discount across VAT rates below; with an empty summary and showTVA on, no row is printed
        // for the discount.
        List<TVAResume> listOfTvaResume = Maths.getTvaResume(document);
        BigDecimal allTvaAmt = document.getMontant(isTTC);
        for (Remise remise : remises) {
            BigDecimal totalRemiseAmt = remise.getMontant(isTTC);
            if (totalRemiseAmt.compareTo(BigDecimal.ZERO) != 0) {
                if (showTVA) {
                    int tvaUsed = 0;
                    BigDecimal remaining = totalRemiseAmt;
                    for (TVAResume tvaResume : listOfTvaResume) {
                        tvaUsed++;
                        BigDecimal tmpAmt;
                        // Every rate except the last gets floor(discount × rate amount / document
                        // amount), and the last rate gets what is left, so the printed parts add
                        // up to the discount. Example: a discount of 10 and rates worth 60 and 40
                        // out of 100 print 6 on the first row, leaving 4, and 4 on the last row.
                        if (tvaUsed != listOfTvaResume.size()) {
                            BigDecimal part;
                            // A zero document amount makes every non-last part zero, so the whole
                            // discount lands on the last rate.
                            if(allTvaAmt.compareTo(BigDecimal.ZERO) != 0){
                                part = totalRemiseAmt.multiply(tvaResume.getMontant(isTTC)).divide(allTvaAmt, RoundingMode.FLOOR);
                            } else {
                                part = BigDecimal.ZERO;
                            }
                            // tmpAmt keeps what is still to share out while remaining briefly
                            // holds this rate's part for printing; remaining gets tmpAmt back once
                            // the row is added.
                            tmpAmt = remaining.subtract(part);
                            remaining = part;
                        } else {
                            tmpAmt = remaining;
                        }
                        col1 = new ColLine(remise.getLib(context) + " " + remise.getDisplayableValue(), JsonWrapperReader.TextAlign.LEFT, 50f);
                        col2 = new ColLine("-" + LMBPriceDisplay.getDisplayablePriceWithDevise(remaining, true) + "(" + tvaResume.getCode() + ")", JsonWrapperReader.TextAlign.RIGHT, 50f);
                        colLines.add(col1);
                        colLines.add(col2);
                        jsonWrapper.addLines(colLines);
                        // Each rate starts a fresh list, so each printed row has only its own two
                        // columns.
                        colLines = new ArrayList<>();
                        remaining = tmpAmt;
                    }
                } else {
                    // Without VAT codes the whole discount is printed as a single row.
                    colLines = new ArrayList<>();
                    col1 = new ColLine(remise.getLib(context) + " " + remise.getDisplayableValue(), JsonWrapperReader.TextAlign.LEFT, 50f);
                    col2 = new ColLine("-" + LMBPriceDisplay.getDisplayablePriceWithDevise(totalRemiseAmt, true), JsonWrapperReader.TextAlign.RIGHT, 50f);
                    colLines.add(col1);
                    colLines.add(col2);
                    jsonWrapper.addLines(colLines);
                }
            }
        }
    }

    @Override
    protected void manageArticle(Context context, JsonWrapper jsonWrapper, ArticleLinePrint item, final BigDecimal qte) {
        List<ColLine> cols = new ArrayList<>();
        String libelle, libelleLine;
        String qteStr = LMBNumberDisplay.displayQte(qte);
        // The unit price is converted for display at the line's price decimals, then lowered by
        // the folded-in promotions of every line grouped in the item.
        BigDecimal itemPU = getValueWithPromos(context, item, DeviseHolder.convertAmtForShowing(item.mainLine.getPu(isTTC), item.mainLine.getPriceNbDecimales()));
        String pu = LMBPriceDisplay.getDisplayablePrice(itemPU, showDevise, item.mainLine.getPriceNbDecimales());
        LMBArticlesValorisations v = item.mainLine.getArticle().getValorisation();
        String valoTxt = "";
        if (v != null && v.isShown()) {
            valoTxt = v.toString();
        }
        // Label format: a space, the quantity, " x ", the unit price, then the valorisation text
        // when the article has a valorisation marked as shown; the label takes 70% of the width
        // and the amount 30%.
        libelle = " " + qteStr + " x " + pu + valoTxt;
        cols.add(new ColLine(libelle, JsonWrapperReader.TextAlign.LEFT, 70f));
        BigDecimal montantTTC = getMontantTtc(context, item);
        if (showTVA) {
            // The VAT code is looked up by the line's rate in the document's rate summary.
            String code = TVAResume.getCodeForTva(item.mainLine.getTva(), TVAResume.getListOfTvaResume(doc));
            cols.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(montantTTC, showDevise) + "("+ code + ")", JsonWrapperReader.TextAlign.RIGHT, 30f));
        } else {
            cols.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(montantTTC, showDevise), JsonWrapperReader.TextAlign.RIGHT, 30f));
        }
        jsonWrapper.addLines(cols);

        //Décomposer composants / compositions
        List<LMBDocLineStandard.Composant> composants = item.mainLine.getComposants(Arrays.asList(ArticleComposition.Regle.PlusValue, ArticleComposition.Regle.TVA_DISTINCTE));
        for (LMBDocLineStandard.Composant c : composants) {
            cols = new ArrayList<>();
            libelleLine = c.getLibelleToPrint();
            cols.add(new ColLine(libelleLine, JsonWrapperReader.TextAlign.LEFT, 70f));
            if (showTVA) {
                String code = TVAResume.getCodeForTva(c.docLine.getTva(), TVAResume.getListOfTvaResume(doc));
                cols.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(getMontantTtc(context, c.docLine), showDevise) + "("+ code + ")", JsonWrapperReader.TextAlign.RIGHT, 30f));
            } else {
                cols.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(getMontantTtc(context, c.docLine), showDevise), JsonWrapperReader.TextAlign.RIGHT, 30f));
            }
            jsonWrapper.addLines(cols);
        }
    }

    /**
     * A single-line item uses its undiscounted amount, converted at the price decimals, minus the
     * main line's folded-in promotions; a grouped item uses the group total, converted, with no
     * promotion adjustment here.
     */
    private BigDecimal getMontantTtc(Context context, ArticleLinePrint item) {
        BigDecimal montantTTC;
        if (item.lines.size() == 1) {
            montantTTC = DeviseHolder.convertAmtForShowing(item.mainLine.getMontantSansRemise(isTTC), item.mainLine.getPriceNbDecimales());
            montantTTC = getValueWithPromos(context, item.mainLine, montantTTC);
        } else {
            montantTTC = DeviseHolder.convertAmtForShowing(item.getTotalAmt(isTTC), item.mainLine.getPriceNbDecimales());
        }
        return montantTTC;
    }

    /**
     * Subtracts from value the unit and line discounts of every line in the item whose promotion
     * type is enabled and not set to display its amount; each discount is converted for showing
     * and taken as TTC or HT according to isTTC. Example: a value of 12.00 with one such discount
     * of 2.00 returns 10.00.
     */
    private BigDecimal getValueWithPromos(final Context context, ArticleLinePrint item, BigDecimal value) {
        for ( LMBDocLineStandard line : item.lines) {
            List<Remise> list = line.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne);
            for(Remise rem : list) {
                TypePromo typePromo = TypePromo.getTypeOfRemise(context, rem);
                if(typePromo.isEnabled() && !typePromo.isDisplayMontant()){
                    value = value.add(isTTC ? DeviseHolder.convertAmtForShowing(rem.getMontantTTC().negate()) : DeviseHolder.convertAmtForShowing(rem.getMontantHT().negate()));
                }
            }
        }
        return value;
    }

    /**
     * Menus and lines with components have their amount converted at the price decimals before
     * promotions are removed; other lines pass the raw undiscounted amount.
     */
    private BigDecimal getMontantTtc(Context context, LMBDocLineStandard theLine) {
        BigDecimal montantTTC;
        if(theLine.isMenu() || theLine.hasComposants()){
            montantTTC = getValueWithPromos(context, theLine, DeviseHolder.convertAmtForShowing(theLine.getMontantSansRemise(isTTC),theLine.getPriceNbDecimales()));
        } else {
            montantTTC = getValueWithPromos(context, theLine, theLine.getMontantSansRemise(isTTC));
        }
        return montantTTC;
    }
    /**
     * Same rule as the item overload, limited to this one line; a line without unit or line
     * discounts returns value unchanged.
     */
    private BigDecimal getValueWithPromos(final Context context, LMBDocLineStandard line, BigDecimal value) {
        List<Remise> list = line.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne);
        for(Remise rem : list) {
            TypePromo typePromo = TypePromo.getTypeOfRemise(context, rem);
            if(typePromo.isEnabled() && !typePromo.isDisplayMontant()){
                value = value.add(isTTC ? DeviseHolder.convertAmtForShowing(rem.getMontantTTC().negate()) : DeviseHolder.convertAmtForShowing(rem.getMontantHT().negate()));
            }
        }
        return value;
    }
}
