/*
 * Records the loyalty outcome of a sale as JSON: the kind of programme, the points earned and
 * burned, and the balance after the sale. Each subclass adds its own fields and extends both
 * initDatasForVersion1 and toJson by calling super first, so the base keys and the subclass keys
 * share one object. getDetailsFideliteFrom turns a stored JSON array back into instances by
 * reading fidelity_type, and it rebuilds entries in the older format through detailRetro.
 * GLDetailFidelite can also be filled from an external API response, parsing numbers out of a
 * free-text message and points out of typed arrays.
 */
package fr.zalritia.core.model.fidelity.fidelityDetails;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.DetailObject;
import fr.zalritia.core.model.fidelity.LMBFideliteProgramme;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DetailFidelite extends DetailObject {

    /**
     * Detail for an internal loyalty programme, adding the programme id and its label.
     */
    public static class LMBDetailFidelite extends DetailFidelite{

        private static final String ID_PROGRAMME = "id_programme";
        private static final String PROGRAMME = "programme";
        private long idProgramme;
        private String libProgramme;

        /**
         * Takes the id and label from the programme at build time; later changes to the programme
         * are not reflected here.
         */
        public LMBDetailFidelite(LMBFideliteProgramme programme){
            super(FidelityType.LMB);

            this.idProgramme = programme.getKeyValue();
            this.libProgramme = programme.getLibProgramme();
        }

        public LMBDetailFidelite(JSONObject json) {
            super(json);
        }

        @Override
        protected void initDatasForVersion1(JSONObject json) {
            super.initDatasForVersion1(json);
            this.idProgramme = GetterUtil.getLong(json, ID_PROGRAMME);
            this.libProgramme = GetterUtil.getString(json, PROGRAMME);
        }

        public long getIdProgramme() {
            return idProgramme;
        }

        public String getLibProgramme() {
            return libProgramme;
        }

        /**
         * Adds the programme keys to the object built by the base class, so fidelity_type, the
         * points and the balance stay in the output.
         */
        @Override
        public JSONObject toJson(){
            JSONObject json = super.toJson();
            try {
                json.put(ID_PROGRAMME, this.idProgramme);
                json.put(PROGRAMME, this.libProgramme);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Detail for a third-party loyalty account, holding that system's client id and account
     * number; the values come from the setters or from JSON.
     */
    public static class TierceDetailFidelite extends DetailFidelite{

        public static final String CLIENT_ID = "id_client";
        public static final String NUMERO_FIDELITE = "numero_fidelite";

        private long idTierceClient;
        private String numTierceCompte;

        public TierceDetailFidelite(){
            super(FidelityType.TIERCE);
        }

        public TierceDetailFidelite(JSONObject json) {
            super(json);
        }

        @Override
        protected void initDatasForVersion1(JSONObject json) {
            super.initDatasForVersion1(json);
            this.idTierceClient = GetterUtil.getLong(json, CLIENT_ID);
            this.numTierceCompte = GetterUtil.getString(json, NUMERO_FIDELITE);
        }

        public void setIdTierceClient(long idTierceClient) {
            this.idTierceClient = idTierceClient;
        }

        public void setNumTierceCompte(String numTierceCompte) {
            this.numTierceCompte = numTierceCompte;
        }

        @Override
        public JSONObject toJson(){
            JSONObject json = super.toJson();
            try {
                json.put(CLIENT_ID, this.idTierceClient);
                json.put(NUMERO_FIDELITE, this.numTierceCompte);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public enum FidelityType{
        LMB,
        GL,
        TIERCE
    }

    /**
     * Detail for the GL programme. It holds the client and account ids, the account number, a
     * free-text message, the remaining points, the available BA count and an optional status
     * object.
     */
    public static class GLDetailFidelite extends DetailFidelite{

        public static final String CLIENT_ID = "clientId";
        public static final String ACCOUNT_ID = "accountId";
        public static final String NUM_COMPTE = "identifierNo";
        public static final String MESSAGE = "message";
        public static final String BA_AVAILABLE = "ba_available";
        public static final String REMAINING_PTS = "remainingPts";
        public static final String FID_STATUTAIRE = "fid_statutaire";

        private long idGLClient;
        private long idGLCompte;
        private int availableBA;
        private String numGLCompte;
        private String fidMessage;
        private BigDecimal remainingPoints;
        private GLClient.GLFideliteCompteClient.FidStatutaire fidStatutaire;

        public GLDetailFidelite(){
            super(FidelityType.GL);
        }

        GLDetailFidelite(JSONObject json){
            super(json);
        }

        @Override
        protected void initDatasForVersion1(JSONObject json) {
            super.initDatasForVersion1(json);
            this.idGLClient = GetterUtil.getLong(json, CLIENT_ID);
            this.idGLCompte = GetterUtil.getLong(json, ACCOUNT_ID);
            this.remainingPoints = GetterUtil.getBigDecimal(json, REMAINING_PTS);
            this.availableBA = GetterUtil.getInt(json, BA_AVAILABLE);
            this.numGLCompte = GetterUtil.getString(json, NUM_COMPTE);
            this.fidMessage = GetterUtil.getString(json, MESSAGE);
            // A missing fid_statutaire key passes whatever Utils.JSONUtils returns for it to
            // FidStatutaire.fromJSON, which decides whether the field ends up null.
            this.fidStatutaire = GLClient.GLFideliteCompteClient.FidStatutaire.fromJSON(Utils.JSONUtils.getJSONObject(json, FID_STATUTAIRE));
        }

        public void setIdGLClient(long idGLClient) {
            this.idGLClient = idGLClient;
        }

        public void setIdGLCompte(long idGLCompte) {
            this.idGLCompte = idGLCompte;
        }

        public void setNumGLCompte(String numGLCompte) {
            this.numGLCompte = numGLCompte;
        }

        public int getAvailableBA() {
            return availableBA;
        }

        public long getIdGLClient() {
            return idGLClient;
        }

        public long getIdGLCompte() {
            return idGLCompte;
        }

        public BigDecimal getRemainingPoints() {
            return remainingPoints;
        }

        public String getNumGLCompte() {
            return numGLCompte;
        }

        public String getFidMessage() {
            return fidMessage;
        }

        /**
         * toJson writes fid_statutaire only when the field is set, so a round trip keeps null as
         * null.
         */
        public boolean hasFidStatutaire(){
            return this.fidStatutaire != null;
        }

        public GLClient.GLFideliteCompteClient.FidStatutaire getFidStatutaire(){
            return this.fidStatutaire;
        }

        @Override
        public JSONObject toJson(){
            JSONObject json = super.toJson();
            try {
                json.put(CLIENT_ID, this.idGLClient);
                json.put(ACCOUNT_ID, this.idGLCompte);
                json.put(REMAINING_PTS, this.remainingPoints);
                json.put(BA_AVAILABLE, this.availableBA);
                json.put(NUM_COMPTE, this.numGLCompte);
                json.put(MESSAGE, this.fidMessage);
                if(this.fidStatutaire != null){
                    json.put(FID_STATUTAIRE, this.fidStatutaire.toJSON());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * The names of these constants must match the rule codes in the API response, because
         * valueOf is matched against them.
         */
        enum Rules{
            GL_EARN, GL_BURN
        }

        /**
         * The names of these constants must match the point type codes in the response; either one
         * counts as GL points.
         */
        enum CodePoints{
            GL_POINTS, BHV_CASH
        }

        /**
         * Unlike JSON loading, remainingPoints and availableBA are taken out of the message text,
         * and the status object is derived from the same message. newSolde comes from
         * balancesAfter. Each applied rule coded GL_BURN or GL_EARN sets burnPoints or earnPoints,
         * and a later rule with the same code overwrites an earlier one.
         */
        public static GLDetailFidelite fromMoovitApi(JSONObject details){
            GLDetailFidelite resp = new GLDetailFidelite();
            resp.idGLClient = GetterUtil.getLong(details, CLIENT_ID);
            resp.idGLCompte = GetterUtil.getLong(details, ACCOUNT_ID);
            resp.numGLCompte = GetterUtil.getString(details, NUM_COMPTE);
            resp.fidMessage = GetterUtil.getString(details, MESSAGE);
            resp.remainingPoints = GetterUtil.getBigDecimal(extractNumericFromMessage("BA_REMAINING_PTS", resp.fidMessage));
            resp.availableBA = GetterUtil.getInt(extractNumericFromMessage("BA_AVAILABLE_TOMORROW", resp.fidMessage));
            resp.newSolde = getGLPointsFrom(GetterUtil.getJsonArray(details, "balancesAfter"));
            resp.fidStatutaire = GLClient.GLFideliteCompteClient.FidStatutaire.fromFidMessage(resp.fidMessage);

            JSONArray rules = GetterUtil.getJsonArray(details, "appliedRules");
            for (int i = 0; i < rules.length(); i++) {
                try {
                    JSONObject rule = rules.getJSONObject(i);
                    try{
                        // A code that matches no Rules constant throws IllegalArgumentException,
                        // which the empty catch turns into skipping that rule.
                        Rules ruleType = Rules.valueOf(GetterUtil.getString(rule, "code"));
                        switch (ruleType){
                            case GL_BURN:
                                resp.burnPoints = getGLPointsFrom(GetterUtil.getJsonArray(rule, "points"));
                                break;
                            case GL_EARN:
                                resp.earnPoints = getGLPointsFrom(GetterUtil.getJsonArray(rule, "points"));
                                break;
                        }
                    }catch(IllegalArgumentException e){
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return resp;
        }

        /**
         * Returns the run of digits, '.' and ',' that starts right after the first "keyword=" and
         * stops at the first other character or the end of the line. E.g. "BA_REMAINING_PTS=250.5
         * pts\nX=1" with keyword BA_REMAINING_PTS gives "250.5". A keyword that is absent makes
         * values[1] throw, and a null message throws too; both cases return "".
         */
        public static String extractNumericFromMessage(String keyword, String message){
            try {
                // split takes a regular expression, so the keyword is matched as a pattern; the
                // keywords passed in this class hold only letters and underscores.
                String[] values = message.split(keyword + "=");
                String extract = values[1].split("\n")[0];
                String result = "";
                for (char c : extract.toCharArray()) {
                    if(Character.isDigit(c) || c == '.' || c == ','){
                        result += c;
                    }else{
                        break;
                    }
                }
                return result;
            }catch(Exception e){
                return "";
            }
        }

        /**
         * Returns the amount of the first entry whose type code is GL_POINTS or BHV_CASH, and
         * skips entries whose code is unknown. An empty array, or one with no such entry, gives
         * BigDecimal.ZERO.
         */
        private static BigDecimal getGLPointsFrom(JSONArray pointsJSON){
            for (int i = 0; i < pointsJSON.length(); i++) {
                try {
                    JSONObject pointSet = pointsJSON.getJSONObject(i);
                    CodePoints codePoint = getCodePoints(pointSet);
                    if(codePoint != null && codePoint == CodePoints.GL_POINTS || codePoint == CodePoints.BHV_CASH){
                        return GetterUtil.getBigDecimal(pointSet, "amount");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return BigDecimal.ZERO;
        }

        /**
         * Reads type.code from the point set; a code outside CodePoints returns null, so the
         * caller ignores that entry.
         */
        private static CodePoints getCodePoints(JSONObject pointSet){
            JSONObject type = GetterUtil.getJson(pointSet, "type");
            try{
                return CodePoints.valueOf(GetterUtil.getString(type, "code"));
            }catch(IllegalArgumentException e){
                return null;
            }
        }

    }


    private static final String FIDELITY_TYPE = "fidelity_type";
    private static final String EARN_POINTS = "earn_points";
    private static final String BURN_POINTS = "burn_points";
    private static final String NEW_SOLDE = "new_solde";
    /**
     * Versions 0 and 1 are both read by initDatasForVersion1, and this value is reported as the
     * current one.
     */
    private static final int CURRENT_DETAIL_FIDELITE_VERSION = 1;

    /**
     * Set by the subclass constructors, or from fidelity_type when reading JSON.
     */
    private FidelityType type;
    /**
     * These three fields have package access, so the static builders in this file set them
     * directly without setters.
     */
    BigDecimal earnPoints;
    BigDecimal burnPoints;
    BigDecimal newSolde;

    DetailFidelite(FidelityType type){
        this.type = type;
    }

    DetailFidelite(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Any version other than 0 or 1 leaves every field unset.
     */
    @Override
    protected void initDatasForVersion(JSONObject json, int version) {
        switch (version){
            case 1:
            case 0:
                initDatasForVersion1(json);
                break;
        }
    }

    protected void initDatasForVersion1(JSONObject json){
        // The stored type name has to match a FidelityType constant exactly, because valueOf
        // rejects anything else.
        this.type = FidelityType.valueOf(GetterUtil.getString(json, FIDELITY_TYPE));
        this.earnPoints = GetterUtil.getBigDecimal(json, EARN_POINTS);
        this.burnPoints = GetterUtil.getBigDecimal(json, BURN_POINTS);
        this.newSolde = GetterUtil.getBigDecimal(json, NEW_SOLDE);
    }

    @Override
    protected int getCurrentVersion() {
        return CURRENT_DETAIL_FIDELITE_VERSION;
    }

    @Override
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            // The enum is stored by its constant name, which initDatasForVersion1 reads back
            // through valueOf, so renaming a constant would break data that is already saved.
            json.put(FIDELITY_TYPE, this.type);
            // JSONObject.put with a null value removes the key, so points that were never set are
            // left out instead of being written as null.
            json.put(EARN_POINTS, this.earnPoints);
            json.put(BURN_POINTS, this.burnPoints);
            json.put(NEW_SOLDE, this.newSolde);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public FidelityType getType(){
        return this.type;
    }

    public BigDecimal getEarnPoints(){
        return this.earnPoints;
    }

    public BigDecimal getBurnPoints(){
        return this.burnPoints;
    }

    public BigDecimal getNewSolde(){
        return this.newSolde;
    }

    public void setEarnPoints(BigDecimal earnPoints) {
        this.earnPoints = earnPoints;
    }

    public void setBurnPoints(BigDecimal burnPoints) {
        this.burnPoints = burnPoints;
    }

    public void setNewSolde(BigDecimal newSolde) {
        this.newSolde = newSolde;
    }

    /**
     * Each entry's fidelity_type chooses the subclass. LMB and GL are rebuilt, and a TIERCE entry
     * falls through the switch without being added. A type name that valueOf rejects is taken to
     * be the older format and rebuilt by detailRetro.
     */
    public static List<DetailFidelite> getDetailsFideliteFrom(String json){
        JSONArray details = GetterUtil.getJsonArray(json);
        List<DetailFidelite> detailFidelites = new ArrayList<>();
        for (int i=0; i<details.length(); i++){
            try {
                JSONObject detail = details.getJSONObject(i);
                try{
                    FidelityType type = FidelityType.valueOf(GetterUtil.getString(detail, FIDELITY_TYPE));
                    switch (type){
                        case LMB:
                            detailFidelites.add(new LMBDetailFidelite(detail));
                            break;
                        case GL:
                            detailFidelites.add(new GLDetailFidelite(detail));
                            break;
                    }
                }catch(IllegalArgumentException e){
                    //old format
                    detailFidelites.add(detailRetro(detail));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return detailFidelites;
    }

    /**
     * Rebuilds an LMB detail from the older layout. The programme is looked up in the local
     * database by id_programme, and earn and burn come from the qte_move of the acquisition and
     * consommation objects. The new balance is computed as qte_before + earn - burn, e.g. 100 + 20
     * - 50 gives 70.
     */
    private static LMBDetailFidelite detailRetro(JSONObject oldDetail){
        Class<LMBFideliteProgramme> pClass = LMBFideliteProgramme.class;
        long idProgramme = GetterUtil.getLong(oldDetail, "id_programme");
        LMBFideliteProgramme fideliteProgramme = UIFront.getById(new LMBSimpleSelectById<>(pClass, idProgramme));
        LMBDetailFidelite detailFidelite = new LMBDetailFidelite(fideliteProgramme);

        BigDecimal qteBefore = GetterUtil.getBigDecimal(oldDetail, "qte_before");
        BigDecimal qteEarn = GetterUtil.getBigDecimal(GetterUtil.getJson(oldDetail, "acquisition"), "qte_move");
        BigDecimal qteBurn = GetterUtil.getBigDecimal(GetterUtil.getJson(oldDetail, "consommation"), "qte_move");

        detailFidelite.setEarnPoints(qteEarn);
        detailFidelite.setBurnPoints(qteBurn);
        detailFidelite.setNewSolde(qteBefore.add(qteEarn).subtract(qteBurn));

        return detailFidelite;
    }
}
