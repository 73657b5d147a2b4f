/*
 * Keeps the current document, one of the four RCDocTypes, and records which one is active so it
 * can be restored later. A default type decides what instanciateNewDoc creates. That type is
 * recomputed from configuration variables, and the explicit setters change it for the next
 * document only, because instanciateNewDoc resets it afterwards. Each document that becomes
 * current is written to DOCUMENT_ACTIF as a JSON pair of table name and id. init reads that pair
 * back through loadActiveDoc to reinstate a document that was neither validated nor cancelled.
 */
package fr.zalritia.rovercash;

import android.content.Context;

import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CheckVente;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RCDocHolder extends DocHolder<RCDocHolder.RCDocTypes> {

	/**
	 * Re-derives the default type whenever NOUVEAUX_PANIERS_AS_COMMANDES_CLIENTS is set, and once
	 * right away so defaultType has a value as soon as the holder exists.
	 */
	public RCDocHolder() {
		RoverCashVariableInstance.NOUVEAUX_PANIERS_AS_COMMANDES_CLIENTS.addVariableSetListener(new Runnable() {
			@Override
			public void run() {
				updateCurrentType();
			}
		});
		updateCurrentType();
	}

	private void updateCurrentType() {
		boolean nouveau_paniers_as_commande = RoverCashVariableInstance.NOUVEAUX_PANIERS_AS_COMMANDES_CLIENTS.get();
		boolean enregistrer_new_commandes = RoverCashVariableInstance.ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS.get();
		// The type is commande only when both variables are true; for example true and false gives
		// vente.
		defaultType = (nouveau_paniers_as_commande && enregistrer_new_commandes)? RCDocTypes.commande : RCDocTypes.vente;
	}

    public static RCDocHolder getInstance(){
		return (RCDocHolder) INSTANCE;
	}

    /**
     * Each predicate is true for exactly one constant, so CheckVente callers can test the type
     * without comparing enum values themselves.
     */
    public enum RCDocTypes implements CheckVente{
        vente,
        commande,
        blc,
        devis;

        @Override
        public boolean isVente() {return this == vente;}

        @Override
        public boolean isCommande() {return this == commande;}

        @Override
        public boolean isBonLivraison() {return this == blc;}

        @Override
        public boolean isDevis() {return this == devis;}
    }

    @Override
    public void setCurrentDocTypeCommande() {
        defaultType = RCDocTypes.commande;
    }

    @Override
    public void setCurrentDocTypeBlc() {
        defaultType = RCDocTypes.blc;
    }

    @Override
    public void setCurrentDocTypeVente() {
        defaultType = RCDocTypes.vente;
    }

	@Override
	public void instanciateNewDoc(long id_tarif) {
		// A document still en cours only produces a warning; it is replaced anyway.
		if (isNotNull() && currentDoc.getStatut() == LMBVente.VenteStatus.encours){
			Log_Dev.vente.w(RCDocHolder.class, "instanciateNewDoc", "Il y a déjà un doc encours : " + currentDoc.getDocTypeString() + " " + currentDoc.getKeyValue());
		}
		// defaultType selects the concrete document class, and the switch covers all four
		// constants.
		switch (defaultType){
			case vente:
				setCurrent(new LMBVente());
				break;
			case commande:
				setCurrent(new LMBCommande());
				break;
			case devis:
				setCurrent(new LMBDevis());
				break;
			case blc:
				setCurrent(new LMBBlc());
				break;
		}
		// Resetting after creation makes a type chosen through setCurrentDocTypeCommande, Blc or
		// Vente apply to this one document; the next new document falls back to the configured
		// default.
		boolean nouveau_paniers_as_commande = RoverCashVariableInstance.NOUVEAUX_PANIERS_AS_COMMANDES_CLIENTS.get();
		boolean enregistrer_new_commandes = RoverCashVariableInstance.ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS.get();
		defaultType = (nouveau_paniers_as_commande && enregistrer_new_commandes)? RCDocTypes.commande : RCDocTypes.vente;
		// The tariff is set before the first save so it is stored with the new document, which
		// then becomes the active one.
		currentDoc.setIdTarif(id_tarif);
		currentDoc.doSaveOrUpdate();
		saveAsActiveDoc();
	}

	/**
	 * The count and its plural form both come from getNbArticles through GetterUtil.getInt, and
	 * the amount is converted by DeviseHolder before it is formatted with its currency.
	 */
	public String getResumePanier(Context context){
		String btnPanierBody = context.getString(R.string.articles_panier,
				String.valueOf(GetterUtil.getInt(getNbArticles())),
                context.getResources().getQuantityString(R.plurals.articles_plurals,
						GetterUtil.getInt(getNbArticles())),
				LMBPriceDisplay.getDisplayablePriceWithDevise(DeviseHolder.convertAmtForShowing(getMontant())));
				return btnPanierBody;
	}

	@Override
	public void init() {
		// matches tests the whole string, so only exactly commande_client yields commande; this
		// overrides the value set in the constructor.
		defaultType = RoverCashVariableInstance.DEFAULT_VENTE_TYPE.get().matches("commande_client")? RCDocTypes.commande : RCDocTypes.vente;
		final LMDocument activeDoc = loadActiveDoc();
		if(activeDoc == null){
			Log_Dev.vente.i(RCDocHolder.class, "init", "active Doc null");
		}
        // A document is restored only if it is neither cancelled nor validated and is not the same
        // as the one already current.
        if(activeDoc != null &&
				!activeDoc.isCancelled() &&
				!activeDoc.isValidated() &&
				(currentDoc == null || !activeDoc.isSameAs(currentDoc))){
			if(activeDoc instanceof LMBVente){
				LMBVente vente = (LMBVente) activeDoc;
				// A sale's full article data is loaded first, and the sale becomes current only in
				// the callback, so this may happen after init returns.
				vente.loadFullArticleWithExterne(new Runnable() {
					@Override
					public void run() {
						setCurrentVenteOnInit(activeDoc);
					}
				});
			} else {
				setCurrentVenteOnInit(activeDoc);
			}
		}
	}

	private void setCurrentVenteOnInit(final LMDocument activeDoc){
		// In GL mode the document's client data is initialised first, and the document is made
		// current in the callback.
		if(ApplicationTemplate.isGL()) {
			LMDocument.initClientDoc(activeDoc, new Runnable() {
				@Override
				public void run() {
					setCurrentDocument(activeDoc);
				}
			});
		} else {
			setCurrentDocument(activeDoc);
		}
	}

    @Override
    public synchronized Result setCurrentDocument(LMDocument doc) {
        // Only a document the parent accepted is recorded as active; a rejected one leaves
        // DOCUMENT_ACTIF unchanged.
        Result result = super.setCurrentDocument(doc);
        if(result == Result.SET) {
            saveAsActiveDoc();
        }
		return result;
    }

	/**
	 * Expects currentDoc to be non-null. It stores, for example, {"doc_type":"ventes","id":42}; on
	 * a JSONException the partly filled object is still saved.
	 */
	private void saveAsActiveDoc() {
		JSONObject json = new JSONObject();
		try {
			json.put("doc_type", currentDoc.getSQLTable());
			json.put("id", currentDoc.getKeyValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RoverCashVariableInstance.DOCUMENT_ACTIF.set(json.toString());
		Log_Dev.vente.i(getClass(), "saveActiveDoc", "Vente id : " + currentDoc.getKeyValue() + " nombre de lignes : " + currentDoc.getContentList().size() + " prix : " + currentDoc.getMontantTTC());
	}

	/**
	 * Returns null when the stored id is missing or not positive, when the type is blank or is not
	 * ventes, commandes or blcs, or when a sale is marked annule in the database. Orders are
	 * loaded through the class given by the ModelBridge.
	 */
	private static LMDocument loadActiveDoc(){
		JSONObject json = GetterUtil.getJson(RoverCashVariableInstance.DOCUMENT_ACTIF.get());
		Log_Dev.vente.i(RCDocHolder.class, "loadActiveDoc", json.toString());
		Long id = GetterUtil.getLong(json, "id", 0L);
		if(id > 0){
			String docType = GetterUtil.getString(json, "doc_type", null);
			if(StringUtils.isNotBlank(docType)){
				if(docType.matches("ventes")){
					LMBVente.VenteStatus dbStatut = LMBVente.VenteStatus.get(QueryExecutor.rawSelectValue("SELECT vente_statut FROM ventes WHERE id_vente = " + id));
					if(dbStatut != LMBVente.VenteStatus.annule){
						return (LMDocument) UIFront.getById(LMBVente.class, id.longValue());
					} else {
						return null;
					}
				} else if(docType.matches("commandes")){
					return (LMDocument) UIFront.getById(ModelBridge.getInstance().getCommande(), id.longValue());
				} else if(docType.matches("blcs")){
					return (LMDocument) UIFront.getById(LMBBlc.class, id.longValue());
				}
			}
		}
		return null;
	}
}
