/*
 * Keeps the list of saved cash-register profiles, stored as one JSON array through CommonsCore,
 * and offers add, update, remove and lookup on it. Each change reads the whole list with
 * getAllProfiles(true), edits it in memory and writes it back whole with saveProfiles, so entries
 * are matched with isSameAs rather than by position. It also resolves logo images from mapped
 * variables, starting a background download instead when a value is a web address. Finally it sets
 * up the lite profile, either reusing the first saved profile or creating a new company database.
 */
package fr.zalritia.core.config.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.images.LMBImageConfigDownloader;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.licencesFonctionnalites.UtilsLicencesFonctionnalites;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RoverCashProfiles {
	/**
	 * Scans with demo profiles included so a demo profile can be removed too; if several entries
	 * match, the last matching index wins and only that one entry is dropped. Nothing is saved
	 * when no entry matches.
	 */
	public static void removeProfile(RoverCashProfile profile){
		List<RoverCashProfile> oldProfiles = getAllProfiles(true);
		int index = -1;
		for(RoverCashProfile rcp : oldProfiles) {
			if (rcp.isSameAs(profile)) {
				index = oldProfiles.indexOf(rcp);
			}
		}
		if (index != -1) {
			oldProfiles.remove(index);
			saveProfiles(oldProfiles);
		}
	}

	/**
	 * Order matters: connectors stop and the profile's database is cleared before the active
	 * profile is unselected and the entry removed from the stored list, and only then does the app
	 * restart.
	 */
	public static void removeProfileAndRestart(RoverCashProfile profile, Context context){
		ConnecteurManager.getInstance().stop();
		LMBDatabase.getInstance().clear(context, profile);
		ProfileHolder.getInstance().unselectActiveProfile();
		removeProfile(profile);
		//On nettoie un peu tout pour le restart
		CommonsCore.restartApp(context);
	}

	/**
	 * The profile is looked up by its unique id; an unknown id passes null on.
	 */
	public static void removeProfileAndRestart(String log, Context context){
		removeProfileAndRestart(getProfileById(log), context);
	}


	/**
	 * New profiles go to the front (index 0), which handleLiteProfileConfiguration reads as the
	 * first profile; a profile already present by isSameAs leaves the stored list untouched.
	 */
	public static void addProfile(RoverCashProfile profile){
		List<RoverCashProfile> oldProfiles = getAllProfiles(true);
		boolean present = false;
		for(RoverCashProfile rcp : oldProfiles) {
			if (rcp.isSameAs(profile)) {
				present = true;
			}
		}
		if(!present) {
			oldProfiles.add(0, profile);
			saveProfiles(oldProfiles);
		}
	}

	/**
	 * Rebuilds the list in the same order, putting the given object in place of every matching
	 * entry; the list is saved even when nothing matched, so an unknown profile is not added.
	 */
	public static void updateProfile(RoverCashProfile profile){
		List<RoverCashProfile> oldProfiles = getAllProfiles(true);
		List<RoverCashProfile> live = new ArrayList<>();
		for(RoverCashProfile rcp : oldProfiles) {
			if (rcp.isSameAs(profile)) {
				live.add(profile);
			}else{
				live.add(rcp);
			}
		}
		saveProfiles(live);
	}

	/**
	 * Replaces the whole stored array, serialising entries in list order.
	 */
	public static void saveProfiles(List<RoverCashProfile> newProfiles){
		JSONArray array = new JSONArrayParcelable();
		for(RoverCashProfile rcp : newProfiles){
			array.put(rcp.toJSONObject());
		}
		CommonsCore.saveProfiles(array);
	}

	/**
	 * Linear search over all profiles, demo included, comparing toUniqueId with a null-tolerant
	 * equals; returns null when nothing matches.
	 */
	public static RoverCashProfile getProfileById(String id){
		for(RoverCashProfile rcp : getAllProfiles(true)){
			if(StringUtils.equals(id, rcp.toUniqueId())){
				return rcp;
			}
		}
		return null;
	}

	/**
	 * Entries that fail JSON parsing are logged and skipped, and null results from fromJSONObject
	 * are dropped, so the list can be shorter than the stored array. With withDemo false, demo
	 * profiles are filtered out.
	 */
	public static List<RoverCashProfile> getAllProfiles(boolean withDemo){
		JSONArray jsonArray = CommonsCore.getProfiles();
		List<RoverCashProfile> result = new ArrayList<>(0);
		RoverCashProfile profile;
		for(int i=0;i<jsonArray.length();i++){
			try {
				profile = RoverCashProfile.fromJSONObject(jsonArray.getJSONObject(i));
				if(profile != null && (withDemo || !profile.isDemo())){
					result.add(profile);
				}
			} catch (JSONException e) {
				Log_Dev.general.e(RoverCashProfiles.class, "getAllProfiles", e.getMessage());
			}
		}
		return result;
	}

	public static Bitmap getCompanyLogo(){
		// If a logo variable still holds an http address, a download starts and null is returned
		// for now; because of the short-circuit, the company logo download only starts when the
		// store logo is not a URL.
		if(launchLogoDownloader(RoverCashVariableInstance.MAGASIN_LOGO) || launchLogoDownloader(RoverCashVariableInstance.COMPANY_LOGO)){
			return null;
		}
		String logoPath = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPANY_LOGO);
		return BitmapUtils.loadAutoScaledBitmap(logoPath);
	}



	public static Bitmap getMagasinLogo(){
		if(launchLogoDownloader(RoverCashVariableInstance.MAGASIN_LOGO) || launchLogoDownloader(RoverCashVariableInstance.COMPANY_LOGO)){
			return null;
		}
		String logoPath = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.MAGASIN_LOGO);
		// Same rule as getCompanyLogo, but the store logo is loaded with 250 passed to the scaled
		// loader.
		return BitmapUtils.loadAutoScaledBitmap(logoPath, 250);
	}

	public static String getPartenaireLogoPath(){
		// A URL value starts a download and yields null; the path is returned only once the value
		// is no longer an http address.
		if(launchLogoDownloader(RoverCashVariableInstance.PARTENAIRE_LOGO)){
			return null;
		}
		return MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PARTENAIRE_LOGO);
	}

	/**
	 * Returns true after starting an LMBImageConfigDownloader for the variable when its value is
	 * non-blank and starts with http; blank or local values return false so callers can read the
	 * path directly.
	 */
	private static boolean launchLogoDownloader(RoverCashVariable<String> var){
		String logoPath = MappingManager
				.getInstance()
				.getVariableValue(var);

		if (!StringUtils.isBlank(logoPath) && logoPath.startsWith("http")) {
			LMBImageConfigDownloader task = new LMBImageConfigDownloader(var, new LMBImageConfigDownloader.ImageLoadedListener() {
				@Override
				public void onImageLoaded(Bitmap bmp) {

				}
			});
			task.execute();
			return true;
		}
		return false;
	}

	/**
	 * Only non-demo profiles are considered. If the first one is anonymous, it is converted with
	 * toLiteProfile and activated through listener; otherwise a new lite profile is created and
	 * its company database is built asynchronously.
	 */
	public static void handleLiteProfileConfiguration(final Context context, final ProfileHolder.ProfileLoaderListener listener, final Runnable onSuccess){
		List<RoverCashProfile> oldProfiles = RoverCashProfiles.getAllProfiles(false);

		Boolean lite = false;
		if(oldProfiles.size()>0){

			lite = oldProfiles.get(0).isAnonymous();
		}
		if(lite){
			final RoverCashProfile lite_profile = oldProfiles.get(0);
			lite_profile.toLiteProfile("","","","","","","","","","","");
			ProfileHolder.getInstance().setProfileActive(context, lite_profile, listener);
		}else{
			// onSuccess runs only on this branch, inside the database callback; the reuse branch
			// reports through listener instead.
			final RoverCashProfile lite_profile = RoverCashProfile.createNewProfile( RoverCashProfile.ProfileTypes.LITE_PROFILE);
			LMBDatabase.createNewEntreprise(context, lite_profile, new GetResponse<SQLiteDatabase>() {
				@Override
				public void onResponse(SQLiteDatabase db) {
					// Activation comes first, then the active profile is converted, the admin
					// seller and default till are saved, the sync mode is set and licence features
					// are applied, and onSuccess runs last.
					ProfileHolder.getInstance().setProfileActive(context, lite_profile, db);
					ProfileHolder.getInstance().getActiveProfile().toLiteProfile("","","","","","","","","","","");
					LMBVendeur vendeur = new LMBVendeur(LMBVendeur.ADMIN.initForAdmin().getAllDatas());
					LMBTiroirCaisse caisseDefaut = new LMBTiroirCaisse(LMBTiroirCaisse.CAISSE_DEFAULT.getAllDatas());
					vendeur.save();
					caisseDefaut.save();
					MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.APP_SYNC_MODE, "app_sync_mode_synchronised");
					UtilsLicencesFonctionnalites.setFoncionnalitesDependingOnLicence(false);
					onSuccess.run();
				}
			});
		}
	}

}
