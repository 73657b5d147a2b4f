/*
 * Drives one cash machine at the stored address through the library's CashMachine. connect opens
 * the link, registers this object as the one connected device and forwards each machine callback
 * to a GloryProcessListener. startOperation then chooses cash-in or dispense from the sign of the
 * amount, and validateDeposit or cancelDeposit ends a cash-in. disconnect closes the link. The
 * inventory opens its own connection and closes it on every path, so it works even when connect
 * was never called.
 */
package fr.zalritia.core.monnayeur.models;

import android.app.Activity;

import com.glory.fcc.connector.CashMachine;
import com.glory.fcc.connector.ConnectorException;
import com.glory.fcc.helper.DenominationDetail;
import com.glory.fcc.helper.DenominationType;
import com.glory.fcc.helper.StatusCode;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.monnayeur.GloryProcessListener;
import fr.zalritia.core.monnayeur.MonnayeurModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Monnayeur Glory, piloté à son adresse : encaissement d'un montant (dépôt puis rendu de
 * monnaie), paiement d'un montant (montant négatif), annulation, inventaire.
 */
public class GloryMonnayeur extends MonnayeurModel {

	/**
	 * Set only by connect and cleared by disconnect; while it is null, every operation fails
	 * through machine().
	 */
	private CashMachine machine;

	public GloryMonnayeur(long id, String lib, String marque, String adresse, long idDevise) {
		super(id, lib, marque, adresse, idDevise);
	}

	public void connect(Activity activity, final GloryProcessListener listener, GetResponse<Boolean> response) throws ConnectorException {
		// If this throws, the exception leaves before setConnected, so the previously connected
		// device stays registered and response is never called.
		machine = CashMachine.connect(adresse);
		// setConnected first disconnects any other registered monnayeur, so at most one link is
		// held; MonnayeurModel.stop closes this one later.
		setConnected(this);
		machine.setListener(new CashMachine.Listener() {
			@Override
			public void onStatus(StatusCode status, DenominationType type) {
				listener.onStatusChanged(status, type, "");
			}

			@Override
			public void onDeposited(double total, List<DenominationDetail> details) {
				// The per-denomination breakdown is sent before the running total.
				listener.onDepositDetailChanged(details);
				listener.onDepositedAmountChanged(total);
			}

			@Override
			public void onDispensed(double total) {
				listener.onDispensedAmountChanged(total);
			}

			@Override
			public void onChange(double paid, double change) {
				listener.onChangeFinished(paid, change);
			}

			@Override
			public void onIncompleteChange(double expected, double given) {
				listener.onIncompleteChangeError(expected, given);
			}
		});
		// Answers synchronously, and only once connecting and registering have not thrown.
		response.onResponse(true);
	}

	private CashMachine machine() throws ConnectorException {
		// Calling an operation before connect or after disconnect fails with this
		// ConnectorException instead of a NullPointerException.
		if (machine == null) throw new ConnectorException("Monnayeur non connecté");
		return machine;
	}

	/** Montant positif : encaissement ; négatif : paiement de ce montant. */
	public void startOperation(BigDecimal amount) throws ConnectorException {
		// Example: -20.00 dispenses 20.00, while 20.00 or zero starts a cash-in for that amount.
		if (amount.signum() < 0) {
			machine().dispense(amount.negate());
		} else {
			machine().startCashIn(amount);
		}
	}

	public void validateDeposit() throws ConnectorException {
		machine().endCashIn();
	}

	public void cancelDeposit() throws ConnectorException {
		machine().cancelCashIn();
	}

	@Override
	protected void disconnect() {
		// A second call does nothing, because machine is already null.
		if (machine != null) {
			machine.close();
			machine = null;
		}
	}

	@Override
	public void getMonnayeurInventaire(GetResponse<List<ControleReglementElement>> response) {
		List<ControleReglementElement> inventaire = new ArrayList<>();
		CashMachine inventaireMachine = null;
		try {
			// Uses a fresh connection rather than the field, so reading the inventory never
			// touches the operation link.
			inventaireMachine = CashMachine.connect(adresse);
			for (DenominationDetail detail : inventaireMachine.getInventory()) {
				// Each denomination becomes one element holding its face value and the count held.
				inventaire.add(new ControleReglementElement(new BigDecimal(detail.denominationValue), detail.quantity));
			}
			response.onResponse(inventaire);
		} catch (ConnectorException e) {
			// Only ConnectorException becomes onFailed; the finally block closes the inventory
			// connection on success and on failure.
			response.onFailed(e.getMessage());
		} finally {
			if (inventaireMachine != null) {
				inventaireMachine.close();
			}
		}
	}
}
