/*
 * Models one price-list row of the tarifs table on top of LMBMetaModel, and supplies static
 * lookups over that table through UIFront and QueryExecutor. get(id) memoizes rows in a static
 * map, so repeated lookups skip the database. Special pricing is on only when the application
 * template, a feature flag, optionally the current seller's rights and the existence of an active
 * row all agree. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashConfigConstants;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBTarifs extends LMBMetaModel implements Parcelable, WithLmUuid {
    public final static String SQL_TABLE = "tarifs";
    public final static String PRIMARY = "id_tarif";
    public final static String UUID_LMB = "uuid_lm";
    public final static String EVT_MODEL_NAME = "tarif";
    public final static String REF_TARIF = "ref_tarif";
    public final static String LIB_TARIF = "lib_tarif";
    public final static String ACTIF = "actif";
    /**
     * Cache filled only by get(long); only non-null results are stored, so an unknown id is
     * queried again on every call, and nothing in this class removes or refreshes entries.
     */
    final static HashMap<Long, LMBTarifs> tarifs_2 = new HashMap<>();

    public static final String REF_SUR_PLACE = "SP";
    public static final String REF_EMPORTE = "AE";


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public Map<String, Object> getParams() {
        // A new empty map on each call, so a tariff contributes no extra parameters.
        return new HashMap<>(0);
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                LIB_TARIF,
                REF_TARIF,
                ACTIF,
                UUID_LMB

        };
    }


    @Override
    public String toString() {
        return getDataAsString(LIB_TARIF);
    }

    public String getRefTarif(){
        return getDataAsString(REF_TARIF);
    }

    public Integer getActif() {
        return getDataAsInt(ACTIF);
    }

    public boolean isActif() {
        // Only the value 1 counts as active; any other stored integer is treated as inactive.
        return getActif() == 1;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only label, id, reference and active flag cross the Parcel, in this order; uuid_lm is
        // not written, so a rebuilt instance lacks it.
        dest.writeString(getDataAsString(LIB_TARIF));
        dest.writeLong(getDataAsLong(PRIMARY));
        dest.writeString(getDataAsString(REF_TARIF));
        dest.writeInt(getDataAsInt(ACTIF));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LMBTarifs(){

    }

    public LMBTarifs(HashMap<String, Object> data){
        super(data);
    }
    public static boolean isGestionTarifSpecial(){
        // The one-argument form is called with false, so the seller's rights are not checked here;
        // the result is true only under RC_TEMPLATE with the multi-tariff feature on and at least
        // one active row.
        return ApplicationTemplate.getCurrent() == ApplicationTemplate.RC_TEMPLATE && isGestionTarifSpecial(false) && getListTarifsActifs().size() > 0;
    }
    public static boolean isGestionTarifSpecial(boolean checkAdmin){
        // With checkAdmin false only the feature flag decides; with true the current seller must
        // also be allowed to modify line prices.
        return Fonctionnalites.tarifs.multiTarif.get() && (!checkAdmin || VendeurHolder.getInstance().getCurrent().canAdminModifierPrixLigne());
    }

    public static List<LMBTarifs> getListTarifs(){
        return UIFront.getListOf(new LMBSimpleSelect(LMBTarifs.class));
    }

    public static List<LMBTarifs> getListTarifsActifs(){
        return UIFront.getListOf(new LMBSimpleSelect(LMBTarifs.class, "actif = 1 ORDER BY id_tarif"));
    }

    public static long getCountListTarifs(){
        return getCountListTarifs(true);
    }

    public static long getCountListTarifs(boolean onlyActif){
        // When onlyActif is false an empty condition is passed instead of the actif filter.
        return QueryExecutor.getCountOf(SQL_TABLE, onlyActif ? "actif = 1" : "");
    }

    public static boolean isTarifsLMBUsed() {
        // True for a Pro license when at least one row has a null or empty ref_tarif, whatever its
        // actif value.
        return RoverCashLicense.getInstance().isRoverCashPro() && getCountListTarifsLMB() > 0;
    }

    public static LMBTarifs get(long id){
        if(!tarifs_2.containsKey(id)){
            LMBTarifs ret = UIFront.getById(LMBTarifs.class, id);
            if(ret != null){
                tarifs_2.put(id, ret);
            }
            return ret;
        }
        return tarifs_2.get(id);
    }

    public static long getDefautId(){
        return RoverCashVariableInstance.DEFAUT_ID_TARIF.get();
    }

    private static long getCountListTarifsLMB(){
        return QueryExecutor.getCountOf(SQL_TABLE, REF_TARIF + " IS NULL OR " + REF_TARIF + " = ''");
    }

    public static final Parcelable.Creator<LMBTarifs> CREATOR = new Parcelable.Creator<LMBTarifs>() {
        public LMBTarifs createFromParcel(Parcel in) {
            return new LMBTarifs(in);
        }

        public LMBTarifs[] newArray(int size) {
            return new LMBTarifs[size];
        }
    };

    protected LMBTarifs(Parcel in) {
        setData(LIB_TARIF, in.readString());
        setData(PRIMARY, in.readLong());
        setData(REF_TARIF, in.readString());
        setData(ACTIF, in.readInt());
    }

    public static LMBTarifs getTarifById(long idTarif) {
        // Unlike get, this queries the database on every call and does not touch the cache.
        return UIFront.getById(new LMBSimpleSelectById(LMBTarifs.class, idTarif));
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_TARIF_GRILLE;
    }

    public static boolean isDoubleAffichage(long mId) {
        // True when the catalogue display variable is above the default constant and differs from
        // mId; for example, if the variable is 5 and exceeds the default, mId 2 gives true and mId
        // 5 gives false.
        return (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DISPLAY_TARIF_CATALOGUE) > RoverCashConfigConstants.DISPLAY_TARIF_PAR_DEFAUT && mId != MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DISPLAY_TARIF_CATALOGUE));
    }

    public static String getAbrevTarif(long mId) {
        // Reads straight from the database, bypassing the get cache.
        LMBTarifs tarif = UIFront.getById(LMBTarifs.class, mId);
        String abrevTarif = tarif.getRefTarif();
        // "AE" is shortened to "E", "SP" is returned as is, and any other reference falls back to
        // the label via toString.
        if(REF_EMPORTE.equals(abrevTarif)){
            abrevTarif = "E";
            return abrevTarif;
        }else if(REF_SUR_PLACE.equals(abrevTarif)){
            return abrevTarif;
        }
        return tarif.toString();
    }

    @Override
    public int getIdRefType() {
        return 22;
    }
}
