/*
 * Creates an Alma payment for a client: amount in cents, installment count, "pos_device" origin,
 * billing address and customer, plus the document's lines as order items when a document is given.
 * The answer becomes an AlmaPaymentResult holding id, link and state, and a result without an id
 * counts as failed. The nested requests read a payment's state by GET and cancel it by PUT;
 * AlmaPaymentProcess uses both.
 */
package fr.zalritia.core.marketPlace.payment.alma;

import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Création d'un paiement Alma en n fois pour un client ; la réponse donne l'identifiant du
 * paiement et le lien que le client ouvre pour payer.
 */
public class AlmaPaymentRequest extends AlmaHttpRequest<EcheancesResult.EcheancesListener<AlmaPaymentRequest.AlmaPaymentResult>> {

	/**
	 * Required: execute() reads its fields without a null check.
	 */
	private final Client client;
	private final BigDecimal amount;
	/**
	 * Optional: without it no order is sent.
	 */
	private final LMDocument document;
	private final int nbEcheances;

	public AlmaPaymentRequest(AlmaConfig config, Client client, BigDecimal amount, LMDocument document, int nbEcheances) {
		super(config, "/payments");
		this.client = client;
		this.amount = amount;
		this.document = document;
		this.nbEcheances = nbEcheances;
	}

	@Override
	public void execute(EcheancesResult.EcheancesListener<AlmaPaymentResult> listener) {
		setResponseListener(getListener(listener));
		JSONObject payment = new JSONObject();
		// 249.90 is sent as 24990.
		Utils.JSONUtils.put(payment, "purchase_amount", amount.movePointRight(2).longValue());
		Utils.JSONUtils.put(payment, "installments_count", nbEcheances);
		Utils.JSONUtils.put(payment, "origin", "pos_device");
		JSONObject address = new JSONObject();
		Utils.JSONUtils.put(address, "line1", client.getAdresse());
		Utils.JSONUtils.put(address, "postal_code", client.getCp());
		Utils.JSONUtils.put(address, "city", client.getVille());
		Utils.JSONUtils.put(payment, "billing_address", address);
		JSONObject customer = new JSONObject();
		Utils.JSONUtils.put(customer, "first_name", client.getPrenom());
		Utils.JSONUtils.put(customer, "last_name", client.getNom());
		Utils.JSONUtils.put(customer, "email", client.getMail());
		Utils.JSONUtils.put(customer, "phone", client.getTelMobileNumber());
		JSONObject post = new JSONObject();
		Utils.JSONUtils.put(post, "payment", payment);
		Utils.JSONUtils.put(post, "customer", customer);
		// Only LMBDocLineStandard lines become items, and other line types are skipped. A document
		// with no standard line still sends an order with an empty items array.
		if (document != null) {
			JSONArray items = new JSONArray();
			for (Object line : document.getContentList()) {
				if (line instanceof LMBDocLineStandard) {
					LMBDocLineStandard ligne = (LMBDocLineStandard) line;
					JSONObject item = new JSONObject();
					Utils.JSONUtils.put(item, "title", getDocLineTitle(ligne));
					Utils.JSONUtils.put(item, "quantity", getDocLineQuantity(ligne));
					Utils.JSONUtils.put(item, "unit_price", getDocLineUnitPrice(ligne));
					// The key is left out for an article without a category.
					Utils.JSONUtils.putIfNotNull(item, "categories", getDocLineCategories(ligne));
					items.put(item);
				}
			}
			JSONObject order = new JSONObject();
			Utils.JSONUtils.put(order, "items", items);
			Utils.JSONUtils.put(post, "order", order);
		}
		executePost(post.toString());
	}

	@Override
	public AlmaPaymentResult createEcheancesResult(int code, Object json, boolean success) {
		return new AlmaPaymentResult(code, json, success);
	}

	public static String getDocLineTitle(LMBDocLineStandard ligne) {
		return ligne.getLibelle();
	}

	public static int getDocLineQuantity(LMBDocLineStandard ligne) {
		// The quantity is truncated: 2.5 gives 2.
		return ligne.getQuantity().intValue();
	}

	/** Prix unitaire TTC en centimes. */
	public static long getDocLineUnitPrice(LMBDocLineStandard ligne) {
		// 19.99 gives 1999.
		return ligne.getPuTtc().movePointRight(2).longValue();
	}

	/** Catégories de l'article, de la plus générale à la plus précise ; null sans catégorie. */
	public static JSONArray getDocLineCategories(LMBDocLineStandard ligne) {
		if (ligne.getArticle() == null || ligne.getArticle().getCateg() == null) {
			return null;
		}
		JSONArray categories = new JSONArray();
		LMBCategArticle categ = ligne.getArticle().getCateg();
		java.util.LinkedList<String> path = new java.util.LinkedList<>();
		// Climbs from the article's category through its parents, inserting each label at the
		// front. A category "Chemises" under "Vêtements" gives ["Vêtements", "Chemises"].
		while (categ != null) {
			path.addFirst(categ.getLibelle());
			categ = categ.getDirectParent();
		}
		for (String lib : path) {
			categories.put(lib);
		}
		return categories;
	}

	public static class AlmaPaymentResult extends AlmaResult implements EcheancesResult.IPaymentResult {
		public String id;
		public String url;
		/**
		 * Starts empty, so isPaid and isFailed both return false when the answer had no object.
		 */
		public String state = "";
		/**
		 * Not read from the answer; filled only through the setters below, as is montant.
		 */
		public Date date;
		public BigDecimal montant;

		public AlmaPaymentResult(int code, Object content, boolean success) {
			super(code, content, success);
			if (result != null) {
				id = Utils.JSONUtils.getString(result, "id");
				url = Utils.JSONUtils.getString(result, "url");
				state = Utils.JSONUtils.getString(result, "state");
			}
			// A 2xx answer without an id is still a failure, so the process reports onErrorCreate
			// instead of using a missing id.
			if (StringUtils.isBlank(id)) {
				this.success = false;
			}
		}

		public boolean isPaid() {
			// Both of these states end polling with onPaid.
			return "paid".equals(state) || "in_progress".equals(state);
		}

		public boolean isFailed() {
			// These end polling with onFailed; any other state keeps it going.
			return "scored_no".equals(state) || "canceled".equals(state);
		}

		@Override
		public String getTransactionID() {
			return id;
		}

		@Override
		public Date getDate() {
			return date;
		}

		@Override
		public void setMontant(BigDecimal montant) {
			this.montant = montant;
		}

		@Override
		public void setDate(Date date) {
			this.date = date;
		}

		@Override
		public BigDecimal getMontant() {
			return montant;
		}
	}

	/** État d'un paiement. */
	static class AlmaStatusRequest extends AlmaHttpRequest<EcheancesResult.EcheancesListener<AlmaPaymentResult>> {
		AlmaStatusRequest(AlmaConfig config, String paymentId) {
			super(config, "/payments/" + paymentId);
		}

		@Override
		public void execute(EcheancesResult.EcheancesListener<AlmaPaymentResult> listener) {
			setResponseListener(getListener(listener));
			executeGet();
		}

		@Override
		public AlmaPaymentResult createEcheancesResult(int code, Object json, boolean success) {
			// Parsed as a payment result, so the process can read its state.
			return new AlmaPaymentResult(code, json, success);
		}
	}

	/** Annulation d'un paiement pas encore payé. */
	static class AlmaCancelRequest extends AlmaHttpRequest<EcheancesResult.EcheancesListener<AlmaResult>> {
		AlmaCancelRequest(AlmaConfig config, String paymentId) {
			super(config, "/payments/" + paymentId + "/cancel");
		}

		@Override
		public void execute(EcheancesResult.EcheancesListener<AlmaResult> listener) {
			setResponseListener(getListener(listener));
			// The cancel is a PUT with an empty body.
			executePut("");
		}
	}
}
