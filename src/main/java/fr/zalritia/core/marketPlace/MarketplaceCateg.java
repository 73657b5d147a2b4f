/*
 * Describes to LMBMetaModel the local table of marketplace categories: its columns, its primary
 * key and the api path it is fetched from.
 */
package fr.zalritia.core.marketPlace;

import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.connecteurs.clientRC.GetOnClientRC;
import fr.zalritia.core.model.LMBMetaModel;

/**
 * Catégorie de la place de marché des modules, copie locale de la liste du serveur.
 */
public class MarketplaceCateg extends LMBMetaModel implements GetOnClientRC {

	public static final String SQL_TABLE = "marketplace_categs";
	public static final String PRIMARY = "id_mkp_categ";
	public static final String REF_MKP_CATEG = "ref_mkp_categ";
	public static final String LIB = "lib";
	public static final String ACTIF = "actif";

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public int getIdRefType() {
		return 0;
	}

	@Override
	public String[] getDBModel() {
		// The column list of the marketplace_categs table, with the primary key first.
		return new String[]{PRIMARY, REF_MKP_CATEG, LIB, ACTIF};
	}

	@Override
	public String getEvtModelName() {
		return null;
	}

	@Override
	public String getApi() {
		return ApiUtil.APIs.MKP_CATEGS.toString();
	}

	public String getLib() {
		// The category's label, as stored in the lib column.
		return getDataAsString(LIB);
	}
}
