/*
 * Base class for ticket payments identified by a barcode. Setting the barcode stores it in the
 * extras and takes the amount from the mode's ticket manager; setAmount keeps the currency amount
 * equal to the amount. canBeUsed(listener) checks the ticket locally, then against tickets already
 * in the current document, then against the server when the mode asks for it. Each path reports
 * one result to the listener.
 */
package fr.zalritia.core.model.payment.reglements;

import android.app.Activity;
import android.os.Parcel;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class ReglementTicket extends Reglement {

    public static final String TYPE_SAISIE = "type_saisie";
    public static final String CODE_BARRE_TICKET = "code_barre_ticket";

    public ReglementTicket(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementTicket(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    @Override
    public void setAmount(BigDecimal amount) {
        super.setAmount(amount);
        super.setAmountDevise(amount);
    }

    protected ReglementTicket(Parcel in) {
        super(in);
    }

    @Override
    public String getReglementIdGL() {
        return "3270";
    }

    /**
     * The listener overload starts from this result, so overriding it changes which tickets go on
     * to the duplicate and server checks.
     */
    public TicketStatut canBeUsed(){
        return TicketStatut.OK;
    }

    public void canBeUsed(UseTicketListener listener){
        String codeBarreTicket = getCodeBarreTicket();

        TicketStatut isOK = canBeUsed();
        // A non-OK local status is reported unchanged. Otherwise a matching barcode among the
        // document's payments gives ALREADY_USED, and only after that is the server queried.
        if(isOK == TicketStatut.OK){
            List<Reglement> paymentList = DocHolder.getInstance().getReglementList();
            for (Reglement rgt :paymentList){
                if(rgt instanceof ReglementTicket && ((ReglementTicket) rgt).getCodeBarreTicket().equals(codeBarreTicket)){
                    listener.onResponse(TicketStatut.ALREADY_USED);
                    return;
                }
            }
            // With the control disabled, the ticket is accepted without a network call.
            if (reglementMode.controleNumeroTicket()) {
                checkTicketOnLMB(codeBarreTicket, listener);
            } else {
                Log_Dev.reglement.i(ReglementTicket.class, "canBeUsed", "controle du numéro inactif");
                listener.onResponse(isOK);
            }
        }
        else{
            listener.onResponse(isOK);
        }
    }

    @Override
    public String getDisplayableLib(Activity ctx, int index) {
        String codeBarreTicket = getCodeBarreTicket();
        // A blank barcode with index 2 gives the label followed by " 2".
        if(StringUtils.isNoneBlank(codeBarreTicket)){
            return codeBarreTicket;
        }
        return getLibelle() + " " + index ;
    }

    public void setCodeBarreTicket(String codeBarre){
        setExtra(CODE_BARRE_TICKET, codeBarre);

        // Casts the mode's manager to TicketManager; a manager of another type makes this throw
        // after the barcode is stored but before the amount changes.
        BigDecimal newAmount = ((ReglementsTypes.TicketManager) reglementMode.getReglementManager()).getPriceFromCodeBarre(codeBarre);
        setAmount(newAmount);
    }

    public String getCodeBarreTicket(){
        return GetterUtil.getString(getExtras(), CODE_BARRE_TICKET);
    }

    /**
     * Asynchronous: the listener is called from the request callbacks, not before this method
     * returns.
     */
    private void checkTicketOnLMB(String codeBarre, UseTicketListener listener){
        Log_Dev.reglement.i(ReglementTicket.class, "checkTicketOnLMB", codeBarre);

        LMBHttpRequestNew request =
        new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.REGLEMENT_TICKET5.toString(), new httpResponseListenerNew() {
            @Override
            public void onFailed(int error, String explanation) {
                Log_Dev.reglement.e(ReglementTicket.class, "checkTicketOnLMB","ERREUR sur l'appel: return OK : "+explanation, false);
                // A failed request is reported as OK, so the ticket is accepted when the server
                // cannot answer.
                listener.onResponse(TicketStatut.OK);
            }

            @Override
            public void onSuccess(HttpResponseNew result) {
                JSONObject body = result.body;
                boolean isUsed = GetterUtil.getBoolean(body, "used");
                Log_Dev.reglement.i(ReglementTicket.class, "checkTicketOnLMB", "code used : " + isUsed + " >> " + codeBarre);
                // A used ticket goes to onDejaEncaisse with the server's "date" instead of
                // onResponse.
                if(isUsed){
                    listener.onDejaEncaisse(GetterUtil.getString(body, "date"));
                }
                else{
                    listener.onResponse(TicketStatut.OK);
                }
            }
        });

        request.addParams("numero", codeBarre);
        request.addParams("reglement_type", getReglementType().getRefReglementType());
        request.executeGet();
    }

    ////////////////////////////////////////////////////////////////////////
    // Interface et enum
    ////////////////////////////////////////////////////////////////////////

    public interface UseTicketListener extends GetResponse<TicketStatut> {
        /**
         * Called instead of onResponse when the server reports the ticket as already cashed.
         */
        void onDejaEncaisse(String dateEncaissement);
    }

    /**
     * Only OK and ALREADY_USED are produced by this class's own code.
     */
    public enum TicketStatut {
        OK,
        UNKNOW,
        UNSUPORTED,
        DATE_IN_PAST,
        ALREADY_USED
    }

}
