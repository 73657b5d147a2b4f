/*
 * Builds and stores an NF525 signature for one record. A subclass supplies the fields through
 * ajouterContenus; the base class then appends a flag that says whether a previous signature
 * exists, followed by that previous signature. It joins all values with commas, signs the result
 * through SignatureUtils and inserts every column plus the signature into a table named by the
 * subclass. Generation is lazy: it runs on a getSignatureFormatted call that finds the signature
 * blank. The table is created on first use from the same column list used for inserts, so
 * getDBModel, the model key and SIGNATURE must agree. Static helpers format VAT data as
 * pipe-separated strings and map a signature type name to its list of signed fields.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import android.content.ContentValues;

import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataNote;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataTicket;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class SignatureNF {

	/************************************************************************************************
	 *        *****       *       ****       *            *       *****    *         ****   *******  *
	 *          *        * *      *   *      *           * *      *        *        *           *     *
	 *          *       *   *     *   *      *          *   *     *        *        *           *     *
	 *          *       *   *     ****       *          *   *     ****     *        *           *     *
	 *          *       *****     *  *       *          *****     *        *        *           *     *
	 *          *       *   *     *   *      *          *   *     *        *        *           *     *
	 *          *       *   *     *    *     *          *   *     *        *         *****      *     *
	 *                                                                                               *
	 ************************************************************************************************
	 */
	public final String TAG = getClass().getSimpleName();
	/**
	 * Value of the OEN field when a previous signature exists; initContenuASigner picks this or
	 * the N value below.
	 */
	public static final String reportLastSignatureOui = "O";
	/**
	 * Value of the OEN field when lastSignature is blank (null, empty or whitespace).
	 */
	public static final String reportLastSignatureNon = "N";
	/**
	 * Signed values keyed by tag. Insertion order fixes the order of the comma-joined string that
	 * gets signed. Putting an existing key replaces its value but keeps its first position.
	 */
	private LinkedHashMap<ConstantNF, String> listContenu = new LinkedHashMap<>();
	/**
	 * Shared static formatter. SimpleDateFormat is not thread-safe, so use from several threads at
	 * once needs outside synchronisation.
	 */
	public static final SimpleDateFormat NF_DATE_FORMATER = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	private String formattedDate = "";
	/**
	 * Read once when the instance is built, from ModelNF's template.
	 */
	private String codeCaisse = ModelNF.templateCodeCaisse();
	private long codeOperateur;
	private String lastSignature;
	private String signatureFormatted;
	protected ModelNF modelNF;

	/**
	 * Tri-state cache: null until checkIfTableExist first runs, then the existence or creation
	 * result, so the check and CREATE run at most once per instance.
	 */
	private Boolean tableExists;



	/************************************************************************************************
	 *       *    *    *   **   ****      *      *****   *****   *****   *        ***   ******    ****   *
	 *       *    **   *  *****   *       *         *   *          *    *         *    *        *   *   *
	 *       *    **   *  *****   *       *         *   *          *    *         *    *        *   *   *
	 *       *    * *  *  * * *   *       *         *    ****      *    *         *    ****     *   *   *
	 *       *    *  * *  *   *   *       *         *        *     *    *         *    *        ****    *
	 *       *    *   **  *   *   *       *   ****  *        *     *     *       *     *        * *     *
	 *        ****    *   *   **   ****   *   ****   *****    *     *      *******     ******   *   *   *
	 *                                                                                               *
	 ************************************************************************************************
	 */
	protected SignatureNF(ModelNF model){
		// Takes seller, date and previous signature from the model. Only this constructor sets
		// modelNF, so only this path adds the model's primary key to the stored columns.
		this(model.getVendeur(), model.getGDH(), model.getLastSignature());
		this.modelNF = model;
	}

	protected SignatureNF(LMBVendeur vendeur, String date, String lastSignature){
		// A null seller gives operator code -1.
		this.codeOperateur = (vendeur == null) ? -1 : vendeur.getKeyValue();
		this.formattedDate = date;
		this.lastSignature = lastSignature;
	}


	/**
	 * Column order is the subclass columns, then the model key when a model is present, then
	 * SIGNATURE. For example, getDBModel {A,B} with a model keyed K gives {A,B,K,SIGNATURE}.
	 */
	private ConstantNF[] getFullDBModel(){
		if(modelNF != null){
			return ArrayUtils.addAll(getDBModel(), modelNF.getPrimaryKey(), ConstantNF.SIGNATURE);
		}else{
			return ArrayUtils.add(getDBModel(), ConstantNF.SIGNATURE);
		}
	}

	/**
	 * @return la signature, générée si besoin
	 */
	public String getSignatureFormatted() {
		// The test is for blank, not null, because failed signing leaves signatureFormatted unset;
		// the next call then reruns the whole generation, including refilling listContenu.
		if(StringUtils.isBlank(signatureFormatted)){
			generateSignature();
		}
		return signatureFormatted;
	}

	private void generateSignature(){
		// listContenu is not cleared, so on a rerun, tags already present keep their position and
		// get new values.
		initContenuASigner();
		// For example, values {"A","12.50","N",""} join to "A,12.50,N,". A null previous signature
		// still takes the last slot as an empty field.
		String contenuAPlat = StringUtils.join(listContenu.values(), ",");
		//Signature du contenu à plat
		String signature = SignatureUtils.signerContenu(contenuAPlat.replaceAll("[\n\r]", ""));
		// signerContenu returns null on failure; nothing is then saved and the signature stays
		// blank.
		if(StringUtils.isNotBlank(signature)) {
			// Android Base64 output is broken into lines unless NO_WRAP is set, so the breaks are
			// removed to keep the returned and stored signature on one line.
			signatureFormatted = signature.replaceAll("[\n\r]", "");
			saveInDb();
		}
	}

	/**
	 * Inserts one row per generated signature. Exceptions are logged and swallowed, so a failed
	 * insert still leaves the signature returned to the caller.
	 */
	private void saveInDb() {
		if(checkIfTableExist()){
			ConstantNF[] ALLColumn = getFullDBModel();
			try {
				ContentValues colums = new ContentValues();
				String value;
				for (ConstantNF colum : ALLColumn) {
					// Signed values come first. SIGNATURE and the model key are filled from fields
					// only when listContenu has no value for them. A column with no value anywhere
					// is put as null.
					value = listContenu.get(colum);
					if(value != null){
						value = GetterUtil.getString(value).replaceAll("[\n\r]", "");
					}else{
						if(colum == ConstantNF.SIGNATURE){
							value = signatureFormatted;
						}else if(modelNF != null && colum == modelNF.getPrimaryKey()){
							// The key is written as a string into a column declared TEXT at
							// creation.
							value = GetterUtil.getString(modelNF.getKeyValue());
						}
					}
					colums.put(colum.name(), value);
				}
				String tableName = getSqlTable();
				DatabaseMaster.getInstance().insert(tableName, null, colums);
			} catch (Exception e) {
				Log_Dev.nf.e(getClass(), "saveInDb", e.getMessage(), e);
			}
		}
	}


	/**
	 * Returns the cached result after the first call. When the table is missing it builds the
	 * CREATE statement; for example, key ID with columns {A,SIGNATURE} gives "CREATE TABLE t (ID
	 * INTEGER PRIMARY KEY, A TEXT, SIGNATURE TEXT)".
	 */
	private boolean checkIfTableExist(){
		if(tableExists == null){
			String tableName = getSqlTable();
			String primaryKey = getKeyName();
			this.tableExists = QueryExecutor.checkIfTableExist(tableName);
			if(!tableExists){
				StringBuilder sb_creation = new StringBuilder();
				sb_creation.append("CREATE TABLE ").append(tableName);
				List<String> sb_colums = new ArrayList<>();
				ConstantNF[] ALLColumn = getFullDBModel();
				for (ConstantNF colum : ALLColumn) {
					sb_colums.add(colum.name() + " TEXT");
				}

				String createRequest = sb_creation.toString() +
						" (" + primaryKey + " INTEGER PRIMARY KEY, " +
						StringUtils.join(sb_colums, ", ") +
						")";

				// A failed CREATE caches false, so later saves on this instance skip the insert
				// without trying again.
				tableExists = QueryExecutor.rawQuery(createRequest);
				if(tableExists){
					Log_Dev.nf.i(getClass(), "tracer", "To DB > creation de la table OK");
				}else{
					Log_Dev.nf.e(getClass(), "tracer", "To DB > creation de la table KO");
				}
			}
		}
		return tableExists;
	}

	@Override
	public String toString() {
		// Null until a signature has been generated; unlike getSignatureFormatted, this never
		// triggers generation.
		return signatureFormatted;
	}

	/************************************************************************************************
	 *       *    *    *   **   ****      *      *****   *****   *****   *        ***   ******    ****   *
	 *       *    **   *  *****   *       *         *   *          *    *         *    *        *   *   *
	 *       *    **   *  *****   *       *         *   *          *    *         *    *        *   *   *
	 *       *    * *  *  * * *   *       *         *    ****      *    *         *    ****     *   *   *
	 *       *    *  * *  *   *   *       *         *        *     *    *         *    *        ****    *
	 *       *    *   **  *   *   *       *   ****  *        *     *     *       *     *        * *     *
	 *        ****    *   *   **   ****   *   ****   *****    *     *      *******     ******   *   *   *
	 *                                                                                               *
	 ************************************************************************************************
	 */
	/**
	 * Remplit le contenu à signer
	 */
	private void initContenuASigner(){
		// Subclass fields come first, so the OEN flag and previous signature follow them unless a
		// subclass has already added those tags.
		ajouterContenus();
		ajouterContenu(getTagOEN(), StringUtils.isBlank(lastSignature) ? reportLastSignatureNon : reportLastSignatureOui);
		ajouterContenu(getTagPrecSig(), lastSignature);
	}

	protected void ajouterContenu(ConstantNF start, Object valeur){
		// Null becomes an empty string, so the field still takes its slot between commas.
		String val = valeur != null ? valeur.toString() : "";
		// A comma inside a value would shift every later field in the joined string. Here it is
		// only logged as a warning, and the value is stored unchanged.
		if(val.contains(","))
		{
			Log_Dev.nf.w(getClass(), "ajouterContenu", "ATTENTION [VIRGULE] DANS LA SIGNATURE : " + val);
			new RuntimeException("NF : [VIRGULE] DANS LA SIGNATURE : " + val);
		}
		// A tag added twice keeps its first position with the last value.
		listContenu.put(start, val);
	}

	/************************************************************************************************
	 *       *    *    *   **   ****      *      *****   *****   *****   *        ***   ******    ****   *
	 *       *    **   *  *****   *       *         *   *          *    *         *    *        *   *   *
	 *       *    **   *  *****   *       *         *   *          *    *         *    *        *   *   *
	 *       *    * *  *  * * *   *       *         *    ****      *    *         *    ****     *   *   *
	 *       *    *  * *  *   *   *       *         *        *     *    *         *    *        ****    *
	 *       *    *   **  *   *   *       *   ****  *        *     *     *       *     *        * *     *
	 *        ****    *   *   **   ****   *   ****   *****    *     *      *******     ******   *   *   *
	 *                                                                                               *
	 ************************************************************************************************
	 */
	protected abstract void ajouterContenus();
	/**
	 * Table that saveInDb inserts into and checkIfTableExist creates.
	 */
	protected abstract String getSqlTable();
	/**
	 * Stored columns in order; saveInDb looks each one up in listContenu by tag.
	 */
	protected abstract ConstantNF[] getDBModel();
	/**
	 * Name of the INTEGER PRIMARY KEY column placed before the TEXT columns at table creation.
	 */
	protected abstract String getKeyName();
	/**
	 * Tag for the O/N flag that says whether a previous signature exists.
	 */
	protected abstract ConstantNF getTagOEN();
	/**
	 * Tag under which the previous signature itself is signed.
	 */
	protected abstract ConstantNF getTagPrecSig();

	/*************************************************
	 *        **            ***      ****    *******  *
	 *      **    **      **   **   **           *     *
	 *    **        **   **     **  **           *     *
	 *  **            ** **      ** **           *     *
	 *    **        **   **     **  **           *     *
	 *      **    **      **   **   **           *     *
	 *        **            ***      ****        *     *
	 *************************************************
	 */
	public long getCodeOperateur() {
		return codeOperateur;
	}
	public String getCodeCaisse() {
		return codeCaisse;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	/*************************************************************
	 *    *     *  *****   *       *      *****    ****    *****
	 *    * * * *  *       *       *      *       *          *
	 *    * * * *  *       *       *      *       *          *
	 *    * * * *  *       *       *      *        ****      *
	 *    * * * *  *       *       *      *            *     *
	 *    * * * *  *       *       *      *            *     *
	 *     *   *   *****   *****   *****  ******  ****      *
	 *************************************************************
	 */


	public static String formatTvasMontant(HashMap<String, TVAResume> map, boolean withTTC){
		// Builds rate:amount pairs joined by "|", using either TTC or base HT amounts, and skips
		// entries whose TTC is zero. For example, {20 → TTC 12, 5.5 → TTC 0} yields a single pair
		// built from 20 and 12.
		List<String> tmp = new ArrayList<>();
		if(map != null){
			Iterator<Map.Entry<String, TVAResume>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, TVAResume> couple = it.next();
				TVAResume tvaR = couple.getValue();
				// Every entry is removed, including skipped ones, so the caller's map is empty
				// after this call.
				it.remove();
				if(tvaR.getTtc().compareTo(BigDecimal.ZERO) != 0){
					tmp.add(StringsUtils.formatBigDecimalToStringNF(tvaR.getTva().getTvaValue()) + ":" +
							StringsUtils.formatBigDecimalToStringNF(withTTC ? tvaR.getTtc() : tvaR.getBaseHT()));
				}
			}
		}
		// A null or empty map gives an empty string.
		return StringUtils.join(tmp, "|");
	}

	public static String formatTvasMontant(Map<LMBTaxe, BigDecimal> map){
		// Keeps every entry, zero amounts included, leaves the map unchanged and follows the map's
		// iteration order.
		List<String> tmp = new ArrayList<>();
		Iterator<Map.Entry<LMBTaxe, BigDecimal>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<LMBTaxe, BigDecimal> couple = it.next();
			if(map != null){
				tmp.add(StringsUtils.formatBigDecimalToStringNF(couple.getKey().getTvaValue()) + ":" + StringsUtils.formatBigDecimalToStringNF(couple.getValue()));
			}
		}
		return StringUtils.join(tmp, "|");
	}

	public static String formatListeTaxes(HashMap<String, TVAResume> map){
		// Lists only the rates, as plain decimal text without exponent, for entries with non-zero
		// TTC. Like the HashMap formatTvasMontant, it empties the map it is given.
		List<String> tmp = new ArrayList<>();
		if(map != null){
			Iterator<Map.Entry<String, TVAResume>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, TVAResume> couple = it.next();
				TVAResume tvaR = couple.getValue();
				it.remove();
				if(tvaR.getTtc().compareTo(BigDecimal.ZERO) != 0){
					tmp.add(tvaR.getTva().getTvaValue().toPlainString());
				}
			}
		}
		return StringUtils.join(tmp, "|");
	}

	public static String formatListeTaxes(Map<LMBTaxe, Object> map){
		// Lists the rate of every key and ignores the values; a null map gives an empty string.
		List<String> tmp = new ArrayList<>();
		if(map != null){
			for (LMBTaxe taxe : map.keySet()) {
				tmp.add(taxe.getTvaValue().toPlainString());
			}
		}
		return StringUtils.join(tmp, "|");
	}

	static public List<String> getCompositionSignature(String type){
		// Several type names share one composition (note and ticket, for example). An unknown name
		// returns null, and a null name throws NullPointerException at the switch.
		List<String> res = null;
		switch (type){
			case "spe_nf_signature_archive":
				res = SignatureArchive.getCompositionSignature();
				break;
			case "spe_nf_signature_duplicata_ticket":
			case "spe_nf_signature_duplicata_facture":
				res = SignatureDuplicataTicket.getCompositionSignature();
				break;
			case "spe_nf_signature_duplicata_note":
				res = SignatureDuplicataNote.getCompositionSignature();
				break;
			case "spe_nf_signature_grand_total_ticket":
			case "spe_nf_signature_grand_total_periode":
				res = SignatureGrandsTotaux.getCompositionSignature();
				break;
			case "spe_nf_signature_jet_piste_audit":
			case "spe_nf_signature_jet_journal_technique":
				res = SignatureJet.getCompositionSignature();
				break;
			case "spe_nf_signature_note":
			case "spe_nf_signature_ticket":
				res = SignatureDoc.SignatureTicket.getCompositionSignature();
				break;
			case "spe_nf_signature_facture":
				res = SignatureFacture.getCompositionSignature();
				break;
		}
		return res;
	}

	public static List<String> getNomContenu(String type){
		// Appends the SIGNATURE name to the composition for the type, so the list ends with the
		// signature field; returns null for an unknown type.
		List<String> contenu = getCompositionSignature(type);
		if(contenu != null){
			contenu.add(ConstantNF.SIGNATURE.toString());
			return contenu;
		}
		return null;
	}
}
