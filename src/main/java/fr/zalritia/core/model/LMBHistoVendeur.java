/*
 * Models vendor-side history entries in historique_events_vendeur, adding the user id, an optional
 * supervisor id, an object type and an object uuid to the base columns. The HistoriqueAction
 * constructor fills these from the current vendor and from the action's superviseur and objet.
 * getObjet reloads the linked object by its uuid. getInfosFromParams and toJSONObject produce
 * display text and JSON. Nested subclasses format the JSON params for cash drawer openings and
 * balance consultations.
 */
package fr.zalritia.core.model;

import android.content.Context;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.ouvertureTiroir.MotifOuvertureTiroir;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBHistoVendeur<T extends LMBMetaModel> extends LMBHistoAbstract<T> {

    public static String ID_USER = "id_user";
    public static String ID_SUPERVISEUR = "id_superviseur";
    public static String TYPE_OBJET = "type_objet";
    public static String UUID_LM_OBJET = "uuid_lm_objet";

    public static String SQL_TABLE = "historique_events_vendeur";

    public LMBHistoVendeur(HistoriqueAction histo) {
        super(histo);
        // The user id always comes from the vendor who is current when the entry is built, not
        // from the action.
        setData(ID_USER, VendeurHolder.getInstance().getCurrentId());
        if (histo.superviseur != null) {
            setData(ID_SUPERVISEUR, histo.superviseur.getKeyValue());
        }
        // Subclasses decide the object type; the default null leaves type_objet unset.
        if (getTypeObjet() != null) {
            setData(TYPE_OBJET, getTypeObjet());
        }
        if (histo.objet != null) {
            setData(UUID_LM_OBJET, histo.objet.getLmUuid());
        }
    }

    /**
     * No-argument form used when rows are built without an action; it sets none of the vendor
     * columns.
     */
    public LMBHistoVendeur() {
        super();
    }

    @Override
    public String getEvtModelName() {
        return SQL_TABLE;
    }

    @Override
    public int getIdRefType() {
        return super.getIdRefType();
    }

    @Override
    public String[] getDBModel() {
        // The vendor columns are appended after the parent's, so the parent columns keep their
        // positions.
        return ArrayUtils.addAll(super.getDBModel(), new String[]{ID_USER, ID_SUPERVISEUR, TYPE_OBJET, UUID_LM_OBJET});
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    protected TypeObjet getTypeObjet() {
        return null;
    }

    @Override
    public T getObjet() {
        // Any exception while resolving the class or running the uuid query yields null instead of
        // propagating.
        try {
            String lmUuid = getLmUuidObjet();
            Class<T> classObjet = getClassObjet();
            T objet = UIFront.getByUuid(new LMBSimpleSelectByUuid<>(classObjet, lmUuid), true);

            return objet;
        } catch (Exception e){
            return null;
        }
    }

    public String getLmUuidObjet() {
        return getDataAsString(UUID_LM_OBJET);
    }

    public long getIdSuperviseur() {
        return getDataAsLong(ID_SUPERVISEUR);
    }

    @Override
    protected String getInfosFromParams(Context context) {
        String infos = "";
        StringBuilder strInfos = new StringBuilder();
        // Looks up the supervisor by id and shows its pseudo; when no vendor matches, the result
        // is an empty string rather than null.
        LMBVendeur vendeur = UIFront.getById(new LMBSimpleSelectById<>(LMBVendeur.class, getIdSuperviseur()));

        if (vendeur != null) {
            strInfos.append("Intervention superviseur : ");
            strInfos.append(vendeur.getPseudo());
        }
        infos = strInfos.toString();

        return infos;
    }

    @Override
    public JSONObject toJSONObject(LMBHistoEventAction eventAction) {
        // All four columns are written as strings. A JSONException is only printed, and the keys
        // put before it remain in the returned object.
        JSONObject json = super.toJSONObject(eventAction);
        try {
            json.put(ID_USER, getDataAsString(ID_USER));
            json.put(ID_SUPERVISEUR, getDataAsString(ID_SUPERVISEUR));
            json.put(TYPE_OBJET, getDataAsString(TYPE_OBJET));
            json.put(UUID_LM_OBJET, getDataAsString(UUID_LM_OBJET));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static class HistoTiroirCaisseOuverture extends LMBHistoVendeur {

        /**
         * No-argument constructors for building entries without an action; they leave the vendor
         * columns unset.
         */
        public HistoTiroirCaisseOuverture() {
        }

        public HistoTiroirCaisseOuverture(HistoriqueAction histo) {
            super(histo);
        }

        @Override
        protected String getInfosFromParams(Context context) {

            JSONObject paramsJson = getHistoParams();

            // The motif id comes from the params; when no motif row matches, the text reads "Motif
            // : Aucun".
            long idMotif = GetterUtil.getLong(paramsJson, "id_motif_ouverture_caisse");
            MotifOuvertureTiroir motif = UIFront.getById(MotifOuvertureTiroir.class, idMotif);

            return "Motif : " + (motif == null ? "Aucun" : motif.getLib());
        }
    }

    public static class HistoSoldeCarteCadeau extends LMBHistoVendeur {

        public HistoSoldeCarteCadeau() {
        }

        public HistoSoldeCarteCadeau(HistoriqueAction histo) {
            super(histo);
        }

        @Override
        protected String getInfosFromParams(Context context) {
            JSONObject paramsJson = getHistoParams();
            // Both values come straight from the params, for example "Numéro carte : 123, Solde :
            // 10".
            return "Numéro carte : " + GetterUtil.getString(paramsJson, "numero_carte")
                    + ", Solde : " + GetterUtil.getString(paramsJson, "solde");
        }
    }

    public static class HistoSoldeCarteCashless extends LMBHistoVendeur {

        public HistoSoldeCarteCashless() {
        }

        public HistoSoldeCarteCashless(HistoriqueAction histo) {
            super(histo);
        }

        @Override
        protected String getInfosFromParams(Context context) {
            JSONObject paramsJson = getHistoParams();
            // Uses the same numero_carte and solde keys and the same format as the gift card
            // variant.
            return "Numéro carte : " + GetterUtil.getString(paramsJson, "numero_carte")
                    + ", Solde : " + GetterUtil.getString(paramsJson, "solde");
        }
    }

    public static class HistoSoldePorteMonnaie extends LMBHistoVendeur {

        public HistoSoldePorteMonnaie() {
        }

        public HistoSoldePorteMonnaie(HistoriqueAction histo) {
            super(histo);
        }

        @Override
        protected String getInfosFromParams(Context context) {
            JSONObject paramsJson = getHistoParams();
            // Shows the client name from nom_client instead of a card number, followed by the
            // balance.
            return "Client : " + GetterUtil.getString(paramsJson, "nom_client")
                    + ", Solde : " + GetterUtil.getString(paramsJson, "solde");
        }
    }
}
