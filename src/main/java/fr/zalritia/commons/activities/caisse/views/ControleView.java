package fr.zalritia.commons.activities.caisse.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.activities.caisse.ControleDeCaisseScreen;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the synthesis of a till count: the payment type and currency, the amount expected,
 * the amount counted, their difference (red when it is not zero) and the state of the count.
 */
public class ControleView {

    /** Told of each element counted for a payment type, with the element after it (or null). */
    public interface OnSousControle {
        void onSousControle(ControleReglementElement previousControle, ControleReglementElement nextControle);
    }

    private final View view;

    public ControleView(Activity activity, ControleDeCaisse controleDeCaisse, long reglementTypeID, long idDevise, BigDecimal theorique, BigDecimal controle, ControleDeCaisseScreen.Etat etat) {
        LMBDevise devise = LMBDevise.getByID(idDevise);
        LinearLayout row = new LinearLayout(activity);
        ReglementType type = ReglementType.get(reglementTypeID);
        BigDecimal ecart = controle.subtract(theorique);
        row.addView(cell(activity, type != null ? type.getLibelle() : String.valueOf(reglementTypeID), 2f));
        row.addView(cell(activity, LMBPriceDisplay.getDisplayablePriceWithDevise(theorique, devise), 1f));
        row.addView(cell(activity, LMBPriceDisplay.getDisplayablePriceWithDevise(controle, devise), 1f));
        TextView txtEcart = cell(activity, LMBPriceDisplay.getDisplayablePriceWithDevise(ecart, devise), 1f);
        if (etat == ControleDeCaisseScreen.Etat.controle && ecart.compareTo(BigDecimal.ZERO) != 0) {
            txtEcart.setTextColor(Color.RED);
        }
        row.addView(txtEcart);
        row.addView(cell(activity, etat.getLib(activity), 1f));
        // the synthesis shows a separator under its last row
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.VERTICAL);
        line.addView(row);
        View separator = new View(activity);
        separator.setId(fr.zalritia.commons.R.id.separator);
        separator.setBackgroundColor(Color.LTGRAY);
        separator.setVisibility(View.GONE);
        line.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        this.view = line;
    }

    private static TextView cell(Activity activity, String text, float weight) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return textView;
    }

    public View getView() {
        return view;
    }

    /** Goes through the elements counted for the payment type, in every currency. */
    public static void generateSousControleViews(Activity activity, ControleDeCaisse controleDeCaisse, ReglementType typeReglement, OnSousControle listener) {
        ControleReglementType controle = controleDeCaisse.getControleReglementType(typeReglement.getKeyValue());
        List<ControleReglementElement> elements = new ArrayList<>();
        for (List<ControleReglementElement> byDevise : controle.getControle().values()) {
            elements.addAll(byDevise);
        }
        for (int i = 0; i < elements.size(); i++) {
            listener.onSousControle(elements.get(i), i + 1 < elements.size() ? elements.get(i + 1) : null);
        }
    }
}
