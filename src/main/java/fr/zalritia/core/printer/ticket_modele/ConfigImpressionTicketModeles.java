package fr.zalritia.core.printer.ticket_modele;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reglage impression_ticket_modeles : pour chaque type de modele (cle = nom du type), l'id du
 * modele par defaut et la liste des modeles proposes.
 * Exemple : {"ticket_RC": {"modele_defaut": 3, "modeles_dispo": [3, 7]}}.
 */
public class ConfigImpressionTicketModeles {

	private static final String MODELE_DEFAUT = "modele_defaut";
	private static final String MODELES_DISPO = "modeles_dispo";

	private final JSONObject json;

	public ConfigImpressionTicketModeles() {
		this(new JSONObject());
	}

	public ConfigImpressionTicketModeles(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	/** La configuration du type, ou null s'il n'en a pas (ou pas de modele par defaut). */
	public ConfigModele getConfigModelFor(LMBImpressionTicketModele.ImpressionTicketModelType type) {
		if (type == null) {
			return null;
		}
		JSONObject config = json.optJSONObject(type.name());
		if (config == null || !config.has(MODELE_DEFAUT)) {
			return null;
		}
		return new ConfigModele(config);
	}

	/** Les ids des modeles par defaut de tous les types. */
	public JSONArray getAllIdDefault() {
		JSONArray ids = new JSONArray();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			JSONObject config = json.optJSONObject(keys.next());
			if (config != null && config.has(MODELE_DEFAUT)) {
				ids.put(config.optLong(MODELE_DEFAUT));
			}
		}
		return ids;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public static class ConfigModele {
		private final Long modeleDefaut;
		private final JSONArray modelesDispo;

		ConfigModele(JSONObject config) {
			modeleDefaut = config.optLong(MODELE_DEFAUT);
			JSONArray dispo = config.optJSONArray(MODELES_DISPO);
			if (dispo == null) {
				dispo = new JSONArray();
				dispo.put(modeleDefaut.longValue());
			}
			modelesDispo = dispo;
		}

		public Long getModeleDefaut() {
			return modeleDefaut;
		}

		public JSONArray getModelesDispo() {
			return modelesDispo;
		}
	}
}
