/*
 * Works out how much of a line amount each discount actually takes. A first pass sorts the
 * discounts and computes a candidate amount for each, by its rule: MEILLEUR keeps only the largest
 * single candidate, CUMUL applies to the line amount, and CASCADE applies to what remains after
 * earlier discounts. That pass also tracks the lowest percentage cap. The larger of "best" and
 * "sum" is then limited by that cap. A second pass shares the result among the discounts through
 * the listener and adds up their stored amounts into the returned details.
 */
package fr.zalritia.core.remises;

import android.util.Pair;

import fr.zalritia.core.compta.Arrondis;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static java.math.BigDecimal.ZERO;

class AlgoRemise {

    private List<Remise> remises;
    private List<TempDetail> details;
    private BigDecimal qte;
    private BigDecimal amt;
    private boolean doCalculs;
    /**
     * A percentage of the line amount, starting at 100 and lowered to the smallest cap of the
     * discounts seen. It only changes when doCalculs is true.
     */
    private BigDecimal plafond;
    private Remise remiseMeilleur = null;
    private BigDecimal meilleurAmt = BigDecimal.ZERO;

    private AlgoRemiseListener listener;

    AlgoRemise(BigDecimal amt, List<Remise> remises, BigDecimal articleQte, boolean doCalculs, AlgoRemiseListener listener) {
        this.amt = amt;
        // Copied so that the sort below does not reorder the caller's list.
        this.remises = new ArrayList<>(remises);
        this.qte = articleQte;
        this.doCalculs = doCalculs;
        this.listener = listener;
        this.plafond = new BigDecimal(100);
        details = new ArrayList<>();
    }

    Pair<RemiseApplicationDetails, BigDecimal> execute() {
        return firstIteration();
    }

    private Pair<RemiseApplicationDetails, BigDecimal> firstIteration() {
        BigDecimal montant = amt;
        BigDecimal montantApplique = amt;
        BigDecimal remiseAmt;

        BigDecimal totalRemise = BigDecimal.ZERO;


        // The sort order sets each discount's priority and the order in which the remaining amount
        // is shared out in secondIteration.
        Collections.sort(remises, new Comparator<Remise>() {
            @Override
            public int compare(Remise o1, Remise o2) {
                return o1.compare(o2);
            }
        });

        BigDecimal remiseQte;

        for (int position = 0; position < remises.size(); position++) {
            Remise remise = remises.get(position);
            remise.setPriorite(position);
            remiseAmt = ZERO;

            // Reset on every pass; only CASCADE replaces it with the amount still remaining.
            montantApplique = amt;

            // Without calculations, the discount's stored TTC amount is taken as it is and no rule
            // or cap applies.
            if (!doCalculs) {
                remiseAmt = remise.getMontantTTC();
            } else {

                remiseQte = remise.getQte();

                // montant de la ligne ramené à la quantité concernée par la remise
                BigDecimal montantQte = amt;
                if (remiseQte != null) {
                    // For a negative quantity, the discount quantity is negated so that the ratio
                    // with qte stays positive in the CASCADE base below. For example, qte -3 and
                    // remiseQte 1 give (-1 × montant) / -3.
                    if (qte.compareTo(ZERO) < 0) {
                        remiseQte = remiseQte.negate();
                    }
                    // The line amount is scaled down to the part the discount covers. For example,
                    // amt 30, qte 3 and remiseQte 1 give 30 × 1/3 = 10.
                    montantQte = Arrondis.multiply(montantQte, Arrondis.divide(remiseQte, qte).abs());
                }

                plafond = min(plafond, remise.getPlafond());

                if (remise.getRegleApplication() == Remise.RegleApplication.MEILLEUR) {
                    //on calcule directement le montant à recevoir pour celle-ci
                    BigDecimal montantRemiseApplique;
                    if (remise.getType() == Remise.Type.TAUX) {
                        montantRemiseApplique = percent(montantQte, remise.getValue());
                    } else {
                        montantRemiseApplique = remise.getValue();
                    }

                    // Magnitudes are compared so that negative lines also work. A strict
                    // comparison means the earlier, higher-priority discount wins a tie. A
                    // MEILLEUR discount leaves remiseAmt at zero, so it does not reduce montant or
                    // totalRemise.
                    if (meilleurAmt.abs().compareTo(montantRemiseApplique.abs()) < 0) {
                        meilleurAmt = montantRemiseApplique;
                        remiseMeilleur = remise;
                    }
                } else if (remise.getRegleApplication() == Remise.RegleApplication.CUMUL) {
                    //on applique le taux sur le montant de la ligne
                    remiseAmt = Maths.getRemiseAmt(montantQte, remise);
                } else if (remise.getRegleApplication() == Remise.RegleApplication.CASCADE) {
                    //On applique le taux sur le montant restant sur la ligne
                    BigDecimal montantCascade;
                    if (remiseQte != null) {
                        // The base is the remaining amount, scaled to the covered quantity. For
                        // example, 80 remaining, qte 2 and remiseQte 1 give a base of 40.
                        montantCascade = Arrondis.divide(Arrondis.multiply(remiseQte, montant), qte);
                    } else {
                        montantCascade = montant;
                    }
                    remiseAmt = Maths.getRemiseAmt(montantCascade, remise);
                    montantApplique = montant;
                }
            }

            totalRemise = totalRemise.add(remiseAmt);

            // montant shrinks by each discount, so a later CASCADE works on what earlier discounts
            // left.
            montant = montant.subtract(remiseAmt);
            Log_Dev.remise.d(getClass(), "firstIteration", "EN COURS - Calcul temp : montantApplique " + montantApplique + " // remiseAmt  " + remiseAmt + " // plafond : " + plafond);
            details.add(
                    new TempDetail(position, remise, new AlgoUtils.TempMontant(montantApplique, remiseAmt)));
        }

        boolean finalUseMeilleur = false;
        // The best single discount replaces the sum only when its magnitude is strictly larger; on
        // a tie the sum is used.
        if (meilleurAmt.abs().compareTo(totalRemise.abs()) > 0)
            finalUseMeilleur = true;

        // The cap is a percentage of the full line amount. For example, amt 50 and plafond 30 give
        // 15, so a total of 20 becomes 15. For a negative line, max picks the value closer to
        // zero, which is again the smaller magnitude.
        BigDecimal calculatedPlafond = percent(amt, plafond);
        BigDecimal toApply;
        if (amt.compareTo(ZERO) > 0) {
            toApply = min(calculatedPlafond, finalUseMeilleur ? meilleurAmt : totalRemise).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
        } else {
            toApply = max(calculatedPlafond, finalUseMeilleur ? meilleurAmt : totalRemise).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
        }

        Log_Dev.remise.d(getClass(), "firstIteration", "EN COURS - toApply " + toApply + " calculatedPlafond " + calculatedPlafond);

        return new Pair<>(secondIteration(toApply, finalUseMeilleur), toApply);
    }

    /**
     * Hands out toApply in priority order, with one applyRemise call per discount when doCalculs
     * is true. For example, toApply 15 with candidates 10 and 8 gives 10 and then 5, leaving
     * restant at 0. When the best single discount is used, it alone receives an amount, limited by
     * restant, and every other discount receives zero.
     */
    private RemiseApplicationDetails secondIteration(BigDecimal toApply, boolean finalUseMeilleur) {
        BigDecimal restant = toApply;
        RemiseApplicationDetails details1 = new RemiseApplicationDetails(amt);
        for (TempDetail detail : details) {
            Remise remise = detail.remise;
            AlgoUtils.TempMontant montants = detail.tempMontant;

            // Candidates are rounded half down to the currency decimals, matching the rounding
            // used for toApply.
            BigDecimal montant = montants.remiseAmt.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);

            if (doCalculs) {

                if (finalUseMeilleur && remise == remiseMeilleur) {
                    BigDecimal finalRemiseAmt = amt.compareTo(ZERO) > 0 ? min(meilleurAmt, restant) : max(meilleurAmt, restant);
                    Log_Dev.remise.d(getClass(), "firstIteration", "EN COURS - Application de la remise meilleur : montantApplique " + amt + " montant " + finalRemiseAmt);
                    listener.applyRemise(remise, new AlgoUtils.TempMontant(amt, finalRemiseAmt));
                } else if (finalUseMeilleur || remise.getRegleApplication() == Remise.RegleApplication.MEILLEUR || restant.abs().compareTo(ZERO) <= 0) {
                    Log_Dev.remise.d(getClass(), "firstIteration", "EN COURS - Application de la remise (plus rien a appliquer) : montantApplique " + amt + " montant " + ZERO);
                    listener.applyRemise(remise, new AlgoUtils.TempMontant(amt, ZERO));
                } else {
                    if (restant.abs().compareTo(montant.abs()) >= 0) {
                        Log_Dev.remise.d(getClass(), "firstIteration", "EN COURS - Application de la remise : montantApplique " + montants.montantApplique + " montant " + montant);
                        listener.applyRemise(remise, new AlgoUtils.TempMontant(montants.montantApplique, montant));
                        restant = restant.subtract(montant);
                    } else {
                        Log_Dev.remise.d(getClass(), "firstIteration", "EN COURS - Application de la remise (last line) : montantApplique " + montants.montantApplique + " montant " + restant);
                        listener.applyRemise(remise, new AlgoUtils.TempMontant(montants.montantApplique, restant));
                        restant = ZERO;
                    }
                }
            }

            // These are read after the listener call, so the totals reflect whatever amounts each
            // discount holds at that point, even when doCalculs is false.
            details1.montantHT = details1.montantHT.add(remise.getMontantHT());
            details1.montantTTC = details1.montantTTC.add(remise.getMontantTTC());
            details1.montantUnitaireTTC = details1.montantUnitaireTTC.add(remise.getMontantUnitaireTTC());
            details1.montantUnitaireHT = details1.montantUnitaireHT.add(remise.getMontantUnitaireHT());
        }

        // Only a positive leftover is logged; a leftover on a negative line is not checked.
        if (restant.compareTo(ZERO) > 0) {
            Log_Dev.remise.e(getClass(), "firstIteration", "EN COURS - Montant de remise NON APPLIQUE " + restant);
        }

        return details1;
    }

    public interface AlgoRemiseListener {
        void applyRemise(Remise remise, AlgoUtils.TempMontant montants);
    }

    private static BigDecimal percent(BigDecimal amount, BigDecimal percent) {
        // The division is rounded half up to the currency decimals. For example, 10 × 15 / 100
        // gives 1.5.
        return amount.multiply(percent).divide(new BigDecimal(100), DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
    }

    /**
     * On equality, both helpers return the second argument.
     */
    private static BigDecimal min(BigDecimal montant1, BigDecimal montant2) {
        return montant1.compareTo(montant2) >= 0 ? montant2 : montant1;
    }

    private static BigDecimal max(BigDecimal montant1, BigDecimal montant2) {
        return montant1.compareTo(montant2) <= 0 ? montant2 : montant1;
    }

    /**
     * One first-pass result: the discount's position in sorted order, the discount itself, and its
     * base and candidate amounts.
     */
    public class TempDetail {

        public int index;
        public Remise remise;
        public AlgoUtils.TempMontant tempMontant;

        public TempDetail(int index, Remise remise, AlgoUtils.TempMontant tempMontant) {
            this.index = index;
            this.remise = remise;
            this.tempMontant = tempMontant;
        }
    }
}
