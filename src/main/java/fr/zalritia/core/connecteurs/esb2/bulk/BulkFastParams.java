/*
 * Holds and persists the fast setting of bulk synchronisation. One shared instance is loaded
 * lazily from the BULK_MANAGER_PARAMS variable. An incoming configuration message or a call to
 * forceFast replaces the mode, saves it back as JSON and passes the result to BulkManager. The
 * mode is normal, always fast, fast until an expiration date, or fast only for messages whose id
 * does not exceed a recorded last id; isFast applies it to a message id. Messages use a two-level
 * mode/sub_mode vocabulary, which fromMessage maps onto the single persisted mode.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageImportantService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BulkFastParams {

    //La date d'expiration du mode fast quand il est activé par la date
    private static final String EXPIRATION_DATE = "expiration_date";

    //L'id max accepté lors du mode "only_already_sent"
    private static final String LAST_ID = "last_id";

    /**
     * Key of the persisted mode, stored as the ConfigMode constant name, e.g. "expirationDate".
     */
    private static final String CONFIG_MODE = "config_mode";

    private ConfigMode configMode;
    private Date expirationDate;
    private Long lastId;

    /**
     * Shared instance; onLMBConfigReceive swaps it for the newly parsed one.
     */
    private static BulkFastParams INSTANCE;
    public static BulkFastParams getInstance() {
        if(INSTANCE == null){
            INSTANCE = get();
        }
        return INSTANCE;
    }

    private BulkFastParams(boolean always){
        configMode = always ? ConfigMode.alwaysFast : ConfigMode.normal;
    }
    private BulkFastParams(Date expirationDate){
        this.configMode = ConfigMode.expirationDate;
        this.expirationDate = expirationDate;
    }
    private BulkFastParams(Long lastId){
        this.configMode = ConfigMode.only_already_sent;
        this.lastId = lastId;
    }

    /**
     * In expirationDate mode the answer depends on the current time and turns false once the date
     * passes, without any save. In only_already_sent mode, message 40 with lastId 42 is fast and
     * message 43 is not. The other modes ignore the id.
     */
    boolean isFast(Long messageId){
        switch (configMode){
            case expirationDate :
                return new Date().before(expirationDate);
            case alwaysFast : return true;
            case only_already_sent :
                return messageId <= lastId;
            default: return false;
        }
    }

    /**
     * Freezes fast mode at the newest message already in esb_reception_queue, so later messages
     * with higher ids are not fast; the state is persisted before BulkManager is switched to fast.
     */
    public void forceFast(){
        configMode = ConfigMode.only_already_sent;
        lastId = getMaxMessageId();
        Log_Dev.synchro_bulk.i(getClass(), "forceFast", "Forçage du mode fast via RC");
        save();
        BulkManager.getInstance().goFast(true);
    }

    /**
     * Any problem in the saved JSON, such as a missing key, an unknown mode name or an unparseable
     * date, ends in the catch and yields normal mode.
     */
    static BulkFastParams get(){
        JSONObject savedJSON = RoverCashVariableInstance.BULK_MANAGER_PARAMS.get();

        try{
            ConfigMode mode = ConfigMode.valueOf(GetterUtil.getString(savedJSON, BulkFastParams.CONFIG_MODE));

            switch (mode){
                case normal : return new BulkFastParams(false);
                case alwaysFast : return new BulkFastParams(true);
                case expirationDate :
                    // Parsed with the same request formatter that save writes with, so a saved
                    // date reads back.
                    Date expirationDate = LMBDateFormatters.getFormatterForRequest().parse(GetterUtil.getString(savedJSON, BulkFastParams.EXPIRATION_DATE));
                    return new BulkFastParams(expirationDate);
                case only_already_sent :
                    Long lastId = GetterUtil.getLong(savedJSON, BulkFastParams.LAST_ID);
                    return new BulkFastParams(lastId);

            } } catch (Exception e){
            // Invalid or missing saved config: fall back on normal mode
        }
        return new BulkFastParams(false);
    }

    void save(){
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the parameter of the current mode is written; keys belonging to earlier modes
            // are dropped because the object is built fresh.
            jsonObject.put(CONFIG_MODE, configMode.name());

            if(configMode == ConfigMode.expirationDate){
                jsonObject.put(EXPIRATION_DATE, LMBDateFormatters.getFormatterForRequest().format(expirationDate));
            }
            if(configMode == ConfigMode.only_already_sent){
                jsonObject.put(LAST_ID, lastId);
            }
            Log_Dev.synchro_bulk.i(getClass(), "save", "Nouvelle config : "+jsonObject.toString());

            RoverCashVariableInstance.BULK_MANAGER_PARAMS.set(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The received config becomes the shared instance and is saved before BulkManager is told. -1
     * stands for no particular message, so only_already_sent counts as fast here whenever lastId
     * is at least -1.
     */
    public void onLMBConfigReceive(JSONObject message){
        try {
            BulkFastParams fastParams = BulkFastParams.fromMessage(message);
            INSTANCE = fastParams;
            fastParams.save();

            boolean fast = fastParams.isFast(-1l);
            BulkManager.getInstance().goFast(fast);
            // The FAST_BULK message targets a handler on the main looper and is posted through
            // RoverCashMessageImportantService.
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.FAST_BULK);
            RoverCashMessageImportantService.getInstance().post(msg);
        } catch (IllegalArgumentException e){
            Log_Dev.general.w(getClass(),"onLMBConfigReceive","Erreur sur le format: "+message.toString());
        }
    }

// #### Utils ####

    private static BulkFastParams fromMessage(JSONObject jsonMsg) {
        Log_Dev.synchro_bulk.i(BulkFastParams.class, "fromMessage", "Msg reçu : "+jsonMsg.toString());
        try {
            // A mode of normal ends here; any other valid mode goes on to read sub_mode. Unknown
            // or missing values fall into the catch and give normal mode.
            LMBMode lmbMode = LMBMode.valueOf(GetterUtil.getString(jsonMsg, BulkFastParams.MODE));
            if(lmbMode == LMBMode.normal){
                return new BulkFastParams(false);
            }

            LMBSubMode mode = LMBSubMode.valueOf(GetterUtil.getString(jsonMsg, BulkFastParams.SUB_MODE));
            switch (mode) {
                case always:
                    return new BulkFastParams(true);
                case expiration_date:
                    Date expirationDate = LMBDateFormatters.getFormatterForRequest().parse(GetterUtil.getString(jsonMsg, BulkFastParams.EXPIRATION_DATE));
                    return new BulkFastParams(expirationDate);
                case only_already_sent:
                    // The last id is not read from the message; it is computed locally as the
                    // current maximum id in esb_reception_queue.
                    return new BulkFastParams(getMaxMessageId());
            }

        }catch (Exception e){
            Log_Dev.synchro_bulk.w(BulkFastParams.class,"fromMessage", e.getMessage());
        }
        return new BulkFastParams(false);
    }

    private enum ConfigMode{
        normal,
        alwaysFast,
        only_already_sent,
        expirationDate
    }

    private static final String MODE = "mode";
    private enum LMBMode{
        normal,
        fast
    }

    private static final String SUB_MODE = "sub_mode";
    private enum LMBSubMode{
        always,
        only_already_sent,
        expiration_date
    }

    /**
     * Max(id) over the reception queue, the bound used by only_already_sent.
     */
    private static Long getMaxMessageId(){
        return QueryExecutor.rawSelectLong("SELECT Max(id) FROM esb_reception_queue");
    }
}
