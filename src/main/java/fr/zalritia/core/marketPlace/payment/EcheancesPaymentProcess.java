/*
 * Holds the shared state of an instalment payment: its config, amount, client and document. It
 * also holds three cancellation flags that all start false; no code here reads or changes them.
 */
package fr.zalritia.core.marketPlace.payment;

import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;

public class EcheancesPaymentProcess {
	protected EcheancesConfig config;
	protected BigDecimal amount;
	protected Client client;
	protected LMDocument document;

	protected boolean toCancel = false;
	protected boolean cancelling = false;
	protected boolean cancelled = false;

	public EcheancesPaymentProcess(EcheancesConfig config, BigDecimal amount, Client client, LMDocument document) {
		this.config = config;
		this.amount = amount;
		this.client = client;
		this.document = document;
	}
}
