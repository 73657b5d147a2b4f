/*
 * Sends a copy of a sales document by email, either immediately or after collecting requests in a
 * static queue that sendQueue drains in insertion order. The main resendMail overload wraps the
 * document in an email DocumentWrapper. When the active profile is not LMB, it sends through
 * RCClientMailing.sendTicketByApi and stops there. Otherwise it fills an LMBResendMail with the
 * document's identifiers and asks RCClientMailing to build the mail JSON. The callback then stores
 * that JSON and saves a custom LMBEvent whose parameters come from getParams. The queue is static
 * state shared by queue, sendQueue and getQteWithPriceFor.
 */
package fr.zalritia.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.mailing.RCClientMailing;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.profile.ProfileHolder;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no table and no columns of its own; its data map only feeds getParams and getEvtModelName
 * for the event saved in resendMail.
 */
public class LMBResendMail extends LMBMetaModel{

    public static final String UUID_DOC = "doc_uuid_lm";
    public static final String TYPE_DOC = "type_doc";
    public static final String ID_DOC = "id_doc";
    public static final String CODE_BARRE = "code_barre";
    public static final String LIST_MAILS = "mails";
    public static final String TICKET_NF = "ticket_nf";
    public static final String ETICKET = "eticket";
    public static final String ETICKET_LIST_MAILS = "mails_eticket";

    /**
     * Set only by setDoc; the Parcel constructor does not restore it, so an unparcelled copy has
     * it null and falls back to the generic event name.
     */
    private LMDocument doc;

    public LMBResendMail() {

    }

    /**
     * Copies the document's type, key, uuid and barcode into data so getParams reads them from
     * data; a null doc throws on the first call.
     */
    public void setDoc(LMDocument doc) {
        this.doc  = doc;
        this.setData(TYPE_DOC, doc.getDocTypeString());
        this.setData(ID_DOC, doc.getKeyValue());
        this.setData(UUID_DOC, doc.getLmUuid());
        this.setData(CODE_BARRE, doc.getCodeBarre());
    }

    @Override
    public String getSQLTable() {
        return "";
    }

    @Override
    public String getEvtModelName() {
        // Invoices get their own event model name; any other document, or a null doc, gets the
        // generic one.
        if(doc instanceof LMBFacture){
            return "caisse_vente.email_facture";
        }
        return "caisse_vente.email";
    }

    @Override
    public String[] getDBModel(){
        return new String[0];
    }

    /**
     * Mail lists are kept in data as JSON text and parsed back here into parcelable arrays; a
     * blank list is left out of the map. A parse failure is only printed, the key is omitted, and
     * the rest of the map is still returned.
     */
    @Override
    public Map<String, Object> getParams() {
        HashMap<String, Object> map = new HashMap<>(7);
        map.put(TYPE_DOC, getDataAsString(TYPE_DOC));
        map.put(ID_DOC, getDataAsLong(ID_DOC));
        map.put(UUID_DOC, getDataAsString(UUID_DOC));
        map.put(CODE_BARRE, getDataAsString(CODE_BARRE));
        map.put(ETICKET, getDataAsInt(ETICKET));
        map.put(TICKET_NF, getDataAsString(TICKET_NF));
        map.put("json", getDataAsString("json"));
        try {
            if(StringUtils.isNotBlank(getDataAsString(LIST_MAILS))){
                map.put(LIST_MAILS, new JSONArrayParcelable(getDataAsString(LIST_MAILS)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if(StringUtils.isNotBlank(getDataAsString(ETICKET_LIST_MAILS))){
                map.put(ETICKET_LIST_MAILS, new JSONArrayParcelable(getDataAsString(ETICKET_LIST_MAILS)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read from the live doc, so it is only added while doc is set and is an invoice.
        if(doc instanceof LMBFacture){
            map.put("code_barre_vente", doc.getData("code_barre_vente"));
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBResendMail(Parcel in) {
        super(in);
    }

    /**
     * One pending resend: its document, price flag and recipient list, held until sendQueue runs.
     */
    private static class Queued {
        LMDocument doc;
        boolean withPrice;
        List<String> mails;

        public Queued(LMDocument doc, boolean withPrice, List<String> mails) {
            this.doc = doc;
            this.withPrice = withPrice;
            this.mails = mails;
        }
    }

    private static List<Queued> queue = new ArrayList<>();

    public static void resendMail(Context context, LMDocument doc, List<String> mail, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        resendMail(context, doc, true, mail, motifDuplicataGetter);
    }

    public static void queue(LMDocument doc, boolean withPrice, List<String> mail) {
        queue.add(new Queued(doc, withPrice, mail));
    }

    public static void sendQueue(Context context, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter){
        sendQueue(context, motifDuplicataGetter, true);
    }

    /**
     * The head is removed before it is sent, and isEmpty is checked again on each pass, so entries
     * queued during the drain are also sent. An entry whose send throws is not put back.
     */
    public static void sendQueue(Context context, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter, boolean isDisplayMessage){
        while (!queue.isEmpty()){
            Queued current = queue.remove(0);
            resendMail(context, current.doc, current.withPrice, current.mails, motifDuplicataGetter, isDisplayMessage);
        }
    }

    /**
     * Counts queued entries with the same class and key that have withPrice set; for example, two
     * priced entries and one unpriced entry for the same invoice give 2.
     */
    public static int getQteWithPriceFor(LMDocument doc){
        int output = 0;
        for(Queued q : queue){
            if(    q.doc.getClass() == doc.getClass()
                && q.doc.getKeyValue() == doc.getKeyValue()
                && q.withPrice ){
                output++;
            }
        }
        return output;
    }

    public static void resendMail(Context context, LMDocument doc, boolean withPrice, String mail, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        resendMail(context, doc, withPrice, Collections.singletonList(mail), motifDuplicataGetter, true);
    }
    public static void resendMail(Context context, LMDocument doc, boolean withPrice, String mail, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter, boolean isDisplayMessage) {
        resendMail(context, doc, withPrice, Collections.singletonList(mail), motifDuplicataGetter, isDisplayMessage);
    }

    public static void resendMail(final Context context, LMDocument doc, boolean withPrice, final List<String> mail, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        resendMail(context, doc, withPrice, mail, motifDuplicataGetter, true);
    }

    public static void resendMail(final Context context, LMDocument doc, boolean withPrice, final List<String> mail, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter, boolean isDisplayMessage) {
        final DocumentWrapper documentWrapper = DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.email, motifDuplicataGetter);
        documentWrapper.setTicketElectronique();

        // The recipients are joined with commas, so ["a","b"] becomes "a,b" and an empty list
        // becomes "".
        String rspNef = mail.stream().collect(Collectors.joining(","));
        documentWrapper.setDetailDestination(rspNef);
        // On this path no event is saved; withPrice and isDisplayMessage have no effect.
        if(!ProfileHolder.isActiveProfileLMB()){
            try {
                RCClientMailing.sendTicketByApi(context, documentWrapper, mail);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return;
        }

        final LMBResendMail resendMail = new LMBResendMail();
        resendMail.setDoc(doc);
        // Only priced sends set ETICKET to 1, and that value is what later allows the success
        // message.
        if(withPrice){
            resendMail.setData(ETICKET, 1);
            resendMail.setData(ETICKET_LIST_MAILS, new JSONArray(mail));
        }

        try {
            // Everything below runs in the listener, so the event is saved only once the mail JSON
            // has been built.
            RCClientMailing.constructJSONMailToApi(context, documentWrapper, mail, new RCClientMailing.ConstructJSONMailToApiListener() {
                @Override
                public void result(JSONObject json) {
                    resendMail.setData(TICKET_NF, json);
                    resendMail.setData("json", documentWrapper.getJsonWrapper(context).getArray());
                    // The profile is checked again when the callback runs.
                    if (ProfileHolder.isActiveProfileLMB()) {
                        LMBEvent evt = new LMBEvent(LMBEvent.Type.CUSTOM, resendMail) {
                            @Override
                            public void onSaved(long id) {
                                // The wrapper is told of success only after the event row is
                                // saved.
                                documentWrapper.onSuccess(null);
                            }
                        };
                        evt.save();
                    }

                    // The confirmation is posted only for priced sends, when display is requested
                    // and the app is not SCO.
                    if(isDisplayMessage && resendMail.getDataAsInt(ETICKET) == 1 && !ApplicationTemplate.isSCO()) {
                        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(context, R.string.resend_ticket_ok));
                    }
                }
            });
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds instances from their superclass Parcel data only; doc stays null.
     */
    public static final Parcelable.Creator<LMBResendMail> CREATOR = new Parcelable.Creator<LMBResendMail>() {
        @Override
        public LMBResendMail createFromParcel(Parcel in) {
            return new LMBResendMail(in);
        }

        @Override
        public LMBResendMail[] newArray(int size) {
            return new LMBResendMail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }


}
