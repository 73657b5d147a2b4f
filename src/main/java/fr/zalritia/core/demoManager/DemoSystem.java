package fr.zalritia.core.demoManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import fr.zalritia.core.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Une démo installée sur l'appareil : son script SQL, ses réglages (prefs.json) et ses images
 * sont dans son dossier ; la liste des démos installées est le fichier de configuration des démos.
 */
public class DemoSystem extends DemoAbstract {

	public DemoSystem(String ref, String lib, String description, String locale) {
		super(ref, lib, description, locale);
	}

	public static DemoSystem fromJson(JSONObject json) {
		return new DemoSystem(json.optString(REF), json.optString(LIB), json.optString(DESCRIPTION), json.optString(LOCALE, null));
	}

	/** Démos installées, dans l'ordre de leur installation. */
	public static List<DemoSystem> getAllDemoSystem() {
		List<DemoSystem> demos = new ArrayList<>();
		JSONArray array = DemoConfigManager.getArrayFromConfigFile();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				demos.add(fromJson(json));
			}
		}
		return demos;
	}

	/** La démo installée de cette référence ; à défaut, une démo de cette référence sans libellé. */
	public static DemoSystem getByRef(String ref) {
		for (DemoSystem demo : getAllDemoSystem()) {
			if (demo.getRef().equals(ref)) {
				return demo;
			}
		}
		return new DemoSystem(ref, ref, "", null);
	}

	public File getSqlFile() {
		return new File(DemoConfigManager.getSqlFilePath(this));
	}

	@Override
	public boolean isReady() {
		return getSqlFile().isFile();
	}

	/** Réglages de la démo (prefs.json), à poser avant de l'ouvrir. */
	public List<Pair<String, Object>> getRCVariables() {
		List<Pair<String, Object>> variables = new ArrayList<>();
		File prefs = new File(DemoConfigManager.getPrefsFilePath(this));
		if (!prefs.isFile()) {
			return variables;
		}
		try {
			JSONObject json = new JSONObject(FileUtils.getFileContent(prefs));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				variables.add(new Pair<>(key, json.get(key)));
			}
		} catch (Exception ignored) {
		}
		return variables;
	}

	@Override
	public Bitmap getIconPresentationBitmap() {
		return BitmapFactory.decodeFile(DemoConfigManager.getIconPresPath(this));
	}

	@Override
	public Bitmap getImgPresentationBitmap() {
		return BitmapFactory.decodeFile(DemoConfigManager.getImgPresPath(this));
	}
}
