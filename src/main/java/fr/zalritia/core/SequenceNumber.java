/*
 * Hands out a running number per day for saved objects, caches the counter in memory and records
 * each assigned number in the spec_gl_xretail_sequences table. The first save, and the first save
 * on a new day, call refresh, which takes today's offset from a JSON config variable or counts
 * today's rows in each model's table. onSaved then increments the counter, stores the row and
 * returns the number. MODE_VENTE is the sales instance, fed by LMBVente and INIT_NB_VENTE_JOURNEE.
 */
package fr.zalritia.core;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SequenceNumber {

    private static final String SQL_TABLE = "spec_gl_xretail_sequences";
    public static final String SEQUENCE_NUMBER = "sequence_number";
    private static final String OBJECT = "object";
    private static final String ID_OBJECT = "id_object";
    private static final String NB_VENTE = "nb_ventes";
    private static final String DATE_INIT = "date_init";


    private static final HasSequenceNumber[] sequencesModelsVente = new HasSequenceNumber[]{
            new LMBVente()
    };

    /**
     * Offset and date are read under the keys nb_ventes and date_init of the variable's JSON
     * object.
     */
    public static SequenceNumber MODE_VENTE = new SequenceNumber(sequencesModelsVente, RoverCashVariableInstance.INIT_NB_VENTE_JOURNEE, NB_VENTE, DATE_INIT);

    public HasSequenceNumber[] sequenceNumbers;
    private RoverCashVariable<JSONObject> roverCashVariable;
    /**
     * True only when refresh found an offset dated today; only then is each increment written back
     * into the variable.
     */
    private boolean offsetDay;
    private String keyOffSet;
    private String keyDate;

    private Date today;

    /**
     * -1 means not loaded yet, so onSaved refreshes before the first increment.
     */
    private int sequenceNumber;


    SequenceNumber(HasSequenceNumber[] sequenceNumbers, RoverCashVariable<JSONObject> roverCashVariable, String keyOffSet, String keyDate) {
        this.sequenceNumbers = sequenceNumbers;
        this.roverCashVariable = roverCashVariable;
        this.keyOffSet = keyOffSet;
        this.keyDate = keyDate;

        this.today = new Date();
        sequenceNumber = -1;
    }

    //region ACCES

    public void setToday(Date today) {
        this.today = today;
    }

    private void incSequenceNumber() {
        sequenceNumber++;
        if (offsetDay) {
            JSONObject jsonObject = roverCashVariable.get();
            try {
                jsonObject.put(keyOffSet, sequenceNumber);
                roverCashVariable.set(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //endregion

    public String getKeyOffSet() {
        return keyOffSet;
    }

    public String getKeyDate() {
        return keyDate;
    }

    //region SAUVEGARDE
    public int onSaved(HasSequenceNumber hasSequenceNumber, Long idObject) {
        // Example: with no offset and 3 sales already stamped today, refresh sets 3, the increment
        // makes 4, and 4 is stored and returned.
        if (sequenceNumber < 0 || updateDate()) {
            refresh();
        }
        incSequenceNumber();
        QueryExecutor.rawQuery("INSERT INTO " + SQL_TABLE + "(" + OBJECT + "," + ID_OBJECT + ", " + SEQUENCE_NUMBER + ") values (" + DatabaseUtils.sqlEscapeString(hasSequenceNumber.getObjectLib()) + ", " + idObject + "," + sequenceNumber + ")");

        if (Log_Dev.sequenceNumber.d()) {
            Log_Dev.sequenceNumber.d(getClass(), "onSaved", hasSequenceNumber.getObjectLib() + " number = " + sequenceNumber);
        }

        return sequenceNumber;
    }

    /**
     * True when the cached day differs from now; only DAY_OF_YEAR is compared, not the year.
     */
    private boolean updateDate() {
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(this.today);

        Calendar calendarB = Calendar.getInstance();
        return calendarA.get(Calendar.DAY_OF_YEAR) != calendarB.get(Calendar.DAY_OF_YEAR);
    }

    //endregion

    //region SYNCHRO

    private void refresh() {
        offsetDay = false;
        setToday(Calendar.getInstance().getTime());

        Date today0h = DateUtils.getDateAtFirstHourOfDay(this.today);

        JSONObject jsonObject = MappingManager.getInstance().getVariableValue(roverCashVariable);

        if (jsonObject != null) {
            //On recherche un offset
            String dateJson = GetterUtil.getString(jsonObject, keyDate);
            // The offset counts only if its date string equals today's date in the request format;
            // a missing or stale date falls through to counting rows.
            if (StringUtils.equals(dateJson, LMBDateFormatters.getSimpleDateRequestFormatter().format(new Date()))) {
                // The stored value is the last number given out, so an offset of 5 makes the next
                // onSaved return 6.
                sequenceNumber = GetterUtil.getInt(jsonObject, keyOffSet);
                Log_Dev.sequenceNumber.i(SequenceNumber.class, "refreshOffSet", "Offset trouve pour " + roverCashVariable.getKey() + " : " + sequenceNumber);
                offsetDay = true;
                return;
            }
        }

        sequenceNumber = 0;
        for (HasSequenceNumber hasSequenceNumber : sequenceNumbers) {
            // Only rows strictly later than today's midnight are counted, so a row stamped exactly
            // 00:00:00 is excluded, as are rows with a null date.
            String mainReq = " Datetime(" + hasSequenceNumber.getDatefield() + ") > Datetime(" + DatabaseUtils.sqlEscapeString(LMBDateFormatters.getFormatterForRequest().format(today0h)) + ")";
            String dateExist = hasSequenceNumber.getDatefield() + " IS NOT NULL";
            String whereManager = mainReq + " AND " + dateExist;
            // Each implementor must also be an LMBMetaModel, because the cast supplies its table;
            // the counts from all models are summed.
            int count = QueryExecutor.rawSelectInt("SELECT count(*) FROM " + ((LMBMetaModel) hasSequenceNumber).getSQLTable() + " WHERE " + whereManager);
            sequenceNumber += count;
            Log_Dev.sequenceNumber.i(SequenceNumber.class, "refresh", "Nombre de " + hasSequenceNumber.getObjectLib() + " = " + count);
        }

        Log_Dev.sequenceNumber.i(SequenceNumber.class, "refresh", "SequenceNumber de " + this.keyOffSet + " = " + sequenceNumber);
    }


    //endregion

    public interface HasSequenceNumber {
        SequenceNumber getSequenceNumberMode();

        /**
         * Spliced unescaped into the refresh query, so it must name a date column of the model's
         * table.
         */
        String getDatefield();

        /**
         * Label stored in the object column of each sequence row and used in the logs.
         */
        String getObjectLib();
    }
}
