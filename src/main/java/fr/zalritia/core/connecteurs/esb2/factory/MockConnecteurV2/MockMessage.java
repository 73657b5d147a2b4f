/*
 * Builds test messages for esb_reception_queue. Subclasses supply each message's JSON body and
 * type reference, and the class wraps them in LMBMessage objects numbered after the queue's
 * current row count, then inserts them in a batch that skips conflicting rows. Helpers produce
 * random digit or uppercase strings, pick a random row or key from a model's table, and format the
 * current date.
 */
package fr.zalritia.core.connecteurs.esb2.factory.MockConnecteurV2;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.LMBMetaModel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MockMessage {

    /**
     * Numbers continue from the queue's row count: with 5 rows and nbMessage 3 the messages get 6,
     * 7 and 8. A message whose getMessage throws JSONException is logged and left out, so the list
     * can hold fewer than nbMessage entries.
     */
    private List<LMBCrud> generateMessage(int nbMessage) {
        List<LMBCrud> messages = new ArrayList<>();

        long number = (long) QueryExecutor.rawSelectLong("SELECT count(*) FROM esb_reception_queue");

        for (int i = 1; i <= nbMessage; i++) {
            try {
                JSONObject json = getMessage();
                LMBMessage message = new LMBMessage(json, getRefTypeMessage(), i + number, false, "");
                messages.add(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return messages;
    }

    public void insertMessage(Integer nbMessage) {
        // CONFLICT_IGNORE makes SQLite skip a row that clashes with an existing one instead of
        // failing the whole batch.
        QueryExecutor.insertList(generateMessage(nbMessage), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertCustomMessageMessage(JSONObject json) {
        long number = (long) QueryExecutor.rawSelectLong("SELECT count(*) FROM esb_reception_queue");
        // Uses the same numbering as generateMessage, for a single body built by the caller: the
        // row count plus one.
        QueryExecutor.insertList(Arrays.asList((LMBCrud) new LMBMessage(json, getRefTypeMessage(), number + 1, false, "")), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public abstract JSONObject getMessage() throws JSONException;
    public abstract String getRefTypeMessage();

    public static String generateRandomAlphaNumeric() {
        return generateRandomAlphaNumeric(11, false);
    }

    /**
     * Decodes 256 random bytes as UTF-8 and walks the decoded characters. Without onlyNumeric, A-Z
     * and 0-9 pass the filter; with it, only digits pass. Each kept character lowers length, so
     * the result never exceeds the requested length, but it can be shorter when too few matching
     * characters come up.
     */
    public static String generateRandomAlphaNumeric(int length, boolean onlyNumeric) {

        byte[] array = new byte[256];
        new Random().nextBytes(array);
        String randomString = new String(array, Charset.forName("UTF-8"));

        StringBuffer r = new StringBuffer();

        for (int k = 0; k < randomString.length(); k++) {

            char ch = randomString.charAt(k);

            if (((ch >= 'A' && ch <= 'Z') || (ch >= '0'   && ch <= '9')) && (length > 0) && !onlyNumeric) {
                r.append(ch);
                length--;
            } else if (ch >= '0' && ch <= '9'   && (length > 0) && onlyNumeric) {
                r.append(ch);
                length--;
            }
        }

        return r.toString();
    }

    /**
     * Applies the same filter as the numeric branch above, with the length fixed at 11.
     */
    protected String generateRandomInt(){
        int length = 11;
        byte[] array = new byte[256];
        new Random().nextBytes(array);
        String randomString = new String(array, Charset.forName("UTF-8"));

        StringBuffer r = new StringBuffer();

        for (int k = 0; k < randomString.length(); k++) {

            char ch = randomString.charAt(k);

            if (ch >= '0' && ch <= '9'   && (length > 0)) {
                r.append(ch);
                length--;
            }
        }
        return r.toString();
    }

    protected <T extends LMBMetaModel> T getRandomElement(Class<? extends LMBMetaModel> clazz){
        return UIFront.get(new LMBSimpleSelect(clazz, "", 0, "RANDOM()" , "", 1), false);
    }

    protected <T extends LMBMetaModel> long getRandomId(Class<? extends LMBMetaModel> clazz){
        try {
            // Needs an accessible no-argument constructor. The instance is used only to read the
            // key column and table name for the query.
            LMBMetaModel temp = clazz.newInstance();

            return QueryExecutor.rawSelectLong("SELECT " + temp.getKeyName() +" FROM " + temp.getSQLTable() +" ORDER BY RANDOM() LIMIT 1");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Returned when the class cannot be instantiated.
        return -1;
    }

    public String getCurrentFormattedDate() {
        return LMBDateFormatters.getSimpleDateRequestFormatter().format(new Date());
    }

}
