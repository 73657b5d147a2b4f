/*
 * Asks for an address in an InputPopupNice, prefilled with the client's mail when there is one,
 * and sends the document through LMBResendMail. On validation the input is trimmed and checked by
 * send. A refused address opens a new input popup, so the user is asked again until an address
 * passes or the popup is closed.
 */
package fr.zalritia.commons.popup.ticket;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;

import org.apache.commons.lang3.StringUtils;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMDocument;

/**
 * Sends a document by mail: the address is asked (the client's by default) and must be valid; a
 * gift ticket is sent without prices.
 */
public class PopupSendMailTicket {

    private final LMDocument document;
    private final boolean ticketCadeau;

    public PopupSendMailTicket(LMDocument document) {
        this(document, false);
    }

    public PopupSendMailTicket(LMDocument document, boolean ticketCadeau) {
        this.document = document;
        this.ticketCadeau = ticketCadeau;
    }

    public void show(final Activity activity) {
        InputPopupNice popup = new InputPopupNice(activity.getString(R.string.mail));
        popup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        popup.setHint(activity.getString(R.string.hint_mail));
        popup.setForceInput(true);
        popup.setCancelable(true);
        popup.setBackable(true);
        // Each link is checked for null, so a missing document, a missing client or a blank mail
        // just leaves the field without a default.
        if (document != null && document.getClient() != null && StringUtils.isNotBlank(document.getClient().getMail())) {
            popup.setDefaultValue(document.getClient().getMail());
        }
        popup.setOnValidateListener(mail -> {
            if (!send(activity, document, mail.trim(), ticketCadeau)) {
                // Reopening calls show again, which builds a new popup holding the default value
                // rather than the rejected text.
                show(activity);
            }
        });
        popup.show(activity);
    }

    /** Sends the document to that address; false (with a message) when the address is not valid. */
    public static boolean send(Activity activity, LMDocument document, String mail, boolean ticketCadeau) {
        if (StringUtils.isBlank(mail) || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            RCToast.makeText(activity, activity.getString(R.string.invalid_mail));
            return false;
        }
        // The third argument is the inverse of ticketCadeau: true for a normal ticket and false
        // for a gift ticket.
        LMBResendMail.resendMail(activity, document, !ticketCadeau, mail, new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity));
        return true;
    }
}
