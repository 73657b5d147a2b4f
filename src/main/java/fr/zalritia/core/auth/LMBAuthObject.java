package fr.zalritia.core.auth;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Réponse du back office au contrôle d'un mot de passe vendeur expiré : si le vendeur a déjà
 * changé son mot de passe sur le back office, son nouveau mot de passe (haché) et sa nouvelle date
 * d'expiration.
 */
public class LMBAuthObject {

	private final boolean authAccepted;
	private final String password;
	private final Date dateExpiration;

	public LMBAuthObject(boolean authAccepted, String password, Date dateExpiration) {
		this.authAccepted = authAccepted;
		this.password = password;
		this.dateExpiration = dateExpiration;
	}

	public static LMBAuthObject fromJSON(JSONObject json) {
		Date date = null;
		try {
			date = LMBDateFormatters.getFormatterForRequest().parse(GetterUtil.getString(json, "date_expiration_password"));
		} catch (Exception ignored) {
		}
		boolean accepted = json.optBoolean("auth", false) && date != null && date.after(new Date());
		return new LMBAuthObject(accepted, GetterUtil.getString(json, "password"), date);
	}

	public boolean isAuthAccepted() {
		return authAccepted;
	}

	public String getPassword() {
		return password;
	}

	public Date getDateExpiration() {
		return dateExpiration;
	}
}
