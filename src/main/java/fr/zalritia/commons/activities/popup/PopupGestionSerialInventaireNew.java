/*
 * Builds a dialog of single-line fields for serial numbers, prefilled from the given holders, and
 * turns the fields back into holders when OK is pressed. Both entry points share show;
 * showForInventaire starts with no known serials. The listener is static and show clears it, so it
 * must be added after show. It receives onValidate on OK and onDismiss whenever the dialog closes.
 */
package fr.zalritia.commons.activities.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.model.utils.SerialNumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry of the serial numbers of a counted or edited quantity: one field per serial (those
 * already known first). With unique serials (gestion 1) each filled field counts one; with lots
 * (gestion 2) a lot takes the whole quantity. The listener added after show is told of the
 * validation and of the closing.
 */
public class PopupGestionSerialInventaireNew {

    /**
     * Shared by every dialog of this class; only the last one registered is called.
     */
    private static PopupGestionSerialVenteNew.OnClosePopupSerialsListener listener;

    public static void addOnClosePopupSerialsListener(PopupGestionSerialVenteNew.OnClosePopupSerialsListener onClose) {
        listener = onClose;
    }

    public static void showForInventaire(Context context, LMBInventaireLine line, BigDecimal qte, int gestionSN) {
        show(context, qte, new ArrayList<>(), gestionSN);
    }

    public static void showForEditArticle(Context context, BigDecimal qte, List<SerialNumberUtils.EditSerialHolder> holders, int gestionSN, LMBArticle article) {
        show(context, qte, holders, gestionSN);
    }

    private static void show(Context context, BigDecimal qte, List<SerialNumberUtils.EditSerialHolder> holders, int gestionSN) {
        // Drops the listener of any earlier dialog, so a listener added before show is lost.
        listener = null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final List<EditText> fields = new ArrayList<>();
        // With unique serials there is one field per unit, e.g. qte 3 and 1 known serial give 3
        // fields; otherwise one field, or one per known serial. intValue drops any fraction, so
        // 2.5 gives 2.
        int count = gestionSN == 1 ? Math.max(holders.size(), qte.intValue()) : Math.max(holders.size(), 1);
        for (int i = 0; i < count; i++) {
            EditText field = new EditText(context);
            field.setSingleLine(true);
            if (i < holders.size()) {
                field.setText(holders.get(i).sn);
            }
            fields.add(field);
            layout.addView(field);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        // The holders passed in are updated in place by read and returned in the
                        // list.
                        listener.onValidate(read(fields, holders, qte, gestionSN));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Also runs after OK, so onValidate is followed by onDismiss.
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });
        dialog.show();
    }

    static List<SerialNumberUtils.EditSerialHolder> read(List<EditText> fields, List<SerialNumberUtils.EditSerialHolder> holders, BigDecimal qte, int gestionSN) {
        List<SerialNumberUtils.EditSerialHolder> result = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            String sn = fields.get(i).getText().toString().trim();
            // An empty field counts zero; a filled one counts 1 for unique serials, or the whole
            // qte otherwise, e.g. a lot with qte 4 gives 4.
            BigDecimal qteAfter = sn.isEmpty() ? BigDecimal.ZERO : (gestionSN == 1 ? BigDecimal.ONE : qte);
            if (i < holders.size()) {
                SerialNumberUtils.EditSerialHolder holder = holders.get(i);
                // Emptying a known serial's field keeps its number but sets its qteAfter to zero.
                holder.sn = sn.isEmpty() ? holder.sn : sn;
                holder.qteAfter = qteAfter;
                result.add(holder);
            } else if (!sn.isEmpty()) {
                // A typed serial beyond the known ones becomes a new holder built with -1 and
                // zeros; empty extra fields add nothing.
                result.add(new SerialNumberUtils.EditSerialHolder(-1, BigDecimal.ZERO, qteAfter, BigDecimal.ZERO, sn, ""));
            }
        }
        return result;
    }
}
