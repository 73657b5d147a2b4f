/*
 * Represents one printable ticket template, stored as a row whose columns are listed by
 * getDBModel; its json_modele column holds a JSON array of objects, each with a bloc_type name and
 * a params object. getBlocList parses that array into TicketWrapperBloc instances on first use and
 * caches them, and generateWrapper then runs each bloc's manageJSONWrapper in list order against
 * one shared JsonWrapper. instanceDefaultModel goes the other way, serialising given blocs into
 * the same JSON shape. An unknown model type falls back to ticket_RC. When LegislationFR is
 * active, the required bloc types for the model type are checked during parsing, and missing ones
 * are only logged as warnings.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.LegislationFR;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBImpressionTicketModele extends LMBMetaModel {


    public static final String SQL_TABLE = "impression_tickets_modeles";
    public static final String PRIMARY = "id_impression_ticket_modele";
    public static final String REF_IMPRESSION_TICKET_MODELE = "ref_impression_ticket_modele";
    public static final String REF_IMPRESSION_TICKET_MODELE_TYPE = "ref_impression_ticket_modele_type";

    public static final String ACTIF = "actif";
    public static final String LIB = "lib";
    public static final String FAVORI = "favori";
    public static final String SYSTEME = "systeme";
    public static final String JSON_MODELE = "json_modele";

    /**
     * Keys inside each element of the json_modele array: PARAMS holds the bloc's own settings and
     * BLOC_TYPE the BlocType constant name.
     */
    public static final String PARAMS = "params";
    public static final String BLOC_TYPE = "bloc_type";

    /**
     * Parsed blocs cached by initBlocList or setBlocList. It stays null until one of them runs,
     * and it is not one of the getDBModel columns.
     */
    private List<TicketWrapperBloc> ticketWrapperBlocList;
    /**
     * Kept only in memory; it is never written through setData, so it is not part of the stored
     * row.
     */
    private boolean isDefault = false;

    public static final Parcelable.Creator<LMBImpressionTicketModele> CREATOR = new Parcelable.Creator<LMBImpressionTicketModele>() {

        @Override
        public LMBImpressionTicketModele createFromParcel(Parcel source) {
            return new LMBImpressionTicketModele(source);
        }

        @Override
        public LMBImpressionTicketModele[] newArray(int size) {
            return new LMBImpressionTicketModele[size];
        }
    };

    public LMBImpressionTicketModele() {
        super();
    }

    /**
     * Only the superclass reads the parcel, so the bloc list starts null here and is rebuilt from
     * json_modele on the first getBlocList call; isDefault starts false.
     */
    private LMBImpressionTicketModele(Parcel in) {
        super(in);
    }

    public LMBImpressionTicketModele(HashMap<String, Object> data) {
        super(data);
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String toString() {
        return getDataAsString(LIB);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{REF_IMPRESSION_TICKET_MODELE, LIB, REF_IMPRESSION_TICKET_MODELE_TYPE, JSON_MODELE, FAVORI, SYSTEME, ACTIF};
    }


    /**
     * The stored type string must match an enum constant name exactly. An unknown value such as
     * "ticket_XY" is logged and the method returns ticket_RC, so callers always receive a non-null
     * type.
     */
    public ImpressionTicketModelType getModelType() {
        ImpressionTicketModelType modelType = null;
        try {
            modelType = ImpressionTicketModelType.valueOf(getDataAsString(REF_IMPRESSION_TICKET_MODELE_TYPE));
        } catch (IllegalArgumentException e) {
            Log_Dev.ticket.w(LMBImpressionTicketModele.class, "getModelType", "Reference du type de modèle " + getDataAsString(REF_IMPRESSION_TICKET_MODELE_TYPE) + " introuvable");
        }
        if(modelType == null){
            modelType = ImpressionTicketModelType.ticket_RC;
        }
        return modelType;
    }

    /**
     * Forces a fresh parse; it replaces any cached list, including one given to setBlocList.
     */
    public void init(){
        initBlocList();
    }

    public List<TicketWrapperBloc> getBlocList() {
        if (ticketWrapperBlocList == null) {
            initBlocList();
        }

        return ticketWrapperBlocList;
    }

    /**
     * Each bloc is stamped with the model type read from this row, so the row's type column must
     * be set before calling this. The list is stored as given, not copied.
     */
    public void setBlocList(List<TicketWrapperBloc> ticketWrapperBlocList) {
        ImpressionTicketModelType modelType = getModelType();
        this.ticketWrapperBlocList = ticketWrapperBlocList;
        for(TicketWrapperBloc t : ticketWrapperBlocList){
            t.setModelType(modelType);
        }
    }

    /**
     * Resets the cache first, then parses json_modele element by element. For example, given
     * [{"bloc_type":"TVA",...},{"bloc_type":"Foo"}], the TVA bloc is kept and Foo is logged and
     * skipped. A JSONException aborts the loop but leaves the blocs already added in the list.
     */
    void initBlocList(){
        try {
            ticketWrapperBlocList = new ArrayList<>();
            String lib = getDataAsString(LIB);
            TicketWrapperBloc blocWrapper;
            JSONArray modeleJSON = new JSONArray(getDataAsString(JSON_MODELE));
            ImpressionTicketModelType modelType = getModelType();
            // Collects only the types that actually produced a bloc. It is used solely for the NF
            // check below.
            List<TicketWrapperBloc.BlocType> blocsMoinsUn = new ArrayList<>();
            for (int i = 0; i < modeleJSON.length(); i++) {
                JSONObject jsonBloc = modeleJSON.getJSONObject(i);
                TicketWrapperBloc.BlocType blocType = null;
                try {
                    // This catch also covers instantiateBloc and setParams, so an
                    // IllegalArgumentException from either of them is logged as an unknown bloc
                    // type and that element is dropped.
                    blocType = TicketWrapperBloc.BlocType.valueOf(GetterUtil.getString(jsonBloc, BLOC_TYPE));
                    blocWrapper = blocType.instantiateBloc();
                    // A type whose instantiateBloc returns null is skipped without a log, and it
                    // does not count toward the NF requirement.
                    if (blocWrapper != null){
                        blocsMoinsUn.add(blocType);
                        blocWrapper.setParams(GetterUtil.getJson(jsonBloc, PARAMS), modelType, lib);
                        ticketWrapperBlocList.add(blocWrapper);
                    }
                } catch (IllegalArgumentException e) {
                    Log_Dev.ticket.w(LMBImpressionTicketModele.class, "getBlocList", "Reference du type de block " + GetterUtil.getString(jsonBloc, BLOC_TYPE) + " introuvable");
                }
            }

            // Missing required blocs only produce warnings; the template is still used as parsed.
            if(LegislationFR.isActive()){
                List<TicketWrapperBloc.BlocType> require = modelType.requiredBlocsNF();
                for (TicketWrapperBloc.BlocType t : require){
                    if(!blocsMoinsUn.contains(t)){
                        Log_Dev.nf.w(LMBImpressionTicketModele.class, "<Check_impression_nf> initBlocList", "["+lib+"] ne contient pas de bloc '"+t+"'");
                    }
                }
            }

        } catch (JSONException e) {
            Log_Dev.ticket.w(LMBImpressionTicketModele.class, "getBlocList", "Impossible de récupérer la liste de bloc " + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    public String getRefModele() {
        return getDataAsString(REF_IMPRESSION_TICKET_MODELE);
    }

    public String getRefModeleType() {
        return getDataAsString(REF_IMPRESSION_TICKET_MODELE_TYPE);
    }

    public String getModeleJSON() {
        return getDataAsString(JSON_MODELE);
    }

    /**
     * Flags are stored as integers, and only the exact value 1 reads as true.
     */
    public boolean isActif() {
        return getDataAsInt(ACTIF) == 1;
    }

    public boolean isSystem() {
        return getDataAsInt(SYSTEME) == 1;
    }

    public boolean isFavori() {
        return getDataAsInt(FAVORI) == 1;
    }

    /**
     * Blocs write into json in list order, so the template's array order is the printed order. The
     * document may be null, since only the log is guarded, and each bloc receives it unchanged.
     */
    public void generateWrapper(Context context, JsonWrapper json, LMDocument document, LMBModelParam params) {
        if(document != null) {
            Log_Dev.ticket.i(getClass(), "generateWrapper", "Document[" + document.getKeyValue() + "] : " + document.getCodeBarre());
        }
        for (TicketWrapperBloc bloc : getBlocList()) {
            Log_Dev.ticket.d(LMBImpressionTicketModele.class, "generateWrapper", "Traitement du bloc " + bloc.getClass().getName() + " en cours");
            bloc.manageJSONWrapper(context, json, document, params);
        }
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    /**
     * Builds an in-memory, system, favourite and active template. A bloc whose toJson or put
     * throws JSONException is left out of the array. The given bloc objects are not cached, so
     * getBlocList later rebuilds new instances from the JSON.
     */
    public static LMBImpressionTicketModele instanceDefaultModel(String name, String modelRef, ImpressionTicketModelType modelType, List<TicketWrapperBloc> blocs) {
        LMBImpressionTicketModele impressionTicketModele = new LMBImpressionTicketModele();
        impressionTicketModele.setData(LIB, name);
        impressionTicketModele.setData(REF_IMPRESSION_TICKET_MODELE, modelRef);
        impressionTicketModele.setData(REF_IMPRESSION_TICKET_MODELE_TYPE, modelType.toString());

        JSONArray modeleArray = new JSONArray();
        for (TicketWrapperBloc modele : blocs) {
            try {
                JSONObject mainJson = new JSONObject();
                mainJson.put(PARAMS, modele.toJson());
                // Stores the enum name, which is what initBlocList feeds back to BlocType.valueOf.
                mainJson.put(BLOC_TYPE, modele.getType().toString());
                modeleArray.put(mainJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        impressionTicketModele.setData(JSON_MODELE, modeleArray);
        impressionTicketModele.setData(FAVORI, 1);
        impressionTicketModele.setData(ACTIF, 1);
        impressionTicketModele.setData(SYSTEME, 1);
        return impressionTicketModele;
    }

    /**
     * Constant names are matched against the stored ref_impression_ticket_modele_type text by
     * valueOf, so renaming a constant makes existing rows fall back to ticket_RC.
     */
    public enum ImpressionTicketModelType {
        facture,
        commande_RC,
        ticket_RC,
        ticket_AK,
        ticket_cadeau,
        ticket_en_attente,
        commande,
        note_de_frais,
        monetique_client_RC,
        monetique_commercant_RC,
        monetique_client_AK,
        monetique_commercant_AK;

        public boolean isTicketCaisse() {
            return this == ImpressionTicketModelType.ticket_AK || this == ImpressionTicketModelType.ticket_RC;
        }

        /**
         * Returns a new list on each call. For example, ticket_RC gives EnteteTicketRC, TVA,
         * Reglements, LibTicket, Total, CodeBarreTicket, Signature, IdentiteEntreprise (8 types);
         * commande drops TVA and Reglements but uses EnteteTicketAK; note_de_frais has no
         * CodeBarreTicket. Any other type returns an empty list, so it raises no warnings.
         */
        public List<TicketWrapperBloc.BlocType> requiredBlocsNF(){
            List<TicketWrapperBloc.BlocType> require = new ArrayList<>();
            if(this.isTicketCaisse()){
                if(this == ticket_RC){
                    require.add(TicketWrapperBloc.BlocType.EnteteTicketRC);
                }
                if(this == ticket_AK){
                    require.add(TicketWrapperBloc.BlocType.EnteteTicketAK);
                }
                require.add(TicketWrapperBloc.BlocType.TVA);
                require.add(TicketWrapperBloc.BlocType.Reglements);
                require.add(TicketWrapperBloc.BlocType.LibTicket);
                require.add(TicketWrapperBloc.BlocType.Total);
                require.add(TicketWrapperBloc.BlocType.CodeBarreTicket);
                require.add(TicketWrapperBloc.BlocType.Signature);
                require.add(TicketWrapperBloc.BlocType.IdentiteEntreprise);
            } else if(this == commande){
                require.add(TicketWrapperBloc.BlocType.EnteteTicketAK);
                require.add(TicketWrapperBloc.BlocType.LibTicket);
                require.add(TicketWrapperBloc.BlocType.Total);
                require.add(TicketWrapperBloc.BlocType.CodeBarreTicket);
                require.add(TicketWrapperBloc.BlocType.Signature);
                require.add(TicketWrapperBloc.BlocType.IdentiteEntreprise);
            } else if(this == note_de_frais){
                require.add(TicketWrapperBloc.BlocType.EnteteNoteDeFrais);
                require.add(TicketWrapperBloc.BlocType.TVA);
                require.add(TicketWrapperBloc.BlocType.Reglements);
                require.add(TicketWrapperBloc.BlocType.LibTicket);
                require.add(TicketWrapperBloc.BlocType.Total);
                require.add(TicketWrapperBloc.BlocType.Signature);
                require.add(TicketWrapperBloc.BlocType.IdentiteEntreprise);
            }
            return require;
        }
    }
}
