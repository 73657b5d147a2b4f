/*
 * Prints the document code as a square QR code. The code comes, in this order, from a model
 * parameter that carries a barcode, from the barcode column of a document that has one, or from
 * the document reference. A blank code, a bitmap that cannot be built or a duplicate NF ticket
 * adds nothing.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le code du document en QR code (meme valeur que {@link CodeBarreTicketWrapperBloc}), de la
 * taille donnee en points. Rien sur un duplicata.
 */
public class QRCodeTicketWrapperBloc extends TicketWrapperBloc {

    private static final String SIZE_QR = "size_qr";

    private int sizeQr = 200;

    @Override
    public void manageParams() {
        // Missing, zero or negative sizes fall back to 200 points.
        sizeQr = params == null ? 200 : params.optInt(SIZE_QR, 200);
        if (sizeQr <= 0) {
            sizeQr = 200;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(SIZE_QR, sizeQr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.QRCodeTicket;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam param) {
        // A duplicate NF ticket gets no QR code.
        if (param instanceof InfoNfParam && ((InfoNfParam) param).isDuplicata()) {
            return wrapper;
        }
        String code;
        if (param instanceof LMBModelParam.ModelParamWithCodeBarre) {
            code = ((LMBModelParam.ModelParamWithCodeBarre) param).getCodeBarre();
        } else if (document instanceof WithBarCode) {
            code = document.getDataAsString(((WithBarCode) document).getBarCodeColName());
        } else {
            code = document.getReference();
        }
        if (StringUtils.isNotBlank(code)) {
            // Width and height are both sizeQr, so a size of 150 gives a 150 by 150 image.
            Bitmap bitmap = BarcodeUtils.createBarCode(code, BarcodeFormat.QR_CODE, sizeQr, sizeQr);
            // The blank line after the image is added only when the image itself was added.
            if (bitmap != null) {
                wrapper.addBitmap(bitmap);
                wrapper.jumpLine();
            }
        }
        return wrapper;
    }
}
