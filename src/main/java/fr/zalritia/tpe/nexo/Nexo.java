/*
 * Builds Nexo XML requests from asset templates, sends them over an InterComm link behind a 4-byte
 * length prefix, and turns incoming XML replies into NexoListener callbacks. login and execute
 * each call initComm, which installs a read listener that splits every received buffer with
 * getMessages and passes each piece to handleResponse. Replies are read by plain string scanning:
 * getValueFromXml pulls attribute values and getOutputText pulls OutputText element bodies.
 * Templates are loaded once per type by Requests and filled by replacing brace placeholders, and
 * the {poiid} placeholder can be filled later with setPOIID.
 */
package fr.zalritia.tpe.nexo;

import com.aevi.helpers.StringUtils;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.comms.InterComm;
import fr.zalritia.tpe.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Nexo {

    /**
     * Shared static formatters used only by getDate; the date and the clock time are formatted
     * separately and joined with a T.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);

    private NexoListener listener;
    private InterComm comm;

    /**
     * Callback handed to the listener with a question or input prompt so an answer can be passed
     * back; cancel does nothing unless overridden.
     */
    public interface Result<T> {
        void run(T result);
        default void cancel(){}
    }

    public Nexo(InterComm comm, NexoListener listener) {
        this.listener = listener;
        this.comm = comm;
    }

    public interface NexoListener {
        void loginResult(String errorCondition);
        void paymentResult(String errorCondition);
        void message(String message);
        void ticketClient(String ticket);
        void ticketMerchant(String ticket);
        void question(String question, Result<Boolean> result);
        void input(String msg, Result<String> result);
        void onUnhandledMesssage(String messageCategory);
    }

    /**
     * Replaces the InterComm listener on every call. Reads of four bytes or fewer, the size of a
     * length prefix alone, are ignored.
     */
    public void initComm() {
        comm.setListener(new InterComm.IInterComm() {
            @Override
            public void onRead(byte[] buffer, int bytesRead) {
                if (bytesRead > 4) {
                    for (String mess : Nexo.getMessages(buffer, bytesRead)) {
                        Nexo.handleResponse(mess, listener);
                    }
                }
            }
        });
        comm.read();
    }

    public void login(String caisse){
        log("login");
        initComm();
        send(getXmlLogin(caisse));
    }

    // STARTERS
    public void execute(PayCodes.PaymentOperation ope, String caisse, String txId, long amount, Currency currency){
        log("execute : " + ope + " - amount : " + amount);
        initComm();
        // POI is passed as the POIID, so the {poiid} placeholder of the payment template is always
        // filled on this path.
        send(getXmlPayment(ope, caisse, txId, currency, amount, "POI"));
    }



    /**
     * Frames the message as its byte length in four big-endian bytes, the ByteBuffer default,
     * followed by the bytes in the platform default charset; the length counts bytes, not
     * characters, so a 300-byte message starts with 00 00 01 2C.
     */
    private void send(String msg){
        log("Send message : "+msg);
        int length = msg.getBytes().length;
        byte[] intBytes = ByteBuffer.allocate(4).putInt(length).array();

        byte[] message_bytes = msg.getBytes();

        byte[] newByteArray = new byte[message_bytes.length + 4];
        for(int i=0 ; i< 4 ; i++){
            newByteArray[i] = intBytes[i];
        }
        for(int i=0 ; i< message_bytes.length ; i++){
            newByteArray[i+4] = message_bytes[i];
        }
        comm.send(newByteArray);
    }

    /**
     * Dispatches on the MessageCategory attribute, and a blank value stops with only a log line.
     * Login and Payment count as successful when the raw text contains Result="Success" anywhere;
     * otherwise the listener gets the ErrorCondition value, which is an empty string when absent.
     */
    public static void handleResponse(String xml, NexoListener listener){
        log("Handle response : " + xml);
        String messageCategory = getValueFromXml(xml, "MessageCategory");
        if(StringUtils.isBlank(messageCategory)){
            log("Impossible de trouver messageCategory");
            return;
        }

        if(messageCategory.equals("Login")){
            if(xml.contains("Result=\"Success\"")) {
                listener.loginResult(null);
            }else{
                listener.loginResult(getValueFromXml(xml, "ErrorCondition"));
            }
        } else if(messageCategory.equals("Payment")){
            if(xml.contains("Result=\"Success\"")) {
                listener.paymentResult(null);
            }else{
                listener.paymentResult(getValueFromXml(xml, "ErrorCondition"));
            }
        } else if(messageCategory.equals("Display")){
            // MinimumDisplayTime and ResponseRequiredFlag are only logged; the listener receives
            // just the first OutputText.
            String time = getValueFromXml(xml, "MinimumDisplayTime");
            String flag = getValueFromXml(xml, "ResponseRequiredFlag");

            // TIME (optionnel)
            if(StringUtils.isNotBlank(time)){
                log("TIME : " + time);
            }
            // FLAG (optionnel)
            if(StringUtils.isNotBlank(flag) && Boolean.valueOf(flag)){
                log("FLAG : " + flag);
            }

            listener.message(getOutputText(xml));
        } else if(messageCategory.equals("Print")){
            // CashierReceipt goes to the merchant ticket and CustomerReceipt to the client ticket;
            // a missing attribute yields an empty string and is reported as unhandled.
            String docQ = getValueFromXml(xml, "DocumentQualifier");
            if(docQ.equals("CashierReceipt")){
                listener.ticketMerchant(getOutputText(xml));
            } else if(docQ.equals("CustomerReceipt")){
                listener.ticketClient(getOutputText(xml));
            } else {
                listener.onUnhandledMesssage(messageCategory + " > " + docQ);
            }
        } else if(messageCategory.equals("Input")){
            // GetAnyKey becomes a question answered with a Boolean and DigitString a text input,
            // both showing the first OutputText.
            String type = getValueFromXml(xml, "InputCommand");
            String msg = getOutputText(xml);
            if(type.equals("GetAnyKey")){
                listener.question(msg, new Result<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        System.err.println("Nexo :: TODO");
                    }
                });
            } else if(type.equals("DigitString")){
                listener.input(msg, new Result<String>() {
                    @Override
                    public void run(String result) {
                        System.err.println("Nexo :: TODO");
                    }
                });
            } else if(type.equals("GetMenuEntry")){
                System.err.println("Nexo :: TODO");
            } else {
                listener.onUnhandledMesssage(messageCategory + " > " + type);
            }
        } else {
            log("Unhandled messageCategory : " + messageCategory);
            listener.onUnhandledMesssage(messageCategory);
        }
    }



    /**
     * Collects the characters since the last space; once that word equals key, later characters go
     * into buffer, and the text between the first two quotes is returned as soon as one character
     * after the closing quote is present. For ' MessageCategory="Login" ' the buffer becomes
     * ="Login" plus a space, splits into three parts and Login is returned. The match fires on any
     * word beginning with key, and an absent key or a value closed by the last character gives an
     * empty string.
     */
    public static String getValueFromXml(String xml, String key){
        String buffer = "";
        String current = "";
        for (int i = 0; i < xml.length(); i++) {
            String current_char = String.valueOf(xml.charAt(i));
            if(current.equals(key)){
                String[] spl = buffer.split("\"");
                if(spl.length >= 3){
                    return spl[1];
                }
                buffer += current_char;
            } else {
                current += current_char;
                if(current_char.equals(" ")){
                    current = "";
                }
            }
        }
        return "";
    }

    /**
     * Splitting on OutputText leaves each element body at odd index i*2+1, between an opening and
     * a closing tag, and the leading > and trailing </ are cut off. For
     * <OutputText>Hi</OutputText> the part is >Hi</ and Hi is returned. The opening tag must carry
     * no attributes.
     */
    public static String getOutputText(String xml, int i){
        String[] ot = xml.split("OutputText");
        String re = ot[i*2 + 1];
        return re.substring(1, re.length()-2);
    }

    public static String getOutputText(String xml){
        return getOutputText(xml, 0);
    }

    /**
     * Cuts the bytes at zero bytes, each segment keeping one zero at an edge: for a b 0 c d 0 the
     * results are ab followed by a zero, then a zero followed by cd. The byte at index size is
     * examined too, so thebyte must be longer than size. When no zero follows a nonzero byte, the
     * whole read is returned as one string.
     */
    public static List<String> getMessages(byte[] thebyte, int size){
        log("HANDLE MESSAGES (" + size + ") : " +  new String(thebyte, 0, size));
        List<String> list = new ArrayList<>();
        int cursor = 0;
        int start = 0;
        for (int i = 0; i < size + 1; i++) {
            byte aByte = thebyte[i];
            if(aByte == 0){
                if(cursor > 0){
                    list.add(new String(thebyte, start, ++cursor));
                }
                start = i;
                cursor = 0;
            } else {
                cursor++;
            }
        }
        if(list.isEmpty()){
            list.add(new String(thebyte, 0, size));
        }
        return list;
    }


    /**
     * Fills the login template with the current timestamp and the cashier value; the template text
     * itself comes from the Requests cache.
     */
    public static final String getXmlLogin(String caisse){
        return new String(Requests.get(Requests.Type.LOGIN))
                .replace("{date}", getDate())
                .replace("{caisse}", caisse);
    }

    /**
     * amount is in minor units and is shifted left by the currency's decimals, so 1234 with 2
     * decimals gives 12.34. DEBIT maps to Normal and every other operation to Refund. A null poiid
     * leaves the {poiid} placeholder for setPOIID.
     */
    public static final String getXmlPayment(PayCodes.PaymentOperation ope, String caisse, String txId, Currency currency, long amount, String poiid){
        String toRtn = new String(Requests.get(Requests.Type.PAYMENT))
                .replace("{paymentType}", (ope == PayCodes.PaymentOperation.DEBIT) ? "Normal" : "Refund")
                .replace("{date}", getDate())
                .replace("{caisse}", caisse)
                .replace("{transactionID}", txId)
                .replace("{currency}", currency.symbol)
                .replace("{amount}", new BigDecimal(amount).movePointLeft(currency.decimals).toPlainString());
        return (poiid != null) ? toRtn.replace("{poiid}", poiid) : toRtn;
    }

    public static final String setPOIID(String xml, String poiid){
        return xml.replace("{poiid}", poiid);
    }









    /***************************************************
     **********************  UTILS *********************
     ***************************************************/

    private static String getDate(){
        // The offset is that of the formatters' time zone at this instant, matching the clock part.
        Date date = new Date();
        TimeZone zone = timeFormatter.getTimeZone();
        // getOffset returns milliseconds, so dividing by 60000 gives minutes; -330 minutes becomes
        // sign -, 05 hours and 30 minutes, giving -05:30.
        int offsetMinutes = zone.getOffset(date.getTime()) / 60000;
        String sign = offsetMinutes < 0 ? "-" : "+";
        offsetMinutes = Math.abs(offsetMinutes);
        String offset = String.format(Locale.US, "%s%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
        return dateFormatter.format(date) + "T" + timeFormatter.format(date) + offset;
    }

    /**
     * Writes to stderr only when Utils.isDebug is true, prefixed with a millisecond timestamp.
     */
    public static void log(String s){
        if(Utils.isDebug()){
            System.err.println("[" + Utils.timeMillisFormatter.format(new Date()) + "] Nexo :: " + s);
        }
    }

    /**
     * Loads request templates from the Nexo_3.0 assets folder and keeps each one in a static map
     * after its first successful read.
     */
    private static class Requests {
        private static final String FOLDER = "Nexo_3.0";

        public enum Type{
            LOGIN("login_request.xml"),
            PAYMENT("payment_request.xml");
            public String file;

            Type(String file) {
                this.file = file;
            }
        }

        private static HashMap<Type, String> requests = new HashMap<>();
        private static String get(Type type){
            if(!requests.containsKey(type)) {
                try {
                    InputStream inputStream = RCTpe.getContext().getAssets().open(FOLDER + File.separator + type.file);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    String buffer;
                    StringBuilder fileContents = new StringBuilder();
                    // readLine drops line breaks, so the cached template is the file's lines
                    // joined with nothing between them.
                    while ((buffer = bufferedReader.readLine()) != null) {
                        fileContents.append(buffer);
                    }
                    bufferedReader.close();

                    requests.put(type, fileContents.toString());
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return requests.get(type);
        }
    }

}
