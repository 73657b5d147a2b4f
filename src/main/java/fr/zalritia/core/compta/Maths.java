/*
 * Static money and tax arithmetic: discounts, removing or adding VAT, promo percentages, cash
 * amounts worth offering for a payment, splitting a sum, and per-tax totals. Per-tax totals come
 * from TVAResume lists, keyed by tax reference and merged across sales, either given ones or sales
 * loaded by validation-date range. Most results are rounded to the currency decimals DeviseHolder
 * reports at call time.
 */
package fr.zalritia.core.compta;

import com.google.common.collect.Lists;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.core.remises.Remise;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Maths {

	private static final int NO_SCALE = 0;

	/**
	 * Rounds half up to two decimals and drops the point, so 12.345 becomes 12.35 and then "1235".
	 */
	public static String formatForOperation(BigDecimal value){
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", "");
	}

	public static BigDecimal getAmtAfterRemise(BigDecimal amt, BigDecimal remiseAmt, float ratio, boolean remise_percent){
		return Arrondis.amtAfterRemise(amt, remiseAmt,ratio, remise_percent,DeviseHolder.getNbDeviseDecimals());
	}

	/**
	 * TAUX is a percentage of the gross amount, so 200 at 10 gives 20.00 with two currency
	 * decimals; any other type is a fixed amount that is only rescaled.
	 */
	public static BigDecimal getRemiseAmt(BigDecimal brutAmt, Remise remise){
		if (remise.getType() == Remise.Type.TAUX){
			return brutAmt.multiply(remise.getValue()).divide(new BigDecimal(100),DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
		}else{
			return remise.getValue().setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
		}
	}

	/**
	 * A null composition means the default VAT alone; each tax is removed from the previous
	 * result, so several taxes compound rather than add.
	 */
	public static BigDecimal getHTOf(BigDecimal ttc, List<LMBTaxe> composition){
		if(composition == null){
			composition = new ArrayList<>();
			composition.add(TvaUtils.getDefaultTva());
		}
		for (LMBTaxe tva : composition) {
			ttc = getHTOf(ttc, tva);
		}
		return ttc.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
	}

	public static BigDecimal getHTOf(BigDecimal ttc, LMBTaxe tva){
		return ttc.subtract(getMontantTVABaseTTC(ttc, tva)).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
	}

	/**
	 * Computes ttc × rate / (100 + rate) in two scaled steps: 120 at 20 gives 24 / 1.2 = 20, so
	 * getHTOf returns 100. No tax means zero tax.
	 */
	public static BigDecimal getMontantTVABaseTTC(BigDecimal ttc, LMBTaxe tva){
		if(tva == null){
			return BigDecimal.ZERO;
		}
		BigDecimal cent = new BigDecimal(100);
		BigDecimal numA = Arrondis.multiply(ttc, tva.getTvaValue().divide(cent));
		BigDecimal numB = Arrondis.add(cent, tva.getTvaValue());
		numB = Arrondis.divide(numB, cent);

		return Arrondis.divide(numA, numB);
	}

	public static List<TVAResume> getTvaResume(IDocument doc){
		return TVAResume.getListOfTvaResume(doc);
	}

	/**
	 * Keeps first-appearance order; a later resume with the same tax reference replaces the
	 * earlier one.
	 */
	public static LinkedHashMap<String, TVAResume> getTvAResumeMap(IDocument doc){
		List<TVAResume> tvas = getTvaResume(doc);
		LinkedHashMap<String, TVAResume> map = new LinkedHashMap<>();
		for (TVAResume tva : tvas) {
			map.put(tva.getTva().getRefTaxe(), tva);
		}
		return map;
	}

	/**
	 * The 4 is the half-up rounding mode, not a scale: the quotient keeps the scale of ht × rate,
	 * so 10.00 at 20.00 gives 12.0000.
	 */
	public static BigDecimal getTTCOf(BigDecimal ht, LMBTaxe tva){
		if(tva == null){
			return ht;
		} else {
			return ht.add(
					ht.multiply(tva.getTvaValue())
							.divide(new BigDecimal(100), 4)
			);
		}
	}

	/**
	 * Works on doubles and keeps the exact binary value unrounded; a zero initial price gives a
	 * non-finite double, which the BigDecimal constructor rejects.
	 */
	public static BigDecimal getPromoPercentOf(BigDecimal prixInitial, BigDecimal prixPromo){
		Double res = prixPromo.doubleValue() / prixInitial.doubleValue();
		res *= 100;
		return new BigDecimal(res);
	}

	public static BigDecimal getPromoAmtOf(BigDecimal prixInitial, BigDecimal promoPercent){
		// The percentage is applied without cutting it first, so 12.34 on a price of 200 gives
		// 24.68 in value.
		return prixInitial.multiply(promoPercent).divide(new BigDecimal(100));
	}

	public static List<BigDecimal> getUsefullPaymentAmountsFor(BigDecimal total){
		return getUsefullPaymentAmountsFor(total, LMBDevise.getCurrentDevise());
	}

	/**
	 * Returns the total, then each next multiple of a step that exceeds it. Steps are three coins
	 * (reversed notes when there are no coins) if there are no notes or the total is below the
	 * second reversed note, else 1; every reversed note follows. No coins and no notes give an
	 * empty list.
	 */
	public static List<BigDecimal> getUsefullPaymentAmountsFor(BigDecimal total, LMBDevise devise){
		List<BigDecimal> amounts = new ArrayList<>();
		List<BigDecimal> results = new ArrayList<>();
		List<BigDecimal> billets = Lists.reverse(devise.getBillets());
		List<BigDecimal> pieces = devise.getPieces();

		if(billets.isEmpty() && pieces.isEmpty()){
            return results;
        }

		if(billets.isEmpty() || total.compareTo(billets.get(1)) == -1){
			if(pieces.isEmpty()){
			    //Pieces does not exists
			    pieces = billets;
            }
			amounts.add(pieces.get(2).setScale(1, RoundingMode.HALF_UP));
			amounts.add(pieces.get(1));
			amounts.add(pieces.get(0));
		} else {
			amounts.add(new BigDecimal(1));
		}
		amounts.addAll(billets);

		results.add(goodScale(total));
		// For 37 with steps 5, 10, 20, 50: 5 gives 7×5+5 = 40 and is kept; 10 and 20 also give 40,
		// not above the last result, so they are skipped; 50 gives 50. Result 37, 40, 50. A step
		// dividing the total exactly adds nothing.
		for(int i=0; i < amounts.size(); i++){
			BigDecimal palier = amounts.get(i);
			BigDecimal division = total.divideToIntegralValue(palier);
			palier = division.multiply(palier).add(palier);
			if(palier.compareTo(results.get(results.size()-1)) == 1 && !moduloIsZero(total, amounts.get(i))){
				results.add(goodScale(palier));
			}
		}

		return results;
	}

	private static boolean moduloIsZero(BigDecimal total, BigDecimal palier){
	    return total.doubleValue() % palier.doubleValue() == 0;
    }

	/**
	 * compareTo ignores scale, so this is true only when the amount has a non-zero fraction at
	 * currency precision.
	 */
	private static boolean needScale(BigDecimal montant){
		return montant.setScale(NO_SCALE, RoundingMode.HALF_UP).compareTo(montant.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP)) != 0;
	}
	/**
	 * 40.00 becomes 40; 12.5 becomes 12.50 with two currency decimals.
	 */
	private static BigDecimal goodScale(BigDecimal montant){
		if (!needScale(montant)){
            return montant.setScale(NO_SCALE, RoundingMode.HALF_UP);
        }
		return montant.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
	}

	public static LinkedHashMap<String, TVAResume> getTvaResumeForPeriode(Date min, Date max){
		String req = new DateFilter("ventes", "date_validation", min, max).generateSqlitePart();
		List<LMBVente> listOf = UIFront.getListOf(new LMBSimpleSelect<>(LMBVente.class, req));
		return getTvaResumeForListVente(listOf);
	}

	/**
	 * The first sale's map is the accumulator, so its TVAResume objects are changed in place by
	 * later merges. No sales give an empty map.
	 */
	public static LinkedHashMap<String, TVAResume> getTvaResumeForListVente(List<LMBVente> listVentes){
		LinkedHashMap<String, TVAResume> totalTVAResume = null;
		for (LMBVente lmbVente : listVentes) {
			LinkedHashMap<String, TVAResume> tvAResumeMap = getTvAResumeMap(lmbVente);
			if(totalTVAResume == null){
				totalTVAResume = tvAResumeMap;
				continue;
			}
			ajouterTvas(totalTVAResume, tvAResumeMap);
		}

		if(totalTVAResume == null){
			totalTVAResume = new LinkedHashMap<>();
		}

		return totalTVAResume;
	}

	public static BigDecimal getTotalTTCForListVente(List<LMBVente> listVentes){
		BigDecimal total = BigDecimal.ZERO;
		for (LMBVente lmbVente : listVentes) {
			total = total.add(lmbVente.getMontantTTC());
		}
		return total;
	}

	public static BigDecimal getTotalHTForListVente(List<LMBVente> listVentes){
		BigDecimal total = BigDecimal.ZERO;
		for (LMBVente lmbVente : listVentes) {
			total = total.add(lmbVente.getMontantHT());
		}
		return total;
	}

	/**
	 * Shared tax references are summed with addTvaResume, which recomputes HT from the combined
	 * TTC; new ones are inserted as the same object.
	 */
	private static void ajouterTvas(LinkedHashMap<String, TVAResume> idTVAResume1, LinkedHashMap<String, TVAResume> idTVAResume2) {
		for (String tvAResumeId2 : idTVAResume2.keySet()) {
			TVAResume tvAResume2 = idTVAResume2.get(tvAResumeId2);
			TVAResume tvAResume1 = idTVAResume1.get(tvAResumeId2);
			if (idTVAResume1.containsKey(tvAResumeId2)) {
				tvAResume1.addTvaResume(tvAResume2);
			} else {
				idTVAResume1.put(tvAResumeId2, tvAResume2);
			}
		}
	}

	/**
	 * Répartit une somme en parts, la dernière part absorbant l'écart d'arrondi
	 * @param total la somme
	 * @param nb le nb de parts que l'on veut
	 * @param scale le nombre de décimales des parts
	 * @return la liste des parts sous forme de BigDecimal
	 */
	public static BigDecimal[] dispatchNoLoses(BigDecimal total, int nb, int scale){
		// Total 10, nb 3, scale 2 gives 3.33 and 3.33, then 10 − 6.66 = 3.34. An nb of zero makes
		// the division throw ArithmeticException.
		BigDecimal[] result = new BigDecimal[nb];
		BigDecimal trueShare = total.divide(new BigDecimal(nb), scale, RoundingMode.HALF_DOWN);
		BigDecimal sum = BigDecimal.ZERO;
		for(int i=0; i < nb-1; i++){
			result[i] = trueShare;
			// Mode 3 is floor; the running sum is kept at currency decimals, not at scale.
			sum = sum.add(trueShare.setScale(DeviseHolder.getNbDeviseDecimals(), 3));
		}
		// The difference is floored to scale.
		result[nb-1] = total.subtract(sum).setScale(scale, 3);
		return result;
	}

	public static Float getSumFloat(List<Float> floats){
		Float result = 0.0f;
		for (Float f : floats) {
			result += f;
		}
		return result;
	}
	public static Integer getSumInt(List<Integer> ints){
		Integer result = 0;
		for (Integer i : ints) {
			result += i;
		}
		return result;
	}

	/**
	 * Maps each tax with a non-zero TTC sum to overall TTC ÷ that sum, at the overall sum's scale:
	 * lines of 100.00 and 50.00 on two taxes give 1.50 and 3.00. Null or empty content gives an
	 * empty map.
	 */
	public static HashMap<LMBTaxe, BigDecimal> getTVARatios(LMDocument doc){
		HashMap<LMBTaxe, BigDecimal> indexTvaTtc = new HashMap<>();
		HashMap<LMBTaxe, BigDecimal> result = new HashMap<>();
		// The list is raw: every content line must be an LMBDocLineStandard or the loop throws
		// ClassCastException.
		List<LMBDocLineStandard> listLines = doc.getContentList();
		BigDecimal montantTTCTotal = BigDecimal.ZERO;
		if (listLines != null){
			for (LMBDocLineStandard linestandard : listLines) {
				LMBTaxe tva = linestandard.getTva();
				BigDecimal montantTotalTTCTva = indexTvaTtc.containsKey(tva) ? indexTvaTtc.get(tva) : BigDecimal.ZERO;
				BigDecimal montantTTC = linestandard.getMontantTtc();
				montantTotalTTCTva = montantTotalTTCTva.add(montantTTC);
				montantTTCTotal = montantTTCTotal.add(montantTTC);
				indexTvaTtc.put(tva, montantTotalTTCTva);
			}
		}
		for (Map.Entry<LMBTaxe, BigDecimal> linestandard : indexTvaTtc.entrySet()) {
			BigDecimal montantTtcTotalLinetva = linestandard.getValue();
			if (montantTtcTotalLinetva.compareTo(BigDecimal.ZERO) != 0){
				BigDecimal ratio = montantTTCTotal.divide(montantTtcTotalLinetva, RoundingMode.HALF_DOWN);
				result.put(linestandard.getKey(), ratio);
			}
		}
		return result;
	}
}
