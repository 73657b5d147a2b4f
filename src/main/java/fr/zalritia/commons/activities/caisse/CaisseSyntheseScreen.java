/*
 * Builds the till synthesis screen inside an OperationCaisseActivity. initContent empties the
 * operations container and adds one text line per payment type and currency, showing the expected
 * total from a fresh ControleDeCaisse. It then adds operation buttons according to the
 * TerminalCaisseHolder singleton. Closing, drawer opening and history are offered only when the
 * till is not shared. Deposit and withdrawal depend on what the drawer allows, and the count
 * button is always added. onRefresh rebuilds the whole content the same way once a screen view
 * exists.
 */
package fr.zalritia.commons.activities.caisse;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.caisse.activity.OperationCaisseActivity;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The till's state for a seller who may see its amounts: what the drawer should hold by payment
 * type and currency, then the till operations (close the till, open the drawer, add or take
 * cash, count, history).
 */
public class CaisseSyntheseScreen extends OperationCaisseActivity.OperationCaisseScreen {

    private final Runnable refreshMainScreen;

    public CaisseSyntheseScreen(OperationCaisseActivity activity, Runnable refreshMainScreen) {
        super(activity);
        this.refreshMainScreen = refreshMainScreen;
    }

    @Override
    protected int getResLayoutId() {
        return R.layout.caisse_operations_activity;
    }

    @Override
    protected void initContent(View contentView) {
        LinearLayout container = contentView.findViewById(R.id.caisse_operations_container);
        // Clearing first lets initContent run again from onRefresh without doubling the lines and
        // buttons.
        container.removeAllViews();
        // A new ControleDeCaisse is built on each call, so the expected totals are those of the
        // moment the content is built or rebuilt.
        ControleDeCaisse controleDeCaisse = new ControleDeCaisse();
        for (ControleReglementType theorique : controleDeCaisse.getTheoriquesReglementType()) {
            ReglementType type = ReglementType.get(theorique.getReglementTypeID());
            for (Map.Entry<Long, BigDecimal> total : theorique.getTotalsByDevises().entrySet()) {
                TextView line = new TextView(getActivity());
                // An unknown payment type id gives an empty label, so the line starts with " : "
                // followed by the amount formatted with its currency.
                line.setText((type != null ? type.getLibelle() : "") + " : " + LMBPriceDisplay.getDisplayablePriceWithDevise(total.getValue(), LMBDevise.getByID(total.getKey())));
                container.addView(line);
            }
        }
        TerminalCaisseHolder holder = TerminalCaisseHolder.getInstance();
        if (!holder.isCaissePartage()) {
            container.addView(button(R.string.close_caisse, v -> onClickOuvrirFermerCaisse()));
            container.addView(button(R.string.open_tiroir, v -> onClickOuvrirTiroir()));
        }
        if (holder.getTiroirCaisse().apportDisponible()) {
            // The lambda reads the activity's totalDevisesMoves when the button is clicked, not
            // when it is built, so the deposit and withdrawal handlers get the value current at
            // click time.
            container.addView(button(R.string.add_fond, v -> onClickAjouter(getMultiScreenActivity().totalDevisesMoves)));
        }
        if (holder.getTiroirCaisse().prelevementDisponible()) {
            container.addView(button(R.string.take_fond, v -> onClickPrelever(getMultiScreenActivity().totalDevisesMoves)));
        }
        container.addView(button(R.string.controle_caisse, v -> onClickControler()));
        if (!holder.isCaissePartage()) {
            container.addView(button(R.string.historique, v -> setCurrentScreen(new HistoriqueDeCaisseScreen(multiScreenActivity))));
        }
    }

    private Button button(int lib, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(lib);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onRefresh() {
        // Without a screen view there is no container to fill, so a refresh before the content
        // exists does nothing.
        if (screenView != null) {
            initContent(screenView);
        }
    }
}
