/*
 * Authenticates vendors and manages their NFC badges. Login by id and password validates the
 * arguments, loads the vendor, checks its activity dates and then its password. Login by reference
 * finds the vendor through LMBVendeurLogin and goes straight to logVendeur, with no password or
 * date check. Every successful login ends in logVendeur, which for LMB profiles writes the session
 * value, counts connections per profile and, on the first connection, assigns the cash drawer
 * control to the vendor. saveNFC and deleteNFC attach or clear a vendor's badge after optional
 * ownership checks.
 */
package fr.zalritia.core.config.manager;

import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.LMBVendeurLogin;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RoverCashLogin {

    /**
     * Each constant carries the string resource shown for its error; OK has -1 because there is no
     * message. idVendeur lives on the enum constant itself, so it keeps whatever value was written
     * last.
     */
    public enum LoginResult{
        INVALID_PARAM(R.string.vendeur_empty_field),
        VENDOR_NOT_FOUND(R.string.vendeur_not_found),
        INVALID_PASSWORD(R.string.invalid_pwd),
        INVALID_DATE_ACCESS(R.string.vendeur_not_authorized),
        OK(-1);
        public long idVendeur;
        public int errorResId;
        LoginResult(int errorResId) {
            this.errorResId = errorResId;
        }
    }

    /**
     * idVendeur is shared per constant in the same way; saveNFC sets it on ID_ALREADY_EXISTS to
     * the badge's current owner.
     */
    public enum NFCResult{
        OK,
        ERROR_SAVE,
        ID_ALREADY_EXISTS,
        VENDEUR_ALREADY_WITH_BADGE;
        public long idVendeur;
    }

    public static LoginResult login(final RoverCashProfile profile, final long vendeurID, final String password) {
        // An id of -1 is rejected, as is a password that is null, empty or only whitespace.
        if (profile == null || vendeurID == -1L || StringUtils.isBlank(password)) {
            Log_Dev.vendeur.d(RoverCashLogin.class, "login", "One of the following parameter is null or -1 or blank : Profile ("+ profile + ") id_vendeur(" + vendeurID + ") Password is blank ?(" + StringUtils.isBlank(password));
            return LoginResult.INVALID_PARAM;
        }
        LMBVendeur vendeur = (LMBVendeur) UIFront.getById(LMBVendeur.class, vendeurID);
        if (vendeur == null) {
            Log_Dev.vendeur.d(RoverCashLogin.class, "login", "Vendeur not found in database for profile " + profile.getDisplayableLabel() + " and id_vendeur " + vendeurID);
            return LoginResult.VENDOR_NOT_FOUND;
        }
        // Dates are checked before the password, so a vendor outside its active period gets
        // INVALID_DATE_ACCESS even with a wrong password.
        if (!checkDateAccess(vendeur)) {
            return LoginResult.INVALID_DATE_ACCESS;
        }
        return login(profile, vendeur, password);
    }

    /**
     * Both bounds are optional and cover whole days: the start is moved to the first moment of its
     * day and the end to the last second of its day. A date that fails to parse is logged and
     * treated as no limit.
     */
    public static boolean checkDateAccess(LMBVendeur vendeur) {
        String dateDebString = vendeur.getDataAsString("date_actif_debut");
        Date now = new Date();
        if(StringUtils.isNotBlank(dateDebString)){
            try {
                Date dateDeb = DateUtils.getDateAtFirstHourOfDay(LMBDateFormatters.getSimpleDateRequestFormatter().parse(dateDebString));
                // The start must already be past: a start date of tomorrow denies access.
                if(dateDeb.before(now)){
                    //Ok
                }
                else {
                    return false;
                }
            } catch (ParseException e) {
                Log_Dev.vendeur.w(RoverCashLogin.class, "checkDateAccess", e.getMessage());
                e.printStackTrace();
            }
        }
        String dateFinString = vendeur.getDataAsString("date_actif_fin");
        if(StringUtils.isNotBlank(dateFinString)){
            try {
                Date dateFin = DateUtils.getDateAtLastSecondOfDay(LMBDateFormatters.getSimpleDateRequestFormatter().parse(dateFinString));
                // The end must still be ahead, so access lasts until the last second of the end
                // date.
                if(dateFin.after(now)){
                    //Ok
                }
                else {
                    return false;
                }
            } catch (ParseException e) {
                Log_Dev.vendeur.w(RoverCashLogin.class, "checkDateAccess", "");
            }
        }
        return true;
    }

    public static LoginResult login(final RoverCashProfile profile, final LMBVendeur vendeur, final String password){
	    // On success the session is opened through logVendeur before OK is returned.
	    if (!vendeur.passwordOk(password)) {
            return LoginResult.INVALID_PASSWORD;
        }else{
            logVendeur(profile, vendeur);
            return LoginResult.OK;
        }
    }

    public static LoginResult login(final RoverCashProfile profile, final LMBVendeurLogin.RefType type, final String ref){
        long idVendeur = LMBVendeurLogin.getVendeurID(type, ref);
        // Any id of 0 or below means no vendor matches the reference.
        if(idVendeur > 0){
            // The id is left on the OK constant so the caller can read which vendor was logged in.
            LoginResult.OK.idVendeur = GetterUtil.getLong(Long.valueOf(idVendeur));
            logVendeur(profile, (LMBVendeur) UIFront.getById(LMBVendeur.class, idVendeur));
            return LoginResult.OK;
        }else{
            return LoginResult.VENDOR_NOT_FOUND;
        }
    }

    public static NFCResult saveNFC(final RoverCashProfile profile, final long idVendeur, String loginNFC){
        return saveNFC(profile, idVendeur, loginNFC, false, false);
    }

    public static NFCResult saveNFC(final RoverCashProfile profile, final long idVendeur, String loginNFC, boolean ignoreAssociation, boolean ignoreCheckChip){
        // Badges are only saved while the active profile is an LMB profile; the profile argument
        // is not consulted for this.
        if(!ProfileHolder.isActiveProfileLMB()){
            return NFCResult.ERROR_SAVE;
        }
        if(!ignoreCheckChip){
            // The check only looks up the badge's owner, without opening a session.
            long existingIdVendeur = LMBVendeurLogin.getVendeurID(LMBVendeurLogin.RefType.nfc, loginNFC);
            // Any existing owner of the badge, the same vendor included, yields ID_ALREADY_EXISTS
            // with the owner's id stored on the constant.
            if(existingIdVendeur > 0){
                NFCResult result = NFCResult.ID_ALREADY_EXISTS;
                result.idVendeur = existingIdVendeur;
                return result;
            }
        }
        // Skipping this check lets a vendor who already has a badge get another value written over
        // it.
        if(!ignoreAssociation){
            String previousBadge = LMBVendeurLogin.getLogin(idVendeur, LMBVendeurLogin.RefType.nfc);
            if(StringUtils.isNotBlank(previousBadge)){
                return NFCResult.VENDEUR_ALREADY_WITH_BADGE;
            }
        }
        LMBVendeur toUpdate = (LMBVendeur) UIFront.getById(LMBVendeur.class, idVendeur);
        toUpdate.setLoginNFC(loginNFC);
        toUpdate.saveAndSend();
        // The details are logged for both enrolling and unenrolling.
        Log_Dev.vendeur.d(RoverCashLogin.class, "saveNFC", (StringUtils.isNotBlank(loginNFC) ? "Enrolement" : "Desenrolement") + " [" + toUpdate.getLogin() + ", " + loginNFC + "]");
        return NFCResult.OK;
    }

    public static void deleteNFC(final RoverCashProfile profile, final long idVendeur){
        // Both checks are skipped so that a vendor who already has a badge can have it cleared;
        // the NFCResult is not returned.
        saveNFC(profile, idVendeur, "", true, true);
    }

    public static void logVendeur(RoverCashProfile profile, LMBVendeur vendeur){
        if(profile.isLMBProfile()) {
            Log_Dev.vendeur.i(RoverCashLogin.class, "logVendeur", "Log de " + vendeur.getPseudo());
            String profileId = profile.toUniqueId();
            long timeAuthentification = System.currentTimeMillis();
            // The session value has four semicolon-separated fields: the profile's unique id, the
            // vendor key, the authentication time in milliseconds and a constant 1.
            String valueSession = profileId + ";" + vendeur.getKeyValue() + ";" + timeAuthentification + ";1";

            MappingManager manager = MappingManager.getInstance();
            manager.setVariableValue(RoverCashVariableInstance.SESSION_VENDEUR, valueSession);

            // The counter is read before it is increased, so 0 means the first login on this
            // profile.
            int nbConnection = manager.getVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION).intValue();

            initCaisseListHolder();
            if (nbConnection == 0) {
                // On the first connection, the first TiroirCaisseControle row is assigned to this
                // vendor; if there is none, the cash state display is refreshed instead.
                List list = UIFront.getListOf(new LMBSimpleSelect(TiroirCaisseControle.class));
                if (!list.isEmpty()) {
                    TiroirCaisseControle toUpdate = (TiroirCaisseControle) list.get(0);
                    toUpdate.setData("id_user", vendeur.getKeyValue());
                    toUpdate.saveAndSend();
                } else{
                    LMBDisplayerManager.refreshStateCaisse();
                }
            }
            // Increasing the counter after the drawer step means only the very first login sees 0.
            manager.setVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION, nbConnection + 1);
        }
        // Runs for every profile, whether LMB or not.
        RoverCashLicense.manageDateConnection();
    }

    public static void initCaisseListHolder(){
        TerminalCaisseHolder.getInstance();
    }

    /**
     * 1 × 60 × 1000 = 60 000 ms, one minute.
     */
    private static final long SESSION_TIMEOUT = 1 * 60 * 1000;

    public static void invalidSessionVendeur() {
        // Writes an empty string over the session value that logVendeur builds.
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.SESSION_VENDEUR, "");
    }
}
