/*
 * Holds one message received from the EDI and its row in esb_reception_queue. One constructor
 * reads a received JSON envelope (contenu, id_message, type_message). The other rebuilds a message
 * from stored columns and is used by mapToMessage. getContentValues maps the fields to columns,
 * and save inserts them through QueryExecutor. The remaining LMBCrud hooks return empty lists or
 * do nothing. A configuration_esb2 update message is marked done as soon as it is built, and its
 * content is handed to BulkFastParams.
 */
package fr.zalritia.core.connecteurs.esb2;

import android.content.ContentValues;

import fr.zalritia.core.connecteurs.esb2.bulk.BulkFastParams;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraSelect;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Classe d'un message provenant de l'EDI.
 */
public class LMBMessage implements LMBCrud {

    //Constante pour les INSERT en BDD
    public static final String SQL_TABLE = "esb_reception_queue";
    public static final String PRIMARY = "id";

    public static final String DATE_CREATION = "date_creation";
    public static final String REF = "id_objet_lmb";
    public static final String MSG = "message";
    public static final String TYPE = "ref_msg_type";
    public static final String STATUT = "statut";
    public static final String DATE_TRAITEMENT = "date_traitement";//n'est pas utilisé

    /**
     * Codes stored in the statut column. The constructors and setTraited only ever produce NONE
     * (0) or DONE (1).
     */
    public static class MessageStatuts {
        public static final int ECHEC = -1;
        public static final int NONE = 0;
        public static final int DONE = 1;
        public static final int PENDING = 2;
        public static final int PENDING_BULK = 3;
        public static final int LOCKED = 4;
    }

    private JSONObject message;
    /**
     * Also the row key: getKeyValue and setKeyValue read and write this field.
     */
    private long id_message; //Contenu du champ "id_message"
    private String evt_name; //Contenu du champ "type_message"
    private int statut; //Contenu du champ "statut"

    private String dateCreationStr; //Contenu du champ "date_creation"
    private String ref_lmb; //Contenu du champ "id_objet_lmb"

    /**
     * Utilisé quand l'objet est construit à partir du champ "message" (JSON) de l'EDI.
     *
     * @param o le champ "message" (JSON) de l'EDI
     */
    public LMBMessage(JSONObject o, boolean status) {
        // Defaults are set before reading; the values read from the envelope replace them, and
        // ref_lmb is read from the contenu object, not from the envelope.
        id_message = -1L;
        ref_lmb = "";
        evt_name = "";
        statut = status ? MessageStatuts.DONE : MessageStatuts.NONE;
        message = GetterUtil.getJson(o, "contenu", null);
        id_message = GetterUtil.getInt(o, "id_message");
        evt_name = GetterUtil.getString(o, "type_message");
        ref_lmb = GetterUtil.getString(message, REF);

        if (message == null)
            Log_Dev.edi.w(LMBMessage.class, "LMBMessage", "Message recu avec un contenu vide : " + o.toString());

        // String.matches needs the whole name to match and the dot matches any one character, so
        // "configuration_esb2.update" qualifies whatever the status argument was.
        if (isESB2Config()) {
            statut = MessageStatuts.DONE;
            // The contenu object is passed as is, even when it was missing and the warning above
            // was logged.
            BulkFastParams.getInstance().onLMBConfigReceive(message);
        }
    }

    /**
     * Utilisé pour reconstruire un objet à partir de la BDD
     */
    public LMBMessage(JSONObject json, String eventName, Long id_message, boolean status, String date_creation) {
        this.message = json;
        this.evt_name = eventName;
        this.id_message = id_message;
        // Only DONE or NONE can come out of this. Through mapToMessage a stored status of 2, 3, 4
        // or -1 is rebuilt as NONE.
        this.statut = status ? MessageStatuts.DONE : MessageStatuts.NONE;
        this.dateCreationStr = date_creation;
    }

    private boolean isESB2Config() {
        return evt_name.matches("configuration_esb2" + ".update");
    }

    public Date getDateCreation() {
        DateFormat formatterSql = LMBDateFormatters.getFormatterForRequest();
        Date d;
        try {
            // A string that does not parse falls back to the current time rather than failing.
            d = formatterSql.parse(dateCreationStr);
        } catch (ParseException e) {
            d = new Date();
        }
        return d;
    }

    public long getId_message() {
        return id_message;
    }

    public String getRef_lmb() {
        return ref_lmb;
    }

    public void setRef_lmb(String ref_lmb) {
        this.ref_lmb = ref_lmb;
    }

    public JSONObject getMessage() {
        // Writes id_message into the JSON object itself on every call. The MSG column saved
        // through getContentValues therefore carries the id as well.
        if (message != null)
            Utils.JSONUtils.put(message, "id_message", id_message);
        return message;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
    }

    public String getEventName() {
        return evt_name;
    }

    public int getStatut() {
        return statut;
    }

    public void setTraited(boolean success) {
        // true gives DONE (1) and false gives NONE (0); the other MessageStatuts values are never
        // set here.
        statut = success ? 1 : 0;
    }

    public static LMBMessage mapToMessage(Map<String, Object> map) {
        JSONObject o = GetterUtil.getJson(map, MSG);
        String eventName = GetterUtil.getString(map, TYPE);
        Long id = GetterUtil.getLong(map, PRIMARY);
        int status = GetterUtil.getInt(map, STATUT);
        String date = GetterUtil.getString(map, DATE_CREATION);

        // Only a stored status of exactly 1 counts as done.
        return new LMBMessage(o, eventName, id, status == 1, date);
    }

    public static String getSqlTable() {
        return SQL_TABLE;
    }

    @Override
    public String getSQLTable() {
        return getSqlTable();
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public long getKeyValue() {
        return getId_message();
    }

    @Override
    public void setKeyValue(long id) {
        id_message = id;
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        return new ArrayList<>(0);
    }

    @Override
    public void onUpdated(boolean success) {

    }

    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        return new ArrayList<>(0);
    }

    @Override
    public void onSaved(long id) {

    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        return new ArrayList<>(0);
    }


    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        return new ArrayList<>(0);
    }

    @Override
    public void onDeleted() {

    }

    @Override
    public String[] getDBModel() {
        return null;
    }

    @Override
    public ContentValues getContentValues() {
        // Six columns are put: DATE_TRAITEMENT is never written, and the capacity of 7 is only a
        // sizing hint.
        ContentValues contentValues = new ContentValues(7);
        contentValues.put(PRIMARY, getId_message());
        DateFormat formatterSql = LMBDateFormatters.getFormatterForRequest();
        // The creation date written is the insert time, not dateCreationStr.
        contentValues.put(DATE_CREATION, formatterSql.format(Calendar.getInstance().getTime()));
        contentValues.put(REF, getRef_lmb());
        JSONObject msg = getMessage();
        contentValues.put(MSG, msg != null ? msg.toString() : null);
        contentValues.put(TYPE, getEventName());
        contentValues.put(STATUT, getStatut());
        return contentValues;
    }

    @Override
    public LMBEvent.Type save(boolean silent) {
        // Inserts every time, whatever silent is, and returns no event type.
        QueryExecutor.insert(this);
        return null;
    }
}
