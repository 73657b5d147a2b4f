/*
 * Runs the initial full synchronisation. It sums the announced element counts of all files into a
 * progress maximum, acknowledges the request, then hands the files one at a time to BulkManager.
 * The next file starts only when the previous one reports its result. An optional
 * EvolutionListener receives progress as the rows of finished files plus those of the current one.
 * When no file remains, the success callbacks run and a sync.update event is queued.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.appBridge.CoreBridge;
import fr.zalritia.core.clientServeur.CSE_Event;
import fr.zalritia.core.clientServeur.CSEventMaker;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialSynchroProcess {

    /**
     * Created by the first getInstance call; clear() drops it, so the next call starts with zero
     * counters and no listeners.
     */
    private static InitialSynchroProcess INSTANCE;
    private EvolutionListener listener;
    private List<Runnable> successListeners = new ArrayList<>();
    private int maxValues = 0;
    /**
     * fileValues is the last count reported for the file in flight, and values is the sum for
     * files already finished; both persist across execute calls.
     */
    private int fileValues;
    private int values;


    private InitialSynchroProcess() {
        maxValues = values = fileValues = 0;
    }


    public static void clear() {
        INSTANCE = null;
    }

    public static InitialSynchroProcess getInstance() {
        if (INSTANCE == null) INSTANCE = new InitialSynchroProcess();
        return INSTANCE;
    }

    public void setEvolutionListener(EvolutionListener listener) {
        this.listener = listener;
    }

    public void addSuccessListener(Runnable successListener) {
        successListeners.add(successListener);
    }

    public void execute(final JSONObject flux, final GetResponse<Boolean> getResponse) {
        try {
            final JSONArray jsonArray = flux.getJSONArray("files");
            try {
                maxValues = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = JSONUtils.getJSONObject(jsonArray, i);
                    JSONArray datas = JSONUtils.getJSONArray(jsonObject, "datas");
                    for (int j = 0; j < datas.length(); j++) {
                        // Each entry adds nbr_elements - 1, or 0 when the key is absent (default
                        // 1); e.g. entries of 101 and 51 give maxValues 150.
                        int nbElement = JSONUtils.getInt(JSONUtils.getJSONObject(datas, j), "nbr_elements", 1) - 1;
                        maxValues += nbElement;
                    }
                }
                // The caller gets true before any file is loaded, so the load's outcome does not
                // go through getResponse. An exception thrown while starting the first file leads
                // to a second call with false.
                getResponse.onResponse(true);


                executeBulkSynchro(jsonArray);

            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.synchro_bulk.w(InitialSynchroProcess.class, "execute", e);
                getResponse.onResponse(false);
            }
        } catch (JSONException e) {
            Log_Dev.synchro_bulk.w(InitialSynchroProcess.class, "launchSynchroComplete", "Erreur dans le json : " + flux.toString());
            Log_Dev.synchro_bulk.w(InitialSynchroProcess.class, "launchSynchroComplete", "Erreur dans le json : " + e.getMessage());
            getResponse.onResponse(false);
        }
    }

    private void executeBulkSynchro(final JSONArray remainingFiles) {
        if(remainingFiles.length() == 0) {
            finishOnSuccess();
            return;
        }
        // remove(0) changes the caller's array, and each step of the chain consumes one file.
        JSONObject currentFile = GetterUtil.getJson(remainingFiles.remove(0));
        // Adds the finished file's last count into values before the new file's count starts at 0.
        values += fileValues;
        fileValues = 0;
        BulkManager.getInstance().post(currentFile, BulkParams.forSynchro(), new BulkProcessListener() {
            @Override
            public void injectValues(int nb) {
                fileValues = nb;
                if (listener != null) {
                    // Reports progress as the finished files' total plus the current file's latest
                    // count, against maxValues.
                    listener.onValueReceive(maxValues, fileValues+values);
                }
            }

            @Override
            public void onResponse(BulkResult response) {
                // The next file starts whatever the BulkResult says, so a failed file does not
                // stop the chain.
                executeBulkSynchro(remainingFiles);
            }
        });
    }

    public interface EvolutionListener {
        void onValueReceive(int max, int current);
    }

    private void finishOnSuccess() {
        // Success listeners run in registration order, before the event is queued.
        for(Runnable successListener : successListeners){
            successListener.run();
        }
        /** Transmettre l'information que la synchro est a jour */
        ConnecteurManager.queueIn(new EventSyncUpdate(), LMBEvent.Type.CUSTOM);
    }

    public static class EventSyncUpdate implements LMBEventMaker, CSEventMaker {
        @Override
        public ClientServerExchange.Event getCSE(LMBEvent.Type connectorEventType) {
            return new CSE_Event.EventSyncUpdate(new JSONObject(getParams()));
        }

        @Override
        public String getEvtModelName() {
            return "sync.update";
        }

        @Override
        public Map<String, Object> getParams() {
            // Parameters of the sync.update event: init 1, statut done, the current date in
            // request format, the application code and the device uuid.
            Map<String, Object> update = new HashMap<>();
            update.put("init", 1);
            update.put("statut", "done");
            update.put("date", LMBDateFormatters.getFormatterForRequest().format(new Date()));
            update.put("code_application", CoreBridge.getInstance().getCodeApplication());
            update.put("uuid_device", TabletDeviceHolder.getInstance().getUuuidDevice());
            return update;
        }

        @Override
        public Map<String, Object> getMapForEDI() {
            return getParams();
        }

        @Override
        public int getIdRefType() {
            // The event refers to no record, so this id type is 0 and the reference below is null.
            return 0;
        }

        @Override
        public String getRefLmb() {
            return null;
        }
    }
}
