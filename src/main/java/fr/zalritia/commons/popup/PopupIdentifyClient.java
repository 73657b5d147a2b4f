/*
 * Shows a card-identification popup and turns a typed, camera-scanned or hardware-scanned number
 * into a client lookup, reporting the outcome through SearchClientFidelite.OnClientFound.
 * SearchClientFidelite.run picks the lookup by template: under GL it queries GLClientByCarte and
 * then GLHttpRequest.searchAdvancedByID, otherwise it reads the local clients table. runCofinoga
 * and runGax choose a payment device, and startPrelecture runs a Prelecture operation on it whose
 * successful card result is fed back into run. SelectClientAfterIdentify attaches the found client
 * to the current sale, and for RH and GAX clients first writes categoriel and matricule caracs on
 * the current document. PopupIdentifyClientLyfPay reuses the popup with no cards and sends input
 * to runLyfPay instead.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.zalritia.commons.R;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.SelectDevicePopup;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;
import fr.zalritia.core.marketPlace.modules.lyfPay.LyfPayClientIdentification;
import fr.zalritia.core.marketPlace.modules.lyfPay.LyfPayConsumerIdentificationRequest;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.GLClient.GLClientCaracs;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;
import fr.zalritia.tpe.utils.Utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import nfc.NFC;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also registered as a BarCodeListener in initOtherContent, so hardware scanner codes arrive
 * through onBarCodeScanned.
 */
public class PopupIdentifyClient extends PopupCardAction implements BarCodeListener {
	
	public PopupIdentifyClient(Activity activity, SearchClientFidelite.OnClientFound listener) {
		// Both constructors pass an empty string as the second argument; this one takes its title
		// from the carte_fidelite resource.
		super(activity, activity.getResources().getString(R.string.carte_fidelite), "", listener);
	}

	public PopupIdentifyClient(Activity activity, String title, SearchClientFidelite.OnClientFound listener) {
		super(activity, title, "", listener);
	}

	@Override
	protected void initCards() {
		// The card list is built with the same listener that receives lookup results.
		cards = Card.get(activity, listener);
	}

	@Override
	public void initOtherContent() {
		super.initOtherContent();
		// Runs however the dialog is closed, including the dismiss done before a
		// keyboard-triggered search.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface alertDialog) {
				KeyboardUtils.hideKeyboardAll(activity);
				Log_User.log(Log_User.Element.CLIENT_ANNUAIRE_CARTE_CLIENT, Log_User.Methode.CLIQUE, "dismiss");
			}
		});

		edtBarcode.setHint(R.string.saisir_numero_fid);
		// Numeric input, so the soft keyboard offers digits for the loyalty number.
		edtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtBarcode.setOnEditorActionListener((view, actionId, event) -> {
			// A null event returns false unless it is the Done action, so soft keyboards can
			// start a search too.
			if (event == null && actionId != EditorInfo.IME_ACTION_DONE) {
				return false;
			}
			// When event is null only the Done action reaches here, and the first operand
			// short-circuits, so event.getAction is never called on null.
			if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				// A blank entry shows a toast and leaves the dialog open; the validate button
				// below checks only isEmpty, so it lets whitespace-only text through to the
				// lookup.
				if (StringUtils.isBlank(edtBarcode.getText().toString())) {
					RCToast.makeText(activity, activity.getResources().getString(R.string.empty_search), Toast.LENGTH_SHORT);
					return false;
				}
				KeyboardUtils.hideKeyboard(activity, edtBarcode);
				// Unlike the validate button, the keyboard path closes the dialog before starting
				// the search.
				alertDialog.dismiss();
				loadClientFromFid(edtBarcode.getText().toString());
				return true;
			}
			return false;
		});
		new LMLogSaisie(edtBarcode, Log_User.Element.POPUP_CARTE_SAISIR_NUMERO_FID);

		viewScanner.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CARTE_SCANNER) {
			@Override
			public void performClick(View v) {
				// Camera results come back through onBarCodeScanned, the same entry point as the
				// hardware scanner.
				ScannerUtils.startCamera(activity, PopupIdentifyClient.this::onBarCodeScanned);
			}
		});

		btnValidate.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CARTE_VALIDER) {
			@Override
			public void performClick(View v) {
				if (edtBarcode.getText().toString().isEmpty()) {
					RCToast.makeText(activity, activity.getResources().getString(R.string.empty_search), Toast.LENGTH_SHORT);
				} else {
					loadClientFromFid(edtBarcode.getText().toString());
				}
			}
		});
		// Two scan sources feed the lookup: the hardware scanner via BarCodeListener and the dummy
		// scan field via the Scanned callback.
		new ScannerUtils(this).start(activity);
		initDummyForScan(new Scanned() {
			@Override
			public void result(String value) {
				loadClientFromFid(value);
			}
		});
		// Focus goes to the number field so typing or a keyboard-wedge scanner fills it directly.
		edtBarcode.requestFocus();
	}
	
	@Override
	public void onBarCodeScanned(String code) {
		loadClientFromFid(code);
	}

	/**
	 * Passes no DF71, isCofinoga false and no GAX type, so run treats the input as a plain loyalty
	 * number; subclasses override this to change the lookup.
	 */
	protected void loadClientFromFid(String numeroFiedelite){
		SearchClientFidelite.run(activity, numeroFiedelite, null, false, null, listener);
	}

	/**
	 * Listener that puts the identified client on the current sale, reporting through the given
	 * SelectClientListener.
	 */
	public static class SelectClientAfterIdentify implements SearchClientFidelite.OnClientFound {

		private Activity activity;
		private ListenerUtils.SelectClientListener listener;

		public SelectClientAfterIdentify(Activity activity, ListenerUtils.SelectClientListener listener) {
			this.activity = activity;
			this.listener = listener;
		}

		@Override
		public void onClient(Client client) {
			ListenerUtils.setClientForCurrentVente(activity, client, listener);
		}

		@Override
		public void onClientRH(Client client) {
			try {
				// RH case: caracNumMatricule is numero_matricule and gets the client's loyalty
				// number, categoriel gets getCategorielClient, and numero_carte_speciale is
				// removed from the document.
				onClientCategoriel(client,
						GLClientCaracs.numero_matricule.get(),
						GLClientCaracs.numero_carte_speciale.get(),
						client.getCategorielClient(),
						client.getNum_fidelite());
			} catch (Exception e) {
				Log_Dev.client.e(PopupIdentifyClient.class, "onClientRH", e.getMessage(), e);
			}
		}

		@Override
		public void onClientGAX(Client client, String typeClientGaxBin, String numeroFiedelite) {
			try {
				// Arguments are passed in swapped positions compared with onClientRH:
				// numero_carte_speciale receives numeroFiedelite, categoriel receives the GAX
				// type, and numero_matricule is the carac removed.
				onClientCategoriel(client,
						GLClientCaracs.numero_carte_speciale.get(),
						GLClientCaracs.numero_matricule.get(),
						typeClientGaxBin,
						numeroFiedelite);
			} catch (Exception e) {
				Log_Dev.client.e(PopupIdentifyClient.class, "onClientRH", e.getMessage(), e);
			}
		}

		/**
		 * Does nothing, and never calls listener.onSuccess, when all three caracs are null; the
		 * removal runs before the two setCaracValue calls.
		 */
		private void onClientCategoriel(Client client, LMBCaracteristique caracNumMatricule, LMBCaracteristique caracNumCarteSpe, String typeClient, String numero) {
			LMBCaracteristique caracCategoriel = GLClientCaracs.categoriel.get();
			if (caracCategoriel == null) {
				Log_Dev.client.w(SelectClientAfterIdentify.class, "onClientCategoriel", "La carac 'categoriel' n'a pas été trouvé en BDD");
			}
			if (caracNumMatricule == null) {
				Log_Dev.client.w(SelectClientAfterIdentify.class, "onClientCategoriel", "La carac 'numero' n'a pas été trouvé en BDD");
			}
			if (caracCategoriel != null || caracNumMatricule != null || caracNumCarteSpe != null) {
				try {
					// Any exception from this block, including a failed cast when the current
					// document is not an LMDocumentWithCarac, is logged below and onSuccess is
					// skipped.
					LMDocumentWithCarac doc = (LMDocumentWithCarac) DocHolder.getInstance().getNonNullCurrentDoc();
					if (caracNumCarteSpe != null) {
						doc.removeCarac(caracNumCarteSpe);
					}
					if (caracCategoriel != null) {
						Log_Dev.client.i(SelectClientAfterIdentify.class, "onClientCategoriel", "Ajout de la carac 'categoriel' : [" + typeClient + "]");
						doc.setCaracValue(caracCategoriel, typeClient);
					}
					if (caracNumMatricule != null) {
						Log_Dev.client.i(SelectClientAfterIdentify.class, "onClientCategoriel", "Ajout de la carac 'numero_matricule' : [" + numero + "]");
						doc.setCaracValue(caracNumMatricule, numero);
					}

					// Marketing animations with the contact trigger are checked only after the
					// caracs have been written to the document.
					CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.contact, "AccueilPanierFragment onClientCategoriel");

					// onSuccess is posted to the main looper whatever thread this runs on, so the
					// listener always executes on the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(client);
						}
					});

				} catch (Exception e) {
					Log_Dev.client.e(PopupIdentifyClient.class, "onClientCategoriel", e.getMessage(), e);
				}
			}
		}

		@Override
		public void onDummyFound(Client client, int idServicePossiblyKO, LMBHttpRequestNew.Origine origine) {

			// Only erreur and mauvaise_enseigne get a toast; every origin, including those two,
			// still ends in onClient, so the dummy client is put on the sale.
			switch (origine) {
				case erreur: {
					RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.service_id_client_indispo), Toast.LENGTH_SHORT);
					Log_Dev.client.w(PopupIdentifyClient.class, "onDummyFound", "Service identification client indisponible");
				}
				break;
				case mauvaise_enseigne : {
					RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.carte_mauvaise_enseigne), Toast.LENGTH_SHORT);
					Log_Dev.client.i(PopupIdentifyClient.class, "onDummyFound", "La carte n'appartient pas à la bonne enseigne");
				}
			}
			onClient(client);
		}

		@Override
		public void onNotFound(String messageNOK) {
			// Only shows the message; the sale is left unchanged.
			RCToast.makeText(activity, messageNOK, Toast.LENGTH_SHORT);
		}
	}

	public static class SearchClientFidelite {

		/**
		 * Result callbacks of a lookup: regular client, RH client, GAX card (client may be null),
		 * dummy client with its origin, or a not-found message.
		 */
		public interface OnClientFound {
			void onClient(Client client);
			void onClientRH(Client client);
			void onClientGAX(Client client, @Nullable String gaxCode, @Nullable String numeroFidelite);
			void onDummyFound(Client client, int idServicePossiblyKO, LMBHttpRequestNew.Origine origine);
			void onNotFound(String messageNOK);
		}

		/**
		 * Lets a startPrelecture caller handle a non-success terminal result itself instead of the
		 * generic error toast.
		 */
		public interface OnTpeError {
			void run(OperationResult result);
		}

		public static void run(@NonNull final Activity activity, @NonNull final String numeroFiedelite, @Nullable final String df71, boolean isCofinoga, @Nullable String typeClientGaxBin, final @NonNull OnClientFound listener) {
			// The GL path is asynchronous with a progress HUD; the other path queries the local
			// database synchronously on the calling thread.
			if (ApplicationTemplate.isGL()){
				final LMBSVProgressHUD progress = new LMBSVProgressHUD(activity);
				progress.showTest(activity, false, activity.getString(R.string.recherche_client_, numeroFiedelite));

				// df71 and isCofinoga are forwarded so the card search can use the terminal's card
				// data when the number came from a Prelecture.
				GLClientByCarte.get(activity, numeroFiedelite, df71, isCofinoga, new LMBHttpRequestNew.SearchClientListener() {
					@Override
					public void onDummyClient(Client dummyClient, int postErrorResId, LMBHttpRequestNew.Origine origine) {
						Log_Dev.client.i(SearchClientFidelite.class, "onDummyClient", "Gax : " + typeClientGaxBin);

						progress.dismiss();
						// A non-blank GAX type sends even a dummy client to onClientGAX instead of
						// onDummyFound.
						if (StringUtils.isNotBlank(typeClientGaxBin)) {
							listener.onClientGAX(dummyClient, typeClientGaxBin, numeroFiedelite);
						} else {
							listener.onDummyFound(dummyClient, postErrorResId, origine);
						}
					}

					@Override
					public void onNotFound(int errorCode, String errorMessage) {
						// When the card search finds nothing, the same number is retried as a
						// client ID through searchAdvancedByID.
						GLHttpRequest.ClientRequest.searchAdvancedByID(new GLHttpRequest.ClientRequest.SearchClientListener() {

							@Override
							protected void onError() {
								progress.dismiss();
								Log_Dev.client.i(SearchClientFidelite.class, "onError", "Client non trouvé par id : " + numeroFiedelite + " - Gax : " + typeClientGaxBin);
								if (StringUtils.isNotBlank(typeClientGaxBin)) {
									listener.onClientGAX(null, typeClientGaxBin, numeroFiedelite);
								} else {
									// errorMessage must not be null here since isEmpty is called
									// on it; an empty one is replaced by the carte_client_inconnue
									// string.
									listener.onNotFound(!errorMessage.isEmpty() ? errorMessage : CommonsCore.getResourceString(activity, R.string.carte_client_inconnue));
								}
							}

							@Override
							protected void onFound(List<GLClient> list) {
								progress.dismiss();
								Log_Dev.client.i(SearchClientFidelite.class, "onFound", "Client trouvé par id : " + numeroFiedelite);
								// Only the first match is used; a non-RH client from another
								// enseigne is swapped for a dummy client built with service id 0
								// and origine mauvaise_enseigne, and that dummy still goes to
								// onClient, not onDummyFound.
								if (list.size() > 0) {
									Client glClient = list.get(0);
									if (!glClient.isFromThisEnseigne() && !glClient.isClientRH()) {
										RCToast.makeText(activity, activity.getString(R.string.carte_mauvaise_enseigne), Toast.LENGTH_SHORT);
										glClient = GLClientByCarte.instanciateDummyClient(numeroFiedelite, isCofinoga, 0, LMBHttpRequestNew.Origine.mauvaise_enseigne);
									}
									listener.onClient(glClient);
								} else {
									// An empty result list is handled exactly like a request
									// error.
									onError();
								}
							}
						}, numeroFiedelite);
					}

					@Override
					public void onClientFound(Client client, boolean isRH) {
						progress.dismiss();
						Log_Dev.client.i(SearchClientFidelite.class, "onClientFound", "Client : " + client + " RH ? " + isRH);
						// RH clients go to onClientRH so the caller can write the RH caracs.
						if (isRH) {
							listener.onClientRH(client);
						} else {
							listener.onClient(client);
						}
					}

					@Override
					public void onAfficheMessage(String messageAAfficher) {
						// Only toasts the message; the progress HUD stays open and no listener
						// callback is made from here.
						RCToast.makeText(activity, messageAAfficher, Toast.LENGTH_SHORT);
					}
				});
			}
			else {
				// The number passes through SQLUtils.sqlEscapeString before being concatenated
				// into the query on numero_fidelite_programme with actif = 'true'.
				String sqlFid = SQLUtils.sqlEscapeString(numeroFiedelite);
				List<LMBClient> clientList = UIFront.getListOf(LMBClient.class, "SELECT * FROM clients as c "+
						" JOIN fidelite_comptes as cc ON cc.id_client = c.id_client"+
						" WHERE cc.numero_fidelite_programme = "+sqlFid+" AND actif = 'true'");

				// When several accounts share the number, the first row returned wins.
				if (clientList.size() > 0) {
					Client client = clientList.get(0);
					Log_Dev.client.d(PopupIdentifyClient.class, "loadClientFromFid", "Client trouvé grace au numéro fid "+numeroFiedelite + " : " + client.getNom_complet());
					listener.onClient(client);
				} else {
					Log_Dev.client.d(PopupIdentifyClient.class, "loadClientFromFid","Aucun dlient trouvé grace au numéro fid "+numeroFiedelite);
					// Both a toast and onNotFound fire, so a listener that also toasts shows two
					// messages.
					RCToast.makeText(activity, activity.getString(R.string.aucun_client_trouve), Toast.LENGTH_SHORT);
					listener.onNotFound(CommonsCore.getResourceString(activity, R.string.carte_client_inconnue));
				}
			}
		}

		public static void runLyfPay(@NonNull final Activity activity, @NonNull final String code, final @NonNull OnClientFound listener) {
			boolean actif = ModuleLyfPay.isActif();
			boolean identifClient = ModuleLyfPay.gestionClient();

			// Returns with no callback and no toast when the module is inactive, client management
			// is off, or getTypeFromCode does not recognise the code.
			if(!actif || !identifClient || LyfPayClientIdentification.getTypeFromCode(code) == null){
				return;
			}

			final LMBSVProgressHUD progress = new LMBSVProgressHUD(activity);
			progress.showTest(activity, false, activity.getString(R.string.recherche_du_client));
			LyfPayConsumerIdentificationRequest httpRequest = new LyfPayConsumerIdentificationRequest();
			httpRequest.search(code, new LyfPayConsumerIdentificationRequest.ConsumerListener() {
				@Override
				public void onFound(JSONObject response) {
					// The readable id from the response is the key used to find the matching
					// client through its third-party reference.
					String refClientTiers = LyfPayConsumerIdentificationRequest.getReadableId(response);
					if(StringUtils.isNotBlank(refClientTiers)){
						LMBClient.LMBClientTiers.getClientByRefClientTiers("LYFPAY", refClientTiers, new LMBClient.LMBClientTiers.ClientResult() {
							@Override
							public void onResult(Client client) {
								if(client != null) {
									progress.dismiss();
									// When present, the payment token is stored as volatile data
									// on the current document under lyfpay_payment_token before
									// onClient runs.
									String paymentToken = LyfPayConsumerIdentificationRequest.getPaymentToken(response);
                                    if(StringUtils.isNotBlank(paymentToken)){
                                        DocHolder.getInstance().getNonNullCurrentDoc().setDataVolatile("lyfpay_payment_token", paymentToken);
                                    }
									listener.onClient(client);
								} else {
									// A null client is reported through this resolver's
									// onNotFound, with its own message.
									onNotFound();
								}
							}

							@Override
							public void onNotFound() {
								progress.dismiss();
								listener.onNotFound("Le client LyfPay n'existe pas sur RoverCash");
							}
						});
					} else {
						// A blank readable id falls back to the outer onNotFound, which reports
						// client_pas_identifie.
						onNotFound();
					}
				}

				@Override
				public void onNotFound() {
					progress.dismiss();
					listener.onNotFound(activity.getString(R.string.client_pas_identifie));
				}
			});
		}
		
		public static void runCofinoga(final @NonNull Activity activity, final @NonNull OnClientFound listener){
			// Cofinoga reads use abordAfter false; runGax below uses true.
			List<RCPaymentDevice> devices = RCPaymentDevice.Utils.getPaymentDeviceUtilisableWithCofinoga();
			onDevicesCompatibles(activity, devices, PaymentDevice.TenderType.COFINOGA, false, listener);
		}

		public static void runGax(final @NonNull Activity activity, final @NonNull OnClientFound listener){
			List<RCPaymentDevice> devices = RCPaymentDevice.Utils.getPaymentDevicesUtilisablesWithGax();
			onDevicesCompatibles(activity, devices, PaymentDevice.TenderType.GAX, true, listener);
		}
		
		private static void onDevicesCompatibles(final @NonNull Activity activity, List<RCPaymentDevice> devices, final PaymentDevice.TenderType typeTender, final boolean abordAfter, final @NonNull OnClientFound listener){
			// With no compatible device only a toast is shown; the listener is never called.
			if(devices.isEmpty()){
				RCToast.makeText(activity, activity.getString(R.string.aucun_terminal_compatible), Toast.LENGTH_SHORT);
				return;
			}
			
			// A single device, or any device under SCO, starts at once with the first list entry;
			// otherwise the user picks one, which needs the activity to implement
			// NFC.ActivityListenable for the cast.
			if(devices.size() == 1 || ApplicationTemplate.isSCO()){
				startPrelecture(activity, devices.get(0), abordAfter, typeTender, listener);
			} else {
				SelectDevicePopup<RCPaymentDevice> selectTpe = new SelectDevicePopup<>((NFC.ActivityListenable) activity, devices, new SelectDevicePopup.OnDeviceSelectedListener<RCPaymentDevice>() {
					@Override
					public void onDeviceSelected(RCPaymentDevice paymentDevice) {
						startPrelecture(activity, paymentDevice, abordAfter, typeTender, listener);
					}
				});
				selectTpe.show();
			}
		}

		public static void startPrelecture(final @NonNull Activity activity, RCPaymentDevice device, final boolean abordAfter, final PaymentDevice.TenderType typeTender, final @NonNull OnClientFound listener){
			// Without an OnTpeError, a failed read shows the generic error_occur toast.
			startPrelecture(activity, device, abordAfter, typeTender, listener, null);
		}
		
		public static void startPrelecture(@NonNull final Activity activity, RCPaymentDevice device, final boolean abordAfter, final PaymentDevice.TenderType typeTender, final @NonNull OnClientFound listener, final OnTpeError onTpeError){
			
			OperationListener operationListener = new OperationListener() {
				@Override
				public void onResult(OperationResult operationResult) {
					if (operationResult.type == OperationResult.Type.SUCCESS) {
						// A successful read chains into run with the card's number, DF71, a
						// cofinoga flag from the card type and the resolved GAX type.
						SearchClientFidelite.run(activity, operationResult.getNumeroFidelite(), operationResult.getDF71(), operationResult.getCardType() == CardType.cofinoga, getGaxType(operationResult), listener);
					} else {
						if(onTpeError == null) {
							RCToast.makeText(activity, activity.getResources().getString(R.string.error_occur), Toast.LENGTH_SHORT);
						} else {
							onTpeError.run(operationResult);
						}
					}
				}

				private String getGaxType(OperationResult operationResult) {
					String typeCard = operationResult.getGaxType();
					// The GAX type from the result is preferred; loadGaxType is consulted only
					// when it is blank.
					return StringUtils.isBlank(typeCard) ? loadGaxType(operationResult.getCardType(), operationResult.getGaxCode()) : typeCard;
				}

				@Deprecated //Utilisé qu'en fallback quand le résultat ne fournit pas le type GAX
				private String loadGaxType(CardType cardType, String gaxCode) {
					// Scans the configured array for an entry whose code (or value when code is
					// blank) equals gaxCode; e.g. an entry with value X and type T returns T for
					// gaxCode X, an entry with blank type is skipped, and no match gives null.
					if(cardType == CardType.gax && !StringUtils.isBlank(gaxCode)) {
						JSONArray tab = RoverCashVariableInstance.IDENTIFICATION_CLIENT_GAX_BIN.get();

						for (int i = 0; i < tab.length(); i++) {
							JSONObject obj = JSONUtils.getJSONObject(tab, i);
							if (obj != null) {
								String bin = JSONUtils.getString(obj, "code");
								if (StringUtils.isBlank(bin)) {
									bin = JSONUtils.getString(obj, "value");
								}

								if (gaxCode.equals(bin)) {
									String type = JSONUtils.getString(obj, "type");
									if (StringUtils.isNotBlank(type)) {
										return type;
									}
								}
							}
						}
					}
					return null;
				}
			};
			// SCO wraps the default TPE UI to control messages and questions; other templates
			// attach a UIBuiltIn to the device and pass operationListener directly.
			if(ApplicationTemplate.isSCO()){

				// A one-element array lets the anonymous UI flip the flag; once set, later display
				// messages are dropped.
				final Boolean[] ended = {false};

				AddTPEProcess.DefaultUI ui = new AddTPEProcess.DefaultUI(activity) {

					// Remembered so it can be shown again after a question has been answered.
					private Object lastDisplayMessage;

					@Override
					public void onResult(OperationResult operationResult) {
						// The flag is set before super.onResult so display messages arriving from
						// then on are ignored; the lookup then runs through operationListener.
						ended[0] = true;
						super.onResult(operationResult);
						operationListener.onResult(operationResult);
					}

					@Override
					public void onDisplayMessage(Object message) {
						if(!ended[0]) {
							lastDisplayMessage = message;
							super.onDisplayMessage(message);
						}
					}

					@Override
					public void onQuestion(final String question, final String txtYes, final String txtNo, final PaymentDevice.Result<Boolean> result) {
						if(ApplicationTemplate.isSCO()){
							// The question is shown only after callVendeur runs its Runnable.
							SCOFonctionnalities.callVendeur(activity, question, false, new Runnable() {
								@Override
								public void run() {
									executeOnQuestion(question, txtYes, txtNo, result);
								}
							});
						} else {
							executeOnQuestion(question, txtYes, txtNo, result);
						}

					}

					private void executeOnQuestion(String question, String txtYes, String txtNo, PaymentDevice.Result<Boolean> result) {
						super.onQuestion(question, txtYes, txtNo, new PaymentDevice.Result<Boolean>() {
							@Override
							public void run(Boolean data) {
								result.run(data);
								// After an answer the last terminal message is redisplayed; a
								// cancel does not redisplay it.
								if(lastDisplayMessage != null)
									onDisplayMessage(lastDisplayMessage);
							}

							@Override
							public void cancel() {
								result.cancel();
							}
						});
					}
				};
				
				// Prelecture carries the current seller ID, abordAfter and the tender type; the
				// wrapping UI receives the result instead of operationListener.
				device.executeOperation(activity, ui, null, PaymentDevice.Operation.Prelecture(VendeurHolder.getCurrentID(), abordAfter, typeTender));
			} else {
				UIBuiltIn ui = new UIBuiltIn(activity, device.getName());
				device.setUIListener(ui);
				device.executeOperation(activity, operationListener, null, PaymentDevice.Operation.Prelecture(VendeurHolder.getCurrentID(), abordAfter, typeTender));
			}
		}
	}

	public static class PopupIdentifyClientLyfPay extends PopupIdentifyClient {

		public PopupIdentifyClientLyfPay(Activity activity, SearchClientFidelite.OnClientFound listener) {
			// Uses a fixed title instead of the carte_fidelite resource.
			super(activity, "Client LyfPay", listener);
		}

		@Override
		protected void initCards() {
			// An empty card list means the popup offers only typed or scanned input.
			cards = new ArrayList<>();
		}

		@Override
		protected void loadClientFromFid(String numeroFiedelite) {
			// Input goes to runLyfPay, which returns without any callback when the module is off
			// or the code type is unknown.
			SearchClientFidelite.runLyfPay(activity, numeroFiedelite, listener);
		}
	}
}
