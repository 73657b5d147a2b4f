/*
 * History entry for an order (commande), with id_commande and id_commande_contenu as its model
 * keys. It loads the order by uuid and names it through the commande_ string resource using the
 * order's key. The nested variant describes a transfer: it reads commande_to from the params and
 * names the destination order, loaded by id.
 */
package fr.zalritia.core.model;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.utils.GetterUtil;

public class LMBHistoCommande extends LMBHistoVendeur<LMBCommande> {
	public static final String ID_COMMANDE = "id_commande";

	public LMBHistoCommande(HistoriqueAction.HistoriqueVendeurAction action) {
		super(action);
	}

	protected TypeObjet getTypeObjet() {
		return TypeObjet.cdc;
	}

	@Override
	protected String getInfosFromParams(Context context) {
		return "";
	}

	public Class<LMBCommande> getClassObjet() {
		return LMBCommande.class;
	}

	@Override
	public LMBCommande getObjet() {
		// The order is fetched by the uuid held by this entry rather than by a numeric id.
		return (LMBCommande) UIFront.getByUuid(new LMBSimpleSelectByUuid(LMBCommande.class, getLmUuidObjet()), true);
	}

	public String getModelKeyName(){
		return ID_COMMANDE;
	}

	public String getModelContentKeyName(){
		return "id_commande_contenu";
	}

	public String getNomObjet(LMBMetaModel commande){
		return CommonsCore.getResourceString(R.string.commande_, String.valueOf(commande.getKeyValue()));
	}


	/**
	 * Non-static inner class, so each instance needs an enclosing LMBHistoCommande to be created.
	 */
	public class HistoCommandeTransfertTable extends LMBHistoCommande{

		public HistoCommandeTransfertTable(HistoriqueAction.HistoriqueVendeurAction action) {
			super(action);
		}

		@Override
		protected String getInfosFromParams(Context context) {
			// A params value such as {"commande_to": 42} loads order 42 and puts its name after
			// the transfer text.
			long otherCde = GetterUtil.getLong(getHistoParams(), "commande_to" );
			Class<LMBCommande> classObjet = getClassObjet();
			return "Transfert d'articles vers "+ getNomObjet(UIFront.getById(new LMBSimpleSelectById(classObjet, otherCde)));
		}
	}
}
