/*
 * Checks a scanned ticket. ReglementUtils builds it from the barcode and the payment mode, the
 * ticket is asked whether it can be used, and the answer becomes a single listener call. Both
 * answers are wrapped in runOnUiThread, so the listener runs on the UI thread whichever thread
 * answers.
 */
package fr.zalritia.commons.activities.encaissement;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementUtils;
import fr.zalritia.core.model.payment.reglements.ReglementTicket;

/**
 * Adding a scanned ticket (meal or gift voucher): its amount comes from its barcode, and it is
 * refused when the mode cannot take it, when it is out of date, already in the sale or already
 * cashed.
 */
public class AddReglementsListeners {

    /**
     * The caller gets either the usable ticket or a failure title and message ready to show.
     */
    public interface AddTicketListener {
        void onSuccess(ReglementTicket reglementTicket);

        void onFailed(String errTitle, String errMsg);
    }

    public static void tryAddReglementTicket(final Activity activity, ReglementMode reglementMode, String codeBarre, final AddTicketListener listener) {
        // The amount comes from this barcode decoding, not from the caller.
        final ReglementTicket ticket = ReglementUtils.getCheqValFrom(codeBarre, reglementMode);
        // Every failure uses the same ticket-refused title.
        final String title = activity.getString(R.string.ticket_refuse);
        ticket.canBeUsed(new ReglementTicket.UseTicketListener() {
            @Override
            public void onDejaEncaisse(String dateEncaissement) {
                // The cashing date string fills the format argument of the already-cashed message.
                activity.runOnUiThread(() -> listener.onFailed(title, activity.getString(R.string.ticket_deja_encaisse, dateEncaissement)));
            }

            @Override
            public void onResponse(ReglementTicket.TicketStatut statut) {
                activity.runOnUiThread(() -> {
                    // OK passes the ticket on, and each known refusal gets its own message.
                    switch (statut) {
                        case OK:
                            listener.onSuccess(ticket);
                            break;
                        case ALREADY_USED:
                            listener.onFailed(title, activity.getString(R.string.barcode_already_used));
                            break;
                        case DATE_IN_PAST:
                            listener.onFailed(title, activity.getString(R.string.ticket_perime));
                            break;
                        case UNSUPORTED:
                            listener.onFailed(title, activity.getString(R.string.ticket_non_supporte));
                            break;
                        default:
                            // Any other status gets the unknown-ticket message.
                            listener.onFailed(title, activity.getString(R.string.ticket_inconnu));
                            break;
                    }
                });
            }
        });
    }
}
