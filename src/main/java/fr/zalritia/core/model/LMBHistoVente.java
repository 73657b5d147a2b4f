/*
 * Builds readable descriptions of history entries for sales and baskets. The base class ties each
 * entry to LMBVente objects of type tic and can reload the sale from the entry's object uuid. Each
 * nested subclass reads keys from the JSON parameters stored with the entry and fills a localized
 * resource string with them. Line-level subclasses rebuild a document line from the JSON stored
 * under the content key, then add its label to values such as before/after figures, a tariff or a
 * seller. Several of them append the parent's description when it is not blank.
 */
package fr.zalritia.core.model;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LMBHistoVente extends LMBHistoVendeur<LMBVente> {

	/**
	 * Parameter key whose value must be the exact name of a PANIER_ATTENTE_REPRISE.Type constant.
	 */
	public static final String TYPE = "type";

	/**
	 * Parameter keys read by the discount and payment subclasses below.
	 */
	public static final String KEY_REMISE_GLOBALE = "remise_globale";
	public static final String KEY_REMISE_LINE = "remise_line";
	public static final String KEY_REGLEMENT = "reglement";

	public LMBHistoVente(){
	}

	public LMBHistoVente(HistoriqueAction.HistoriqueVendeurAction action) {
		super(action);
	}

	@Override
	protected TypeObjet getTypeObjet() {
		return TypeObjet.tic;
	}

	@Override
	public Class<LMBVente> getClassObjet() {
		return LMBVente.class;
	}

	/**
	 * Each call runs a new uuid lookup, so every subclass that needs a line label queries the sale
	 * once per description.
	 */
	protected LMBVente getVente(){
		return UIFront.getByUuid(new LMBSimpleSelectByUuid(getClassObjet(), getLmUuidObjet()), true);
	}

	@Override
	public String getModelKeyName() {
		return "id_vente";
	}

	/**
	 * Subclasses use this key to find the serialized sale line inside the history parameters.
	 */
	@Override
	public String getModelContentKeyName() {
		return "id_vente_contenu";
	}

	// Validated or to-be-paid documents are named as sales, anything else as a basket
	@Override
	public String getNomObjet(LMBMetaModel object){
		// The cast means the model passed in must be an LMDocumentWithCarac.
		LMDocumentWithCarac vente = (LMDocumentWithCarac) object;
		if (vente != null && ((vente.getStatut() == LMBVente.VenteStatus.validee) || (vente.getStatut() == LMBVente.VenteStatus.aregler))) {
			return CommonsCore.getResourceString(R.string.vente_, String.valueOf(object.getKeyValue()));
		} else {
			return CommonsCore.getResourceString(R.string.panier_, String.valueOf(object.getKeyValue()));
		}
	}

	/**
	 * Only delegates; the subclasses that call super reach the parent's description through this
	 * method.
	 */
	@Override
	protected String getInfosFromParams(Context context) {
		return super.getInfosFromParams(context);
	}

	public static class HistoPanierAttenteReprise extends LMBHistoVente{
		@Override
		protected String getInfosFromParams(Context context) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			// The label then comes from the constant's stringId.
			HistoriqueAction.PANIER_ATTENTE_REPRISE.Type type = HistoriqueAction.PANIER_ATTENTE_REPRISE.Type.valueOf(GetterUtil.getString(getHistoParams(), TYPE));
			return CommonsCore.getResourceString(context, type.stringId);
		}
	}

	public static class HistoPanierRemiseGlobaleUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			JSONObject params = getHistoParams();
			// The global discount is inserted exactly as stored, with no price formatting.
			return CommonsCore.getResourceString(context, R.string.ventes_remise, GetterUtil.getString(params, KEY_REMISE_GLOBALE));
		}
	}

	public static class HistoPanierRemiseLineUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			JSONObject params = getHistoParams();
			// The line is rebuilt by the reloaded sale from the JSON saved with the entry, not
			// looked up among the sale's current lines.
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			// Two resources are joined: the discount text first, then the line label.
			return CommonsCore.getResourceString(context, R.string.ventes_ligne_remise, GetterUtil.getString(params, KEY_REMISE_LINE)) + CommonsCore.getResourceString(context, R.string.ventes_ligne, docLine.getLibelle());
		}
	}

	public static class HistoPanierTarifUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			JSONObject params = getHistoParams();
			// The tariff is looked up by the id stored under "id_tarif", and its toString() is
			// shown.
			LMBTarifs tarifs = UIFront.getById(new LMBSimpleSelectById<>(LMBTarifs.class, GetterUtil.getLong(params, "id_tarif")));
			return CommonsCore.getResourceString(context, R.string.ventes_tarif_modification, tarifs.toString());
		}
	}

	public static class HistoPanierTarifLineUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			JSONObject params = getHistoParams();
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			LMBTarifs tarifs = UIFront.getById(LMBTarifs.class, GetterUtil.getLong(params, "id_tarif"));
			return CommonsCore.getResourceString(context,R.string.ventes_tarif_modification, tarifs.toString()) + CommonsCore.getResourceString(context, R.string.ventes_ligne, docLine.getLibelle());
		}
	}

	public static class HistoPanierVendeurLineUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			JSONObject params = getHistoParams();
			// The seller is resolved from "id_vendeur", and the line from the stored content JSON.
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			LMBVendeur vendeur = UIFront.getById(new LMBSimpleSelectById<>(LMBVendeur.class, GetterUtil.getLong(params, "id_vendeur")));
			// String.valueOf turns a null pseudo into the text "null" instead of failing.
			return CommonsCore.getResourceString(context, R.string.ventes_vendeur_modification, String.valueOf(vendeur.getPseudo())) + CommonsCore.getResourceString(context, R.string.ventes_ligne, docLine.getLibelle());
		}
	}

	public static class HistoPanierPuLineUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			String valeurs = "";
			JSONObject params = getHistoParams();
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			// Both keys must be present. If "after_value" is missing, the method returns an empty
			// string, although the line has already been rebuilt.
			if(params.has("before_value") && params.has("after_value") ){
				valeurs += CommonsCore.getResourceString(context, R.string.ventes_ligne_pu_ttc, docLine.getLibelle(), GetterUtil.getString(params, "before_value"), GetterUtil.getString(params, "after_value"));
			}
			return valeurs;
		}
	}

	public static class HistoPanierTvaLineUpdate extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			String valeurs = "";
			JSONObject params = getHistoParams();
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			// Same rule as the unit price case: without both values the description stays empty.
			if(params.has("before_value") && params.has("after_value") ){
				valeurs += CommonsCore.getResourceString(context,R.string.ventes_ligne_tva, docLine.getLibelle(), GetterUtil.getString(params, "before_value"), GetterUtil.getString(params, "after_value"));
			}
			return valeurs;
		}
	}

	public static class HistoPanierQteDowngrade extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			// The parent's text is fetched first so it can be appended after the quantity change.
			String infosIni = super.getInfosFromParams(context);
			JSONObject params = getHistoParams();
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			// Quantities are read as ints. For example, before 5 and after 3 fill the template
			// with the line label, 5 and 3, and the result then gains " - : " plus the parent text
			// if that text is not blank.
			return CommonsCore.getResourceString(context, R.string.ventes_ligne_qty_down, docLine.getLibelle(), GetterUtil.getInt(params, "before_value"), GetterUtil.getInt(params, "after_value")) +
					(StringUtils.isNotBlank(infosIni) ? " - : " + infosIni : "");
		}
	}

	public static class HistoPanierDelete extends LMBHistoVente{

		@Override
		protected String getInfosFromParams(Context context) {
			String infosIni = super.getInfosFromParams(context);
			LMBVente document = getVente();
			JSONObject params = getHistoParams();
			// The abandon reason label is read by the id stored under "id_motif". A blank result
			// leaves out the " - Motif : " part.
			String motif = QueryExecutor.rawSelectValue("SELECT lib FROM ventes_motifs_abandon WHERE id_vente_motif_abandon = "+GetterUtil.getLong(params, "id_motif"));
			// getNomObjet names the reloaded document a sale or a basket according to its status.
			return CommonsCore.getResourceString(context, R.string.ventes_suppression, getNomObjet(document))+
					(StringUtils.isNotBlank(motif) ? " - Motif : "+motif :"")+
					(StringUtils.isNotBlank(infosIni) ? " - " + infosIni : "");
		}
	}

	public static class HistoPanierLineDelete extends LMBHistoVente {
		@Override
		protected String getInfosFromParams(Context context) {
			String infosIni = super.getInfosFromParams(context);
			JSONObject params = getHistoParams();
			// The deleted line is rebuilt from the stored JSON, so its label is available even if
			// the sale no longer holds that line.
			LMBDocLineWithCarac docLine = getVente().createDocLine(GetterUtil.getJson(params, getModelContentKeyName()));
			return CommonsCore.getResourceString(context, R.string.ventes_ligne_suppression, docLine.getLibelle()) +
					(StringUtils.isNotBlank(infosIni) ? " - " + infosIni : "");
		}
	}

	public static class HistoReglementAnnulation extends LMBHistoVente {
		@Override
		protected String getInfosFromParams(Context context) {
			String infosIni = super.getInfosFromParams(context);
			JSONObject params = getHistoParams();
			// The payment is rebuilt from the JSON stored under "reglement", and its amount is
			// shown with its own currency through LMBPriceDisplay.
			Reglement reglement = Reglement.fromJSON(GetterUtil.getJson(params, KEY_REGLEMENT));
			// Unlike the other subclasses, this text is written directly in the code rather than
			// taken from a resource string.
			return "Annulation de règlement : " + reglement.getLibelle()
				+ " (" + LMBPriceDisplay.getDisplayablePriceWithDevise(reglement.getAmountDevise(), reglement.getDevise()) + ")" +
					(StringUtils.isNotBlank(infosIni) ? " - : " + infosIni : "");
		}
	}
}
