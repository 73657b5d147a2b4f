/*
 * Abstract customer record for the point of sale, built on the LMBMetaObject data map and
 * persisted to the "clients" table through the column list in getDBModel. Some values live in Java
 * fields, some only in the data map, and some setters write to both, so each getter reads from one
 * store or the other. Display helpers decide between a private person and an organisation from
 * type_contact, or from a forme juridique of -1 when type_contact is blank, and mask mail and
 * phone when the current vendeur may not see client details. Credit-note (avoir) and wallet
 * balances are fetched through cached holders, and a client is attached to a sale through
 * selectForVente. Parcel serialization writes and reads the client fields in one fixed order.
 */
package fr.zalritia.core.model.clients;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBMetaObject;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply fidelity data, legal form, country, sales and order history, saving, reloading
 * and identity comparison.
 */
public abstract class Client extends LMBMetaObject implements HasCarac<ClientCarac>
{
	/**
	 * Callback taken by save and reloadOriginal. It has two success variants, one of which also
	 * carries an lm uuid, and a failure variant with a reason and a message.
	 */
	public interface  saveListener{
		void onDone(Client client, String lmUuid);
		void onDone(Client client);
		void onFailed(String reason, String message);
	}

	public interface DocumentResult {
		void run(LMDocument document);
	}

	/**
	 * Receives the documents produced by getHistoriqueVentes and getHistoriqueCommandes.
	 */
	public interface DocumentListResult {
		void run(List<? extends LMDocument> documents);
	}


	/**
	 * Sent to the server as the from_webservice entry added by getParams.
	 */
	protected boolean isExterne = false;
	/**
	 * Characteristic values of this client. setCaracValue keeps at most one entry per carac id,
	 * updating an existing entry before it would append a new one.
	 */
	public List<ClientCarac> lstCaracs = new ArrayList<>();

	/**
	 * A null value means not yet computed. canDisplayInfos fills it on first call and reuses it
	 * afterwards, so a later change of current vendeur is not picked up by this instance.
	 */
	Boolean canDisplayInfos = null;
	/**
	 * Starts as true and is changed only through setFromEnseigne.
	 */
	boolean isFromEnseigne = true;

	/**
	 * These defaults are empty strings, but the Parcel constructor may replace them with null if
	 * null was written.
	 */
	protected String ref_interne	= "";
	protected String adresse		= "";
	protected String prenom			= "";
	protected String nom			= "";
	protected String nom_complet	= "";
	protected String nom_complet_ascii = "";

	/**
	 * Birth data is held only in memory: it appears neither in getDBModel nor in the parcel.
	 */
	protected Date birthday;
	protected String birthCity;
	protected String birthCountry;

	/**
	 * Table name and primary-key column returned by getSQLTable and getKeyName.
	 */
	public static final String SQL_TABLE				= "clients";
	public static final String PRIMARY					= "id_client";
	public static final String TYPE_FACTURATION			= "type_facturation";
	public static final String ID_TARIF                  = "id_tarif";
	public static final String REF_ERP                  = "ref_erp";
	public static final String REF_INTERNE              = "ref_interne";
	public static final String CHAMPS_EXTERNES          = "champs_externes";
	public static final String NOTE                     = "note";
	public static final String DATE_MODIFICATION        = "date_modification";
	public static final String DATE_CREATION            = "date_creation";
	public static final String ENCOURS_EXIGIBLE         = "encours_exigible";
	public static final String ENCOURS_CONSOMME         = "encours_consomme";
	public static final String ENCOURS_AUTORISE         = "encours_autorise";
	public static final String ID_PAYS                  = "id_pays";
	public static final String ID_ETAT                  = "id_etat";
	public static final String VILLE                    = "ville";
	public static final String CP                       = "cp";
	public static final String ADRESSE                  = "adresse";
	public static final String MAIL                     = "mail";
	public static final String TEL2                     = "tel2";
	public static final String TEL1                     = "tel1";
	public static final String ID_CLIENT_CATEGORIE      = "id_client_categorie";
	public static final String SIRET                    = "siret";
	public static final String NOM_ORGANISATION         = "nom_organisation";
	public static final String ID_FORME_JURIDIQUE       = "id_forme_juridique";
	public static final String ORGANISATION_COMPLET     = "organisation_complet";
	public static final String PRENOM                   = "prenom";
	public static final String NOM                      = "nom";
	public static final String ID_CIVILITE              = "id_civilite";
	public static final String NOM_COMPLET              = "nom_complet";
	public static final String NOM_COMPLET_ASCII        = "nom_complet_ascii";
	public static final String ORGANISATION_COMPLET_ASCII = "organisation_complet_ascii";
	public static final String ACTIF                    = "actif";
	public static final String TYPE_CLIENT              = "type_client";
	public static final String TYPE_CONTACT             = "type_contact";
	public static final String NUM_FIDELITE             = "num_fidelite";
	public static final String NUMERO_CARTE_FIDELITE        = "numero_carte_fidelite";
	public static final String OPTIN_ENTREPRISE         = "optin_entreprise";
	public static final String OPTIN_PARTENAIRES        = "optin_partenaires";
	public static final String OPTOUT                   = "optout";
	public static final String ID_VENDEUR_CREATION       = "id_vendeur_creation";
	public static final String ID_MAGASIN_CREATION       = "id_magasin_creation";


	/**
	 * Data-map keys for the dummy and error markers. They are not listed in getDBModel.
	 */
	public static final String CODE_DUMMY		= "code_dummy";
	public static final String CODE_ERROR_SOCLE = "code_error_socle";
	public static final String IS_DUMMY			= "is_dummy";
	public static final String ORIGINE_DUMMY	= "origine_dummy";

	public static final String CARAC						= "caracs";
	public static final String CARTE_COF					= "carte_cof";

	/**
	 * Resolved once when the class loads. It is the fallback label for a missing client or a
	 * missing name.
	 */
	public static final String CLIENT_COMPTOIR_NAME = CommonsCore.getResourceString(R.string.client_comptoir);

	/**
	 * Most setters below write only these fields. setVille, setCp, setType_contact,
	 * setNum_fidelite and the creation vendeur and magasin setters also copy the value into the
	 * data map.
	 */
	protected long id_tarif;
	protected String ref_erp;
	protected String champs_externes;
	protected String note;
	protected Date date_modification;
	protected Date date_creation;
	protected String encours_exigible;
	protected String encours_consomme;
	protected String encours_autorise;
	protected long id_pays;
	protected long id_etat;
	protected String ville;
	protected String cp;
	protected String mail;
	protected String tel2;
	protected String tel1;
	protected long id_client_categorie;
	protected String siret;
	protected String nom_organisation;
	protected long id_forme_juridique;
	protected String organisation_complet;
	protected String organisation_complet_ascii;
	protected long id_civilite;
	protected boolean actif;
	protected String type_client;
	/**
	 * être particulier ou professionnel
	 */
	protected String type_contact;
	protected String num_fidelite;
	private long id_vendeur_creation;
	private long id_magasin_creation;

	/**
	 * Built lazily by getAvoirsDisponibles, so there is at most one request object per Client
	 * instance.
	 */
	private RequestGetAvoirsDisponibles avoirsDisponibles;

	/**
	 * New clients start with an empty characteristics list and are active.
	 */
	public Client() {
		super();
		this.lstCaracs = new ArrayList<>();
		this.setActif(true);
	}

	/**
	 * Field values come from the map through the parent constructor. lstCaracs keeps the empty
	 * list from its field initializer.
	 */
	public Client(HashMap<String, Object> map){
		super(map);
	}

	/**
	 * Stores the given list itself, without copying it, so later setCaracValue calls also change
	 * the caller's list.
	 */
	public void setListCaracs(List<ClientCarac> caracs) {
		this.lstCaracs = caracs;
	}

	/**
	 * Linear scan matching on the characteristic's key value. Returns null when this client has no
	 * value for that characteristic.
	 */
	public ClientCarac getValueFor(LMBCaracteristique carac) {

		for (ClientCarac clientCarac : this.lstCaracs) {
			if (clientCarac.getCarac().getKeyValue() == carac.getKeyValue())
				return clientCarac;
		}
		return null;
	}

	/**
	 * Reads the client fields in exactly the order writeToParcel writes them after its super call.
	 * Any field added to one method must be added at the same position in the other.
	 */
	protected Client(Parcel in) {
		super();
		id_tarif = in.readLong();
		ref_erp = in.readString();
		this.ref_interne = in.readString();
		this.champs_externes = in.readString();
		this.note = in.readString();
		long date_modificationLong = in.readLong();
		// A value of -1 is the marker writeToParcel uses for a null date.
		this.date_modification = date_modificationLong == -1 ? null : new Date(date_modificationLong);
		long date_creationLong = in.readLong();
		this.date_creation = date_creationLong != -1 ? new Date(date_creationLong) : null;
		this.encours_exigible = in.readString();
		this.encours_consomme = in.readString();
		this.encours_autorise = in.readString();
		this.id_pays = in.readLong();
		this.id_etat = in.readLong();
		this.ville = in.readString();
		this.cp = in.readString();
		this.adresse = in.readString();
		this.mail = in.readString();
		this.tel2 = in.readString();
		this.tel1 = in.readString();
		this.id_client_categorie = in.readLong();
		this.siret = in.readString();
		this.nom_organisation = in.readString();
		this.id_forme_juridique = in.readLong();
		this.organisation_complet = in.readString();
		this.prenom = in.readString();
		this.nom = in.readString();
		this.id_civilite = in.readLong();
		this.nom_complet = in.readString();
		this.actif = in.readByte() != 0;
		this.type_client = in.readString();
		this.type_contact = in.readString();
		this.num_fidelite = in.readString();
		// The three opt-in values are restored into the data map as ints, not into fields, to
		// match the getDataAsInt calls in writeToParcel.
		this.setData(OPTIN_ENTREPRISE, in.readInt());
		this.setData(OPTIN_PARTENAIRES, in.readInt());
		this.setData(OPTOUT, in.readInt());
		this.id_vendeur_creation = in.readLong();
		this.id_magasin_creation = in.readLong();
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	/**
	 * Columns persisted for a client. The "uuid_lm" column is a literal rather than a constant.
	 * Carte COF, the dummy markers and the birth data are not in this list.
	 */
	@Override
	public String[] getDBModel() {
		return new String[]{
				NOM_COMPLET,
				NOM_COMPLET_ASCII,
				ID_CIVILITE,
				NOM,
				PRENOM,
				ORGANISATION_COMPLET,
				ORGANISATION_COMPLET_ASCII,
				ID_FORME_JURIDIQUE,
				NOM_ORGANISATION,
				SIRET,
				ID_CLIENT_CATEGORIE,
				TEL1,
				TEL2,
				MAIL,
				ADRESSE,
				CP,
				VILLE,
				ID_ETAT,
				ID_PAYS,
				NUMERO_CARTE_FIDELITE,
				ENCOURS_AUTORISE,
				ENCOURS_CONSOMME,
				ENCOURS_EXIGIBLE,
				DATE_CREATION,
				DATE_MODIFICATION,
				NOTE,
				ACTIF,
				CHAMPS_EXTERNES,
				REF_INTERNE,
				TYPE_CLIENT,
				REF_ERP,
				ID_TARIF,
				TYPE_CONTACT,
				NUM_FIDELITE,
				"uuid_lm",
				OPTIN_ENTREPRISE,
				OPTIN_PARTENAIRES,
				OPTOUT,
				TYPE_FACTURATION,
				ID_VENDEUR_CREATION,
				ID_MAGASIN_CREATION,
		};
	}

	/**
	 * A blank forme juridique is replaced by -1 before the parent builds the values. The stored
	 * row then reads as a private person through the isParticular fallback.
	 */
	@Override
	public ContentValues getContentValues() {
		if(StringUtils.isBlank(getDataAsString(ID_FORME_JURIDIQUE)))
			setData(ID_FORME_JURIDIQUE, -1);
		return super.getContentValues();
	}
	
	@Override
	public String getCaracTableName() {
		return CaracteristiquesClients.CARACTERISTIQUES_TABLE;
	}

	/**
	 * Matches on getIdCarac. For example, an existing entry for id 5 receives the new value in
	 * place; with no entry for that id, the given object is appended to the list.
	 */
	@Override
	public void setCaracValue(ClientCarac clientCarac) {
		for(ClientCarac cl : lstCaracs){
			if(cl.getIdCarac() == clientCarac.getIdCarac()){
				cl.setValue(clientCarac.getValue());
				return;
			}
		}

		lstCaracs.add(clientCarac);

	}

	@Override
	public void setCaracValue(LMBCaracteristique carac, String value) {
		ClientCarac clientCarac = new ClientCarac(carac, value);
		setCaracValue(clientCarac);
	}

	/**
	 * A new map filled from getAllDatas, with from_webservice added. Adding or removing keys in it
	 * leaves the client's data untouched.
	 */
	@Override
	public Map<String, Object> getParams(){
		HashMap<String, Object> params = new HashMap<>(getAllDatas());
		params.put("from_webservice", isExterne);
		return params;
	}

	public List<BonAchat> getBonsAchats() {
		return new ArrayList<>();
	}

	@Override
	public List<ClientCarac> getListOfCaracs() {
		return lstCaracs;
	}

	/**
	 * Asks the current vendeur only on the first call and caches the answer in canDisplayInfos.
	 */
	public boolean canDisplayInfos() {
		if(canDisplayInfos == null)
			canDisplayInfos = VendeurHolder.getCurrentVendeur().canDisplayClientDetails(this);
		return canDisplayInfos;
	}

	public abstract boolean hasActiveFidelityAccount();

	public abstract BigDecimal getNbFidelityPoints();

	public abstract LMBFormeJuridique getFormeJuridique();

	/**
	 * A null client is shown under the counter-client name.
	 */
	public static String getDisplayableName(Client c) {
		if(c == null)
			return CLIENT_COMPTOIR_NAME;
		return c.getDisplayableName();
	}

	/**
	 * Accepts either a Client or a raw HashMap row. For a map, the private-person test is an OR:
	 * type_contact matching "particulier", or id_forme_juridique equal to -1. For an organisation
	 * with a blank organisation_complet it falls back to nom_complet, and then to the counter
	 * name. Any other object yields the counter name.
	 */
	public static String getDisplayableName(Object obj) {
		if(obj instanceof Client)
			return getDisplayableName((Client) obj);
		if(obj != null && obj instanceof HashMap){
			HashMap<String, Object> map = (HashMap<String, Object>) obj;
			if(GetterUtil.getString(map, TYPE_CONTACT).matches(TypeContactValues.PARTICULAR) || GetterUtil.getInt(map, ID_FORME_JURIDIQUE) == -1){
				return GetterUtil.getString(map, NOM_COMPLET, CLIENT_COMPTOIR_NAME);
			} else {
				String organisation_complet = GetterUtil.getString(map, ORGANISATION_COMPLET);
				if(StringUtils.isBlank(organisation_complet))
					return GetterUtil.getString(map, NOM_COMPLET, CLIENT_COMPTOIR_NAME);
				return organisation_complet;
			}
		}
		return CLIENT_COMPTOIR_NAME;
	}

	public String getDisplayableName() {
		return getDisplayableName(false);
	}

	/**
	 * A private person shows the prenom when the flag is set, otherwise nom_complet. An
	 * organisation shows organisation_complet.
	 */
	public String getDisplayableName(boolean firstNameInsteadCompletName) {
		if(isParticular()){
			if(firstNameInsteadCompletName)
				return getPrenom();
			return getNom_complet();
		}
		return getOrganisation_complet();
	}

	/**
	 * For a person with nom "Dupont" and prenom "Jean" this gives "DUPONT Jean", preceded by the
	 * civilité abbreviation and a space when avecCivilite is set and a civilité exists. A person
	 * with both names blank gets nom_complet as is. An organisation gets the optional legal-form
	 * abbreviation followed by the upper-cased nom_organisation.
	 */
	public String getNameToDisplayRC(Context context, boolean avecCivilite) {
		StringBuilder name = new StringBuilder();
		if (isParticular()) {
			String nom = getNom();
			String prenom = getPrenom();
			if (StringUtils.isBlank(nom) && StringUtils.isBlank(prenom)) {
				name.append(getNom_complet());
			} else {
				//Civilité
				if (avecCivilite && getCivilite() != null) {
					name.append(getCivilite().getAbrev(context));
					name.append(" ");
				}

				//Nom & prenom
				name.append(nom.toUpperCase());
				name.append(" ");
				name.append(prenom);
			}

		} else {
			//Forme juridique
			if (avecCivilite && getFormeJuridique() != null) {
				name.append(getFormeJuridique().getAbrev());
				name.append(" ");
			}

			//Nom de l'organisation
			name.append(getDataAsString(NOM_ORGANISATION).toUpperCase());
		}

		return name.toString();
	}

	/**
	 * Sets the field and the data entry, then hands the client to saveAndSend.
	 */
	public void updateNumFideliteCompte(String numFidelity) {
		setNum_fidelite(numFidelity);
		saveAndSend();
	}

	public abstract void getHistoriqueVentes(Date dateMin, Date dateMax, DocumentListResult listener);

	public abstract void getHistoriqueCommandes(Date dateMin, Date dateMax, DocumentListResult listener);

	public abstract String getLibCateg();

	public void setCarteCOF(String noCarteCof) {
		setData(CARTE_COF, noCarteCof);
	}

	public String getCarteCOF() {
		return getDataAsString(CARTE_COF);
	}

	public abstract LMBPays getPays();

	/**
	 * type_contact is read from the data map and tested with String.matches, so it must equal
	 * "particulier" as a whole. When type_contact is blank, the client counts as a person only if
	 * id_forme_juridique is -1.
	 */
	public boolean isParticular(){
		if(StringUtils.isNotBlank(getDataAsString(TYPE_CONTACT))){
			return getDataAsString(TYPE_CONTACT).matches(TypeContactValues.PARTICULAR);
		}
		else {
			return getDataAsInt(ID_FORME_JURIDIQUE) == -1;
		}
	}

	public String getTypeFacturation(){
		return getDataAsString(TYPE_FACTURATION);
	}

	/**
	 * Maps each known billing-frequency code to its localized label. Any other code is returned
	 * unchanged.
	 */
	public String getTypeFacturationLibelle(Context ctx) {
		String result = getTypeFacturation();
		switch (result) {
			case "quotidienne":
				result = CommonsCore.getResourceString(ctx, R.string.quotidienne);
				break;
			case "hebdomadaire":
				result = CommonsCore.getResourceString(ctx, R.string.hebdomadaire);
				break;
			case "hebdomadaire_fdm":
				result = CommonsCore.getResourceString(ctx, R.string.hebdomadaire_fdm);
				break;
			case "bimensuelle":
				result = CommonsCore.getResourceString(ctx, R.string.bimensuelle);
				break;
			case "mensuelle":
				result = CommonsCore.getResourceString(ctx, R.string.mensuelle);
				break;
			case "trimestrielle":
				result = CommonsCore.getResourceString(ctx, R.string.trimestrielle);
				break;
			case "semestrielle":
				result = CommonsCore.getResourceString(ctx, R.string.semestrielle);
				break;
			case "annuelle":
				result = CommonsCore.getResourceString(ctx, R.string.annuelle);
				break;
			case "facturation_immediate":
				result = CommonsCore.getResourceString(ctx, R.string.immediate);
				break;
			case "ne_pas_facturer":
				result = CommonsCore.getResourceString(ctx, R.string.ne_pas_facturer);
				break;
			case "a_definir_ulterieurement":
				result = CommonsCore.getResourceString(ctx, R.string.a_definir_ulterieurement);
				break;
			default:
				break;

		}
		return result;
	}

	public static class Type{
		public static final String PROSPECT = "propect";
		public static final String CLIENT = "client";
		public static final String ANCIEN_CLIENT = "ancien_client";
		public static final String PISTE = "piste";
	}

	public static class TypeContactValues
	{
		public static final String PARTICULAR = "particulier";
		public static final String PRO = "professionnel";
	}

	public abstract boolean isSameAs(Client client);

	/**
	 * Default answers for subclasses that do not override them.
	 */
	public boolean isClientRH() {
		return false;
	}

	public boolean isConfidentiel() {
		return false;
	}

	public void setIdVendeurCreation(long id_vendeur_creation) {
		this.id_vendeur_creation = id_vendeur_creation;
		setData(ID_VENDEUR_CREATION, id_vendeur_creation);
	}

	public void setIdMagasinCreation(long id_magasin_creation) {
		this.id_magasin_creation = id_magasin_creation;
		setData(ID_MAGASIN_CREATION, id_magasin_creation);
	}

	/**
	 * Empty hook here; subclasses may override it.
	 */
	public void setLyfPay(String uuidLyfpay, String status) {
	}

	public boolean isLyfPay() {
		return false;
	}



	/**
	 * Tariff ids 0 and 1 give false; 2 and above give true.
	 */
	public Boolean hasSpecialTarif() {
		return getId_tarif() > 1;
	}


	/**
	 * Created once with the client's lm uuid as body parameter, then reused on later calls.
	 */
	public RequestGetAvoirsDisponibles getAvoirsDisponibles() {
		if(avoirsDisponibles == null) {
			avoirsDisponibles = new RequestGetAvoirsDisponibles();
			avoirsDisponibles.addBodyParam("uuid_lm", getLmUuid());
		}
		return avoirsDisponibles;
	}

	/**
	 * Cached GET on the client credit-notes API. When it runs with a document, it also records an
	 * ActionLMB on that document so the call can be marked degraded if the network is offline.
	 */
	public class RequestGetAvoirsDisponibles extends LMBHttpRequestNew.CachedRequest {

		private LMDocument document;
		private LMDocument.ActionLMB actionLMB;
		public RequestGetAvoirsDisponibles() {
			super(HttpMethods.GET, ApiUtil.APIs.AVOIRS_CLIENT);
		}
		/**
		 * The document must be stored before super.execute so that buildRequest can attach the
		 * action to it.
		 */
		public void execute(LMDocument document){
			this.document = document;
			super.execute();
		}

		@Override
		protected LMBHttpRequestNew buildRequest(){
			if(document != null){
				actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.AVOIR_CLIENT_GET);
				actionLMB.addParam("url",ApiUtil.APIs.AVOIRS_CLIENT.getPrefix()+ApiUtil.APIs.AVOIRS_CLIENT.toString());
				actionLMB.addParam("uuid_client", Client.this.getLmUuid());
				document.addActionLMB(actionLMB);
			}
			return super.buildRequest();
		}

		@Override
		protected void onHttpFailed(int httpErrorCode, String errorMsg) {
			// Only an offline failure marks the recorded action as degraded on the document. Other
			// HTTP errors leave it as is.
			if(httpErrorCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode() && document != null && actionLMB != null){
				document.setActionDegrade(actionLMB);
			}
			// Cleared on failure and on success so that a later call cannot mark an action from an
			// earlier request.
			actionLMB = null;
			super.onHttpFailed(httpErrorCode, errorMsg);
		}

		@Override
		protected void onHttpSuccess(HttpResponseNew httpResponse) {
			actionLMB = null;
			super.onHttpSuccess(httpResponse);
		}

	}

	/**
	 * Street on the first line; postcode, city and country label on the second, joined by the
	 * platform line separator. A null country leaves a trailing space.
	 */
	public String getFullAdresseOnTwoLines(Context context){
		LMBPays pays = this.getPays();
		return this.getAdresse() + System.getProperty("line.separator") + this.getCp() + " " + this.getVille() + " " + (pays == null ? "" : pays.getLib(context));
	}

	/**
	 * Same parts as the two-line form, joined by single spaces.
	 */
	public String getFullAdresseOnOneLines(Context context){
		LMBPays pays = this.getPays();
		return this.getAdresse() + " " + this.getCp() + " " + this.getVille() + " " + (pays == null ? "" : pays.getLib(context));
	}

	/**
	 * Récupération des initiales pour un particulier
	 */
	public String getParticularClientInitialsToDisplay() {

		// Two letters at most, accent-stripped and upper-cased. For example, "Élise Martin" in
		// nom_complet gives "EM".
		String firstname = "";
		String lastname = "";

		// With both names present, the first letter of NOM comes first, followed by the first
		// letter of PRENOM.
		if (StringUtils.isNotBlank(getDataAsString(NOM)) && StringUtils.isNotBlank(getDataAsString(PRENOM))) {

			firstname = Character.toString(clientNameFormatter(this.getDataAsString(NOM)).charAt(0));
			lastname = Character.toString(clientNameFormatter(this.getDataAsString(PRENOM)).charAt(0));

		} else if (StringUtils.isNotBlank(getDataAsString(NOM_COMPLET))) {

			// Otherwise the first letter of nom_complet is used, plus the first letter of its
			// second space-separated word when there is one.
			firstname = Character.toString(clientNameFormatter(this.getDataAsString(NOM_COMPLET)).charAt(0));
			String[] split = getDataAsString(NOM_COMPLET).trim().split(" ");

			if (split.length > 1 && StringUtils.isNotBlank(split[1])) {
				lastname = Character.toString(clientNameFormatter(split[1]).charAt(0));
			}
		}
		return firstname + lastname;
	}

	/**
	 * Removes a single leading space, strips accents and upper-cases, so that charAt(0) yields a
	 * plain capital letter.
	 */
	private String clientNameFormatter(String name) {
		return StringUtils.upperCase(
				StringUtils.stripAccents(
						StringUtils.removeStart(name, " ")
				)
		);
	}


	public boolean isActif() {
		return getActif();
	}

	public abstract void createClientAchats(LMDocument vente);

	/**
	 * Flags set by setDummy live only in the data map.
	 */
	public boolean isDummy() {
		return getDataAsBoolean(IS_DUMMY);
	}

	/**
	 * Marks the client as a placeholder with a code. The origine is stored by its enum name only
	 * when it is given.
	 */
	public void setDummy(int code, LMBHttpRequestNew.Origine origine){
		setData(IS_DUMMY, true);
		setData(CODE_DUMMY, code);
		if(origine != null)
			setData(ORIGINE_DUMMY, origine.name());
	}

	public int getDummyCode(){
		return getDataAsInt(CODE_DUMMY);
	}

	public int getErrorSocleCode(){
		return getDataAsInt(CODE_ERROR_SOCLE);
	}

	public String getCategorielClient() {
		return "";
	}

	public abstract void onSelectedForDoc(LMDocument doc, boolean count);

	public void onClientRemove(LMDocument doc) {};

	public abstract Client reInstanciate();

	public abstract void reloadOriginal(saveListener listener);

	public abstract void save(Context context, boolean send, saveListener listener);

	public String getLibPts(Context ctx) {
		return ctx.getString(R.string.points);
	}

	/**
	 * Returns the cached balance only when it came from the server and has not expired. In every
	 * other case it asks LMBClientAvoir for the balance and stores the answer as a server value
	 * before passing it on.
	 */
	public void getSoldeAvoirs(LMDocument document, LMBClientAvoir.SoldeResult result){
		if(soldeAvoirs == null)
			soldeAvoirs = new SoldeAvoirs(this);

		if(soldeAvoirs.fromLMB && !soldeAvoirs.isExpired()){
			result.onResult(soldeAvoirs.get());
		} else {
			LMBClientAvoir.getSoldeAvoirsFromClient(document, this, new LMBClientAvoir.SoldeResult() {
				@Override
				public void onResult(BigDecimal amount) {
					soldeAvoirs.setFromLMB(amount);
					result.onResult(amount);
				}
			});
		}
	}

	/**
	 * Holds the credit-note balance. inject computes a local value from the database; setFromLMB
	 * stores a server value and restarts the expiry.
	 */
	private static class SoldeAvoirs extends Utils.CachedValue<BigDecimal>{
		private boolean fromLMB = false;
		private Client client;
		private SoldeAvoirs(Client client){
			super(10000);
			this.client = client;
		}

		@Override
		public BigDecimal inject() {
			// A locally computed value clears fromLMB, so getSoldeAvoirs will not use it as a
			// cached server answer.
			fromLMB = false;
			// Sums the amounts of this client's rows in clients_avoirs that meet the availability
			// condition supplied by LMBClientAvoir.
			return QueryExecutor.rawSelectBigDecimal("SELECT SUM(montant) FROM clients_avoirs WHERE id_client = "+client.getKeyValue() +" AND "+LMBClientAvoir.getConditionDisponible());
		}

		/**
		 * Sets expiration to now plus durationMillis, so the server value stays valid for that
		 * long.
		 */
		public void setFromLMB(BigDecimal amount){
			this.value = amount;
			fromLMB = true;
			expiration = System.currentTimeMillis() + durationMillis;
		}
	}

	private SoldeAvoirs soldeAvoirs;
	private SoldePorteMonnaie soldePorteMonnaie;

	/**
	 * Wallet balance loaded asynchronously through ReglementCompteClient for one client uuid.
	 */
	private static class SoldePorteMonnaie extends Utils.CachedValueExterne<BigDecimal>{
		private String uuidClient;

		private SoldePorteMonnaie(String uuidClient){
			super(20000);
			this.uuidClient = uuidClient;
		}

		@Override
		protected void inject(final ValueListener listener) {
			// A successful answer is passed to the cache listener. The error callback passes
			// nothing on.
			ReglementCompteClient.compte(uuidClient, new ReglementCompteClient.SoldeListener() {
				@Override
				public void onResult(BigDecimal solde) {
					listener.onResult(solde);
				}

				@Override
				public void onError(ReglementCompteClient.Error error) {

				}
			});
		}
	}

	/**
	 * The holder is created on first use with the lm uuid current at that moment, and later calls
	 * reuse it.
	 */
	public void getSoldePorteMonnaie(final LMBClientAvoir.SoldeResult result){
		if(soldePorteMonnaie == null)
			soldePorteMonnaie = new SoldePorteMonnaie(getLmUuid());

		soldePorteMonnaie.get(new Utils.CachedValueExterne.ValueListener<BigDecimal>() {
			@Override
			public void onResult(BigDecimal val) {
				result.onResult(val);
			}
		});
	}

	/**
	 * Queries the database on each call. Returns null for an id of 0 or below, and an empty
	 * LMBCivilite when no row is found.
	 */
	public LMBCivilite getCivilite(){
		if(id_civilite <= 0){
			return null;
		}
		LMBCivilite civ = new LMBCivilite();
		HashMap<String, Object> map = QueryExecutor.rawSelectById("SELECT * FROM civilites WHERE id_civilite='"+id_civilite+"';");
		if(map != null)
			civ.setDatas(map);
		return civ;
	}

	/**
	 * Delegates to DocHolder, which attaches this client to the current sale.
	 */
	public final LMDocument.ResultSetClient selectForCurrentVente() {

		return DocHolder.getInstance().setCurrentClient(this);
	}
	
	public final fr.zalritia.core.model.document.LMDocument.ResultSetClient selectForVente(LMDocument document) {
		return selectForVente(document, true);
	}

	/**
	 * An inactive client is rejected before the document is touched. The document is saved, with
	 * false, only when setClient reports SUCCESS.
	 */
	public final fr.zalritia.core.model.document.LMDocument.ResultSetClient selectForVente(fr.zalritia.core.model.document.LMDocument document, boolean save) {
		if(Log_Dev.client.i())
			Log_Dev.client.i(DocHolder.class, "selectForVente" , this + "\n" + Utils.getLogStack());
		if(!getActif())
			return fr.zalritia.core.model.document.LMDocument.ResultSetClient.CLIENT_NOT_ACTIF;
		else {
			fr.zalritia.core.model.document.LMDocument.ResultSetClient result = document.setClient(this, save);
			if(result == fr.zalritia.core.model.document.LMDocument.ResultSetClient.SUCCESS){
				document.save(false);
			}
			return result;
		}
	}

	public void setFromEnseigne(boolean fromEnseigne) {
		isFromEnseigne = fromEnseigne;
	}

	public boolean isFromThisEnseigne() {
		return isFromEnseigne;
	}

	public LMBTarifs getClientTarif() {
		return null;
	}

	public long getNbAchat() {
		return 0;
	}

	/****************************** PARCELABLE ***********************************/
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Both setters go through setType_contact, so the value also reaches the data map that
	 * isParticular reads.
	 */
	public void setParticular(){
		setType_contact(TypeContactValues.PARTICULAR);
	}

	public void setPro(){
		setType_contact(TypeContactValues.PRO);
	}

	/**
	 * Writes the parent's state first, then the client fields in the order the Parcel constructor
	 * reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(id_tarif);
		dest.writeString(ref_erp);
		dest.writeString(this.ref_interne);
		dest.writeString(this.champs_externes);
		dest.writeString(this.note);
		// A null date is written as -1.
		dest.writeLong(this.date_modification != null ? this.date_modification.getTime() : -1);
		dest.writeLong(this.date_creation != null ? this.date_creation.getTime() : -1);
		dest.writeString(this.encours_exigible);
		dest.writeString(this.encours_consomme);
		dest.writeString(this.encours_autorise);
		dest.writeLong(this.id_pays);
		dest.writeLong(this.id_etat);
		dest.writeString(this.ville);
		dest.writeString(this.cp);
		dest.writeString(this.adresse);
		dest.writeString(this.mail);
		dest.writeString(this.tel2);
		dest.writeString(this.tel1);
		dest.writeLong(this.id_client_categorie);
		dest.writeString(this.siret);
		dest.writeString(this.nom_organisation);
		dest.writeLong(this.id_forme_juridique);
		dest.writeString(this.organisation_complet);
		dest.writeString(this.prenom);
		dest.writeString(this.nom);
		dest.writeLong(this.id_civilite);
		dest.writeString(this.nom_complet);
		dest.writeByte(this.actif ? (byte)1 : 0);
		dest.writeString(this.type_client);
		dest.writeString(this.type_contact);
		dest.writeString(this.num_fidelite);
		// The opt-in values are taken from the data map rather than from fields.
		dest.writeInt(getDataAsInt(OPTIN_ENTREPRISE));
		dest.writeInt(getDataAsInt(OPTIN_PARTENAIRES));
		dest.writeInt(getDataAsInt(OPTOUT));
		dest.writeLong(this.id_vendeur_creation);
		dest.writeLong(this.id_magasin_creation);
	}

	/****************************** GETTER SETTERS ***********************************/

	public boolean getActif() {
		return actif;
	}

	public long getId_tarif() {
		return id_tarif;
	}

	public void setId_tarif(long id_tarif) {
		this.id_tarif = id_tarif;
	}

	public String getRef_erp() {
		return ref_erp;
	}

	public void setRef_erp(String ref_erp) {
		this.ref_erp = ref_erp;
	}

	public String getRef_interne() {
		return ref_interne;
	}

	public void setRef_interne(String ref_interne) {
		this.ref_interne = ref_interne;
	}

	public String getChamps_externes() {
		return champs_externes;
	}

	public void setChamps_externes(String champs_externes) {
		this.champs_externes = champs_externes;
	}

	public boolean isExterne() {
		return isExterne;
	}

	public void setExterne(boolean externe) {
		isExterne = externe;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getDate_modification() {
		return date_modification;
	}

	public void setDate_modification(Date date_modification) {
		this.date_modification = date_modification;
	}

	public Date getDate_creation() {
		return date_creation;
	}

	public void setDate_creation(Date date_creation) {
		this.date_creation = date_creation;
	}

	public String getEncours_exigible() {
		return encours_exigible;
	}

	public void setEncours_exigible(String encours_exigible) {
		this.encours_exigible = encours_exigible;
	}

	public String getEncours_consomme() {
		return encours_consomme;
	}

	public void setEncours_consomme(String encours_consomme) {
		this.encours_consomme = encours_consomme;
	}

	public String getEncours_autorise() {
		return encours_autorise;
	}

	public void setEncours_autorise(String encours_autorise) {
		this.encours_autorise = encours_autorise;
	}

	public long getId_pays() {
		return id_pays;
	}

	public void setId_pays(long id_pays) {
		this.id_pays = id_pays;
	}

	public long getId_etat() {
		return id_etat;
	}

	public void setId_etat(long id_etat) {
		this.id_etat = id_etat;
	}

	public String getVille() {
		return ville;
	}

	public void setVille(String ville) {
		this.ville = ville;
		setData(VILLE, ville);
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
		setData(CP, cp);
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getMail() {
		return mail;
	}

	/**
	 * Returns the full mail only when the current vendeur may see client details.
	 */
	public String getMailFormatted() {
		if (canDisplayInfos()) {
			return mail;
		} else {
			return getMailConfidentiel();
		}
	}

	public String getMailConfidentiel(){
		if(mail != null) {
			// Masquage partiel de l'adresse mail avec des points
			StringBuilder confidentialMail = new StringBuilder(mail);
			try {
				int i = 0;
				int k = 1;
				while (k < confidentialMail.length()) {
					// The loop stops when the next character is '@', so the last character before
					// '@' stays visible.
					if (confidentialMail.charAt(k + 1) == '@') {
						break;
					}
					confidentialMail.setCharAt(k, '.');
					i = k;
					k++;
				}
				// i + 4 skips the visible last local character, the '@' and the first domain
				// character.
				int j = i + 4;
				while (j < confidentialMail.length()) {
					if (confidentialMail.charAt(j + 1) == '.') {
						break;
					}
					confidentialMail.setCharAt((j), '.');
					j++;
				}
				return confidentialMail.toString();
			} catch (Exception e) {
				return "...@...com";
			}
		} else return "";
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getTel2() {
		return tel2;
	}

	public String getTel2Formatted() {
		return getFormattedTel(tel2);
	}

	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}

	/**
	 * The first phone number is the one returned as the mobile number.
	 */
	public String getTelMobileNumber() {
		return getTel1();
	}

	public String getTel1() {
		return tel1;
	}

	public String getTel1Formatted() {
		return getFormattedTel(tel1);
	}

	/**
	 * When details are hidden, every character except the last four becomes '*'. For example,
	 * "0612345678" becomes "******5678". Null, empty and short numbers pass through unchanged.
	 */
	private String getFormattedTel(String tel) {
		String formattedTel = tel;
		if (!canDisplayInfos() && tel != null && tel.length() != 0) {
			StringBuilder confidentialMail = new StringBuilder(tel);
			int i = 0;
			while (i < confidentialMail.length() - 4) {
				confidentialMail.setCharAt(i, '*');
				i++;
			}
			formattedTel = confidentialMail.toString();
		}
		return formattedTel;
	}

	public void setTel1(String tel1) {
		this.tel1 = tel1;
	}

	public long getId_client_categorie() {
		return id_client_categorie;
	}

	public void setId_client_categorie(long id_client_categorie) {
		this.id_client_categorie = id_client_categorie;
	}

	public String getSiret() {
		return siret;
	}

	public void setSiret(String siret) {
		this.siret = siret;
	}

	public String getNom_organisation() {
		return nom_organisation;
	}

	public void setNom_organisation(String nom_organisation) {
		this.nom_organisation = nom_organisation;
	}

	public long getId_forme_juridique() {
		return id_forme_juridique;
	}

	public void setId_forme_juridique(long id_forme_juridique) {
		this.id_forme_juridique = id_forme_juridique;
	}

	public String getOrganisation_complet() {
		return organisation_complet;
	}

	/**
	 * Also stores the accent-stripped copy in organisation_complet_ascii.
	 */
	public void setOrganisation_complet(String organisation_complet) {
		this.organisation_complet = organisation_complet;
		this.organisation_complet_ascii = StringUtils.stripAccents(organisation_complet);
	}

	public void setOrganisation_complet_ascii(String organisation_complet_ascii) {
		this.organisation_complet_ascii = organisation_complet_ascii;
	}

	/**
	 * Derives its result from organisation_complet at each call, not from the stored ascii field.
	 */
	public String getOrganisation_complet_ascii() {
		return StringUtils.stripAccents(organisation_complet);
	}

	/**
	 * Null is returned as an empty string, here and in getNom.
	 */
	public String getPrenom() {
		return prenom == null ? "" : prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getNom() {
		return nom == null ? "" : nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public long getId_civilite() {
		return id_civilite;
	}

	public void setId_civilite(long id_civilite) {
		this.id_civilite = id_civilite;
	}

	public String getNom_complet() {
		return nom_complet;
	}

	public void setNom_complet(String nom_complet) {
		// Keeps nom_complet_ascii in step by stripping accents from the new name.
		this.nom_complet = nom_complet;
		this.nom_complet_ascii = StringUtils.stripAccents(nom_complet);
	}

	public void setNom_complet_ascii(String nom_complet_ascii) {
		this.nom_complet_ascii = nom_complet_ascii;
	}

	/**
	 * Derives its result from nom_complet at each call, not from the stored ascii field.
	 */
	public String getNom_complet_ascii() {
		return StringUtils.stripAccents(nom_complet);
	}

	public void setActif(boolean actif) {
		this.actif = actif;
	}

	public String getType_client() {
		return type_client;
	}

	public void setType_client(String type_client) {
		this.type_client = type_client;
	}

	public String getType_contact() {
		return type_contact;
	}

	/**
	 * Writes the data map too, because isParticular reads type_contact from there.
	 */
	public void setType_contact(String type_contact) {
		this.type_contact = type_contact;
		setData(TYPE_CONTACT, type_contact);
	}

	public String getNum_fidelite() {
		return num_fidelite;
	}

	public void setNum_fidelite(String num_fidelite) {
		this.num_fidelite = num_fidelite;
		setData(NUM_FIDELITE, num_fidelite);
	}

	public void setBirthday(Date day){
		birthday = day;
	}

	public Date getBirthDay(){
		return birthday;
	}

	public void setBirthCity(String city){
		this.birthCity = city;
	}

	public String getBirthCity(){
		return this.birthCity;
	}

	public void setBirthCountry(String country){
		this.birthCountry = country;
	}

	public String getBirthCountry(){
		return this.birthCountry;
	}

	/**
	 * True only when the stored value is 1. Its setter stores 1 or 0.
	 */
	public boolean isOptinEntreprise(){
		return GetterUtil.defaultIfNull(getDataAsInt(OPTIN_ENTREPRISE) == 1,false);
	}

	public void setOptinEntreprise(boolean isOptinEntreprise){
		setData(OPTIN_ENTREPRISE, isOptinEntreprise ? 1 : 0);
	}

	public boolean isOptinPartenaires(){
		return GetterUtil.defaultIfNull(getDataAsInt(OPTIN_PARTENAIRES) == 1,false);
	}

	public void setOptinPartenaires(boolean isOptinPartenaires){
		setData(OPTIN_PARTENAIRES, isOptinPartenaires ? 1 : 0);
	}

	/**
	 * Both 1 and -1 count as opted out; 0 or any other value counts as not opted out.
	 */
	public boolean isOptout(){
		return GetterUtil.defaultIfNull(getDataAsInt(OPTOUT) == 1 || getDataAsInt(OPTOUT) == -1,true);
	}

	public void setOptout(boolean isOptout){
		setData(OPTOUT, isOptout ? 1 : 0);
	}

	/**
	 * Table and key names used for the client characteristic records.
	 */
	public static class CaracteristiquesClients {
		public static final String CARACS
				= "caracs";
		public static final String VALUES
				= "values";
		public static final String VALUE
				= "valeur";
		public static final String CARACTERISTIQUES_TABLE
				= "clients_caracs";
		public static final String ID_CLIENT
				= "id_client";
		public static final String ID_CARAC
				= "id_carac";
		public static final String ID_CARACS
				= "id_caracs";
	}

	/**
	 * Base value for subclasses that do not override it.
	 */
	public BigDecimal getCumulFidelitePoints() {
		return BigDecimal.ZERO;
	}


}
