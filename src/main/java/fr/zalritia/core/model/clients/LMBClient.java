/*
 * Models a client stored in the local database and adds loyalty, characteristic, purchase-history
 * and third-party-link behaviour on top of the base client. Characteristics are read either
 * through a join on clients_caracs or from the "caracs" JSON data. They are kept in lstCaracs and
 * written back through ModelCaracManager after every save or update. The loyalty account and the
 * tariff are looked up on first use and cached in fields, and the loyalty overrides send the
 * number and the points through that account when one exists. Sales and order history come from
 * the remote API through GetHistorique, while the nested LMBClientTiers links a client uuid to
 * external references such as LYFPAY.
 */
package fr.zalritia.core.model.clients;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.clientServeur.CSE_Event;
import fr.zalritia.core.clientServeur.CSEventMaker;
import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVenteFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.Limitable;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelCaracManager;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.extras.LMBExtraSelect;
import fr.zalritia.core.model.fidelity.LMBFideliteCompteClient;
import fr.zalritia.core.model.fidelity.LMBFideliteProgramme;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBClient extends Client implements WithLmUuid, CSEventMaker, Limitable {

	/**
	 * Three-state cache for isLyfPay: null until the first count query, then its result; setLyfPay
	 * sets it to true when it inserts a new link row.
	 */
	private Boolean isLyfPay = null;

	/**
	 * Filled by getClientTarif on its first call and reused after that.
	 */
	private LMBTarifs clientTarif;

	/**
	 * Cached loyalty account, set by addFidelityProgram or by getCompteFidelite when an account
	 * matches the main program.
	 */
	private LMBFideliteCompteClient compte;

	public LMBClient() {
        // A new client starts out active.
        super();
        setActif(true);
	}

	@Override
	public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
		return LMBUUID.ID_TYPE.ID_TYPE_CLIENT;
	}

	@Override
	public ClientServerExchange.Event getCSE(LMBEvent.Type type) {
		return new CSE_Event.Client(this);
	}

	@Override
	public String getLibCateg() {
		LMBClientCategorie categ = getCategClient();
		// Returns "N.A" when the category id is zero or less, or when no category row matches it.
		return categ != null ? categ.getLib() : "N.A";
	}

    protected LMBClient(Parcel in) {
        super(in);
    }

    /**
     * Built from a row map, and the meta object is loaded at once, which the Parcel constructor
     * does not do.
     */
    public LMBClient(HashMap<String, Object> data) {
        super(data);
		loadMetaObject();
    }

	/**
	 * ===========================================================================
	 * Common
	 * ===========================================================================
	 */

	@Override
	public void onLoadedFromDatabase() {
		// loadCaracs queries by getKeyValue, so the key must already be loaded when this runs.
		loadMetaObject();
		loadCaracs();
	}


	@Override
	public LMBPays getPays() {
		// Not cached, so each call runs a new lookup by id_pays.
		return UIFront.getById(new LMBSimpleSelectById(LMBPays.class, getId_pays()));
	}

	@Override
	public BigDecimal getNbFidelityPoints() {
		// Points come from the active loyalty account; with no account the result is zero,
		// whatever the base class holds.
		if (hasActiveFidelityAccount())
			return getCompteFidelite().getNbFidelityPoints();
		else
			return BigDecimal.ZERO;
	}

	@Override
	public BigDecimal getCumulFidelitePoints() {
		if (hasActiveFidelityAccount())
			return getCompteFidelite().getCumulFidelityPoints();
		else
			return BigDecimal.ZERO;
	}

	/**
	 * ===========================================================================
	 * FIN Common
	 * ===========================================================================
	 */

	@Override
	public boolean isSameAs(Client client) {
		// Two clients match when their keys compare equal with ==; a null argument gives false.
		return client != null && this.getKeyValue() == client.getKeyValue();
	}

	@Override
	public void onSelectedForDoc(LMDocument doc, boolean isTarifActive) {

		// Writes the client id and display name into the document data before any tariff is
		// chosen.
		doc.setData("id_client", this.getKeyValue());
		doc.setData("nom_client", this.getDisplayableName());

		// When tariffs are off, the document's tariff is left as it is.
		if (isTarifActive) {

			long idTarif = this.getId_tarif();
			final LMBTarifs tarif = LMBTarifs.get(idTarif);

			// The client's own tariff is used only if its id is positive and resolves to a row;
			// for example, id 0 or an id with no matching tariff falls back to
			// LMBTarifs.getDefautId().
			if (idTarif > 0 && tarif != null) {
				doc.setIdTarif(idTarif);
			} else {
				doc.setIdTarif(LMBTarifs.getDefautId());
			}
		}
	}

	@Override
	public void loadCaracs() {
		// Joins the characteristic definitions with this client's values; GROUP BY id_carac keeps
		// one row per characteristic even if clients_caracs holds more than one value for it.
		String query = "SELECT caracs.*,caracs.type, clients_caracs.valeur FROM caracs" +
				" INNER JOIN clients_caracs ON clients_caracs.id_carac=caracs.id_carac" +
				" WHERE clients_caracs.id_client = " + getKeyValue() +
				" GROUP BY caracs.id_carac";

		List<HashMap<String, Object>> caracs = QueryExecutor.rawSelect(query);
		// The list is replaced rather than appended to, so calling this again does not duplicate
		// entries.
		lstCaracs = new ArrayList<>();
		for (HashMap<String, Object> hash : caracs) {

			final JSONObject jo = new JSONObject(hash);

			final String lib = GetterUtil.getString(jo, "lib");
			final String valeur = GetterUtil.getString(jo, "valeur");
			final String type = GetterUtil.getString(jo, "type");
			final int id_carac = GetterUtil.getInt(jo, "id_carac");

			// Builds a light characteristic from the joined row (id, lib, type) instead of loading
			// each definition again by id.
			final LMBCaracteristique bCarac = new LMBCaracteristique();
			bCarac.setKeyValue(id_carac);
			bCarac.setLib(lib);
			bCarac.setData("type", type);

			lstCaracs.add(new ClientCarac(bCarac, valeur));
		}
	}

	public void loadCaracsFromJson() {
		// Each item of the "caracs" JSON string gives id_carac and valeur, and the definition for
		// each id is then loaded from the database.
		JSONArray jsonCaracs = RoverCashVariable.JSONArrayUtils.castValue(getDataAsString("caracs"));
		lstCaracs = new ArrayList<>();
		for (int i = 0; i < jsonCaracs.length(); i++) {
			final LMBCaracteristique carac = UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, Utils.JSONUtils.getLong(Utils.JSONUtils.getJSONObject(jsonCaracs, i), "id_carac")));
			ClientCarac clC = new ClientCarac(carac, Utils.JSONUtils.getString(Utils.JSONUtils.getJSONObject(jsonCaracs, i), "valeur"));
			lstCaracs.add(clC);
		}
	}

	@Override
	public JSONArray getCaracsArrayForEDI() {
		final JSONArray jsonArray = new JSONArray();
		// Serialises whatever lstCaracs holds now, so characteristics must be loaded first to be
		// included.
		for (ClientCarac clientCarac : lstCaracs) {
			jsonArray.put(clientCarac.toJsonObject());
		}
		return jsonArray;
	}

	@Override
    public Map<String, Object> getParams() {
    	Map<String, Object> params = super.getParams();
		// Adds the characteristics under "caracs", the same key that loadCaracsFromJson and
		// getExtraValuesCaracs read.
		params.put("caracs", getCaracsArrayForEDI());
		return params;
    }

	@Override
	public void saveCaracs(long newId) {
		// Stores lstCaracs under the given id, using this model's key name and characteristic
		// table.
		ModelCaracManager.saveCaracs(newId, getKeyName(), getCaracTableName(), lstCaracs);
	}

	@Override
	public String getEvtModelName() {
		return "client";
	}

	@Override
	public LMBTarifs getClientTarif() {
		if(this.clientTarif == null) {
			// Loaded by id_tarif once; later calls return the cached object without a query.
			this.clientTarif = UIFront.getById(new LMBSimpleSelectById(LMBTarifs.class, getId_tarif()));
		}
		return this.clientTarif;
	}

	@Override
	public List<LMBExtraSelect> getExtraSelects() {
		List<LMBExtraSelect> list = new ArrayList<>();
		// Declares the clients_caracs child rows (id_client, id_carac, valeur), linked by
		// id_client to this model's key, to be selected along with the client.
		list.add(new LMBExtraSelect(
				"clients_caracs",
				new String[]{"id_client","id_carac","valeur"},
				getKeyName(),
				"id_client"));
		return list;
	}

	//Fidelite

	public LMBFideliteProgramme getMainFidelityProgram() {
		try {
			// First program from getFidelityPrograms, or null when that list is empty.
			return getFidelityPrograms().get(0);
		}catch (IndexOutOfBoundsException e){
			return null;
		}
	}

	private void addMainFidelityProgramme() {

		Log_Dev.client.d(getClass(), "addMainFidelityProgramme", "");

		// When a program id is configured, only that program qualifies if it is active; otherwise
		// any active program does, and the first row returned is attached.
		final Integer idFidProg = RoverCashVariableInstance.ID_FIDELITY_PROGRAMME.get();
		final String query = idFidProg != null
				? "SELECT * FROM fidelite_programmes WHERE actif = 1 AND fidelite_programmes.id_fid_programme = " + idFidProg
				: "SELECT * FROM fidelite_programmes WHERE actif = 1";

		final List<LMBFideliteProgramme> lstProgramme = UIFront.getListOf(LMBFideliteProgramme.class, query);

		if(!lstProgramme.isEmpty()){
			Log_Dev.client.d(getClass(), "addMainFidelityProgramme", "Ajout du programme " + lstProgramme.get(0).getLibProgramme());
			addFidelityProgram(lstProgramme.get(0));
		}
	}




	public LMBFideliteCompteClient addFidelityProgram(LMBFideliteProgramme fidelityProgram) {
		final LMBFideliteCompteClient lmbFideliteCompteClient = new LMBFideliteCompteClient(this, fidelityProgram);
		// A non-blank loyalty number already held by the client is carried over into the new
		// account.
		if(StringUtils.isNotBlank(num_fidelite)) lmbFideliteCompteClient.setNumeroFideliteProgramme(num_fidelite);
		// The account is saved and sent, then cached, so hasActiveFidelityAccount sees it without
		// another query.
		lmbFideliteCompteClient.saveAndSend();
		this.compte = lmbFideliteCompteClient;
		return lmbFideliteCompteClient;
	}

	/**
	 * Override les méthodes liés aux comptes fidélités de façon à ce qu'elles utilisent
	 * le compte de fidélité actif.
	 */

	@Override
	public String getNum_fidelite() {
		// With an active account the number comes from that account, otherwise from the base
		// client field.
		if(hasActiveFidelityAccount())
			return getCompteFidelite().getNumeroFideliteProgramme();
		else
			return super.getNum_fidelite();
	}

	@Override
	public void updateNumFideliteCompte(String num) {
		// The account is saved and sent again after its number changes; without an account the
		// base class handles the update.
		if(hasActiveFidelityAccount()){
			getCompteFidelite().setNumeroFideliteProgramme(num);
			getCompteFidelite().saveAndSend();
		}
		else{
			super.updateNumFideliteCompte(num);
		}
	}

	@Override
	public boolean hasActiveFidelityAccount() {
		// Calls getCompteFidelite, so the first call can query the database.
		return this.getCompteFidelite() != null;
	}


	/**
	 * ===========================================================================
	 * FIN Fidélité
	 * ===========================================================================
	 */


    public List<LMBFideliteProgramme> getFidelityPrograms() {
    	// The condition on fidelite_comptes.id_client keeps only programs for which this client
    	// has an account, and only active ones.
    	String whereClause = " where fidelite_comptes.id_client = " + getKeyValue()
				+ " AND fidelite_programmes.actif = 1";

		// When a program id is configured, the result is narrowed to that single program.
		final Integer idFidProg = RoverCashVariableInstance.ID_FIDELITY_PROGRAMME.get();

    	final String query =
				"select fidelite_programmes.* from fidelite_programmes "
				+ "left join fidelite_comptes on "
				+ "fidelite_programmes.id_fid_programme = "
				+ "fidelite_comptes.id_fid_programme"
				+ (idFidProg != null ? (whereClause + " AND fidelite_programmes.id_fid_programme = " + idFidProg) : whereClause);

		List<HashMap<String, Object>> list = QueryExecutor.rawSelect(query);
		// The size is only built into a message when debug logging is on.
		if(Log_Dev.client.d()) Log_Dev.client.d(getClass(), "getFidelityPrograms", "Nb programmes:" + list.size());
    	return setToList(LMBFideliteProgramme.class, list);
    }

	public LMBFideliteCompteClient getCompteFidelite() {
		// The database is only queried while no account is cached.
		if(compte == null){
			final long keyValue = getKeyValue();
			String query = "SELECT * FROM fidelite_comptes AS fcc "
					+ " JOIN fidelite_programmes as fp "
					+ "ON fp.id_fid_programme = fcc.id_fid_programme"
					+ " WHERE id_client = " + keyValue;


			final List<LMBFideliteCompteClient> compteClients = UIFront.getListOf(LMBFideliteCompteClient.class, query);
			// With no accounts for this client, the method returns null.
			if(!compteClients.isEmpty()){
				try {
					final LMBFideliteProgramme mainFP = getMainFidelityProgram();
					for (LMBFideliteCompteClient compteClient : compteClients) {
						// The account linked to the main program is cached and returned.
						if(compteClient.getIdProgramme() == mainFP.getKeyValue()){
							compte = compteClient;
							return compte;
						}
					}
				}catch (Exception e){
					// A failure inside the matching loop, such as getMainFidelityProgram returning
					// null, is logged and the method falls back to the first account.
					Log_Dev.client.w(LMBClient.class, "getCompteFidelite", e.getMessage());
				}

				// The fallback account is returned without being stored in compte, so the next
				// call repeats the query.
				return compteClients.get(0);
			}
		}
		return compte;
	}





	/**
	 * Turns the "caracs" JSON string into one ContentValues row per item (id_carac, id_client,
	 * valeur) for clients_caracs.
	 */
	private List<ContentValues> getExtraValuesCaracs() {

		List<ContentValues> extraValues = new ArrayList<>();

		final JSONArrayParcelable jsonArrayCaracs;
		try {
			String json = getDataAsString("caracs");
			// A blank or missing string gives an empty list before any parsing.
			if (!StringUtils.isNotBlank(json)) {
				return extraValues;
			}

			jsonArrayCaracs = new JSONArrayParcelable(json);
		} catch (JSONException e) {
			// Unparsable JSON is logged and gives an empty list.
			Log_Dev.client.w(LMBClient.class, "getExtraValuesCaracs", e);
			return extraValues;
		}

		try {
			for (int i = 0; i < jsonArrayCaracs.length(); i++) {
				final JSONObject jsonObjectItem = jsonArrayCaracs.getJSONObject(i);

				final long idCarac = jsonObjectItem.getLong("id_carac");
				final String valeur = jsonObjectItem.getString("valeur");

				ContentValues cValues = new ContentValues(3);
				cValues.put("id_carac", idCarac);
				cValues.put("id_client", getKeyValue());
				cValues.put("valeur", valeur);
				extraValues.add(cValues);
			}
		} catch (JSONException e){
			// A bad item stops the loop, but the rows already built are still returned.
			Log_Dev.client.w(LMBClient.class, "getExtraValuesCaracs", "Unable to parse caracs : " + e.getMessage(), e);
		}

		return extraValues;
	}

	@Override
	public void createClientAchats(LMDocument doc) {

		final SimpleDateFormat simpleDateFormat = LMBDateFormatters.getFormatterForRequest();
		final Date now = Calendar.getInstance().getTime();

		// The purchase date is the document's date_validation, or the current time in request
		// format when that is blank.
		String dateAchat = doc.getDataAsString("date_validation");
		if (StringUtils.isBlank(dateAchat)) {
			dateAchat = simpleDateFormat.format(now);
		}

		// Removes rows left by an earlier call for the same document id, so running this again
		// does not duplicate purchases.
		deleteIfAlreadyExist(doc);

		final List docLines = doc.getContentList();
		final int size = docLines.size();

		for (int i = 0; i < size; i++) {

			// Each content line is cast to LMBDocLineStandard and becomes one clients_achats row,
			// with its quantity, unit prices and totals stored as plain strings.
			LMBDocLineStandard docLine = (LMBDocLineStandard) docLines.get(i);

			LMBClientAchat achat = new LMBClientAchat();
			achat.setData("id_client", getKeyValue());
			achat.setData("date", dateAchat);
			achat.setData("lib_article", docLine.getLibelle());
			achat.setData("qte", docLine.getQuantity().toPlainString());
			achat.setData("pu_ht", docLine.getPuHt().toPlainString());
			achat.setData("pu_ttc", docLine.getPuTtc().toPlainString());
			achat.setData("montant_ht", docLine.getMontantHt().toPlainString());
			achat.setData("montant_ttc", docLine.getMontantTtc().toPlainString());
			achat.setData("id_article", docLine.getArticle().getKeyValue());
			achat.setData("type_doc", doc.getDocTypeString());
			achat.setData("id_doc", doc.getKeyValue());

			QueryExecutor.insert(achat);
		}
	}

	private static void deleteIfAlreadyExist(LMDocument doc) {
		final String whereClause = "clients_achats.id_doc = " + doc.getKeyValue();
		final long count = QueryExecutor.getCountOf("clients_achats", whereClause);
		// The delete runs only when the count is non-zero.
		if(0 != count) QueryExecutor.delete(new LMBClientAchat(), whereClause);
	}


	public LMBClientCategorie getCategClient() {

		// An id of zero or less means no category, so no query is made.
		if (id_client_categorie <= 0){
			return null;
		}

		return UIFront.getById(new LMBSimpleSelectById(LMBClientCategorie.class, id_client_categorie));
	}

	@Override
	public LMBFormeJuridique getFormeJuridique() {

		// An id of zero or less means no legal form, so no query is made.
		if (id_forme_juridique <= 0){
			return null;
		}

		return UIFront.getById(new LMBSimpleSelectById(LMBFormeJuridique.class, id_forme_juridique));
	}

	@Override
	public void onSaved(long newId) {
		super.onSaved(newId);
		Log_Dev.client.i(getClass(), "onSaved", getNom_complet());
		// Characteristics are stored under the new id once the base save has finished.
		saveCaracs(newId);
	}

	@Override
	public void onUpdated(boolean shouldUpdateInterface) {
		super.onUpdated(shouldUpdateInterface);
		Log_Dev.client.i(getClass(), "onUpdated", getNom_complet());
		// After an update, characteristics are stored again under the current key.
		saveCaracs(getKeyValue());
	}

	@Override
	public LMBEvent.Type save(boolean send) {
		//Remplissage de quelques champs avant saving
		checkParams();
		// checkParams fills the derived fields before the base save writes them.
		return super.save(send);
	}

	/**
	 * Renseigne les champs necessaires avant un enregistrement du client
	 */
	public void checkParams() {

		//nom complet
		if (StringUtils.isNotBlank(getNom_organisation())) {
			// An organisation name takes over both the full name and the organisation field;
			// otherwise nom and prenom are joined, so "Martin" and "Paul" give "Martin Paul".
			setNom_complet(getNom_organisation());
			setOrganisation_complet(getNom_organisation());
		} else {
			setNom_complet(getNom() + " " + getPrenom());
		}

		//date de création & modification
		final Date date = Calendar.getInstance().getTime();
		// The creation date is set only once, while the modification date changes on every call.
		if (date_creation == null) {
			setDate_creation(date);
		}
		setDate_modification(date);

		//statut pro/particulier
		if (StringUtils.isBlank(getType_client())) {
			// The type is only derived when it is blank: an organisation name or a positive
			// legal-form id makes the client professional, anything else makes it a private
			// client.
			if (StringUtils.isNotBlank(getNom_organisation()) || getId_forme_juridique() > 0) {
				setPro();
			} else {
				setParticular();
			}
		}
	}

	@Override
	public void setParticular() {
		setType_contact("particulier");
	}

	@Override
	public void setPro() {
		setType_contact("professionnel");
	}

	@Override
	public Boolean hasSpecialTarif() {
		// Tariff ids above 1 count as special, so both 0 and 1 give false.
		return getId_tarif() > 1;
	}

	@Override
	public void reloadOriginal(Client.saveListener saveListener) {
		final long keyValue = getKeyValue();

		final Client client;
		// A stored client is read again by key; an unsaved one, with key 0 or less, is replaced by
		// a fresh LMBClient before the listener gets it.
		if (keyValue > 0) {
			client = UIFront.getById(new LMBSimpleSelectById(LMBClient.class, keyValue));
		} else {
			client = new LMBClient();
		}
		saveListener.onDone(client);
	}

	@Override
	public void save(Context context, boolean addFidelity, final saveListener saveListener) {
		// Saving first gives the client its key before any loyalty account is built from it.
		saveAndSend();

		// A program is attached only when asked for and when no account exists yet.
		if(getCompteFidelite() == null && addFidelity){
			addMainFidelityProgramme();
		}

		saveListener.onDone(this);
	}


	@Override
	public final boolean isLyfPay() {
		if(isLyfPay == null){
			// Counts clients_id_tiers rows that link this client's uuid to the LYFPAY reference,
			// and caches whether any exist.
			isLyfPay = QueryExecutor.getCountOf(LMBClientTiers.SQL_TABLE, LMBClientTiers.UUID_CLIENT + " = '" + getLmUuid() + "' AND " + LMBClientTiers.REF_TIERS + " = '" + "LYFPAY'") > 0;
		}
		return isLyfPay;
	}

	@Override
	public void setLyfPay(String refClientTiers, String uuidClientTiers) {
		if (isLyfPay()) {
			// An existing link is updated in place, with the two new values escaped.
			String query = "UPDATE " + LMBClientTiers.SQL_TABLE + " SET ";
			query += LMBClientTiers.REF_CLIENT_TIERS + " = " + DatabaseUtils.sqlEscapeString(refClientTiers) + ", ";
			query += LMBClientTiers.UUID_CLIENT_TIERS + " = " + DatabaseUtils.sqlEscapeString(uuidClientTiers) + " ";
			query += "WHERE " + LMBClientTiers.UUID_CLIENT + " = " + "'" + getLmUuid() + "'";
			query += " AND " + LMBClientTiers.REF_TIERS + " = " + DatabaseUtils.sqlEscapeString("LYFPAY");
			QueryExecutor.rawQuery(query);
		} else {
			// Otherwise the cache is set to true and a new link row is inserted with the current
			// date.
			isLyfPay = true;
			LMBClientTiers clientTiers = new LMBClientTiers();
			clientTiers.setData(LMBClientTiers.UUID_CLIENT, this.getLmUuid());
			clientTiers.setData(LMBClientTiers.REF_TIERS, "LYFPAY");
			clientTiers.setData(LMBClientTiers.REF_CLIENT_TIERS, refClientTiers);
			clientTiers.setData(LMBClientTiers.UUID_CLIENT_TIERS, uuidClientTiers);
			clientTiers.setData(LMBClientTiers.DATE_AJOUT, LMBDateFormatters.getFormatterForRequest(true).format(new Date()));
			QueryExecutor.insert(clientTiers);
		}
	}

    @Override
    public Client reInstanciate() {
        return new LMBClient();
    }

    /**
     * Rebuilds clients from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<LMBClient> CREATOR = new Parcelable.Creator<LMBClient>() {
        public LMBClient createFromParcel(Parcel in) {
            return new LMBClient(in);
        }

        public LMBClient[] newArray(int size) {
            return new LMBClient[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}


	@Override
	public void getHistoriqueVentes(Date dateDur, Date dateAu, final DocumentListResult documentListResult) {
		// Sales are limited to validated status; orders get no status filter.
		GetHistorique historique = new GetHistorique(dateDur, dateAu, ApiUtil.APIs.ROVERCASH_VENTES, LMBVente.class, documentListResult);
		historique.addParams("vente_statut", LMBVente.VenteStatus.validee.toString());
		historique.execute();
	}

	@Override
	public void getHistoriqueCommandes(Date dateDur, Date dateAu, final DocumentListResult documentListResult) {
		new GetHistorique(dateDur, dateAu, ApiUtil.APIs.ROVERCASH_COMMANDES, LMBCommande.class, documentListResult)
				.execute();
	}

	private class GetHistorique{

		private final LMBHttpRequestNew request;

		private GetHistorique(Date dateDur, Date dateAu, final ApiUtil.APIs api, final Class documentClass, final DocumentListResult listener) {

			// A missing start becomes the epoch and a missing end becomes the last second of
			// today, so two nulls ask for the whole history up to now.
			dateDur = (dateDur == null) ? new Date(0) : dateDur;
			dateAu = (dateAu == null) ? DateUtils.getDateAtLastSecondOfDay(Calendar.getInstance().getTime()) : dateAu;

			final String sqlDateDur = LMBDateFormatters.getFormatterForRequest(true).format(dateDur);
			final String sqlDateAu = LMBDateFormatters.getFormatterForRequest(true).format(dateAu);

			request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, api.toString());
			// The client's uuid is sent both as uuid_lm and as uuid_lm_client.
			request.addParams("uuid_lm", GetterUtil.getString(getLmUuid()));
			request.addParams("uuid_lm_client", GetterUtil.getString(getLmUuid()));
			request.addParams("date_creation_debut", sqlDateDur);
			request.addParams("date_creation_fin", sqlDateAu);

			// An HTTP 201 Created response also counts as success.
			request.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
			request.setResponseListener(new httpResponseListenerNew() {
				@Override
				public void onSuccess(HttpResponseNew response) {
					List<LMDocument> listDoc = new ArrayList<>();
					try {
						final JSONObject givenBody = response.body;
						JSONArray lisDoc = GetterUtil.getJsonArray(givenBody, "data");
						Log_Dev.request.d(getClass(), "refreshWhereClause.onSuccess", "body : " + givenBody);
						for (int i = 0; i < lisDoc.length(); i++) {
							// Each item becomes a document of the requested class, marked external
							// and linked to this client.
							LMDocument document = LMBVenteFactory.createAndFillFromJSON(documentClass, lisDoc.getJSONObject(i));
							document.setExterne(true);
							document.setClient(LMBClient.this);
							listDoc.add(document);
						}

						// The order received from the server is reversed before the list goes to
						// the listener.
						Collections.reverse(listDoc);

						listener.run(listDoc);
					} catch (JSONException e) {
						e.printStackTrace();
						// A JSON parse error still calls the listener, with an empty list.
						listener.run(new ArrayList<LMDocument>());
					}
				}

				@Override
				public void onFailed(int errorCode, String message) {
					Log_Dev.request.w(LMBClient.class, "getHistorique." + api.toString(), "onFailed : " + errorCode + ". Message :" + message + "\n" + request.getFinalUrl());
					// A failed request is logged with its final URL and still calls the listener,
					// with an empty list.
					listener.run(new ArrayList<LMDocument>());
				}
			});
		}

		private void addParams(String key, String value){
			request.addParams(key, value);
		}

		private void execute(){
			// Sent as GET; the result arrives through the listener set in the constructor.
			request.executeGet();
			Log_Dev.request.w(LMBClient.class, "getHistorique", "execute : " + request.getFinalUrl());
		}

	}

	@Override
	public String toString() {
		return getNom_complet();
	}


	/**
	 * Row of clients_id_tiers linking a client uuid to an external reference (ref_tiers) and to
	 * that provider's own client reference and uuid.
	 */
	public static class LMBClientTiers extends LMBMetaModel {

		public static final String SQL_TABLE = "clients_id_tiers";
		public static final String UUID_CLIENT = "uuid_client";
		public static final String REF_TIERS = "ref_tiers";
		public static final String REF_CLIENT_TIERS = "ref_client_tiers";
		public static final String UUID_CLIENT_TIERS = "uuid_client_tiers";
		public static final String DATE_AJOUT = "date_ajout";

		@Override
		public String getSQLTable() {
			return SQL_TABLE;
		}

		@Override
		public String[] getDBModel() {
			return new String[]{
					UUID_CLIENT,
					REF_TIERS,
					REF_CLIENT_TIERS,
					UUID_CLIENT_TIERS,
					DATE_AJOUT
			};
		}

		public interface ClientResult{
			void onResult(Client client);
			void onNotFound();
		}

		public static void getClientByRefClientTiers(final String refTier, final String refClientTiers, final ClientResult clientResult){
			// This overload also searches externally when no local client is found.
			getClientByRefClientTiers(refTier, refClientTiers, true, clientResult);
		}

		public static void getClientByRefClientTiers(final String refTier, final String refClientTiers, final boolean checkExterne, final ClientResult clientResult){

			// Finds the client uuid for the given pair of external references, with both values
			// escaped.
			String query = "SELECT " + UUID_CLIENT + " FROM " + SQL_TABLE + " WHERE " +
					REF_CLIENT_TIERS + " = " + DatabaseUtils.sqlEscapeString(refClientTiers) +
					" AND " + REF_TIERS + " = " + DatabaseUtils.sqlEscapeString(refTier);

			String uuid = QueryExecutor.rawSelectValue(query);

			if(StringUtils.isNotBlank(uuid)) {
				// The local client is tried first; if it is missing, an external search on that
				// uuid among active clients is run, but only when checkExterne is true.
				final Client client1 = UIFront.getByUuid(new LMBSimpleSelectByUuid(LMBClient.class, uuid), true);

				if (client1 != null) {
					clientResult.onResult(client1);
				} else if (checkExterne) {
					SearchEngineParam param = new SearchEngineParam();
					param.addFiltre("client_uuid_lm", uuid);
					param.addFiltre("actif", "1");
					ClientUtils.rechercheExterne(param, false, new ClientUtils.ClientExterneListener() {
						@Override
						public void onResult(List<? extends Client> clientExternes) {
							// The first external match is used; an empty result ends in
							// onNotFound.
							if (clientExternes.size() > 0) {
								clientResult.onResult(clientExternes.get(0));
							} else {
								clientResult.onNotFound();
							}
						}
					});
				} else {
					clientResult.onNotFound();
				}
			}else {
				// No uuid linked to the pair means onNotFound, and no client lookup is made.
				clientResult.onNotFound();
			}
		}
	}

	@Override
	public int getIdRefType() {
		return 3;
	}


	/**
	 * ===========================================================================
	 * Limitation
	 * ===========================================================================
	 */
	@Override
	public String getModeleName(Context context) {
		return context.getString(R.string.limit_clients);
	}

	@Override
	public Fonctionnalites.IntegerFonctionnalite getRefLimitationBDD() {
		return Fonctionnalites.limit.nbClient;
	}

	@Override
	public boolean isAllowToCreate() {
		// Creation is allowed when the limit is 0, meaning no limit, or when fewer active clients
		// exist than the limit; for example, a limit of 50 with 50 active clients refuses.
		long nbExist = QueryExecutor.getCountOf("clients", "actif= 'true'");
		return getMaxValue() == 0 || nbExist < getMaxValue();
	}

	@Override
	public long getNbAchat() {
		// Counts validated sales whose uuid_lm equals this client's uuid.
		return QueryExecutor.getCountOf("ventes", "uuid_lm" + " = '" + getLmUuid() + "' AND " + "vente_statut" + " = '" + LMBVente.VenteStatus.validee + "'");
	}
}
