/*
 * Spreads a menu line's unit TTC price over its child lines when some children carry a VAT rate
 * different from the menu's, so each rate gets its own share of the price. run builds a
 * CalculMenuPrice, whose calculTvaAmts first reads the children with their tariff prices, groups
 * them by tax and sums them into totalLineAmt and tvaAndAmt. doRatio runs only when that pass
 * succeeds and uses those two fields. It gives each foreign-rate group a prorated, cent-rounded
 * share on its first child and leaves the remainder on the menu line.
 */
package fr.zalritia.core.process.effetArticle.effects;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Cet effet permet de gerer le cas ou un menu contient des articles de taux de TVA different
 * Auquel cas le prix du menu est ventilé sur chacune des lignes
 */
public class MenuApplicationTVA extends ArticleEffet {

    private LMBDocLineStandard line;
    private LMDocument doc;

    public MenuApplicationTVA(LMDocument doc, LMBDocLineStandard line){
        this.line = line;
        this.doc = doc;
    }

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.menu_application_tva;
    }

    /**
     * A fresh calculator per call, so the running total and the grouping map start empty every
     * time.
     */
    public void run(){
        new CalculMenuPrice(doc, line).start();
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }

    private static class CalculMenuPrice{

        private LMBDocLineStandard menuLine;
        private LMDocument doc;
        /**
         * Sum of the tariff pu_ttc of every child read, used as the denominator of each group's
         * ratio.
         */
        private BigDecimal totalLineAmt = BigDecimal.ZERO;
        /**
         * One entry per tax; grouping relies on how LMBTaxe defines equality and hash code, since
         * it is a HashMap key.
         */
        private HashMap<LMBTaxe, TvaLine> tvaAndAmt = new HashMap<>();

        public CalculMenuPrice(LMDocument doc, LMBDocLineStandard line){
            this.doc = doc;
            this.menuLine = line;
        }

        public void start(){
            if (calculTvaAmts()){
                doRatio();
            }
        }

        private boolean calculTvaAmts(){
            String selectPrice = "SELECT ct."+menuLine.getKeyName()+", (at.pu_ttc) AS montant, ct.detail_taxes, ct.montant_ttc AS montant_line";
            selectPrice += " FROM "+menuLine.getSqlTableName()+" ct";
            selectPrice += " JOIN articles_tarifs at ON ct.id_article = at.id_article AND at.id_tarif = "+menuLine.getIdTarif();
            // Children are the rows whose parent column equals the menu line's key, priced with
            // the menu line's tariff.
            selectPrice += " WHERE ct."+menuLine.getIdParentColName()+" = "+menuLine.getKeyValue();

            List<HashMap<String, Object>> results = QueryExecutor.rawSelect(selectPrice);
            LMBTaxe tvaParent = menuLine.getTva();
            for(HashMap<String, Object> result : results){
                long id = GetterUtil.getLong(result, menuLine.getKeyName());
                BigDecimal amt = GetterUtil.getBigDecimal(result, "montant");
                LMBTaxe tva = LMBTaxe.getTva(GetterUtil.getString(result, "detail_taxes"));
                // Children at the menu's own rate are always grouped; a child at another rate is
                // accepted only when its line amount is zero, otherwise the whole spreading is
                // skipped.
                if(!tva.isSameAs(tvaParent)) { //TVA différente
                    BigDecimal amtLine = GetterUtil.getBigDecimal(result, "montant_line");
                    if(amtLine.compareTo(BigDecimal.ZERO) != 0){
                        //Pas de ventilation si une ligne de TVA différente a un montant non nul
                        return false;
                    }
                }
                // The weight is the tariff price, not the line amount, so a child whose line total
                // is zero still counts by its catalogue price.
                totalLineAmt = totalLineAmt.add(amt);
                if(tvaAndAmt.containsKey(tva)){
                    TvaLine existedTvaLine = tvaAndAmt.get(tva);
                    existedTvaLine.add(amt, id);
                }else{
                    tvaAndAmt.put(tva, new TvaLine(tva, amt, (id)));
                }
            }
            return true;
        }

        private void doRatio(){
            List<TvaLine> lines = new ArrayList<>(tvaAndAmt.values());
            // Groups at the menu's rate are pushed to the end, so the last iteration, which takes
            // the remainder, is the menu line's own rate.
            Collections.sort(lines, new Comparator<TvaLine>() {
                @Override
                public int compare(TvaLine o1, TvaLine o2) {
                    if(o1.tva.isSameAs(menuLine.getTva())) return 1;
                    if(o2.tva.isSameAs(menuLine.getTva())) return -1;
                    return 0;
                }
            });
            int size = lines.size();
            // Starts at the menu price and each share is subtracted, so shares plus remainder add
            // up exactly to the original price. Example: menu 10.00, three groups of 1.00 each
            // (total 3.00) gives 3.33 and 3.33, leaving 3.34 on the menu line.
            BigDecimal amtSum = menuLine.getPuTtc();
            for (int i = 0 ; i < lines.size() ; i++) {
                TvaLine l = lines.get(i);
                // With a single group the loop only rewrites the menu line with its own price, so
                // nothing changes.
                if(i == size -1){
                    menuLine.setPuTtc(amtSum);
                }else {
                    // The ratio keeps full precision and the share is rounded to cents. Example:
                    // 4.50 over 12.00 gives 0.375. Then 0.375 × 10.00 = 3.75 goes on the first
                    // child, and 6.25 is left for the menu line. A zero total makes divide throw
                    // ArithmeticException.
                    BigDecimal pisto = l.amt.divide(totalLineAmt, MathContext.DECIMAL128);
                    BigDecimal eco = pisto.multiply(menuLine.getPuTtc()).setScale(2, RoundingMode.HALF_UP);
                    // The whole share of a group lands on the first child id collected for it;
                    // other children of that group keep their price.
                    doc.getDocLineByID(l.linesIds.get(0)).setPuTtc(eco);
                    // Records on the menu line the TVA_DISTINCTE rule for every child id of the
                    // group.
                    menuLine.updateRegleCompo(ArticleComposition.Regle.TVA_DISTINCTE, l.linesIds);
                    amtSum = amtSum.subtract(eco).setScale(2, RoundingMode.HALF_UP);
                }
            }
        }

        private static class TvaLine{
            LMBTaxe tva;
            BigDecimal amt;
            /**
             * Child ids in query order; index 0 receives the group's share.
             */
            List<Long> linesIds = new ArrayList<>();

            public TvaLine(LMBTaxe tva, BigDecimal amt, long line){
                this.tva = tva;
                this.amt = amt;
                linesIds.add(line);
            }

            void add(BigDecimal newAmt, long line){
                amt = amt.add(newAmt);
                linesIds.add(line);
            }
        }
    }

}
