/*
 * Accumulates, for one tax, a tax-inclusive total, its HT base and the tax amount, which is always
 * kept as TTC minus HT. Document lines are grouped by tax with opposite-signed amounts kept apart,
 * positive groups get the document's global discounts, then groups of the same tax are merged and
 * given letter codes by position. Sale-summary lines can be accumulated into a caller's list, and
 * a document's resumes export as JSON lines.
 */
package fr.zalritia.core.compta;

import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.wrappers.utils.SyntheseVentesWrapperUtils;
import fr.zalritia.core.remises.Remise;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contient les info sur une tva utilisée dans un IDocument
 * Permet de savoir le total rapporté par une tva, et sa base HT
 * Permet d'appliquer après coup les remises globales à cette tva
 */
public class TVAResume {

    public static final String TVA_CODE = "tva_code";
    public static final String TAUX_TVA = "taux_tva";
    public static final String BASE_HT = "base_ht";
    public static final String TVA_TOTAL = "tva_total";

    private LMBTaxe tva;
    private BigDecimal tvaAmt;
    private BigDecimal baseHT;
    private BigDecimal ttc;
    /**
     * Code letters by position in a resume list; only eleven positions have one.
     */
    public static String[] tvasCode = new String[]{"A","B","C","D","E","F","G","H","I","J","K"};

    private String code;

    /**
     *
     * @param tva une tva, composition ou taxe
     * @param ttc le montant en ttc
     */
    public TVAResume(LMBTaxe tva, BigDecimal ttc) {
        this.tva = tva;
        this.ttc = ttc;
        // HT is derived from TTC by removing the tax, rounded to currency decimals.
        this.baseHT = Maths.getHTOf(ttc, tva);
        this.tvaAmt = ttc.subtract(baseHT);
    }

    public TVAResume(LMBTaxe tva, BigDecimal ttc, BigDecimal baseHT) {
        this.tva = tva;
        this.ttc = ttc;
        this.baseHT = baseHT;
        this.tvaAmt = ttc.subtract(baseHT);
    }

    /**
     * Recomputes HT from the combined TTC instead of adding both bases, so rounding applies once
     * to the total; it keeps this resume's tax, so callers pass one of the same tax.
     */
    public void addTvaResume(TVAResume tvaResume) {
        this.ttc = this.ttc.add(tvaResume.ttc);
        this.baseHT = Maths.getHTOf(this.ttc, tva);
        this.tvaAmt = ttc.subtract(this.baseHT);
    }

    /**
     * Adds the given HT bases as they are, keeping each line's own HT instead of deriving it.
     */
    private void addTvaResumeFromLine(TVAResume tvaResume){
        this.ttc = this.ttc.add(tvaResume.ttc);
        this.baseHT = this.baseHT.add(tvaResume.baseHT);
        this.tvaAmt = ttc.subtract(this.baseHT);
    }

    public String getCode() {
        return code;
    }

    public LMBTaxe getTva() {
        return tva;
    }

    public BigDecimal getBaseHT() {
        return baseHT;
    }

    public BigDecimal getTvaAmt() {
        return tvaAmt;
    }

    public BigDecimal getTtc() {
        return ttc;
    }

    public BigDecimal getMontant(boolean ttc) {
        return ttc ? this.ttc : baseHT;
    }

    /**
     * Applies each global discount in turn to the already-reduced TTC, recomputing HT and tax
     * after each. Percent discounts use a ratio of 1; amount discounts pass the ratio the caller
     * put in tvaTotal to Arrondis.amtAfterRemise.
     */
    private void applyGlobalesRemises(List<Remise> globalesRemises, BigDecimal tvaTotal) {
        for (Remise remise : globalesRemises) {
            if(remise.isRemisePercent()){
                this.ttc = Maths.getAmtAfterRemise(this.ttc, remise.getValue(), 1f, true);
            }else{
                this.ttc = Maths.getAmtAfterRemise(this.ttc, remise.getValue(), tvaTotal.floatValue(), remise.isRemisePercent());
            }
            this.baseHT = Maths.getHTOf(this.ttc, tva);
            this.tvaAmt = ttc.subtract(this.baseHT);
        }
    }

    public static List<TVAResume> getListOfTvaResume(IDocument doc) {
        List<TVAResume> tvas = new ArrayList<>();
        // Iterates a copy of the content; only standard lines count.
        for (Object o : new ArrayList<>(doc.getContentList())) {
            if (o instanceof LMBDocLineStandard) {
                LMBDocLineStandard d = (LMBDocLineStandard) o;
                // Return lines carrying a global discount use their TTC with it applied.
                boolean rgBased = d.isRetour() && d.haveRemiseGlobale();
                TVAResume resume = new TVAResume(d.getTva(),rgBased ? d.getMontantTtcWithGlobale() : d.getMontantTtc());
                boolean ignore = false;
                for (int i = 0; i < tvas.size(); i++) {
                    TVAResume tvAResume = tvas.get(i);
                    // break l1 only leaves the if, so the search goes on: an existing resume of
                    // the same tax but opposite sign is skipped, and a later one or a new one
                    // takes the amount. A zero amount counts as the same sign.
                    l1:
                    if (tvAResume.tva.isSameAs(resume.tva)) {
                        if (tvAResume.ttc.multiply(resume.ttc).compareTo(BigDecimal.ZERO) < 0) {
                            break l1; //montants de signes opposés : gardés séparément
                        }
                        tvas.get(i).addTvaResume(resume);
                        ignore = true;
                        break;
                    }
                }
                if (!ignore) {
                    tvas.add(resume);
                    // The code comes from the last position whose tax isSameAs this one, and the
                    // new resume sits last.
                    tvas.get(tvas.indexOf(resume)).setCode(d.getTva(), tvas);
                }
            }
        }
        BigDecimal tvaTotal = doc.getRemiseMontantApplique();
        List<Remise> remises = doc.getRemises();
        for (TVAResume resume : tvas) {
            // Only positive totals get global discounts. The ratio is this TTC over the document's
            // applied discount amount at four decimals, or zero when that amount is zero: 60 over
            // 200 gives 0.3000.
            if(resume.ttc.compareTo(BigDecimal.ZERO) > 0){
                BigDecimal ratioDevise = (tvaTotal.compareTo(BigDecimal.ZERO) != 0 ? resume.ttc.divide(tvaTotal, 4, RoundingMode.HALF_UP) : BigDecimal.ZERO);
                resume.applyGlobalesRemises(remises, ratioDevise);
            }
        }

        List<TVAResume> tmp = new ArrayList<>();
        //On s'assure de ne pas avoir deux fois la meme tva sur ce document
        for (TVAResume tvaResume : tvas) {
            boolean print = true;
            for (TVAResume nTVAResume : tmp) {
                if(nTVAResume.tva.isSameAs(tvaResume.tva)){
                    nTVAResume.addTvaResume(tvaResume);
                    print = false;
                    break;
                }
            }

            if(print) {
                tmp.add(tvaResume);
                tmp.get(tmp.indexOf(tvaResume)).setCode(tvaResume.tva, tmp);
            }
        }
        tvas = tmp;

        return tvas;
    }

    /**
     * Adds a sale-summary line to the caller's list in place, merging into the first resume of the
     * same tax regardless of sign.
     */
    public static void getListOfTvaResumeFromLine(List<TVAResume> tvas, SyntheseVentesWrapperUtils.VenteLine vl) {
        TVAResume resume = new TVAResume(vl.getTva(), vl.getMontantTtc(), vl.getMontantHt());
        for (int i = 0; i < tvas.size(); i++) {
            TVAResume tvAResume = tvas.get(i);
            if (tvAResume.tva.isSameAs(resume.tva)) {
                tvas.get(i).addTvaResumeFromLine(resume);
                return;
            }
        }
        tvas.add(resume);
        tvas.get(tvas.indexOf(resume)).setCode(vl.getTva(), tvas);
    }

    private void setCode(LMBTaxe tva, List<TVAResume> tvaResumes){
        this.code = getCodeForTva(tva, tvaResumes);
    }

    /**
     * A null tax gives an empty code. Otherwise the code is the letter of the last position
     * holding the same tax; with no match, an empty list gives "A" and a non-empty one gives an
     * empty code.
     */
    public static String getCodeForTva(LMBTaxe tva, List<TVAResume> tvaResumes){
        int idx = -1;
        if(tva == null){
            return "";
        } else {
            for (TVAResume tvaResume : tvaResumes) {
                if (tvaResume.getTva().isSameAs(tva)) {
                    idx = tvaResumes.indexOf(tvaResume);
                }
            }

            if(idx != -1){
                return tvasCode[idx];
            } else if(tvaResumes.isEmpty()){
                return tvasCode[0];
            }
        }
        return "";
    }

    /**
     * Résumé des différentes TVAs du document sous forme de JSON
     */
    public static JSONArray getTvasLines(LMDocument doc){
        JSONArray tvaLines = new JSONArray();
        List<TVAResume> tvaResumes = Maths.getTvaResume(doc);
        if(tvaResumes != null) {
            try {
                for (int i = 0; i < tvaResumes.size(); i++) {
                    JSONObject line = new JSONObject();
                    TVAResume tvaResume = tvaResumes.get(i);
                    // The rate keeps its own scale, so 20.00 gives "20.00%".
                    String taux_tva = tvaResume.getTva().getTvaValue().toPlainString()+"%";
                    String base_ht = LMBPriceDisplay.getDisplayableSimplePrice(tvaResume.getBaseHT());
                    String tva_total = LMBPriceDisplay.getDisplayableSimplePrice(tvaResume.getTvaAmt());
                    String tva_code = tvaResume.getCode();

                    line.put(TVA_CODE, tva_code);
                    line.put(TAUX_TVA, taux_tva);
                    line.put(BASE_HT, base_ht);
                    line.put(TVA_TOTAL, tva_total);

                    tvaLines.put(line);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log_Dev.vente.i(TVAResume.class, "getTvasLines", tvaLines.toString());
        return tvaLines;
    }

}
