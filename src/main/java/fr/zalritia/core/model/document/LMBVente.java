/*
 * Models a point-of-sale sale ticket whose header lives in the ventes table and whose lines live
 * in ventes_contenu, built on the generic document-with-characteristics base. Most state,
 * including the status under vente_statut, sits in the inherited data map, and the status drives
 * validation, waiting, billing and cancellation. Return sales are recognised by lines whose
 * DetailsQte origin is RETOUR, and they are tied to their source sales either by bar code or by
 * rows in liaisons_ventes_ventes. Static factories build return sales by negating quantities and
 * serial quantities, and other factories build a sale from another document. Validation assigns a
 * bar code, records serial stock moves and per-vendor rows, triggers article effects and writes
 * the status row directly. The class also builds the fiscal norm JSON and can turn a validated
 * sale into an invoice.
 */
package fr.zalritia.core.model.document;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.SequenceNumber;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.model.Limitable;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.afficheurClient.CustomerDisplayModel;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.articlesEffets.LMBVenteEffet;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelCarac;
import fr.zalritia.core.model.caracteristique.VenteCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.LMBDocLineVente.VentesContenuSN;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.document.details.DetailsQteRetour;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureDoc;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataDoc;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataTicket;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketEntete;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.process.effetArticle.ArticleEffetListener;
import fr.zalritia.core.process.effetArticle.ArticleEffetProcess_Document;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the data map, an instance holds only four things in memory: the linked order
 * fallback, the cached source sales, the fiscal-norm holder and the stock-update flag.
 */
public class LMBVente extends LMDocumentWithCarac<LMBDocLineVente, VenteCarac> implements Parcelable, WithBarCode, NormeNFBehavior, SequenceNumber.HasSequenceNumber, Limitable {

	public static final String LIBELLE = "vente";
	public static final String PRIMARY = "id_vente";
    public static final String TIC_SOURCE_TYPE = "TIC";

	public static final String VENTE_STATUS = "vente_statut";
	public static final String LIB = "lib";
	public static final String ID_ZONE_VENTE = "id_zone_vente";

	public static final String NUMERO_FIDELITE = "numero_fidelite";

	public static final String ID_VENTE_MOTIF_ABANDON = "id_vente_motif_abandon";
	public static final String ID_VENTE_MOTIF_RETOUR = "id_vente_motif_retour";
	public static final String ID_VENTE_SOURCE = "id_vente_source";

	public static final String ID_CAISSIER = "id_caissier";
	public static final String REF_TICKET = "ref_ticket";
	public static final String GAIN_POINTS_FIDELITE = "gain_points_fidelite";
	public static final String CODE_CAISSE = "code_caisse";
	public static final String NORME = "norme";

	public static final String VENTE_NO_STOCK_MOVE = "no_stock_move";

	public static final String SQL_TABLE = "ventes";
	public static final String EVT_MODEL_NAME = "caisse_vente";
	public static final String NF_TABLE_NAME = "spe_nf_ticket";
	public static final String CONTENT_DOC_KEY_REF_NAME = "id_vente";

	/**
	 * In-memory fallback used by getRelatedCommande only when no persisted order liaison is found;
	 * createVenteFrom sets it when the origin document is an order.
	 */
	private LMBCommande commande;
	/**
	 * Lazy cache for getVentesSources. Null means not yet computed; once filled, even with an
	 * empty list, it is not recomputed.
	 */
	private List<LMBVente> ventesSources = null;

	/**
	 * Unparcelling goes through the private Parcel constructor, which reads the parent's fields
	 * and then the characteristic list.
	 */
	public static final Parcelable.Creator<LMBVente> CREATOR = new Parcelable.Creator<LMBVente>() {
		public LMBVente createFromParcel(Parcel in) {
			return new LMBVente(in);
		}

		public LMBVente[] newArray(int size) {
			return new LMBVente[size];
		}
	};

	/**
	 * One holder per instance, handed out by getNfHolder to the fiscal-norm machinery.
	 */
	private final NormeNFBehavior.Holder nfHolder = new Holder();
	/**
	 * The field initializer makes this true for every constructor, including the Parcel one. Only
	 * disableUpdateStockOnValidation sets it to false, and updateStockOnValidationAllowed reads
	 * this field rather than the no_stock_move data key.
	 */
	private boolean updateStockOnValidation = true;

	/**
	 * Only this constructor writes a default status. The others leave it to the data they are
	 * given, and getStatut reports encours whenever the stored value is missing or unknown.
	 */
	public LMBVente() {
		super();
		setData(VENTE_STATUS, VenteStatus.encours);
	}

	/**
	 * No default status here; the status comes from the parceled data. The caracs follow the
	 * parent's fields, in the order LMDocumentWithCarac writes them.
	 */
	private LMBVente(Parcel pc) {
		super(pc);
		// Replaces the characteristic list with the typed list read from the parcel, so the
		// parent's writeToParcel must have put it at this position.
		listOfCaracs = pc.createTypedArrayList(VenteCarac.CREATOR);
	}

	/**
	 * Writes no status. getStatut still reports encours, because VenteStatus.get falls back to it
	 * for any value it cannot parse.
	 */
	public LMBVente(Client client, LMBVendeur vendeur, RemisesInstanceObject rio, Date date, LMDocument.MODE_CALCUL mode, Long idTarif) {
		super(client, vendeur, rio, date, mode, idTarif);
	}

	public LMBVente(Client client, LMBVendeur vendeur, Date date, LMDocument.MODE_CALCUL mode, Long idTarif) {
        super(client, vendeur, date, mode, idTarif);
    }

    /**
     * Builds the sale from a row-like map through the parent, with no default status added here.
     */
    public LMBVente(HashMap<String, Object> hashmap) {
		super(hashmap);
	}

    /**
     * Constructeur qui ne définit pas le statut par défaut de la vente
     */
    public LMBVente(boolean withoutDef){
    }

	/**
	 * Together these three getters tie the sale to the vente entry of the bar code index and to
	 * the code_barre column that setCodeBarre and getCodeBarre read and write.
	 */
	@Override
	public String getBarCodeType() {
		return LMBCodeBarreIndex.CodeBarreTypes.vente.type;
	}

	@Override
	public String getBarCodeColName() {
		return "code_barre";
	}

	@Override
	public String getIdBarCode() {
		return LMBCodeBarreIndex.CodeBarreTypes.vente.id;
	}

	/**
	 * Removes the return liaison for the line before asking the parent to remove the line; -1
	 * means the line has no such liaison. The liaison row is deleted even if the parent then
	 * refuses the removal.
	 */
	@Override
	public boolean removeDocLine(LMBDocLineVente doc, boolean recalcul) {
		long idLiaisonVente = DocLiaisons.VenteVente.getIdLiaisonFromVenteContenuRetour(doc);
		if (idLiaisonVente != -1) {
			QueryExecutor.rawQuery("DELETE FROM liaisons_ventes_ventes WHERE id_liaison = " + idLiaisonVente);
		}
		boolean removed = super.removeDocLine(doc, recalcul);
		// Return details are cleared only when the parent really removed the line.
		if (removed){
			doc.unsetDetailsRetour();
		}
		return removed;
	}

	@Override
	public void onSaved(long idVente) {
		super.onSaved(idVente);
		try {
			if (getStatut() == VenteStatus.encours) {
				DocHolder.saveActiveDoc(this, idVente);
			}
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onUpdated(boolean force) {
		super.onUpdated(force);
		try {
			if (getStatut() == VenteStatus.encours) {
				DocHolder.saveActiveDoc(this, getKeyValue());
			}
		} catch (IllegalArgumentException e) {
		}

	}



	//region NormeNFBehavior
	@Override
	public Holder getNfHolder() {
		return nfHolder;
	}

	@Override
	public JSONObject getNorme() {
		try {
			return new JSONObjectParcelable(getDataAsString(NORME));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	@Override
	public void initNormeNFDatas(Context context) {
		try {
			JSONObject norme = getNorme();
			if(norme == null){
				norme = new JSONObjectParcelable();
			}
			MappingManager mm = MappingManager.getInstance();

			norme.put(NORME, "NF525");
			norme.put(ConstantNF.VERSION_LOGICIEL.toString(), mm.getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
			norme.put(ConstantNF.NOM_SOCIETE.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_NAME));
			norme.put(ConstantNF.ADRESSE.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_ADDRESS));
			norme.put(ConstantNF.CP.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_CP));
			norme.put(ConstantNF.VILLE.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_CITY));
			norme.put(ConstantNF.PAYS.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_COUNTRY));
			norme.put(ConstantNF.SIRET.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET));
			norme.put(ConstantNF.APE.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_APE));
			norme.put(ConstantNF.CODE_TVA.toString(), mm.getVariableValue(RoverCashVariableInstance.COMPANY_TVA));

			// With withIds false the list is written under NOM_VENDEUR and holds names, not ids.
			updateNormeNomVendeurJson(getContentList(), norme, false);

			norme.put(ConstantNF.NOM_OPERATEUR.toString(), getVendeur().getNomComplet());

			norme.put(ConstantNF.NB_CLIENTS.toString(), 1);

			setData(NORME, norme);
		} catch (JSONException e) {
			Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Ajoute à la norme la liste des vendeurs des lignes (leurs identifiants si withIds, sinon leurs noms), sans doublon
	 */
	private void updateNormeNomVendeurJson(List<LMBDocLineVente> lines, JSONObject norme, boolean withIds) throws JSONException {
		JSONArrayParcelable vendeurs = new JSONArrayParcelable();
		List<String> vendeursAjoutes = new ArrayList<>();
		for (LMBDocLineVente docLine : lines) {
			List<Object> values = new ArrayList<>();
			List<VenteLineDetailVendeur> detailsVendeur = docLine.getDetailVendeur();
			if (detailsVendeur.isEmpty()) {
				// A line without vendor details counts as sold by the sale's own vendor.
				LMBVendeur vendeur = getVendeur();
				values.add(withIds ? Long.valueOf(vendeur.getKeyValue()) : vendeur.getNomComplet());
			} else {
				for (VenteLineDetailVendeur detailVendeur : detailsVendeur) {
					values.add(withIds ? Long.valueOf(detailVendeur.getIdVendeur()) : detailVendeur.getNomVendeur());
				}
			}
			for (Object value : values) {
				// Duplicates are detected on the string form of each value, so an id and a name
				// with the same text count as one entry.
				if (!vendeursAjoutes.contains(value.toString())) {
					vendeursAjoutes.add(value.toString());
					vendeurs.put(value);
				}
			}
		}
		norme.put((withIds ? ConstantNF.CODE_VENDEUR : ConstantNF.NOM_VENDEUR).toString(), vendeurs);
	}

	//endregion NormeNFBehavior


	@Override
	public String getPrefixeTable() {
		return NF_TABLE_NAME;
	}

	/**
	 * The document number shown for the sale is the numeric part of its bar code.
	 */
	public String getNumDoc() {
		return getCodeBarreNumber();
	}

	@Override
	public SignatureDuplicataDoc getSignatureDuplicata(DuplicataNF duplicata) {
		return new SignatureDuplicataTicket(duplicata);
	}

	@Override
	public SignatureDoc generateSignature(ModelNF entete) {
		return new SignatureDoc.SignatureTicket(entete);
	}

	@Override
	public ModelNF generateEntete(Context context) {
		return new TicketEntete<LMBVente>(context, this, false);
	}

	@Override
	public LMBCommande getCommande() {
		return getRelatedCommande();
	}

	@Override
	public Comparator<LMBDocLineVente> getComparator() {
		Comparator<LMBDocLineVente> comparator;
		if (hasRelatedCommande()) {
			comparator = new Comparator<LMBDocLineVente>() {
				@Override
				public int compare(LMBDocLineVente doc1, LMBDocLineVente doc2) {
					if (doc1.getIdParentLine() > 0 && doc2.getIdParentLine() <= 0) {
						return -1;
					}
					if (doc2.getIdParentLine() > 0 && doc1.getIdParentLine() <= 0) {
						return 1;
					}
					return 0;
				}
			};
		}else{
			comparator = super.getComparator();
		}
		return comparator;
	}

	@Override
	public void loadCaracs() {
		List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT ventes_caracs.id_carac, ventes_caracs.valeur FROM ventes_caracs WHERE ventes_caracs.id_vente = " + getKeyValue() + " GROUP BY id_carac");
		listOfCaracs = new ArrayList<>();
		for (HashMap<String, Object> row : rows) {
			JSONObject json = new JSONObject(row);
			long idCarac = GetterUtil.getLong(json, "id_carac");
			String libelle = GetterUtil.getString(json, "libelle");
			String valeur = GetterUtil.getString(json, "valeur");
			listOfCaracs.add(new VenteCarac(idCarac, libelle, valeur));
		}
		String caracs = SQLUtils.format(listOfCaracs);
		Log_Dev.vente.i(LMBVente.class, "loadCaracs", "Liste des caracs de la vente " + caracs);
	}

	@Override
	public void setCaracValue(LMBCaracteristique carac, String valeur) {
		if (carac != null) {
			setCaracValue(new VenteCarac(carac, valeur));
		}
	}

	@Override
	public VenteCarac getValueFor(LMBCaracteristique carac) {
		for (VenteCarac venteCarac : listOfCaracs) {
			if (venteCarac.getIdCarac() == carac.getKeyValue()) {
				return venteCarac;
			}
		}
		return null;
	}

	@Override
	public String getCaracTableName() {
		return "ventes_caracs";
	}

	@Override
	public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
		return LMBUUID.ID_TYPE.ID_TYPE_VENTE;
	}

    @Override
    protected LMBDocLineVente createLineFrom(LMBDocLineWithCarac docLine, BigDecimal qte, int qteNbDecimales) {
        if(docLine instanceof LMBDocLineStandard){
            LMBDocLineStandard docLineStd = (LMBDocLineStandard)docLine;
            LMBArticle article = docLineStd.getArticle();
            article.setValorisationMustBeEdited(false);
            // Tariff rule: the source line's own tariff is used when it is above 0, otherwise the
            // sale's tariff. The zone is always the sale's zone.
            LMBDocLineVente doc = new LMBDocLineVente(getKeyValue(), getModeCalcul(), article, docLineStd.getPuTtc(), docLineStd.getDetailPu(), qte, docLineStd.getComment(), docLineStd.getTaxes(), docLineStd.getDocLineCaracs(), docLineStd.getNumLine(), docLineStd.getIdTarif() > 0 ? docLineStd.getIdTarif() : getIdTarif(), getIdZone());
            // Only discounts of the unitary, line and multi-line instance types are carried over
            // to the new line.
            doc.setRemises(docLineStd.duplicateRemise(RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes));
            doc.setQteNbDecimales(qteNbDecimales);
            doc.setLibelle(docLine.getLibelle());
            doc.getArticle().setDatasMustBeEdited(false);
            return doc;
        }
        return null;
    }

	@Override
	protected void beforeRemove(LMBDocLineStandard doc) {

	}

    /**
     * Side effect at collection time: as soon as this sale has lines, every serial row of its
     * stored lines is deleted right away. The method then returns one insert per serial currently
     * in memory, so the serials in the table are rebuilt from the in-memory lines. A sale with no
     * lines deletes nothing and adds no extras.
     */
    private List<LMBExtraUpdate> getExtraUpdatesVentesContenu() {
        List<LMBExtraUpdate> extras = new ArrayList<>();

        if (getContentList().isEmpty()) {
            return extras;
        } else {
            List<Object> idVentesContenu = QueryExecutor.rawSelectValues("SELECT id_vente_contenu FROM ventes_contenu WHERE id_vente = " + getKeyValue());
            String list = StringUtils.join(idVentesContenu, ",");
            QueryExecutor.rawQuery("DELETE FROM ventes_contenu_sn WHERE id_vente_contenu IN (" + list + ")");
        }

        // Iterates over a copy of the lines, so the line list is not walked while the save changes
        // it.
        for (LMBDocLineVente line : getContentListCopy()) {
            for (VentesContenuSN sn : line.getSerials()) {
                ContentValues cv = VentesContenuSN.getContentValues(sn);
                extras.add(new LMBExtraUpdate("ventes_contenu_sn", cv, "id_ventes_contenu_sn", 0, sn));
            }
        }

        return extras;
    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        List<LMBExtraUpdate> extras =  super.getExtraUpdates();
        extras.addAll(getExtraUpdatesVentesContenu());
        return extras;
    }

    @Override
	public List<LMBExtraDelete> getExtraDeletes() {
    	List<LMBExtraDelete> extras = super.getExtraDeletes();
        extras.add(new LMBExtraDelete("liaisons_ventes_ventes", "id_vente_source", getKeyValue()));
    	extras.add(new LMBExtraDelete("liaisons_ventes_ventes", "id_vente_cible", getKeyValue()));
		return extras;
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();
		params.put("ticket_emis", strTicketEmisInfos != null ? strTicketEmisInfos : new JSONArray());
		return params;
	}

	@Override
	public LMBDocLineVente fromJsonObject(JSONObject jsonObject) {
		return new LMBDocLineVente(this, getModeCalcul(), jsonObject);
	}

	@Override
	public String getContentKeyName() {
		return "id_vente_contenu";
	}

	@Override
	public String getContentTableName() {
		return "ventes_contenu";
	}

	@Override
	public String getContentDocKeyRefName() {
		return "id_vente";
	}
	@Override
	public String getContentParentKeyName() {
		return "parent_id_vente_contenu";
	}

	/**
	 * The table and key names below are the ones hard-coded in the raw queries of this class
	 * (ventes, id_vente).
	 */
	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getEvtModelName() {
		return EVT_MODEL_NAME;
	}

	@Override
	public String getRefColName() {
		return REF_TICKET;
	}

	/**
	 * The status column is the same key used by getStatut, setWaiting, setValidated and
	 * saveStatus.
	 */
	@Override
	public String getStatusesColName() {
		return VENTE_STATUS;
	}

	@Override
	public List<VenteStatus> getPossiblesStatus() {
		return Arrays.asList(VenteStatus.values());
	}

	@Override
	public String getNicePrefix() {
		return "TIC-";
	}

	@Override
	public String getDisplayableLabel() {
		return CommonsCore.getResourceString(R.string.ticket);
	}

	@Override
	public String getHeaderTicketLib(Context context) {
		return CommonsCore.getResourceString(context, R.string.ticket);
	}

	@Override
	public int getIdRefType() {
		return 21;
	}

	@Override
	public String getDatefield() {
		// The validation date is the sale's reference date; isAllowToCreate also counts sales by
		// it, and cancel fills it with the current time.
		return "date_validation";
	}

	@Override
	public String getObjectLib() {
		return "ventes";
	}

	@Override
	public SequenceNumber getSequenceNumberMode() {
		return SequenceNumber.MODE_VENTE;
	}

	@Override
	public String getModeleName(Context context) {
		return context.getString(R.string.limit_ventes);
	}

	@Override
	public Fonctionnalites.IntegerFonctionnalite getRefLimitationBDD() {
		return Fonctionnalites.limit.nbVentesTotal;
	}

	/**
	 * Runs only under the GL application template, and every line is treated as a standard line.
	 */
	public void refreshLibellesLinesRetourFromLMB() {
		if (ApplicationTemplate.isGL()) {
			for (LMBDocLine line : getContentList()) {
				((LMBDocLineStandard) line).refreshLibelleLineRetour();
			}
		}
	}

	/**
	 * Vérifie que la limite mensuelle de ventes n'est pas atteinte (0 : pas de limite)
	 */
	@Override
	public boolean isAllowToCreate() {
		// Counts the sales whose validation date falls between the first hour of the first day of
		// the current month and now. Example: with a limit of 500, 499 counted sales allow a new
		// one and 500 refuse it; a limit of 0 always allows.
		Date now = new Date();
		long nbVentesMois = QueryExecutor.getCountOf(SQL_TABLE, new DateFilter(SQL_TABLE, "date_validation", DateUtils.getDateAtFirstHourOfDay(DateUtils.getFirstDayOfMonth(now)), now).generateSqlitePart());
		int limite = Fonctionnalites.limit.nbVentesMois.get();
		return limite == 0 || nbVentesMois < limite;
	}

	public void setCommande(LMBCommande commande) {
		this.commande = commande;
	}

	/**
	 * True when either a persisted order liaison or the in-memory order exists.
	 */
	public boolean hasRelatedCommande() {
		return getRelatedCommande() != null;
	}

	public LMBCommande getRelatedCommande() {
		// The persisted liaison takes precedence; the field set by setCommande is used only when
		// no liaison is found.
		LMBCommande res = (LMBCommande) getLiaison(getUnitaryLiaisonCommande());
		if (res != null) {
			return res;
		}
		return commande;
	}


	/**
	 * Describes the order link through liaisons_commandes_ventes, keyed by id_vente on this side
	 * and id_commande on the order side.
	 */
	public UnitaryLiaison getUnitaryLiaisonCommande() {
		return new UnitaryLiaison(new LMBCommande(), "liaisons_commandes_ventes", 4, PRIMARY, "id_commande");
	}

	public LMBDevis getRelatedDevis(){
		// Same lookup pattern through liaisons_devis_ventes, keyed by id_devis on the quote side.
		UnitaryLiaison[] unitaryLiaison = new UnitaryLiaison[]{new UnitaryLiaison(new LMBDevis(), "liaisons_devis_ventes", 6, PRIMARY, "id_devis")};
		return (LMBDevis) getLiaison(unitaryLiaison[0]);
	}

    @Override
    public String getSourceType() {
        return TIC_SOURCE_TYPE;
    }

	@Override
	public void setNumCarteFidelite(String s) {
		setData(NUMERO_FIDELITE, s);
	}

	@Override
	public String getNumCarteFidelite() {
		return getDataAsString(NUMERO_FIDELITE);
	}

	@Override
	public String getAMTableName() {
		return "am_ventes";
	}

	@Override
	public String getAMKeyName() {
		return "id_am_vente";
	}

	@Override
	public AMDocLine createAMLine(long idAMLine, long idArticle, long idDocLine, JSONObject features) {
		return new AMDocLine.Vente(idAMLine, getKeyValue(), idArticle, idDocLine, features);
	}

	@Override
	public AMDocLine createAMLine(JSONObject jsonData) {
		return new AMDocLine.Vente(jsonData);
	}

	/**
	 * Retourne tous les documents lié à ce présent document
	 * entre autre des commande/retours etc...
	 */
	@Override
	public List<LMBAbstractDocument> getAllRelatedDocs(){
		// The return target is added without a null check because hasRetour has just proved it
		// exists, while the return source is checked. The sale itself is added directly only when
		// no order is linked; otherwise the order's own related documents are added.
		List<LMBAbstractDocument> docs = new ArrayList<>();

		if(hasRetour()){
			docs.add(getRetourVenteCible());
		}

		if(isRetour()){
			LMBVente venteSource = getRetourVenteSource();
			if(venteSource != null){
				docs.add(venteSource);
			}
		}

		LMBCommande commande = getRelatedCommande();
		if(commande != null){
			docs.addAll(commande.getAllRelatedDocs());
		}
		else {
			docs.add(this);
		}

		return docs;
	}

	@Override
	public boolean hasRelatedDocs() {
		// Each call can run up to three liaison lookups, one for each kind of link.
		return this.hasRetour() || this.isRetour() || this.hasRelatedCommande();
	}

	/**
	 * @return	: retourne la vente a partir de laquelle il y a eu un retour
	 */
	@Deprecated
	public LMBVente getRetourVenteSource(){
		// Finds the liaisons_ventes_ventes row where this sale is id_vente_cible and loads the
		// sale named in id_vente_source.
		return (LMBVente) getLiaison(new UnitaryLiaison(new LMBVente(), "liaisons_ventes_ventes", 1, "id_vente_cible", "id_vente_source"));
	}

	/**
	 * Retourne la vente ou il y a eu le retour
	 */
	@Deprecated
	public LMBVente getRetourVenteCible(){
		// The reverse lookup: this sale is id_vente_source, and the sale found is the one that
		// took the return.
		return (LMBVente) getLiaison(new UnitaryLiaison(new LMBVente(), "liaisons_ventes_ventes", 1, "id_vente_source", "id_vente_cible"));
	}

	/**
	 * Utilise un DetailLineHelper pour déterminer le prix unitaire de l'article
	 */
	@Override
	public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, OnResultAddDocLine listener) {
		// DetailLineHelper works out the unit price and its detail from the article, the quantity
		// and the sale's tariff; the overload that takes an explicit price then adds the line.
		DetailLineHelper detailLineHelper = new DetailLineHelper(article, qte, getIdTarif());
		return addDocLineStdImpl(article, detailLineHelper.getPuTtc(), detailLineHelper.getDetailPu(), qte, listener);
	}

	@Override
	public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine listener) {
		// No source is given. The line gets the next line number, the sale's tariff and its zone,
		// and reading the zone can store the default zone first.
		LMBDocLineVente docLineVente = new LMBDocLineVente(getKeyValue(), getModeCalcul(), null, article, qte, detailPu, pu, comment, article.getTaxes(), getNextNumLine(), getIdTarif(), getIdZone());
		return addDocLineStdImpl(docLineVente, listener);
	}

	@Override
	public long addDocLineStdImpl(SourceAddArticle source, LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, final OnResultAddDocLine listener) {
		// Same as the previous overload, except that the caller's source is kept on the line.
		LMBDocLineVente docLineVente = new LMBDocLineVente(getKeyValue(), getModeCalcul(), source, article, qte, detailPu, pu, comment, article.getTaxes(), getNextNumLine(), getIdTarif(), getIdZone());
		return addDocLineStdImpl(docLineVente, listener);
	}

    /**
     * Builds the line through LMBDocLineVenteTest with the caller's helper and taxes, then adds it
     * like any other line.
     */
    public long addDocLineStdImplTest(LMBArticle article, DetailLineHelper detailLineHelper, BigDecimal qte, String comment, List<LMBTaxe> listeTaxes, final OnResultAddDocLine listener) {
        LMBDocLineVente docLineVente = new LMBDocLineVenteTest(getKeyValue(), getModeCalcul(), article, detailLineHelper, qte, comment, listeTaxes, getNextNumLine(), getIdTarif(), getIdZone());
        return addDocLineStdImpl(docLineVente, listener);
    }

    @Override
	public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idLineArticleParent, List<DocLineCarac> caracs, final OnResultAddDocLine listener) {
		// The taxes default to the article's own taxes.
		return addDocLineStdImpl(article, qte, detailPu, pu, idLineArticleParent, article.getTaxes(), caracs, listener);
	}

	@Override
	public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idLineArticleParent, List<LMBTaxe> taxes, List<DocLineCarac> caracs, final OnResultAddDocLine listener) {
		// The comment is empty, and the parent line id is set after construction so that the new
		// line is attached under its parent line.
		LMBDocLineVente doc = new LMBDocLineVente(getKeyValue(), getModeCalcul(), article, qte, detailPu, pu, "", taxes, caracs, getNextNumLine(), getIdTarif(), getIdZone());
		doc.setIdParentLine(idLineArticleParent);
		return addDocLineStdImpl(doc, listener);
	}

	@Override
	public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, List<LMBTaxe> taxes, List<DocLineCarac> caracs, int numLine, final OnResultAddDocLine listener) {
        // The caller chooses the line number here instead of getNextNumLine; the last argument is
        // a fresh empty list.
        LMBDocLineVente docLineVente = new LMBDocLineVente(getKeyValue(), getModeCalcul(), null, article, qte, detailPu, pu, comment, taxes, caracs, numLine, getIdTarif(), getIdZone(), new ArrayList<>());
        return addDocLineStdImpl(docLineVente, listener);
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                REF_TICKET,
                "ref_lmb",
                "ref_externe_1",
                "id_vendeur",
                "id_client",
                "nom_client",
                "date_saisie",
                "date_validation",
                VENTE_STATUS,
                GAIN_POINTS_FIDELITE,
                "montant_ht",
                "montant_ttc",
                "ca_ht",
                "ca_ttc",
                "detail_taxes",
                "montant_reglements",
                "detail_reglements",
                "reglements_annules",
                "signature_base64",
                "note",
                "codec_remise_globale",
                "detail_fidelites",
                LIB,
                ID_CAISSIER,
                "code_barre",
                CODE_CAISSE,
                NORME,
                "id_tarif",
                "contact_ref_interne",
                getUuidCol(),
                "mode",
                ID_VENTE_MOTIF_ABANDON,
                ID_VENTE_MOTIF_RETOUR,
                NUMERO_FIDELITE,
                ID_ZONE_VENTE,
				"is_degrade",
				"details_actions_lmb",
				"am_codes",
				"details_interventions_superviseur",
				"client_uuid_lm",
				"source_logiciel"
        };
    }

    @Override
    public LMBDocLineVente requestNewDocLineArticle(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment) {
        return new LMBDocLineVente(getKeyValue(), getModeCalcul(), article, qte, detailPu, pu, comment, getNextNumLine(), getIdTarif(), getIdZone());
    }

	@Override
	public String getReference() {
		return getDataAsString(REF_TICKET);
	}

    @Override
    public String getDocTypeString() {
        return LMDocument.DocTypes.tic.name();
    }

    @Override
	public WrapperType getWrapperType() {
		return WrapperType.tic;
	}

	@Override
	public boolean isValidated() {
		return getStatut() == VenteStatus.validee || getStatut() == VenteStatus.valide;
	}

	public void setCancelled() {
		// Changes only the in-memory status. Unlike cancel, it writes nothing to the database and
		// leaves the amounts and the validation date untouched.
		setData(VENTE_STATUS, VenteStatus.annule);
	}

	@Override
	public void removeRelatedEffetArticle() {
		super.removeRelatedEffetArticle();
		// Also removes this sale's rows in vente_effets after the parent's cleanup.
		QueryExecutor.rawQuery("DELETE FROM vente_effets WHERE id_vente = '"+getKeyValue()+"'");
	}

	@Override
	public boolean isCancelled() {
		return getStatut() == VenteStatus.annule;
	}

	@Override
	public boolean canAttachSignature() {
		// True as soon as one payment is related to the client; a sale without payments returns
		// false.
		for (Reglement reglement : getReglements().getList()){
			if(reglement.isRelatedToClient()){
				return true;
			}
		}
		return false;
	}

	@Override
	public long getIdZone() {
		// Reading the zone can write to the data map: a negative stored zone is replaced by the
		// default zone and saved back. Example: -1 becomes the default zone id, while 0 is
		// returned unchanged.
		if(getDataAsLong(ID_ZONE_VENTE) < 0 ) {
			setIdZone(LMBZoneVente.getDefautId());
		}
		return getDataAsLong(ID_ZONE_VENTE);
	}

	@Override
	public void setIdZone(long idZone) {
		setData(ID_ZONE_VENTE, idZone);
	}


	/**
	 * True when at least one line asks for more than its article has in stock.
	 */
	public boolean isOutOfStock() {
		return !getLinesOutOfStock().isEmpty();
	}

    public List<Pair<VentesContenuSN, LMBDocLineVente>> getSerialsUsedFromDocLines() {
        // Flattens each serial together with the line that carries it; lines that are not sale
        // lines are skipped.
        List<Pair<VentesContenuSN, LMBDocLineVente>> res = new ArrayList<>();
        for (LMBDocLine line : getContentListCopy()) {
            if (!(line instanceof LMBDocLineVente)) {
                continue;
            }
            LMBDocLineVente venteLine = (LMBDocLineVente) line;
            List<VentesContenuSN> serials = venteLine.getSerials();
            for (VentesContenuSN sn : serials) {
                res.add(new Pair<VentesContenuSN, LMBDocLineVente>(sn, venteLine));
            }
        }
        return res;
    }

	/**
	 * A line is counted only when its article manages stock and the line quantity is strictly
	 * greater than the stock. Example: quantity 3 against stock 2 is out of stock, while 2 against
	 * 2 is not. Every line is treated as a standard line.
	 */
	public List<LMBDocLineStandard> getLinesOutOfStock() {
		List<LMBDocLineStandard> res = new ArrayList<>();
		for (LMBDocLine venteLine : getContentListCopy()) {
			LMBDocLineStandard line = (LMBDocLineStandard) venteLine;
			LMBArticle article = line.getArticle();
			if (article.haveGestionStock() && line.getQuantity().compareTo(article.getStock()) > 0) {
				res.add(line);
			}
		}
		return res;
	}

	public boolean hasRetour() {
		// Runs a liaison lookup on every call; nothing is cached.
		return getRetourVenteCible() != null;
	}

	/**
	 * Creates the cache on first use and ignores a sale whose bar code equals that of one already
	 * listed.
	 */
	public void addVenteSource(LMBVente vente) {
		if (ventesSources == null) {
			ventesSources = new ArrayList<>();
		}

		boolean skip = false;
		for (LMBVente ventesSource : ventesSources) {
			if(ventesSource.getCodeBarre().equals(vente.getCodeBarre())){
				skip = true;
			}
		}
		if(!skip){
			ventesSources.add(vente);
		}
	}

	public List<LMBVente> getVentesSources() {
		// The first call fills the cache from the lines. Later calls return the same list even if
		// the lines changed, unless addVenteSource has added to it.
		if (ventesSources != null) {
			return ventesSources;
		}
		return ventesSources = getVentesSourcesLocal();
	}

	public List<LMBVente> getVentesSourcesLocal() {
		// For each return line, each distinct source bar code is loaded once, in the order first
		// seen. Bar codes with no matching sale are skipped, and a sale without return lines gives
		// an empty list.
		List<LMBVente> sources = new ArrayList<>();
		List<LMBDocLineVente> lines = getDocLinesOrigineRetour();
		if (lines.isEmpty()) {
			return sources;
		}
		List<String> listeCodeBarre = new ArrayList<>();
		for (LMBDocLineVente docLine : lines) {
			DetailsQte detailsQte = docLine.getDetailsQte();
			if(detailsQte == null){
				continue;
			}
			if (!detailsQte.getOrigine().equals(DetailsQte.Origine.RETOUR)) {
				continue;
			}
			List<DetailsQte.InstanceRetour> retours = detailsQte.getRetourList();
			for (DetailsQte.InstanceRetour retour : retours) {
				String codeBarreVente = retour.getCodeBarreVente();
				if (!listeCodeBarre.contains(codeBarreVente)) {
					listeCodeBarre.add(codeBarreVente);
					// The bar code is escaped with sqlEscapeString before it goes into the where
					// clause.
					String escaped = DatabaseUtils.sqlEscapeString(codeBarreVente);
					LMBVente vente = (LMBVente) UIFront.get(LMBVente.class, "code_barre = " + escaped, false);
					if (vente != null) {
						sources.add(vente);
					}
				}
			}
		}
		return sources;
	}

	/**
	 *
	 * @return Renvoie les docLine provenant d'une vente
	 */
	public List<LMBDocLineVente> getDocLinesOrigineRetour() {
		// Works on a copy of the lines. Lines without quantity details are skipped, and only the
		// RETOUR origin is kept; free returns use RETOUR_LIBRE instead.
		List<LMBDocLineVente> lines = new ArrayList<>();
		for (LMBDocLineVente docLine : getContentListCopy()) {
			DetailsQte detailsQte = docLine.getDetailsQte();
			if(detailsQte == null){
				continue;
			}
			if (detailsQte.is(DetailsQte.Origine.RETOUR)) {
				lines.add(docLine);
			}
		}
		return lines;
	}

	public HashMap<String, LMBDocLineVente> getHashDocLinesOrigineRetour() {
		// Keyed by the uuid of the original line. If two return lines point to the same original,
		// the later one replaces the earlier.
		HashMap<String, LMBDocLineVente> docLineHashMap = new HashMap<>();
		for (LMBDocLineVente docLine : getContentListCopy()) {
			DetailsQte detailsQte = docLine.getDetailsQte();
			if (detailsQte != null && detailsQte.is(DetailsQte.Origine.RETOUR)) {
				docLineHashMap.put(docLine.getUuidOrigine(), docLine);
			}
		}
		return docLineHashMap;
	}

    public List<LMBDocLineVente> getDocLinesOrigineRetourLibre(){
        // Same filter as getDocLinesOrigineRetour, but for lines whose origin is RETOUR_LIBRE.
        List<LMBDocLineVente> lines = new ArrayList<>();
        for(LMBDocLineVente docLine : getContentListCopy()) {
            DetailsQte detailsQte = docLine.getDetailsQte();
			if(detailsQte == null){
				continue;
			}
			if (docLine.getDetailsQte().is(DetailsQte.Origine.RETOUR_LIBRE)) {
                lines.add(docLine);
            }
        }
        return lines;
    }

	/**
	 *
	 * @return les docLine qui sont retourné
	 */
	public List<LMBDocLineVente> getDocLinesRetour() {
		// Looks from the other side: these are lines of this sale that other sales have returned,
		// found through a non-empty list of return instances. It iterates over the live line list,
		// not a copy.
		List<LMBDocLineVente> lines = new ArrayList<>();
		for (LMBDocLineVente docLine : getContentList()) {
			DetailsQteRetour detailsRetour = docLine.getDetailsQteRetour();
			if(detailsRetour == null){
				continue;
			}
			List<?> list = detailsRetour.getListInstancesRetour();
			if (!list.isEmpty()) {
				lines.add(docLine);
			}
		}
		return lines;
	}

	/**
	 * Verifie que uniquement des lignes de retour existent sur cette vente
	 */
	public boolean isVenteContainsOnlyLinesRetour(){
		// Compares only the counts of lines. Example: a sale with no lines gives 0 == 0 and
		// therefore true.
		List<LMBDocLineVente> docLines = getContentListCopy();
		List<LMBDocLineVente> docLinesRetour = getDocLinesRetour();
		if(docLinesRetour.size() == docLines.size()){
			return true;
		}
		return false;
	}

	public static List<LMBVente> getVentesFromDocLinesRetour(LMBVente venteRetour){
		// A sale that is not a return gives an empty list. The distinct source bar codes are
		// loaded in one query; example: codes A and B give code_barre IN ('A', 'B').
		List<LMBVente> sources = new ArrayList<>();

		if(!venteRetour.isRetour()){
			return sources;
		}
		List<String> listeCodeBarre = new ArrayList<>();
		List<LMBDocLineVente> lines = venteRetour.getDocLinesOrigineRetour();
		for (LMBDocLineVente docLine : lines) {
			DetailsQte detailsQte = docLine.getDetailsQte();
			if(detailsQte == null){
				continue;
			}
			List<String> listeCodeBarreVente = detailsQte.getListCodeBarreVente();
			for (String codeBarreVente : listeCodeBarreVente) {
				if (!listeCodeBarre.contains(codeBarreVente)) {
					listeCodeBarre.add(codeBarreVente);
				}
			}
		}
		if(!listeCodeBarre.isEmpty()){
			String list = StringUtils.join(listeCodeBarre, "', '");
			LMBSimpleSelect select = new LMBSimpleSelect(LMBVente.class, "code_barre IN ('" + list + "')");
			sources = UIFront.getListOf(select);
		}
		return sources;
	}

	/**
	 * La vente contient un retour basé sur les lignes de vente d'origine ;
	 * les lignes de retour libre ne sont prises en compte que si retourLibre est vrai
	 */
	@Override
	public boolean hasDocLineRetour(boolean retourLibre) {
		// Origin-based return lines decide first. Free return lines are looked at only when no
		// origin line exists and retourLibre is true.
		boolean retourOrigine = !getDocLinesOrigineRetour().isEmpty();
		if(!retourOrigine && retourLibre){
			retourOrigine = !getDocLinesOrigineRetourLibre().isEmpty();
		}
		return retourOrigine;
	}


	public boolean hasAnyRetournableArticle(){
		// Uses the rule without the free-return article check.
		return hasAnyRetournableArticle(false);
	}

	public boolean hasAnyRetournableArticle(boolean retourLibre) {
        // The first line whose return is still possible qualifies. When retourLibre is true, its
        // article must also allow returns. When retourLibre is false, the article flag is not
        // checked, but it is still logged if the line is skipped for another reason.
        for (LMBDocLineVente docLine : getContentListCopy()) {
            boolean isRetour = docLine.hasRetourPossible();
			boolean isArticleRetournable = docLine.getArticle().getVeAllowRetours();
            if ((retourLibre && !isArticleRetournable) || !isRetour) {
				if(!isArticleRetournable){
					Log_Dev.retourArticle.i(LMBVente.class, "hasAnyRetournableArticle","Ligne " + docLine.getLibelle() + " non retournable, l'article n'est pas retournable");
				}
				if(!isRetour){
					Log_Dev.retourArticle.i(LMBVente.class, "hasAnyRetournableArticle","Ligne " + docLine.getLibelle() + " non retournable, la ligne a déjà été entierement retournée");
				}
				continue;
			}
			Log_Dev.retourArticle.i(LMBVente.class, "hasAnyRetournableArticle","Possible pour article " + docLine.getArticle().getKeyValue()  + " : " + docLine.getLibelle());
			return true;
        }
        return false;
    }

	public boolean hasDocLineRetourModeDegrade(){
		// Reads the raw details_retour JSON of each origin-return line; a missing mode_degrade key
		// counts as false.
		List<LMBDocLineVente> docLinesRetour = getDocLinesOrigineRetour();
		for(LMBDocLineVente docLine : docLinesRetour){
			JSONObject detailsRetour = Utils.JSONUtils.getJSONObject(docLine.getDataAsString("details_retour"));
			if(Utils.JSONUtils.getBoolean(detailsRetour, "mode_degrade", false)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Regarde si la vente a au moins une ligne retournée
	 * La vente peut être quelconque (pas forcément une vente de retour)
	 */
	public boolean hasDocLinesReturned() {
		// Works on any sale, not only on return sales.
		for (LMBDocLineVente docLine : getContentListCopy()) {
			if (docLine.hasRetour()) {
				return true;
			}
		}
		return false;
	}

	public BigDecimal getQteCanBeReturned() {
		// Adds sold minus already returned over lines with a positive quantity whose article is
		// missing or allows returns. Example: a line of 3 with 1 returned and a line of -1 give a
		// total of 2.
		BigDecimal ret = BigDecimal.ZERO;
		for (LMBDocLineVente docLine : getContentListCopy()) {
			boolean ligneEstPresenteDansRetour0 = docLine.getQuantity().compareTo(BigDecimal.ZERO) > 0;
			LMBArticle article = docLine.getArticle();
			boolean articleAutoriseUnRetour = (article == null || article.getVeAllowRetours());
			if (ligneEstPresenteDansRetour0 && articleAutoriseUnRetour) {
				ret = ret.add(docLine.getQuantity().subtract(docLine.getQteRetour()));
			}
		}
		return ret;
	}

	public RetourArticleStatut isReturnedArticle(long... articleIDs) {
		// Finds the return sales that cover these articles. With none, the result is NOT_RETURNED.
		List<Long> idsVenteRetour = DocumentUtils.getIdsVenteRetour(getKeyValue(), articleIDs);
		if(idsVenteRetour.isEmpty()) return RetourArticleStatut.NOT_RETURNED;

		List<LMBVente> ventesRetour = new ArrayList<>();
		for (Long idVenteRetour : idsVenteRetour) {
			ventesRetour.add((LMBVente) UIFront.getById(new LMBSimpleSelectById(LMBVente.class, idVenteRetour)));
		}

		// un retour en cours ou en attente prime sur un retour validé
		boolean retourValide = false;
		// Example: return sales in states validee and enattente give RETURNING. Sales that are
		// only cancelled, or only in the valide spelling, give null, not NOT_RETURNED.
		for (LMBVente ventePotentiellementRetournee : ventesRetour) {
			VenteStatus statut = ventePotentiellementRetournee.getStatut();
			if (VenteStatus.enattente == statut || VenteStatus.encours == statut)
				return RetourArticleStatut.RETURNING;
			else if (VenteStatus.validee == statut)
				retourValide = true;
		}
		return retourValide ? RetourArticleStatut.RETURNED : null;
	}

	public boolean containsDocLineRetourSameOrigine(LMBDocLineVente ventePotentielleRetour) {
		// Walks the lines by index and compares quantity details with isSameAs. If either side has
		// no details, that pair never matches.
		for (int i = 0; i < getSize(); i++) {
			LMBDocLineVente docLine = getLine(i);
			DetailsQte detailsQte = docLine.getDetailsQte();
			DetailsQte detailsQteToCheck = ventePotentielleRetour.getDetailsQte();
			if (detailsQte != null && detailsQteToCheck != null && detailsQte.isSameAs(detailsQteToCheck)){
				return true;
			}
		}

		return false;
	}

	public boolean isRetour() {
		// Uses the inherited no-argument form of hasDocLineRetour.
		return this.hasDocLineRetour();
	}

	@Override
	public void declencherArticlesEffets(LMBArticleEffetAssocie.Declenchement declenchement, ArticlesEffetsProcess.ListenerArticlesEffets listener){
		// Article effects for a sale are handled by the sale-specific effect class, with this sale
		// as the document.
		LMBVenteEffet.declencher(declenchement, this, listener);
	}

	@Override
	public List<LMDocument.DocumentOptions> getDocumentOptions() {
		// A sale offers general options, putting on hold, a global discount and marketing
		// animation.
		List<LMDocument.DocumentOptions> options = new ArrayList<>();
		options.add(LMDocument.DocumentOptions.OPTIONS_GENERALES);
		options.add(LMDocument.DocumentOptions.MISE_EN_ATTENTE);
		options.add(LMDocument.DocumentOptions.REMISE_GLOBALE);
		options.add(LMDocument.DocumentOptions.ANIMATION_MARKETING);
		return options;
	}

	public boolean containsRetourLibre() {
		// Only a free-return line with a strictly negative quantity counts; a free-return line at
		// zero or above does not.
		for (LMBDocLineVente docLine : getContentListCopy()) {
			if (docLine.isRetourLibre() && docLine.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * validee and valide share the same label, and annule uses the cancelled label of another
	 * document type.
	 */
	public enum VenteStatus implements withDisplayableLib {
		encours(R.string.status_vente_active),
		validee (R.string.status_vente_validated),
		valide (R.string.status_vente_validated),
		enattente(R.string.status_vente_waiting),
		aregler(R.string.status_vente_a_regler),
		annule(R.string.status_blc_cancelled);

		private int id;

		VenteStatus(int id) {
			this.id = id;
		}

		public String getName(Context context) {
			return CommonsCore.getResourceString(context, id);
		}

		@Override
		public int getIdentifiant() {
			return id;
		}

		@Override
		public String getDisplayableLib(Context context) {
			return getName(context);
		}

		public static VenteStatus get(String status) {
			// Any name that is not a constant, null included, falls back to encours, because every
			// exception from valueOf is caught.
			try {
				return valueOf(status);
			}catch (Exception e){
				return encours;
			}
		}
	}

	public boolean canBePartiallyPaid() {
		// A sale is never marked as partly payable.
		return false;
	}

	/**
	 * Met le panier en attente et en informe l'afficheur client
	 */
	public void setWaiting() {
		// The customer display, when one exists, receives a background screen; success or failure
		// is only logged. The status is changed in memory after the history trace and is not
		// written to the database here.
		Log_Dev.afficheur_client.d(getClass(), "setWaiting()", "panier mis en attente");
		DisplayAction.DisplayBackground cd = new DisplayAction.DisplayBackground();
		CustomerDisplay customerDisplay = CustomerDisplayModel.getCurrent();
		if (customerDisplay != null) {
			customerDisplay.display(new LineDisplayerCallback() {
				@Override
				public void onSuccess() {
					Log_Dev.afficheur_client.d(getClass(), "sendMessage", "onSuccess");
				}

				@Override
				public void onFailed() {
					Log_Dev.afficheur_client.e(getClass(), "sendMessage", "onFailed");
				}
			}, cd);
		}

		new HistoriqueAction.PANIER_ATTENTE_REPRISE(this, HistoriqueAction.PANIER_ATTENTE_REPRISE.Type.mise_en_attente).trace();
		setData(VENTE_STATUS, VenteStatus.enattente);
	}

    public void setARegler() {
        // Changes only the in-memory status.
        setData(VENTE_STATUS, VenteStatus.aregler);
    }

	public boolean isARegler() {
		return getStatut() == VenteStatus.aregler;
	}

	@Override
	public void setEnCours() {
		setData(VENTE_STATUS, VenteStatus.encours);
	}

	public boolean isActive() {
		return getStatut() == VenteStatus.encours;
	}

    /**
     * Mise à jour automatique de stock à la validation du document.
     */
    @Override
    public boolean updateStockOnValidationAllowed() {
        // Reads the field, not the no_stock_move data key, so a sale rebuilt from a parcel or from
        // a row reports true again.
        return updateStockOnValidation;
    }

    public void disableUpdateStockOnValidation() {
        updateStockOnValidation = false;
        // Also writes no_stock_move = 1 into the data map.
        setData(VENTE_NO_STOCK_MOVE, 1);
    }

	public VenteStatus getStatut() {
		// Parsed on every call from the stored string, with unknown values mapped to encours.
		return VenteStatus.get(getDataAsString(VENTE_STATUS));
	}

	@Override
	public String getDisplayableStatut(Context context) {
		return getStatut().getName(context);
	}

	@Override
	public boolean printTva() {
		return true;
	}

	@Override
	public boolean acceptPayments() {
		return true;
	}

	@Override
	public ContentValues getContentValues() {
		// Before the parent builds the row values, a blank reference or one ending in "-1" is
		// replaced by getNiceId. If the terminal has a cash drawer, the drawer's key is stored as
		// the register code.
		String ref = getReference();
		if(StringUtils.isBlank(ref) || ref.endsWith("-1")){
            setData(REF_TICKET, getNiceId());
        }

		if(TerminalCaisseHolder.getInstance().hasTiroir()) {
			String codeCaisse = TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() + "";
			setCodeCaisse(codeCaisse);
		}
		return super.getContentValues();

	}

	@Override
	public boolean manageAM() {
		return true;
	}

	@Override
	public boolean hasDuplicataManagement() {
		return true;
	}

	@Override
	public boolean hasToBePrint() {
		return false;
	}

	@Override
	public boolean hasFidelityManagement() {
		return true;
	}

	@Override
	public boolean ticketForNF() {
		return true;
	}

	@Override
	public void cancelDocument() {

	}

	@Override
	public void validate() {
		super.validate();
		if (getClient() != null) {
			getClient().createClientAchats(this);
		}
		// Serial stock moves and per-vendor rows are written only while date_validation is still
		// blank, so a sale that already carries a validation date does not write them again.
		if(StringUtils.isBlank(getDataAsString("date_validation"))){
			updateDocLinesStocksSN();
			updateDocLinesVentesVendeurs();
		}

        String codeBarre = getCodeBarre();
        // A bar code that is already present is kept, so validating again does not change the
        // ticket's code.
        if (codeBarre == null || codeBarre.isEmpty()) {
			setCodeBarre(CodeBarreManager.generateBarCode(this));
		} else {
            Log_Dev.vente.d(LMBVente.class, "validate", "Code barre deja present à la validation du document  = " + codeBarre);
        }

        // effet
		ArticleEffetProcess_Document.processed(
			null,
			this,
			ArticleEffetListener.get().getRemboursementAvoir(),
			LMBArticleEffetAssocie.Declenchement.vente_validation, new GetResponse<Boolean>() {
			@Override
			public void onResponse(Boolean aBoolean) {

			}
		});

		// setValidated writes the validee status to the row before the fiscal data is built from
		// the sale.
		setValidated();
		if (Legislation.isActive()) {
			Legislation.getInstance().validateNFDatas(this);
		}

		refreshExtraParams();
	}

	@Override
	public void cancel() {
		// A cancelled sale keeps its lines but has both amounts set to zero and a validation date
		// of now, formatted for a request.
		super.cancel();
		setMontantTTC(BigDecimal.ZERO);
		setMontantHT(BigDecimal.ZERO);
		setData(VENTE_STATUS, VenteStatus.annule);
		setData("date_validation", LMBDateFormatters.getFormatterForRequest().format(new Date()));
		if(StringUtils.isBlank(getDataAsString("date_validation"))){
			updateDocLinesStocksSN();
			updateDocLinesVentesVendeurs();
		}

		// Like validate, a missing bar code is generated so that the cancelled ticket can still be
		// identified.
		if (getCodeBarre() == null || getCodeBarre().isEmpty()) {
			setCodeBarre(CodeBarreManager.generateBarCode(this));
		}

		// When legislation is active, the fiscal data is validated and an abandonment event is
		// traced.
		if (Legislation.isActive()) {
			Legislation.getInstance().validateNFDatas(this);
			JetNF.tracerJetAbandonVenteNonEnregistre(this);
		}

		// The status and date columns are written directly first, then a full save is forced.
		saveStatus();
		doSaveOrUpdate(true);
	}

	public ResultFacturation facturer(boolean relieVenteFacture) {
		// The checks run in this order: an existing invoice gives ALREADY_FACTURED even for a sale
		// that is not validated; otherwise a sale that is not validated gives CANNOT_FACTURE.
		if (hasFacture()) {
			return ResultFacturation.ALREADY_FACTURED;
		} else if (!canFacture()) {
			return ResultFacturation.CANNOT_FACTURE;
		}

		createFacture(relieVenteFacture);

		return ResultFacturation.OK;
	}

	protected void saveFacture(LMBFacture facture, boolean relieVenteFacture) {
		// The invoice is saved before the sale, and the flag is passed on only to the sale's own
		// save.
		facture.doSaveOrUpdate(false);
		doSaveOrUpdate(relieVenteFacture);
	}

	public boolean canFacture() {
		return isValidated();
	}

    /**
     * The invoice copies the client, vendor, discount instances, calculation mode and tariff, and
     * is dated now. Its lines are re-parsed from this sale's content JSON; a JSONException is
     * printed and leaves the lines unset.
     */
    private LMBFacture createFacture(boolean relieVenteFacture) {

		LMBFacture facture;
		Client client = getClient();
		LMBVendeur vendeur = getVendeur();
		Date date = Calendar.getInstance().getTime();
		long idTarif = getIdTarif();
		facture = new LMBFacture(client, vendeur, getRemiseInstances(), date, getModeCalcul(), idTarif);
		try {
			JSONObject object = new JSONObject();
            object.putOpt("contenu", getContentJsonArray());
			facture.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(facture, object));
		} catch (JSONException e) {
			e.printStackTrace();
		}


		facture.setData("montant_ht", getData("montant_ht"));
		// The invoice's TTC amount is taken from montant_reglements, the paid amount, not from the
		// sale's montant_ttc.
		facture.setData("montant_ttc", getData("montant_reglements"));
		facture.setRemises(getRemises());
		facture.setPayments(Reglements.copy(this, facture));
		// A new uuid and bar code give the invoice its own identity.
		LMBUUID.hardGenerateUUID(facture);
		facture.setCodeBarre(CodeBarreManager.generateBarCode(facture));

		// The sale's validation date, uuid and bar code stored on the invoice are what hasFacture
		// and getFacture later match on.
		facture.setDateVente(getDataAsString("date_validation"));
		facture.setData("uuid_vente", getLmUuid());
		facture.setData("code_barre_vente", getCodeBarre());

		saveFacture(facture, relieVenteFacture);

		return facture;
	}

	public void getFacture(IGetFacture iGetFacture) {
		// Matches an invoice by the sale's uuid or by its bar code. The result, which may be null,
		// is passed to the callback before this method returns.
		String uuid = getLmUuid();
		String codeBarre = getCodeBarre();
		LMBFacture facture = (LMBFacture) UIFront.get(LMBFacture.class, "uuid_vente='" + uuid + "' OR code_barre_vente='" + codeBarre+"'", true);
		iGetFacture.onGetFacture(facture);
	}

	public boolean hasFacture() {
		// True when at least one invoice row matches the sale's uuid or bar code.
		return QueryExecutor.getCountOf("factures", "uuid_vente='" + getLmUuid() + "' OR code_barre_vente='" + getCodeBarre()+"'") > 0;
	}

	public void deleteFacture(LMBFacture facture) {
		// Both the header and the line rows are matched on the invoice's key name and value.
		QueryExecutor.rawQuery("DELETE FROM " + facture.getSQLTable() + " WHERE  " + facture.getKeyName() + " = " + facture.getKeyValue());
		QueryExecutor.rawQuery("DELETE FROM " + facture.getContentTableName() + " WHERE  " + facture.getKeyName() + " = " + facture.getKeyValue());
	}

	public boolean isMotifAbandonTransfert() {
		// A motif id of 0 or less means no abandonment reason, so the answer is false without a
		// query. Otherwise LMBVentesMotifsAbandon decides from the ref_interne column.
		int idMotif = GetterUtil.getInt(getDataAsInt(ID_VENTE_MOTIF_ABANDON));
		if (idMotif > 0) {
			List<HashMap<String, Object>> motifs = QueryExecutor.rawSelect("SELECT ref_interne FROM ventes_motifs_abandon WHERE id_vente_motif_abandon = " + idMotif);
			if (motifs.size() > 0) {
				LMBVentesMotifsAbandon motif = new LMBVentesMotifsAbandon();
				motif.setDatas(motifs.get(0));
				return motif.isTransfert();
			}
		}
		return false;
	}

	public String getMotifAbandonLibelle() {
		// Gives an empty string when there is no reason id or no matching row.
		int idMotif = GetterUtil.getInt(getDataAsInt(ID_VENTE_MOTIF_ABANDON));
		if (idMotif > 0) {
			List<HashMap<String, Object>> motifs = QueryExecutor.rawSelect("SELECT lib FROM ventes_motifs_abandon WHERE id_vente_motif_abandon = " + idMotif);
			if (motifs.size() > 0) {
				return GetterUtil.getString(motifs.get(0).get("lib"));
			}
		}
		return "";
	}

	public String getMotifAbandonRef() {
		// Same lookup as getMotifAbandonLibelle, but it returns ref_interne.
		int idMotif = GetterUtil.getInt(getDataAsInt(ID_VENTE_MOTIF_ABANDON));
		if (idMotif > 0) {
			List<HashMap<String, Object>> motifs = QueryExecutor.rawSelect("SELECT ref_interne FROM ventes_motifs_abandon WHERE id_vente_motif_abandon = " + idMotif);
			if (motifs.size() > 0) {
				return GetterUtil.getString(motifs.get(0).get("ref_interne"));
			}
		}
		return "";
	}

	public interface IGetFacture {
		void onGetFacture(LMBFacture facture);
	}

	public enum ResultFacturation {
		ALREADY_FACTURED,
		CANNOT_FACTURE,
		OK
	}

	@Override
	public void validateNFDatas() {
		// When legislation is active, the ticket grand total is recorded, the norm is initialised
		// and the sale is saved.
		if (Legislation.isActive()) {
			Legislation.getInstance().enregistrerGrandTotalTicket(this);
			Legislation.getInstance().initNorme(this);
			save();
		}
	}

	@Override
	public void tracerJetAbandon() {
		JetNF.tracerJetAbandonVenteNonEnregistre(this);
	}

	@Override
	public void setValidated(){
		// The status is written both in the data map and straight to the ventes row.
		super.setValidated();
		setData(VENTE_STATUS, VenteStatus.validee);
		saveStatus();
	}

	private void saveStatus() {
		// Updates only the status and validation date columns of the row with this key; both
		// values are escaped.
		String query = "UPDATE ventes SET vente_statut = " +
				DatabaseUtils.sqlEscapeString(getDataAsString(VENTE_STATUS)) +
				", date_validation = " + DatabaseUtils.sqlEscapeString(getDataAsString("date_validation")) + " WHERE id_vente = " + getKeyValue();
		QueryExecutor.rawQuery(query);
	}

	public String getDisplayableNumber() {
		// Shows an "in progress" label while the bar code is empty, and the numeric part of the
		// bar code once it exists.
		return getCodeBarre().isEmpty() ? CommonsCore.getResourceString(R.string.in_progress) : getCodeBarreNumber();
	}

//region FACTORY_UTILS : mapping JSON <-> BEAN

	public void setIdCaissier(long idCaissier) {
		setData(ID_CAISSIER, idCaissier);
	}
	public long getIdCaissier() {
		return getDataAsLong(ID_CAISSIER);
	}

	public void setLib(String lib) {
		setData(LIB, lib);
	}

	public String getLib() {
		return getDataAsString(LIB);
	}

	public void setNote(String note) {
        setData("note", note);
    }

	public String getNote() {
		return getDataAsString("note");
	}

	@Override
	public void setCodeBarre(String codeBarre) {
		setData("code_barre", codeBarre);
	}

	@Override
	public String getCodeBarre() {
		return getDataAsString("code_barre");
	}

	public void setNorme(String norme){
		setData(NORME, norme);
	}
	public void setCodeCaisse(String codeCaisse){
		setData(CODE_CAISSE, codeCaisse);
	}

	public String getCodeCaisse() {
		return getDataAsString(CODE_CAISSE);
	}

	public LMBDocLineVente getDocLineWithUUID(String uuid) {
		// Returns the first line with this uuid, or null if there is none.
		for (LMBDocLineVente line : getContentList()) {
			if (line.getLmUuid().equals(uuid)) {
				return line;
			}
		}
		return null;
	}

	//endregion FACTORY_UTILS

	@Override
	public void writeToParcel(Parcel dest, int paramInt) {
		super.writeToParcel(dest, paramInt);
	}

	public static LMBVente createVenteRetourFrom(LMBVente vente) {
		// Without row ids, the return covers every line of the source sale.
		return createVenteRetourFrom(vente, null);
	}


	/**
	 * Builds and saves a return sale from origine. With row ids, the lines are reloaded from
	 * ventes_contenu and tagged with the search motif "RETOUR". Without ids, copies of the lines of
	 * origine are used, and every one of their ids is linked.
	 */
	public static LMBVente createVenteRetourFrom(LMBVente origine, ArrayList<Long> id_vente_contenu_concerne) {
		Client client = origine.getClient();
		LMBVendeur vendeur = origine.getVendeur();
		Date date = Calendar.getInstance().getTime();

		List ligneAUtiliser = new ArrayList<>();

		if (id_vente_contenu_concerne != null && id_vente_contenu_concerne.size() > 0) {
			// Example: ids 12 and 15 give IN ( 12,15 ). Only these rows become return lines.
			String sqlLignes = "SELECT * FROM `ventes_contenu` WHERE `id_vente_contenu` IN ( "+StringUtils.join(id_vente_contenu_concerne, ",")+" )";
			List<HashMap<String, Object>> lignesVenteContenu = QueryExecutor.rawSelect(sqlLignes);

			for (HashMap<String, Object> map : lignesVenteContenu) {
				JSONObject json = FactoryUtils.mapToJSON(map);
				SourceAddArticle sourceAddArticle = new SourceAddArticle();
				sourceAddArticle.setMotifRecherche("RETOUR");
				// Each row is parsed with the origin's key and with the search motif RETOUR.
				LMBDocLineVente lll = FactoryUtils.DocumentUtils.parseDocLineVente(origine.getKeyValue(), json, GetterUtil.getLong(map.get("id_article")), sourceAddArticle);
				ligneAUtiliser.add(lll);
			}
		}else{
			// In this case every line id of the origin is collected for the liaison, and the lines
			// come from the origin's content params.
			id_vente_contenu_concerne = new ArrayList<>();
			for (LMBDocLine ligne : origine.getContentList()) {
				id_vente_contenu_concerne.add(ligne.getKeyValue());
			}
			JSONArray jsonArray = GetterUtil.getJsonArray(origine.getParams().get("contenu"));
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonLigne = jsonArray.getJSONObject(i);
					SourceAddArticle sourceAddArticle = new SourceAddArticle();
					sourceAddArticle.setMotifRecherche("RETOUR");
					LMBDocLineVente lll = FactoryUtils.DocumentUtils.parseDocLineVente(origine.getKeyValue(), jsonLigne, GetterUtil.getLong(jsonLigne, "id_article"), sourceAddArticle);
					if (lll != null) {
						ligneAUtiliser.add(lll);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Every line gets key -1 so that it is saved as a new row. A positive quantity is negated;
		// example: 2 becomes -2.
		for (LMBDocLine ligne : (List<LMBDocLine>) ligneAUtiliser) {
			ligne.setKeyValue(-1);
			if(ligne instanceof LMBDocLineStandard){
				LMBDocLineStandard line = (LMBDocLineStandard)ligne;
				BigDecimal qte = line.getQuantity();
				if(qte.compareTo(BigDecimal.ZERO)>0){
					line.setQuantity(line.getQuantity().negate());
				}

				// Serial quantities are negated only when the line's quantity was positive, so a
				// line that was already negative keeps the signs of both its quantity and its
				// serials.
				if (line instanceof LMBDocLineVente && qte.compareTo(BigDecimal.ZERO)>0) {
					List<VentesContenuSN> list = ((LMBDocLineVente) line).getSerials();
					for (VentesContenuSN s : list){
						s.qte = s.qte.negate();
					}
				}
			}
		}
        // The return sale copies the origin's client, vendor, discount instances, calculation mode
        // and tariff, and is dated now.
        LMBVente vente = new LMBVente(client, vendeur, origine.getRemiseInstances(), date, origine.getModeCalcul(), origine.getIdTarif());
        vente.setDocLines(ligneAUtiliser);

		//creation de la liaison entre la vente
		DocLiaisons.VenteVente.createRetourLiaisonBetween(origine, vente, id_vente_contenu_concerne);
		vente.doSaveOrUpdate();

		return vente;
	}

	/**
	 *
	 * @return une vente retour complete
	 */
	public static LMBVente createRetourFrom(LMBVente origine) {
		// Unlike createVenteRetourFrom, this sale is neither saved nor linked. Its lines are
		// parsed with the new sale's key, and each sale line gets a new uuid so that it differs
		// from the original line.
		Client client = origine.getClient();
		LMBVendeur vendeur = origine.getVendeur();
		Date date = Calendar.getInstance().getTime();

		List<LMBDocLine> ligneAUtiliser = new ArrayList<>();

		LMBVente vente = new LMBVente(client, vendeur, origine.getRemiseInstances(), date, origine.getModeCalcul(),origine.getIdTarif());
		Map map = origine.getParams();

		JSONArray jsonArray = GetterUtil.getJsonArray(map.get("contenu"));
		for(int i=0; i<jsonArray.length(); i++){
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				SourceAddArticle sourceAddArticle = new SourceAddArticle();
				sourceAddArticle.setMotifRecherche("RETOUR");
				LMBDocLineVente lll = FactoryUtils.DocumentUtils.parseDocLineVente(vente.getKeyValue(), json, GetterUtil.getLong(json, "id_article"), sourceAddArticle);
				if(lll != null){
					ligneAUtiliser.add(lll);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (LMBDocLine ligne : ligneAUtiliser) {
			ligne.setKeyValue(-1);
			if (ligne instanceof LMBDocLineStandard) {
				LMBDocLineStandard line = (LMBDocLineStandard) ligne;
				BigDecimal qte = line.getQuantity();
				if (qte.compareTo(BigDecimal.ZERO) > 0) {
					line.setQuantity(line.getQuantity().negate());
				}

				// Here serial quantities are negated on every sale line, whatever the sign of the
				// line quantity was.
				if (line instanceof LMBDocLineVente) {
					LMBDocLineVente ligneTemp = (LMBDocLineVente)line;
					List<VentesContenuSN> list = ligneTemp.getSerials();
					for (VentesContenuSN s : list) {
						s.qte = s.qte.negate();
					}
					LMBUUID.generateUUID(ligneTemp);
				}
			}
		}
		vente.setDocLines(ligneAUtiliser);

		return vente;
	}

	@Override
	public long addLineFrom(LMDocument target, LMBDocLineWithCarac docLine, int qteNbDecimales) {
		// Order-origin lines keep their full quantity through the quantity overload; every other
		// kind of line uses the parent's rule.
		return docLine instanceof LMBDocLineCdc ? addLineFrom(target, docLine, docLine.getQuantity(), qteNbDecimales) : super.addLineFrom(target, docLine, qteNbDecimales);
	}

	/**
	 * Crée une vente à partir d'un document quelconque
	 */
	public static LMBVente createVenteFrom(LMDocument origine){
		return createVenteFrom(origine, false);
	}
	/**
	 * Builds an unsaved sale (saving disabled) dated now, without discount instances at
	 * construction. It copies the lines, with avecVivants passed on, and the line infos. It then
	 * copies the amounts, payments, discounts, loyalty details, client uuid and, when the origin
	 * has them, its characteristics.
	 */
	public static LMBVente createVenteFrom(LMDocument origine, boolean avecVivants){
		Client client = origine.getClient();

		LMBVendeur vendeur = origine.getVendeur();

		Date date = Calendar.getInstance().getTime();
		LMBVente vente = new LMBVente(client, vendeur, null, date, origine.getModeCalcul(), origine.getIdTarif());
        vente.enableSave(false);

        if (origine instanceof LMBCommande) {
            vente.setCommande((LMBCommande) origine);
        }

        vente.addLinesFrom(origine, avecVivants);
        vente.setDocLineInfos(origine.getInfoLines());

        vente.setData("montant_ht", origine.getData("montant_ht"));
        // The sale's TTC amount is taken from the origin's montant_reglements.
        vente.setData("montant_ttc", origine.getData("montant_reglements"));

        vente.setPayments(Reglements.copy(origine, vente));

        vente.setRemises(origine.getRemises());
        vente.setData("detail_fidelites", origine.getData("detail_fidelites"));
        vente.setData("client_uuid_lm", origine.getData("client_uuid_lm"));
        if(origine instanceof LMDocumentWithCarac){
        	for(ModelCarac carac : (List<ModelCarac>) ((LMDocumentWithCarac) origine).getListOfCaracs()){
        		vente.setCaracValue(carac.getCarac(), carac.getValue());
			}
		}
		return vente;
	}

	public static LMBVente transformIntoVente(LMDocument origine){
		// The new sale is not saved here, while the origin's header and line rows are deleted
		// straight away.
		LMBVente newDoc = createVenteFrom(origine);

		QueryExecutor.rawQuery("DELETE FROM "+ origine.getSQLTable()+" WHERE " + origine.getKeyName() + " = " + origine.getKeyValue());
		QueryExecutor.rawQuery("DELETE FROM "+origine.getContentTableName()+" WHERE "+origine.getKeyName() + " = " + origine.getKeyValue());
		return newDoc;
	}

	public List<Long> getIdsVenteContenu(){
		// Keys are returned in line order, including those of lines that are not stored yet.
		List<Long> ids = new ArrayList<>();
		for(LMBDocLine docLine : getContentList()){
			ids.add(docLine.getKeyValue());
		}
		return ids;
	}

	/**
	 * Enregistre les VENTES_VENDEUR pour chaque vendeur détecté dans une LineVente
	 */
	private void updateDocLinesVentesVendeurs() {
		// Writes one vente-vendeur row per vendor detail of each sale line, tied to this sale's
		// id.
		List<LMBDocLineVente> docLines = getContentList();
		int size = docLines.size();

		long idVente = getKeyValue();
		for (int i = 0; i < size; i++) {
			LMBDocLine docLine = docLines.get(i);
			if(docLine instanceof LMBDocLineVente){
				List<VenteLineDetailVendeur> detailsVendeur = ((LMBDocLineVente) docLine).getDetailVendeur();
				for (int j = 0; j < detailsVendeur.size(); j++) {
					new LMBVenteVendeur(idVente, detailsVendeur.get(j)).updateVenteVendeurLine();
				}
			}
		}
	}

    private void updateDocLinesStocksSN() {

        for (LMBDocLine doc : getContentList()) {
            if(doc instanceof LMBDocLineVente){
                LMBDocLineVente line = (LMBDocLineVente) doc;
                line.getArticle().decrementStockSN1ThenUpdate(line.getSerials());
            }
        }
    }

	public static String getBarCodeFromId(long idVente){
		// Returns null when no row matches, and also when the JSON conversion fails, after
		// printing the error.
		List<HashMap<String, Object>> vs = QueryExecutor.rawSelect("SELECT code_barre FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+idVente);
		String codeBarre = null;
		JSONObject json;
		if(vs!=null && vs.size()>0){
			try {
				json = FactoryUtils.mapToJSON(vs.get(0));
				codeBarre = json.getString("code_barre");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return  codeBarre;
	}

    public static Reglements getReglementsFromVenteID(long idVente) {
        // Payments are parsed against a fresh empty sale. The result is null when no row matches
        // or the JSON cannot be read.
        List<HashMap<String, Object>> vs = QueryExecutor.rawSelect("SELECT detail_reglements FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+idVente);
        Reglements reglements = null;
        JSONObject json;
        if (vs != null && vs.size() > 0) {
			try {
				json = FactoryUtils.mapToJSON(vs.get(0));
				reglements = Reglements.fromJSON(new LMBVente(), json.getString("detail_reglements"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        return  reglements;
    }

	@Override
	public void setIdTarif(long idTarif) {
		// The history trace is recorded after the parent has applied the tariff.
		super.setIdTarif(idTarif);
		new HistoriqueAction.PANIER_UPDATE_TARIF(this, idTarif).trace();
	}

	@Override
	protected void beforeUpdateTarifOf(LMBDocLineStandard doc, long idTarif) {
		new HistoriqueAction.PANIER_UPDATE_TARIF_LINE(this, doc, idTarif).trace();
	}

	public void removeDocLineOrigineDetailsQte(){
		// Clears the return details of every origin-return line of this sale.
		List<LMBDocLineVente> docLineSource = getDocLinesOrigineRetour();
		for(LMBDocLineVente d : docLineSource){
			d.unsetDetailsRetour();
		}
	}

	@Override
	protected void beforeAddRemiseGlobale(Remise prom) {
		// These hooks record discount changes in the history before they are applied.
		new HistoriqueAction.PANIER_UPDATE_REMISE_GLOBALE(this, prom).trace();
	}

	@Override
	protected void beforeUpdatePromOf(LMBDocLineStandard docLine, Remise prom) {
		new HistoriqueAction.PANIER_UPDATE_REMISE_LINE(this, docLine, prom).trace();
	}

	@Override
	public void onUpdatePuOrTvaOf(LMBDocLineStandard docLine, boolean updatePu, boolean updateTva, BigDecimal oldTVA, LMBTaxe taxe) {
		if (updatePu) {
			docLine.getPuTtc();
		}
		if (updateTva) {
			docLine.getTva();
		}
	}

	@Override
	public LMBDocLineWithCarac createDocLine(JSONObject json) {
		return new LMBDocLineVente(this, getModeCalcul(), json);
	}

	@Override
	public String getDisplayableDocType(Context context) {
		// A negative TTC total shows the return label, and any other total the sale label, in
		// upper case. Example: -5.00 shows the return label.
		BigDecimal ttc = getMontantTTC();
		String libTranslated = ttc.compareTo(BigDecimal.ZERO) < 0 ? CommonsCore.getResourceString(context, R.string.back) : CommonsCore.getResourceString(context, R.string.label_doc_display_vente);
		libTranslated = libTranslated.toUpperCase();
		return libTranslated;
	}

	public static LMBVente getLastVenteValidee(){
		// Only the validee spelling is searched. The highest id comes back as a float and is cast
		// to long; 0 or below gives null.
		LMBVente vente = null;
		float idVente = QueryExecutor.getMax(PRIMARY, "FROM "+ SQL_TABLE +" WHERE "+VENTE_STATUS+" = "+ DatabaseUtils.sqlEscapeString(VenteStatus.validee.toString()));
		if(idVente > 0){
			vente = (LMBVente) UIFront.getById(new LMBSimpleSelectById(LMBVente.class, (long) idVente));
		}
		return vente;
	}

	/**
	 * Retourne les lignes de cette vente dont la quantité déjà retournée plus celle retournée par venteRetour dépasse la quantité vendue
	 */
	public List<LMBDocLineVente> getDocLinesReturnedInOtherVente(LMBVente venteRetour) {
		List<LMBDocLineVente> linesRetour = venteRetour.getDocLinesOrigineRetour();
		List<LMBDocLineVente> res = new ArrayList<>();
		for (LMBDocLineVente docLine : getContentList()) {
			if (!docLine.hasRetour()) {
				continue;
			}
			for (LMBDocLineVente ligneRetour : linesRetour) {
				// A return line whose uuid equals the line's recorded return line is skipped,
				// because its quantity is already in getQteRetour. Example: 3 sold, 2 already
				// returned and 2 being returned give 4 > 3, so the line is listed. A line can be
				// listed once for each matching return line.
				if (!ligneRetour.getLmUuid().equals(docLine.getUuidDocLineRetour()) && ligneRetour.isRetourDe(docLine)) {
					BigDecimal qteDejaRetournee = docLine.getQteRetour();
					BigDecimal qteEnTrainDetreRetournee = ligneRetour.getQuantity().abs();
					BigDecimal qteTotal = docLine.getQuantity();
					if (Log_Dev.vente.i()) {
						String message = "qteDejaRetournee : " + qteDejaRetournee.toPlainString()
								+ "\nqteEnTrainDetreRetournee : " + qteEnTrainDetreRetournee.toPlainString()
								+ "\nqteTotal : " + qteTotal.toPlainString();
						Log_Dev.vente.i(LMBVente.class, "getDocLinesReturnedInOtherVente", message);
					}
					if (qteDejaRetournee.add(qteEnTrainDetreRetournee).compareTo(qteTotal) > 0) {
						res.add(docLine);
					}
				}
			}
		}
		return res;
	}

	public enum RetourArticleStatut{
		RETURNING, RETURNED, NOT_RETURNED
	}

	public void gestionSerialAutomatique(LMBDocLineVente docLine) {
		// Example: a quantity of 3.7 with one serial gives 3 - 1 = 2 serials to generate. A
		// negative count generates none.
		gestionSerialAutomatique(docLine, docLine.getQuantity().intValue() - docLine.getSerials().size());
	}

	public void gestionSerialAutomatique(LMBDocLineVente docLine, int nbToGenerate) {
		// Every existing serial is removed and then added back, together with the newly generated
		// ones. Each is set to a quantity of one in the current stock; the list named for removal
		// doubles as the list to add.
		List<VentesContenuSN> list = docLine.getSerials();
		List<String> listSerialToRemove = new ArrayList<>();

		for (VentesContenuSN sn : list) {
			listSerialToRemove.add(sn.serial);
		}
		docLine.removeSerials(listSerialToRemove);

		for (int i = 0; i < nbToGenerate; i++) {
			listSerialToRemove.add(SerialNumberUtils.generateSNTicketSupp(docLine));
		}

		for (String ref : listSerialToRemove) {
			SerialNumberUtils.EditSerialHolder sn = new SerialNumberUtils.EditSerialHolder(0L, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE, ref, "", StocksHolder.getIdStock());
			docLine.changeSerialQuantity(sn);
		}
	}

    @Override
    public Map<String, Object> getMapForEDI() {
        return super.getMapForEDI();
    }

	/**
	 * Reporte sur les lignes des ventes d'origine les détails de retour des lignes de cette vente
	 */
	public void setDetailsRetour(){
		// The quoted uuids of the original lines become an IN list by turning the brackets of
		// List.toString into parentheses; example: ['a', 'b'] becomes ('a', 'b').
		HashMap<String, LMBDocLineVente> docLineSource = getHashDocLinesOrigineRetour();
		List<String> lmUUIDofDocsTarget = new ArrayList<>();
		for(String d : docLineSource.keySet()){
			lmUUIDofDocsTarget.add("'"+d+"'");
		}
		String req = "SELECT * FROM ventes_contenu WHERE "+getUuidCol()+" IN "+lmUUIDofDocsTarget.toString()
						.replace("[", "(")
						.replace("]", ")");

        List<HashMap<String, Object>> array = QueryExecutor.rawSelect(req);
		LMBVente venteCible;
		for(HashMap<String, Object> doc : array){
			// Each matching original row is rebuilt as a line of a sale that carries only its key,
			// so the row can be updated in place.
			venteCible = new LMBVente(true);
			venteCible.setKeyValue(GetterUtil.getLong(doc, "id_vente"));
			LMBDocLineVente ligneRet = new LMBDocLineVente(venteCible, LMDocument.MODE_CALCUL.TTC, new JSONObject(doc));
			try {
                // The return line is looked up by the row's uuid_lm. A NullPointerException while
                // setting or saving the details is logged and only that row is skipped.
                ligneRet.setDetailsRetour(docLineSource.get(GetterUtil.getString(doc, "uuid_lm")), new Date());
                ligneRet.updateRowInDatabase();
			}catch (NullPointerException n){
				Log_Dev.retourArticle.w(getClass(), "setDetailsRetour", n.getMessage());
			}
		}
	}
}
