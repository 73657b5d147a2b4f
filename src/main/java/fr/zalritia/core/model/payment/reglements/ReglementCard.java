/*
 * Models a bank card payment whose details live in the extras: the card type, optional labels per
 * card type, and terminal data. getLibelle takes the label for the card type from the libelles
 * JSON when gestion_libelle is set, and otherwise uses the mode label. Removing the payment from a
 * document also cancels the linked gift card payments listed under generosite_client.
 * getReglementIdGL and hasTypeCard both depend on the card type stored under type_carte, and the
 * static getCMC7 builds a financing code from the terminal extras of any payment.
 */
package fr.zalritia.core.model.payment.reglements;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReglementCard extends Reglement {

    public static final String TPE_TYPE = "tpe_type";

    public static final String TICKET_TICKET_NBR = "ticket_ticketnbr";
    public static final String TICKET_TRANSAC_ID = "ticket_transac_id";
    public static final String TICKET_OPERATION_AMT = "ticket_operation_amt";
    public static final String TICKET_CURRENCY = "ticket_currency";
    public static final String TYPE_CARTE = "type_carte";
    public static final String GESTION_LIBELLE = "gestion_libelle";
    public static final String LIBELLES = "libelles";
    public static final String MANUEL = "manuel";
    public static final String ACCEPT_NO_TPE = "accepte_deconnecte";
    public static final String ACCEPT_TPE = "accepte_connecte";

    public ReglementCard(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    /**
     * cardType must be non-null; its enum name is stored so that getTypeCard can map it back with
     * CardType.get.
     */
    public ReglementCard(ReglementMode reglementMode, CardType cardType, BigDecimal amount) {
        super(reglementMode, amount);
        setExtra(TYPE_CARTE, cardType.name());
    }

    public ReglementCard(ReglementMode reglementMode, CardType cardType, BigDecimal amount, BigDecimal amount_devise, LMBDevise devise) {
        super(reglementMode, amount, amount_devise, devise);
        setExtra(TYPE_CARTE, cardType.name());
    }

    protected ReglementCard(Parcel in) {
        super(in);
    }

    public boolean isGestionLibelleCard(){
        return GetterUtil.getBoolean(getExtras(),GESTION_LIBELLE);
    }

    /**
     * With label management on, a non-empty label for the card type is used first, then the card
     * type's own label. Without label management, the superclass label is used.
     */
    @Override
    public String getLibelle(){
        if(isGestionLibelleCard()){
            String libelle = getLibelleCard();
            if(libelle != null && !libelle.isEmpty()){
                return libelle;
            }else {
                return getTypeCardLibelle(CommonsCore.getContext());
            }
        }else{
            return super.getLibelle();
        }
    }

    /**
     * Falls back to the superclass label when the recorded type is CardType.none.
     */
    public String getTypeCardLibelle(Context c){
        if(getTypeCard() != CardType.none){
            return getTypeCard().getLibelle(c);
        }else{
            return super.getLibelle();
        }
    }

    /**
     * Starts from the mode label and replaces it with the libelle found under the card type's key
     * in the libelles JSON. If that JSON cannot be parsed, the mode label is kept. If it parses
     * but has no entry, the result is whatever JSONUtils.getString returns, which getLibelle
     * checks for null or empty.
     */
    public String getLibelleCard(){
        String libelle = getReglementMode().getLibelle();
        String libelles = GetterUtil.getString(getExtras(),LIBELLES);
        JSONObject oLibelles = null;
        try {
            oLibelles = new JSONObject(libelles);
            JSONObject libelleCard = Utils.JSONUtils.getJSONObject(oLibelles,getTypeCard().toString());
            libelle = Utils.JSONUtils.getString(libelleCard,"libelle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return libelle;
    }

    public CardType getTypeCard() {
        return CardType.get(GetterUtil.getString(getExtras(), TYPE_CARTE));
    }

    /**
     * After the superclass handling, each generosite_client entry that has a uuid_reglement is
     * looked up, converted through the gc_sortant mode and cancelled on doc. Entries without a
     * uuid are skipped. Any exception ends the loop silently, so later entries are left
     * uncancelled.
     */
    @Override
    public void onRemovedFrom(LMDocument doc) {
        super.onRemovedFrom(doc);
        //Annulation des règlements de générosité client liés à ce règlement
        if(hasExtra("generosite_client")) {
            JSONArray generosites = GetterUtil.getJsonArray(getExtra("generosite_client"));
            try {
                for (int i = 0; i < generosites.length(); i++) {
                    JSONObject generosite = generosites.getJSONObject(i);
                    String uuidReglement = GetterUtil.getString(generosite, "uuid_reglement");
                    String refGeneroClient = GetterUtil.getString(generosite, "operateur");
                    if (StringUtils.isNotBlank(uuidReglement)) {
                        // The uuid is escaped before it is concatenated into the where clause.
                        String escapedUuid = SQLUtils.sqlEscapeString(uuidReglement);
                        LMBReglements reglement = UIFront.get(LMBReglements.class, "uuid_reglement = " + escapedUuid);
                        ReglementMode reglementMode = ReglementMode.get(ReglementsTypes.gc_sortant);
                        // Cancelling needs both a stored payment and a configured gc_sortant mode;
                        // if either is missing, only a warning is logged.
                        if(reglement != null && reglementMode!=null) {
                            Reglement newReg = reglementMode.getReglement(reglement);
                            doc.annulationReglement(newReg);
                            Log_Dev.tpe.i(getClass(), "onRemovedFrom", "Suppression du règlement "+refGeneroClient+" avec l'uuid " + uuidReglement);
                        }else{
                            Log_Dev.tpe.w(getClass(), "onRemovedFrom", "Echec de la suppression du règlement "+refGeneroClient+" avec l'uuid " + uuidReglement);
                        }
                    }
                }
            }catch (Exception ignored){}
        }
    }

    @Override
    public String getDisplayableLib(Activity a, int index) {
        // For example, label "CB" at index 2 gives "CB 2".
        return getLibelle() + " " + index;
    }

    public boolean hasTypeCard() {
        return getTypeCard() != CardType.none;
    }

    public static final Creator<ReglementCard> CREATOR = new Creator<ReglementCard>() {
        @Override
        public ReglementCard createFromParcel(Parcel in) {
            return new ReglementCard(in);
        }

        @Override
        public ReglementCard[] newArray(int size) {
            return new ReglementCard[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The value comes from the card type, including CardType.none, which supplies its own
     * getReglementID.
     */
    @Override
    public String getReglementIdGL() {
        return getTypeCard().getReglementID();
    }

    /**
     * Returns "" unless both cOptionChoisie and cOptionLibelle are non-blank. The transaction date
     * is reordered from ddmmyy to yymmdd before being passed to RCTpe.buildCodeCreditCofinoga. The
     * two option extras are cast to String, so a value of another type throws; the exception is
     * reported and the result stays empty.
     */
    public static String getCMC7(Reglement r){
        String cmc7 = "";
        try {
            String cDateTrns =  GetterUtil.getString(r.getExtra("cDateTrns"));
            String cHeureTrns =  GetterUtil.getString(r.getExtra("cHeureTrns"));
            String cOptionChoisie = (String) r.getExtra("cOptionChoisie");
            String cOptionLibelle = (String) r.getExtra("cOptionLibelle");
            String logInfos = "";
            // The log text is built only when info logging is on for the terminal channel.
            if(Log_Dev.tpe.i()){
                logInfos += "cDateTrns : "+cDateTrns+"\r\n";
                logInfos += "cHeureTrns : "+cHeureTrns+"\r\n";
                logInfos += "cOptionChoisie : "+cOptionChoisie+"\r\n";
                logInfos += "cOptionLibelle : "+cOptionLibelle+"\r\n";
                Log_Dev.tpe.i(ReglementCard.class, "getCMC7", logInfos);
            }
            if (StringUtils.isNotBlank(cOptionChoisie) && StringUtils.isNotBlank(cOptionLibelle)) {
                cmc7 = RCTpe.buildCodeCreditCofinoga(cOptionChoisie, cOptionLibelle, DateUtils.ddmmyyTOyymmdd(cDateTrns), cHeureTrns);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsUtils.recordException(e);
            Log_Dev.tpe.w(ReglementCard.class, "getCMC7", e.getMessage(), e);
        }
        return cmc7;
    }
}
