/*
 * Holds the till's ticket output settings: printing (enabled, on by default, number of copies),
 * email (enabled, on by default), production slips (enabled, on by default), and the
 * expense-note-after-sale switch. The constructor reads them from nested JSON objects "print",
 * "email" and "bon_fabrication", plus one top-level key. toJSON writes the same layout back, so a
 * saved object can be read again. Flags are stored as integers and exposed as booleans.
 */
package fr.zalritia.core.printer.ticket_modele;

import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigImpressionTicketParams {

	private static final String PRINT = "print";
	private static final String ACTIVE = "active";
	private static final String ACTIVE_DEFAUT = "active_defaut";
	private static final String NB_COPIES = "nb_copies";

	private static final String EMAIL = "email";

	private static final String BON_FABRICATION = "bon_fabrication";
	private static final String NOTE_FRAIS_AFTER_VENTE = "note_frais_after_vente";

	/**
	 * Initial values act as defaults: print and email are enabled, print is on by default with one
	 * copy, and production slips start disabled.
	 */
	private int printActive = 1;
	private int printActiveDefaut = 1;
	private int printNbCopies = 1;

	private int emailActive = 1;
	private int emailActiveDefaut = 0;

	private int bonFabricationActive = 0;
	private int bonFabricationActiveDefaut = 0;

	private int noteDeFraisAfterVente = 0;

	public ConfigImpressionTicketParams(){}

	public ConfigImpressionTicketParams(JSONObject json){
		JSONObject jPrint = GetterUtil.getJson(json, PRINT);
		// Each read passes the field's current value as the fallback, so a missing key keeps the
		// default above.
		printActive = GetterUtil.getInt(jPrint, ACTIVE, printActive);
		printActiveDefaut = GetterUtil.getInt(jPrint, ACTIVE_DEFAUT, printActiveDefaut);
		printNbCopies = GetterUtil.getInt(jPrint, NB_COPIES, printNbCopies);

		JSONObject jEmail = GetterUtil.getJson(json, EMAIL);
		emailActive = GetterUtil.getInt(jEmail, ACTIVE, emailActive);
		emailActiveDefaut = GetterUtil.getInt(jEmail, ACTIVE_DEFAUT, emailActiveDefaut);

		JSONObject jBonfab = GetterUtil.getJson(json, BON_FABRICATION);
		bonFabricationActive = GetterUtil.getInt(jBonfab, ACTIVE, bonFabricationActive);
		bonFabricationActiveDefaut = GetterUtil.getInt(jBonfab, ACTIVE_DEFAUT, bonFabricationActiveDefaut);

		noteDeFraisAfterVente = GetterUtil.getInt(json, NOTE_FRAIS_AFTER_VENTE);

	}

	/**
	 * Builds the same nested layout the constructor reads. A JSONException is only printed, and
	 * whatever was built so far is returned.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONObject jPrint = new JSONObject();
		JSONObject jEmail = new JSONObject();
		JSONObject jBonfab = new JSONObject();

		try {
			jPrint.put(ACTIVE, printActive);
			jPrint.put(ACTIVE_DEFAUT, printActiveDefaut);
			jPrint.put(NB_COPIES, printNbCopies);

			jEmail.put(ACTIVE, emailActive);
			jEmail.put(ACTIVE_DEFAUT, emailActiveDefaut);

			jBonfab.put(ACTIVE, bonFabricationActive);
			jBonfab.put(ACTIVE_DEFAUT, bonFabricationActiveDefaut);

			json.put(PRINT, jPrint);
			json.put(EMAIL, jEmail);
			json.put(BON_FABRICATION, jBonfab);
			json.put(NOTE_FRAIS_AFTER_VENTE, noteDeFraisAfterVente);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString(){
		return toJSON().toString();
	}

	/**
	 * Only the exact value 1 counts as true. A stored 0, 2 or -1 all read as false, and the same
	 * holds for every flag getter below.
	 */
	public boolean isPrintActive() {
		return printActive == 1;
	}

	public boolean isPrintActiveDefaut() {
		return printActiveDefaut == 1;
	}

	public int getPrintNbCopies() {
		return printNbCopies;
	}

	public boolean isEmailActive() {
		return emailActive == 1;
	}

	public boolean isEmailActiveDefaut() {
		return emailActiveDefaut == 1;
	}

	public boolean isBonFabricationActive() {
		return bonFabricationActive == 1;
	}

	public boolean isBonFabricationActiveDefaut() {
		return bonFabricationActiveDefaut == 1;
	}

	public boolean isNoteDeFraisAfterVente() {
		return noteDeFraisAfterVente == 1;
	}
}
