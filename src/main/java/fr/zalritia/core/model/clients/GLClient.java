/*
 * Models a loyalty-program customer that keeps a raw JSON copy of the remote client record
 * alongside the inherited client fields, and mirrors address, mail and phone data into both. A
 * nested GLFideliteCompteClient parses the loyalty-account JSON into points, coupons, account
 * number, card type, current level and statutory counters. When the client is attached to a
 * document, onSelectedForDoc copies its loyalty data into document and client characteristics, and
 * fetches the account if it has not been loaded yet. A one-slot CompteLoaderListener is notified
 * when loading ends. Static helpers fetch sales history or a single sale over HTTP, mask staff and
 * special-card numbers, and both classes round-trip through Android Parcels.
 */
package fr.zalritia.core.model.clients;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.capIntegration.CapQuality;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVenteFactory;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.MagasinCarac;
import fr.zalritia.core.model.caracteristique.VenteCarac;
import fr.zalritia.core.model.clients.GLClients.GLAddress;
import fr.zalritia.core.model.clients.GLClients.GLMail;
import fr.zalritia.core.model.clients.GLClients.GLOptIn;
import fr.zalritia.core.model.clients.GLClients.GLOptinManager;
import fr.zalritia.core.model.clients.GLClients.GLPhone;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.document.VenteExterne;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client subtype whose loyalty state is driven by compteLoadedResult: it starts as NOT, becomes
 * DONE through setFideliteCompte or a successful fetch, and becomes FAILED after a fetch error,
 * which onSelectedForDoc then retries on the next selection.
 */
public class GLClient extends ClientExterne{

    /**
     * Shared formatters: the first parses offsets such as +0100, the second expects a literal
     * trailing Z, and glDateFormatter keeps only the calendar day.
     */
    public static SimpleDateFormat clientDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.FRANCE);
    public static SimpleDateFormat CLMclientDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE);
    /**
     * Day-only pattern; for example a date in March 2024 formats as 2024-03-05.
     */
    public static SimpleDateFormat glDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
    private static final String GL_TYPE_CLIENT_CARAC_REF = "gl_type_client";
    private static final String GL_TYPOLOGIE_CLIENT_CARAC_REF = "gl_typologie_client";
    public static final String GL_CLIENT_RH_ABREV = "rh_";

    /**
     * Kinds of CRM category; the constructor defaults categCRMClient to the name "normal".
     */
    public enum GLClientType{
        normal, fidelite_gl, fidelite_cofinoga
    }

    private boolean hasLoyalty;
    private String categCRMClient;
    private String categorielClient;
    private GLFideliteCompteClient fideliteCompte;
    private GLOptinManager optinManager;
    /**
     * Starts as an empty address rather than null, so the overridden setCp, setVille and
     * setId_pays can always write into it, even when called from the superclass before
     * setGLAddres.
     */
    private GLAddress glAddres = new GLAddress(new CapQuality("XX"));
    private GLMail glMail;
    /**
     * Flags recording which contact blocks were edited; they are only set and read through the
     * accessors below.
     */
    private boolean emailChange = false, adressChange = false, telChange = false;
    /**
     * Controls whether onSelectedForDoc fetches the loyalty account and whether a new
     * CompteLoaderListener fires at once.
     */
    private CompteLoadedResult compteLoadedResult = CompteLoadedResult.NOT;

    /**
     * Raw client record kept for getClientInfos, the opt-in list and getMapForEDI; it is replaced
     * as a whole by setClientJson.
     */
    private JSONObjectParcelable clientJson = new JSONObjectParcelable();
    private List<GLPhone> phones = new ArrayList<>();
    private boolean employeeType;
    private boolean isFideliteCompteLoading = false;

    private boolean isLoaded = false;
    private boolean isLoading = false;

    public GLClient() {
        super();
        this.categCRMClient = GLClientType.normal.name();
        categorielClient = "";
    }

    /**
     * Stores the address object, then pushes its city, postcode and country into the superclass
     * through the overridden setters, which write the same values back into this.glAddres; the
     * displayed address line comes from getAddressToDisplay.
     */
    public void setGLAddres(GLAddress glAddres) {
        this.glAddres = glAddres;
        setVille(glAddres.city);
        setCp(glAddres.cp);
        setId_pays(glAddres.idPays);
        setAdresse(glAddres.getAddressToDisplay());
    }

    /**
     * The mail object takes precedence from now on, because getMail reads glMail whenever it is
     * non-null.
     */
    public void setGlMail(GLMail mail) {
        this.glMail = mail;
        setMail(mail.getMail());
    }

    /**
     * Returns the GLMail value when one has been set, otherwise the plain superclass mail field.
     */
    @Override
    public String getMail() {
        return glMail != null
                ? glMail.getMail()
                : super.getMail();
    }

    /**
     * Keeps the superclass postcode and glAddres.cp equal; setVille and setId_pays below follow
     * the same rule for city and country.
     */
    @Override
    public void setCp(String cp) {
        super.setCp(cp);
        this.glAddres.cp = cp;
    }

    @Override
    public void setId_pays(long id_pays) {
        super.setId_pays(id_pays);
        this.glAddres.idPays = id_pays;
    }

    @Override
    public void setVille(String ville) {
        super.setVille(ville);
        this.glAddres.city = ville;
    }

    /**
     * True only when a loyalty account exists with a non-blank level code equal to EXCEPTION,
     * PREMIUM, INSPIRE or PASSIONNE; for example CURIEUX or a missing account gives false.
     */
    public boolean canExceptionDay(){
        return fideliteCompte != null &&
                !StringUtils.isBlank(fideliteCompte.codeFidelite) &&
                (fideliteCompte.isException() || fideliteCompte.isPremium() || fideliteCompte.isInspire() || fideliteCompte.isPassionne());
    }

    public void setCapAddressJson(JSONObject json){
        glAddres.setCapAddressJson(json);
    }

    public GLAddress getGlAddres() {
        return this.glAddres;
    }

    public GLMail getGlMail() {
        return glMail;
    }

    public String getAddress1() {
        return this.glAddres.address1;
    }

    public void setAddress1(String s) {
        this.glAddres.address1 = s.trim();
    }

    public String getNum() {
        return this.glAddres.num;
    }

    public String getVoie() {
        return this.glAddres.voie;
    }


    /**
     * Rebuilds address1 from number and street; StringUtils.join turns a null part into an empty
     * string and trim drops the extra space, so num "12" with voie "rue X" gives "12 rue X", and a
     * null num gives "rue X".
     */
    public void setNum(String num) {
        this.glAddres.num = num;
        this.glAddres.address1 = StringUtils.join(Arrays.asList(this.glAddres.num, this.glAddres.voie), " ").trim();
    }

    public void setVoie(String voie) {
        this.glAddres.voie = voie;
        this.glAddres.address1 = StringUtils.join(Arrays.asList(this.glAddres.num, this.glAddres.voie), " ").trim();
    }

    public void setEmailChange(boolean emailChange) {
        this.emailChange = emailChange;
    }

    public void setAdressChange(boolean adressChange) {
        this.adressChange = adressChange;
    }

    public void setTelChange(boolean telChange) {
        this.telChange = telChange;
    }

    /**
     * Joins street line, postcode, city and localized country name with single spaces; a null part
     * becomes an empty string, so a missing city leaves two spaces in a row.
     */
    @Override
    public String getFullAdresseOnOneLines(Context context){
        final LMBPays pays = getPays();
        final List<String> allElements = Arrays.asList(glAddres.address1, getCp(), getVille(), pays == null ? "" : pays.getLib(context));
        return StringUtils.join(allElements, " ");
    }

    public void setEmployeeType(boolean employeeType) {
        this.employeeType = employeeType;
    }

    public boolean getEmployeeType() {
        return this.employeeType;
    }

    /**
     * Confidential when flagged as an employee, or when the categoriel code starts with the RH
     * prefix, for example "rh_cadre".
     */
    @Override
    public boolean isConfidentiel() {
        return this.employeeType || isClientRH();
    }
    @Override
    public Client reInstanciate() {
        return new GLClient();
    }

    /**
     * Copies the record by serialising it and parsing it again, so later changes to the caller's
     * object do not reach this client.
     */
    public void setClientJson(JSONObject res){
        try {
            clientJson = new JSONObjectParcelable(res.toString());
        } catch (JSONException e) {
            //ne peux pas déclancher
        }
    }

    public JSONObject getClientJson(){
        return clientJson;
    }

    /**
     * Looks up each requested key in the raw record, skips keys that are absent, and joins the
     * values with spaces; for keys {"FirstName","LastName"} with only LastName present, the result
     * is just that value.
     */
    public String getClientInfos(String[] keys){
        List<String> res = new ArrayList<>();
        for(String key : keys){
            if(clientJson.has(key)){
                res.add(GetterUtil.getString(clientJson, key));
            }
        }
        return StringUtils.join(res, " ");
    }

    public boolean isHasLoyalty() {
        return hasLoyalty;
    }

    public void setHasLoyalty(boolean hasLoyalty) {
        this.hasLoyalty = hasLoyalty;
    }

    /**
     * Reports the card type name of the loyalty account, for example "GL_DEMAT", or "N.A" when
     * there is no account or no recognised type.
     */
    @Override
    public String getLibCateg(){
        try {
            GLFideliteCompteClient fideliteCompte = getFideliteCompte();
            if (fideliteCompte == null || fideliteCompte.getGlClientType() == null) {
                return "N.A";
            }
            return fideliteCompte.getGlClientType().name();
        } catch (IllegalArgumentException ignored){
            return "N.A";
        }
    }

    /**
     * Mobile number; getTel never returns null, so this reads the placeholder's number when no
     * mobile is stored.
     */
    @Override
    public String getTel1() {
        return getTel(GLPhone.Categorie.MOBILE).number;
    }

    /**
     * Re-reads the client from the remote service by its internal reference; both error and
     * not-found report onFailed with empty label and message, and a client without a reference
     * yields a fresh empty GLClient.
     */
    @Override
    public void reloadOriginal(final saveListener listener) {
        if(StringUtils.isNotBlank(getRef_interne())){
            GLHttpRequest.ClientRequest.get(getRef_interne(), new GLHttpRequest.ClientRequest.GetClientListener() {

                @Override
                protected void onError(int i, String message) {
                    listener.onFailed("", "");
                }
                @Override
                protected void onFound(GLClient client) {
                    listener.onDone(client);
                }
                @Override
                protected void onNotFound(int responseCode) {
                    listener.onFailed("", "");
                }
            });
        } else {
            listener.onDone(new GLClient());
        }
    }

    @Override
    public String getTel2() {
        return getTel(GLPhone.Categorie.FIXE).number;
    }

    /**
     * Keeps at most one phone per category: an existing entry of the same category is removed, and
     * the new one is added only if its number is non-empty. Passing an empty number therefore
     * deletes that category; returning right after the removal avoids continuing to iterate the
     * modified list.
     */
    public void setPhone(GLPhone gl) {
        for (GLPhone o : phones) {
            if (o.categorie == gl.categorie) {
                phones.remove(o);
                if (gl.number.length() > 0) {
                    phones.add(gl);
                }
                return;
            }
        }
        if (gl.number.length() > 0) {
            phones.add(gl);
        }
    }

    public void setPhones(List<GLPhone> phones) {
        this.phones = phones;
    }

    public List<GLPhone> getPhones() {
        return this.phones;
    }

    /**
     * Returns the first stored phone of the given category, otherwise a new placeholder of that
     * category, so callers can read .number without a null check.
     */
    public GLPhone getTel(GLPhone.Categorie categorie) {
        for (GLPhone phone : phones) {
            if (phone.categorie == categorie) {
                return phone;
            }
        }
        return new GLPhone(new CapQuality("XXXXX"), "", "", categorie, "FR");
    }

    public GLPhone getTelMobile(){
        return getTel(GLPhone.Categorie.MOBILE);
    }

    @Override
    public String getTelMobileNumber() {
        return getTelMobile().number;
    }

    public boolean isEmailChange() {
        return this.emailChange;
    }

    public boolean isAdressChange() {
        return this.adressChange;
    }

    public boolean isTelChange() {
        return this.telChange;
    }

    @Override
    public boolean hasActiveFidelityAccount() {
        return this.fideliteCompte != null;
    }

    public int getNbCoupons(){
        return fideliteCompte != null ? fideliteCompte.getNbCoupons() : 0;
    }

    public BigDecimal getCouponsValue(){
        return fideliteCompte != null ? fideliteCompte.couponsValue : BigDecimal.ZERO;
    }

    @Override
    public List<BonAchat> getBonsAchats(){
        return fideliteCompte != null ? fideliteCompte.getBonsAchats() : new ArrayList<BonAchat>();
    }

    public String getNumCompteFidelite() {
        if(fideliteCompte == null){
            return "";
        }
        return fideliteCompte.getNumCompte();
    }

    /**
     * Identity is the internal reference alone: false when the other client is null or this
     * reference is null, otherwise the two reference strings are compared with equals.
     */
    @Override
    public boolean isSameAs(Client client2) {
        return client2 != null && getRef_interne() != null && getRef_interne().equals(client2.getRef_interne());
    }

    @Override
    public BigDecimal getNbFidelityPoints() {
        if(fideliteCompte == null){
            return BigDecimal.ZERO;
        }
        return fideliteCompte.nbPoints;
    }

    public void setCategCRMClient(String categCRMClient) {
        if ( Log_Dev.client.i()){
            Log_Dev.client.i(getClass(), "setCategCRMClient", categCRMClient+"\n"+Utils.getLogStack());
        }
        this.categCRMClient = categCRMClient;
    }

    @Override
    public String getCategorielClient() { return  categorielClient; }

    public void setCategorielClient(String categorielClient) {
        if ( Log_Dev.client.i()){
            Log_Dev.client.i(getClass(), "setCategorielClient", categorielClient+"\n"+Utils.getLogStack());
        }
        this.categorielClient = categorielClient;
    }

    /**
     * Relies on categorielClient being non-null; the constructor and the parcel constructor both
     * set it.
     */
    @Override
    public boolean isClientRH(){
        return categorielClient.startsWith(GL_CLIENT_RH_ABREV);
    }

    public String getCategCRMClient() {
        return this.categCRMClient;
    }

    /**
     * If the account has already been loaded, the listener runs at once and is not kept; otherwise
     * it replaces any listener stored before and waits for setFideliteCompte or
     * setCompteHasBeenLoaded.
     */
    public void setOnCompteLoaderListener(CompteLoaderListener compteLoaderListener) {
        if (compteLoadedResult == CompteLoadedResult.DONE) {
            compteLoaderListener.onDone();
        } else {
            this.compteLoaderListener = compteLoaderListener;
        }
    }

    /**
     * Besides storing the account, marks loading DONE, copies the account number into both the
     * "num_fidelite" data entry and the loyalty-number field, then notifies the waiting listener.
     * The account must be non-null, since its number is read right away.
     */
    public void setFideliteCompte(GLFideliteCompteClient fideliteCompte) {
        this.fideliteCompte = fideliteCompte;
        this.compteLoadedResult = CompteLoadedResult.DONE;
        this.setData("num_fidelite", fideliteCompte.numCompte);
        this.setNum_fidelite(fideliteCompte.numCompte);
        if (this.compteLoaderListener != null) this.compteLoaderListener.onDone();
    }

    /**
     * Records the outcome, for example FAILED, and notifies the stored listener even when the
     * result is not DONE; the listener is kept afterwards.
     */
    public void setCompteHasBeenLoaded(CompteLoadedResult result) {
        this.compteLoadedResult = result;
        if (this.compteLoaderListener != null) this.compteLoaderListener.onDone();
    }

    public GLFideliteCompteClient getFideliteCompte() {
        return this.fideliteCompte;
    }

    public boolean isFideliteCompteLoading() {
        return this.isFideliteCompteLoading;
    }

    public void setFideliteCompteLoading(boolean fideliteCompteLoading) {
        this.isFideliteCompteLoading = fideliteCompteLoading;
    }

    @Override
    public LMBPays getPays() {
        return UIFront.getById(LMBPays.class, id_pays);
    }

    /**
     * Rejects the save locally when both mail and mobile are blank, using the error and
     * must_have_mail_or_phone strings. Otherwise it sends the client through the remote save and
     * relays field errors and both success forms, the second of which also carries a password
     * string, to the caller's listener.
     */
    @Override
    public void save(final Context context, boolean asUpdate, final saveListener listener) {
        if(StringUtils.isBlank(getMail()) && StringUtils.isBlank(getTel1())){
            listener.onFailed(CommonsCore.getResourceString(context, R.string.error), CommonsCore.getResourceString(context, R.string.must_have_mail_or_phone));
        } else {
            GLHttpRequest.ClientRequest.save(this, new GLHttpRequest.ClientRequest.GLClientUpdateListener() {
                @Override
                public void onFieldError(String label, String message) {
                    listener.onFailed(label, message);
                }

                @Override
                public void onSuccess(GLClient client) {
                    listener.onDone(client);
                }

                @Override
                public void onSuccess(GLClient codeLogin, String motMpasse) {
                    listener.onDone(codeLogin, motMpasse);
                }
            });
        }
    }

    /**
     * Color lookup order: the Statut_client config JSON keyed by level code, then the enum
     * constant's own color, then "#00A994". The code is the account's level or, without one, the
     * default level; for example PREMIUM without a config entry gives "#c4cace".
     */
    public String getColorFromLoyalty(){
        JSONObject defaultColorStatut = GetterUtil.getJson(ConfigAPK.get(ConfigAPK.Key.Statut_client));
        String code = GLFideliteCompteClient.GL_CODE_FIDELITE.getDefaultStatut().name();
        if(fideliteCompte != null && !StringUtils.isBlank(fideliteCompte.codeFidelite)){
            code = fideliteCompte.codeFidelite;
        }

        String color = GetterUtil.getString(defaultColorStatut, code);
        if(!StringUtils.isBlank(color)){
            return color;
        }

        // valueOf throws for a code that is not an exact constant name, which leads to the fixed
        // fallback color; an enum color is returned even when empty, as it is for ESSENTIEL and
        // CURIEUX.
        try {
            GLFideliteCompteClient.GL_CODE_FIDELITE codeAsEnum = GLFideliteCompteClient.GL_CODE_FIDELITE.valueOf(code);
            return codeAsEnum.color;
        } catch (Exception e){
            return "#00A994";
        }
    }

    private CompteLoaderListener compteLoaderListener;

    @Override
    public String getLibPts(Context ctx) {
        return getLibPts(ConfigAPK.Key.lib_points_fid);
    }

    public static String getLibPtsStatutaire() {
        return getLibPts(ConfigAPK.Key.lib_points_fid_statutaires);
    }

    /**
     * Reads the config JSON for the key and picks the "bhv" or "gl" entry depending on the current
     * enseigne; a blank or missing entry yields "points".
     */
    public static String getLibPts(ConfigAPK.Key key){
        JSONObject libPtsStatutaire = GetterUtil.getJson(ConfigAPK.get(key));
        String libPts = GetterUtil.getString(libPtsStatutaire, InformationEnseigne.get().isBHVEnseigne() ? "bhv" : "gl");
        if(!StringUtils.isBlank(libPts)){
            return libPts;
        }
        return "points";
    }

    public boolean hasFidStatutaire(){
        return fideliteCompte != null && fideliteCompte.hasFidStatutaire();
    }

    public GLFideliteCompteClient.FidStatutaire getFidStatutaire(){
        if(fideliteCompte != null){
            return fideliteCompte.fidStatutaire;
        }
        return null;
    }

    /**
     * Empty string without an account; the default level's label when the account has no level
     * name; otherwise the name taken from the active recognition.
     */
    public String getNameFidelite(){
        if(fideliteCompte == null){
            return "";
        }

        if(StringUtils.isBlank(fideliteCompte.nameFidelite)){
            return GLFideliteCompteClient.GL_CODE_FIDELITE.getDefaultStatut().libelle;
        } else {
            return fideliteCompte.nameFidelite;
        }
    }

    /**
     * Null without an account, unlike getNameFidelite, which returns an empty string; a blank
     * level code is reported as the default level's name.
     */
    public String getStatutFromLoyalty(){
        if(fideliteCompte == null){
            return null;
        }

        if(!StringUtils.isBlank(fideliteCompte.codeFidelite)){
            return fideliteCompte.codeFidelite;
        }

        return GLFideliteCompteClient.GL_CODE_FIDELITE.getDefaultStatut().name();
    }

    /**
     * Gives the localized info text for the account's level, or the ESSENTIEL text when the code
     * is blank; without an account it returns an empty string.
     */
    public String getInfoStatutFromLoyalty(Context context){
        if(fideliteCompte == null){
            return "";
        }

        if(!StringUtils.isBlank(fideliteCompte.codeFidelite)){
            // A code that is not the exact name of a GL_CODE_FIDELITE constant falls back to the
            // ESSENTIEL info below.
            try {
                GLFideliteCompteClient.GL_CODE_FIDELITE codeAsEnum = GLFideliteCompteClient.GL_CODE_FIDELITE.valueOf(fideliteCompte.codeFidelite);
                return codeAsEnum.getInfoStatut(context);
            } catch (IllegalArgumentException ignored) {
                // code de fidélité inconnu
            }
        }
        return GLFideliteCompteClient.GL_CODE_FIDELITE.ESSENTIEL.getInfoStatut(context);
    }

    /**
     * The superclass handling runs first. The loyalty number is copied to the document only when
     * it is non-blank, and characteristics are applied only to documents that carry them.
     */
    @Override
    public void onSelectedForDoc(final LMDocument doc, boolean sendModifsImmediatly) {
        super.onSelectedForDoc(doc, sendModifsImmediatly);
        String numFidelite = getNum_fidelite();
        if (StringUtils.isNotBlank(numFidelite)) {
            doc.setData("numero_fidelite", numFidelite);
        }
        if(doc instanceof LMDocumentWithCarac) {
            setTypeClientCaracVente(doc);
            setTypologieClientCarac();
            setClientStatutaireCarac();
        }
        // Fetches the account only when it has never loaded or last failed. The lookup key is
        // ref_interne, the client reference, not the account number. On success the account is
        // stored and the characteristics are applied again, so values missing from the first pass
        // are filled in. When no account exists the state becomes DONE without notifying the
        // listener.
        if (compteLoadedResult == CompteLoadedResult.NOT || compteLoadedResult  == CompteLoadedResult.FAILED){
            GLHttpRequest.CompteFidelityRequest.getById(ref_interne, new GLHttpRequest.CompteFidelityRequest.GLGetCompteListener() {
                @Override
                public void onCompteFound(GLFideliteCompteClient compteClient) {
                    compteLoadedResult = CompteLoadedResult.DONE;
                    setFideliteCompte(compteClient);
                    loadClientCarac(doc);
                }

                @Override
                public void noCompteFound() {
                    compteLoadedResult = CompteLoadedResult.DONE;
                }

                @Override
                public void onError(int code) {
                    compteLoadedResult = CompteLoadedResult.FAILED;
                }
            });
        }
    }

    /**
     * Undoes onSelectedForDoc on the document: it blanks the loyalty number and removes the CRM
     * category, typology and four statutory-counter characteristics, each only if it is defined
     * locally.
     */
    @Override
    public void onClientRemove(LMDocument doc) {
        super.onClientRemove(doc);
        doc.setData("numero_fidelite", "");
        if(doc instanceof LMDocumentWithCarac) {
            LMBCaracteristique carCategCrm = GLClientCaracs.categ_crm.get();
            if (carCategCrm != null) {
               ((LMDocumentWithCarac) doc).removeCarac(carCategCrm);
            }
            LMBCaracteristique carTypologie = GLClientCaracs.typologie.get();
            if (carTypologie != null) {
                ((LMDocumentWithCarac) doc).removeCarac(carTypologie);
            }
            LMBCaracteristique carStatuaire_amount = GLClientCaracs.statuaire_amount.get();
            if(carStatuaire_amount != null){
                ((LMDocumentWithCarac) doc).removeCarac(carStatuaire_amount);
            }
            LMBCaracteristique carStatuaire_visit = GLClientCaracs.statuaire_visit.get();
            if(carStatuaire_visit != null){
                ((LMDocumentWithCarac) doc).removeCarac(carStatuaire_visit);
            }
            LMBCaracteristique carAmoundRemaining = GLClientCaracs.amount_remaining.get();
            if(carAmoundRemaining != null){
                ((LMDocumentWithCarac) doc).removeCarac(carAmoundRemaining);
            }
            LMBCaracteristique carVisitRemaining = GLClientCaracs.visit_remaining.get();
            if(carVisitRemaining != null){
                ((LMDocumentWithCarac) doc).removeCarac(carVisitRemaining);
            }
        }
    }

    public void loadClientCarac(LMDocument doc) {
        setTypeClientCaracVente(doc);
        setTypologieClientCarac();
        setClientStatutaireCarac();
    }

    /**
     * Writes the CRM category and the categoriel code onto the document, each only when its
     * characteristic exists locally and the value is non-blank. The guard tests HasCarac, while
     * the writes cast to LMDocumentWithCarac.
     */
    public void setTypeClientCaracVente(LMDocument doc) {
        if (!(doc instanceof HasCarac)) return;
        LMBCaracteristique carTypeClient = GLClientCaracs.categ_crm.get();
        if (carTypeClient != null && StringUtils.isNotBlank(categCRMClient) ) {
            ((LMDocumentWithCarac) doc).setCaracValue(carTypeClient, categCRMClient);
            if (Log_Dev.client.i()){
                Log_Dev.client.i(getClass(), "setTypeClientCaracVente", "Ajout de la carac '"+GLClientCaracs.categ_crm.name()+"' : "+ categCRMClient+"\n"+Utils.getLogStack());
            }
        }
        LMBCaracteristique carTypeClientCat = GLClientCaracs.categoriel.get();
        if (carTypeClientCat != null && StringUtils.isNotBlank(categorielClient) ) {
            ((LMDocumentWithCarac) doc).setCaracValue(carTypeClientCat, categorielClient);
            if (Log_Dev.client.i()){
                Log_Dev.client.i(getClass(), "setTypeClientCaracVente", "Ajout de la carac '"+GLClientCaracs.categoriel.name()+"' : "+ categorielClient+"\n"+Utils.getLogStack());
            }
        }
    }

    /**
     * Sets the typology characteristic on the client itself, not on the document, to the
     * lower-cased level code, for example "premium".
     */
    private void setTypologieClientCarac(){
        LMBCaracteristique carTypologieClient = GLClientCaracs.typologie.get();
        if (carTypologieClient != null && fideliteCompte != null && fideliteCompte.codeFidelite != null ) {
            Log_Dev.client.i(getClass(), "setTypologieClientCarac", "typologie = " + fideliteCompte.codeFidelite.toLowerCase());
            setCaracValue(carTypologieClient, fideliteCompte.codeFidelite.toLowerCase());
        }
    }

    /**
     * Sets the four statutory counters as client characteristics when the account has them:
     * amounts as plain decimal strings, for example 150.50 becomes "150.50", and visit counts as
     * integers converted to text.
     */
    private void setClientStatutaireCarac(){
        LMBCaracteristique carStatuaire_amount = GLClientCaracs.statuaire_amount.get();
        if (carStatuaire_amount != null && hasFidStatutaire() ) {
            Log_Dev.client.i(getClass(), "setClientStatutaireCarac", "statuaire_amount = " + getFidStatutaire().amount.toPlainString());
            setCaracValue(carStatuaire_amount, getFidStatutaire().amount.toPlainString());
        }

        LMBCaracteristique carStatuaire_visit = GLClientCaracs.statuaire_visit.get();
        if (carStatuaire_visit != null && hasFidStatutaire() ) {
            Log_Dev.client.i(getClass(), "setClientStatutaireCarac", "statuaire_visit = " + getFidStatutaire().visit);
            setCaracValue(carStatuaire_visit, String.valueOf(getFidStatutaire().visit));
        }

        LMBCaracteristique carAmoundRemaining = GLClientCaracs.amount_remaining.get();
        if (carAmoundRemaining != null && hasFidStatutaire() ) {
            Log_Dev.client.i(getClass(), "setClientStatutaireCarac", "amount_remaining = " + getFidStatutaire().amountRemaining.toPlainString());
            setCaracValue(carAmoundRemaining, getFidStatutaire().amountRemaining.toPlainString());
        }

        LMBCaracteristique carVisitRemaining = GLClientCaracs.visit_remaining.get();
        if (carVisitRemaining != null && hasFidStatutaire() ) {
            Log_Dev.client.i(getClass(), "setClientStatutaireCarac", "visit_remaining = " + getFidStatutaire().visitRemaining);
            setCaracValue(carVisitRemaining, String.valueOf(getFidStatutaire().visitRemaining));
        }
    }

    /**
     * Builds vouchers from the "coupons" array using the "no", "value" and "endDate" fields. An
     * end date that fails to parse leaves the voucher with a null date, and an entry that cannot
     * be read as an object is skipped.
     */
    private static List<BonAchat> getBonAchatFrom(JSONObject rspBody){
        List<BonAchat> res = new ArrayList<>();
        JSONArray coupons = GetterUtil.getJsonArray(rspBody, "coupons");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        for (int i = 0; i < coupons.length(); i++) {
            try {
                JSONObject coupon = coupons.getJSONObject(i);
                String code = GetterUtil.getString(coupon, "no");
                BigDecimal value = GetterUtil.getBigDecimal(coupon, "value");
                String endDate = GetterUtil.getString(coupon, "endDate");

                Date dateBa = null;
                try {
                    dateBa = simpleDateFormat.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                BonAchat bonAchat = new BonAchat(code, value, dateBa);
                res.add(bonAchat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reverses the list, so the last coupon in the JSON comes first; for example [A, B, C]
        // becomes [C, B, A].
        Collections.reverse(res);
        return res;
    }

    @Override
    public void setAdresse(String s) {
        super.setAdresse(s);
    }

    /**
     * The opt-in manager is built lazily and only once, so a later setClientJson does not change
     * the opt-ins already returned.
     */
    public GLOptinManager getOptIns() {
        if (optinManager == null) loadOptins();
        return optinManager;
    }

    public GLOptinManager.OPTIN_STATE hasOptin(GLOptIn.OptinType type) {
        if (optinManager == null) loadOptins();
        return optinManager.hasOptin(type);
    }

    public static final String OPTINS = "Optins";

    /**
     * Reads the "Optins" array of the raw client record.
     */
    private void loadOptins() {
        optinManager = new GLOptinManager(GetterUtil.getJsonArray(clientJson, OPTINS));
    }

    @Override
    public String getEvtModelName() {
        return "client_gl";
    }

    /**
     * Payload with the client reference, current seller id, enrollment date (or the current time
     * formatted with clientDateFormatter when EnrollmentDate is missing) and "params" holding the
     * raw record under "socle" and, when an account is loaded, its JSON under "clm".
     */
    @Override
    public Map<String,Object> getMapForEDI() {
        Map<String,Object> params = new HashMap<>();
        params.put("id_client_socle",getRef_interne());
        params.put("id_vendeur", VendeurHolder.getCurrentID());

        params.put("date_creation_client", GetterUtil.getString(clientJson, "EnrollmentDate", clientDateFormatter.format(new Date())));

        JSONObject socle_clm = new JSONObject();
        Utils.JSONUtils.put(socle_clm, "socle", clientJson);
        if (getFideliteCompte() != null) {
            Utils.JSONUtils.put(socle_clm, "clm", getFideliteCompte().getJSON());
        }
        params.put("params",socle_clm );
        return params;
    }

    /**
     * NOT is the initial state, DONE means an account was stored or found to be absent, and FAILED
     * means the last fetch errored.
     */
    public enum CompteLoadedResult{
        NOT, DONE, FAILED;
    }

    public interface CompteLoaderListener{
        void onDone();
    }

    /**
     * isLoaded and isLoading are plain flags that this class only stores; the code that sets them
     * decides what they mean.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Parses a loyalty-account JSON once, in the constructor; every getter afterwards reads the
     * parsed fields. The parcel form carries only the number, client id, points, card type,
     * coupons and coupon totals, so the level, statutory counters and source JSON are absent after
     * unparcelling.
     */
    public static class GLFideliteCompteClient implements Parcelable {

        private String numCompte, idClient;
        private JSONObject modele;
        private BigDecimal nbPoints;
        private GL_TYPE_CODE glClientType;
        private List<BonAchat> coupons;
        private int nbCoupons;
        private BigDecimal couponsValue;
        private String id;

        private String codeFidelite;
        private String nameFidelite;
        private FidStatutaire fidStatutaire = null;

        private String statutCode;
        /**
         * Status codes treated as active, both for the account itself in isActif and for choosing
         * the card type in loadNumCompte.
         */
        static final ArrayList<String> COMPTE_ACTIF_STATUS = new ArrayList<>(Arrays.asList("A", "P"));
        private String codeNbPoints;
        /**
         * The order matters: the model must be stored before the load* helpers read it, and
         * loadCodeFidelite and loadFidStatutaire rely on the status code and model already in
         * place.
         */
        public GLFideliteCompteClient(JSONObject compte) {
            this.id = GetterUtil.getString(compte, "id");
            modele = compte;
            JSONObject customer = GetterUtil.getJson(modele, "customer");
            idClient = GetterUtil.getString(customer, "clientId");
            loadNbPoints();
            loadNumCompte();
            couponsValue = GetterUtil.getBigDecimal(compte, "valueCoupons");
            nbCoupons = GetterUtil.getInt(compte, "nbCoupons");
            coupons = GLClient.getBonAchatFrom(compte);

            statutCode = GetterUtil.getString(GetterUtil.getJson(compte, "status"), "code");
            loadCodeFidelite();
            loadFidStatutaire();
        }

        public String getId(){
            return id;
        }

        public boolean isActif() {
            return COMPTE_ACTIF_STATUS.contains(statutCode);
        }

        public String getIdClient() {
            return idClient;
        }

        public String getNumCompte() {
            return numCompte;
        }

        public BigDecimal getCouponsValue(){
            return couponsValue;
        }

        public BigDecimal getNbPoints() {
            return nbPoints;
        }

        public int getNbCoupons(){
            return nbCoupons;
        }

        public List<BonAchat> getBonsAchats() {
            return coupons;
        }

        /**
         * COF_PHYS, GL_PHYS, GL_DEMAT, BHV_PHYS, BHV_DEMAT
         */
        public GL_TYPE_CODE getGlClientType() {
            return glClientType;
        }

        public boolean hasFidStatutaire(){
            return fidStatutaire != null;
        }

        /**
         * Sums the "amount" of every balance, for example balances of 100 and 25 give 125, while
         * codeNbPoints keeps only the type code of the last balance; with no balances the total
         * stays zero.
         */
        private void loadNbPoints(){
            JSONArray balances = GetterUtil.getJsonArray(modele, "balances");
            nbPoints = BigDecimal.ZERO;
            for (int i = 0 ; i < balances.length() ; i++){
                JSONObject balance = Utils.JSONUtils.getJSONObject(balances, i);
                nbPoints = nbPoints.add(GetterUtil.getBigDecimal(balance, "amount"));
                JSONObject type = Utils.JSONUtils.getJSONObject(balance, "type");
                codeNbPoints = Utils.JSONUtils.getString(type, "code");
            }
        }

        /**
         * Takes the account number from the first identifier that reads as a JSON object, whatever
         * its status. The card type is set only when that identifier's status is A or P and its
         * type code is a known GL_TYPE_CODE; unreadable identifiers are skipped until a readable
         * one is found.
         */
        private void loadNumCompte() {
            JSONArray comptes = GetterUtil.getJsonArray(modele, "identifiers");
            for (int i = 0; i < comptes.length(); i++) {
                try {
                    JSONObject compteTmp = comptes.getJSONObject(i);
                    numCompte = GetterUtil.getString(compteTmp, "no");

                    JSONObject status = GetterUtil.getJson(compteTmp, "status");
                    String statut = GetterUtil.getString(status, "code");

                    // For an inactive or unknown status, glClientType stays null, so getLibCateg
                    // reports "N.A".
                    if(COMPTE_ACTIF_STATUS.contains(statut)){
                        try {
                            JSONObject type = GetterUtil.getJson(compteTmp, "type");
                            String code = GetterUtil.getString(type, "code");
                            glClientType = GL_TYPE_CODE.valueOf(code);
                            if (Log_Dev.client.i()){
                                Log_Dev.client.i(GLClient.class, "loadNumCompte", "JSON : "+compteTmp+"\n"+ Utils.getLogStack());
                            }
                        } catch (IllegalArgumentException e){
                            // code de type inconnu : le type reste inchangé
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // seul le premier identifiant lisible est pris en compte
                break;
            }
        }

        /**
         * Runs only when "recognitions" is present: it starts from the default level, then each
         * recognition whose start and end bracket the current time overwrites the code and name. A
         * later matching entry therefore wins, and entries with unparseable dates are ignored.
         * Without the key, codeFidelite stays null.
         */
        private void loadCodeFidelite(){
            Log_Dev.client.d(GLClient.class, "loadCodeFidelite", "modele : "+ modele);
            if(modele.has("recognitions")){
                GL_CODE_FIDELITE currentStatuInfo = GL_CODE_FIDELITE.getDefaultStatut();
                codeFidelite = currentStatuInfo.name();
                nameFidelite = currentStatuInfo.libelle;
                try {
                    JSONArray recognitions = GetterUtil.getJsonArray(modele, "recognitions");
                    for (int i = 0 ; i < recognitions.length() ; i++){
                        JSONObject recognition = recognitions.getJSONObject(i);
                        String startDate = GetterUtil.getString(recognition, "startDate");
                        String endDate = GetterUtil.getString(recognition, "endDate");
                        Date now = new Date();
                        SimpleDateFormat clientDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.FRANCE);
                        Log_Dev.client.d(GLClient.class, "loadCodeFidelite", "recognitions : "+ recognitions);
                        try {
                            Date start = clientDateFormatter.parse(startDate);
                            Date end = clientDateFormatter.parse(endDate);

                            // Both bounds are exclusive: a recognition that starts or ends at
                            // exactly the current time does not apply.
                            if(start.before(now) && end.after(now)){
                                JSONObject level = GetterUtil.getJson(recognition, "level");
                                codeFidelite = GetterUtil.getString(level, "code");
                                nameFidelite = GetterUtil.getString(level, "name");
                            }
                        } catch (ParseException e) {
                            e.getStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Statutory counters exist only when "countersRecognition" is a non-empty object; an empty
         * object leaves fidStatutaire null, so hasFidStatutaire stays false.
         */
        private void loadFidStatutaire() {
            if(modele.has("countersRecognition")){
                JSONObject countersRecognition = Utils.JSONUtils.getJSONObject(modele, "countersRecognition");
                if(countersRecognition.length() > 0){
                    fidStatutaire = new FidStatutaire();
                    fidStatutaire.amount = GetterUtil.getBigDecimal(countersRecognition, "amount");
                    fidStatutaire.amountRemaining = GetterUtil.getBigDecimal(countersRecognition, "amountRemaining");
                    fidStatutaire.visit = GetterUtil.getInt(countersRecognition, "visit");
                    fidStatutaire.visitRemaining = GetterUtil.getInt(countersRecognition, "visitRemaining");
                }
            }
        }

        private JSONObject getJSON() {
            return modele;
        }

        /**
         * Reads the fields in the exact order writeToParcel wrote them; changing one side without
         * the other would misread every later field.
         */
        protected GLFideliteCompteClient(Parcel in) {
            numCompte = in.readString();
            idClient = in.readString();
            nbPoints = (BigDecimal) in.readSerializable();
            int tmpGlClientType = in.readInt();
            // -1 stands for no card type; any other value is an ordinal, so reordering
            // GL_TYPE_CODE changes what parcelled values mean.
            glClientType = tmpGlClientType != -1 ? GL_TYPE_CODE.values()[tmpGlClientType] : null;
            coupons = in.createTypedArrayList(BonAchat.CREATOR);
            nbCoupons = in.readInt();
            couponsValue = (BigDecimal) in.readSerializable();
            Log_Dev.client.i(GLFideliteCompteClient.class, "<init>.parcel", "glClientType : "+glClientType);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(numCompte);
            dest.writeString(idClient);
            dest.writeSerializable(nbPoints);
            // Writes the ordinal, or -1 for null, to match the reader above.
            dest.writeInt(glClientType == null ? -1 : glClientType.ordinal());

            dest.writeTypedList(coupons);

            dest.writeInt(nbCoupons);
            dest.writeSerializable(couponsValue);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GLFideliteCompteClient> CREATOR = new Creator<GLFideliteCompteClient>() {
            @Override
            public GLFideliteCompteClient createFromParcel(Parcel in) {
                return new GLFideliteCompteClient(in);
            }

            @Override
            public GLFideliteCompteClient[] newArray(int size) {
                return new GLFideliteCompteClient[size];
            }
        };

        public boolean isException(){
            return is("EXCEPTION");
        }

        public boolean isPremium(){
            return is("PREMIUM");
        }

        public boolean isInspire(){
            return is("INSPIRE");
        }

        public boolean isPassionne(){
            return is("PASSIONNE");
        }

        /**
         * Compares from the constant side, so a null level code gives false instead of throwing.
         */
        private boolean is(String exception) {
            return exception.equals(codeFidelite);
        }


        public enum GL_TYPE_CODE {
            COF_PHYS, GL_PHYS, GL_DEMAT, BHV_PHYS, BHV_DEMAT
        }

        /**
         * "ESSENTIEL"
         * "",
         * "Essentiel"
         * "CURIEUX"
         * "",
         * "Curieux"
         * "PREMIUM"
         * "#c4cace",
         * "Premium"
         * "INSPIRE"
         * "#c4cace",
         * "Inspiré"
         * "EXCEPTION"
         * "#d4af37",
         * "Exception"
         * "PASSIONNE"
         * "#d4af37",
         * "Passioné"
         */
        public enum GL_CODE_FIDELITE {
            ESSENTIEL("", "Essentiel", R.string.fidelite_info_statut_essentiel),
            CURIEUX("", "Curieux", R.string.fidelite_info_statut_curieux),
            PREMIUM("#c4cace", "Premium", R.string.fidelite_info_statut_premium),
            INSPIRE("#c4cace", "Inspiré", R.string.fidelite_info_statut_inspire),
            EXCEPTION("#d4af37", "Exception", R.string.fidelite_info_statut_exception),
            PASSIONNE("#d4af37", "Passioné", R.string.fidelite_info_statut_passionne),
            ;

            /**
             * CURIEUX is the default level for the BHV enseigne, ESSENTIEL for every other;
             * getColorFromLoyalty, getNameFidelite and loadCodeFidelite all rely on this choice.
             */
            public static GL_CODE_FIDELITE getDefaultStatut() {
                if(InformationEnseigne.get().isBHVEnseigne()){
                    return CURIEUX;
                }
                return ESSENTIEL;
            }

            public String getInfoStatut(Context context){
                return CommonsCore.getResourceString(context, idResInfoStatut);
            }

            private String color;
            private String libelle;
            private final int idResInfoStatut;
            GL_CODE_FIDELITE(String color, String libelle, int idResInfoStatut) {
                this.color = color;
                this.libelle = libelle;
                this.idResInfoStatut = idResInfoStatut;
            }

            public String getColor() {
                return color;
            }
        }

        public static class FidStatutaire{
            private BigDecimal amount, amountRemaining;
            private int visit, visitRemaining;

            public BigDecimal getAmount() {
                return amount;
            }

            public BigDecimal getAmountRemaining() {
                return amountRemaining;
            }

            public int getVisit() {
                return visit;
            }

            public int getVisitRemaining() {
                return visitRemaining;
            }

            /**
             * Amounts are written as plain strings and visits as numbers; fromJSON reads the same
             * four keys back.
             */
            public JSONObject toJSON(){
                JSONObject object = new JSONObject();
                Utils.JSONUtils.put(object, "amount", amount.toPlainString());
                Utils.JSONUtils.put(object, "amountRemaining", amountRemaining.toPlainString());
                Utils.JSONUtils.put(object, "visit", visit);
                Utils.JSONUtils.put(object, "visitRemaining", visitRemaining);
                return object;
            }

            /**
             * Null or empty input gives null, matching the hasFidStatutaire convention that a
             * missing counter block means no statutory loyalty.
             */
            public static FidStatutaire fromJSON(JSONObject object){
                if(object == null || object.length() == 0){
                    return null;
                }
                FidStatutaire res = new FidStatutaire();
                res.amount = GetterUtil.getBigDecimal(object, "amount");
                res.amountRemaining = GetterUtil.getBigDecimal(object, "amountRemaining");
                res.visit = GetterUtil.getInt(object, "visit");
                res.visitRemaining = GetterUtil.getInt(object, "visitRemaining");
                return res;
            }

            /**
             * Returns null when none of the four markers occurs in the message; otherwise each
             * counter is extracted by its marker through the GLDetailFidelite helper and converted
             * to a number.
             */
            public static FidStatutaire fromFidMessage(String message){
                if(    !message.contains("CPT_AMOUNT")
                        && !message.contains("CPT_AMOUNT_REMAIN")
                        && !message.contains("CPT_VISIT")
                        && !message.contains("CPT_VISIT_REMAIN")){
                   return null;
                }
                FidStatutaire res = new FidStatutaire();
                res.amount = GetterUtil.getBigDecimal(DetailFidelite.GLDetailFidelite.extractNumericFromMessage("CPT_AMOUNT", message));
                res.amountRemaining = GetterUtil.getBigDecimal(DetailFidelite.GLDetailFidelite.extractNumericFromMessage("CPT_AMOUNT_REMAIN", message));
                res.visit = GetterUtil.getInt(DetailFidelite.GLDetailFidelite.extractNumericFromMessage("CPT_VISIT", message));
                res.visitRemaining = GetterUtil.getInt(DetailFidelite.GLDetailFidelite.extractNumericFromMessage("CPT_VISIT_REMAIN", message));
                return res;
            }
        }
    }

    /**
     * The fields follow the superclass state in the same order as writeToParcel below; a birthday
     * stored as -1 is restored as null.
     */
    protected GLClient(Parcel in) {
        super(in);
        hasLoyalty = in.readByte() != 0;
        categCRMClient = in.readString();
        clientJson = in.readParcelable(JSONObjectParcelable.class.getClassLoader());
        long tmpBirthday = in.readLong();
        birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        phones = in.createTypedArrayList(GLPhone.CREATOR);
        categorielClient = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.hasLoyalty ? (byte) 1 : (byte) 0);
        dest.writeString(this.categCRMClient);
        dest.writeParcelable(clientJson, flags);
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeTypedList(phones);
        dest.writeString(this.categorielClient);
    }

    /**
     * Asks the remote client API for this client's validated sales within the date range, for the
     * current store's ref_cylande. Failure returns an empty list. On success the body is parsed on
     * a separate thread, so the listener runs off the caller's thread.
     */
    @Override
    public void getHistoriqueVentes(final Date fromDate, final Date toDate, final DocumentListResult listener) {
        final SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest(true);
        final String dateDébut = sdf.format(fromDate);
        final String dateFin = sdf.format(toDate);
        final String idClient = getRef_interne();
        String url = ApiUtil.APIs.GALERIES_LAFAYETTE_CLIENT.getURL()+"/"+idClient+"/ventes";
        LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, url);
        // 201 is accepted as success in addition to the default codes; the signing reference is
        // the shared sales path, not the per-client URL.
        request.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
        request.setRefSign(ApiUtil.APIs.GALERIES_LAFAYETTE_CLIENT.getURL()+"/ventes");
        request.addParams("vente_statut", LMBVente.VenteStatus.validee.toString());
        request.addParams("date_creation_debut", dateDébut);
        request.addParams("date_creation_fin", dateFin);
        request.addParams("ref_cylande", MagasinCarac.getRefCylande());

        request.setResponseListener(new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String msg) {
                Log_Dev.client.d(GLClient.class, "getHistoriqueVentes", "onFailed : "+ code+". Message :"+msg);
                listener.run(new ArrayList<LMDocument>());
            }

            @Override
            public void onSuccess(HttpResponseNew res) {
                final JSONObject body = res.body;
                // For each sale, the first non-blank date among date_validation, date_creation and
                // date_saisie is checked against the range. Sales outside the range are dropped,
                // while sales with no date or an unparseable date are kept.
                Utils.ThreadUtils.createAndStart(GLClient.class, "getHistoriqueVentes", new Runnable() {
                    @Override
                    public void run() {
                        List<LMDocument> ventes = new ArrayList<>();
                        try {
                            JSONArray data = GetterUtil.getJsonArray(body, "data");
                            Log_Dev.client.d(this.getClass(), "refreshWhereClause.onSuccess", "body : "+body);
                            for(int i = 0 ; i < data.length() ; i++){
                                JSONObject vente = data.getJSONObject(i);
                                String dateStr = GetterUtil.getString(vente, "date_validation");
                                if(StringUtils.isBlank(dateStr)){
                                    dateStr = GetterUtil.getString(vente, "date_creation");
                                }
                                if(StringUtils.isBlank(dateStr)){
                                    dateStr = GetterUtil.getString(vente, "date_saisie");
                                }
                                if(!StringUtils.isBlank(dateStr)){
                                    try{
                                        Date d = sdf.parse(dateStr);
                                        boolean isBefore = d.before(fromDate);
                                        boolean isAfter = d.after(toDate);
                                        if(isBefore || isAfter){
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log_Dev.client.d(GLClient.class, "getHistoriqueVentes", e.getMessage()+" - "+String.valueOf(vente)+"");
                                    }
                                }
                                // Every kept sale is marked valid and flagged to skip loading its
                                // client, then built as a VenteExterne attached to this client
                                // object.
                                Utils.JSONUtils.put(vente, "vente_statut", "valide");
                                Utils.JSONUtils.put(vente, "skip_load_client", true);

                                LMBVente document = LMBVenteFactory.createAndFillFromJSON(VenteExterne.class, vente);
                                document.setClient(GLClient.this);
                                ventes.add(document);
                            }
                            listener.run(ventes);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.run(new ArrayList<LMDocument>());
                        }
                    }
                });
            }
        });
        request.executeGet();
    }

    @Override
    public void getHistoriqueCommandes(Date fromDate, Date toDate, DocumentListResult listener) {
        getHistoriqueVentes(fromDate, toDate, listener);
    }

    /**
     * Fetches one sale by barcode and, on a worker thread, returns the first entry of "data" as a
     * VenteExterne marked valid. No data, a request failure or any parsing exception hands null to
     * the listener.
     */
    public static void getVente(final String codeBarre, final Client.DocumentResult listener) {
        String url = ApiUtil.APIs.GALERIES_LAFAYETTE_VENTE.getURL()+"/"+codeBarre;
        LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, url);
        request.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
        request.setRefSign(ApiUtil.APIs.GALERIES_LAFAYETTE_VENTE.getURL());

        request.setResponseListener(new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String msg) {
                Log_Dev.request.w(GLClient.class, "getVente : "+codeBarre, "onFailed : "+ code+". Message :"+msg);
                listener.run(null);
            }

            @Override
            public void onSuccess(HttpResponseNew res) {
                final JSONObject body = res.body;
                Utils.ThreadUtils.createAndStart(GLClient.class, "getVente", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray data = GetterUtil.getJsonArray(body, "data");
                            // With no data, the failure path is reused, which hands null to the
                            // listener, and the method returns before the code below runs.
                            if(data.length() == 0){
                                Log_Dev.vente.w(GLClient.class, "getVente", "Pas de data");
                                onFailed(0, "L'appel au WebService n'a pas pu récupérer la vente.");
                                return;
                            } else if(Log_Dev.ticket.i()){
                                Log_Dev.ticket.i(GLClient.class, "getVente", "Result Body : "+String.valueOf(body));
                            }

                            if(data.length()>0){
                                JSONObject vente = data.getJSONObject(0);
                                Utils.JSONUtils.put(vente, "vente_statut", "valide");
                                LMBVente document = LMBVenteFactory.createAndFillFromJSON(VenteExterne.class, vente);
                                listener.run(document);
                                return;
                            }

                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                        listener.run(null);
                    }
                });
            }
        });
        // The request is executed first, and the final URL is read afterwards only for logging.
        request.executeGet();
        String urlTest = request.getFinalUrl();
        Log_Dev.ticket.i(GLClient.class, "getVente", "URL : "+urlTest);
    }

    /** Retourne un Pair qui va contenir LibCategorie, numeroCarteSpeciale (Numéro de carte spéciale ou numéro matricule)*/
    public static Pair<String, String> getNumeroCategoriel(final Context context, LMDocumentWithCarac document, boolean masque){
        // Returns (label, number). A special-card number comes first: its label is the display
        // text of the categoriel code among the characteristic's allowed values, and the result is
        // null if no value matches. Otherwise a staff number gets the employee-card label. Any
        // exception is logged and also yields null.
        if(document == null){return null;}

        try {
            String carteSpeciale = document.getDocCaracValue(GLClientCaracs.numero_carte_speciale.get());
            if(StringUtils.isNotBlank(carteSpeciale)){
                // Client Salarié
                // Récupère le libellé de la Valeur de la carac dans la liste de valeur possible.
                LMBCaracteristique carCateg = GLClientCaracs.categoriel.get();
                // Assumes the document holds a categoriel value; if it does not, the cast or
                // getValue fails and the catch below returns null.
                String codeCategorie = ((VenteCarac) document.getValueFor(carCateg)).getValue();
                List<LMBCaracteristique.Valeur> valeursPossibles = carCateg.getValeurs();
                for(LMBCaracteristique.Valeur valeur : valeursPossibles){
                    if(valeur.getValue().equals(codeCategorie)){
                        String libCategorie = valeur.getLibValue();
                        if(masque){
                            carteSpeciale = masquerNumeroCarteSpeciale(carteSpeciale);
                        }
                        return new Pair<>(libCategorie, carteSpeciale);
                    }
                }
                return null;
            } else {
                // Client Employé
                String matricule =document.getDocCaracValue(GLClientCaracs.numero_matricule.get());
                if(StringUtils.isNotBlank(matricule)){
                    String libCateg = CommonsCore.getResourceString(context, R.string.galeries_carte_employe);
                    if(masque){
                        matricule = masquerNumeroMatricule(matricule);
                    }
                    return new Pair<>(libCateg, matricule);
                }
            }
        } catch (Exception e){
            Log_Dev.client.e(GLClient.class, "getNumeroCategoriel", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Numbers of 7 characters or fewer are returned unchanged. For "12345678", nbHide is 1, so the
     * result is "*" + "234567" + "*" = "*234567*", the same length as the input.
     */
    public static String masquerNumeroMatricule(String matricule) {
        if(matricule != null && matricule.length() > 7) {
            //show only the 6 characters before the last one, hide all others
            int nbHide = matricule.length() - 7;
            // A char array of nbHide NUL characters becomes a string of that many stars.
            matricule = new String(new char[nbHide]).replace("\0", "*")
                    + matricule.substring(matricule.length() - 7, matricule.length() - 1)
                    + "*";
        }
        return matricule;
    }

    /**
     * Numbers of 10 characters or fewer are returned unchanged. For the 12-character
     * "123456789012", the first 6 and last 4 are kept and 2 stars replace the middle, giving
     * "123456**9012".
     */
    public static String masquerNumeroCarteSpeciale(String carteSpeciale) {
        if(carteSpeciale != null && carteSpeciale.length() > 10) {
            //keep only first 6 numbers and last 4 numbers, set others with black stars
            int nbHide = carteSpeciale.length() - 10;
            carteSpeciale = carteSpeciale.substring(0, 6) +
                    new String(new char[nbHide]).replace("\0", "*")
                    + carteSpeciale.substring(carteSpeciale.length() - 4);
        }
        return carteSpeciale;
    }

    @Override
    public String toString() {
        return getNom()+" - "+getNumCompteFidelite();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getExceptionDay() {
        return null;
    }

    @Override
    public LMBFormeJuridique getFormeJuridique() {
        return null;
    }

    public void setExceptionDay(Date date) {
    }

    public static final Creator<GLClient> CREATOR = new Creator<GLClient>() {
        @Override
        public GLClient createFromParcel(Parcel in) {
            return new GLClient(in);
        }

        @Override
        public GLClient[] newArray(int size) {
            return new GLClient[size];
        }
    };

    /**
     * Maps each client characteristic to the ref_carac stored in the local database; the statutory
     * constants use the same keys as the countersRecognition JSON.
     */
    public enum GLClientCaracs{
        numero_matricule("numero_matricule"),
        numero_carte_speciale("numero_carte_speciale"),
        categoriel(GL_TYPE_CLIENT_CARAC_REF),
        categ_crm("categorie_crm"),
        typologie(GL_TYPOLOGIE_CLIENT_CARAC_REF),
        statuaire_amount("amount"),
        statuaire_visit("visit"),
        amount_remaining("amountRemaining"),
        visit_remaining("visitRemaining");

        String refCarac;

        GLClientCaracs(String name){
            this.refCarac = name;
        }

        /**
         * Queries the local database on every call for the characteristic whose ref_carac equals
         * this reference, escaped as an SQL literal; callers treat a null result as the
         * characteristic not being defined here.
         */
        public LMBCaracteristique get(){
            String escapedRef = DatabaseUtils.sqlEscapeString(this.refCarac);
            return (LMBCaracteristique) UIFront.get(new LMBSimpleSelect<>(LMBCaracteristique.class,"ref_carac = "+escapedRef), false);
        }

    }
}
