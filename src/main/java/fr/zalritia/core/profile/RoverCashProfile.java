/*
 * Holds one point-of-sale profile: its id, its type, whether it is active, the connection settings
 * of an LMB_PROFILE module and a set of company details. Connection settings are kept as a JSON
 * array under the entreprise_module row of entreprise_configurations; selectModuleArray and
 * loadLMBDatas read it, and saveDatas writes it. Company details move both ways between the fields
 * and MappingManager variables, through loadInfosEntreprise and saveInfosEntreprise. Only the
 * type, id and active flag go through toJSONObject/fromJSONObject and the Parcel, and
 * RoverCashProfiles stores the profile. The launch methods hand a profile to ProfileHolder and
 * then set a current vendeur once loading succeeds.
 */
package fr.zalritia.core.profile;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.R;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.RoverCashLogin;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_ADDRESS;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_APE;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_CITY;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_CODE_CENTRE_PROFIT;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_COUNTRY;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_CP;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_MAIL;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_NAME;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_PHONE;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_SIRET;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_TVA;
import static fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.COMPANY_WEBSITE;

public class RoverCashProfile implements Parcelable {

    public static final String ADDRESS = "address";
    public static final String APE = "ape";
    public static final String CITY = "city";
    /**
     * Key/value table shared by selectModuleArray, saveDatas and
     * getConfigurationValueDependingOnKey; each row pairs one configuration_key with a text
     * configuration_value.
     */
    public static final String CONFIGURATIONS_TABLE = "entreprise_configurations";
    public static final String CONFIGURATION_KEY = "configuration_key";
    public static final String CONFIGURATION_VALUE = "configuration_value";
    public static final String COUNTRY = "country";
    public static final String CP = "cp";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String PROFILE_ACTIVE = "profile_active";
    public static final String SIRET = "siret";
    /**
     * getEncodedAppPwd returns a password that starts with this prefix unchanged and hashes any
     * other.
     */
    public static final String START_BCRYPT_HASH = "$2y$";
    public static final String TVA = "tva";
    public static final String WEBSITE = "website";
    public static final String DBID = "uuid";
    /**
     * Together with PROFILE_ACTIVE, these are the only keys that toJSONObject writes and
     * fromJSONObject needs.
     */
    public static final String PROFILE_TYPE = "profile_type";


    /**
     * Keys of the JSON object that getLMBDatas builds and loadLMBDatas reads back from inside the
     * entreprise_module array.
     */
    public static class ModuleLmb {
        public static final String MODULE = "module";
        public static final String APP_URL = "app_url";
        public static final String APP_LOGIN = "app_login";
        public static final String APP_PWD = "app_pwd";
        public static final String APP_ID_CANAL = "app_id_canal";
        public static final String APP_CODE_ACTIVATION = "app_code_activation";
    }

    /**
     * configuration_key of the one row that saveDatas inserts or updates with the module array.
     */
    public static final String ENTREPRISE_MODULE = "entreprise_module";

    /**
     * fromJSONObject resolves these with valueOf on upper-cased text, and the Parcel stores their
     * ordinal. Renaming a constant changes what stored JSON can be read, and reordering them
     * changes what a parcelled ordinal maps back to.
     */
    public enum ProfileTypes{
        ANONYMOUS_PROFILE,
        LITE_PROFILE,
        LMB_PROFILE,
        NEW_DEMO_PROFILE,
    }

    /**
     * Read from a string resource when the object is built, so CommonsCore must already hold a
     * usable context; the demo constructor and setEntrepriseName replace it.
     */
    private String mEntrepriseName = CommonsCore.getResourceString(CommonsCore.getContext(), R.string.config_mon_magasin);
    private String mAppUrl = "";
    private String mAppCodeActivation = "";
    private String mAppLogin = "";
    private String mAppPwd = "";
    /**
     * -1 marks a channel that has not been set; canBeSynchronized accepts only values above zero.
     */
    private int mIdCanal = -1;
    private String mAddress = "";  //Listes des champs Entreprise
    private String mPostalCode = "";
    private String mCity = "";
    private String mCountry = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mWebsite = "";
    private String mSiret = "";
    private String mTva = "";
    private String mCodeApe = "";
	private String mCodeCentreProfit = "";
    /**
     * Becomes null only when the Parcel carried -1; toJSONObject, getTechnicalInfos and the is*
     * checks then see no type.
     */
    private ProfileTypes profileType;
    private boolean mActive;
	private String mDbid;

    //DEMO
    public RoverCashProfile(DemoSystem demoSystem, boolean active){
        // A demo profile uses the demo system's ref as its id and its lib as the display name.
        mDbid = demoSystem.getRef();
        mActive = active;
        profileType = ProfileTypes.NEW_DEMO_PROFILE;
        mEntrepriseName = demoSystem.getLib();
    }

    public RoverCashProfile(String dbId, boolean active, ProfileTypes type){
        mDbid = dbId;
        mActive = active;
        profileType = type;
    }

    public void loadProfileDatas(Context context){
        // When no profile is stored yet, the device is initialised before any module data is read.
        if(RoverCashProfiles.getAllProfiles(true).isEmpty()){
            DeviceModel.get().initDevice(context);
        }
        if (isLMBProfile()) {
            loadLMBDatas();
        }
    }

    /**
     * Scans the module array for the first entry whose module value equals the LMB_PROFILE name,
     * copies its five settings into the fields and stops. If no entry matches, the fields keep
     * their current values.
     */
    private void loadLMBDatas(){
        JSONArray jsonArray = selectModuleArray();
        for(int i = 0; i < jsonArray.length(); i++){
            try {
                JSONObject moduleMap = jsonArray.getJSONObject(i);
                // The pattern "LMB_PROFILE" has no regex metacharacters, so matches() acts as a
                // plain equality test here.
                if(moduleMap.get(ModuleLmb.MODULE).toString().matches(ProfileTypes.LMB_PROFILE.toString())) {
                    // A missing key throws JSONException. The loop then logs it and moves to the
                    // next entry, and any fields already assigned from the failing entry keep
                    // their new values.
                    mAppUrl = moduleMap.getString(ModuleLmb.APP_URL);
                    mAppCodeActivation = moduleMap.getString(ModuleLmb.APP_CODE_ACTIVATION);
                    mAppLogin = moduleMap.getString(ModuleLmb.APP_LOGIN);
                    mAppPwd = moduleMap.getString(ModuleLmb.APP_PWD);
                    mIdCanal = moduleMap.getInt(ModuleLmb.APP_ID_CANAL);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the entreprise_module row's value, turned into a JSONArray by GetterUtil.
     */
    private JSONArray selectModuleArray(){
        return GetterUtil.getJsonArray( QueryExecutor.rawSelectValue(
                "SELECT " + CONFIGURATION_VALUE +
                        " FROM " + CONFIGURATIONS_TABLE +
                        " WHERE " + CONFIGURATION_KEY + " = '" + ENTREPRISE_MODULE + "'")
        );
    }

    /**
     * The ten company variables used to snapshot and restore profile info; website and
     * centre-profit code are not among them.
     */
    public static List<RoverCashVariable> getAllProfileVariablesInfo(){
        List<RoverCashVariable> result = new ArrayList<>();
        result.add(COMPANY_NAME);
        result.add(COMPANY_SIRET);
        result.add(COMPANY_TVA);
        result.add(COMPANY_APE);
        result.add(COMPANY_ADDRESS);
        result.add(COMPANY_CP);
        result.add(COMPANY_CITY);
        result.add(COMPANY_COUNTRY);
        result.add(COMPANY_MAIL);
        result.add(COMPANY_PHONE);
        return result;
    }

    /**
     * Takes a snapshot of the current MappingManager value for each of the ten variables, cast to
     * String, so that restaureProfileInfos can put them back later.
     */
    public HashMap<RoverCashVariable, String> getProfileMapInfos(){
        HashMap<RoverCashVariable, String> result = new HashMap<>();
        for(RoverCashVariable var : getAllProfileVariablesInfo()){
            result.put(var, (String)(MappingManager.getInstance().getVariableValue(var)));
        }
        return result;
    }

    /**
     * Writes back every variable from getAllProfileVariablesInfo; a variable absent from the map
     * is set to null, because map.get returns null for it.
     */
    public void restaureProfileInfos(HashMap<RoverCashVariable, String> map){
        for(RoverCashVariable var : getAllProfileVariablesInfo()){
            MappingManager.getInstance().setVariableValue(var, map.get(var));
        }
    }

    /**
     * Stores a one-element array holding getModuleJson(). For a profile that is not an
     * LMB_PROFILE, that element is an empty object, so the saved array replaces any earlier LMB
     * settings.
     */
    public void saveDatas() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(getModuleJson());

        String countWhere = CONFIGURATION_KEY + " = " + DatabaseUtils.sqlEscapeString(ENTREPRISE_MODULE);

        // Counts the existing rows first, so the entreprise_module key ends up in a single row: an
        // INSERT when none exists, an UPDATE otherwise.
        if(0 == QueryExecutor.getCountOf(CONFIGURATIONS_TABLE, countWhere)) {
            String insertQuery =    "INSERT INTO " + CONFIGURATIONS_TABLE +
                                    " (" + CONFIGURATION_KEY + " , " + CONFIGURATION_VALUE + ") VALUES (" +
                                    DatabaseUtils.sqlEscapeString(ENTREPRISE_MODULE) + ", " + DatabaseUtils.sqlEscapeString(jsonArray.toString()) + ")";

            QueryExecutor.rawQuery(insertQuery);

        } else{
            String updateQuery =    "UPDATE " + CONFIGURATIONS_TABLE +
                                    " SET " + CONFIGURATION_VALUE + " = " + DatabaseUtils.sqlEscapeString(jsonArray.toString()) +
                                    " WHERE " + CONFIGURATION_KEY + " = " + DatabaseUtils.sqlEscapeString(ENTREPRISE_MODULE);

            QueryExecutor.rawQuery(updateQuery);
        }
    }

    /**
     * Returns the LMB settings only for an LMB_PROFILE; every other type gets an empty object.
     */
    private JSONObject getModuleJson() {
        JSONObject result = new JSONObject();
        if (isLMBProfile()) {
            result = getLMBDatas();
        }

        return result;
    }

    private JSONObject getLMBDatas(){
        JSONObject result = new JSONObject();
        try{
            // The module value is the LMB_PROFILE constant, which is what loadLMBDatas compares
            // each entry's module text against on reload.
            result.put(ModuleLmb.MODULE, ProfileTypes.LMB_PROFILE);
            result.put(ModuleLmb.APP_URL, mAppUrl);
            result.put(ModuleLmb.APP_LOGIN, mAppLogin);
            result.put(ModuleLmb.APP_PWD, mAppPwd);
            result.put(ModuleLmb.APP_ID_CANAL, mIdCanal);
            result.put(ModuleLmb.APP_CODE_ACTIVATION, mAppCodeActivation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds a profile from the three keys that toJSONObject writes; company and module fields
     * keep their defaults. A missing key returns null. For example,
     * {"profile_type":"lite_profile","uuid":"a","profile_active":true} yields an active
     * LITE_PROFILE with id "a".
     */
    public static RoverCashProfile fromJSONObject(JSONObject profileMap){
    	try {
            ProfileTypes nPt;
		    // An unknown type name makes valueOf throw IllegalArgumentException, which the
		    // JSONException catch does not handle.
		    nPt = ProfileTypes.valueOf(profileMap.getString(PROFILE_TYPE).toUpperCase());

            String nDbid = profileMap.getString(DBID);
            boolean nActive = profileMap.getBoolean(PROFILE_ACTIVE);

		return new RoverCashProfile(nDbid, nActive, nPt);

    	}catch (JSONException ignored){}
    	return null;
    }


    /**
     * Persists this profile through RoverCashProfiles; toLiteProfile and toLMBProfile call it
     * after changing the type.
     */
    public void update(){
		RoverCashProfiles.updateProfile(this);
    }

    public String getDbid(){
	    return mDbid;
    }

    /**
     * Each call draws a random UUID as the id and marks the new profile active.
     */
    public static RoverCashProfile createNewProfile(ProfileTypes type){
		String dbid = UUID.randomUUID().toString();
		return new RoverCashProfile(dbid, true, type);
    }

	public static void launchDemoProfile(Context context, DemoSystem demoSystem, final ProfileHolder.ProfileLoaderListener profileLoaderListener){
		launchDemoProfile(context, new RoverCashProfile(demoSystem, true), profileLoaderListener);
	}

    /**
     * A demo profile already in the stored list is only activated. Otherwise a new database is
     * created for it first. Either way the demo vendeur is logged in before onSucced reaches the
     * caller.
     */
    public static void launchDemoProfile(final Context context, final RoverCashProfile newDemoProfile, final ProfileHolder.ProfileLoaderListener onDatabaseInit){
	    // Profiles are matched by id through isSameAs, ignoring case.
	    if(containProfile(RoverCashProfiles.getAllProfiles(true), newDemoProfile)){
		    ProfileHolder.getInstance().setProfileActive(context, newDemoProfile, new ProfileHolder.ProfileLoaderListener() {

				@Override
				public void onPreExecute() {
					onDatabaseInit.onPreExecute();
				}

				@Override
				public void onFatalOpeningFail() {
					onDatabaseInit.onFatalOpeningFail();
				}

				@Override
				public void displayYesNoPopup(PopupDatas.YesNo popupDatas) {
					onDatabaseInit.displayYesNoPopup(popupDatas);
				}

				@Override
				public void displayPopup(String title, Runnable runnable) {
					onDatabaseInit.displayPopup(title, runnable);
				}

				@Override
				public void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, Runnable runnable) {
					onDatabaseInit.displayReinstallationMessage(origine, runnable);
				}

				@Override
				public void startSynchroReinstall(String origTableR, String fkField){
					onDatabaseInit.startSynchroReinstall(origTableR, fkField);
				}

				@Override
				public void displayAchivement(String message, int reinstallStep) {
					onDatabaseInit.displayAchivement(message, reinstallStep);
				}

				@Override
				public void onSucced() {
					// The vendeur is set before the caller is told of success, so code running in
					// onSucced already sees a current vendeur.
					logVendeurForDemo();
					onDatabaseInit.onSucced();
				}

				@Override
				public void message(String message) {
					onDatabaseInit.message(message);
				}
			});
	    }else {
		    // Only onResponse is overridden, so in this branch the caller gets onSucced and none
		    // of the other loader callbacks.
		    LMBDatabase.createNewEntreprise(context, newDemoProfile, new GetResponse<SQLiteDatabase>() {
			    @Override
			    public void onResponse(SQLiteDatabase responseContent) {
				    // The previous active profile is captured before setProfileActive replaces it.
				    ProfileHolder.getInstance().lastActiveProfile = ProfileHolder.getActive();
				    ProfileHolder.getInstance().setProfileActive(context, newDemoProfile, responseContent);
					logVendeurForDemo();
				    onDatabaseInit.onSucced();
			    }

		    });
	    }

    }

	/**
	 * Logs in the first vendeur found, or an admin from initForAdmin when the table returns none,
	 * and grants it every permission. This is for demo profiles only.
	 */
	private static void logVendeurForDemo() {
	    List<LMBVendeur> allAdmin = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class));
		LMBVendeur logVendeur;
		if( allAdmin.isEmpty() ){
			logVendeur = LMBVendeur.ADMIN.initForAdmin();
			// Adding to the list keeps allAdmin in line with the chosen vendeur; nothing else
			// reads the list afterwards.
			allAdmin.add(logVendeur);
		}else{
			logVendeur = allAdmin.get(0);
		}
		logVendeur.giveAllPermission();
		VendeurHolder.getInstance().setCurrentVendeur(logVendeur);
	}

    /**
     * Linear search by id using isSameAs; an empty list gives false.
     */
    public static boolean containProfile(List<RoverCashProfile> allProfiles, RoverCashProfile profile) {
        for(RoverCashProfile nProfile : allProfiles){
            if( nProfile.isSameAs(profile) ){
                return true;
            }
        }
        return false;
    }

	/**
	 * Writes the eleven given company values into MappingManager, including website, and then
	 * switches the type to LITE_PROFILE and persists the profile. The fields of this object are
	 * not updated; loadInfosEntreprise copies the variables into them.
	 */
	public void toLiteProfile(	String entrepriseNom,
                              	String adresse,
                              	String cp,
                              	String ville,
                              	String pays,
                              	String mail,
                              	String telephone,
                              	String site,
                              	String Siret,
                              	String ape,
                              	String tva){

        MappingManager mappingManager = MappingManager.getInstance();
        mappingManager.setVariableValue(COMPANY_NAME, entrepriseNom);
        mappingManager.setVariableValue(COMPANY_ADDRESS,adresse);
        mappingManager.setVariableValue(COMPANY_CP, cp);
        mappingManager.setVariableValue(COMPANY_CITY, ville);
        mappingManager.setVariableValue(COMPANY_COUNTRY, pays);
        mappingManager.setVariableValue(COMPANY_MAIL, mail);
        mappingManager.setVariableValue(COMPANY_PHONE, telephone);
        mappingManager.setVariableValue(COMPANY_WEBSITE, site);
        mappingManager.setVariableValue(COMPANY_SIRET, Siret);
        mappingManager.setVariableValue(COMPANY_APE, ape);
        mappingManager.setVariableValue(COMPANY_TVA, tva);

        setLite();
        update();
    }

    /**
     * Sets the five connection settings and the LMB_PROFILE type, then persists. The module row is
     * written only by saveDatas.
     */
    public void toLMBProfile(	String url,
								String appCodelmbActivation,
                           		String login,
                           		String mdp,
                           		int id_canal) {
        mAppUrl = url;
        mAppCodeActivation = appCodelmbActivation;
        mAppLogin = login;
        mAppPwd = mdp;
        mIdCanal = id_canal;
        setLMB();
		update();
    }

    /**
     * Only type, id and active flag are written, and the type goes in as its enum constant. Any
     * JSONException is swallowed, which leaves a partly filled object.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put(PROFILE_TYPE,    profileType);
            result.put(DBID,            getDbid());
            result.put(PROFILE_ACTIVE,  isActive());
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * Requires a non-blank URL, activation code and login and a channel above zero; the password
     * is not checked. With the default mIdCanal of -1 it returns false.
     */
    public boolean canBeSynchronized(){
		return StringUtils.isNotBlank(mAppUrl) &&
				StringUtils.isNotBlank(mAppCodeActivation) &&
				StringUtils.isNotBlank(mAppLogin) &&
				mIdCanal > 0;
    }

    public void launchProfile(Activity activity, final ProfileHolder.ProfileLoaderListener loaderListener){
        if(isLMBProfile()){


        } else {
            // The profile is registered only when no stored profile has the same id, so launching
            // the same profile twice does not add it twice.
            if (!alreadyExist()) {
                RoverCashProfiles.addProfile(this);
            }

			// Only onPreExecute, onFatalOpeningFail, onSucced and message reach loaderListener;
			// the popup and reinstall callbacks do nothing here.
			ProfileHolder.getInstance().setProfileActive(activity, this, new ProfileHolder.ProfileLoaderListener() {
				@Override
				public void onPreExecute() {
					loaderListener.onPreExecute();
				}

				@Override
				public void onFatalOpeningFail() {
					loaderListener.onFatalOpeningFail();
				}

				@Override
				public void onSucced() {
                    // Picks the vendeur the same way logVendeurForDemo does, but grants no extra
                    // permissions.
                    List<LMBVendeur> allAdmin = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class));
                    LMBVendeur logVendeur;
                    if( allAdmin.isEmpty() ){
                        logVendeur = LMBVendeur.ADMIN.initForAdmin();
                        allAdmin.add(logVendeur);
                    }else{
                        logVendeur = allAdmin.get(0);
                    }
                    VendeurHolder.getInstance().setCurrentVendeur(logVendeur);
					// Runs after the vendeur is set and before the caller hears of success.
					RoverCashLogin.initCaisseListHolder();
					loaderListener.onSucced();
				}

				@Override
				public void message(String message) {
					loaderListener.message(message);
				}

				@Override
				public void displayYesNoPopup(PopupDatas.YesNo yesNo) {

				}

				@Override
				public void displayAchivement(String message, int reinstallStep) {

				}

				@Override
				public void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, Runnable loadingFinishRunnable) {

				}

				@Override
				public void startSynchroReinstall(String origTableR, String fkField){

				}

				@Override
				public void displayPopup(String title, Runnable runnableAfterDismiss) {

				}
			});
        }
    }

    /**
     * Copies the company variables into the fields; it is the reverse of saveInfosEntreprise.
     */
    public void loadInfosEntreprise(){
        setEntrepriseName(COMPANY_NAME.get());
        setSiret(COMPANY_SIRET.get());
        setTva(COMPANY_TVA.get());
        setCodeApe(COMPANY_APE.get());
        setAddress(COMPANY_ADDRESS.get());
        setPostalCode(COMPANY_CP.get());
        setCity(COMPANY_CITY.get());
        setCountry(COMPANY_COUNTRY.get());
        setPhone(COMPANY_PHONE.get());
        setEmail(COMPANY_MAIL.get());
        setWebsite(COMPANY_WEBSITE.get());
		// The centre-profit code is copied only when its variable is not null; otherwise the field
		// keeps its previous value.
		Object tmpCentreProfit = COMPANY_CODE_CENTRE_PROFIT.get();
		if(tmpCentreProfit != null) {
			setCodeCentreProfit(tmpCentreProfit.toString());
		}
    }

	public static String getLibelleCaisse(){
		return getConfigurationValueDependingOnKey("terminal_libelle");
	}

	public static String getRefCaisse(){
		return getConfigurationValueDependingOnKey("terminal_ref_interne");
	}

	public static String getLibelleCentreProfit(){
		return getConfigurationValueDependingOnKey("informations_magasin_lib");
	}

	public static String getRefCentreProfit(){
		return getConfigurationValueDependingOnKey("informations_magasin_ref_interne");
	}

	/**
	 * Returns the first column of the first matching row. It returns "" when the cursor is null or
	 * has no row, and it closes the cursor in both cases.
	 */
	private static String getConfigurationValueDependingOnKey(String key){
		String result = "";
		Cursor curs = DatabaseMaster.getInstance().rawQuery("SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = '"+key+"'");
		if(curs != null){
			if (curs.moveToFirst()){
				result = curs.getString(0);
			}
			curs.close();
		}
		return result;
	}

    /**
     * Pushes the fields to MappingManager, using the display label as the company name; the
     * centre-profit code is not written back.
     */
    public void saveInfosEntreprise(){
        MappingManager.getInstance().setVariableValue(COMPANY_NAME, getDisplayableLabel());
        MappingManager.getInstance().setVariableValue(COMPANY_SIRET, getSiret());
        MappingManager.getInstance().setVariableValue(COMPANY_TVA, getTvaIntra());
        MappingManager.getInstance().setVariableValue(COMPANY_APE, getCodeApe());
        MappingManager.getInstance().setVariableValue(COMPANY_ADDRESS, getAddress());
        MappingManager.getInstance().setVariableValue(COMPANY_CP, getPostalCode());
        MappingManager.getInstance().setVariableValue(COMPANY_CITY, getCity());
        MappingManager.getInstance().setVariableValue(COMPANY_COUNTRY, getCountry());
        MappingManager.getInstance().setVariableValue(COMPANY_PHONE, getPhone());
        MappingManager.getInstance().setVariableValue(COMPANY_MAIL, getEmail());
        MappingManager.getInstance().setVariableValue(COMPANY_WEBSITE, getWebsite());
    }

    public String getDisplayableLabel() {
        return mEntrepriseName;
    }

	/**
	 * Secondary text for the profile: the module URL for an LMB_PROFILE, the website field for
	 * other types. toString falls back to it.
	 */
	public String getExtraInformation(){

        if (isLMBProfile()) {
            return mAppUrl;
        }

        return mWebsite;
    }

    /**
     * profileType must not be null here, because a switch on a null enum throws
     * NullPointerException.
     */
    public String[] getTechnicalInfos(){
        switch (profileType) {
            case LMB_PROFILE:
                return new String[]{
                        "URL : " + mAppUrl,
                        "Code d'activation : " + mAppCodeActivation,
                        "LoginTest EDI : " + mAppLogin,
                        "PRIMARY Canal : " + mIdCanal,
                        "DBID : " + mDbid
                };
            default:
                // Non-LMB types report company data read live from MappingManager rather than from
                // this object's fields, in seven lines with DBID first.
                String[] infos = new String[7];

                MappingManager mappingManager = MappingManager.getInstance();
                String nomEntreprise = mappingManager.getVariableValue(COMPANY_NAME);
                String adresse = mappingManager.getVariableValue(COMPANY_ADDRESS);
                String cp = mappingManager.getVariableValue(COMPANY_CP);
                String ville = mappingManager.getVariableValue(COMPANY_CITY);
                String mail = mappingManager.getVariableValue(COMPANY_MAIL);
                String tel = mappingManager.getVariableValue(COMPANY_PHONE);
                String site = mappingManager.getVariableValue(COMPANY_WEBSITE);
                String siret = mappingManager.getVariableValue(COMPANY_SIRET);

                infos[0] = "DBID : " + mDbid;
                infos[1] = "Entreprise : " + nomEntreprise;
                infos[2] = "Adresse :  " + adresse +  " " + cp + " " + ville;
                infos[3] = "Email : " + mail;
                infos[4] = "Téléphone : " + tel;
                infos[5] = "Site web : " + site;
                infos[6] = "Siret : " + siret;

                return infos;
        }
	}

	/**
	 * Uses the display label when it is not blank. Otherwise it uses the extra information with
	 * everything up to and including "://" removed.
	 */
	public final String toString(){
        if (StringUtils.isNotBlank(getDisplayableLabel())){
            return getDisplayableLabel();
        }

        String displayable = getExtraInformation();
        int indexOf = displayable.indexOf("://");
        if(indexOf != -1 ){
            int startAt = indexOf+3;
            displayable = displayable.substring(startAt);
        }
        return displayable;
	}

	/**
	 * Identity rests only on the id; type, active flag and fields are ignored.
	 */
	public boolean isSameAs(RoverCashProfile other){
		if(other == null){
			return false;
		}
		// StringUtils.equalsIgnoreCase treats two null ids as equal, so two profiles without an id
		// match.
		return StringUtils.equalsIgnoreCase(other.toUniqueId(), mDbid);
	}

	/**
	 * Same check as containProfile, run against every stored profile.
	 */
	private boolean alreadyExist(){
		for(RoverCashProfile profile : RoverCashProfiles.getAllProfiles(true)){
			if(profile.isSameAs(this)){
				return true;
			}
		}
		return false;
	}

    /**
     * Changes only the in-memory type; update() persists it.
     */
    private void setLite(){
        profileType = ProfileTypes.LITE_PROFILE;
    }

    private void setLMB(){
        profileType = ProfileTypes.LMB_PROFILE;
    }

    public boolean isAnonymous(){
        return profileType == ProfileTypes.ANONYMOUS_PROFILE;
    }

    public boolean isLite() {
        return profileType == ProfileTypes.LITE_PROFILE;
    }

    public boolean isDemo() {
        return profileType == ProfileTypes.NEW_DEMO_PROFILE;
    }

    public boolean isLMBProfile(){
        return profileType == ProfileTypes.LMB_PROFILE;
    }

    public ProfileTypes getProfileType(){
        return profileType;
    }

    public String toUniqueId() {
		return mDbid;
	}

    public void setEntrepriseName(String mEntrepriseName) {
        this.mEntrepriseName = mEntrepriseName;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public void setPostalCode(String mPostalCode) {
        this.mPostalCode = mPostalCode;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public void setWebsite(String mWebsite) {
        this.mWebsite = mWebsite;
    }

    public void setSiret(String mSiret) {
        this.mSiret = mSiret;
    }

    public void setTva(String mTva) {
        this.mTva = mTva;
    }

    public void setCodeApe(String mCodeApe) {
        this.mCodeApe = mCodeApe;
    }

	public void setCodeCentreProfit(String codeCentreProfit) {
		this.mCodeCentreProfit = codeCentreProfit;
	}

	public String getAddress() {
        return mAddress;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getSiret() {
        return mSiret;
    }

    public String getTvaIntra() {
        return mTva;
    }

    public String getCodeApe() {
        return mCodeApe;
    }
	public String getCodeCentreProfit(){
		return mCodeCentreProfit;
	}

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getmAppCodeActivation() {
        return mAppCodeActivation;
    }

    public void setAppUrl(String mAppUrl) {
        this.mAppUrl = mAppUrl;
    }

    public String getAppLogin() {
        return mAppLogin;
    }

    public void setmAppLogin(String mAppLogin) {
        this.mAppLogin = mAppLogin;
    }

    public void setmAppPwd(String mAppPwd) {
        this.mAppPwd = mAppPwd;
    }

    /**
     * A password without START_BCRYPT_HASH is passed through EncodeUtils.inMD5 on every call,
     * while one with the prefix is returned as stored. mAppPwd must not be null.
     */
    public String getEncodedAppPwd() {
        if (!mAppPwd.startsWith(START_BCRYPT_HASH)) {
            return EncodeUtils.inMD5(mAppPwd);
        }
        return mAppPwd;
    }

    public int getIdCanal() {
        return mIdCanal;
    }

    public void setActive(boolean mActive) {
        this.mActive = mActive;
    }

    public boolean isActive(){
		return mActive;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the active flag, id and type ordinal are parcelled, with -1 standing for a null
        // type. Company and module fields are rebuilt with their defaults, and the Parcel(in)
        // constructor must read them back in this same order.
        dest.writeByte(this.mActive ? (byte) 1 : (byte) 0);
        dest.writeString(this.mDbid);
        dest.writeInt(this.profileType == null ? -1 : this.profileType.ordinal());
    }

    //Ceci copiera le profil à partir d'un autre SEULEMENT POUR LES INFOS CLIENTS/ENTREPRISES
    public static RoverCashProfile copy(RoverCashProfile in){
        // The copy keeps the id and type but is always inactive, and it leaves out module settings
        // and the centre-profit code.
        RoverCashProfile rroverCashProfile = new RoverCashProfile(in.getDbid(), false, in.getProfileType());
        rroverCashProfile.setEntrepriseName(in.getDisplayableLabel());
        rroverCashProfile.setAddress(in.getAddress());
        rroverCashProfile.setPostalCode(in.getPostalCode());
        rroverCashProfile.setCity(in.getCity());
        rroverCashProfile.setCountry(in.getCountry());
        rroverCashProfile.setEmail(in.getEmail());
        rroverCashProfile.setPhone(in.getPhone());
        rroverCashProfile.setWebsite(in.getWebsite());
        rroverCashProfile.setSiret(in.getSiret());
        rroverCashProfile.setTva(in.getTvaIntra());
        rroverCashProfile.setCodeApe(in.getCodeApe());
        return rroverCashProfile;
    }

    /**
     * Company fields under the same key names as the ADDRESS to WEBSITE constants, with the
     * display label under "name". A JSONException is swallowed.
     */
    public JSONObject toJSONForPad() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", getDisplayableLabel());
            result.put("address", getAddress());
            result.put("cp", getPostalCode());
            result.put("city", getCity());
            result.put("country", getCountry());
            result.put("email", getEmail());
            result.put("phone", getPhone());
            result.put("website", getWebsite());
            result.put("siret", getSiret());
            result.put("tva", getTvaIntra());
            result.put("ape", getCodeApe());
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static RoverCashProfile getActiveProfile(){
        return ProfileHolder.getInstance().getActiveProfile();
    }

    /**
     * Reads fields in the order writeToParcel wrote them: byte, string, int.
     */
    protected RoverCashProfile(Parcel in) {
        this.mActive = in.readByte() != 0;
        this.mDbid = in.readString();
        int tmpProfileType = in.readInt();
        // For example, LITE_PROFILE is written as 1 and comes back as values()[1]; -1 restores
        // null.
        this.profileType = tmpProfileType == -1 ? null : ProfileTypes.values()[tmpProfileType];
    }

    /**
     * Required by Parcelable so the platform can rebuild profiles and arrays of them from a
     * Parcel.
     */
    public static final Parcelable.Creator<RoverCashProfile> CREATOR = new Parcelable.Creator<RoverCashProfile>() {
        @Override
        public RoverCashProfile createFromParcel(Parcel source) {
            return new RoverCashProfile(source);
        }

        @Override
        public RoverCashProfile[] newArray(int size) {
            return new RoverCashProfile[size];
        }
    };
}
