/*
 * Checks "ensemble" marketing-animation conditions, where a document must hold enough quantity
 * from each required group of brands, categories or articles. Each concrete variant turns a
 * condition's JSON params into one row per group member (getContentValues), tests per-group
 * quantities in SQL (writeCondition), and hands the result to getConditionResulteEnsemble. That
 * step keeps a condition ok only if the number of sets its EnsembleManager reports falls inside
 * qte_min..qte_max. Managers are built lazily per condition id by getManagedEnsemble, which reads
 * pricing params and calls the variant's initEnsembleManager; that method must store its result in
 * the shared cache. Cached managers stay until resetEnsembleManagerCache runs or until the
 * condition fails its range check.
 */
package fr.zalritia.core.animationMarketing;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.LongSparseArray;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDoc;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.animationMarketing.CheckActiveAMProcess;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConditionsCheckEnsembles extends AMConditionsCheck.ConditionMontant implements IConditions.manageEffetEnsembles {
	/**
	 * These keys name both fields of the condition params JSON and columns of the per-type
	 * ensemble tables, so JSON parsing and SQL share them.
	 */
	public static final String ID_GROUPE = "id_groupe";
	public static final String QTE = "qte";
	public static final String QTE_MIN = "qte_min";
	public static final String QTE_MAX = "qte_max";
	public static final String AMT_MIN = "amt_min";

	/**
	 * Cache of built managers keyed by id_am_condition. initEnsembleManager fills it,
	 * getManagedEnsemble reads it, and resetEnsembleManagerCache or a failed range check in
	 * getConditionResulteEnsemble drops entries. A condition whose lookup found no lines is never
	 * stored.
	 */
	LongSparseArray<EnsembleManager> ensembleManagerLongSparseArray = new LongSparseArray<>();

	ConditionsCheckEnsembles() {
		super(true);
	}

	/**
	 * Swaps in an empty cache so each condition's manager is rebuilt from the database on its next
	 * lookup.
	 */
	public void resetEnsembleManagerCache() {
		ensembleManagerLongSparseArray = new LongSparseArray<>();
		Log_Dev.am.d(getClass(), "resetEnsembleManagerCache", "Reset carche");
	}

	/**
	 * A condition passes when its manager reports more than zero satisfied sets. When no manager
	 * can be built because no document line matches, the count is taken as zero and the check
	 * fails.
	 */
	@Override
	public boolean isOk(LMDocument doc, long am_id, long id_am_condition) {
		EnsembleManager ensembleManager = getManagedEnsemble(doc, id_am_condition);
		BigDecimal nbrEnsembleOk = ensembleManager != null ? ensembleManager.getNbrEnsembleOk() : BigDecimal.ZERO;
		Log_Dev.am.d(getClass(), "isOk", "Check de la condition "+id_am_condition+" de l'AM "+am_id+" nbr ensemble ok : "+nbrEnsembleOk);
		return nbrEnsembleOk.compareTo(BigDecimal.ZERO) > 0;
	}

	/**
	 * Folds query rows, one per document line, into one EnsembleFormater per id_groupe, then
	 * returns them sorted by EnsembleFormater.sort. Rows of the same group need not be adjacent,
	 * because each row is matched against every formatter built so far. The group's required qte
	 * is taken from the first row of that group, since addDocLine receives only the line id, price
	 * and quantity.
	 */
	protected List<EnsembleManager.EnsembleFormater> getEnsembleList(List<HashMap<String, Object>> res, LMDocument doc, TarifCalcul tarifCalcul, boolean avecRemisesAm, Long id_am, boolean priceTtc) {
		List<EnsembleManager.EnsembleFormater> ensembleToPrices = new ArrayList<>();
		for (HashMap<String, Object> resLine : res) {
			long id_groupe = GetterUtil.getLong(resLine, ID_GROUPE);
			int qte = GetterUtil.getInt(GetterUtil.getFloat(resLine, QTE, 0f));
			long id_line = GetterUtil.getLong(resLine, doc.getContentKeyName());
			// With priceTtc the stored pu_ttc column is used as is. Otherwise getPrice rebuilds a
			// unit price from the document line according to tarifCalcul. getManagedEnsemble
			// always passes false.
			BigDecimal pu = priceTtc ? GetterUtil.getBigDecimal(resLine, "pu_ttc", BigDecimal.ZERO) : getPrice(doc, id_line, tarifCalcul, avecRemisesAm, id_am);
			// sumQte is the line's quantity as summed by the variant's SQL, or the raw qte in the
			// category variant.
			int sumQte = GetterUtil.getInt(resLine, "sumQte");
			boolean addedToExisting = false;
			EnsembleManager.EnsembleFormater nouvLigneEnsemble = new EnsembleManager.EnsembleFormater(id_groupe, qte, id_line, pu, sumQte);
			for (EnsembleManager.EnsembleFormater ensemble : ensembleToPrices) {
				if (nouvLigneEnsemble.isSameIdGroupeThan(ensemble)) {
					ensemble.addDocLine(id_line, pu, sumQte);
					addedToExisting = true;
					break;
				}
			}
			if (!addedToExisting) {
				ensembleToPrices.add(nouvLigneEnsemble);
			}
		}
		Log_Dev.am.d(getClass(), "getEnsembleList", "Liste d'ensemble retourné : "+SQLUtils.format(ensembleToPrices));
		return EnsembleManager.EnsembleFormater.sort(ensembleToPrices);
	}

	/**
	 * Must query the document lines matching the condition and, when any exist, put an
	 * EnsembleManager into ensembleManagerLongSparseArray under id_aM_condition.
	 * getManagedEnsemble reads the manager back from there rather than from a return value.
	 */
	protected abstract void initEnsembleManager(LMDocument doc, Long id_aM_condition, TarifCalcul tarifCalcul, boolean avecRemisesAm, boolean priceTtc);

	/**
	 * Returns the cached manager or builds one. A null result means the document has no line
	 * matching the condition. Nothing is cached in that case, so each later call runs the queries
	 * again.
	 */
	@Override
	public EnsembleManager getManagedEnsemble(LMDocument doc, Long id_aM_condition) {
		EnsembleManager ensembleManager = ensembleManagerLongSparseArray.get(id_aM_condition);
		if (ensembleManager == null) {
			String selectParams = "SELECT params FROM am_conditions"
					+" WHERE id_am_condition = "+id_aM_condition;
			JSONObject amParamsJson = GetterUtil.getJson(QueryExecutor.rawSelectValue(selectParams));
			// The calcul_avec_remises_am flag defaults to true when absent.
			boolean avecRemisesAm = GetterUtil.getBoolean(amParamsJson, "calcul_avec_remises_am", true);
			TarifCalcul tarif_calcul;
			// An absent or unknown tarif_calcul value makes valueOf throw, and the catch falls
			// back to TarifCalcul.remise.
			try {
				tarif_calcul = TarifCalcul.valueOf(GetterUtil.getString(amParamsJson, "tarif_calcul"));
			} catch (Exception e) {
				tarif_calcul = TarifCalcul.remise;
			}
			// priceTtc is false here, so prices always come from getPrice. The re-read that
			// follows picks up whatever initEnsembleManager stored.
			initEnsembleManager(doc, id_aM_condition, tarif_calcul, avecRemisesAm, false);
			ensembleManager = ensembleManagerLongSparseArray.get(id_aM_condition);
			if(ensembleManager != null){
				Log_Dev.am.i(getClass(), "getManagedEnsemble", "Ensemble manager généré : "+ensembleManager);
			} else {
				Log_Dev.am.i(getClass(), "getManagedEnsemble", "Pas d'ensemble trouvé");
			}
		} else {
			Log_Dev.am.d(getClass(), "getManagedEnsemble", "Ensemble manager trouvé : "+ensembleManager);
		}
		return ensembleManager;
	}

	/**
	 * Same lookup as isOk, but when no manager exists it returns one instead of zero. Callers
	 * therefore see one set when no line matched.
	 */
	protected BigDecimal getNbrEnsembleOk(LMDocument doc, Long id_aM_condition) {
		EnsembleManager ensembleManager = getManagedEnsemble(doc, id_aM_condition);
		if(ensembleManager != null){
			return ensembleManager.getNbrEnsembleOk();
		}
		return BigDecimal.ONE;
	}

	/**
	 * Returns a per-unit price: the line's TTC amount plus selected discount totals, divided by
	 * the quantity. A missing line gives zero. The line quantity must be non-zero, or
	 * BigDecimal.divide throws ArithmeticException.
	 */
	protected BigDecimal getPrice(LMDocument doc, long id_article_contenu, TarifCalcul tarifCalcul, boolean avecRemisesAm, Long id_am){
		LMBDocLineStandard line = doc.getDocLineByID(id_article_contenu);
		if(line == null){
			return BigDecimal.ZERO;
		}
		BigDecimal pu = line.getMontantTtc();
		BigDecimal toRemove = BigDecimal.ZERO;
		// Discount totals are summed over line, multi-line, unit and global remise instances
		// alike.
		RemiseInstanceType[] instances = {RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.unitaire, RemiseInstanceType.globale};
		// fort adds back promo and code-remise discounts, promo adds back only code-remise
		// discounts, and remise or any other value adds back neither. Every case also adds the AM
		// discounts: getTotalRemiseAm for id_am when avecRemisesAm is set, else the
		// REMISE_AM-origin total.
		switch (tarifCalcul){
			case fort:
				toRemove = toRemove.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_PROMO, Remise.Origine.CODE_REMISE), instances));
				if(avecRemisesAm){
					toRemove = toRemove.add(line.getTotalRemiseAm(true, true, id_am));
				} else {
					toRemove = toRemove.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instances));
				}
				break;
			case promo:
				toRemove = toRemove.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.CODE_REMISE), instances));
				if(avecRemisesAm){
					toRemove = toRemove.add(line.getTotalRemiseAm(true, true, id_am));
				} else {
					toRemove = toRemove.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instances));
				}
				break;
			case remise:
			default:
				if(avecRemisesAm){
					toRemove = toRemove.add(line.getTotalRemiseAm(true, true, id_am));
				} else {
					toRemove = toRemove.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instances));
				}
				break;
		}
		// Rounds up to 4 decimals. For example, an amount of 30.00 plus 1.00 of discounts over
		// quantity 3 gives 31/3 = 10.3334.
		BigDecimal price = pu.add(toRemove).divide(line.getQuantity(), 4, BigDecimal.ROUND_CEILING);
		Log_Dev.am.d(getClass(), "getPrice",
				"Montant de la unitaire ligne " + line.getLibelle() + " : " + pu
						+ "\n Tarif prix en compte pour la condition " + tarifCalcul.name()
						+ "\n Avec AM ? " + avecRemisesAm
						+ "\n Montant des remises a supprimer " + toRemove
						+ "\n Montant utilisé pour la condition " + price + "\n");
		return price;
	}

	/**
	 * Runs the ok/ko query through CheckActiveAMProcess.endConditionCheck, then re-tests each
	 * condition reported ok against its set count. A null result from endConditionCheck is
	 * returned unchanged.
	 */
	protected CheckActiveAMProcess.ConditionResult getConditionResulteEnsemble(LMDocument doc, String query) {
		CheckActiveAMProcess.ConditionResult conditionResult = CheckActiveAMProcess.endConditionCheck(query, null);
		Log_Dev.am.d(getClass(), "getConditionResulteEnsemble", query);
		if (conditionResult != null) {
			List<Long> conditionsOk = conditionResult.ok;
			List<Long> newConditionsOk = new ArrayList<>();
			// The ko list is the result's own list and gets conditions appended to it. The ok list
			// is replaced by newConditionsOk once the loop ends.
			List<Long> conditionsKO = conditionResult.ko;

			for (Long id_am_condition : conditionsOk) {
				Log_Dev.am.d(getClass(), "getConditionResulteEnsemble", "Condition OK " + SQLUtils.format(conditionsOk));
				Log_Dev.am.d(getClass(), "getConditionResulteEnsemble", "Condition KO " + SQLUtils.format(conditionsKO));

				String prms = "SELECT params FROM am_conditions"
						+" WHERE "+id_am_condition+" = id_am_condition";
				// tarif_calcul and calcul_avec_remises_am are parsed here the same way as in
				// getManagedEnsemble. The set count below is taken from getNbrEnsembleOk, which
				// does its own params lookup when it builds a manager.
				JSONObject conditionParamsJson = GetterUtil.getJson(QueryExecutor.rawSelectValue(prms+" LIMIT 1"));
				BigDecimal qte_min = GetterUtil.getBigDecimal(conditionParamsJson, QTE_MIN);
				BigDecimal qte_max = GetterUtil.getBigDecimal(conditionParamsJson, QTE_MAX);
				boolean avecRemisesAm = GetterUtil.getBoolean(conditionParamsJson, "calcul_avec_remises_am", true);
				TarifCalcul tarif_calcul;
				try {
					tarif_calcul = TarifCalcul.valueOf(GetterUtil.getString(conditionParamsJson, "tarif_calcul"));
				} catch (Exception e) {
					tarif_calcul = TarifCalcul.remise;
				}

				// A stored qte_max of zero means no upper bound. For example, qte_min 2 and
				// qte_max 0 keep a condition with 3 satisfied sets ok, while 1 set moves it to ko.
				if (qte_max.compareTo(BigDecimal.ZERO) == 0) {
					qte_max = AMEffetType.MAX_NUMBER;
				}

				// This may be the first lookup for the condition, so the manager is built and
				// cached here.
				BigDecimal nbrEnsembleOk = getNbrEnsembleOk(doc, id_am_condition);
				// Both bounds are inclusive.
				if (nbrEnsembleOk.compareTo(qte_min) >= 0 && nbrEnsembleOk.compareTo(qte_max) <= 0) {
					newConditionsOk.add(id_am_condition);
				} else {
					conditionsKO.add(id_am_condition);
					// The cached manager of a failed condition is dropped, so a later lookup
					// rebuilds it from current data.
					ensembleManagerLongSparseArray.remove(id_am_condition);
				}
			}
			conditionResult.ko = conditionsKO;
			conditionResult.ok = newConditionsOk;
		}
		return conditionResult;
	}


	/**
	 * Brand-based ensembles stored in am_conditions_types_ensemble_marques, one row per brand of
	 * each group.
	 */
	public abstract static class AMConditionsEnsembleMarque extends ConditionsCheckEnsembles {
		public static final String SQL_TABLE = "am_conditions_types_ensemble_marques";
		public static final String ID_MARQUE = "id_marque";
		public static final String ID_MARQUES = "id_marques";
		public static final String MARQUE_LISTE = "marque_liste";

		@Override
		public String getSqlTable() {
			return SQL_TABLE;
		}

		/**
		 * Flattens params into insert rows. Each entry of marque_liste is a group with id_groupe,
		 * a qte defaulting to 1, and id_marques. For example, [{id_groupe:1, qte:2,
		 * id_marques:[10,11]}, {id_groupe:2, id_marques:[12]}] gives three rows: brands 10 and 11
		 * in group 1 needing 2, and brand 12 in group 2 needing 1.
		 */
		@Override
		List<ContentValues> getContentValues(long am_condition, JSONObject paramsJSON) {
			List<ContentValues> contentValues = new ArrayList<>();
			// Minus one marks a missing qte_min, which is then replaced by the top-level qte
			// below.
			BigDecimal qte_min = GetterUtil.getBigDecimal(paramsJSON, QTE_MIN, BigDecimal.ONE.negate());
			BigDecimal qte_max = GetterUtil.getBigDecimal(paramsJSON, QTE_MAX, AMEffetType.MAX_NUMBER);
			BigDecimal amt_min = GetterUtil.getBigDecimal(paramsJSON, AMT_MIN);

			JSONArray marqueListeJsonArray = GetterUtil.getJsonArray(paramsJSON, MARQUE_LISTE);

			if (qte_min.compareTo(BigDecimal.ZERO) < 0) {
				qte_min = GetterUtil.getBigDecimal(paramsJSON, QTE);
			}
			// Zero or absent upper bound is stored as AMEffetType.MAX_NUMBER, so the stored value
			// is never zero.
			if (qte_max.compareTo(BigDecimal.ZERO) == 0) {
				qte_max = AMEffetType.MAX_NUMBER;
			}

			for (int i = 0; i < marqueListeJsonArray.length(); i++) {
				try {
					// Récupération du JSON contenant la liste des marques possibles
					JSONObject marqueJsonLigne = marqueListeJsonArray.getJSONObject(i);
					// Récupération de la quantité de marque Obligatoires à acheter
					BigDecimal qte = GetterUtil.getBigDecimal(marqueJsonLigne, QTE, BigDecimal.ONE);
					// Récupération de l'id du groupe en cours
					Long id_groupe = GetterUtil.getLong(marqueJsonLigne, ID_GROUPE);
					// Récupération des ID des marques en BDD (liste)
					JSONArray id_marque_array = GetterUtil.getJsonArray(marqueJsonLigne, ID_MARQUES);

					for (int idx = 0; idx < id_marque_array.length(); idx++) {
						// Récupération de l'id de chaque marque
						long id_marque = id_marque_array.getLong(idx);

						// Création du ContentValues qui sera utilisé pour chaque insertion en BDD
						ContentValues row = new ContentValues();

						// Ajout de l'id de la condition dont va dépendre la marque
						row.put("id_am_condition", am_condition);

						// Ajout de la quantité min et max de marques qui seront nécessaires pour valider la condition (valeurs par défaut si aucunes)
						row.put(QTE_MIN, qte_min.toPlainString());
						// Condition-wide bounds and amt_min are copied onto every row. This lets
						// initEnsembleManager read amt_min from any single row.
						row.put(QTE_MAX, qte_max.toPlainString());

						// Ajout du montant minimum à dépasser pour la condition
						row.put(AMT_MIN, amt_min.toPlainString());

						// Ajout de l'id du groupe en cours
						row.put(ID_GROUPE, id_groupe);
						// Ajout de la quantité de produit Obligatoire dans le groupe en cours
						row.put(QTE, qte.toPlainString());

						// Ajout de l'id de la marque ajoutée
						row.put(ID_MARQUE, id_marque);

						// Ajout de la ligne à la liste d'insertion en BDD
						contentValues.add(row);
					}
				} catch (JSONException e) {
					// A malformed group entry stops only that group. Rows already added for it
					// remain, and the following groups are still read.
					e.printStackTrace();
				}
			}

			return contentValues;
		}
	}

	/**
	 * Evaluates brand ensembles against a document in two queries. The first tests each group's
	 * quantity, and the second combines the group verdicts per condition into 'ok' or 'ko'.
	 */
	public static class ConditionEnsembleMarque extends AMConditionsEnsembleMarque {
		@Override
		public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String type_condition, List<Long> am_ids) {
			// For each condition and group, sums the document's positive quantities over articles
			// of the group's brands. isOk is 1 when that sum reaches the group's qte. A group with
			// no matching line yields no row at all.
			String sqlTICEM = "SELECT amc.id_am_condition, amctem.id_groupe, (sum(cc.qte) >= amctem.qte) as isOk "
					+" FROM am_conditions amc"
					+" JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type AND amct.ref_am_condition_type = "+DatabaseUtils.sqlEscapeString(type_condition)
					+" JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe"
					+" JOIN animations_marketing am ON amcg.id_am = am.id_am"
					+" JOIN am_conditions_types_ensemble_marques amctem ON amc.id_am_condition = amctem.id_am_condition"
					+" JOIN articles a ON amctem.id_marque = a.id_marque"
					+" JOIN "+doc.getContentTableName()+" cc ON cc.id_article = a.id_article AND cc."+doc.getKeyName()+" = "+doc.getKeyValue()+" AND cc.qte > 0"
					+" WHERE"
					+" am.id_am IN "+ SQLUtils.format(am_ids);
			List<HashMap<String, Object>> conditionRes = QueryExecutor.rawSelect(sqlTICEM+" GROUP BY amc.id_am_condition, amctem.id_groupe");
			// Builds MIN(0 OR (cond = amctem.id_am_condition AND grp = amctem.id_groupe AND isOk)
			// OR …) == 1. For each ensemble row, the OR is 1 only if some first-query row matches
			// its condition and group with isOk 1. With no first-query rows it reduces to MIN(0)
			// == 1, so every condition is ko.
			StringBuilder query = new StringBuilder("MIN ( 0 ");
			if (!conditionRes.isEmpty()) {
				for (HashMap<String, Object> row : conditionRes) {
					query.append(" OR ( ");
					query.append(GetterUtil.getLong(row, "id_am_condition"));
					query.append(" = amctem.id_am_condition AND ");
					query.append(GetterUtil.getLong(row, "id_groupe"));
					query.append(" = amctem.id_groupe AND ");
					query.append(GetterUtil.getInt(row, "isOk"));
					query.append("  ) ");
				}
			}
			query.append(" ) == 1 ");
			// MIN runs over all ensemble rows of a condition, so it is 1 only when every group is
			// satisfied. Example: condition 5 with group 1 (isOk 1) and group 2 (isOk 0) gives 1
			// for group 1's rows and 0 for group 2's rows, so MIN is 0 and the result is 'ko'. A
			// group absent from the first query also yields 0.
			String sqlCTEM = "SELECT CASE WHEN ("+query.toString()+") THEN "
					+DatabaseUtils.sqlEscapeString("ok")+" ELSE "+DatabaseUtils.sqlEscapeString("ko")
					+" END AS result, amc.id_am_condition"
					+" FROM am_conditions amc"
					+" JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type AND amct.ref_am_condition_type = "+DatabaseUtils.sqlEscapeString(type_condition)
					+" JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe"
					+" JOIN animations_marketing am ON amcg.id_am = am.id_am"
					+" JOIN am_conditions_types_ensemble_marques amctem ON amc.id_am_condition = amctem.id_am_condition"
					+" WHERE"
					+" am.id_am IN "+ SQLUtils.format(am_ids);
			// The range check on the set count is applied after the SQL verdict.
			return getConditionResulteEnsemble(doc, sqlCTEM+" GROUP BY amc.id_am_condition");
		}

		/**
		 * Loads the document lines, with positive quantity, whose article brand belongs to the
		 * condition. It groups them per line and orders them by group, then by pu_ttc descending,
		 * before building the manager.
		 */
		@Override
		protected void initEnsembleManager(LMDocument doc, Long id_aM_condition, TarifCalcul tarifCalcul, boolean avecRemisesAm, boolean priceTtc) {
			String sql = "SELECT cc."+doc.getContentKeyName()+", cc.pu_ttc, sum(cc.qte) as sumQte, amctem."+ID_GROUPE+", amctem."+QTE+", amctem."+AMT_MIN+", amcg.id_am"
					+" FROM "+doc.getContentTableName()+" as cc "
					+" JOIN am_conditions_types_ensemble_marques amctem ON "+id_aM_condition+" = amctem.id_am_condition"
					+" JOIN am_conditions amc ON amc.id_am_condition = amctem.id_am_condition"
					+" JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe"
					+" JOIN articles a ON amctem.id_marque = a.id_marque"
					+" WHERE "
					+" cc."+doc.getKeyName()+" = "+doc.getKeyValue()
					+" AND cc.qte > 0"
					+" AND a.id_article = cc.id_article"
					+" GROUP BY cc."+doc.getContentKeyName()
					+" ORDER BY amctem."+ID_GROUPE+", cc.pu_ttc DESC";
			List<HashMap<String, Object>> res = QueryExecutor.rawSelect(sql);

			if (res.size() > 0) {
				// The animation id for AM discount lookups comes from the first row, or -1 if
				// absent. All rows belong to the same condition and therefore to the same
				// animation.
				List<EnsembleManager.EnsembleFormater> ensembleList = getEnsembleList(res, doc, tarifCalcul, avecRemisesAm, GetterUtil.getLong(res.get(0), "id_am", -1L), priceTtc);
				// amt_min is identical on every row of a condition, so the first row's value
				// applies to all.
				BigDecimal amtMin = GetterUtil.getBigDecimal(res.get(0), AMT_MIN, BigDecimal.ZERO);
				String sqlGroupe = "SELECT "+ID_GROUPE+" FROM "+SQL_TABLE+" WHERE id_am_condition = "+id_aM_condition;
				// All groups the condition defines, including those the document does not touch.
				// The manager can then tell whether a set is complete.
				List<Long> requiredGroups = QueryExecutor.rawSelectLongs(sqlGroupe+" GROUP BY "+ID_GROUPE);
				EnsembleManager ensembulable = new EnsembleManager();
				ensembulable.init(ensembleList, requiredGroups, amtMin);
				ensembleManagerLongSparseArray.put(id_aM_condition, ensembulable);
			}
		}
	}

	/**
	 * Category-based ensembles stored in am_conditions_types_ensemble_categories. It is built like
	 * the brand variant, from categorie_liste entries and their id_categories.
	 */
	public abstract static class AMConditionsEnsembleCategorie extends ConditionsCheckEnsembles {
		public static final String SQL_TABLE = "am_conditions_types_ensemble_categories";
		public static final String ID_CATEGORIE = "id_categorie";
		public static final String ID_CATEGORIES = "id_categories";
		public static final String CATEGORIE_LISTE = "categorie_liste";

		@Override
		public String getSqlTable() {
			return SQL_TABLE;
		}

		/**
		 * Same row layout as the brand variant, with id_categorie in place of id_marque: one row
		 * per category per group, carrying condition-wide bounds and amt_min.
		 */
		@Override
		List<ContentValues> getContentValues(long am_condition, JSONObject paramsJSON) {
			List<ContentValues> contentValues = new ArrayList<>();
			BigDecimal qte_min = GetterUtil.getBigDecimal(paramsJSON, QTE_MIN, BigDecimal.ONE.negate());
			BigDecimal qte_max = GetterUtil.getBigDecimal(paramsJSON, QTE_MAX, AMEffetType.MAX_NUMBER);
			BigDecimal amt_min = GetterUtil.getBigDecimal(paramsJSON, AMT_MIN);

			JSONArray categorieListeJsonArray = GetterUtil.getJsonArray(paramsJSON, CATEGORIE_LISTE);

			// Minus one marks a missing qte_min, which then falls back to the top-level qte.
			if (qte_min.compareTo(BigDecimal.ZERO) < 0) {
				qte_min = GetterUtil.getBigDecimal(paramsJSON, QTE);
			}
			if (qte_max.compareTo(BigDecimal.ZERO) == 0) {
				qte_max = AMEffetType.MAX_NUMBER;
			}

			for (int i = 0; i < categorieListeJsonArray.length(); i++) {
				try {
					// Récupération du JSON contenant la liste des categories possibles
					JSONObject categorieJsonLigne = categorieListeJsonArray.getJSONObject(i);
					// Récupération de la quantité de categorie Obligatoires à acheter
					BigDecimal qte = GetterUtil.getBigDecimal(categorieJsonLigne, QTE, BigDecimal.ONE);
					// Récupération de l'id du groupe en cours
					Long id_groupe = GetterUtil.getLong(categorieJsonLigne, ID_GROUPE);
					// Récupération des ID des categories en BDD (liste)
					JSONArray id_categorie_array = GetterUtil.getJsonArray(categorieJsonLigne, ID_CATEGORIES);

					for (int idx = 0; idx < id_categorie_array.length(); idx++) {
						// Récupération de l'id de chaque categorie
						long id_categorie = id_categorie_array.getLong(idx);

						// Création du ContentValues qui sera utilisé pour chaque insertion en BDD
						ContentValues row = new ContentValues();

						// Ajout de l'id de la condition dont va dépendre la categorie
						row.put("id_am_condition", am_condition);

						// Ajout de la quantité min et max de categories qui seront nécessaires pour valider la condition (valeurs par défaut si aucunes)
						row.put(QTE_MIN, qte_min.toPlainString());
						row.put(QTE_MAX, qte_max.toPlainString());

						// Ajout du montant minimum à dépasser pour la condition
						row.put(AMT_MIN, amt_min.toPlainString());

						// Ajout de l'id du groupe en cours
						row.put(ID_GROUPE, id_groupe);
						// Ajout de la quantité de produit Obligatoire dans le groupe en cours
						row.put(QTE, qte.toPlainString());

						// Ajout de l'id de la categorie ajoutée
						row.put(ID_CATEGORIE, id_categorie);

						// Ajout de la ligne à la liste d'insertion en BDD
						contentValues.add(row);
					}
				} catch (JSONException e) {
					// A malformed group entry is skipped after any rows already added for it.
					e.printStackTrace();
				}
			}

			return contentValues;
		}
	}

	/**
	 * Evaluates category ensembles with the same two-query MIN scheme as the brand variant.
	 */
	public static class ConditionEnsembleCategorie extends AMConditionsEnsembleCategorie {
		@Override
		public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String type_condition, List<Long> am_ids) {
			// A document line counts for a category through am_vente_contenu rows whose attribut
			// is ART_CATEG, whose valeur is the category id and whose id_vente_contenu is the line
			// key.
			String sqlTIECC = "SELECT amc.id_am_condition, amctec.id_groupe, (sum(cc.qte) >= amctec.qte) as isOk "
					+" FROM am_conditions amc"
					+" JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type AND amct.ref_am_condition_type = "+DatabaseUtils.sqlEscapeString(type_condition)
					+" JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe"
					+" JOIN animations_marketing am ON amcg.id_am = am.id_am"
					+" JOIN am_conditions_types_ensemble_categories amctec ON amc.id_am_condition = amctec.id_am_condition"
					+" JOIN "+doc.getContentTableName()+" cc ON cc."+doc.getKeyName()+" = "+doc.getKeyValue()+" AND cc.qte > 0"
					+" JOIN am_vente_contenu amdc ON amctec.id_categorie = amdc.valeur AND amdc.attribut = "+ SQLUtils.sqlEscapeString(AMDoc.Attribut.ART_CATEG.toString())+" AND amdc.id_vente_contenu = cc."+doc.getContentKeyName()
					+" WHERE"
					+" am.id_am IN "+ SQLUtils.format(am_ids);
			List<HashMap<String, Object>> conditionRes = QueryExecutor.rawSelect(sqlTIECC+" GROUP BY amc.id_am_condition, amctec.id_groupe");
			// Same MIN-over-OR expression as the brand variant. It is 1 per condition only if each
			// of its groups appears with isOk 1.
			StringBuilder query = new StringBuilder("MIN ( 0 ");
			if (!conditionRes.isEmpty()) {
				for (HashMap<String, Object> row : conditionRes) {
					query.append(" OR ( ");
					query.append(GetterUtil.getLong(row, "id_am_condition"));
					query.append(" = amctec.id_am_condition AND ");
					query.append(GetterUtil.getLong(row, "id_groupe"));
					query.append(" = amctec.id_groupe AND ");
					query.append(GetterUtil.getInt(row, "isOk"));
					query.append("  ) ");
				}
			}
			query.append(" ) == 1 ");
			String sqlCTEM = "SELECT CASE WHEN ("+query.toString()+") THEN "
					+DatabaseUtils.sqlEscapeString("ok")+" ELSE "+DatabaseUtils.sqlEscapeString("ko")
					+" END AS result, amc.id_am_condition"
					+" FROM am_conditions amc"
					+" JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type AND amct.ref_am_condition_type = "+DatabaseUtils.sqlEscapeString(type_condition)
					+" JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe"
					+" JOIN animations_marketing am ON amcg.id_am = am.id_am"
					+" JOIN am_conditions_types_ensemble_categories amctec ON amc.id_am_condition = amctec.id_am_condition"
					+" WHERE"
					+" am.id_am IN "+ SQLUtils.format(am_ids);
			// The SQL verdict is then narrowed by the qte_min..qte_max check on the set count.
			return getConditionResulteEnsemble(doc, sqlCTEM+" GROUP BY amc.id_am_condition");
		}

		/**
		 * Loads matching lines through the ART_CATEG link in am_vente_contenu. It takes each
		 * line's own qte as sumQte and orders by group, then by pu_ttc descending.
		 */
		@Override
		protected void initEnsembleManager(LMDocument doc, Long id_aM_condition, TarifCalcul tarifCalcul, boolean avecRemisesAm, boolean priceTtc) {
			String sql = "SELECT cc."+doc.getContentKeyName()+", cc.pu_ttc, cc.pu_ttc, cc.qte as sumQte, amctec."+ID_GROUPE+", amctec."+QTE+", amctec."+QTE_MIN+", amctec."+QTE_MAX+", amctec."+AMT_MIN+", amcg.id_am"
					+" FROM "+doc.getContentTableName()+" as cc "
					+" JOIN am_conditions_types_ensemble_categories amctec ON "+id_aM_condition+" = amctec.id_am_condition"
					+" JOIN am_conditions amc ON amc.id_am_condition = amctec.id_am_condition"
					+" JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe"
					+" JOIN am_vente_contenu amdc ON amctec.id_categorie = amdc.valeur AND amdc.attribut = "+ SQLUtils.sqlEscapeString(AMDoc.Attribut.ART_CATEG.toString())+" AND amdc.id_vente_contenu = cc."+doc.getContentKeyName()
					+" WHERE "
					+" cc."+doc.getKeyName()+" = "+doc.getKeyValue()
					+" AND cc.qte > 0"
					+" GROUP BY cc."+doc.getContentKeyName()
					+" ORDER BY amctec."+ID_GROUPE+", cc.pu_ttc DESC";
			List<HashMap<String, Object>> res = QueryExecutor.rawSelect(sql);

			if (res.size() > 0) {
				// The first row supplies the animation id, defaulting to -1, and the
				// condition-wide amt_min.
				List<EnsembleManager.EnsembleFormater> ensembleList = getEnsembleList(res, doc, tarifCalcul, avecRemisesAm, GetterUtil.getLong(res.get(0), "id_am", -1L), priceTtc);
				BigDecimal amtMin = GetterUtil.getBigDecimal(res.get(0), AMT_MIN, BigDecimal.ZERO);
				String sqlGroupe = "SELECT "+ID_GROUPE+" FROM "+SQL_TABLE+" WHERE id_am_condition = "+id_aM_condition;
				// Distinct group ids of the condition, passed to the manager as the groups a
				// complete set needs.
				List<Long> requiredGroups = QueryExecutor.rawSelectLongs(sqlGroupe+" GROUP BY "+ID_GROUPE);
				EnsembleManager ensembulable = new EnsembleManager();
				ensembulable.init(ensembleList, requiredGroups, amtMin);
				ensembleManagerLongSparseArray.put(id_aM_condition, ensembulable);
			}
		}
	}

	/**
	 * Article-based ensembles stored in am_conditions_types_ensemble_articles, one row per article
	 * per group, built from article_liste entries and their id_articles.
	 */
	public abstract static class AMConditionsEnsembleArticle extends ConditionsCheckEnsembles {
		public static final String SQL_TABLE = "am_conditions_types_ensemble_articles";
		public static final String ID_ARTICLE = "id_article";
		public static final String ID_ARTICLES = "id_articles";
		public static final String ARTICLE_LISTE = "article_liste";

		@Override
		public String getSqlTable() {
			return SQL_TABLE;
		}

		/**
		 * Same layout as the other variants, with id_article as the member key. Group qte defaults
		 * to 1.
		 */
		@Override
		List<ContentValues> getContentValues(long am_condition, JSONObject paramsJSON) {
			List<ContentValues> contentValues = new ArrayList<>();
			BigDecimal qte_min = GetterUtil.getBigDecimal(paramsJSON, QTE_MIN, BigDecimal.ONE.negate());
			BigDecimal qte_max = GetterUtil.getBigDecimal(paramsJSON, QTE_MAX, AMEffetType.MAX_NUMBER);
			BigDecimal amt_min = GetterUtil.getBigDecimal(paramsJSON, AMT_MIN);

			JSONArray articleListeJsonArray = GetterUtil.getJsonArray(paramsJSON, ARTICLE_LISTE);

			// Minus one marks a missing qte_min, which then falls back to the top-level qte.
			if (qte_min.compareTo(BigDecimal.ZERO) < 0) {
				qte_min = GetterUtil.getBigDecimal(paramsJSON, QTE);
			}
			if (qte_max.compareTo(BigDecimal.ZERO) == 0) {
				qte_max = AMEffetType.MAX_NUMBER;
			}

			for (int i = 0; i < articleListeJsonArray.length(); i++) {
				try {
					// Récupération du JSON contenant la liste des articles possibles
					JSONObject articleJsonLigne = articleListeJsonArray.getJSONObject(i);
					// Récupération de la quantité d'articles Obligatoires à acheter
					BigDecimal qte = GetterUtil.getBigDecimal(articleJsonLigne, QTE, BigDecimal.ONE);
					// Récupération de l'id du groupe en cours
					Long id_groupe = GetterUtil.getLong(articleJsonLigne, ID_GROUPE);
					// Récupération des ID des articles en BDD (liste)
					JSONArray id_article_array = GetterUtil.getJsonArray(articleJsonLigne, ID_ARTICLES);

					for (int idx = 0; idx < id_article_array.length(); idx++) {
						// Récupération de l'id de chaque article
						long id_article = id_article_array.getLong(idx);

						// Création du ContentValues qui sera utilisé pour chaque insertion en BDD
						ContentValues row = new ContentValues();

						// Ajout de l'id de la condition dont va dépendre l'article
						row.put("id_am_condition", am_condition);

						// Ajout de la quantité min et max d'articles qui seront nécessaires pour valider la condition (valeurs par défaut si aucunes)
						row.put(QTE_MIN, qte_min.toPlainString());
						row.put(QTE_MAX, qte_max.toPlainString());

						// Ajout du montant minimum à dépasser pour la condition
						row.put(AMT_MIN, amt_min.toPlainString());

						// Ajout de l'id du groupe en cours
						row.put(ID_GROUPE, id_groupe);
						// Ajout de la quantité de produit Obligatoire dans le groupe en cours
						row.put(QTE, qte.toPlainString());

						// Ajout de l'id de l'article ajouté
						row.put(ID_ARTICLE, id_article);

						// Ajout de la ligne à la liste d'insertion en BDD
						contentValues.add(row);
					}
				} catch (JSONException e) {
					// A malformed group entry is skipped after any rows already added for it.
					e.printStackTrace();
				}
			}

			return contentValues;
		}
	}

	/**
	 * Evaluates article ensembles with the same two-query MIN scheme, matching document lines
	 * directly on id_article.
	 */
	public static class ConditionEnsembleArticle extends AMConditionsEnsembleArticle {
		@Override
		public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String type_condition, List<Long> am_ids) {
			// Document lines join the ensemble rows on both the condition and the exact article.
			// Only groups holding a purchased article produce a row.
			String sqlTIECA = "SELECT amc.id_am_condition, amctea.id_groupe, (sum(cc.qte) >= amctea.qte) as isOk "
					+" FROM am_conditions amc"
					+" JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type AND amct.ref_am_condition_type = "+DatabaseUtils.sqlEscapeString(type_condition)
					+" JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe"
					+" JOIN animations_marketing am ON amcg.id_am = am.id_am"
					+" JOIN "+doc.getContentTableName()+" cc ON cc."+doc.getKeyName()+" = "+doc.getKeyValue()+" AND cc.qte > 0"
					+" JOIN am_conditions_types_ensemble_articles amctea ON amc.id_am_condition = amctea.id_am_condition AND amctea.id_article = cc.id_article"
					+" WHERE"
					+" am.id_am IN "+ SQLUtils.format(am_ids);
			// Per condition and group, isOk is 1 when the summed quantity reaches the group's qte.
			List<HashMap<String, Object>> conditionRes = QueryExecutor.rawSelect(sqlTIECA+" GROUP BY amc.id_am_condition, amctea.id_groupe");
			StringBuilder query = new StringBuilder("MIN ( 0 ");
			if (!conditionRes.isEmpty()) {
				for (HashMap<String, Object> row : conditionRes) {
					query.append(" OR ( ");
					query.append(GetterUtil.getLong(row, "id_am_condition"));
					query.append(" = amctea.id_am_condition AND ");
					query.append(GetterUtil.getLong(row, "id_groupe"));
					query.append(" = amctea.id_groupe AND ");
					query.append(GetterUtil.getInt(row, "isOk"));
					query.append("  ) ");
				}
			}
			query.append(" ) == 1 ");
			// Each condition is 'ok' only when every ensemble row's group matched a first-query
			// row with isOk 1.
			String sqlCTEA = "SELECT CASE WHEN ("+query.toString()+") THEN "
					+DatabaseUtils.sqlEscapeString("ok")+" ELSE "+DatabaseUtils.sqlEscapeString("ko")
					+" END AS result, amc.id_am_condition"
					+" FROM am_conditions amc"
					+" JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type AND amct.ref_am_condition_type = "+DatabaseUtils.sqlEscapeString(type_condition)
					+" JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe"
					+" JOIN animations_marketing am ON amcg.id_am = am.id_am"
					+" JOIN am_conditions_types_ensemble_articles amctea ON amc.id_am_condition = amctea.id_am_condition"
					+" WHERE"
					+" am.id_am IN "+ SQLUtils.format(am_ids);
			return getConditionResulteEnsemble(doc, sqlCTEA+" GROUP BY amc.id_am_condition");
		}

		/**
		 * Loads document lines whose article is listed in the condition, with positive quantity.
		 * It groups them per line, orders them by group and descending pu_ttc, and caches the
		 * manager only when some line matched.
		 */
		@Override
		protected void initEnsembleManager(LMDocument doc, Long id_aM_condition, TarifCalcul tarifCalcul, boolean avecRemisesAm, boolean priceTtc) {
			String sql = "SELECT cc."+doc.getContentKeyName()+", cc.pu_ttc, sum(cc.qte) as sumQte, amctea."+ID_GROUPE+", amctea."+QTE+", amctea."+AMT_MIN+", amcg.id_am"
					+" FROM "+doc.getContentTableName()+" as cc "
					+" JOIN am_conditions_types_ensemble_articles amctea ON "+id_aM_condition+" = amctea.id_am_condition AND amctea.id_article = cc.id_article"
					+" JOIN am_conditions amc ON amc.id_am_condition = amctea.id_am_condition"
					+" JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe"
					+" WHERE "
					+" cc."+doc.getKeyName()+" = "+doc.getKeyValue()
					+" AND cc.qte > 0"
					+" GROUP BY cc."+doc.getContentKeyName()
					+" ORDER BY amctea."+ID_GROUPE+", cc.pu_ttc DESC";
			List<HashMap<String, Object>> res = QueryExecutor.rawSelect(sql);

			if (res.size() > 0) {
				// The first row supplies the animation id, defaulting to -1, and the
				// condition-wide amt_min.
				List<EnsembleManager.EnsembleFormater> ensembleList = getEnsembleList(res, doc, tarifCalcul, avecRemisesAm, GetterUtil.getLong(res.get(0), "id_am", -1L), priceTtc);
				BigDecimal amtMin = GetterUtil.getBigDecimal(res.get(0), AMT_MIN, BigDecimal.ZERO);
				String sqlGroupe = "SELECT "+ID_GROUPE+" FROM "+SQL_TABLE+" WHERE id_am_condition = "+id_aM_condition;
				// All group ids of the condition, so the manager can see groups the document does
				// not reach.
				List<Long> requiredGroups = QueryExecutor.rawSelectLongs(sqlGroupe+" GROUP BY "+ID_GROUPE);
				EnsembleManager ensembulable = new EnsembleManager();
				ensembulable.init(ensembleList, requiredGroups, amtMin);
				ensembleManagerLongSparseArray.put(id_aM_condition, ensembulable);
			}
		}
	}



}
