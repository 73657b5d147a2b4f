/*
 * Emulates a payment terminal for the PaymentDevice framework. The device's startExecute hooks
 * call static methods of the nested ExempleSDK, which shows messages and asks for a PIN through a
 * listener that forwards to the device handler. Each operation is then recorded in an in-memory
 * bank that is persisted as JSON in shared preferences. Debit, credit and annulation share one
 * static currentTransaction slot, so only one of them runs at a time. A stop request sets
 * cancelOperation, which the cancellable pauses poll, and then waits until the running operation
 * clears the slot. Each operation returns an ExampleResult whose success flag and type decide
 * whether the handler reports success or an error.
 */
package fr.zalritia.tpe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.tpe.operationResult.OnControleChequeResult;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.SharedPrefs;
import fr.zalritia.tpe.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExampleDevice extends PaymentDevice {
	/**
	 * One listener per device, passed to every SDK call, so that messages, PIN entry and questions
	 * reach this device's handler.
	 */
	private final ExempleListener					listener	= new ExempleListener();

	/**
	 * Every member is static, so all ExampleDevice instances share one bank, one current operation
	 * and one cancel request.
	 */
	private static class ExempleSDK {
		/**
		 * Assigned on the background thread started by init, so it is null until that thread has
		 * run. Annulation, cheque control, every save and the bank activity all read it.
		 */
		private static ExampleBanque				banque;
		/**
		 * The only PIN that debit accepts.
		 */
		private static final String					leBonCode		= "1234";		// exemple de code correct
		private static Context						context			= null;

		/**
		 * Set when debit, credit or annulation starts and set back to null on each of their exit
		 * paths. While it is non-null, other operations are refused and cancelCurrentOperatiopn
		 * keeps waiting.
		 */
		private static ExampleTransaction			currentTransaction							= null;
		/**
		 * Non-null while a cancel request is pending. checkCancelation throws whenever it is set,
		 * and a cancelled operation sets its success flag before freeing currentTransaction.
		 */
		private static ExampleTransaction			cancelOperation										= null;
		/**
		 * Used both to write and to read transaction dates, so a date reloaded from the bank keeps
		 * only whole seconds.
		 */
		private static final SimpleDateFormat	dateFormatter	=	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);	// Déso pour les anglophones

		/**
		 * Initialise le SDK.
		 * Bon en vrai, fait qu'initialiser ma variable banque.
		 * platformContext == RCTpe.getContext();
		 * @param platformContext
		 */
		private static void init(Context platformContext) {
			// Stored on the calling thread before the loader thread starts, because the
			// ExampleBanque constructor reads the preferences through this context.
			context = platformContext;
			// Loading the bank from preferences happens off the caller's thread. Anything that
			// touches banque before this thread finishes sees null.
			Utils.ThreadUtils.createAndStart(ExampleDevice.class, "init", new Runnable() {
				@Override
				public void run() {
					banque = new ExampleBanque();
				}
			});
		}

		/**
		 * Exemple simpliste d'un "sleep" qui check si on doit annuler l'operation
		 * @param duration
		 * @throws CanceledException
		 */
		private static void sleep(int duration) throws CanceledException {
			// Waits in 50 ms steps and checks for cancellation after each step, so a cancel
			// request is noticed within about 50 ms. For example, a duration of 2000 gives about
			// 40 checks, and the last step can run past the duration by up to 50 ms.
			long time = System.currentTimeMillis();
			while(System.currentTimeMillis() - time < duration){
				Utils.sleep(50);
				checkCancelation();
			}
		}

		private static void checkCancelation() throws CanceledException {
			if (cancelOperation != null){
				throw new CanceledException();
			}
		}

		/**
		 * Saisir un code sur le PinPad (ou via un listener qui affiche une popup sur écran)
		 * @param listener
		 * @return le code saisi
		 * @throws CanceledException si on a cliqué sur "Annuler" au milieu
		 */
		private static String saisirCode(final SDKListener listener) throws CanceledException {
			// Two threads race to release the lock. The watcher releases the string "cancel" as
			// soon as a cancel request appears, and the worker releases whatever the listener
			// returned. The first value released is what start returns here.
			String code = (String) LockableObject.start(new LockableObject.ILocked() {
				@Override
				public void run(final LockableObject lockTask) {
					// Set by the worker once the PIN answer arrives, so the watcher thread stops
					// polling instead of looping for the rest of the process.
					final AtomicBoolean termine = new AtomicBoolean(false);
					Utils.ThreadUtils.createAndStart(ExampleDevice.class, "ExempleSDK.saisirCode.checkCancellation", new Runnable() {
						@Override
						public void run() {
							try {
								while (!termine.get()) {
									Utils.sleep(50);
									checkCancelation();
								}
							} catch (CanceledException e) {
								lockTask.release("cancel");
							}
						}
					});
					Utils.ThreadUtils.createAndStart(ExampleDevice.class, "ExempleSDK.saisirCode.execute", new Runnable() {
						@Override
						public void run() {
							// Blocks this worker thread until the PIN pad answers or is dismissed.
							String code = listener.saisirCode();
							termine.set(true);
							// A null code (the PIN pad was dismissed) is released as is and turned
							// into a cancellation below, so the caller never gets null back.
							lockTask.release(code);
						}
					});
				}
			});
			// Checked before anything else, so that the "cancel" marker released by the watcher
			// becomes a CanceledException and is never compared as a PIN.
			checkCancelation();
			if (code == null) {
				throw new CanceledException();
			}
			return code;
		}

		/**
		 * Transaction de débit de "montant"
		 * Emulation de l'affichage renvoyé par le SDK
		 * @param montant le montant à débiter
		 * @param listener
		 * @return un ExampleResult (mon objet custom contenant les infos de la transaction)
		 */
		private static ExampleResult debit(long montant, SDKListener listener) {

			// A refusal returns a result built on a fresh UNKNOWN transaction that is never saved,
			// so its id is not found in the bank.
			if (currentTransaction != null) {
				listener.afficherMessage("Une opération est déjà en cours");
				// The empty braces create an anonymous subclass, which is needed because
				// ExampleTransaction is abstract.
				ExampleResult er = new ExampleResult(new ExampleTransaction(ExampleTransaction.Type.UNKNOWN) {
				});
				er.success = false;
				return er;
			}
			// Claims the single operation slot. From here on, every return path saves this
			// transaction and sets the slot back to null.
			currentTransaction = new ExampleTransaction.TransactionDebit(montant);
			ExampleResult rep = new ExampleResult(currentTransaction);

			// The amount is in cents and is shown divided by 100, so 1250 is displayed as "Débit
			// 12.5 euros".
			listener.afficherMessage("Débit " + ((float) montant / 100) + " euros");

			try {
				sleep(2000);
				int tentatives = 0;
				String code = null;
				// saisirCode never returns null, so the loop repeats only after a wrong code
				// resets code to null. An empty entry counts as a wrong attempt, because it is not
				// equal to the expected PIN.
				while (Utils.isBlank(code)) {
					code = saisirCode(listener);
					rep.success = code.equals(leBonCode);

					if (!rep.success) {
						tentatives += 1;
						listener.afficherMessage("Code faux. Encore " + (3 - tentatives) + " essais");
						sleep(2000);
						// Codes "0000", "1111" and "2222" show "Encore 2 essais", "Encore 1
						// essais" and "Encore 0 essais". After the third wrong code, the debit is
						// saved as failed with error WRONG_CODE.
						if (tentatives == 3) {
							rep.type = ExampleResult.ResultType.WRONG_CODE;
							currentTransaction.success = false;
							currentTransaction.addExtra("error", rep.type);
							currentTransaction.save();
							currentTransaction = null;
							return rep;
						}
						code = null;
					}
				}
				listener.afficherMessage("Code bon");
				sleep(2000);
			} catch (CanceledException e) {
				// Utils.sleep is used instead of sleep because cancelOperation may still be set, and
				// the cancellable sleep would throw again here.
				listener.afficherMessage("Annulation de l'opération en cours..");
				// This pause cannot be cut short, so the canceller waits at least two more seconds
				// before currentTransaction becomes null.
				Utils.sleep(2000);
				if (cancelOperation != null) {
					cancelOperation.success = true;
				}
				// Saving the failed debit and clearing currentTransaction is what ends the wait
				// loop in cancelCurrentOperatiopn. rep keeps type DEFAULT and success false, so
				// the caller reports the error "DEFAULT".
				currentTransaction.success = false;
				currentTransaction.save();
				currentTransaction = null;
				return rep;
			}
			listener.afficherMessage("Transaction approuvée");
			Utils.sleep(2000);
			// Both the result and the stored transaction are marked successful only after every
			// cancellable pause has passed.
			rep.success = true;
			currentTransaction.success = true;
			currentTransaction.save();
			currentTransaction = null;
			return rep;
		}

		/**
		 * Transaction de crédit de "montant"
		 * Emulation de l'affichage renvoyé par le SDK
		 * @param montant le montant à créditer
		 * @param listener
		 * @return un ExampleResult (mon objet custom contenant les infos de la transaction)
		 */
		private static ExampleResult credit(long montant, SDKListener listener) {
			// Uses the same single-slot guard as debit. There is no PIN, only cancellable pauses
			// of one and two seconds.
			if (currentTransaction != null) {
				listener.afficherMessage("Une opération est déjà en cours");
				ExampleResult er = new ExampleResult(new ExampleTransaction(ExampleTransaction.Type.UNKNOWN) {});
				er.success = false;
				return er;
			}
			currentTransaction = new ExampleTransaction.TransactionCredit(montant);
			ExampleResult rep = new ExampleResult(currentTransaction);
			try {
				sleep(1000);
				listener.afficherMessage("Crédit " + ((float) montant / 100) + " euros");
				sleep(2000);
			} catch(CanceledException e){
				listener.afficherMessage("Annulation de l'opération en cours..");
				Utils.sleep(2000);
				// CanceledException is thrown only while cancelOperation is set, and
				// cancelCurrentOperatiopn clears it only after currentTransaction is null. So the
				// field is still non-null at this point.
				cancelOperation.success = true;
				currentTransaction.success = false;
				currentTransaction.save();
				currentTransaction = null;
				return rep;
			}

			listener.afficherMessage("Transaction approuvée");
			Utils.sleep(2000);
			rep.success = true;
			currentTransaction.success = true;
			currentTransaction.save();
			currentTransaction = null;
			return rep;
		}

		/**
		 * Transaction d'annulation
		 * Emulation de l'affichage renvoyé par le SDK
		 * @param id_transaction l'id de la transaction à annuler
		 * @param listener
		 * @return un ExampleResult (mon objet custom contenant les infos de la transaction)
		 */
		private static ExampleResult annulation(long id_transaction, SDKListener listener) {
			if (currentTransaction != null) {
				listener.afficherMessage("Une opération est déjà en cours");
				ExampleResult er = new ExampleResult(new ExampleTransaction(ExampleTransaction.Type.UNKNOWN) {});
				er.success = false;
				return er;
			}

			// The annulation is itself recorded as a transaction, and its idTransaction extra
			// points to the debit it reverses.
			currentTransaction = new ExampleTransaction.TransactionAnnulation(id_transaction);
			ExampleResult rep = new ExampleResult(currentTransaction);
			try {
				sleep(1000);
				// startExecuteTransaction passes -1 when the id extra is missing or unreadable, so
				// the check against zero or below turns that case into INVALID_PARAMETERS. Bank
				// keys are the id as text, which is why a long works for the lookup.
				if (id_transaction <= 0 || banque.getTransaction(id_transaction) == null) {
					rep.type = ExampleResult.ResultType.INVALID_PARAMETERS;
					currentTransaction.success = false;
					currentTransaction.addExtra("error", rep.type);
					currentTransaction.save();
					currentTransaction = null;
					return rep;
				}

				// Only successful debits not yet annulled can be annulled. Credits, cheque controls,
				// other annulations and failed or already annulled debits give INVALID_OPERATION.
				if (banque.getTransaction(id_transaction).type != ExampleTransaction.Type.DEBIT
						|| !banque.getTransaction(id_transaction).success
						|| dejaAnnulee(id_transaction)) {
					rep.type = ExampleResult.ResultType.INVALID_OPERATION;
					currentTransaction.success = false;
					currentTransaction.addExtra("error", rep.type);
					currentTransaction.save();
					currentTransaction = null;
					return rep;
				}

				// After this point the annulation can still be cancelled during the two-second
				// pause, and it is then saved as failed.
				listener.afficherMessage("Annulation " + id_transaction);
				sleep(2000);
			} catch(CanceledException e){
				listener.afficherMessage("Annulation de l'opération en cours..");
				Utils.sleep(2000);
				cancelOperation.success = true;
				currentTransaction.success = false;
				currentTransaction.save();
				currentTransaction = null;
				return rep;
			}

			listener.afficherMessage("Transaction approuvée");
			Utils.sleep(1000);
			rep.success = true;
			currentTransaction.success = true;
			currentTransaction.save();
			currentTransaction = null;
			return rep;
		}

		/**
		 * Transaction de contrôle de chèque
		 * Emulation de l'affichage renvoyé par le SDK
		 * @param cmc7
		 * @param listener
		 * @return
		 */
		private static ExampleResult controleCheque(String cmc7, SDKListener listener) {
			// Not placed in currentTransaction, so a cheque control neither blocks nor is blocked
			// by a running debit, credit or annulation. Its pause uses Utils.sleep, so a stop
			// request does not interrupt it.
			ExampleTransaction transaction = new ExampleTransaction.TransactionControleCheque(cmc7);
			ExampleResult rep = new ExampleResult(transaction);

			listener.afficherMessage("Contrôle en cours..");
			Utils.sleep(2000);
			// A null or empty cmc7 is the only case rejected as malformed.
			if (!chequeWellFormed(cmc7)) {
				rep.type = ExampleResult.ResultType.INVALID_PARAMETERS;
				transaction.addExtra("error", rep.type);
				transaction.success = false;
				transaction.save();
			}
			else {
				// Each cmc7 is accepted once. Controlling "123" succeeds the first time and gives
				// CHEQUE_ALREADY_ACCEPTED the second time, even after a restart, because the list
				// is saved.
				for (String c : banque.chequesAcceptes) {
					if (c.equals(cmc7)) {
						rep.type = ExampleResult.ResultType.CHEQUE_ALREADY_ACCEPTED;
						transaction.addExtra("error", rep.type);
						transaction.success = false;
						transaction.save();
						return rep;
					}
				}
				// The accepted list is written by banque.save, and transaction.save writes the
				// whole bank again, now with the new transaction.
				banque.chequesAcceptes.add(cmc7);
				banque.save();
				rep.success = true;
				transaction.success = true;
				transaction.save();
			}
			return rep;
		}

		/**
		 * Annulation de l'opération en cours...
		 * @param listener
		 * @return un ExampleResult (mon objet custom contenant les infos de la transaction)
		 */
		private static ExampleResult cancelCurrentOperatiopn(SDKListener listener) {
			// Runs on the thread that called doStopTransaction and blocks it, polling every 100 ms
			// until the running operation has saved itself and freed currentTransaction.
			if (currentTransaction == null) {
				listener.afficherMessage("Aucune opération en cours");
				ExampleResult er = new ExampleResult(new ExampleTransaction(ExampleTransaction.Type.UNKNOWN) {});
				er.success = false;
				return er;
			}

			//Bon il faut que je mette un token de chaque côté pour voir si l'annulation est ok
			//A partir de la je lock ma transaction.
			//Je release dans la "bonne transaction" (celle dont on a eu l'annulation et qui lance l'annulation)
			createCancelOperation();
			// The result carries the id of the cancel record, which is never saved to the bank.
			ExampleResult rep = new ExampleResult(cancelOperation);
			while (currentTransaction != null) {
				Utils.sleep(100);
			}
			//"Release"
			rep.success = cancelOperation.success;
			if (rep.success) {
				listener.afficherMessage("Opération annulée");
			}
			// Cleared only after the running operation has finished. While it stays set, any new
			// operation's cancellable pauses would throw immediately.
			cancelOperation = null;
			return rep;
		}

		private static void createCancelOperation() {
			cancelOperation = new ExampleTransaction.CancelCurrentOperation();
		}

		/**
		 * Scans every stored transaction. Only successful annulations count, so a failed or
		 * cancelled annulation does not block a new attempt. Both ids are compared as text, so the
		 * result does not depend on the numeric type stored in the extras.
		 */
		private static boolean dejaAnnulee(long id_transaction) {
			for (ExampleTransaction t : banque.transactions.values()) {
				if (t.type == ExampleTransaction.Type.ANNULATION && t.success
						&& String.valueOf(id_transaction).equals(String.valueOf(Utils.JSONUtils.get(t.extras, "idTransaction")))) {
					return true;
				}
			}
			return false;
		}

		private static boolean chequeWellFormed(String cmc7) {
			return cmc7 != null && !cmc7.isEmpty();
		}

		/**
		 * Implemented by ExempleListener. There, saisirCode and question block the calling thread
		 * until the handler answers.
		 */
		public interface SDKListener {
			String saisirCode();

			/**
			 * Affiche une question
			 * @param question
			 * @param options à remplacer plus tard par un objet simple
			 * @return Object <- valeur qui a été envoyée en retour par le listener
			 */
			Object question(String question, Pair<String, Object>[] options);

			void afficherMessage(String message);
		}

		/**
		 * Custom mon JSON
		 */
		public interface JSONable{
			JSONObject toJSON();
		}

		/**
		 * An unreadable date gives the epoch, so a bad stored date never stops the bank from
		 * loading.
		 */
		private static Date getDate(String dateString) {
			try {
				return dateFormatter.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				return new Date(0);
			}
		}

		/**
		 * Holds one operation. Operations create it with the current time as id and date; the bank
		 * loader rebuilds it from JSON.
		 */
		private static abstract class ExampleTransaction {
			//A compléter à votre guise avec tous les éléments dont vous avez besoin pour stocker les résultats :)

			public enum Type {
				UNKNOWN(-1),
				DEBIT(0),
				CREDIT(1),
				ANNULATION(2),
				CONTROLE_CHEQUE(3),
				CANCEL_OPERATION(4);
				private int id;

				Type(int id) {
					this.id = id;
				}

				/**
				 * Null or unknown names map to UNKNOWN instead of throwing, because valueOf's
				 * exception is swallowed.
				 */
				static Type get(String name) {
					try {
						return Type.valueOf(name);
					} catch (Exception e) {}
					return UNKNOWN;
				}

				/**
				 * Only the four kinds of operation that get persisted are rebuilt. UNKNOWN and
				 * CANCEL_OPERATION give null, and the bank loader skips null.
				 */
				private static ExampleTransaction create(JSONObject jsonObject) {
					Type type = get(Utils.JSONUtils.getString(jsonObject, "type"));
					switch (type) {
						case DEBIT:
							return new TransactionDebit(jsonObject);
						case CREDIT:
							return new TransactionCredit(jsonObject);
						case ANNULATION:
							return new TransactionAnnulation(jsonObject);
						case CONTROLE_CHEQUE:
							return new TransactionControleCheque(jsonObject);
					}
					return null;
				}
			}

			private String				id;						// simple timestamp
			private Type 					type;					// un Type de la liste plus haut
			private Date 					date;
			/**
			 * Defaults to true. Every operation sets it explicitly before saving.
			 */
			private boolean				success			= true;
			/**
			 * Holds the operation's parameter (montant, idTransaction or cmc7) and, on failure, an
			 * "error" entry set to the ResultType.
			 */
			private JSONObject extras = new JSONObject();

			private ExampleTransaction(Type type) {
				this.id = String.valueOf(System.currentTimeMillis());
				this.type = type;
				this.date = new Date();
			}

			/**
			 * The date starts at the epoch and is replaced only when the JSON has a "date" key.
			 */
			private ExampleTransaction(JSONObject jsonObject) {
				this.id = Utils.JSONUtils.getString(jsonObject, "id");
				this.type = Type.get(Utils.JSONUtils.getString(jsonObject, "type"));
				this.success = Utils.JSONUtils.getBoolean(jsonObject, "success");
				this.date = new Date(0);
				this.extras = Utils.JSONUtils.getJSONObject(jsonObject, "extras");
				if(jsonObject.has("date")){
					this.date = ExempleSDK.getDate(Utils.JSONUtils.getString(jsonObject, "date"));
				}
			}

			/**
			 * JSONable values are stored as their JSON form. Anything else, such as a long or a
			 * ResultType, is passed to Utils.JSONUtils.put unchanged.
			 */
			public void addExtra(String key, Object value) {
				if(value instanceof JSONable){
					Utils.JSONUtils.put(extras, key, ((JSONable) value).toJSON());
				}
				else {
					Utils.JSONUtils.put(extras, key, value);
				}
			}

			/**
			 * Produces the same keys that the JSON constructor reads. extras is left out when it
			 * is empty.
			 */
			private JSONObject toJSON(){
				JSONObject result = new JSONObject();
				Utils.JSONUtils.put(result, "id", id);
				Utils.JSONUtils.put(result, "type", type.name());
				Utils.JSONUtils.put(result, "date", dateFormatter.format(date));
				Utils.JSONUtils.put(result, "success", success);
				if(extras.length() > 0){
					Utils.JSONUtils.put(result, "extras", extras);
				}
				return result;
			}

			public static class TransactionDebit extends ExampleTransaction {
				private TransactionDebit(long montant) {
					super(Type.DEBIT);
					addExtra("montant", montant);
				}
				private TransactionDebit(JSONObject jsonObject){
					super(jsonObject);
				}
			}

			public static class TransactionCredit extends ExampleTransaction {
				private TransactionCredit(long montant) {
					super(Type.CREDIT);
					addExtra("montant", montant);
				}
				private TransactionCredit(JSONObject jsonObject){
					super(jsonObject);
				}
			}

			public static class TransactionAnnulation extends ExampleTransaction {
				private TransactionAnnulation(long id_transaction) {
					super(Type.ANNULATION);
					addExtra("idTransaction", id_transaction);
				}
				private TransactionAnnulation(JSONObject jsonObject){
					super(jsonObject);
				}
			}

			public static class TransactionControleCheque extends ExampleTransaction {
				private TransactionControleCheque(String cmc7) {
					super(Type.CONTROLE_CHEQUE);
					addExtra("cmc7", cmc7);
				}
				private TransactionControleCheque(JSONObject jsonObject) {
					super(jsonObject);
				}
			}

			public static class CancelCurrentOperation extends ExampleTransaction {
				private CancelCurrentOperation() {
					super(Type.CANCEL_OPERATION);
				}
				private CancelCurrentOperation(JSONObject jsonObject) {
					super(jsonObject);
				}
			}

			/**
			 * Goes through the static banque, so saving requires init's loader thread to have run.
			 */
			private void save(){
				ExempleSDK.banque.saveTransaction(this);
			}
		}

		/**
		 * idTransaction is copied from the transaction when the result is created. type stays
		 * DEFAULT unless an operation sets a specific error, so a cancelled operation reports
		 * "DEFAULT".
		 */
		private static class ExampleResult {
			// A compléter à votre guise avec tous les éléments dont vous avez besoin après une transaction

			public enum ResultType {
				DEFAULT,
				CHEQUE_ALREADY_ACCEPTED,
				INVALID_PARAMETERS,
				INVALID_OPERATION,
				WRONG_CODE,
			}
			private ResultType type = ResultType.DEFAULT;
			private String						idTransaction;
			private boolean						success			= false;

			private ExampleResult(ExampleTransaction transaction){
				this.idTransaction = transaction.id;
			}
		}

		private static class ExampleBanque {
			/**
			 * LinkedHashMap keeps the order in which ids were first inserted, so the bank activity
			 * lists transactions in that order, and re-saving an existing id does not move it.
			 */
			private Map<String, ExampleTransaction> transactions = new LinkedHashMap<>();
			private List<String>										chequesAcceptes = new ArrayList<>();

			private ExampleBanque() {
				// The whole bank lives under one preference key, as one JSON object with a
				// "transactions" array and a "cheques" array, each read only if present.
				JSONObject jsonObject = (JSONObject) SharedPrefs.getPref(ExempleSDK.context, "examplesdk_banque", new JSONObject());
				if(jsonObject.has("transactions")){
					JSONArray array = Utils.JSONUtils.getJSONArray(jsonObject, "transactions");
					for (int i = 0; i < array.length(); i++) {
						ExampleTransaction transaction = ExampleTransaction.Type.create(Utils.JSONUtils.getJSONObject(array, i));
						if(transaction != null){
							transactions.put(transaction.id, transaction);
						}
					}
				}
				if(jsonObject.has("cheques")){
					JSONArray array = Utils.JSONUtils.getJSONArray(jsonObject, "cheques");
					for (int i = 0; i < array.length(); i++) {
						chequesAcceptes.add(Utils.JSONUtils.getString(array, i));
					}
				}
			}

			private ExampleTransaction getTransaction(long idTransaction) {
				// les transactions sont indexées par leur id sous forme de texte
				return transactions.get(String.valueOf(idTransaction));
			}

			/**
			 * Adds or replaces the transaction under its id, then rewrites the whole bank, so
			 * every save costs a full serialisation.
			 */
			private void saveTransaction(ExampleTransaction transaction) {
				transactions.put(transaction.id, transaction);
				save();
			}

			private JSONObject toJSON(){
				JSONObject result = new JSONObject();
				JSONArray arrayTransactions = new JSONArray();
				for (ExampleTransaction transaction : transactions.values()) {
					Utils.JSONUtils.put(arrayTransactions, transaction.toJSON());
				}
				Utils.JSONUtils.put(result, "transactions", arrayTransactions);

				JSONArray arrayCheques = new JSONArray();
				for (String cmc7 : chequesAcceptes) {
					Utils.JSONUtils.put(arrayCheques, cmc7);
				}
				Utils.JSONUtils.put(result, "cheques", arrayCheques);
				return result;
			}

			private void save(){
				JSONObject jsonObject = toJSON();
				SharedPrefs.savePref(ExempleSDK.context, "examplesdk_banque", jsonObject);
			}

			/**
			 * Empties both collections and persists the empty bank.
			 */
			private void reset(){
				transactions.clear();
				chequesAcceptes.clear();
				save();
			}

			private void open(Activity context){
				Toast.makeText(context, "Ouverture de la banque..", Toast.LENGTH_SHORT).show();
				context.startActivity(new Intent(context, BanqueActivity.class));
			}

			/**
			 * Reads and resets the static banque directly, so it shows whatever the SDK has loaded
			 * in this process.
			 */
			public static class BanqueActivity extends Activity {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					setTheme(R.style.Theme_AppCompat_NoActionBar);
					setContentView(R.layout.banque_activity);

					fillContent();

					findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final UIBuiltIn	popup = new UIBuiltIn(BanqueActivity.this);
							popup.onQuestion("Supprimer toutes les données de la banque ?", "oui", "annuler", new Result<Boolean>() {
								@Override
								public void run(Boolean param) {
									popup.dismiss();
									// A null answer is treated the same as "no".
									if(param != null && param){
										banque.reset();
										// The list is rebuilt after the reset, so the emptied bank
										// shows on screen at once.
										fillContent();
									}
								}

								@Override
								public void cancel() {
									popup.dismiss();
								}
							});

						}
					});

					findViewById(R.id.btnQuitter).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Calls the parent's back behaviour directly, because this class
							// overrides onBackPressed to do nothing.
							BanqueActivity.super.onBackPressed();
						}
					});
				}

				@Override
				public void onBackPressed() {
					// Retour désactivé : on quitte via le bouton dédié
				}

				/**
				 * Removes every row, then adds one view per stored transaction, so each call shows
				 * the current state of the bank.
				 */
				private void fillContent() {
					ViewGroup containerTransactions = (ViewGroup) findViewById(R.id.containerTransactions);
					containerTransactions.removeAllViews();
					for (ExampleTransaction transaction : banque.transactions.values()) {
						containerTransactions.addView(createViewTransaction(transaction));
					}
				}

				private View createViewTransaction(ExampleTransaction transaction) {
					View result = getLayoutInflater().inflate(R.layout.banque_activity_item_transaction, null, false);
					// Each row shows id and date, then type and success, then one line chosen by
					// type. UNKNOWN and CANCEL_OPERATION rows get no third line.
					String txt = transaction.id + " : " + dateFormatter.format(transaction.date);
					txt += "\n" + transaction.type.name() + "   " + transaction.success;
					switch (transaction.type){
						case DEBIT:
						case CREDIT:
							txt += "\nMontant : " + Utils.JSONUtils.get(transaction.extras, "montant");
							break;
						case ANNULATION:
							txt += "\nTransaction source : " + Utils.JSONUtils.get(transaction.extras, "idTransaction");
							break;
						case CONTROLE_CHEQUE:
							txt += "\nCmc7 : " + Utils.JSONUtils.get(transaction.extras, "cmc7");
							break;
					}

					((TextView)result.findViewById(R.id.txtTransaction)).setText(txt);
					return result;
				}
			}
		}

		private static class CanceledException extends Exception {
		}
	}

	/**
	 * Each new device calls init again, which reloads the bank from preferences into a new
	 * ExampleBanque on a background thread.
	 */
	public ExampleDevice() {
		super(PaymentDeviceType.EXAMPLE);
		ExempleSDK.init(RCTpe.getContext());
	}

	private class ExempleListener implements ExempleSDK.SDKListener {
		@Override
		public void afficherMessage(String message) {
			getHandler().displayMessage(message);
		}

		@Override
		public Object question(final String message, final Pair<String, Object>[] values) {
			return LockableObject.start(new LockableObject.ILocked() {
				@Override
				public void run(final LockableObject lockTask) {
					getHandler().question(message, values[0].first, values[1].first, new PaymentDevice.Result<Boolean>() {
						@Override
						public void run(Boolean reponse) {
							if (reponse != null) {
								lockTask.release(reponse ? values[0].second : values[1].second);
							}
							else {
								cancel();
							}
						}

						@Override
						public void cancel() {
							lockTask.release(null);
						}
					});
				}
			});
		}

		@Override
		public String saisirCode() {
			return (String) LockableObject.start(new LockableObject.ILocked() {
				@Override
				public void run(final LockableObject lockTask) {
					// A dismissed PIN pad releases null, which ExempleSDK.saisirCode turns into a
					// CanceledException.
					getHandler().pinPad("Saisir code", 2, 1, false, false, true, new PaymentDevice.Result<String>() {
						@Override
						public void run(String code) {
							lockTask.release(code);
						}

						@Override
						public void cancel() {
							lockTask.release(null);
						}
					});
				}
			});
		}
	}

	@Override
	protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation operation, long montant, Currency currency, String invoice, String emailPhoneClient, Extra[] extra) {

		ExempleSDK.ExampleResult rep = null;
		if (operation == PayCodes.PaymentOperation.DEBIT) {
			long[] montantFinal = new long[1];
			montantFinal[0] = montant;
			rep = ExempleSDK.debit(montantFinal[0], listener);
		}
		else if (operation == PayCodes.PaymentOperation.CREDIT) {
			rep = ExempleSDK.credit(montant, listener);
		}
		else if (operation == PayCodes.PaymentOperation.ANNULATION) {
			// Stays -1 when the extra is absent, unparseable or of another type. The cast, the
			// unboxing of null or the parse throws, and the exception is swallowed. A String "42"
			// becomes 42, and a Long is used as is; annulation then answers INVALID_PARAMETERS for
			// -1.
			long idTransaction = -1;
			try{
				Object id_ext = Extra.get(extra, "idTransaction");
				if(id_ext instanceof String) {
					idTransaction = Long.parseLong(String.valueOf(id_ext));
				}
				else {
					idTransaction = (Long) id_ext;
				}
			}
			catch (Exception e){ }
			rep = ExempleSDK.annulation(idTransaction, listener);
		}
		else {
			getHandler().error("Opération impossible sur ce terminal");
			return;
		}
		//Une fois qu'on a notre objet réponse, il faut simplement l'insérer dans les résultats
		getHandler().getResult().addExtra("idTransaction", String.valueOf(rep.idTransaction));
		if (rep.success) {
			getHandler().success(Operation.TypeSuccess.TRANSACTION);
		}
		else {
			// The error message is the ResultType name, for example "WRONG_CODE" after three wrong
			// PINs.
			getHandler().error(rep.type.name());
		}
	}

	@Override
	protected void startExecuteConfiguration(Activity activity, String message) {
		// Configuration reuses the initialisation dialogue.
		startExecuteInitialisation(activity, message);
	}

	@Override
	public void startExecuteInitialisation(Activity activity, String message) {
		getHandler().displayMessage("Initialisation..");
		Utils.sleep(2000);

		String rapport = Utils.getString(getHandler().getContext(), R.string.rapport_init);
		// Appends one line per step, so the report ends with "Connexion... OK<br/>Monétique...
		// OK<br/>Appairage... OK<br/>".
		List<String> steps =  Arrays.asList(new String[]{"Connexion", "Monétique", "Appairage"});
		Iterator<String> iterator = steps.iterator();
		while(iterator.hasNext()){
			rapport += iterator.next() + "... OK<br/>";
		}

		getHandler().question(rapport,Utils.getString(getHandler().getContext(), R.string.validate), null, new Result<Boolean>() {
			@Override
			public void run(Boolean param) {
				// Any answer to the report counts as a successful configuration. Only a cancel
				// reports an error.
				ExampleDevice.this.successConfiguration();
			}

			@Override
			public void cancel() {
				ExampleDevice.this.getHandler().error(Utils.getString(ExampleDevice.this.getHandler().getContext(), R.string.error_on_tpe));

			}
		});
	}

	@Override
	protected void startExecuteWeChat(Activity activity, PayCodes.PaymentOperation operation, long montant, Currency currency, String invoice, String emailPhoneClient, String string, String rctpeIdParam) {
		// Goes through the ordinary transaction path with no extras, so an annulation requested
		// this way gets id -1 and fails with INVALID_PARAMETERS.
		startExecuteTransaction(activity, operation, montant, currency, invoice, emailPhoneClient, null);
	}

	@Override
	protected void doStopTransaction(boolean userInitiated) {
		// Blocks until the running debit, credit or annulation has ended. When nothing is running,
		// it only shows "Aucune opération en cours".
		ExempleSDK.cancelCurrentOperatiopn(listener);
	}

	@Override
	public boolean canStopTransaction() {
		return true;
	}

	@Override
	public boolean hasControleCheque() {
		return true;
	}

	@Override
	public boolean hasWeChat() {
		return true;
	}

	@Override
	protected void startExecuteControleCheque(Activity activity, String cmc7, long montant, Currency currency, String invoice, Extra[] extra) {
		// Not guarded by the single operation slot, so it can run while a debit, credit or
		// annulation is in progress.
		ExempleSDK.ExampleResult rep = ExempleSDK.controleCheque(cmc7, listener);
		if (rep.success) {
			getHandler().success(Operation.TypeSuccess.TRANSACTION);
		}
		else {
			getHandler().error(rep.type.name());
		}
	}

	@Override
	public OnControleChequeResult.ControleCheque getControleCheque(OperationResult resultSDK) {
		// Maps the framework result directly: OK only when the result type is SUCCESS, KO
		// otherwise.
		if (resultSDK.type == OperationResult.Type.SUCCESS) {
			return OnControleChequeResult.ControleCheque.OK;
		}
		else {
			return OnControleChequeResult.ControleCheque.KO;
		}
	}

	@Override
	protected void startTypeCheckAppairage(String code, Runnable onReponseAppairage){
		//Un code d'appairage existe :
		onReponseAppairage.run();
	}

	@Override
	protected Options createOptions() {
		// Stores the list in the inherited options field before adding this device's two entries.
		options = super.createOptions();
		options.add(new Option(false, "Contrôle de chèque") {
			@Override
			protected void startExecute(final Activity activity, Object... objects) {
				// Asks for a cmc7, then runs a ControleCheque operation with a fixed amount of 100
				// in EUR and invoice "1". A confirmation popup appears only for an OK result.
				final UIBuiltIn ui = new UIBuiltIn(activity, "Contrôle");
				ExampleDevice.this.getHandler().setListener(ui);
				ExampleDevice.this.getHandler().input(new String[]{"Cmc7 du chèque"}, null, null, new Result<String[]>() {
					@Override
					public void run(String[] param) {
						OnControleChequeResult onResult = new OnControleChequeResult(ExampleDevice.this) {
							@Override
							public void onControleChequeResult(OperationResult result, ControleCheque controleCheque) {
								if(controleCheque == ControleCheque.OK){
									ui.onQuestion("Contrôle OK", "OK", null, new Result<Boolean>() {
										@Override
										public void run(Boolean param) {
											ui.dismiss();
										}

										@Override
										public void cancel() {}
									});
								}
							}
						};

						ExampleDevice.this.executeOperation(activity, onResult, Operation.ControleCheque(param[0], 100, Currency.EUR, "1"));


					}

					@Override
					public void cancel() {}
				});
			}
		});

		options.add(new Option(false, "Ouvrir la banque") {
			@Override
			protected void startExecute(Activity activity, Object... objects) {
				// Uses the static banque, so it needs init's loader thread to have finished.
				ExempleSDK.banque.open(activity);
			}
		});

		return options;
	}

	@Override
	public boolean needInitialisation() {
		// Tells the framework that this device needs initialisation.
		return true;
	}
}
