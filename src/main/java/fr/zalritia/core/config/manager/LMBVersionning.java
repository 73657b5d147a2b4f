/*
 * Compares dotted version numbers and gates features on the LMB version. Version parses strings
 * such as "9.60.0" and compares them part by part as integers. The current version is kept in the
 * LMB_VERSION configuration variable, written by setVersion and read by isLMBVersionSufficient and
 * LMBVersionIsUpperThan. getLMBVersion asks the active profile's server for its version through
 * ApiVersionTask and reports the result to a listener. While no profile is active, it checks again
 * every 500 ms and reports failure after three waits.
 */
package fr.zalritia.core.config.manager;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.config.ApiVersionTask;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMBVersionning
{
	public static final String EMAIL_FICHE_ARTICLE = "email_fiche_article";
	
	public static interface LMBVersionReceiveListener {
		void onLicenceReceived(Version version);
		void onFail();
	}
	
	/**
	 * Public and mutable; setLmbMinVersionAllowed replaces it at run time.
	 */
	public static Version LMB_MIN_VERSION_ALLOWED = new Version("9.60.0");
	
	/**
	 * Maps a feature key to the minimum version that provides it; isLMBVersionSufficient looks its
	 * index argument up here.
	 */
	private static final Map<String, String> INDEX = new HashMap<>(0);
	static {
		INDEX.put(EMAIL_FICHE_ARTICLE, "6.142");
	}

	public static void setLmbMinVersionAllowed(Version lmbMinVersionAllowed) {
		LMB_MIN_VERSION_ALLOWED = lmbMinVersionAllowed;
	}

	public static class Version implements Comparable<Version> {

		public static final Version VERSION_1 = new Version("1.0");
		public static final Version VERSION_1_1 = new Version("1.1");
		public static final Version VERSION_2 = new Version("2.0");
		public static final Version VERSION_3 = new Version("3.0");
		public static final Version VERSION_4 = new Version("4.0");
		public static final Version VERSION_5 = new Version("5.0");

		private String version;

		public final String get() {
			return this.version;
		}

		public Version(String version) {
			// Null and malformed strings fall back to "1.0" after a warning, so construction does
			// not fail; "9.60b", for example, becomes "1.0".
			if (version == null) {
				Log_Dev.general.w(Version.class, "version", "La version est nulle");
				this.version = "1.0";
			}
			else if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
				Log_Dev.general.w(Version.class, "version", "La version est mal form\u00e9e : " + version);
				this.version = "1.0";
			}
			else {
				this.version = version;
			}
		}

		@Override
		public int compareTo(Version that) {
			// A null argument ranks below every version.
			if (that == null) {
				return 1;
			}
			// Parts are compared as numbers and missing parts count as 0: "7" equals "7.0.0", and
			// "7.10" is above "7.6" because 10 > 6.
			String[] thisParts = this.get().split("\\.");
			String[] thatParts = that.get().split("\\.");
			int length = Math.max(thisParts.length, thatParts.length);
			for (int i = 0; i < length; i++) {
				int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
				int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
				if (thisPart < thatPart) {
					return -1;
				}
				if (thisPart > thatPart) {
					return 1;
				}
			}
			return 0;
		}

		public boolean isMoreThan(Version that, boolean isInclusive) {
			// With isInclusive true this needs a strictly greater version; with false, an equal
			// version also returns true.
			return isInclusive ? this.compareTo(that) > 0 : this.compareTo(that) >= 0;
		}

		public boolean isLessThan(Version that, boolean isInclusive) {
			// With isInclusive true this needs a strictly lower version; with false, an equal
			// version also returns true.
			return isInclusive ? this.compareTo(that) < 0 : this.compareTo(that) <= 0;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that) {
				return true;
			}
			if (that == null) {
				return false;
			}
			if (this.getClass() != that.getClass()) {
				return false;
			}
			// Equality follows compareTo, so new Version("7") equals new Version("7.0").
			return this.compareTo((Version)that) == 0;
		}

		@Override
		public String toString() {
			return this.version;
		}
	}

	public static void setVersion(String version){
		Log_Dev.general.i(Version.class, "setVersion", "La version est " + version);
		RoverCashVariableInstance.LMB_VERSION.set(version);
	}

	
	public static boolean isLMBVersionSufficient(RoverCashProfile roverCashProfile, String index){
		if(roverCashProfile.isLMBProfile()) {
			MappingManager.getInstance().setProfile(roverCashProfile);
			String versionActuelle = RoverCashVariableInstance.LMB_VERSION.get();
			String versionMini = INDEX.get(index);
			// A blank current version, or a feature key missing from INDEX, lets the feature
			// through.
			if(StringUtils.isBlank(versionActuelle) || StringUtils.isBlank(versionMini)) {
				return true;
			}

			try {
				Version vActuelle = new Version(versionActuelle);
				Version vMini = new Version(versionMini);
				// Equal versions pass here: for email_fiche_article, "6.142" and "6.150" return
				// true and "6.100" returns false.
				return vActuelle.isMoreThan(vMini, false);
			}
			catch (IllegalArgumentException e) {
				return true;
			}
		}
		// Profiles that are not LMB profiles are never gated.
		return true;
	}
	
	public static boolean isNewDeclinaisonManagementActive(){
		return LMBVersionIsUpperThan(new Version("7.6"));
	}
	
	public static boolean isLMBV7(){
		// "7" compares as "7.0", so any 7.x or later counts, while "6.142" gives false.
		return LMBVersionIsUpperThan(new Version("7"));
	}
	
	public static boolean LMBVersionIsUpperThan(Version vMini){
		String versionActuelle = RoverCashVariableInstance.LMB_VERSION.get();
		// An unset or malformed stored version reads as "1.0", so these checks return false for
		// any minimum above 1.0.
		Version vActuelle = new Version(versionActuelle);
		// The test is inclusive: a current version equal to vMini returns true.
		return ( vActuelle.compareTo(vMini) >= 0 );
	}
	
	public static void getLMBVersion(final LMBVersionReceiveListener listener){
		getLMBVersion(listener, 3);
	}
	
	private static void getLMBVersion(final LMBVersionReceiveListener listener, final int essaiRestant){
		// Reached only after three delayed retries found no active profile.
		if(essaiRestant <= 0){
			listener.onFail();
			return;
		}
		RoverCashProfile activeProfile = ProfileHolder.getActive();
		if(activeProfile != null) {
			ApiVersionTask task = new ApiVersionTask(new ApiVersionTask.OnApiVersionExecutedListener() {

				@Override
				public void onVersionReceived(Version version) {
					listener.onLicenceReceived(version);
				}

				@Override
				public void onFailed() {
					listener.onFail();
				}

				@Override
				public void onFailed(String response) {
					listener.onFail();
				}
			});
			// Once a profile exists there is no retry: each of the three task callbacks ends in
			// exactly one listener call.
			task.execute(activeProfile.getAppUrl());
		}
		else {
			// No active profile yet: retry a bit later
			Handler handler = new Handler(Looper.getMainLooper());
			// The retry is posted to the main looper, so it runs on the main thread 500 ms later
			// whatever thread made the first call.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getLMBVersion(listener, essaiRestant - 1);
				}
			}, 500L);
		}
	}
}
