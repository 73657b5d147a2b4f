/*
 * Asks the user to choose a reason for a duplicate ticket from the active reasons stored in the
 * database. When there are no active reasons, result(null) is called at once, no popup is shown
 * and onDismissed is not called. In debug builds an empty list is filled with a single in-memory
 * debug reason, so the popup can still be tried.
 */
package fr.zalritia.commons.popup;

import android.content.Context;
import android.content.DialogInterface;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.model.document.LMBTicketMotifDuplicata;

import java.util.List;

public class PopupMotifDuplicata {
    public static void show(Context context, PopupMotifDuplicataListener listener){
        final List<LMBTicketMotifDuplicata> motifsActif = getMotifsActif();
        if(motifsActif.isEmpty()){
            listener.result(null);
        } else {
            RadioPopupNice popup = new RadioPopupNice(context.getString(R.string.choix_motif_duplicata));
            popup.setList(motifsActif);
            // Validating does not close the popup itself, so result can be reported while it stays
            // open. onDismissed is reported separately when it closes.
            popup.setDismissOnValidate(false);
            popup.setOnValidateListener(selectable -> {
                if(motifsActif.isEmpty()){
                    listener.result(null);
                } else {
                    // The selected entry's id is used as an index into motifsActif, so each
                    // entry's id must match its position in the list passed to setList.
                    listener.result(motifsActif.get((int) selectable.getId()));
                }
            });
            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    listener.onDismissed();
                }
            });
            popup.show(context);
        }
    }

    private static List<LMBTicketMotifDuplicata> getMotifsActif(){
        List<LMBTicketMotifDuplicata> motifs = UIFront.getListOf(LMBTicketMotifDuplicata.class, "SELECT * FROM ticket_motif_duplicata WHERE actif = 1");
        // The debug reason is added only to the returned list, and only when no active reason
        // exists.
        if(motifs.isEmpty() && DebugHolder.isDebug()) {
            LMBTicketMotifDuplicata motif = new LMBTicketMotifDuplicata();
            motif.setData("lib", "Motif de debug");
            motif.setData("actif", 1);
            motif.setData("systeme", 1);
            motifs.add(motif);
        }
        return motifs;
    }

    public interface PopupMotifDuplicataListener {
        void result(LMBTicketMotifDuplicata motif);
        void onDismissed();
    }
}
