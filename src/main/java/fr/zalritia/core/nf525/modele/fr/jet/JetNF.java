/*
 * Records event entries for the NF legislation. Each static tracer overload first turns its inputs
 * into one line of text, then the private tracer wraps that text in a JetNF and hands it to
 * Legislation.getInstance().tracer. The NFEvenement of the entry decides both the target table and
 * the signature kind: purgeable events go to the journal technique table, and all others go to the
 * piste audit table. initContenu builds one ordered row of column values and passes it to
 * ajouterLigne. Every tracer overload is static synchronized on the class, so entries are built
 * one at a time.
 */
package fr.zalritia.core.nf525.modele.fr.jet;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.utils.NetworkUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureJet;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JetNF extends ModelNF {
	/**
	 * Label of ITEM only; getTableName never returns this name, only one of the two tables below.
	 */
	public static final String TABLE_NAME = "spe_nf_jet";

	public static final String TABLE_NAME_PURGEABLE = "spe_nf_jet_journal_technique";
	/**
	 * Display item for the purgeable table: getLabel gives the raw table name and
	 * getDisplayableLabel gives a localized text.
	 */
	public static final MultipleLabelsItem ITEM_PURGEABLE = new MultipleLabelsItem() {
		@Override
		public String getLabel() {
			return TABLE_NAME_PURGEABLE;
		}

		@Override
		public String getDisplayableLabel(Context context) {
			return context.getString(R.string.item_jet_purgeable);
		}
	};

	public static final String TABLE_NAME_NON_PURGEABLE = "spe_nf_jet_piste_audit";
	public static final MultipleLabelsItem ITEM_NON_PURGEABLE = new MultipleLabelsItem() {
		@Override
		public String getLabel() {
			return TABLE_NAME_NON_PURGEABLE;
		}

		@Override
		public String getDisplayableLabel(Context context) {
			return context.getString(R.string.item_jet_non_purgeable);
		}
	};

	public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
		@Override
		public String getLabel() {
			return TABLE_NAME;
		}

		@Override
		public String getDisplayableLabel(Context context) {
			return context.getString(R.string.nf_jet);
		}
	};

	/**
	 * Only changes to these configuration keys are traced by tracerJetInfosEntreprise; changes to
	 * any other key are ignored.
	 */
	private static List<String> CONFIGS_INFOS_ENTREPRISE = Arrays.asList("informations_magasin_lib", "informations_magasin_text_adresse",
			"informations_magasin_code_postal", "informations_magasin_ville", "informations_magasin_pays", "informations_magasin_tel",
			"informations_entreprise_siret", "informations_entreprise_tva_intra", "informations_entreprise_code_activite");

	private NFEvenement evenement;
	/**
	 * Free text stored in the JET_INF column, after commas are replaced.
	 */
	private String info;

	public JetNF(NFEvenement evenement, String info) {
		this.evenement = evenement;
		this.info = info;
		// info must not be null here. A comma is logged as a warning and then replaced by a
		// semicolon, so "a,b" is stored as "a;b".
		if (info.contains(",")) {
			Log_Dev.nf.w(getClass(), "init", "!! Une virgule dans info : " + info + " !!");
		}
		this.info = this.info.replaceAll(",", ";");
		// The document type is the enum constant name, e.g. "RESTAURATION".
		setTypeDocument(evenement.name());
	}

	@Override
	public ConstantNF[] getDBModel() {
		return new ConstantNF[]{ConstantNF.JET_NID, ConstantNF.JET_EVT_NUM, ConstantNF.JET_EVT_LIB, ConstantNF.JET_OPE_NID, ConstantNF.JET_GDH, ConstantNF.JET_INF, ConstantNF.JET_TAG_SIG};
	}

	@Override
	public ConstantNF getLabelGDH() {
		return ConstantNF.JET_GDH;
	}

	@Override
	public String getTableName() {
		// Same split as instanciateSignature: a purgeable event goes to the journal technique
		// table, any other event to the piste audit table.
		if (evenement.isPurgeable()) {
			return TABLE_NAME_PURGEABLE;
		}
		return TABLE_NAME_NON_PURGEABLE;
	}

	@Override
	public ConstantNF getPrimaryKey() {
		return ConstantNF.JET_NID;
	}

	@Override
	public void initContenu() {
		setSignatureNF(instanciateSignature());
		// LinkedHashMap keeps insertion order, so the columns come out in the order they are put
		// below.
		LinkedHashMap<ConstantNF, String> contenuLigne = new LinkedHashMap<>();
		contenuLigne.put(ConstantNF.JET_NID, String.valueOf(getKeyValue()));
		contenuLigne.put(ConstantNF.JET_EVT_NUM, String.valueOf(evenement.getCode()));
		contenuLigne.put(ConstantNF.JET_EVT_LIB, evenement.getResDescriptif());
		contenuLigne.put(ConstantNF.CODE_CAISSE, getCodeCaisse());
		contenuLigne.put(ConstantNF.JET_OPE_NID, getCodeVendeur());
		contenuLigne.put(ConstantNF.JET_GDH, getGDH());
		contenuLigne.put(ConstantNF.JET_INF, info);
		contenuLigne.put(getLabelSignatureElectronique(), getSignatureFormatted());

		ajouterLigne(contenuLigne);
	}

	private SignatureNF instanciateSignature() {
		// isPisteAudit is the negation of isPurgeable, so the signature kind always matches the
		// table chosen by getTableName.
		if (evenement.isPisteAudit()) {
			return new SignatureJet.SignatureJetPisteAudit(this);
		}
		return new SignatureJet.SignatureJetJournalTechnique(this);
	}

	@Override
	protected ConstantNF getLabelSignatureElectronique() {
		return ConstantNF.JET_TAG_SIG;
	}

	@Override
	public String getTypeOperation() {
		return "JET";
	}

	public NFEvenement getEvenement() {
		return evenement;
	}

	public static synchronized void tracer(NFEvenement type, String informations) {
		tracer(type, false, informations);
	}

	/**
	 * isInErreur is passed to setChecked; in this class, only tracerJetDefautIntegrite(ModelNF)
	 * passes true.
	 */
	private static synchronized void tracer(NFEvenement type, boolean isInErreur, String informations) {
		Legislation.checkActiveAndCrash();

		JetNF jet = new JetNF(type, informations);
		jet.setChecked(isInErreur);
		Legislation.getInstance().tracer(jet);
	}

	public static synchronized void tracerJetDefautIntegrite(ModelNF modelInErr) {
		// The message names the table and key value of the model whose integrity check failed.
		tracer(NFEvenement.DEFAUT_INTEGRITE, true, CommonsCore.getResourceString(R.string.nf_defaut_integrite_horodatage, modelInErr.getTableName(), modelInErr.getKeyValue()));
	}

	public static synchronized void tracerJetDefautIntegrite(Date gdhExpected, Date gdhActual) {
		// Goes through the before/after overload: the horodatage message becomes the prefix, and
		// both dates are formatted with the same formatter.
		tracer(NFEvenement.DEFAUT_INTEGRITE, CommonsCore.getResourceString(R.string.nf_defaut_integrite_horodatage), LMBDateFormatters.getDateFormatter().format(gdhExpected), LMBDateFormatters.getDateFormatter().format(gdhActual));
	}

	/**
	 * Pour les chaines ayant la structure "label + ${valeurAvant} + label2 + ${valeurApres}"
	 *
	 * @param prefixAction Si il y a une action associée, placée devant les valeurs
	 * @param valeurAvant  valeur avant
	 * @param valeurApres  valeur apres
	 */
	public static synchronized void tracer(NFEvenement type, String prefixAction, String valeurAvant, String valeurApres) {
		Legislation.checkActiveAndCrash();

		// Builds "{<avant text> ; <apres text>}" from resource strings. With a prefix "P", the
		// result is "[P{...}]"; without one, it is just "{...}".
		String apresAvant = "{";
		apresAvant += CommonsCore.getResourceString(R.string.avant, valeurAvant);
		apresAvant += " ; ";
		apresAvant += CommonsCore.getResourceString(R.string.apres, valeurApres);
		apresAvant += "}";

		if (prefixAction != null) {
			prefixAction = "[" + prefixAction + apresAvant + "]";
		} else {
			prefixAction = apresAvant;
		}
		tracer(type, prefixAction);
	}

	/**
	 * Permet de tracer les différences entre deux LMBMetaModel
	 */
	public static synchronized void tracer(NFEvenement nfEvenement, String prefixAction, LMBMetaModel before, LMBMetaModel after) {
		Legislation.checkActiveAndCrash();

		// Columns are read from before's model, so before must not be null.
		String comparison = compare(before, after);
		if (prefixAction != null) {
			comparison = prefixAction + comparison;
		}
		tracer(nfEvenement, comparison);
	}

	public static synchronized void tracer(NFEvenement nfEvenement, String prefixAction, HashMap<String, Pair<Object, Object>> data) {
		Legislation.checkActiveAndCrash();

		// Unlike compare(before, after), this result has no surrounding brackets.
		String comparison = compare(data);
		if (prefixAction != null) {
			comparison = prefixAction + comparison;
		}
		tracer(nfEvenement, comparison);
	}

	public static synchronized void tracer(NFEvenement evt) {
		// Unlike the other entry points, this overload returns silently when the legislation is
		// inactive, and it records an empty info.
		if (!Legislation.isActive()) {
			return;
		}

		Legislation.checkActiveAndCrash();
		tracer(evt, "");
	}

	public static void tracerLigne(NFEvenement evt, LMBDocLineStandard ligne) {
		// Quantity 2 and libelle "Café" give "2 x Café". This method is not synchronized itself,
		// but the tracer it calls is.
		tracer(evt, ligne.getQuantity() + " x " + ligne.getLibelle());
	}

	public static synchronized void tracerJetFondCaisse(Context context, NFEvenement evenement, TiroirCaisseControle avant, TiroirCaisseControle apres) {
		Legislation.checkActiveAndCrash();
		// Text holds the total of all especes before and after the control, prefixed by the label
		// of the after control type.
		String lib = context.getString(R.string.jet_fond_caisse_avant_apres, avant.getDetailsControlled().getTotalAllEspeces().toPlainString(), apres.getDetailsControlled().getTotalAllEspeces().toPlainString());
		lib = apres.getControleType().getLib(context) + " / " + lib;

		tracer(evenement, lib);
	}

	public static synchronized void tracerJetDemarrage() {
		Legislation.checkActiveAndCrash();
		// -1 : aucune connexion
		int normalOfflineKey = NetworkUtils.getConnectivityStatus(CommonsCore.getContext()) == -1 ? R.string.nf_start_fonction_hors_connexion : R.string.nf_start_fonction_normal;

		// Two entries in order: the startup entry, with text chosen by the connectivity status,
		// then INIT_DONNEES with empty info.
		tracer(NFEvenement.DEMARRAGE_APPLICATION, CommonsCore.getResourceString(normalOfflineKey));
		tracer(NFEvenement.INIT_DONNEES);
	}

	public static synchronized void tracerJetChangerPays(String avantCode, String apresCode, String avantNorm, String apresNorm) {
		Legislation.checkActiveAndCrash();

		// Three entries in fixed order: ACTIVATION_PARAMS_AUTORISE, then the country change, then
		// the norm change, each with before/after text.
		tracer(NFEvenement.ACTIVATION_PARAMS_AUTORISE);
		tracer(NFEvenement.CHANGEMENT_PAYS, CommonsCore.getResourceString(R.string.avant, avantCode) + " " + CommonsCore.getResourceString(R.string.apres, apresCode));
		tracer(NFEvenement.CHANGER_NORME_PAYS, CommonsCore.getResourceString(R.string.avant, avantNorm) + " " + CommonsCore.getResourceString(R.string.apres, apresNorm));
	}

	public static synchronized void tracerJetModeDemo(DemoSystem demoSystem) {
		Legislation.checkActiveAndCrash();

		tracer(NFEvenement.FONCTION_SPECIALE, CommonsCore.getContext().getString(R.string.rovercash_mode_demo) + " : " + demoSystem.getRef());
	}

	public static synchronized void tracerJetRestauration(Sauvegardes.LMBSave lastSave) {
		Legislation.checkActiveAndCrash();

		String fDate = LMBDateFormatters.getFormatterForRequest().format(lastSave.getDate());
		// A save whose controle reads as 0 first records DEFAUT_INTEGRITE naming the save date,
		// before the RESTAURATION entry.
		if (GetterUtil.getInt(lastSave.getControle()) == 0) {
			tracer(NFEvenement.DEFAUT_INTEGRITE, CommonsCore.getContext().getString(R.string.sauvegarde_date_, fDate));
		}
		// now is taken once, so the loop bound does not move while periods are being archived.
		Date now = Calendar.getInstance().getTime();
		tracer(NFEvenement.RESTAURATION, CommonsCore.getContext().getString(R.string.date_pp, fDate));

		// On s'assure que toutes les période sont cloturées post restauration.
		for (Date currentDate = lastSave.getDate(); currentDate.before(now); ) {

			// Take a save on 10 March 09:00 and now as 12 March 15:00. The dates 10 and 11 March
			// pass the day test and are archived and closed. 12 March 09:00 is still before now,
			// but its day, month and year all equal now's, so it is skipped. 13 March then ends
			// the loop.
			if (DateUtils.getDay(currentDate) < DateUtils.getDay(now)
					|| DateUtils.getMonth(currentDate) < DateUtils.getMonth(now)
					|| DateUtils.getYear(currentDate) < DateUtils.getYear(now)) {
				Legislation.getInstance().archiveAndCloturePeriode(currentDate);
			}

			// The loop ends once currentDate is no longer before now.
			currentDate = DateUtils.addDayToDate(currentDate, 1);
		}
	}

	public static synchronized void tracerJetInfosEntreprise(String key, Object oldValue, Object newValue) {
		String valueBefore = GetterUtil.getString(oldValue);
		String valueAfter = GetterUtil.getString(newValue);

		// Only listed keys whose string form changed are traced. Each one becomes a one-entry map
		// with no prefix.
		if (CONFIGS_INFOS_ENTREPRISE.contains(key) && !valueBefore.equals(valueAfter)) {
			Pair<Object, Object> tuple = new Pair<Object, Object>(valueBefore, valueAfter);
			HashMap<String, Pair<Object, Object>> data = new HashMap<>();
			data.put(key, tuple);
			tracer(NFEvenement.MODIF_INFO_ENTREPRISE, null, data);
		}
	}

	public static synchronized void tracerJetAbandonVenteNonEnregistre(LMDocument oldDoc) {
		// Info is the ticket label formatted with the number taken from the document's barcode.
		tracer(NFEvenement.ABANDON_VENTE, CommonsCore.getContext().getString(R.string.document_wrapper_galeries_ticket, LMBCodeBarreIndex.getCodeBarreNumber(oldDoc.getCodeBarre())));
	}

	public static synchronized void tracerJetAbandonNoteValidee(LMBCommande oldDoc) {
		tracer(NFEvenement.ABANDON_NOTE_VALIDEE, CommonsCore.getContext().getString(R.string.document_wrapper_galeries_ticket, oldDoc.getCodeBarreNumber()));
	}

	public static synchronized void tracerJetNoteNonImprime(LMBCommande commande) {
		tracer(NFEvenement.NON_EDITION_NOTE, CommonsCore.getContext().getString(R.string.document_wrapper_galeries_ticket, commande.getCodeBarreNumber()));
	}

	public static synchronized void tracerAnnulationArticleApresCommande(LMBCommande commande, List<LMBDocLineStandard> lines) {
		StringBuilder infos = new StringBuilder();
		// The order number is followed directly by the first line's text, and later lines are
		// separated by ", ", e.g. "Commande 12" + L1 + ", " + L2.
		infos.append("Commande ").append(commande.getCodeBarreNumber());
		for (int i =0; i < lines.size(); i++) {
			infos.append(lines.get(i).toString());
			if(i < lines.size() - 1){
				infos.append(", ");
			}
		}

		tracer(NFEvenement.ANNULATION_ARTICLE_ARES_COMMANDE, infos.toString());
	}

	public static synchronized void tracerChangementInfosEntreprise(RoverCashVariable<?> infosEntreprise, String valeurAvant, String valeurApres) {
		// Nothing is traced when the values are equal, or when one is null and the other empty, so
		// null and "" count as the same value.
		if (StringUtils.equals(valeurAvant, valeurApres) ||
				(valeurAvant == null && valeurApres != null && valeurApres.isEmpty() ) ||
				(valeurAvant != null && valeurAvant.isEmpty() && valeurApres == null)) {
			return;
		}
		// Underscores in the key become spaces, e.g. "informations_magasin_lib" becomes
		// "informations magasin lib". A null after value is shown as the non-renseigné resource
		// text.
		tracer(NFEvenement.CHANGEMENT_IDENTIFICATION, infosEntreprise.getKey().replace("_", " "), valeurAvant, valeurApres == null ? CommonsCore.getResourceString(R.string.non_renseigne_masc) : valeurApres);
	}

	/**
	 * Compare 2 LMBMetaModel
	 */
	public static String compare(LMBMetaModel before, LMBMetaModel after) {
		// Each column whose string value differs becomes one node, and the nodes are joined with
		// ";" inside brackets. With no difference, the result is "[]".
		String[] dbParam = before.getDBModel();
		List<String> nodes = new ArrayList<>();


		for (int i = 0; i < dbParam.length; i++) {
			String param = dbParam[i];
			String parambefore = before.getDataAsString(param);
			String paramAfter = after.getDataAsString(param);

			if (!matches(parambefore, paramAfter)) {
				String compareNodeDiff = getCompareString(param, parambefore, paramAfter);
				if (compareNodeDiff != null)
					nodes.add(compareNodeDiff);
			}
		}
		return "[" + StringUtils.join(nodes, ";") + "]";
	}

	/**
	 * Falls back to null-safe equality whenever equals throws, e.g. when avant is null.
	 */
	private static boolean matches(String avant, String apres) {
		try {
			return avant.equals(apres);
		} catch (Exception ne) {
			return (avant == null && apres == null) || (avant != null && apres != null && avant.equals(apres));
		}
	}

	/**
	 * Entries come out in HashMap iteration order, not insertion order, and are joined with "; ".
	 */
	private static String compare(HashMap<String, Pair<Object, Object>> data) {
		List<String> nodes = new ArrayList<>();
		for (Map.Entry<String, Pair<Object, Object>> entry : data.entrySet()) {
			String key = entry.getKey();
			Pair<Object, Object> value = entry.getValue();

			String str = null;

			// When exactly one side is blank, the change is recorded as is. Otherwise both sides
			// are compared by toString. The casts expect String values, which
			// tracerJetInfosEntreprise always supplies.
			if (StringUtils.isBlank((String) value.first) != StringUtils.isBlank((String) value.second)) {
				str = getCompareString(key, value.first, value.second);
			} else {
				String before = value.first.toString();
				String after = value.second.toString();
				if (!before.equals(after)) {
					str = getCompareString(key, before, after);
				}
			}

			if (str != null)
				nodes.add(str);
		}

		return StringUtils.join(nodes, "; ");
	}

	private static String getCompareString(String key, Object before, Object after) {
		// "nom_complet" is never reported: null is returned, and both compare methods drop null
		// nodes.
		if (Arrays.asList("nom_complet").contains(key)) {
			return null;
		} else {
			// Result looks like "ville[<avant text>;<apres text>]", with both texts built from
			// resource strings.
			String compareString = "";
			compareString = key;
			compareString += "[";
			compareString += CommonsCore.getResourceString(R.string.avant, (String) before);
			compareString += ";" + CommonsCore.getResourceString(R.string.apres, (String) after);
			compareString += "]";
			return compareString;
		}
	}
}
