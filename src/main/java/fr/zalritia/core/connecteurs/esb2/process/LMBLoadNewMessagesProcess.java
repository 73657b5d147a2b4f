/*
 * Collects received messages waiting to be handled from esb_reception_queue and returns them as
 * LMBMessage objects in query order. Pending ids are read first; then each pending row that has a
 * message column is converted and its id struck off. The ids left over are set to statut -1 with
 * the current date_traitement. An empty list comes back when there are neither pending nor retry
 * rows.
 */
package fr.zalritia.core.connecteurs.esb2.process;

import android.content.ContentValues;

import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.connecteurs.esb2.LMBSmartHandleLimit;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.SQLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBLoadNewMessagesProcess {

    public List<LMBMessage> process(){
        // All three queries use the same limit. Pending means statut null or '0'; retry means
        // statut null or '3'.
        // The ids are read before the rows: a message received between the two reads is then
        // among the rows, not taken for one without content.
        List<Long> allMessagesForSync = QueryExecutor.rawSelectLongs("SELECT id FROM esb_reception_queue WHERE statut IS NULL OR statut = '0' LIMIT " + LMBSmartHandleLimit.getInstance().getLimit());
        List<HashMap<String, Object>> datasForSync = QueryExecutor.rawSelect("SELECT * FROM esb_reception_queue WHERE statut IS NULL OR statut = '0' LIMIT " + LMBSmartHandleLimit.getInstance().getLimit());
        List<HashMap<String, Object>> messagesToRetry = QueryExecutor.rawSelect("SELECT * FROM esb_reception_queue WHERE statut IS NULL OR statut = '3' LIMIT " + LMBSmartHandleLimit.getInstance().getLimit());

        // Retry rows only count in this check; when only they exist, the loop below has nothing to
        // convert.
        if (datasForSync.isEmpty() && messagesToRetry.isEmpty()) {
            return new ArrayList<>();
        }

        List<LMBMessage> messagesSyncMerge = new ArrayList<>();
        List<Long> messagesToLock = new ArrayList<>();

        for (Map<String, Object> data : datasForSync) {
            if(!data.containsKey("message")){
                // The id of a row without the message key stays in allMessagesForSync and is
                // marked in error below.
                continue;
            }

            LMBMessage message = LMBMessage.mapToMessage(data);

            // Long.valueOf gives an object, so List.remove matches by value and does not treat the
            // id as an index; example: ids [7, 8, 9] with rows for 7 and 9 leave [8].
            allMessagesForSync.remove(Long.valueOf(message.getId_message()));
            messagesSyncMerge.add(message);

        }

        // Les ids restants n'ont pas de contenu exploitable : ils sont passés en erreur
        if (allMessagesForSync.size() > 0) {
            Log_Dev.edi.e(this.getClass(), "process", "Attention, impossible de traiter les messages " + SQLUtils.format(allMessagesForSync));
            // A statut of -1 is neither null nor '0', so these rows are no longer picked by the
            // pending selection on the next run.
            QueryExecutor.rawQuery("UPDATE esb_reception_queue SET statut = -1, date_traitement = '" + LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()) + "' WHERE id IN " + SQLUtils.format(allMessagesForSync));
        }

        if (messagesToLock.size() > 0) {
            lockMessages(messagesToLock);
        }

        return messagesSyncMerge;
    }

    private void lockMessages(List<Long> ids) {
        ContentValues values = new ContentValues();
        values.put("statut", 4);
        long r = QueryExecutor.rawUpdate("esb_reception_queue", values, "id  in " + SQLUtils.format(ids));
        Log_Dev.synchro_bulk.i(LMBLoadNewMessagesProcess.class, "lockMessages", "Les messages d'ids : " + ids.toString() + " sont bloqués en attendant le traitement du message bulk : " + r + " éléments mis à jours");
    }
}
