/*
 * Builds the JSON request that asks a remote mail endpoint to email a sales receipt, and posts it.
 * There are two forms of the request: a full ticket taken from a DocumentWrapper, built on a
 * background thread and handed back through ConstructJSONMailToApiListener, or a ready-made mail
 * body built synchronously. Both forms share the same envelope: an hourly SHA-256 token, the
 * device IP, a licence and template marker, device and company information, the action and a
 * recipient list. The ticket payload gathers header fields, sale lines with discounts and VAT
 * codes, VAT totals and payment lines from the final document. When the legislation flag is
 * active, NF signature fields are added.
 */
package fr.zalritia.core.model.mailing;

import android.content.Context;
import android.os.Build;

import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCClientMailing {

    /**
     * Attribut pour l'envoie d'email du ticket
     */
    private static final String TICKET       = "ticket";
    private static final String INFORMATIONS = "informations";
    private static final String CLIENT       = "client";

    /**
     * Keys of the outer request envelope, shared by both construction paths so that the two
     * request forms carry the same top-level fields.
     */
    private static final String TOKEN         = "token";
    private static final String IP            = "ip";
    private static final String LICENCE       = "licence";
    private static final String TEMPLATE      = "template";
    private static final String INFO_TABLETTE = "info_tablette";
    private static final String ACTION        = "action";
    private static final String DESTINATAIRES = "destinataires";
    private static final String EMAIL         = "email";
    private static final String CHAMPS_NF     = "champs_nf";

    /**
     * Attribut du JSON Ticket
     */
    private static final String ID_TICKET             = "id_ticket";
    private static final String DATE_HEURE            = "date_heure";
    private static final String CODE_BARRE            = "code_barre";
    private static final String NUMERO                = "numero";
    private static final String TOTAL_TICKET_TTC      = "total_ticket_ttc";
    private static final String LIGNE_TICKET          = "ligne_ticket";
    private static final String INFORMATION_TICKET    = "information_ticket";
    private static final String QTE                   = "qte";
    private static final String LIB                   = "lib";
    private static final String TOTAL                 = "total";
    private static final String LINE_AMT              = "montant_ligne";
    private static final String PU_TTC_REMISE         = "pu_ttc_remise";
    private static final String REMISE_AMT            = "montant_remise";
    private static final String REMISE_TYPE           = "type_remise";
    private static final String MESSAGE_FOOTER        = "message_footer";
    private static final String LIGNE_TVA             = "ligne_tva";
    private static final String TVA_CODE              = "tva_code";
    private static final String LIGNE_ENCAISSEMENT    = "ligne_encaissement";
    private static final String MONTANT               = "montant";
    private static final String CATEGORY_PRODUIT      = "B";
    private static final String ROVERCASH_LITE        = "rovercash_lite";
    /**
     * Fixed prefix that constructToken joins with the current date and hour before hashing, so the
     * token changes once per hour.
     */
    private static final String ROVERCASH_BASE_TOKEN  = "rover34cash";
    private static final String SEND_EMAIL            = "send_email";
    private static final String RECEIPT             = "receipt";

    private static final int[] INDEX_SIGNATURE = {3, 7, 13, 19};

    /**
     * Permet d'initier la construction du json de mail et ensuite l'envoi par API.
     *  @param context
     * @param documentWrapper
     */
    public static void sendTicketByApi(final Context context, final DocumentWrapper documentWrapper, final List<String> destinataires) throws NoSuchAlgorithmException {
        // The JSON is built asynchronously, so the POST can only happen inside this callback, on
        // the worker thread started by constructJSONMailToApi.
        constructJSONMailToApi(context, documentWrapper, destinataires, new ConstructJSONMailToApiListener() {
            @Override
            public void result(JSONObject result) {
                httpResponseListenerNew listener = new httpResponseListenerNew() {
                    @Override
                    public void onFailed(int useCode, String message) {
                        // Both outcomes are reported back to the wrapper with a null argument; the
                        // HTTP status and message are not forwarded.
                        documentWrapper.onFail(null);
                    }

                    @Override
                    public void onSuccess(HttpResponseNew httpResponse) {
                        documentWrapper.onSuccess(null);
                    }
                };
                // The body is posted even when construction stopped early on a JSONException,
                // because the builder still calls the listener with the partial object.
                new RCHttpRequestNew(ApiUtil.PrefixApi.EMPTY.toString(), ApiUtil.APIs.RC_CLIENT_MAIL.toString(), listener).executePost(result.toString());
            }
        });
    }

    /**
     * Permet d'initier la construction du json de mail et ensuite l'envoi par API.
     * Seulement pour l'envoi de corp de mail
     *
     * @param context
     * @param corpMail
     * @param email
     */
    public static void sendBodyByApi(final Context context, final String corpMail, final String email) {
        final JSONObject jsonObject = constructJSONMailToApi(context, corpMail, email);
        // Null means constructJSONMailToApi caught an exception, for example a missing SHA-256
        // provider; nothing is sent in that case.
        if (jsonObject == null) {
            System.err.println("Mail failure");
            return;
        }

        httpResponseListenerNew httpResponseListener = new httpResponseListenerNew() {
            @Override
            public void onFailed(int useCode, String message) {
                System.err.println("Mail failure");
            }

            @Override
            public void onSuccess(HttpResponseNew httpResponse) {
                System.err.println("Mail envoyé");
            }
        };

        new RCHttpRequestNew(ApiUtil.PrefixApi.EMPTY.toString(), ApiUtil.APIs.RC_CLIENT_MAIL.toString(), httpResponseListener).executePost(jsonObject.toString());
    }


    public static void constructJSONMailToApi(final Context context, final DocumentWrapper documentWrapper, final List<String> destinataires, final ConstructJSONMailToApiListener listener) throws NoSuchAlgorithmException {
        // The token and IP are computed on the caller's thread, so a NoSuchAlgorithmException is
        // thrown from here before any thread starts.
        final String token = constructToken("SHA-256");
        final String ipAddres = HttpUtils.getIPAddress(true);

        final JSONObject toSend = new JSONObject();
        // Each put runs in order inside one try block; the first JSONException skips every later
        // key, yet listener.result is still called below.
        Runnable constructJSON = new Runnable() {
            @Override
            public void run() {
                try {
                    toSend.put(TOKEN, token);
                    toSend.put(IP, ipAddres);
                    toSend.put(LICENCE, ROVERCASH_LITE);
                    toSend.put(TEMPLATE, RECEIPT);
                    toSend.put(INFO_TABLETTE, getDeviceInfo());
                    JSONObject jInfos = RoverCashConfig.getCompanyInfos(context);
                    // Adds the app name and configured version to the company information under
                    // "version".
                    jInfos.put("version", context.getResources().getString(R.string.appname)+" v"+MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
                    toSend.put(INFORMATIONS, jInfos);
                    // The ticket is built from the final document to print, while the NF fields
                    // below read the wrapper's own document.
                    toSend.put(TICKET, getJSONTicket(context, documentWrapper.getDoc().getFinalDocumentToPrint()));
                    // The wrapper is initialised after the ticket JSON is built and before its
                    // duplicate-reason getter is read for the NF fields.
                    documentWrapper.initJsonWrapper(context);
                    toSend.put(CHAMPS_NF, getNFInfos(context, documentWrapper.getDoc(), documentWrapper.getMotifDuplicataGetter()));

                    toSend.put(ACTION, SEND_EMAIL);

                    toSend.put(DESTINATAIRES, formatMails(destinataires));
                } catch (JSONException e) {
                    // le JSON partiel est tout de même transmis
                }
                listener.result(toSend);
            }
        };
        // Runs the builder on a new thread, so this method returns before the listener fires, and
        // the listener runs off the caller's thread.
        Utils.ThreadUtils.createAndStart(RCClientMailing.class, "constructJSONMailToApi", constructJSON);
    }


    /**
     * Synchronous variant for a plain mail body. The body string goes directly under the ticket
     * key, and the single address is wrapped in a one-element list. Any exception outside the JSON
     * puts makes it return null.
     */
    public static JSONObject constructJSONMailToApi(Context context, String corpMail, String email) {
        try {
            String token = constructToken("SHA-256");
            String ipAddres = HttpUtils.getIPAddress(true);

            JSONObject sendJsonObject = new JSONObject();
            try {
                sendJsonObject.put(TOKEN, token);
                sendJsonObject.put(IP, ipAddres);
                sendJsonObject.put(LICENCE, ROVERCASH_LITE);
                sendJsonObject.put(TEMPLATE, RECEIPT);
                sendJsonObject.put(INFO_TABLETTE, getDeviceInfo());
                JSONObject jInfos = RoverCashConfig.getCompanyInfos(context);
                jInfos.put("version", context.getResources().getString(R.string.appname)+" v"+MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
                sendJsonObject.put(INFORMATIONS, jInfos);

                JSONObject jsonTicket = new JSONObject();
                Utils.JSONUtils.put(jsonTicket, TICKET, corpMail);
                // The raw body string is the value stored under the ticket key in the envelope.
                sendJsonObject.put(TICKET, corpMail);

                sendJsonObject.put(ACTION, SEND_EMAIL);
                sendJsonObject.put(DESTINATAIRES, formatMails(Arrays.asList(email)));
            } catch (JSONException e) {
                // le JSON partiel est tout de même renvoyé
            }

            return sendJsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty array unless the legislation is active, the document implements
     * NormeNFBehavior and ticketForNF returns true. In that case the array holds exactly one
     * element: the ticket's NF signature, built with the duplicate-reason getter.
     */
    public static <T extends LMDocument & NormeNFBehavior>  JSONArray getNFInfos(Context context,  LMDocument document, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter){
        JSONArray jsonArray = new JSONArray();
        if(Legislation.isActive() && document instanceof NormeNFBehavior){
            if(((NormeNFBehavior)document).ticketForNF()){
                // The cast to T is unchecked. It relies on the instanceof test above, since the
                // parameter is declared only as LMDocument.
                jsonArray.put(new TicketInfosNF(context, (T) document, true, motifDuplicataGetter).getTicketNFSignature());
            }
        }
        return jsonArray;
    }

    /**
     * Turns each address into an object of the form {"email": address}, keeping the list's order;
     * duplicates are kept. An empty list gives an empty array.
     */
    private static JSONArray formatMails(List<String> destinataires) {
        JSONArray jDestinataires = new JSONArray();
        try {
            for (int i = 0; i < destinataires.size(); i++) {
                JSONObject jMail = new JSONObject();
                jMail.put(EMAIL, destinataires.get(i));
                jDestinataires.put(jMail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jDestinataires;
    }

    private static String constructToken(String sha) throws NoSuchAlgorithmException {
        // The date is formatted day, month, year and hour; for example, 14:05 on 3 March 2024
        // gives "0303202414". Any two calls within the same clock hour therefore produce the same
        // token.
        String token = ROVERCASH_BASE_TOKEN + new SimpleDateFormat("ddMMyyyyHH", Locale.FRANCE).format(new Date());

        MessageDigest messageDigest = MessageDigest.getInstance(sha);
        // Uses getBytes() with the platform default charset. The input is ASCII digits plus the
        // prefix, so the bytes are the same under common charsets.
        messageDigest.update(token.getBytes());
        StringBuilder hexString = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            // Masks the byte to 0..255 and adds 0x100 so every value has three hex digits, then
            // drops the leading one. For example, byte -1 gives 0x1ff, "1ff", then "ff", and byte
            // 10 gives 0x10a, "10a", then "0a", so each byte becomes exactly two hex characters.
            hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();

    }

    private static JSONObject getTicketInfos(final Context context, LMDocument doc){
        String montantTTC = doc.getMontantTTC().toString();

        JSONObject object = new JSONObject();

        try {
            object.put(ID_TICKET, doc.getReference());
            // The displayed date and time come from the document's "date_validation" data string.
            object.put(DATE_HEURE, LMBDateDisplay.getDisplayableDateAndTime(doc.getDataAsString("date_validation")));
            object.put(TOTAL_TICKET_TTC, montantTTC);
            object.put(CLIENT, doc.getClientName(context));

            // Barcode text and barcode number are added only for documents that implement
            // WithBarCode; other documents omit both keys.
            if(doc instanceof WithBarCode){
                object.put(CODE_BARRE, ((WithBarCode)doc).getCodeBarre());
                object.put(NUMERO, ((WithBarCode)doc).getCodeBarreNumber());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Each section is put in turn; a JSONException stops the remaining sections, and whatever was
     * already added is returned.
     */
    private static JSONObject getJSONTicket(final Context context, LMDocument doc) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsTicketInfos = getTicketInfos(context, doc);
            jsonObject.put(INFORMATION_TICKET, jsTicketInfos);

            JSONArray jTicketLines = getTicketLines(doc);
            jsonObject.put(LIGNE_TICKET, jTicketLines);

            JSONArray linesTVA = TVAResume.getTvasLines(doc);
            jsonObject.put(LIGNE_TVA, linesTVA);

            JSONArray reglements = getEncaissementLines(doc);
            jsonObject.put(LIGNE_ENCAISSEMENT, reglements);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Returns the manufacturer and model joined by " - ".
     */
    private static String getDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append(android.os.Build.MANUFACTURER)
                .append(" - ")
                .append(android.os.Build.MODEL);

        return builder.toString();
    }

    /**
     * Extrait le nom de l'encaissement et son montant afin de créer le JSON correspondant.
     *
     * @param doc
     * @return : JSONArray
     */
    private static JSONArray getEncaissementLines(LMDocument doc) {
        JSONArray jsonArray = new JSONArray();
        try {
            // Produces one entry per payment, in list order: a capitalised label and the amount
            // formatted for display. No payments gives an empty array.
            List<Reglement> reglements = doc.getReglements().getList();
            for (Reglement reglement : reglements) {
                JSONObject jsonObject = new JSONObject();
                String libelle = StringsUtils.capitalize(reglement.getLibelle());
                String montant = LMBPriceDisplay.getDisplayableSimplePrice(reglement.getAmount());

                jsonObject.put(LIB, libelle);
                jsonObject.put(MONTANT, montant);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Analyse le document et en extrait les lignes afin d'en sortir un JSONArray.
     */
    private static JSONArray getTicketLines(final LMDocument doc) {
        JSONArray ticket = new JSONArray();

        List<LMBDocLine> lignes = doc.getContentList();
        // The VAT summaries are computed once here and used to look up the code for each line's
        // VAT rate.
        List<TVAResume> tvaResumes = Maths.getTvaResume(doc);

        BigDecimal qteLigne, montantRemise;
        String libArticle, valeurTtc;
        String typeRemise, codeTVA;

        for (LMBDocLine l : lignes) {
            // Only sale lines are emitted; any other kind of line in the content list is skipped.
            if (l instanceof LMBDocLineVente) {
                LMBDocLineVente ligne = (LMBDocLineVente) l;
                qteLigne = ligne.getQuantity();
                libArticle = ligne.getArticle().toString();
                valeurTtc = ligne.getPuTtc().toString();

                LMBTaxe tva = ligne.getArticle().getTVA();

                // The unit line amount is written under the pu_ttc_remise key, next to the gross
                // unit price under total.
                montantRemise = ligne.getUnitaryLineAmt();

                // Reset for each line. The code stays empty when the article has no VAT or when no
                // summary matches it, and the first matching summary wins.
                codeTVA = "";
                if (tva != null) {
                    for (TVAResume tvaResume : tvaResumes) {
                        if (tvaResume.getTva().isSameAs(tva)) {
                            codeTVA = tvaResume.getCode();
                            break;
                        }
                    }
                }


                JSONObject jsonLine = new JSONObject();
                try {
                    jsonLine.put(QTE, qteLigne);
                    jsonLine.put(LIB, libArticle);
                    jsonLine.put(TOTAL, valeurTtc);
                    jsonLine.put(LINE_AMT, ligne.getMontantTtc());
                    jsonLine.put(PU_TTC_REMISE, montantRemise);

                    // Only unit discounts whose origin is a discount code are considered, and only
                    // the first one is written. A rate discount gets the type suffix " %", and any
                    // other type gets an empty string.
                    List<Remise> remises = ligne.getRemises(RemiseInstanceType.unitaire, Remise.Origine.CODE_REMISE);
                    if (!remises.isEmpty()) {
                        jsonLine.put(REMISE_AMT, remises.get(0).getValue());
                        typeRemise = (remises.get(0).getType() == Remise.Type.TAUX) ? " %" : "";
                        jsonLine.put(REMISE_TYPE, typeRemise);
                    }

                    jsonLine.put(TVA_CODE, codeTVA);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ticket.put(jsonLine);
            }
        }

        // Document-level discounts come after all sale lines as rows with empty quantity, total
        // and VAT code. The label ends with "%" for a percentage and "€" otherwise; for example, a
        // value of 10 with a percentage gives "Remise de 10%".
        List<Remise> remises = doc.getRemises();
        for (Remise r : remises) {
            JSONObject remiseLigne = new JSONObject();
            try {
                remiseLigne.put(QTE, "");
                remiseLigne.put(LIB, "Remise de " + r.getValue() + (r.isRemisePercent() ? "%" : "€"));
                remiseLigne.put(TOTAL, "");
                remiseLigne.put(TVA_CODE, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ticket.put(remiseLigne);
        }

        return ticket;
    }

    /**
     * Receives the envelope built on the worker thread, which may be only partly filled if a
     * JSONException occurred.
     */
    public interface ConstructJSONMailToApiListener{
        void result(JSONObject result);
    }

}
