/*
 * Holds the details needed to set up the app against a server: URL, activation code, application
 * kind, and whether it is a reinstall.
 */
package fr.zalritia.core.connecteurs.esb2.config;

public class NewAppData {

	private String url;
	private String codeActivation;
	private CODE_APPLICATION codeApplication;
	private boolean reinstall;

	public NewAppData(String url, String codeActivation, CODE_APPLICATION codeApplication, boolean reinstall) {
		this.url = url;
		this.codeActivation = codeActivation;
		this.codeApplication = codeApplication;
		this.reinstall = reinstall;
	}

	public boolean isReinstall() {
		return reinstall;
	}

	public String getUrl() {
		return url;
	}

	public String getCodeActivation() {
		return codeActivation;
	}

	public CODE_APPLICATION getCodeApplication() {
		return codeApplication;
	}

	/**
	 * Each kind carries a fixed code string; for example, CODE_PAD gives pad_airkitchen_android.
	 */
	public enum CODE_APPLICATION {
		CODE_RC("rovercash_android"),
		CODE_AK("airkitchen_android"),
		CODE_PAD( "pad_airkitchen_android");

		private String code;

		CODE_APPLICATION(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
}
