/*
 * Runs a client search screen with a form of text fields, a loyalty-card lookup (typed, scanned or
 * through card buttons) and a results panel with a list. A search can pass through up to three
 * stages in a fixed order: local, externe, tierce. Subclasses declare which stages exist and
 * provide the handlers that receive results. The base execute methods only log and record the
 * current stage in currentTypeSearch. Results come back through onEndResearch: a non-empty list
 * ends the sequence, and an empty one makes launchNextSearch start the next available stage with
 * the same values, or show the no-result view.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.PopupCardAction;
import fr.zalritia.commons.popup.PopupIdentifyClient;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientSearchUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ClientRechercheFragmentTemplate<client extends Client> extends LMBRefreshFragments {
	public static final int ADVANCED_SEARCH = 183;
	/**
	 * These three codes, along with REFRESH_PERMISSIONS, are the ones refresh reacts to.
	 */
	public static final int CLIENT_SELECTED = 138;
	public static final int DISPLAY_SEARCH = 514;
	public static final int SEARCH_CLIENT_BY_NAME = 541;

	/**
	 * Rebuilt at each launchNextSearch from values, with every availability allowed, so it always
	 * reflects the stage just started.
	 */
	protected SearchEngineParam lastSearchEngineParam;

	/**
	 * Maps column names to the text entered; replaced at each new search and reused unchanged by
	 * every later stage of the same sequence.
	 */
	private HashMap<String, String> values;
    private View layoutRecherche;
    private View layoutResultats;
    protected View loading;
    private View noInternet;
    private View noResult;
    /**
     * Null when no sequence is running; otherwise the last stage started, which decides both the
     * next stage and the label of the extend button.
     */
    private TypeSearch currentTypeSearch;
    private TextView btnEtendreRecherche;
    private View btnNouveauClient;
	protected ListView lstViewClients;
	/**
	 * Pairs each search column with its input; filled in initView, so startResearch and refresh
	 * need initView to have run first.
	 */
	private List<ColumnAndField> fields;

	protected Client clientSelected;

	public ClientRechercheFragmentTemplate(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
		super(activity, container, onDataRefresh);
	}

	@Override
	public View initView() {
		View view = getLayoutInflater().inflate(R.layout.fragment_clients_recherche, container, false);
        layoutRecherche = view.findViewById(R.id.layoutRecherche);
        layoutResultats = view.findViewById(R.id.layoutResultats);
        loading = view.findViewById(R.id.loadingRechercheClient);
        noInternet = view.findViewById(R.id.no_internet);
        noResult = view.findViewById(R.id.no_result);
        lstViewClients = (ListView) view.findViewById(R.id.annuaire_recherche_liste_clients);

		btnEtendreRecherche = (TextView) view.findViewById(R.id.btnEtendreRecherche);
		DisplayUtils.addRippleEffect(btnEtendreRecherche);

        btnNouveauClient = view.findViewById(R.id.btnNouveauClient);
        btnNouveauClient.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_RECHERCHE_CLICK_CLIENT_NEW) {
            @Override
            public void performClick(View v) {
                Log_User.logClick(Log_User.Element.CLIENT_ANNUAIRE_NOUVEAU_CLIENT);
                clientSelected = null;
                // Clearing the selection first means the creation screen opened through NO_CLIENT
                // cannot pick up a previously selected client.
                onDataRefresh.onDataRefresh(ClientsCreationFragment.NO_CLIENT);
            }
        });
        DisplayUtils.addRippleEffect(btnNouveauClient);

		View btnRetour = view.findViewById(R.id.btnRetour);
		btnRetour.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_RECHERCHE_CLICK_RETOUR) {
			@Override
			public void performClick(View v) {
				Log_User.logClick(Log_User.Element.CLIENT_ANNUAIRE_RESULTAT_RECHERCHE_RETOUR);
				displaySearch();
			}
		});
		DisplayUtils.addRippleEffect(R.color.gris_clair, btnRetour);

		// Returning false leaves the editor action unconsumed, so the field keeps its default
		// handling after the search starts.
		final TextView.OnEditorActionListener listener = (v, actionId, event) -> {
			if (KeyboardUtils.pressedEnter(actionId, event)) {
				startResearch();
			}
			return false;
		};

		this.fields = new ArrayList<>();

		TextView name = (TextView) view.findViewById(R.id.inputNom);
		new LMLogSaisie(name, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_NOM);
		name.setOnEditorActionListener(listener);
		fields.add(new ColumnAndField("nom", name));

		TextView firstName = (TextView) view.findViewById(R.id.inputPrenom);
		new LMLogSaisie(firstName, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_PRENOM);
		firstName.setOnEditorActionListener(listener);
		fields.add(new ColumnAndField("prenom", firstName));

		TextView phone = (TextView) view.findViewById(R.id.inputPhone);
		new LMLogSaisie(phone, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_TELEPHONE);
		phone.setOnEditorActionListener(listener);
		fields.add(new ColumnAndField("tel1", phone));

		TextView mail = (TextView) view.findViewById(R.id.inputEmail);
		new LMLogSaisie(mail, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_EMAIL);
		mail.setOnEditorActionListener(listener);
		fields.add(new ColumnAndField("mail", mail));

		TextView codePostal = (TextView) view.findViewById(R.id.inputCodePostal);
		new LMLogSaisie(codePostal, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_CODEPOSTAL);
		codePostal.setOnEditorActionListener(listener);
		fields.add(new ColumnAndField("cp", codePostal));

		TextView ville = (TextView) view.findViewById(R.id.inputVille);
		new LMLogSaisie(ville, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_VILLE);
		ville.setOnEditorActionListener(listener);
		fields.add(new ColumnAndField("ville", ville));

		// Shared by the typed card number, the scanner and the card buttons, so every card lookup
		// ends in the same handlers.
		final PopupIdentifyClient.SearchClientFidelite.OnClientFound onClientFound = new PopupIdentifyClient.SearchClientFidelite.OnClientFound() {
			@Override
			public void onClient(Client client) {
				onFoundSearchFid(client);
			}

			@Override
			public void onClientRH(Client client) {
				onFoundSearchFid(client);
			}

			@Override
			public void onClientGAX(Client client, String idGax, String nomVendeurGax) {
				// A client found through GAX is treated as not found here.
				onNotFound("Aucun client associé");
			}

			@Override
			public void onDummyFound(Client client, int idTicket, LMBHttpRequestNew.Origine origine) {
				onFoundSearchFid(client);
			}

			@Override
			public void onNotFound(String message) {
				// Ending with an empty list does not stop the flow: onEndResearch moves on to the
				// next stage, still using the card number as the only value.
				RCToast.makeText(activity, message, Toast.LENGTH_SHORT);
				onEndResearch(new ArrayList<Client>());
			}
		};

		final TextView cardNumber = (TextView) view.findViewById(R.id.inputCarteFidelite);
		new LMLogSaisie(cardNumber, Log_User.Element.CLIENT_ANNUAIRE_RECHERCHE_CLIENT_NUMERO);
		cardNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String input = cardNumber.getText().toString();
				// The lookup starts only on enter with a non-blank number.
				if (!StringUtils.isBlank(input)) {
					if (KeyboardUtils.pressedEnter(actionId, event)) {
						startSearchNumeroFidelite(input, onClientFound);
					}
				}
				return false;
			}
		});

		View more = view.findViewById(R.id.btnCarteFidelite);
		more.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_RECHERCHE_CLICK_CARD) {
			@Override
			public void performClick(View v) {
				ScannerUtils.startCamera(activity, new BarCodeListener() {
					@Override
					public void onBarCodeScanned(String input) {
						startSearchNumeroFidelite(input, onClientFound);
					}
				});
			}
		});
		DisplayUtils.addRippleEffect(more);

		ViewGroup containerCards = (ViewGroup) view.findViewById(R.id.containerCards);

		List<PopupCardAction.Card> cards = PopupCardAction.Card.get(activity, onClientFound);
		for (PopupCardAction.Card card : cards) {
			containerCards.addView(card.generateView(activity));
		}

		return view;
	}

	/**
	 * Offers the stage after the current one. LOCAL leads to externe and EXTERNE to tierce, when
	 * the subclass supports them; otherwise the button is hidden. With a null stage the button is
	 * left exactly as it was.
	 */
	private void refreshBtnEtendreRecherche() {
		if (currentTypeSearch != null) {
			switch (currentTypeSearch) {
				case LOCAL:
					if (hasClientExterneSearch()) {
						btnEtendreRecherche.setText(CommonsCore.getResourceString(activity, R.string.recherche_externe));
						setBtnEtendreRecherche(false);
					} else {
						btnEtendreRecherche.setVisibility(View.GONE);
					}
					break;
				case EXTERNE:
					if (hasClientTierceSearch()) {
						btnEtendreRecherche.setText(CommonsCore.getResourceString(activity, R.string.recherche_tierce));
						setBtnEtendreRecherche(true);
					} else {
						btnEtendreRecherche.setVisibility(View.GONE);
					}
					break;
				case TIERCE:
				default:
					btnEtendreRecherche.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * After a click, the stage runs and then the label is recomputed from the stage it recorded.
	 * For example, after LOCAL a click runs externe, which sets EXTERNE, so the button then offers
	 * tierce if available, or disappears.
	 */
	private void setBtnEtendreRecherche(final boolean isTierce){
		btnEtendreRecherche.setVisibility(View.VISIBLE);
		btnEtendreRecherche.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_RECHERCHE_CLICK_ETENDRE) {
			@Override
			public void performClick(View v) {
				noResult.setVisibility(View.GONE);
				onNoInternet(false);
				if(isTierce){
					executeClientTierceSearch();
				} else {
					executeClientExterneSearch();
				}
				refreshBtnEtendreRecherche();
			}
		});
	}

	private void displaySearch() {
		layoutRecherche.setVisibility(View.VISIBLE);
		layoutResultats.setVisibility(View.GONE);
		noResult.setVisibility(View.GONE);
	}

	/**
	 * Replaces the list adapter with a single-row adapter that marks the client as selected (its
	 * own key is the selected id) and has no click callback. The one-element list then ends the
	 * sequence.
	 */
	protected void onFoundSearchFid(Client client) {
		onClientSelectForShow(client);

		final Client fClient = client;
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Object getItem(int i) {
				return fClient;
			}

			@Override
			public long getItemId(int i) {
				return fClient.getKeyValue();
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup list) {
				return ClientPagingAdapterNew.generateLine(activity, fClient, list, convertView, pos, fClient.getKeyValue(), null);
			}
		};

		lstViewClients.setAdapter(adapter);

		onEndResearch(Arrays.asList(client));
	}

	private void startSearchNumeroFidelite(String numero, PopupIdentifyClient.SearchClientFidelite.OnClientFound onClientFound) {
		// Marking the local stage as done means that, if the card lookup reports not found, the
		// sequence resumes at externe with values holding only numero_fidelite.
		currentTypeSearch = TypeSearch.LOCAL;
		values = new HashMap<>();
		values.put("numero_fidelite", numero);

		loading(true);
		PopupIdentifyClient.SearchClientFidelite.run(activity, numero, null, false, null, onClientFound);
	}

	/**
	 * Lance la recherche à partir des champs renseignés
	 */
	private void startResearch() {
		noResult.setVisibility(View.GONE);
		onNoInternet(false);
		values = new HashMap<>();
		for (ColumnAndField field : fields) {
			if (StringUtils.isNotBlank(field.field.getText())) {
				values.put(field.column, field.field.getText().toString());
			}
		}
		// When every field is blank, nothing happens and the current view stays.
		if (values.size() <= 0) {
			return;
		}
		// A first name without a last name is refused with a message and no search starts.
		if (!StringUtils.isBlank(GetterUtil.getString(values, "prenom")) && StringUtils.isBlank(GetterUtil.getString(values, "nom"))) {
			RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.error_advanced_search_firstname), Toast.LENGTH_SHORT);
		} else {
			loading(true);
			launchNextSearch();
		}
	}

	/**
	 * Passe à l'étape de recherche suivante (locale, externe puis tierce)
	 */
	private void launchNextSearch() {
		// Picks the next stage from the last one. Null tries local, then externe, then tierce,
		// keeping the first the subclass supports. LOCAL tries externe, then tierce. EXTERNE tries
		// only tierce. After TIERCE, or when nothing is left, the stage resets to null and the
		// no-result view appears.
		lastSearchEngineParam = ClientSearchUtils.getClientSearchEngineParam(values, ClientSearchUtils.DisponibilityParam.ALL);
		if (currentTypeSearch == null && hasClientLocalSearch()) {
			executeClientLocalSearch(values);
		} else if ((currentTypeSearch == null || currentTypeSearch.equals(TypeSearch.LOCAL)) && hasClientExterneSearch()) {
			executeClientExterneSearch();
		} else if ((currentTypeSearch == null || !currentTypeSearch.equals(TypeSearch.TIERCE)) && hasClientTierceSearch()) {
			executeClientTierceSearch();
		} else {
			currentTypeSearch = null;
			loading(false);
			noResult.setVisibility(View.VISIBLE);
			lstViewClients.setVisibility(View.GONE);
		}
		refreshBtnEtendreRecherche();
	}

	/**
	 * True switches to the results panel with the spinner; false only hides the spinner and leaves
	 * both panels as they are.
	 */
	private void loading(boolean value) {
		KeyboardUtils.hideKeyboard(activity);
		if (value) {
            loading.setVisibility(View.VISIBLE);
            layoutRecherche.setVisibility(View.GONE);
            layoutResultats.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
	}

	/**
	 * The results panel is shown in both cases; an empty list goes straight on to
	 * launchNextSearch.
	 */
	protected void onEndResearch(List<? extends Client> clients) {
		layoutRecherche.setVisibility(View.GONE);
		layoutResultats.setVisibility(View.VISIBLE);

		if (clients.size() > 0) {
			loading(false);
			noResult.setVisibility(View.GONE);
			lstViewClients.setVisibility(View.VISIBLE);
			// Resetting the stage means the next search starts again from local.
			currentTypeSearch = null;
		} else {
			launchNextSearch();
		}
	}

	protected void onNoInternet(boolean value) {
		noInternet.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	private static class ColumnAndField {
		private String column;
		private TextView field;

		private ColumnAndField(String column, TextView field) {
			this.column = column;
			this.field = field;
		}

		/**
		 * Returns the text of the first field bound to the column, or null for a blank column or
		 * no match.
		 */
		private static String getValue(List<ColumnAndField> columnAndField, String column) {
			if (StringUtils.isBlank(column)) {
				return null;
			}
			for (ColumnAndField field : columnAndField) {
				if (column.equals(field.column)) {
					return field.field.getText().toString();
				}
			}
			return null;
		}

		/**
		 * Only the first field bound to the column is changed.
		 */
		private static void setValue(List<ColumnAndField> columnAndField, String column, String value) {
			if (StringUtils.isBlank(column)) {
				return;
			}
			for (ColumnAndField field : columnAndField) {
				if (column.equals(field.column)) {
					field.field.setText(value);
					break;
				}
			}
		}
	}

	@Override
	public void refresh(LMBRefreshData data) {
		switch (data.code) {
			case SEARCH_CLIENT_BY_NAME:
				// Prefills the last-name field without starting a search.
				ColumnAndField.setValue(fields, "nom", data.obj.toString());
				break;
			case DISPLAY_SEARCH:
				displaySearch();
				break;
			case REFRESH_PERMISSIONS:
				// The new-client button is shown only to a seller who can administer clients.
				btnNouveauClient.setVisibility(VendeurHolder.getCurrentVendeur().canAdminClients() ? View.VISIBLE : View.GONE);
				break;
			case CLIENT_SELECTED:
				clientSelected = (Client) data.obj;
				break;
		}
	}

    private enum TypeSearch {
        LOCAL, EXTERNE, TIERCE
    }

	// -----------------------------------------
	//       First : Local Research.
	// -----------------------------------------
	public void executeClientLocalSearch(HashMap<String, String> values) {
		Log_Dev.client.d(getClass(), "executeClientLocalSearch", "Map : " + values.toString());
		currentTypeSearch = TypeSearch.LOCAL;
	}

	abstract protected boolean hasClientLocalSearch();

	// -----------------------------------------
	//       Second : Externe Research.
	// -----------------------------------------
	protected void executeClientExterneSearch() {
		Log_Dev.client.d(getClass(), "executeClientExterneSearch");
		currentTypeSearch = TypeSearch.EXTERNE;
	}

	abstract protected boolean hasClientExterneSearch();

	// -----------------------------------------
	//       Third : Tierce Research.
	// -----------------------------------------
	protected void executeClientTierceSearch() {
		Log_Dev.client.d(getClass(), "executeClientTierceSearch");
		currentTypeSearch = TypeSearch.TIERCE;
	}

	abstract protected boolean hasClientTierceSearch();

	// -----------------------------------------
	//       Returns
	// -----------------------------------------
	abstract public void onClientExterneSelectForShow(final Client newClient);

	abstract public void onClientClickedForSelect(Client client);

	abstract public void onClientSelectForShow(Client client);

	@Override
	public Integer getIdFragment() {
		return CLIENT_RECHERCHE_FRAGMENT_ID;
	}

	protected int getIdClient() {
		// Returns -1 when no client is selected; otherwise the client's id_client data read as an
		// int.
		return clientSelected == null ? -1 : clientSelected.getDataAsInt("id_client");
	}
}
