/*
 * Turns the generic ticket printing page into a payment receipt page. Once the view is created,
 * the payment label and spinner are made visible, and the spinner is filled with the document's
 * payments. Printing queues one receipt per copy for the chosen payment, each with its copy index
 * 0 to qtePrint - 1, then prints the whole queue once. The activity is finished afterwards, even
 * when no payment is selected and nothing is printed.
 */
package fr.zalritia.commons.popup;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.print.PrintTicketPrintingFragment;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.RCRecuPaiementWrapper;

/**
 * The printing page for payment receipts: the payment is chosen in the spinner, and each copy
 * prints its receipt.
 */
public class PrintTicketRecuFragment extends PrintTicketPrintingFragment {

    public PrintTicketRecuFragment(LMDocument doc) {
        super(doc);
    }

    /** Used by the system when it re-creates the fragment, as its parent's. */
    public PrintTicketRecuFragment() {
        super();
    }

    @Override
    protected int getResTitleStr() {
        return R.string.recu_de_paiement;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        List<Reglement> reglements = document.getReglements().getList();
        txtReglement.setVisibility(View.VISIBLE);
        spinnerReglements.setVisibility(View.VISIBLE);
        spinnerReglements.setAdapter(new LMBAdvancedSpinnerAdapter<>(reglements));
    }

    @Override
    protected void printTickets(View v, int qtePrint) {
        Reglement reglement = (Reglement) spinnerReglements.getSelectedItem();
        if (reglement != null) {
            for (int i = 0; i < qtePrint; i++) {
                RCSinglePrinterManager.Queue(new RCRecuPaiementWrapper(document, reglement, i));
            }
            RCSinglePrinterManager.Print();
        }
        // Finishing runs on the UI thread, so printTickets may be called from another thread.
        getActivity().runOnUiThread(() -> getActivity().finish());
    }
}
