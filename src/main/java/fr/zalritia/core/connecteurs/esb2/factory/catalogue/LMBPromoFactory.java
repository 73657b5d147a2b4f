package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "article_promotion" : lignes de la table articles_tarifs_promo.
 */
public class LMBPromoFactory extends TableFactory {

	public LMBPromoFactory() {
		super("articles_tarifs_promo", "id_article_tarif_promo");
	}
}
