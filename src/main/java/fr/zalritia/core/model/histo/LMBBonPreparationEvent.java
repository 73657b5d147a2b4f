/*
 * Models one event on an LMBBonPreparation, stored in bons_preparations_events with its own random
 * uuid, type, affected zone ids and a detail object from HistoBonDetails. The static on* methods
 * are the entry points. Each one checks the bon, builds an event for the relevant zones, attaches
 * the details, inserts the event and posts it to RoverCashMessageService under
 * MSMasks.PRINT_WRAPPER. The getters fill cached fields from the stored data when the object was
 * loaded rather than built, so those fields mirror the data map.
 */
package fr.zalritia.core.model.histo;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMBBonPreparation;
import fr.zalritia.core.model.document.LMBDocLineBdp;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBBonPreparationEvent extends LMBMetaModel {
    /**
     * Parcel instances carry only the superclass data, so the cached fields start null and are
     * filled by the getters.
     */
    public static final Parcelable.Creator<LMBBonPreparationEvent> CREATOR = new Parcelable.Creator<LMBBonPreparationEvent>() {
        @Override
        public LMBBonPreparationEvent createFromParcel(Parcel in) {
            return new LMBBonPreparationEvent(in);
        }

        @Override
        public LMBBonPreparationEvent[] newArray(int size) {
            return new LMBBonPreparationEvent[size];
        }
    };
    public static final String SQL_TABLE = "bons_preparations_events";

    /**
     * Each constant carries a string resource id in res. name() is stored and getTypeEvent parses
     * it with valueOf, which throws if the stored text is not an exact constant name, so renaming
     * a constant breaks reading older rows.
     */
    public enum RefTypeEvent {
        // Valeur distante
        maj_qte(R.string.ref_event_maj_qte),
        suppression(R.string.ref_event_suppression),
        ajout(R.string.ref_event_ajout),
        maj_options(R.string.ref_event_maj_options),
        transfert(R.string.ref_event_transfert),
        changement_table(R.string.ref_event_changement_table);

        public final int res;

        RefTypeEvent(int r) {
            res = r;
        }
    }

    //Lier au bon
    private LMBBonPreparation bon;
    private String uuidBdp;
    //Liés a l'event
    private RefTypeEvent typeEvent;
    private List<Long> idZones;

    public LMBBonPreparationEvent() {}

    /**
     * bon must not be null, because its uuid is read immediately. Every event gets a fresh random
     * UUID_BDP_EVENT, so two events for the same bon and type remain distinct rows.
     */
    public LMBBonPreparationEvent(LMBBonPreparation bon, RefTypeEvent eventType, List<Long> idZones) {
        this.bon = bon;
        uuidBdp = bon.getLmUuid();
        typeEvent = eventType;
        this.idZones = idZones;
        setData(UUID_BDP, uuidBdp);
        setData(REF_TYPE_EVENT, eventType.name());
        setData(ID_ZONES, new JSONArray(idZones));
        setData(DATE, formatter.format(new Date()));
        setData(ID_USER, VendeurHolder.getCurrentId());
        setData(UUID_BDP_EVENT, UUID.randomUUID().toString());
    }

    /**
     * Queries UIFront by the stored uuid once and caches the result for later calls.
     */
    public LMBBonPreparation getBon() {
        if (bon == null) {
            String uuid = getUuidBdp();
            bon = (LMBBonPreparation) UIFront.get(LMBBonPreparation.class, "uuid = '" + uuid + "'");
        }
        return bon;
    }

    public String getUuidBdp() {
        if (uuidBdp == null) {
            uuidBdp = getDataAsString(UUID_BDP);
        }
        return uuidBdp;
    }

    public RefTypeEvent getTypeEvent() {
        if (typeEvent == null) {
            typeEvent = RefTypeEvent.valueOf(getDataAsString(REF_TYPE_EVENT));
        }
        return typeEvent;
    }

    /**
     * Parses the stored id_zones text on the first call and caches the list, so later changes to
     * the data are not seen. An element whose read throws JSONException is skipped, so the list
     * can be shorter than the stored array.
     */
    public List<Long> getIdZones() {
        if (idZones == null) {
            idZones = new ArrayList<>();
            JSONArray array = GetterUtil.getJsonArray(getDataAsString(ID_ZONES));
            for (int i = 0; i < array.length(); i++){
                try {
                    idZones.add(GetterUtil.getLong(array.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return idZones;
    }

    /**
     * Unlike the other getters, this parses the stored text again on every call.
     */
    public JSONObject getDetailsEvent() {
        return Utils.JSONUtils.getJSONObject(getDataAsString(DETAILS_EVENT));
    }

    @Override
    public LMBEvent.Type save(boolean refreshId) {
        QueryExecutor.insert(this);
        return LMBEvent.Type.CREATE;
    }

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMBBonPreparationEvent(Parcel in) {
        super(in);
    }

    public void readFromParcel(Parcel in) {}

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getLmUuid() {
        return getDataAsString(UUID_BDP_EVENT);
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                UUID_BDP, UUID_BDP_EVENT, REF_TYPE_EVENT, DETAILS_EVENT, DATE, ID_USER, ID_ZONES
        };
    }

    public static final String UUID_BDP = "uuid_bdp";
    public static final String UUID_BDP_EVENT = "uuid_bdp_event";
    public static final String REF_TYPE_EVENT = "ref_type_event";
    public static final String DETAILS_EVENT = "details_event";
    public static final String DATE = "date";
    public static final String ID_USER = "id_user";
    public static final String PRIMARY = "id_bdp_event";

    /**
     * A single shared instance taken from the same request formatter that HistoCommande uses for
     * its dates.
     */
    private static final SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();

    public static final String ID_ZONES = "id_zones";

    /**
     * Nothing is stored or posted unless relatedDocIsCurrent is true. The zones come from the
     * line's article.
     */
    public static void onQteUpdated(LMBBonPreparation bon, LMBDocLineStandard line ,  BigDecimal lastQte , BigDecimal newQte){
        if(bon.relatedDocIsCurrent()){
            LMBBonPreparationEvent event = new LMBBonPreparationEvent(bon, RefTypeEvent.maj_qte, line.getArticle().getIdZones());
            event.setData(DETAILS_EVENT, HistoBonDetails.updateQte(line, lastQte, newQte));
            event.save();
            // The event is posted only after its insert has run.
            RoverCashMessageService.getInstance().post(MSMasks.PRINT_WRAPPER, event);
        }
    }

    /**
     * The parameter is an LMBDocLineBdp, so the Bdp overload of HistoBonDetails.onLineDeleted is
     * chosen.
     */
    public static void onLineDeleted(LMBBonPreparation bon, LMBDocLineBdp line){
        if(bon.relatedDocIsCurrent()){
            LMBBonPreparationEvent event = new LMBBonPreparationEvent(bon, RefTypeEvent.suppression, line.getArticle().getIdZones());
            event.setData(DETAILS_EVENT, HistoBonDetails.onLineDeleted(line));
            event.save();
            RoverCashMessageService.getInstance().post(MSMasks.PRINT_WRAPPER, event);
        }
    }

    /**
     * For an LMBDocLineCdc, statut is set to envoye both on the line in memory and in the
     * bons_preparations_contenu row idBdpContenu before the event is built. Other line types leave
     * idBdpContenu unused.
     */
    public static void onLineAdded(LMBBonPreparation bon, LMBDocLineStandard line, long idBdpContenu){
        if(bon.relatedDocIsCurrent()){
            if(line instanceof LMBDocLineCdc){
                ((LMBDocLineCdc) line).setStatut(LMBDocLineCdc.LineStatut.envoye);
                QueryExecutor.rawQuery("UPDATE bons_preparations_contenu SET statut ='" + LMBDocLineCdc.LineStatut.envoye.name() + "' WHERE id_bdp_contenu = " + idBdpContenu);
            }
            LMBBonPreparationEvent event = new LMBBonPreparationEvent(bon, RefTypeEvent.ajout, line.getArticle().getIdZones());
            event.setData(DETAILS_EVENT, HistoBonDetails.onLineAdded(line));
            event.save();
            RoverCashMessageService.getInstance().post(MSMasks.PRINT_WRAPPER, event);
        }
    }

    /**
     * The option strings are passed through unchanged into the details.
     */
    public static void onOptionsUpdated(LMBBonPreparation bon, LMBDocLineStandard line , BigDecimal lastQte, String lastOptions, BigDecimal newQte, String newOptions){
        if(bon.relatedDocIsCurrent()){
            LMBBonPreparationEvent event = new LMBBonPreparationEvent(bon, RefTypeEvent.maj_options, line.getArticle().getIdZones());
            event.setData(DETAILS_EVENT, HistoBonDetails.updateOptions(line, lastQte, lastOptions, newQte, newOptions));
            event.save();
            RoverCashMessageService.getInstance().post(MSMasks.PRINT_WRAPPER, event);
        }
    }

    /**
     * The guard here is bon != null rather than relatedDocIsCurrent. The zones are supplied by the
     * caller as zonesTo instead of being read from an article.
     */
    public static void onChangementTable(LMBBonPreparation bon, long last_table, String libLastTable, long new_table, String libNewTable, List<Long> zonesTo){
        if(bon != null){
            LMBBonPreparationEvent event = new LMBBonPreparationEvent(bon, RefTypeEvent.changement_table, zonesTo);
            event.setData(DETAILS_EVENT, HistoBonDetails.onChangementTable(last_table, libLastTable, new_table, libNewTable));
            event.save();
            RoverCashMessageService.getInstance().post(MSMasks.PRINT_WRAPPER, event);
        }
    }


}
