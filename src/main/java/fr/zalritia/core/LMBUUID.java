/*
 * Builds string identifiers by joining an application code, the version "1", the terminal id
 * padded to seven digits, a three-digit ID_TYPE code and a random UUID with its dashes removed.
 * The static lmbUuid picks which subclass supplies the application code, and it must be assigned
 * before getApplicationId or hardGenerateUUID is called. generateUUID reuses an id already on the
 * object, checking its data first and then the database. It generates and saves a new one only
 * when both are blank.
 */
package fr.zalritia.core;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.model.WithLmUuid;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class LMBUUID {
	public static final String VERSION_UUID = "1";
	public static LMBUUID lmbUuid;

	public static class AKUUID extends LMBUUID {
		@Override
		protected String getAppId() {
			return "3";
		}
	}

	public static class AKBORNEUUID extends LMBUUID {
		@Override
		protected String getAppId() {
			return "?";
		}
	}

	public static class RCUUID extends LMBUUID {
		@Override
		protected String getAppId() {
			return "2";
		}
	}

	public static class RCBORNEUUID extends LMBUUID {
		@Override
		protected String getAppId() {
			return "?";
		}
	}

	public static String getApplicationId(){
		return lmbUuid.getAppId();
	}

	public String generate(String typeTable){
		String res = "";

		//Ajout du prefix Application
		res+=getAppId();

		//Ajout de la version
		res+=VERSION_UUID;

		//Ajout du numero de terminal
		final Object idTerminal = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL);
		// idTerminal must be an integer type for %07d, so 42 becomes 0000042; ids over seven
		// digits are written in full, which makes the result longer.
		res+= String.format(RoverCashLanguage.getCurrentLanguage().getLocale(), "%07d", idTerminal);

		//Ajout du type
		res+=typeTable;

		//Ajout d'un uuid
		String uuid = UUID.randomUUID().toString();
		// A random UUID has 36 characters, and removing its four dashes leaves 32. For RCUUID,
		// terminal 42 and ID_TYPE_VENTE, the result is 2, 1, 0000042, 001 and then 32 hex
		// characters, 44 characters in all.
		res+= StringUtils.replace(uuid, "-", "");

		return res;
	}

	protected abstract String getAppId();

	public static String generateUUID(WithLmUuid object){
		String lmUuid = object.getLmUuidFromData();
		if(StringUtils.isBlank(lmUuid)) {
			lmUuid = object.getLmUuidFromDB();
			if(StringUtils.isBlank(lmUuid)){
				lmUuid = hardGenerateUUID(object);
			}
		}
		return lmUuid;
	}

	public static String hardGenerateUUID(ID_TYPE typeTable){
		return lmbUuid.generate(typeTable.getID());
	}

	public static String hardGenerateUUID(WithLmUuid object){
		String uuid = hardGenerateUUID(object.getTypeObjectIdForLmUuid());
		object.saveLmUuidToDB(uuid);
		return uuid;
	}

	/**
	 * All IDs are String format.
	 * The ObjectID of an object is fixed on 3 numbers.
	 */
	public enum ID_TYPE{
		/**
		 * Codes are three-digit strings placed straight into the id, so a new entry needs exactly
		 * three digits to keep the layout.
		 */
		ID_TYPE_VENTE("001"),
		ID_TYPE_AVOIR("002"),
		ID_TYPE_ARTICLE("003"),
		ID_TYPE_COMMANDE("004"),
		ID_TYPE_BLC("005"),
		ID_TYPE_RGM("006"),
		ID_TYPE_TARIF_GRILLE("007"),

		ID_TYPE_CATEG_ARTICLE("030"),
		ID_TYPE_CATEG_CLIENT("031"),
		ID_TYPE_CLIENT("032"),
		ID_TYPE_CARACTERISTIQUE("033"),
		ID_TYPE_DEVIS("034"),

		ID_TYPE_FACTURE("019"),

		//Périphérique Partie materiel
		ID_TYPE_IMPRESSIONS("042"),
		ID_TYPE_IMPRIMANTES("043"),
		ID_TYPE_TPE("044"),
		ID_TYPE_CONFIG_MONETIQUE("047"),
		ID_TYPE_TIROIR_CAISSE("045"),
		ID_TYPE_POLE_PERIPHERIQUE("046"),
		ID_TYPE_MONNAYEUR("047"),
		ID_TYPE_IMPRIMANTES_ETIQUETTES("048"),

		ID_TYPE_ARTICLE_PHOTO("121"),

		//Ligne de table
		ID_TYPE_VENTE_LINE("101"),
		ID_TYPE_COMMANDE_LINE("102"),
		ID_TYPE_DEVIS_LINE("103"),
		ID_TYPE_BLC_LINE("104"),
		ID_TYPE_FACTURE_LINE("126"),

		//Caisse
		ID_TYPE_CAISSE_MOVE("117"),
		ID_TYPE_CAISSE_APPORT("118"),
		ID_TYPE_CAISSE_PRELEVEMENT("119"),
		ID_TYPE_CAISSE_CONTROLE("124"),

		ID_TYPE_TABLE("120"),
		ID_TYPE_INVENTAIRE("120"),
		ID_TYPE_PIECE("122"),
		ID_TYPE_ACTION_LMB("123"),
		ID_TYPE_VENTE_PARTAGE("128"),
		ID_TYPE_VENTE_PARTAGE_LINE("129"),
		ID_TYPE_NOTE_FRAIS("049");


		private String id;
		ID_TYPE(String id){
			this.id = id;
		}

		public String getID() {
			return id;
		}
	}

}
