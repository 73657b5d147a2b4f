/*
 * Turns the ticket text stored on a payment into a print job. initJsonWrapper splits the chosen
 * copy's text into left-aligned rows, calls the doMore hook, then adds a cut and the end marker.
 * The merchant copy overrides doMore to add the signature and, under the GL template, extra detail
 * lines and a QR code, while the client copy prints the text alone. The constructor is private, so
 * only the two nested classes can extend the base.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.utils.ColLine;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public abstract class LMBGieTicketWrapper extends LMBWrapper{


    public static class GieTicketMerchantWrapper extends LMBGieTicketWrapper{

        private final String base64Signature;
        private final Context context;

        /**
         * The merchant text and the signature both come from the same Reglement.
         */
        public GieTicketMerchantWrapper(Context context, Reglement reglement) {
            super(reglement, reglement.getTicketMerchant());
            this.base64Signature = reglement.getTicketSignature();
            this.context = context;
        }

        @Override
        protected void doMore() {
            // A blank or null signature adds nothing, not even the spacing line before it.
            if(StringUtils.isNotBlank(base64Signature)){
                jsonWrapper.jumpLine();
                jsonWrapper.addSignature(base64Signature);
            }
            // The lines give the register reference, the seller's pseudo, the store name, the date
            // with time and the amount with currency; date and time both come from the same
            // instant.
            if(ApplicationTemplate.isGL()){
                jsonWrapper.jumpLine();
                MappingManager vi = MappingManager.getInstance();

                String caisse = vi.getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);

                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_caisse, caisse), JsonWrapperReader.TextAlign.LEFT));
                String vendeurStr = VendeurHolder.getCurrentVendeur().getPseudo();
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_vendeur, vendeurStr), JsonWrapperReader.TextAlign.LEFT));
                String magasinName = vi.getVariableValue(RoverCashVariableInstance.MAGASIN_NAME);
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.avoir_wrapper_galeries_magasin, magasinName), JsonWrapperReader.TextAlign.LEFT));
                Date now = new Date();
                String date = LMBDateDisplay.getDisplayableDate(now, false);
                String time = LMBDateDisplay.getDisplayableTime(now, false);
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_date_GL, date+" "+time), JsonWrapperReader.TextAlign.LEFT));
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.recu_wrapper_montant, LMBPriceDisplay.getDisplayablePriceWithDevise(reglement.getAmount())), JsonWrapperReader.TextAlign.LEFT));

                // The QR payload joins the fields with no separators and uses the price without
                // currency, in the order register, seller, store, date, time, price.
                String strBarCode = caisse+vendeurStr+magasinName+date+time+LMBPriceDisplay.getDisplayablePrice(reglement.getAmount());
                // The code is 400 by 400; when no bitmap is produced, the image is skipped but the
                // text lines above stay.
                Bitmap bitmap = BarcodeUtils.createBarCode(strBarCode, BarcodeFormat.QR_CODE, 400, 400);
                if(bitmap != null) {
                    jsonWrapper.addBitmap(bitmap);
                }
            }
        }
    }

    public static class GieTicketClientWrapper extends LMBGieTicketWrapper{

        /**
         * Keeps the empty default doMore, so the job holds only the ticket rows, the cut and the
         * end marker.
         */
        public GieTicketClientWrapper(Reglement reglement) {
            super(reglement, reglement.getTicketClient());
        }


    }

    protected Reglement reglement;
    private String ticket;

    private LMBGieTicketWrapper(Reglement reglement, String ticket) {
        this.reglement = reglement;
        this.ticket = ticket;
    }

    @Override
    public String getRefDoc() {
        return reglement.getCodeBarre();
    }


    @Override
    public void initJsonWrapper(Context context) {
        // Every such job gets version and id -1 and the content type "GIE".
        jsonWrapper = new JsonWrapper(-1, -1, "GIE");
        AtomicReference<String> toPrint = new AtomicReference<>("");
        toPrint.set(ticket);
        // Splitting on "\n" drops trailing empty strings, so "A\nB\n\n" gives two rows, while
        // blank lines in the middle are kept as empty rows.
        String array[] = toPrint.get().split("\n");
        for (String str : array) {
            try {
                // A row whose construction throws NullPointerException is skipped without any
                // trace.
                jsonWrapper.addLine(new ColLine(str, JsonWrapperReader.TextAlign.LEFT));
            }catch (NullPointerException e){ }
        }
        doMore();
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    /**
     * Runs after the ticket rows and before the cut; it does nothing by default.
     */
    protected void doMore() {

    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.GIE_TICKET;
    }

    @Override
    public long getIdObjet() {
        return reglement.getIdReglement();
    }

    @Override
    public String getUuidObjet() {
        return reglement.getLmUuid();
    }
}
