/*
 * Abstract grand total over a date range, built from rows of a table whose name each subclass
 * supplies. The dates are stored first, then initDatas selects the rows whose timestamp falls in
 * the range and adds each row's pipe-separated "rate:amount" entries into per-tax TTC and HT maps.
 * The last row by ID supplies the perpetual totals. initContenu then sets the signature and adds
 * each field in a fixed order. The TTC and HT totals are queried again as sums over the same
 * range.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureGrandsTotaux;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GrandTotalPeriode extends GrandTotalNF {

	protected Map<LMBTaxe, BigDecimal> tvaTtcMap = new HashMap<>();
	protected Map<LMBTaxe, BigDecimal> tvaHtMap = new HashMap<>();
	/**
	 * Used as a set of every tax seen in either the TTC or HT strings; the stored value is always
	 * an empty string.
	 */
	protected Map<LMBTaxe, Object> tvasMap = new HashMap<>();
	protected DateUtils.MyDate dateDebut;
	protected DateUtils.MyDate dateFin;

	public GrandTotalPeriode() {

	}

	/**
	 * The dates must be set before initDatas because the WHERE clause formats them; the
	 * no-argument constructor leaves them null and loads nothing.
	 */
	public GrandTotalPeriode(Date dD, Date dF) {
		dateDebut = new DateUtils.MyDate(dD);
		dateFin = new DateUtils.MyDate(dF);
		initDatas();
	}

	@Override
	public ConstantNF[] getDBModel() {
		return new ConstantNF[]{
				ConstantNF.ENC_GTP_ORI_NUM,
				ConstantNF.ENC_GTP_MTN_TVA_TTC,
				ConstantNF.ENC_GTP_MTN_TVA_HT,
				ConstantNF.ENC_GTP_MTN_TVA_TAUX,
				ConstantNF.ENC_GTP_TTC,
				ConstantNF.ENC_GTP_HT,
				ConstantNF.ENC_GTP_PER_TTC,
				ConstantNF.ENC_GTP_PER_TTC_ABS,
				ConstantNF.ENC_GTP_HOR_GDH,
				ConstantNF.ENC_GTP_TAG_SIG,
		};
	}

	@Override
	public ConstantNF getPrimaryKey() {
		return ConstantNF.ENC_GTP_NID;
	}

	protected void initDatas() {

		// Rows are ordered by ID so that the last element of the list holds the newest perpetual
		// totals.
		List<HashMap<String, Object>> list = QueryExecutor.rawSelect("SELECT " +
				getEncGttMtnTvaTtc() + "," +
				getEncGttMtnTvaHt() + "," +
				getEncGttPerTtc() + "," +
				getEncGttPerTtcAbs() +
				" FROM " + getTableCalculName() +
				getDateWhereClause() +
				" ORDER BY ID");

		// With no rows the subclass hook runs and the maps stay empty, so isEmpty returns true.
		if (list.isEmpty()) {
			emptyDatas();
		}

		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> dataRow = list.get(i);
			String gtMtnTvaTtc = GetterUtil.getString(dataRow, getEncGttMtnTvaTtc().name());
			String gtMtnTvaHt = GetterUtil.getString(dataRow, getEncGttMtnTvaHt().name());
			Log_Dev.nf.i(getClass(), "initDatas", "DEBUG GT gtMtnTvaTtc= " + gtMtnTvaTtc + ", gtMtnTvaHt= " + gtMtnTvaHt);

			// An empty string becomes null so initTvaMaps skips it; a value "A|B" becomes two
			// "rate:amount" entries.
			String[] ttcs = !gtMtnTvaTtc.isEmpty() ? gtMtnTvaTtc.split("\\|") : null;
			String[] hts = !gtMtnTvaHt.isEmpty() ? gtMtnTvaHt.split("\\|") : null;

			initTvaMaps(ttcs, tvaTtcMap, true);
			initTvaMaps(hts, tvaHtMap, false);

			// Only the last row's perpetual columns are kept; earlier rows contribute their TVA
			// amounts only.
			if (i == list.size() - 1) {
				totalPerpetuelReel = GetterUtil.getBigDecimal(dataRow, getEncGttPerTtc().name());
				totalPerpetuelAbs = GetterUtil.getBigDecimal(dataRow, getEncGttPerTtcAbs().name());
			}

		}
	}

	@Override
	public String getGDH() {
		// The period's timestamp is its end date, not its start.
		return SignatureNF.NF_DATE_FORMATER.format(dateFin.date);
	}

	@Override
	public void initContenu() {
		setSignatureNF(new SignatureGrandsTotaux.SignatureGrandTotalPeriode(this));
		ajouterContenu(ConstantNF.ENC_GTP_ORI_NUM, getIdPeriode());
		ajouterContenu(ConstantNF.ENC_GTP_MTN_TVA_TTC, getFormattedTVA(true));
		ajouterContenu(ConstantNF.ENC_GTP_MTN_TVA_HT, getFormattedTVA(false));
		ajouterContenu(ConstantNF.ENC_GTP_MTN_TVA_TAUX, getListTVA());
		// getTotalTTC and getTotalHT run a SUM query on each call rather than reusing the rows
		// loaded by initDatas.
		ajouterContenu(ConstantNF.ENC_GTP_TTC, String.valueOf(getTotalTTC()));
		ajouterContenu(ConstantNF.ENC_GTP_HT, String.valueOf(getTotalHT()));
		ajouterContenu(ConstantNF.ENC_GTP_PER_TTC, String.valueOf(getTotalPerpetuelReel()));
		ajouterContenu(ConstantNF.ENC_GTP_PER_TTC_ABS, String.valueOf(getTotalPerpetuelAbs()));
		ajouterContenu(ConstantNF.ENC_GTP_HOR_GDH, getGDH());
		ajouterContenu(getLabelSignatureElectronique(), getSignatureFormatted());
		ajouterLigne();
	}

	protected String getDateWhereClause() {
		// BETWEEN includes both ends, and the formatted dates are written unquoted against the
		// column cast to INT.
		return " WHERE CAST(" + getGdhCol().name() + " AS INT) BETWEEN " + SignatureNF.NF_DATE_FORMATER.format(dateDebut.date) + " AND " + SignatureNF.NF_DATE_FORMATER.format(dateFin.date);
	}

	protected void initTvaMaps(String[] split, Map<LMBTaxe, BigDecimal> map, boolean ttc) {
		if (split == null) {
			return;
		}
		for (String tvaMontant : split) {
			// The part before the colon is a percentage divided by 100, so "20" gives 0.2f, and
			// its String.valueOf form "0.2" is used to look up the tax.
			String[] mV = tvaMontant.split(":");
			String tauxStr = mV[0];
			String montantStr = mV[1];
			float tauxTva = GetterUtil.getFloat(tauxStr) / 100;
			BigDecimal montantValue = StringsUtils.formatStringNFToBigDecimal(montantStr);
			Log_Dev.nf.i(getClass(), "initDatas", "Debug GT tauxTva = " + tauxTva + ", " + (ttc ? "ttc" : "ht") + " = " + montantValue);

			LMBTaxe LMBTaxe = fr.zalritia.core.model.articles.LMBTaxe.getTVAFromTaux(String.valueOf(tauxTva));

			tvasMap.put(LMBTaxe, "");
			// The first amount for a tax starts from zero, and later amounts for the same tax from
			// any row are added to it.
			map.put(LMBTaxe, map.getOrDefault(LMBTaxe, BigDecimal.ZERO).add(montantValue));
		}
	}

	@Override
	public String getFormattedTVA(boolean ttc) {
		return SignatureNF.formatTvasMontant(ttc ? tvaTtcMap : tvaHtMap);
	}

	protected ConstantNF getGtTtcCol() {
		return ConstantNF.ENC_GTP_TTC;
	}

	protected ConstantNF getGtHtCol() {
		return ConstantNF.ENC_GTP_HT;
	}

	protected abstract String getTableCalculName();

	protected ConstantNF getGdhCol() {
		return ConstantNF.ENC_GTP_HOR_GDH;
	}

	protected ConstantNF getEncGttPerTtcAbs() {
		return ConstantNF.ENC_GTP_PER_TTC_ABS;
	}

	protected ConstantNF getEncGttPerTtc() {
		return ConstantNF.ENC_GTP_PER_TTC;
	}

	protected ConstantNF getEncGttMtnTvaHt() {
		return ConstantNF.ENC_GTP_MTN_TVA_HT;
	}

	protected ConstantNF getEncGttMtnTvaTtc() {
		return ConstantNF.ENC_GTP_MTN_TVA_TTC;
	}

	@Override
	public BigDecimal getTotalTTC() {
		// Sums the TTC column over the same inclusive date range as initDatas; the result for a
		// range with no rows depends on rawSelectBigDecimal.
		return QueryExecutor.rawSelectBigDecimal("SELECT SUM(" + getGtTtcCol() + ")" +
				" FROM " + getTableCalculName() +
				" WHERE CAST(" + getGdhCol() + " AS INT) BETWEEN " + SignatureNF.NF_DATE_FORMATER.format(dateDebut.date) + " AND " + SignatureNF.NF_DATE_FORMATER.format(dateFin.date));
	}

	public BigDecimal getTotalHT() {
		return QueryExecutor.rawSelectBigDecimal("SELECT SUM(" + getGtHtCol() + ")" +
				" FROM " + getTableCalculName() +
				" WHERE CAST(" + getGdhCol() + " AS INT) BETWEEN " + SignatureNF.NF_DATE_FORMATER.format(dateDebut.date) + " AND " + SignatureNF.NF_DATE_FORMATER.format(dateFin.date));
	}

	public String getListTVA() {
		return SignatureNF.formatListeTaxes(tvasMap);
	}

	public boolean isEmpty() {
		// True when no TTC entry was loaded, for example when there are no rows or every TTC
		// string was empty.
		return this.tvaTtcMap == null || this.tvaTtcMap.isEmpty();
	}

	/**
	 * Hook for subclasses, called when the date range has no rows; it does nothing here.
	 */
	protected void emptyDatas() {

	}
}
