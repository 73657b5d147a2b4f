/*
 * Prints the QR code of a payment-terminal ticket as a square bitmap followed by a blank line,
 * taking its content and size from the model parameter.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.TicketMonetiqueWrapper;

import org.apache.commons.lang3.StringUtils;

public class InformationsGlobalesQRCodeWrapperBloc extends TicketWrapperBloc {

    @Override
    public TicketWrapperBloc.BlocType getType() {
        return TicketWrapperBloc.BlocType.InformationsMonetiques;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam modelParam) {
        // The model parameter must be a ModelParamTicketMonetique, or the cast throws
        // ClassCastException.
        TicketMonetiqueWrapper.ModelParamTicketMonetique paramTicketMonetique = (TicketMonetiqueWrapper.ModelParamTicketMonetique) modelParam;

        // A null, empty or whitespace-only value adds nothing to the wrapper.
        if (StringUtils.isNotBlank(paramTicketMonetique.qrCode)) {
            // Width and height both use sizeQRCode, so the image is square.
            Bitmap bitmap = BarcodeUtils.createBarCode(paramTicketMonetique.qrCode, BarcodeFormat.QR_CODE, paramTicketMonetique.sizeQRCode, paramTicketMonetique.sizeQRCode);
            // When no bitmap is produced, neither the image nor the blank line is added.
            if (bitmap != null) {
                jsonWrapper.addBitmap(bitmap);
                jsonWrapper.jumpLine();
            }
        }

        return jsonWrapper;
    }
}
