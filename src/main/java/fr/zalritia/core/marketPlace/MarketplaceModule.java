/*
 * Maps one row of the marketplace_modules table onto a model object. The column constants feed
 * getDBModel, getSQLTable and getKeyName, and the getters read the row through the base class's
 * typed accessors. isActivated and exist run count queries on marketplace_configs, filtered by
 * this module's key, to tell whether any config row exists for it and whether one is active.
 */
package fr.zalritia.core.marketPlace;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.connecteurs.clientRC.GetOnClientRC;
import fr.zalritia.core.marketPlace.modules.LMBModule;
import fr.zalritia.core.model.LMBMetaModel;

public class MarketplaceModule extends LMBMetaModel implements GetOnClientRC {

	public static final String SQL_TABLE = "marketplace_modules";
	public static final String PRIMARY = "id_mkp_module";
	public static final String REF_MKP_MODULE = "ref_mkp_module";
	public static final String LIB = "lib";
	public static final String DESCRIPTION = "description";
	public static final String URL = "url";
	public static final String ID_MKP_CATEG = "id_mkp_categ";
	public static final String ORDRE = "ordre";
	public static final String DISPONIBLE = "disponible";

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
		return new String[]{
				PRIMARY, REF_MKP_MODULE, LIB, DESCRIPTION, URL, ID_MKP_CATEG, ORDRE, DISPONIBLE
		};
	}

	@Override
	public String getEvtModelName() {
		return null;
	}

	//region gets

	public LMBModule.RefModules getRefModule(){
		try{
			// valueOf throws IllegalArgumentException when the stored ref matches no RefModules
			// constant, and that case is turned into a null result.
			return LMBModule.RefModules.valueOf(getDataAsString(REF_MKP_MODULE));
		}
		catch (IllegalArgumentException iae){
			return null;
		}
	}

	@Override
	public String getApi() {
		return ApiUtil.APIs.MKP_MODULES.toString();
	}

	public String getLib(){
		return getDataAsString(LIB);
	}

	public String getDescription(){
		return getDataAsString(DESCRIPTION);
	}

	public String getUrl(){
		return getDataAsString(URL);
	}

	public Long getIdCateg(){
		return getDataAsLong(ID_MKP_CATEG);
	}

	public boolean isDisponible(){
		// Only the exact value 1 counts as available, so 0 or any other number gives false.
		return getDataAsInt(DISPONIBLE)==1;
	}
	//endregion

	//region method

	public boolean isActivated(){
		// True when at least one config row for this module has actif = 1. The key value is
		// concatenated straight into the WHERE clause.
		return 0l < QueryExecutor.getCountOf("marketplace_configs",
				"id_mkp_module = " + getKeyValue()
						+ " AND actif = 1" );
	}

	public boolean exist(){
		// Unlike isActivated, an inactive config row also counts here.
		return 0l < QueryExecutor.getCountOf("marketplace_configs",
				"id_mkp_module = " + getKeyValue());
	}

	//endregion
}
