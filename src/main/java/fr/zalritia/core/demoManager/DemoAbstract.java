package fr.zalritia.core.demoManager;

import android.content.Context;
import android.graphics.Bitmap;

import fr.zalritia.core.display.RoverCashLanguage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Une démo proposée au lancement : sa référence (nom de son dossier et de sa base), son libellé,
 * sa description et sa langue.
 */
public abstract class DemoAbstract {

	static final String REF = "demo_ref";
	static final String LIB = "demo_lib";
	static final String DESCRIPTION = "demo_description";
	static final String LOCALE = "demo_locale";

	private final String ref;
	private final String lib;
	private final String description;
	private final String locale;

	protected DemoAbstract(String ref, String lib, String description, String locale) {
		this.ref = ref;
		this.lib = lib;
		this.description = description;
		this.locale = locale;
	}

	public String getRef() {
		return ref;
	}

	public String getLib() {
		return lib;
	}

	/** The label shown on the demo's tile. */
	public String getLib(Context context) {
		return getLib();
	}

	public String getDescription() {
		return description;
	}

	/** Langue de la démo ; une démo du serveur, qui n'en donne pas, prend celle de l'application. */
	public String getLocale() {
		return locale != null ? locale : RoverCashLanguage.getCurrentLocale().toString();
	}

	/** Vrai quand la démo est installée et peut être lancée. */
	public abstract boolean isReady();

	public abstract Bitmap getIconPresentationBitmap();

	public abstract Bitmap getImgPresentationBitmap();

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(REF, ref);
			json.put(LIB, lib);
			json.put(DESCRIPTION, description);
			json.put(LOCALE, locale);
		} catch (JSONException ignored) {
		}
		return json;
	}
}
