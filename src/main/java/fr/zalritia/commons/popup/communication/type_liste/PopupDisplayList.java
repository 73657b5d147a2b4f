/*
 * Lays out an optional title and note above a RecyclerView whose adapter each subclass supplies,
 * inside a dialog that createAlertDialog builds. The constructor keeps the list for the subclass,
 * puts the dismiss listener into the inherited field and applies the cancel flag. The one-argument
 * form gives no title, no note and no listener, and stays cancellable.
 */
package fr.zalritia.commons.popup.communication.type_liste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.IPopup;

/** A popup listing items (rows given by getAdapter) under a title and a note. */
public abstract class PopupDisplayList<T> extends IPopup {

    /**
     * Protected so that the subclass's adapter can read the items; the popup itself never reads
     * them.
     */
    protected final List<T> list;
    private final String titre;
    private final String note;

    public PopupDisplayList(List<T> list) {
        this(list, null, null, null, true);
    }

    public PopupDisplayList(List<T> list, String titre, String note, DialogInterface.OnDismissListener onDismissListener, boolean cancelable) {
        this.list = list;
        this.titre = titre;
        this.note = note;
        this.dismissListener = onDismissListener;
        setCancellable(cancelable);
    }

    protected abstract RecyclerView.Adapter getAdapter(Activity activity);

    @Override
    public AlertDialog createAlertDialog(Context context) {
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundResource(R.drawable.dr_solid_white_rounded);
        // A null or blank title or note is left out, so no empty text view takes up space.
        if (StringUtils.isNotBlank(titre)) {
            TextView title = new TextView(context);
            title.setText(titre);
            title.setTextSize(20);
            title.setGravity(Gravity.CENTER);
            layout.addView(title);
        }
        if (StringUtils.isNotBlank(note)) {
            TextView txtNote = new TextView(context);
            txtNote.setText(note);
            txtNote.setGravity(Gravity.CENTER);
            layout.addView(txtNote);
        }
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The cast requires the context to be an Activity; any other Context makes
        // createAlertDialog throw a ClassCastException.
        recyclerView.setAdapter(getAdapter((Activity) context));
        layout.addView(recyclerView);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        dialog.setCancelable(cancellable);
        // The cancel flag governs both the back button and touches outside the dialog.
        dialog.setCanceledOnTouchOutside(cancellable);
        return dialog;
    }
}
