/*
 * Holds how one marketing effect applies to document lines: the effect type, the effect id, a
 * quantity, and a map from line uid to a per-line quantity. An instance is either parsed from a
 * JSON object, reading the qte, effet and lines keys, or built directly from values. toJson writes
 * the same keys back, and adds a coupon_burn object when a coupon has been set. The extras and the
 * ensemble manager are only stored and returned, and toJson never writes them.
 */
package fr.zalritia.core.model.animationMarketing;

import android.util.LongSparseArray;

import fr.zalritia.core.animationMarketing.EnsembleManager;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.process.AMApplicationExtraData;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AMLineDetailObject
{

	public static final String LINES = "lines";
	private static final String PREVIOUS_LINES = "previous_lines";
	private static final String EFFET = "effet";
	private static final String ID_EFFET = "id_effet";
	private static final String QTE = "qte";
	private static final String COUPON = "coupon_burn";
	private String coupon;

	public AMEffetType.EFFETS effet;
	private Long idEffet;
	private BigDecimal qte;
	private LongSparseArray<BigDecimal> linesAndQte;
	private EnsembleManager ensembleManager;
	private AMApplicationExtraData extras;

	public AMLineDetailObject(Long idEffet, JSONObject lineInfos){
		qte = GetterUtil.getBigDecimal(lineInfos, QTE);
		try
		{
			// valueOf throws IllegalArgumentException for a name that matches no constant, and
			// such effects fall back to COUPON.
			effet = AMEffetType.EFFETS.valueOf(GetterUtil.getString(lineInfos, EFFET));
		}
		catch (IllegalArgumentException e)
		{
			effet = AMEffetType.EFFETS.COUPON;
		}
		this.idEffet = idEffet;
		// The lines object has line uids as keys and quantities as values, as parsed by fromJson.
		linesAndQte = fromJson(GetterUtil.getJson(lineInfos, LINES));
	}

	public AMLineDetailObject(Long idEffet, AMEffetType.EFFETS effet, BigDecimal forcedQte){
		// An empty array rather than null, so getLines callers and toJson can iterate without a
		// null check.
		this(idEffet, effet, forcedQte, new LongSparseArray<BigDecimal>());
	}

	public AMLineDetailObject(Long idEffet, AMEffetType.EFFETS effet, BigDecimal forcedQte, LongSparseArray<BigDecimal> previousLines){
		this.idEffet = idEffet;
		this.effet = effet;
		this.qte = forcedQte;
		// The caller's array is stored by reference, so later changes made through either side are
		// visible to both.
		this.linesAndQte = previousLines;
	}

	public JSONObject toJson(){
		JSONObject  json = new JSONObject();
		try
		{
			json.put(EFFET, effet);
			json.put(ID_EFFET, idEffet);
			json.put(QTE, qte);
			JSONObject jsonLines = new JSONObject();
			// Keys are written as decimal strings, for example uid 42 becomes "42", which fromJson
			// parses back into a long.
			for(int i = 0; i < linesAndQte.size(); i++){
				Long lineUid = linesAndQte.keyAt(i);
				jsonLines.put(lineUid + "", linesAndQte.get(lineUid));
			}
			json.put(LINES, jsonLines);
			// A null, empty or whitespace-only coupon adds no coupon_burn entry.
			if(StringUtils.isNotBlank(coupon)){
				AMDocLine.Coupon couponToBurnAMDocLineObject = new AMDocLine.Coupon(coupon);
				json.put(COUPON, couponToBurnAMDocLineObject.toJSON());
			}
		}
		catch (JSONException e)
		{
			// On a JSONException the object is returned with only the keys put before the failure.
			e.printStackTrace();
		}
		return json;
	}


	public long getIdEffet() {
		return idEffet;
	}

	//<editor-fold desc="Ajout d'extra">
	public void put(AMApplicationExtraData extra){
		// Only one extra is held, and each call replaces the previous one.
		this.extras = extra;
	}

	public AMApplicationExtraData getExtra(){
		return extras;
	}
	//</editor-fold>

	public void setCoupon(String amDocLineSubTypeParams) {
		Log_Dev.am.d(getClass(), "setCoupon", "Coupon : "+amDocLineSubTypeParams);
		this.coupon = amDocLineSubTypeParams;
	}

	//<editor-fold desc="Utils">



	public EnsembleManager getEnsembleManager(){
		return ensembleManager;
	}

	public void setEnsembleManager(EnsembleManager ensembleManager) {
		this.ensembleManager = ensembleManager;
	}
	//</editor-fold>

	//<editor-fold desc="Accessors">
	public void setQte(BigDecimal qte) {
		this.qte = qte;
	}

	public void setLines(LongSparseArray<BigDecimal> lines) {
		this.linesAndQte = lines;
	}

	public BigDecimal getQte() {
		return qte;
	}

	public LongSparseArray<BigDecimal> getLines() {
		return linesAndQte;
	}

	public static LongSparseArray fromJson(JSONObject json){
		LongSparseArray lineAndQte = new LongSparseArray<BigDecimal>();
		Iterator<String> iterParams = json.keys();
		while(iterParams.hasNext()){
			String param = iterParams.next();
			try
			{
				// append is the fast path for keys in ascending order and otherwise behaves like
				// put, so the JSON key order does not affect the result.
				lineAndQte.append(GetterUtil.getLong(param), GetterUtil.getBigDecimal(json.get(param)));
			}
			catch (JSONException e)
			{
				// A key whose value cannot be read is skipped, and the remaining keys are still
				// parsed.
				e.printStackTrace();
			}
		}
		return lineAndQte;
	}
	//</editor-fold>

	private static JSONObject toJson(LongSparseArray lineAndQte){
		JSONObject json = new JSONObject();
		for(int i = 0; i < lineAndQte.size(); i++){
			Long lineUid = lineAndQte.keyAt(i);
			try
			{
				json.put(lineUid+"",lineAndQte.get(lineUid));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return json;
	}

}
