/*
 * Shows a titled summary of the total amount and count of the selected cheques in a list. The
 * constructor inflates the view, hides it when the list is null or empty, and fills both numbers
 * once. Callers run majMontant again after selections change, though visibility is set only at
 * construction.
 */
package fr.zalritia.commons.activities.caisse.componants.cheques;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.display.LMBPriceDisplay;

import java.math.BigDecimal;
import java.util.List;

public class TotalChequeCadeauDetailsLayout {
    private LayoutInflater inflater;
    protected View layout_2;
    private List<BaseChequeScreen.ChequeView> tickets;
    private String titre;

    private TextView txtMontantControle;
    private TextView txtNombreControle;

    public TotalChequeCadeauDetailsLayout(String titre, List<BaseChequeScreen.ChequeView> tickets, LayoutInflater inflater) {
        this.tickets = tickets;
        this.titre = titre;
        this.inflater = inflater;

        layout_2 = inflater.inflate(R.layout.montant_controle_details, null, false);
        layout_2.setVisibility(tickets == null || tickets.isEmpty() ? View.GONE : View.VISIBLE);

        TextView textView = layout_2.findViewById(R.id.txtTitre_details);
        textView.setText(titre);

        txtMontantControle = ((TextView)  layout_2.findViewById(R.id.txtMontantControle));
        txtNombreControle = ((TextView)  layout_2.findViewById(R.id.txtNombreControle));
        majMontant(tickets);
    }


    /**
     * Works on the list passed in, not the stored one. Selected 10 and 15.50 with an unselected 20
     * give a total of 25.50 and a count of 2; a null list shows zero and 0.
     */
    public void majMontant(List<BaseChequeScreen.ChequeView> tickets) {
        BigDecimal montantTotal;
        Integer nombre;

        montantTotal = BigDecimal.ZERO;
        nombre = 0;

        if(tickets != null) {
            for (BaseChequeScreen.ChequeView ticket : tickets) {
                if(ticket.isSelected()) {
                    montantTotal = montantTotal.add(ticket.getMontant());
                    nombre++;
                }
            }
        }
        txtMontantControle.setText(LMBPriceDisplay.getDisplayablePrice(montantTotal, true));
        txtNombreControle.setText(String.valueOf(nombre));
    }

    public View getView() {
        return layout_2;
    }
}
