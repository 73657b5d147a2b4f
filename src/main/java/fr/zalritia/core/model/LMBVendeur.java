/*
 * Models a seller account row of the vendeurs table (key id_vendeur), stored in the generic data
 * map inherited from LMBMetaModel, and answers permission questions for that seller. Permission
 * values are read per reference through LMBUserPermission, stripped of brackets and quotes, and
 * cached in this instance, and every isAllowedTo variant ends in that lookup. The discount methods
 * combine the seller's line-discount permission with activation and deactivation effects on the
 * current document's marketing lines to build one SQL filter over VenteCodeRemise. The class also
 * checks passwords by the stored encryption method and switches the seller search popup setting
 * after each save or delete, based on the table's row count.
 */
package fr.zalritia.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.clientServeur.CSE_Event;
import fr.zalritia.core.clientServeur.CSEventMaker;
import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClientCategorie;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.remise.VenteCodeRemise;
import fr.zalritia.core.security.LMBDigest;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parcelling goes entirely through the parent's data map, and CSEventMaker makes every event for
 * this model a CSE_Event.Vendeur.
 */
public class LMBVendeur extends LMBMetaModel implements Parcelable, CSEventMaker {


	public static final String SQL_TABLE = "vendeurs";
	public static final String PRIMARY = "id_vendeur";

	private static final String OFF = "OFF";
	private static final String ALL = "ALL";

	public static final String PHOTO = "photo";
	public static final String PSEUDO = "pseudo";
	public static final String PASSWORD = "password";
	public static final String RAPID_PASS = "rapid_pass";
	public static final String LOGIN = "login";
	public static final String ENCRYPTION_METHODE = "encryption_methode";
	public static final String PASSWORD_DATE_EXPIRATION = "password_date_expiration";

	public static final String NOM_COMPLET = "nom_complet";
	public static final String NOM = "nom";
	public static final String PRENOM = "prenom";

	public static final String REF_INTERNE = "ref_interne";

	public static final String DATE_ACTIF_DEBUT = "date_actif_debut";
	public static final String DATE_ACTIF_FIN = "date_actif_fin";

	public static final String REF_ERP = "ref_erp";

	public static final String ID_CIVILITE = "id_civilite";
	public static final String ACTIF = "actif";

	public static final String REF_CONTACT_EXTERNE = "ref_contact_externe";
	public static final String CHAMPS_EXTERNES = "champs_externes";

	public static final String CONFIGURATIONS = "configurations";
	public static final String LOGINS = "logins";

	public static final String LOGIN_RAPIDE = "login_rapide";


	/**
	 * Shared instance built empty; it holds no data until initForAdmin is called on it.
	 */
	public static final LMBVendeur ADMIN = new LMBVendeur();

	/**
	 * Cache of cleaned permission values keyed by permission reference. Entries are only ever
	 * added here, and a lookup that finds no row is not stored, so a missing permission is queried
	 * again on every call.
	 */
	private HashMap<String, String> loadedPermissions = new HashMap<>();

	public LMBVendeur() {

	}

	/**
	 * Fills this instance as seller id 1: the localized vendeur label as pseudo, full name and
	 * login, active flag 1, an MD5 digest as password and an empty rapid pass. It then inserts a
	 * user permission for every known permission through giveAllPermission and returns this for
	 * chaining.
	 */
	public LMBVendeur initForAdmin(){
		Context context = CommonsCore.getContext();
		setData(PRIMARY, "1");
		setData(PSEUDO, context.getString(R.string.vendeur));
		setData(NOM_COMPLET, context.getString(R.string.vendeur));
		setData(LOGIN, context.getString(R.string.vendeur));
		setData(ACTIF, "1");
		setData(PASSWORD, LMBDigest.MD5("admin"));
		setData(RAPID_PASS, "");
		giveAllPermission();
		return this;
	}

	public LMBVendeur(HashMap<String, Object> datas) {
		super(datas);
	}

	// --------------- PERMISSIONS ---------------

	public String getPermissionValue(LMBPermission.Permission permission){
		return getPermissionValue(permission.name());
	}

	/**
	 * The cache is checked first; otherwise the raw value is cleaned so that a stored ["A","B"]
	 * becomes A,B, the comma-separated form that callers split. Returns null when no permission
	 * row exists.
	 */
	public String getPermissionValue(String permissionRef){
		String value = loadedPermissions.get(permissionRef);
		if(value != null){
			return value;
		}

		// When data is null, value stays null and nothing is cached.
		HashMap<String, Object> data = LMBUserPermission.getPermissionValue(getKeyValue(), permissionRef);
		if(data != null) {
			value = GetterUtil.getString(data.get("value"));
			value = value.replace("[", "").replace("]", "");
			value = value.replace("\"", "");
			loadedPermissions.put(permissionRef, value);
		}
		return value;
	}

	public boolean isAllowedTo(LMBPermission.Permission permission){
		return isAllowedTo(permission.name());
	}

	/**
	 * A null permission counts as allowed.
	 */
	public boolean isAllowedTo(LMBPermission permission) {
		if(permission == null){
			return true;
		}
		return isAllowedTo(permission.getRefPermission());
	}
	/**
	 * Every permission must pass, so an empty list returns true.
	 */
	public boolean isAllowedTo(List<LMBPermission> permissions) {
		for(LMBPermission p : permissions){
			if(!isAllowedTo(p)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true at once when the isMyTablette check passes. A name that is not a Permission
	 * constant makes valueOf throw IllegalArgumentException; that exception is swallowed and the
	 * generic check below runs instead.
	 */
	public boolean isAllowedTo(String permission){
		if(DebugHolder.AF.isMyTablette()){
			return true;
		}

		try {
			LMBPermission.Permission perm = LMBPermission.Permission.valueOf(permission);
			// A limit of zero means unlimited. Otherwise the limit must be strictly above the
			// current document amount: with a limit of 500, an amount of 499.99 passes and 500 is
			// refused.
			if (LMBPermission.Permission.perm_vente_montant_max == perm) {
				if(getMontantVenteMax().compareTo(BigDecimal.ZERO) == 0
					|| getMontantVenteMax().compareTo(DocHolder.getInstance().getMontant()) > 0)
					return true;
				else
					return false;
			}
			// The line-discount permission holds a list of codes rather than 0 or 1, so it is
			// granted whenever at least one code is listed.
			if (LMBPermission.Permission.perm_remiser_ligne == perm) {
				return !isNoneRemiseAvailable();
			}
		}catch(IllegalArgumentException e){

		}
		// Generic case: only a value that reads as the integer 1 grants the permission.
		return GetterUtil.getInt(getPermissionValue(permission)) == 1;
	}

	/**
	 * Null-safe static variant in which a missing seller is always refused.
	 */
	public static boolean isAllowedTo(LMBVendeur vendeur, LMBPermission.Permission permission) {
		if(vendeur == null) {
			return false;
		} else {
			return vendeur.isAllowedTo(permission);
		}

	}

	/**
	 * Returns true at the first permission, in list order, that matches one of these cases: this
	 * seller holds the line-discount permission, whatever the target holds; the target lacks a
	 * permission this seller has; or the permission has a BigDecimal type, whatever the amounts
	 * are. Null entries are skipped, and an empty list returns false.
	 */
	public boolean hasAtLeastOneMoreAllowedThan(LMBVendeur target, List<LMBPermission> perms) {
		for (LMBPermission perm : perms) {
			if(perm == null){
				continue;
			}else if(perm.getRefPermission().equals(LMBPermission.Permission.perm_remiser_ligne.toString()) && isAllowedTo(perm)){
				return true;
			}
			else if(!target.isAllowedTo(perm) && isAllowedTo(perm)){
				return true;
			}else if(perm.isBigDecimal()){
				return true;
			}
		}
		return false;
	}

	public boolean canAdminConfig() {
		return isAllowedTo(LMBPermission.Permission.perm_admin_config);
	}

	public boolean canAdminHistorique() {
		return isAllowedTo(LMBPermission.Permission.perm_historique_ventes);
	}

	public boolean canAdminCreancesClients() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_creances_clients);
	}

	public boolean canAdminEtatStocks() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_etat_stocks);
	}

	public boolean canAdminInventaires() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_inventaire);
	}

	public boolean canAdminSauvegardes() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_sauvegardes);
	}

	public boolean canAdminDoRefund() {
		return isAllowedTo(LMBPermission.Permission.perm_remboursement_reglement);
	}

	public boolean canAdminMiseEnAttenteVente() {
		return isAllowedTo(LMBPermission.Permission.perm_mise_en_attente_vente);
	}

	public boolean canAdminReduireQteLigneVente() {
		// Without the Pro license and outside the GL template, reducing a quantity is always
		// allowed; otherwise the permission decides.
		return (!RoverCashLicense.getInstance().isRoverCashPro() && !ApplicationTemplate.isGL()) || isAllowedTo(LMBPermission.Permission.perm_reduire_qte_ligne_vente);
	}

	public boolean canAdminSupprimerLigneVente() {
		// Same license and template rule as canAdminReduireQteLigneVente.
		return (!RoverCashLicense.getInstance().isRoverCashPro() && !ApplicationTemplate.isGL()) || isAllowedTo(LMBPermission.Permission.perm_supprimer_ligne_vente);
	}

	public boolean canAdminCaisseGestion() {
		return isAllowedTo(LMBPermission.Permission.perm_caisse_gestion);
	}

	public boolean canAdminAjouterEspeces() {
		return isAllowedTo(LMBPermission.Permission.perm_caisse_apport_externe);
	}

	public boolean canAdminPreleverEspeces() {
		return isAllowedTo(LMBPermission.Permission.perm_caisse_prelevement_externe);
	}

	public boolean canAdminCaisseControleLibre() {
		return isAllowedTo(LMBPermission.Permission.perm_caisse_controle_libre);
	}

	public boolean canAdminOuvrirTiroirCaisse() {
		return isAllowedTo(LMBPermission.Permission.perm_ouvrir_tiroir_caisse);
	}

	public boolean canVisualiserMontantsCaisse() {
		return isAllowedTo(LMBPermission.Permission.perm_visualiser_montants_caisse);
	}

	public boolean canUserAvoirsDegrade() {
		return isAllowedTo(LMBPermission.Permission.perm_degrade_use_avoir_client);
	}

	public boolean canAdminStatsCA() {
		return isAllowedTo(LMBPermission.Permission.perm_statistiques_ca);
	}

	public boolean canAdminStatsMarges() {
		return isAllowedTo(LMBPermission.Permission.perm_statistiques_marges);
	}

	public boolean canAdminCatalogue() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_catalogue);
	}

	public boolean canAdminAnnuaireClients() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_annuaire_clients);
	}

	public boolean canAdminOperationsCaisse() {
		return isAllowedTo(LMBPermission.Permission.perm_acces_operation_caisse);
	}

	public boolean canConsulterOperationCaisseHistorique() {
		return isAllowedTo(LMBPermission.Permission.perm_consulte_historique_operation_caisse);
	}

	public boolean canCorrectOperation() {
		return isAllowedTo(LMBPermission.Permission.perm_correction_operation_caisse);
	}

	public boolean canAdminModifierLibelleLigne() {
		return isAllowedTo(LMBPermission.Permission.perm_modifier_ligne);
	}

	public boolean canAdminStatistiques() {
		return isAllowedTo(LMBPermission.Permission.perm_statistiques_ventes);
	}

	public boolean canAdminClients() {
		return isAllowedTo(LMBPermission.Permission.perm_admin_clients);
	}

	public boolean canAdminPassword() {
		return isAllowedTo(LMBPermission.Permission.perm_modification_password);
	}

	public boolean canAdminAvatar() {
		return isAllowedTo(LMBPermission.Permission.perm_modification_avatar);
	}

	public boolean canAdminIntervenirSuperviseur() {
		// The reverse of the line rules above: this needs the Pro license or the GL template and
		// also the permission.
		return (RoverCashLicense.getInstance().isRoverCashPro() || ApplicationTemplate.isGL()) && isAllowedTo(LMBPermission.Permission.perm_intervenir_superviseur);
	}

	/**
	 * matches() tests the whole string as a regex, so only a value of exactly ALL passes. A value
	 * such as ALL,R1 returns false.
	 */
	public boolean isAllRemisesAvailable() {
		String value = getPermissionValue(LMBPermission.Permission.perm_remiser_ligne);

		if (value != null) {
			return value.matches(ALL);
		}
		return false;
	}

	/**
	 * Brackets were already stripped by getPermissionValue, so a stored [] reaches this point as
	 * an empty string and isBlank catches it.
	 */
	public boolean isNoneRemiseAvailable() {
		String value = getPermissionValue(LMBPermission.Permission.perm_remiser_ligne);
		return value == null || value.matches("\\[\\]") || StringUtils.isBlank(value);
	}

	/**
	 * With no permission value, every client category is returned. Otherwise the ids go into an IN
	 * clause: "3,7" splits into [3, 7], Arrays.toString gives "[3, 7]", and the brackets are
	 * swapped to give id_client_categorie IN (3, 7).
	 */
	public List<LMBClientCategorie> getAvailableClientCategs() {
		String clientCategs = getPermissionValue(LMBPermission.Permission.perm_edit_client_from_categ);

		if(clientCategs == null){
			return UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
		}

		String[] categsArray = clientCategs.split(",");
		// split drops trailing empty strings, so only a value made solely of commas yields an
		// empty array.
		if(categsArray.length == 0){
			return UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
		}
		String inField = Arrays.toString(categsArray);
		inField = inField.replace("[", "(");
		inField = inField.replace("]", ")");
		return UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class, "id_client_categorie IN " + inField));
	}

	/**
	 * With no permission value, or an empty list, any client can be edited. Otherwise the client's
	 * category must appear in the list.
	 */
	public boolean canEditClient(Client client) {
		String clientCategs = getPermissionValue(LMBPermission.Permission.perm_edit_client_from_categ);
		if(clientCategs == null){
			return true;
		}
		String[] categsArray = clientCategs.split(",");
		if(categsArray.length == 0){
			return true;
		}
		return arrayContainsId(categsArray, client.getId_client_categorie());
	}


	/**
	 * The listed categories are confidential, so details are hidden only for clients in them. With
	 * no permission value, details are always shown.
	 */
	public boolean canDisplayClientDetails(Client client) {
		String confidentialClientCategs = getPermissionValue(LMBPermission.Permission.perm_confidential_client_from_categ);
		boolean isConfidential = false;
		if(confidentialClientCategs == null){
			return true;
		}
		String[] categsArray = confidentialClientCategs.split(",");
		isConfidential = arrayContainsId(categsArray, client.getId_client_categorie());
		return !isConfidential;
	}

	/**
	 * Each entry is parsed with GetterUtil.getLong and compared with the id; the method stops at
	 * the first match.
	 */
	private static boolean arrayContainsId(String[] categsArray, Long id_client_categorie) {
		for (int i = 0; i < categsArray.length; i++) {
			if(GetterUtil.getLong(categsArray[i]) == id_client_categorie){
				return true;
			}
		}
		return false;
	}

	//Si une ligne est donnée, les effets du doc associés à cette ligne sont utilisés pour déterminer la liste.
	public List<VenteCodeRemise> getRemiseAvailable(LMBDocLineStandard ligne){
		// Works on the document currently held by DocHolder, with the line key parsed as a Long.
		return getRemiseAvailable(DocHolder.getInstance().getCurrentDoc(), Long.valueOf(ligne.getKeyValue()));
	}

	public List<VenteCodeRemise> getRemiseAvailable(Long id_ligne){
		return getRemiseAvailable(DocHolder.getInstance().getCurrentDoc(), id_ligne);
	}

	public List<VenteCodeRemise> getRemiseAvailable(List<Long> id_lignes){
		return getRemiseAvailable(DocHolder.getInstance().getCurrentDoc(), id_lignes);
	}

	/**
	 * An empty line list selects codes available globally and skips the document effects entirely.
	 */
	public List<VenteCodeRemise> getRemisesGlobalesAvailable(){
		return getRemiseAvailable(DocHolder.getInstance().getCurrentDoc(), new ArrayList<Long>());
	}

	private List<VenteCodeRemise> getRemiseAvailable(LMDocument doc, Long id_ligne){
	    return getRemiseAvailable(doc, Arrays.asList(id_ligne));
	}

	/**
	 * Builds the WHERE clause for VenteCodeRemise: dispo_unitaire for line requests or
	 * dispo_globale for global ones, plus actif = 1. With the ALL permission, every matching code
	 * is returned except deactivated ones. Otherwise, for permission "R1,R2", activated codes [5]
	 * and deactivated ['R2'], the clause becomes ... AND (id_code_remise IN ('R1','R2') OR
	 * id_code_remise IN (5) ) AND id_code_remise NOT IN ('R2'). Activated codes are inserted as
	 * they are, while deactivated codes come already quoted.
	 */
	private List<VenteCodeRemise> getRemiseAvailable(LMDocument doc, List<Long> id_lignes){

		List<String> codesActivateds = new ArrayList<>();
		List<String> desactivatedCodes = new ArrayList<>();
		// Marketing effects are read only when specific lines are given.
		if(!id_lignes.isEmpty()) {
			codesActivateds = getCodesActivated(doc, id_lignes);
			desactivatedCodes = getDesactivatedCodes(doc, id_lignes);
		}

		String dispoField = id_lignes.isEmpty() ? "dispo_globale" : "dispo_unitaire";
		String where = dispoField + " = 1";
		where += " AND actif = 1";

		String filterDesactivatedCodes;
		if(!desactivatedCodes.isEmpty()) {
			// The list's toString gives "['A', 'B']", and removing the brackets leaves a
			// ready-made SQL list.
			filterDesactivatedCodes = "id_code_remise NOT IN (" + desactivatedCodes.toString().replace("[", "").replace("]", "") + ")";
			filterDesactivatedCodes = " AND " + filterDesactivatedCodes;
		}else{
			filterDesactivatedCodes = "";
		}

		String filterActivatedCodes = "";
		if(!codesActivateds.isEmpty()){
			filterActivatedCodes = "id_code_remise IN (" + codesActivateds.toString().replace("[", "").replace("]", "") + ")";
			filterActivatedCodes = " OR " + filterActivatedCodes;
		}

		// Activated codes are not needed here, since ALL already includes every available code.
		if(isAllRemisesAvailable()){
			if(desactivatedCodes.isEmpty()) {
				return UIFront.getListOf(new LMBSimpleSelect(VenteCodeRemise.class, where));
			}else{
				where += filterDesactivatedCodes;
				return UIFront.getListOf(new LMBSimpleSelect(VenteCodeRemise.class, where));
			}
		}else{
			String value = getPermissionValue(LMBPermission.Permission.perm_remiser_ligne);
			// A missing value becomes "", which splits to one empty entry and yields IN ('').
			if(value == null){
				value = "";
			}
			value = value.replace("[", "");
			value = value.replace("]", "");
			String[] codes_remise = value.split(",");
			// Quotes each code: "R1,R2" becomes 'R1','R2'.
			value = "'" + Utils.StringUtils.join("','", codes_remise) + "'";
			where += " AND (id_code_remise IN (" + value + ")"+filterActivatedCodes+" ) " + filterDesactivatedCodes;
			return UIFront.getListOf(new LMBSimpleSelect(VenteCodeRemise.class, where));
		}
	}

	private List<String> getCodesActivated(LMDocument doc, List<Long> id_lignes) {
		List<AMDocLine> amDocLines = doc.getAMLines(AMEffetType.EFFETS.ACTIVATION_CODE_REMISE);
		List<String> allCodes = new ArrayList<>();

		// Codes remise activés, par ligne validante
		HashMap<Long, List<String>> linesAndCodes = new HashMap<>();

		for(int i = 0; i < amDocLines.size(); i++){
			AMDocLine amDocLine = amDocLines.get(i);
			JSONArray codes_remise = GetterUtil.getJsonArray(amDocLine.getJsonParams(), "codes_remise");
			List<String> matchingCodes = new ArrayList<>();
			for(int j = 0; j < codes_remise.length(); j++){
				try {
					// Codes are trimmed and de-duplicated. An unreadable entry is logged and
					// skipped, and the rest of the array is still read.
					String code = codes_remise.getString(j).trim();
					if(!allCodes.contains(code)) {
						allCodes.add(code);
					}
					if(!matchingCodes.contains(code)) {
						matchingCodes.add(code);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Only requested lines are recorded, so codes from effects that validate none of them
			// are later removed by the intersection.
			for(Long id_ligne : amDocLine.getValidatingLines()){
				if(id_lignes.contains(id_ligne)) {
					List<String> list;
					if (linesAndCodes.containsKey(id_ligne)) {
						list = linesAndCodes.get(id_ligne);
					} else {
						list = new ArrayList<>();
					}
					for (String code : matchingCodes) {
						if (!list.contains(code)) {
							list.add(code);
						}
					}
					linesAndCodes.put(id_ligne, list);
				}
			}
		}

		//On supprime des codes valides, les codes ne correspondants pas à une des lignes.
		for(final long id_ligne : id_lignes){
			if(!linesAndCodes.containsKey(id_ligne) || linesAndCodes.get(id_ligne).isEmpty()){
				//Si l'une des ligne n'a pas de code associé, ça veut dire qu'aucun code ne lui correspond => donc code vide !
				//En fait si une ligne n'a pas de code, peut importe les autres lignes on doit retourner une liste vide.
				return new ArrayList<>();
			}else{
				//Si la ligne a des codes on ne garde que les codes qui lui sont associés.
				allCodes.removeIf(new Predicate<String>() {
					@Override
					public boolean test(String code) {
						// id_ligne is declared final in the loop because the anonymous Predicate
						// captures it.
						return !linesAndCodes.get(id_ligne).contains(code);
					}
				});

				//On peut break la boucle si l'on sait qu'il ne reste pas de codes.
				if(allCodes.isEmpty()){
					return new ArrayList<>();
				}
			}
		}
		return allCodes;
	}

	/**
	 * Unlike activation, this is a union: a code is excluded when any requested line validates the
	 * deactivation effect. Each code is wrapped in single quotes for the NOT IN clause, and a code
	 * appears once per matching line, so duplicates can occur.
	 */
	private List<String> getDesactivatedCodes(LMDocument doc, List<Long> id_lignes) {
		List<AMDocLine> amDocLines = doc.getAMLines(AMEffetType.EFFETS.DESACTIVATION_CODE_REMISE);
		List<String> allCodes = new ArrayList<>();

		for (AMDocLine amDocLine : amDocLines) {
			for(Long id_ligne : id_lignes){
				// Effects without a codes_remise key are skipped before the array is read.
				if(amDocLine.getValidatingLines().contains(id_ligne) && amDocLine.getJsonParams().has("codes_remise")){
					JSONArray codes_remise = GetterUtil.getJsonArray(amDocLine.getJsonParams(), "codes_remise");
					for (int i = 0; i < codes_remise.length(); i++) {
						try {
							allCodes.add("'" + codes_remise.getString(i) + "'");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return allCodes;
	}

	public boolean canAdminModifierCommentaireLigne() {
		return isAllowedTo(LMBPermission.Permission.perm_ajouter_commentaire_ligne);
	}

	public boolean canAdminModifierPrixLigne() {
		return isAllowedTo(LMBPermission.Permission.perm_modifier_prix_ligne);
	}

	public boolean canAdminModifierTvaLigne() {
		return isAllowedTo(LMBPermission.Permission.perm_modifer_tva_ligne);
	}

	public boolean canAdminSupprimerLigneServie() {
		return isAllowedTo(LMBPermission.Permission.perm_supprimer_ligne_servie);
	}

	public boolean canAdminEnregistrerRetourTicket() {
		return isAllowedTo(LMBPermission.Permission.perm_enregistrer_retour);
	}

	public boolean canAdminEnregistrerRetourLibre() {
		return isAllowedTo(LMBPermission.Permission.perm_enregistrer_retour_libre);
	}

	public boolean canAdminEnregistrerRetourDegrade() {
		return isAllowedTo(LMBPermission.Permission.perm_enregistrer_retour_degrade);
	}

	public boolean canAdminEnregistrerRetourHorsDelai() {
		return isAllowedTo(LMBPermission.Permission.perm_enregistrer_retour_hors_delai);
	}

	public boolean canAdminDeleteTicket() {
		return isAllowedTo(LMBPermission.Permission.perm_supprimer_ticket);
	}

	public boolean canAdminCatalogueGererArticle() {
		return isAllowedTo(LMBPermission.Permission.perm_admin_articles);
	}

	public boolean canForceVenteWhenNoStock() {
		return isAllowedTo(LMBPermission.Permission.perm_nostock_forcer_vente);
	}

	public boolean canAdminAnnulationReglement() {
		return isAllowedTo(LMBPermission.Permission.perm_annulation_reglement);
	}

	public boolean canAdminImpressionDuplicata() {
		return isAllowedTo(LMBPermission.Permission.perm_impression_duplicata);
	}

	public BigDecimal getMontantVenteMax() {
		return getMontantPermission(LMBPermission.Permission.perm_vente_montant_max);
	}

	public boolean canAdminDepasserMontantMaxReglement() {
		return (RoverCashLicense.getInstance().isRoverCashPro() || ApplicationTemplate.isGL()) && isAllowedTo(LMBPermission.Permission.perm_depasser_montant_max_reglement);
	}

	public boolean canAdminUseModeNonAutoriseRenduMonnaie() {
		return isAllowedTo(LMBPermission.Permission.use_mode_non_autorise_rendu_monnaie);
	}

	public boolean canAdminEnregistrerCommandeClient() {
		return isAllowedTo(LMBPermission.Permission.perm_entregistrer_commande_client);
	}

	public boolean canAdminEnregistrerDevisClient() {
		return isAllowedTo(LMBPermission.Permission.perm_entregistrer_devis_client);
	}

	public boolean canAdminDepasserMontantMaxRemboursement() {
		return (RoverCashLicense.getInstance().isRoverCashPro() || ApplicationTemplate.isGL()) && isAllowedTo(LMBPermission.Permission.perm_depasser_montant_max_remboursement);
	}

	public boolean canAdminUseModeNonAutoriseRemboursement() {
		return isAllowedTo(LMBPermission.Permission.use_mode_non_autorise_remboursement);
	}

	public boolean canModifierVendeurDocLine() { return isAllowedTo(LMBPermission.Permission.perm_edit_vendeur_ligne_vente); }

	public boolean canEditCurrentBdp() { return isAllowedTo(LMBPermission.Permission.perm_edit_current_bdp); }

	public boolean cenOpenDrawer() { return isAllowedTo(LMBPermission.Permission.perm_ouvrir_tiroir_caisse); }

	/**
	 * Checks only positive totals, and only when a limit above zero is set. A total equal to the
	 * limit passes: with a limit of 100, a total of 100 is accepted and 100.01 is refused.
	 */
	public boolean checkMontantVenteMax(LMDocument doc) {
		BigDecimal maxVente = getMontantVenteMax();
		if (maxVente.compareTo(BigDecimal.ZERO) > 0 && doc.getMontantTTC().signum() > 0) {
			if (doc.getMontantTTC().abs().compareTo(maxVente) > 0) {
				return false;
			}
		}
		return true;
	}

	public boolean checkMontantRetourMax(LMBVente vente){
		return checkMontantRetourMax(vente, null);
	}

	/**
	 * Adds the TTC amounts of the negative lines, from the sale's content plus any extra lines
	 * given, and compares the absolute sum with the limit. For example, lines of -30, -25 and +80
	 * against a limit of 50 give 55, which is refused. A limit of zero skips the check.
	 */
	public boolean checkMontantRetourMax(LMBVente vente, List<LMBDocLineVente> lignes){
		BigDecimal maxRetour = getMontantRetourMax();
		if (maxRetour.compareTo(BigDecimal.ZERO) > 0) {
			// The content is copied into a new list so the extra lines are appended without
			// changing the sale's own list.
			List<LMBDocLineStandard> allLignes = new ArrayList<>(vente.getContentList());
			if(lignes != null) {
				allLignes.addAll(lignes);
			}

			BigDecimal montantRetour = BigDecimal.ZERO;
			for (LMBDocLineStandard doc : allLignes) {
				if (doc.getMontantTtc().signum() < 0) {
					montantRetour = montantRetour.add(doc.getMontantTtc());
				}
			}

			if (montantRetour.abs().compareTo(maxRetour) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies only to negative totals, that is refunds, and only when a limit above zero is set.
	 */
	public boolean checkMontantRembourserMax(LMDocument doc) {
		BigDecimal maxRemboursement = getMontantRemboursementMax();
		if (maxRemboursement.compareTo(BigDecimal.ZERO) > 0 && doc.getMontantTTC().signum() < 0) {
			if (doc.getMontantTTC().abs().compareTo(maxRemboursement) > 0) {
				return false;
			}
		}
		return true;
	}

	public BigDecimal getMontantRetourMax() {
		return getMontantPermission(LMBPermission.Permission.perm_retour_montant_max);
	}

	public BigDecimal getMontantRemboursementMax() {
		return getMontantPermission(LMBPermission.Permission.perm_retour_difference_montant_max);
	}

	/**
	 * Reads the store directly without going through the cache. Non-BigDecimal permissions give
	 * zero, which the check methods treat as no limit. Long.MAX_VALUE is the default passed to
	 * GetterUtil.getBigDecimal for a value that cannot be read.
	 */
	public BigDecimal getMontantPermission(LMBPermission.Permission refPerm){
		if(BigDecimal.class.equals(refPerm.getType())) {
			HashMap<String, Object> param = LMBUserPermission.getPermissionValue(getKeyValue(), refPerm.name());
			return GetterUtil.getBigDecimal(GetterUtil.getString(param, "value"), new BigDecimal(Long.MAX_VALUE));
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Inserts one user permission per known permission, using that permission's default value. Ids
	 * are numbered from 1 in list order, and the third constructor argument is fixed at 1. Insert
	 * failures are ignored, and references unknown to the Permission enum are logged and skipped.
	 */
	public void giveAllPermission() {
		int i = 1;
		for (LMBPermission p : LMBPermission.getAllPermission()){
			try {
				// The counter moves forward before valueOf can throw, so a skipped permission
				// still uses up its id.
				Long id_user_permission = GetterUtil.getLong(i++);
				long id_permission = p.getKeyValue();
				String value = LMBPermission.Permission.valueOf(p.getDataAsString("ref_permission")).getDefaultValue();

				LMBUserPermission uPerm = new LMBUserPermission(id_user_permission, Long.valueOf(id_permission), Long.valueOf(1), value);

				try {
					QueryExecutor.insert(uPerm, 5);
				}catch (Exception e){
				}

			}catch (IllegalArgumentException e){
				Log_Dev.vendeur.w(getClass(), "giveAllPermission", "Tentative d'ajout d'une permission inexistante : " + GetterUtil.getString(p, "ref_permission"));
			}

		}
	}

	//------------------ GETTERS & SETTERS ----------------------//

	public String getLogin() {
		return getDataAsString(LOGIN);
	}

	public String getPseudo() {
		return getDataAsString(PSEUDO);
	}


	public String getRefErp(){
		return getDataAsString(REF_ERP);
	}
	public String getRefInterne(){
		return getDataAsString(REF_INTERNE);
	}
	public String getRefContactExterne(){
		return getDataAsString(REF_CONTACT_EXTERNE);
	}

	public void setPassword(String password) {
		setData(PASSWORD, password);
	}

	/**
	 * Returns true at once in debug mode or when the isMyTablette check passes. Otherwise the
	 * given password is digested or verified according to the stored encryption method and
	 * compared with the stored value.
	 */
	public boolean passwordOk(String password) {
		if (DebugHolder.isDebug() || DebugHolder.DJ.isMyTablette()) {
			return true;
		}

		switch (getEncryptionMethode()){
			case md5:
				return LMBDigest.MD5(password).equals(getDataAsString(PASSWORD));
			case bcrypt:
				return LMBDigest.bCriptVerify(password, getDataAsString(PASSWORD));
			// Both constants are handled above; this branch exists because Java requires every
			// path to return.
			default:
				return LMBDigest.MD5(password).equals(getDataAsString(PASSWORD));
		}
	}

	/**
	 * A missing or unknown method name makes valueOf throw; the error is logged and md5 is used.
	 */
	public EncryptionMethode getEncryptionMethode() {
		try{
			String name = getDataAsString(ENCRYPTION_METHODE);
			return EncryptionMethode.valueOf(name);
		}catch (Exception e){
			Log_Dev.vendeur.w(getClass(), "getEncryptionMethode", e.getMessage());
		}
		return EncryptionMethode.md5;
	}

	/**
	 * If the stored date cannot be parsed, the current time is returned, so the password reads as
	 * expiring now.
	 */
	public Date getDateExpirationPassword(){
		try {
			DateFormat format = LMBDateFormatters.getFormatterForRequest();
			return format.parse(getDataAsString(PASSWORD_DATE_EXPIRATION));
		} catch (ParseException e) {
			return Calendar.getInstance().getTime();
		}
	}

	public enum EncryptionMethode {
		md5,
		bcrypt
	}

	/**
	 * Uses the same request formatter as the getter, so a stored date parses back.
	 */
	public void setDateExpirationPassword(Date date){
		DateFormat format = LMBDateFormatters.getFormatterForRequest();
		setData(PASSWORD_DATE_EXPIRATION, format.format(date));
	}




	@Override
	public String toString() {
		return getDataAsString(PSEUDO);
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	public String getNomComplet() {
		return getDataAsString(NOM_COMPLET);
	}


	/**
	 * Loaded lazily from the NFC login store into LOGIN_RAPIDE. If that lookup returns null, it
	 * runs again on the next call.
	 */
	public String getLoginNFC() {
		if(getData(LOGIN_RAPIDE) == null){
			setData(LOGIN_RAPIDE, LMBVendeurLogin.getLogin(getKeyValue(), LMBVendeurLogin.RefType.nfc));
		}
		return getDataAsString(LOGIN_RAPIDE);
	}

	/**
	 * The login store is written first, then the local field, so later reads through getLoginNFC
	 * skip the lookup.
	 */
	public void setLoginNFC(String loginnfc) {
		LMBVendeurLogin.setLogin(getKeyValue(), LMBVendeurLogin.RefType.nfc, loginnfc);
		setData(LOGIN_RAPIDE, loginnfc);
	}

	/**
	 * A blank login counts as having no NFC login.
	 */
	public boolean hasLoginNFC(){
		return StringUtils.isNotBlank(getLoginNFC());
	}

	public void setNomComplet(String nom_complet) {
		setData(NOM_COMPLET, nom_complet);
	}

	public int getIdCivilite() {
		return getDataAsInt(ID_CIVILITE);
	}

	public void setIdCivilite(int id_civilite) {
		setData(ID_CIVILITE, id_civilite);
	}

	public String getNom() {
		return getDataAsString(NOM);
	}

	public void setNom(String nom) {
		setData(NOM, nom);
	}

	public String getPrenom() {
		return getDataAsString(PRENOM);
	}

	public void setPrenom(String prenom) {
		setData(PRENOM, prenom);
	}

	/**
	 * Builds the params map from the key, identity and reference fields, the password value,
	 * configurations (an empty JSONObjectParcelable when absent) and all logins. LOGIN_RAPIDE
	 * comes from LMBVendeurLogin.getLoginNFC(this) rather than from the cached field.
	 */
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(getKeyName(), getKeyValue());

		params.put(LOGIN, getDataAsString(LOGIN));
		params.put(PSEUDO, getDataAsString(PSEUDO));
		params.put(CONFIGURATIONS, getData(CONFIGURATIONS, new JSONObjectParcelable()));
		params.put(REF_CONTACT_EXTERNE, getRefContactExterne());
		params.put(CHAMPS_EXTERNES, getDataAsString(CHAMPS_EXTERNES));
		params.put(PASSWORD, getDataAsString(PASSWORD));
		params.put(REF_ERP, getDataAsString(REF_ERP));
		params.put(REF_INTERNE, getDataAsString(REF_INTERNE));
		params.put(LOGIN_RAPIDE, LMBVendeurLogin.getLoginNFC(this));
		params.put(LOGINS, LMBVendeurLogin.getLogins(getKeyValue()));

		return params;
	}

	/**
	 * Only the parent's state is restored, so the permission cache starts empty after
	 * unparcelling.
	 */
	private LMBVendeur(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Creator<LMBVendeur> CREATOR = new Creator<LMBVendeur>() {
		@Override
		public LMBVendeur createFromParcel(Parcel in) {
			return new LMBVendeur(in);
		}

		@Override
		public LMBVendeur[] newArray(int size) {
			return new LMBVendeur[size];
		}
	};

	@Override
	public void onSaved(long savedId) {
		super.onSaved(savedId);
		MappingManager mm = MappingManager.getInstance();
		long VENDEUR_POPUP_SEARCH_MIN_NUMBER = 10;
		long vendeurLength = QueryExecutor.getCountOf(getSQLTable(), "");
		if(vendeurLength > VENDEUR_POPUP_SEARCH_MIN_NUMBER){
			mm.setVariableValue(RoverCashVariableInstance.VENDEUR_POPUP_SEARCH_ACTIVATED, true);
		}
	}

	@Override
	public void onDeleted() {
		super.onDeleted();
		MappingManager mm = MappingManager.getInstance();
		long VENDEUR_POPUP_SEARCH_MIN_NUMBER = 10;
		long vendeurLength = QueryExecutor.getCountOf(getSQLTable(), "");
		if(vendeurLength < VENDEUR_POPUP_SEARCH_MIN_NUMBER+1){
			mm.setVariableValue(RoverCashVariableInstance.VENDEUR_POPUP_SEARCH_ACTIVATED, false);
		}
	}

	@Override
	public ClientServerExchange.Event getCSE(LMBEvent.Type pType) {
		return new CSE_Event.Vendeur(this);
	}

	@Override
	public final String[] getDBModel() {
		ArrayList<String> dbModel = new ArrayList<>(
				Arrays.asList(PHOTO, PSEUDO,
						LOGIN, REF_CONTACT_EXTERNE, CHAMPS_EXTERNES,
						NOM_COMPLET, ID_CIVILITE, NOM, PRENOM,
						PASSWORD, ENCRYPTION_METHODE,
						RAPID_PASS,
						ACTIF, REF_ERP, PASSWORD_DATE_EXPIRATION, REF_INTERNE,
						DATE_ACTIF_DEBUT, DATE_ACTIF_FIN)
		);
		return dbModel.toArray(new String[dbModel.size()]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getEvtModelName() {
		return "user";
	}

	@Override
	public int getIdRefType() {
		return 26;
	}
}
