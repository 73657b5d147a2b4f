// Stand-in for a cash machine reached through the vendor SDK: one simulated machine per address,
// holding its own stock of coins and notes (euro denominations). A cash-in waits for pieces
// (insert), gives change from its stock when ended, and gives the pieces back when cancelled.
package com.glory.fcc.connector;

import com.glory.fcc.helper.DenominationDetail;
import com.glory.fcc.helper.DenominationType;
import com.glory.fcc.helper.StatusCode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CashMachine {

	public interface Listener {
		void onStatus(StatusCode status, DenominationType type);

		void onDeposited(double total, List<DenominationDetail> details);

		void onDispensed(double total);

		void onChange(double paid, double change);

		void onIncompleteChange(double expected, double given);
	}

	private static final String[] DENOMINATIONS = {"0.01", "0.02", "0.05", "0.10", "0.20", "0.50", "1", "2", "5", "10", "20", "50", "100", "200"};
	/**
	 * Every simulated machine starts with ten pieces of each denomination and gains or loses
	 * pieces only through these methods, unlike a real machine, whose stock is what is physically
	 * loaded in it.
	 */
	private static final int INITIAL_STOCK = 10;
	private static final Map<String, CashMachine> MACHINES = new HashMap<>();

	private final TreeMap<BigDecimal, Integer> stock = new TreeMap<>();
	private final TreeMap<BigDecimal, Integer> deposit = new TreeMap<>();
	private Listener listener;
	private BigDecimal due = BigDecimal.ZERO;
	private boolean cashIn = false;

	private CashMachine() {
		for (String d : DENOMINATIONS) {
			stock.put(new BigDecimal(d), INITIAL_STOCK);
		}
	}

	public static synchronized CashMachine connect(String address) throws ConnectorException {
		if (address == null || address.trim().isEmpty()) {
			throw new ConnectorException("Adresse du monnayeur vide");
		}
		CashMachine machine = MACHINES.get(address);
		if (machine == null) {
			machine = new CashMachine();
			MACHINES.put(address, machine);
		}
		return machine;
	}

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
		status(StatusCode.Idle, null);
	}

	private void status(StatusCode code, DenominationType type) {
		if (listener != null) listener.onStatus(code, type);
	}

	private static DenominationType typeOf(BigDecimal value) {
		return value.compareTo(new BigDecimal("5")) >= 0 ? DenominationType.Note : DenominationType.Coin;
	}

	private static BigDecimal total(Map<BigDecimal, Integer> pieces) {
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, Integer> e : pieces.entrySet()) {
			total = total.add(e.getKey().multiply(BigDecimal.valueOf(e.getValue())));
		}
		return total;
	}

	private static List<DenominationDetail> details(Map<BigDecimal, Integer> pieces) {
		List<DenominationDetail> details = new ArrayList<>();
		for (Map.Entry<BigDecimal, Integer> e : pieces.entrySet()) {
			if (e.getValue() > 0) {
				details.add(new DenominationDetail(e.getKey().toPlainString(), e.getValue(), typeOf(e.getKey())));
			}
		}
		return details;
	}

	public synchronized void startCashIn(BigDecimal amountDue) throws ConnectorException {
		if (cashIn) throw new ConnectorException("Opération déjà en cours");
		cashIn = true;
		due = amountDue;
		deposit.clear();
		status(StatusCode.WaitingCashInsertion, null);
	}

	/** Pièces ou billets glissés dans la machine. */
	public synchronized void insert(BigDecimal denomination, int quantity) throws ConnectorException {
		if (!cashIn) throw new ConnectorException("Aucun encaissement en cours");
		if (!stock.containsKey(denomination)) throw new ConnectorException("Valeur refusée : " + denomination);
		status(StatusCode.Counting, typeOf(denomination));
		deposit.merge(denomination, quantity, Integer::sum);
		if (listener != null) listener.onDeposited(total(deposit).doubleValue(), details(deposit));
		status(StatusCode.WaitingCashInsertion, null);
	}

	/** Termine l'encaissement : le dépôt entre en stock, la monnaie est rendue. */
	public synchronized void endCashIn() throws ConnectorException {
		if (!cashIn) throw new ConnectorException("Aucun encaissement en cours");
		BigDecimal paid = total(deposit);
		for (Map.Entry<BigDecimal, Integer> e : deposit.entrySet()) {
			stock.merge(e.getKey(), e.getValue(), Integer::sum);
		}
		BigDecimal change = paid.subtract(due).max(BigDecimal.ZERO);
		BigDecimal given = dispenseFromStock(change);
		if (given.compareTo(change) < 0 && listener != null) {
			listener.onIncompleteChange(change.doubleValue(), given.doubleValue());
		}
		if (listener != null) listener.onChange(paid.doubleValue(), given.doubleValue());
		cashIn = false;
		deposit.clear();
		status(StatusCode.WaitingInventory, null);
		status(StatusCode.Idle, null);
	}

	public synchronized void cancelCashIn() {
		status(StatusCode.CancelingCashin, null);
		if (listener != null && !deposit.isEmpty()) listener.onDispensed(total(deposit).doubleValue());
		deposit.clear();
		cashIn = false;
		status(StatusCode.Idle, null);
	}

	/** Paie un montant depuis le stock (plus grandes valeurs d'abord). */
	public synchronized void dispense(BigDecimal amount) throws ConnectorException {
		if (cashIn) throw new ConnectorException("Opération déjà en cours");
		BigDecimal given = dispenseFromStock(amount);
		if (given.compareTo(amount) < 0 && listener != null) {
			listener.onIncompleteChange(amount.doubleValue(), given.doubleValue());
		}
		status(StatusCode.WaitingInventory, null);
		status(StatusCode.Idle, null);
	}

	private BigDecimal dispenseFromStock(BigDecimal amount) {
		BigDecimal rest = amount;
		for (BigDecimal d : stock.descendingKeySet()) {
			int n = stock.get(d);
			while (n > 0 && rest.compareTo(d) >= 0) {
				rest = rest.subtract(d);
				n--;
			}
			stock.put(d, n);
		}
		BigDecimal given = amount.subtract(rest);
		if (given.signum() > 0) {
			status(StatusCode.Dispensing, null);
			if (listener != null) listener.onDispensed(given.doubleValue());
		}
		return given;
	}

	public synchronized List<DenominationDetail> getInventory() {
		return details(stock);
	}

	public synchronized void close() {
		listener = null;
	}
}
