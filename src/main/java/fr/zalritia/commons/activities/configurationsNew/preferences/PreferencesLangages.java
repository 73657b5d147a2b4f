/*
 * Builds the configuration screen where the user picks the country, the interface language and the
 * default VAT rate, and lists the available VAT rates. getView inflates the layout and initContent
 * wires each spinner to a value held by MappingManager: ROVERCASH_ID_COUNTRY, CURRENT_LANGUAGE_ISO
 * and DEFAUT_TVA. Each spinner is pre-selected from the stored value before its listener is
 * attached. The first-selection flags let the listeners tell the initial selection callback apart
 * from real user choices. A country change may go through a confirmation, a permission request and
 * a save upload before changePays stores it. A confirmed language change restarts the app.
 */
package fr.zalritia.commons.activities.configurationsNew.preferences;

import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ListConfigAdapter;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.graphics.spinners.AdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PreferencesLangages extends ConfigurationWindow {

	private Spinner spinnerPays, spinnerLangage, spinnerTaxe;
	private TextView txtEditPaysOnlyBo;
	private ListView listViewTaux;

	private List<RoverCashLanguage.ROVERCASH_LANGUAGES> listLangages;
	private List<LMBPays> listPays;
	private String currentLocale;
	/**
	 * True while the language spinner is being set to the stored locale, so that the first
	 * selection callback does not open the restart popup; the listener clears it.
	 */
	private boolean isSpinnerInitialisation;

	/**
	 * Each of these three flags starts false so the first onItemSelected call, fired for the
	 * programmatic initial selection, is not logged as a user click; after that call the flag
	 * stays true.
	 */
	private boolean firstPaysSelection = false;
	private boolean firstLanguageSelection = false;
	private boolean firstTaxeSelection = false;

	public PreferencesLangages(final Activity activity, final ConfigurationWindowManager parentManager, int id) {
		super(activity, R.string.config_langages, parentManager, id);
	}

	@Override
	public View getView() {
		// Picks the tablet or phone layout from CommonsCore.isTabMode(); it is inflated without a
		// parent and not attached, and the caller places it.
		ViewGroup contentLayout = (ViewGroup) inflater.inflate(CommonsCore.isTabMode() ?
			R.layout.config_preferences_langages : R.layout.p_config_preferences_langages, null,
			false);

		initContent(contentLayout);
		return contentLayout;
	}

	/**
	 * The view fields must be found before the init methods run, because each of them reads or
	 * configures those views.
	 */
	public void initContent(ViewGroup layout) {
		spinnerPays = layout.findViewById(R.id.config_pref_locales_spinner_pays);
		txtEditPaysOnlyBo = layout.findViewById(R.id.txt_edit_pays_only_bo);
		spinnerLangage = layout.findViewById(R.id.config_pref_locales_spinner_langage);
		spinnerTaxe = layout.findViewById(R.id.config_taxes_spinner_taxe);
		listViewTaux = layout.findViewById(R.id.config_annuaire_list_taux);

		initPaysSpinner();
		initLangageSpinner();
		initTaxeSpinner();
		initAppiumIds();

		// In a demo profile the VAT rate list is never filled and its whole section is hidden.
		if (!ProfileHolder.isActiveProfileDemo()) {
			initListTaux();
		} else {
			View tauxView = layout.findViewById(R.id.config_taxes_layout_taux_TVA_dispo);
			tauxView.setVisibility(View.GONE);
		}
	}

	private void initPaysSpinner() {
		// The country list is loaded from the database only once and reused when this method runs
		// again to restore the spinner after a cancelled change.
		if (listPays == null) {
			listPays = UIFront.getListOf(new LMBSimpleSelect<>(LMBPays.class));
		}
		// Fallback position used when no country matches the stored country id; otherwise the loop
		// replaces it with the first matching index.
		int idxPays = 77;
		for (int i = 0; i < listPays.size(); i++) {
			if(listPays.get(i).getKeyValue() == MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY)){
				idxPays = i;
				break;
			}
		}

		spinnerPays.setAdapter(new LMBAdvancedSpinnerAdapter(listPays));
		spinnerPays.setSelection(idxPays);
		// For an LMB profile the country cannot be edited here: the spinner is disabled and
		// dimmed, the back-office-only notice stays visible and no listener is attached.
		if (RoverCashProfile.getActiveProfile().isLMBProfile()) {
			spinnerPays.setEnabled(false);
			spinnerPays.setAlpha(0.5f);
		} else {
			txtEditPaysOnlyBo.setVisibility(View.GONE);
			spinnerPays.setOnItemSelectedListener(onPaysClick);
		}
	}

	private final AdapterView.OnItemSelectedListener onPaysClick = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			if (firstPaysSelection) {
				Log_User.logClick(Log_User.Element.CONFIG_LANGUAGE_SPINNER_COUNTRY, ((LMBPays) spinnerPays.getSelectedItem()).getLib(activity));
			}
			firstPaysSelection = true;
			final LMBPays paysSelected = (LMBPays) spinnerPays.getSelectedItem();
			long idPaysActuel = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY);
			final LMBPays paysActuel = UIFront.getById(new LMBSimpleSelectById<>(LMBPays.class, idPaysActuel));
			// Selecting the country that is already stored does nothing, which also covers the
			// initial callback and the restore done by initPaysSpinner.
			if (paysSelected.getKeyValue() != idPaysActuel) {
				// Leaving France or its overseas territories for another country while the
				// legislation is active needs explicit confirmation, storage permissions and a
				// successful upload of saves before the change. Any other change is applied at
				// once.
				if (Legislation.isActive() && LMBPays.isFranceOuDomTom(idPaysActuel) && !LMBPays.isFranceOuDomTom(paysSelected.getKeyValue())) {
					String message = activity.getResources().getString(R.string.config_entreprise_popup_changement_pays_message, paysSelected.getLib(activity));
					String titre = activity.getResources().getString(R.string.config_entreprise_popup_changement_pays_titre);
					YesNoPopupNice popup = new YesNoPopupNice(message, titre);
					popup.setYesButtonText(activity.getResources().getString(R.string.yes_confirmer));
					popup.setNoButtonText(activity.getResources().getString(R.string.cancel));
					popup.setOnValidateListener((bool) -> {
						if (bool) {
							AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
								@Override
								public void onPermissionsGranted() {
									LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.loading));
									progressHUD.showInView();
									Legislation.SendSavesTask.send(activity, new Legislation.SendSavesTask.PostArchiveListener() {
										@Override
										public void onSuccess() {
											progressHUD.dismiss();
											// The country is changed only after the saves were
											// sent; on error only the message is shown and the
											// stored country stays as it was.
											changePays(paysActuel, paysSelected);
										}

										@Override
										public void onError(String errorMessage) {
											progressHUD.dismiss();
											MessagePopupNice.show(activity, errorMessage, activity.getResources().getString(R.string.error));
										}
									});
								}

								@Override
								public void onPermissionsRefused() {
									// Refusal or cancellation rebuilds the spinner from the
									// unchanged stored id, which moves the selection back to the
									// current country.
									initPaysSpinner();
								}
							}, AndroidUtils.getReadAndWritePermissions());
						} else {
							initPaysSpinner();
						}
					});
					popup.show(activity);
				} else {
					changePays(paysActuel, paysSelected);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	/**
	 * The new country id is written first, then the old norm name is read before
	 * Legislation.refreshInstance() and the new one after it, so the trace records both countries
	 * and both norm names.
	 */
	private void changePays(LMBPays old, LMBPays cur){
		MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY, cur.getKeyValue());
		if(Legislation.isActive()){
			String oldCodePays = old.getLib(activity);
			String olNFName = Legislation.getInstance().getNormeName();
			Legislation.refreshInstance();
			String newCodePays = cur.getLib(activity);
			String newNFName = Legislation.getInstance().getNormeName();
			JetNF.tracerJetChangerPays(oldCodePays,newCodePays,olNFName,newNFName);
		}
	}

	/**
	 * Languages flagged as GL-only are offered only when the application template is GL; every
	 * other language is always listed.
	 */
	private void initLangageSpinner() {
		listLangages = new ArrayList<>();
		for (RoverCashLanguage.ROVERCASH_LANGUAGES rcl : Arrays.asList(RoverCashLanguage.ROVERCASH_LANGUAGES.values())) {
			if (!rcl.isOnlyGL() || ApplicationTemplate.isGL()) {
				listLangages.add(rcl);
			}
		}
		AdvancedSpinnerAdapter.ConfigureSpinnerInterface configureSpinnerInterface = new AdvancedSpinnerAdapter.ConfigureSpinnerInterface<RoverCashLanguage.ROVERCASH_LANGUAGES>() {
			@Override
			public String getStringForDropDown(RoverCashLanguage.ROVERCASH_LANGUAGES object) {
				return object.getLib(activity);
			}

			@Override
			public String getStringForBaseView(RoverCashLanguage.ROVERCASH_LANGUAGES object) {
				return object.getLib(activity);
			}
		};

		AdvancedSpinnerAdapter adapter = new AdvancedSpinnerAdapter(LayoutInflater.from(activity), spinnerLangage, listLangages, configureSpinnerInterface);
		adapter.setBaseLayout(R.layout.spinner_base2, R.id.spinner_base_text);
		adapter.setDropdownLayout(R.layout.spinner_dropdown2, R.id.spinner_dropdown_text);

		adapter.build();
		currentLocale = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);
		// The flag must be set before the initial selection and before the listener is attached,
		// so the callback that follows sees it still true.
		isSpinnerInitialisation = Boolean.TRUE;
		initLanguageSpinnerOnLocaleLanguage();
		spinnerLangage.setOnItemSelectedListener(onLanguageSelectedListener);
	}

	private void initLanguageSpinnerOnLocaleLanguage() {
		for (int i = 0; i < listLangages.size(); i++) {
			// Uses String.matches, so the stored locale must match the whole locale string; the
			// first matching language is selected and the rest are skipped.
			if (currentLocale.matches(listLangages.get(i).getLocale().toString())) {
				spinnerLangage.setSelection(i);
				break;
			}
		}
	}

	private AdapterView.OnItemSelectedListener onLanguageSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			if (firstLanguageSelection) {
				Log_User.logClick(Log_User.Element.CONFIG_LANGUAGE_SPINNER_LANGUAGE, ((RoverCashLanguage.ROVERCASH_LANGUAGES) spinnerLangage.getSelectedItem()).getLib(activity));
			}
			firstLanguageSelection = true;
			final RoverCashLanguage.ROVERCASH_LANGUAGES language = (RoverCashLanguage.ROVERCASH_LANGUAGES) spinnerLangage.getSelectedItem();
			// A popup is shown only when the chosen locale differs from the stored one and the
			// initial selection is over. Every other call clears the initialisation flag, so the
			// first callback only ends the initialisation.
			if (!language.getLocale().toString().equals(currentLocale) && !isSpinnerInitialisation) {
				YesNoPopupNice popup = new YesNoPopupNice(activity.getResources().getString(R.string.restart), language.getLib(activity));
				popup.setOnValidateListener(b -> {
					if (b) {
						// On confirmation the language is switched, the database language is
						// updated to match, and the app is restarted so the new language applies
						// everywhere.
						RoverCashLanguage.switchCurrentLanguage(activity, language);
						RCCommons.updateBDDLanguage(activity, language);
						CommonsCore.restartApp(activity);
					}
				});
				popup.setYesButtonText(activity.getResources().getString(R.string.yes));
				popup.setNoButtonText(activity.getResources().getString(R.string.no));
				popup.show(activity);
			} else {
				isSpinnerInitialisation = Boolean.FALSE;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private void initTaxeSpinner() {
		// TvaUtils supplies both the rate list and the index to pre-select, so the spinner opens
		// on the default rate.
		Pair<List<LMBTaxe>, Integer> tvaListAndDefaultIndex = TvaUtils.getTvaListAndDefaultIndex();
		spinnerTaxe.setAdapter(new LMBAdvancedSpinnerAdapter(tvaListAndDefaultIndex.first));
		spinnerTaxe.setSelection(tvaListAndDefaultIndex.second);
		spinnerTaxe.setOnItemSelectedListener(onTaxeSelectedListener);
	}

	private final AdapterView.OnItemSelectedListener onTaxeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			if (firstTaxeSelection) {
				Log_User.logClick(Log_User.Element.CONFIG_LANGUAGE_SPINNER_TVA, ((LMBTaxe) spinnerTaxe.getSelectedItem()).getLibelle());
			}
			firstTaxeSelection = true;
			// Unlike logging, saving is not skipped on the first callback: the selected tax is
			// serialised to JSON and stored as the default VAT on every selection, the initial one
			// included.
			LMBTaxe tvaDefaut = (LMBTaxe) spinnerTaxe.getSelectedItem();
			JSONObject tvaDefautJson = LMBTaxe.toJSONObject(tvaDefaut);
			MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.DEFAUT_TVA, tvaDefautJson.toString());
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	/**
	 * Only the active VAT rates are shown, read-only as the false flag passes. The list view
	 * height is set from its rows after the adapter is attached.
	 */
	private void initListTaux() {
		List<LMBTaxe> listTaux = LMBTaxe.getTVAS();
		ListConfigAdapter adapter = new ListConfigAdapter(activity, listTaux, false);
		listViewTaux.setAdapter(adapter);
		UiUtils.setListViewHeightBasedOnChildren(listViewTaux);
	}

	/**
	 * Gives the three spinners fixed Appium identifiers so UI tests can locate them.
	 */
	private void initAppiumIds() {
		Appium.setId(spinnerPays, Appium.AppiumId.CONFIG_PREF_LOCAL_PAYS);
		Appium.setId(spinnerLangage, Appium.AppiumId.CONFIG_PREF_LOCAL_LANGAGE);
		Appium.setId(spinnerTaxe, Appium.AppiumId.CONFIG_PREF_LOCAL_TAUX_TVA_DEFAUT);
	}

}
