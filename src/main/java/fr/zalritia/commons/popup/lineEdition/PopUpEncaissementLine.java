/*
 * Base Android screen for editing one sale document line: label, quantity, unit price, tax rate,
 * comment and article characteristics. Subclasses supply the article, document line, current tax,
 * change checks and the save step. The inherited onCreate wires the views, then an on-screen
 * keypad types into whichever quantity or price field was tapped last. Permission checks lock
 * fields behind padlock icons. On validation the inputs are parsed and may need a permission if
 * the quantity drops. The save then runs marketing animation checks and, if needed, serial number
 * entry before the screen closes.
 */
package fr.zalritia.commons.popup.lineEdition;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.activities.article.ArticleCaracsFieldsManager;
import fr.zalritia.commons.activities.phone.AbstractPhoneModifLineActivity;
import fr.zalritia.commons.activities.popup.serial.PopupEditSerials;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class PopUpEncaissementLine extends RCActivity implements View.OnClickListener {

	/**
	 * Tax rate picked in the spinner; written only by the spinner's selection listener.
	 */
	protected LMBTaxe taxe;
	/**
	 * Field the numeric keypad currently types into; null until a field is tapped, and while null
	 * keypad presses do nothing.
	 */
	protected TextView lastTextViewClicked;
	/**
	 * True right after a field is tapped, so the next keypad press replaces the field's text
	 * instead of appending to it.
	 */
	protected boolean isChangeSelectedTextView;
	protected Spinner taxSpinner;
	protected Spinner tarifSpinner;
	protected LMBAdvancedSpinnerAdapter spinnerAdapter;
	/**
	 * Quantity compared with the document line's quantity in checkSNAndFinish; starts at zero
	 * here.
	 */
	protected BigDecimal prevQty = BigDecimal.ZERO;
	protected LinearLayout paramsContainer;
	protected LinearLayout caracContainer;
	protected ArticleCaracsFieldsManager articleCaracsFieldsManager;
	protected TextView txtCategorie;
	protected EditText libelle;
	protected TextView qty;
	protected TextView pu;
	protected EditText commentaire;
	private TextView txtCommentaire;
	protected View qtyCadenas;
	protected View puCadenas;
	protected View commentaireCadenas;
	protected View cadenasLibelle;
	private View pencilLibelle;
	private TextView ptot;
	private Button buttonEncaisser;
	private Button buttonAnnuler;
	private TextView txtTax;
	protected View taxCadenas;
	/**
	 * Set once any keypad key is pressed while the unit price field is selected; never cleared in
	 * this class.
	 */
	protected boolean isResetRemises;
	protected ModifLineDatas modifLineDatas;
	/**
	 * Characteristic values captured at the end of initCaracs, used by optionChanged as the
	 * baseline.
	 */
	Map<LMBCaracteristique, Object> linesCaracsPrev;
	/**
	 * Shared by every padlocked field. If a supervisor may step in, it asks for line-edit
	 * permission and passes refreshPermissions as the callback so the fields can be unlocked
	 * again. Otherwise it only shows an "authorisation required" toast.
	 */
	private View.OnClickListener onClickAskPermissions = view -> {
		if (ActionAccess.getInstance().interventionSuperviseur()) {
			PermissionsManager.getInstance().askPermissionEditLine(PopUpEncaissementLine.this, getDocLine(), PopUpEncaissementLine.this::refreshPermissions);
		} else {
			RCToast.makeText(this, CommonsCore.getResourceString(this, R.string.autorisation_requise));
		}
	};
	public static final String ARTICLE = "article";
	public static final String IS_DOC_LINE_PREPARATIONS = "is_preparations";
	public static final String IS_DOC_LINE_MENU = "is_menu";

	public static final String DEFAULT_DESIGNATION = "CHOISIR LA DESIGNATION";

	/**
	 * Tablet mode starts the activity class given by the bridge, with the line id packed into the
	 * extras by ModifLineDatas. Phone mode hands off to the phone activity instead.
	 */
	public static void open(Activity activity, long idDocLine) {
		if(CommonsCore.isTabMode()){
			Intent intent = new Intent(activity, ActivityBridge.getInstance().getModifLineActivityClass());
			intent.putExtras(ModifLineDatas.getDataBundle(idDocLine));
			activity.startActivity(intent);
		}else {
			AbstractPhoneModifLineActivity.open(activity, idDocLine);
		}

	}

	/**
	 * The order matters. initObject must run first because nearly every later step calls
	 * getArticle. Views are looked up before listeners and content use them. The total is computed
	 * only after loadContent fills the fields. refreshPermissions runs after initTax because it
	 * toggles the tax spinner and label, and it copies the comment text loaded earlier.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_modif_line);

		initObject();
		initContent();
		initListeners();
		loadContent();
		initKeypad();
		calculateTotAmt();
		initTarifSpinner();
		initTax();
		initDevise();
		refreshPermissions();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		addParamsLines();
		initFocus();
		initAppiumIds();
	}

	protected abstract void initObject();

	protected abstract void loadContent();

	//	/!\ editCom doit forcement exister
	protected void refreshPermissions() {
		refreshPermissions(null);
	}
	/**
	 * vendeurInputed is an extra seller whose admin rights count as well as the current seller's,
	 * or null. The method returns without changes when there is no current seller or article. Each
	 * section locks or unlocks one field from the article flag or either seller's admin right.
	 */
	protected void refreshPermissions(LMBVendeur vendeurInputed) {
		LMBVendeur vendeurActuel = VendeurHolder.getInstance().getCurrent();

		LMBArticle article = getArticle();
		if (vendeurActuel == null || article == null) return;
		// Gestion du libelle
		if ((!article.isVeEditLib() && !vendeurActuel.canAdminModifierLibelleLigne())
				&& (vendeurInputed == null || !vendeurInputed.canAdminModifierLibelleLigne()))  {
			libelle.setFocusable(false);
			libelle.setClickable(true);
			libelle.setLongClickable(false);
			libelle.setOnClickListener(onClickAskPermissions);

			pencilLibelle.setVisibility(View.GONE);
			cadenasLibelle.setVisibility(View.VISIBLE);
		} else {
			pencilLibelle.setVisibility(View.VISIBLE);
			libelle.setLongClickable(true);
			libelle.setEnabled(true);
			libelle.setFocusableInTouchMode(true);
			libelle.setOnClickListener(null);
			cadenasLibelle.setVisibility(View.GONE);
		}

		//Gestion quantite
		boolean isQuantityEditable = isVeEditQtyFromDocline();
		// Only acts when the quantity view is shown. The double negation means the field is
		// enabled only when the article allows quantity edits and isVeEditQtyFromDocline also
		// returns true.
		if(qty.getVisibility() == View.VISIBLE ) {
			if (!(!article.isVeEditQte() || !isQuantityEditable)) {
				qty.setEnabled(true);
				pu.setOnClickListener(textViewClickListener);
				qtyCadenas.setVisibility(View.GONE);
			} else {
				qty.setEnabled(false);
				qty.setOnClickListener(null);
				qtyCadenas.setVisibility(View.VISIBLE);
			}
		}

		// Gestion prix
		boolean canEdit = article.isVeEditPrix() || vendeurActuel.canAdminModifierPrixLigne() || (vendeurInputed != null && vendeurInputed.canAdminModifierPrixLigne());
		Log_Dev.tuleap.i(getClass(), "refreshPermissions", "Methode is called");
		if (canEdit) {
			pu.setFocusable(true);
			puCadenas.setVisibility(View.GONE);
			pu.setOnClickListener(textViewClickListener);
		} else {
			pu.setFocusable(false);
			puCadenas.setVisibility(View.VISIBLE);
			pu.setOnClickListener(onClickAskPermissions);
		}
		// Gestion TVA
		if (!article.isVeEditTVA() && !vendeurActuel.canAdminModifierTvaLigne()
				&& (vendeurInputed == null || !vendeurInputed.canAdminModifierTvaLigne())) {
			txtTax.setVisibility(View.VISIBLE);
			taxSpinner.setVisibility(View.INVISIBLE);
			taxCadenas.setVisibility(View.VISIBLE);
			txtTax.setOnClickListener(onClickAskPermissions);
		}else{
			txtTax.setVisibility(View.INVISIBLE);
			taxSpinner.setVisibility(View.VISIBLE);
			taxCadenas.setVisibility(View.GONE);
			txtTax.setOnClickListener(null);
		}
		// Gestion Commentaire
		if (!article.isVeAddCommentary() && !vendeurActuel.canAdminModifierCommentaireLigne()
				&& (vendeurInputed == null || !vendeurInputed.canAdminModifierCommentaireLigne())) {
			txtCommentaire.setVisibility(View.VISIBLE);
			txtCommentaire.setText(commentaire.getText());
			commentaire.setVisibility(View.INVISIBLE);
			txtCommentaire.setOnClickListener(onClickAskPermissions);
			commentaireCadenas.setVisibility(View.VISIBLE);
		}else{
			txtCommentaire.setVisibility(View.INVISIBLE);
			commentaire.setVisibility(View.VISIBLE);
			commentaireCadenas.setVisibility(View.GONE);
			txtCommentaire.setOnClickListener(null);
		}
	}


	private void initContent() {
		txtCategorie = findViewById(R.id.txt_categorie_article);
		libelle = findViewById(R.id.editLibelle);
		pencilLibelle = findViewById(R.id.icone_libelle);
		cadenasLibelle = findViewById(R.id.edit_libelle_cadenas);
		qty = findViewById(R.id.editQt);
		qtyCadenas = findViewById(R.id.editQty_cadenas);
		pu = findViewById(R.id.editPu);
		puCadenas = findViewById(R.id.editPu_cadenas);
		ptot = findViewById(R.id.editPt);
		commentaire = findViewById(R.id.editCom);
		txtCommentaire = findViewById(R.id.txtCom);
		commentaireCadenas = findViewById(R.id.editCom_cadenas);
		tarifSpinner = findViewById(R.id.editTarif);
		taxSpinner = findViewById(R.id.editTax);
		txtTax = findViewById(R.id.txtTax);
		taxCadenas = findViewById(R.id.editTax_cadenas);
		paramsContainer = findViewById(R.id.params_container);
		caracContainer = findViewById(R.id.caracs_container);
		buttonEncaisser = findViewById(R.id.buttonEncaisser);
		buttonAnnuler = findViewById(R.id.buttonAnnuler);

		// Attaches user-input logging to the label and comment fields.
		new LMLogSaisie(libelle, Log_User.Element.POPUP_EDIT_LINE_LIB);
		new LMLogSaisie(commentaire, Log_User.Element.POPUP_EDIT_LINE_COMMENTAIRE);

	}

	/**
	 * With line data present, the quantity is formatted to the article's quantity decimals;
	 * otherwise the plain BigDecimal text is shown.
	 */
	protected void updateQty(BigDecimal qty) {
		if (modifLineDatas != null) {
			this.qty.setText(LMBNumberDisplay.getDisplayableNumber(qty, modifLineDatas.article.getQteNbDecimales()));
		} else {
			this.qty.setText(qty.toPlainString());
		}
	}

	private void initListeners() {
		qty.setOnClickListener(textViewClickListener);
		// A default quantity registered for this article key overrides the field's text. If it is
		// locked, the click listener is removed so the keypad can never target the quantity.
		DefaultQuantity.DefautQteDatas datas = DefaultQuantity.get(getArticle().getKeyValue());
		if(datas != null){
			if(datas.lockQte){
				qty.setOnClickListener(null);
			}
			qty.setText(datas.defautQte.toPlainString());
		}
		buttonEncaisser.setOnClickListener(this);
		buttonAnnuler.setOnClickListener(v -> {
			Log_User.logClick(Log_User.Element.POPUP_EDIT_LINE_ANNULER);
			end();
		});
		pencilLibelle.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_EDIT_LINE_LIB) {
			@Override
			public void onClickDone(View view) {
				KeyboardUtils.showKeyboard(PopUpEncaissementLine.this.getActivity(), libelle);
				libelle.requestFocus();
			}
		});
		cadenasLibelle.setOnClickListener(onClickAskPermissions);
	}

	/**
	 * Every keypad key, the decimal comma included, shares one listener that reads the button's
	 * own text, so each label must be a digit or ",".
	 */
	private void initKeypad() {
		Button un = findViewById(R.id.un);
		Button deux = findViewById(R.id.deux);
		Button trois = findViewById(R.id.trois);
		Button quatre = findViewById(R.id.quatre);
		Button cinq = findViewById(R.id.cinq);
		Button six = findViewById(R.id.six);
		Button sept = findViewById(R.id.sept);
		Button huit = findViewById(R.id.huit);
		Button neuf = findViewById(R.id.neuf);
		Button zero = findViewById(R.id.zero);
		Button virgule = findViewById(R.id.virgule);
		un.setOnClickListener(numericPadClickListener);
		deux.setOnClickListener(numericPadClickListener);
		trois.setOnClickListener(numericPadClickListener);
		quatre.setOnClickListener(numericPadClickListener);
		cinq.setOnClickListener(numericPadClickListener);
		six.setOnClickListener(numericPadClickListener);
		sept.setOnClickListener(numericPadClickListener);
		huit.setOnClickListener(numericPadClickListener);
		neuf.setOnClickListener(numericPadClickListener);
		zero.setOnClickListener(numericPadClickListener);
		virgule.setOnClickListener(numericPadClickListener);

		Appium.setId(un, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_UN);
		Appium.setId(deux, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_DEUX);
		Appium.setId(trois, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_TROIS);
		Appium.setId(quatre, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_QUATRE);
		Appium.setId(cinq, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_CINQ);
		Appium.setId(six, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_SIX);
		Appium.setId(sept, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_SEPT);
		Appium.setId(huit, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_HUIT);
		Appium.setId(neuf, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_NEUF);
		Appium.setId(zero, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_ZERO);
		Appium.setId(virgule, Appium.AppiumId.MODIF_LINE_POPUP_CLAVIER_VIRGULE);

	}

	private void initFocus() {
		LMBArticle article = getArticle();
		// For articles valued by a unit reference other than "unite", the quantity field is
		// selected up front so the keypad types into it.
		if (article.getIdValorisation() > 0 && !article.getValorisation().getRef().equals("unite")) {
			qty.performClick();
		}
	}

	private void initTax() {
		LMBTaxe tax = getTva();
		// The free-entry article, and a line without a tax, fall back to the default rate.
		if (tax == null || getArticle().getKeyValue() == EncaissementLibre.getEncaissementLibre().getKeyValue()) {
			tax = TvaUtils.getDefaultTva();
		}

		// TvaUtils returns the rate list together with the position of the chosen rate. The same
		// entry drives both the spinner's selection and the read-only label.
		Pair<List<LMBTaxe>, Integer> tvaListAndTvaIndex = TvaUtils.getTvaListAndTvaIndex(tax);
		List<LMBTaxe> tvas = tvaListAndTvaIndex.first;
		spinnerAdapter = new LMBAdvancedSpinnerAdapter<>(tvas);
		taxSpinner.setAdapter(spinnerAdapter);
		taxSpinner.setSelection(tvaListAndTvaIndex.second);
		txtTax.setText(tvaListAndTvaIndex.first.get(tvaListAndTvaIndex.second).toString());
		taxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				taxe = tvas.get(i);
				if (taxe != null) {
					Log_User.logSaisie(Log_User.Element.POPUP_EDIT_LINE_TVA, taxe.getLibelle());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}
	protected void initTarifSpinner() {

	}
	private void initDevise() {
		// The unit price label gets " /" plus the valorisation abbreviation when the valorisation
		// is shown; the total label keeps the bare currency symbol.
		String symbole = DeviseHolder.getInstance().getCurrentTerminalDevise().getSymbole();
		String symp = symbole;
		if (getArticle() != null && getArticle().getValorisation().isShown()) {
			symp += " /" + getArticle().getValorisation().getAbrev();
		}
		((TextView) findViewById(R.id.devise)).setText(symp);
		((TextView) findViewById(R.id.devise_pt)).setText(symbole);
	}

	/**
	 * Greys the previously selected field, highlights the tapped one and makes it the keypad
	 * target.
	 */
	private View.OnClickListener textViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			isChangeSelectedTextView = true;
			if (lastTextViewClicked != null) {
				lastTextViewClicked.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
				lastTextViewClicked.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dr_arrondi_gris_clair));
			}
			lastTextViewClicked = (TextView) view;
			lastTextViewClicked.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.noir));
			lastTextViewClicked.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dr_arrondi_bleu));
		}
	};
	/**
	 * Input rules for the selected field. The first key after selecting a field clears it, and a
	 * first "," gives "0,". A lone "0" is replaced by a digit, and a second comma is ignored. Only
	 * digit keys recompute the total.
	 */
	private View.OnClickListener numericPadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String textToAdd = String.valueOf(((Button) view).getText());
			if (lastTextViewClicked != null) {
				if(lastTextViewClicked == pu) isResetRemises = true;
				if (isChangeSelectedTextView && textToAdd.equals(",")) {
					lastTextViewClicked.setText("0" + textToAdd);
					isChangeSelectedTextView = false;
				} else if (isChangeSelectedTextView) {
					lastTextViewClicked.setText("");
					isChangeSelectedTextView = false;
				}
				if (String.valueOf(lastTextViewClicked.getText()).equals("0") && !textToAdd.equals(",")) {
					lastTextViewClicked.setText(textToAdd);
				} else if (textToAdd.equals(",")) {
					if (!lastTextViewClicked.getText().toString().contains(",")) {
						lastTextViewClicked.append(",");
					}
				} else {
					// decimalCount includes the comma itself, because the substring starts at the
					// comma: "1,2" gives 2. A comma at position 0 is not counted.
					int decimalCount = 0;
					int indexVirgule = lastTextViewClicked.getText().toString().indexOf(",");
					if (indexVirgule > 0) {
						decimalCount = lastTextViewClicked.getText().toString().substring(indexVirgule).length();
					}
					// Trace with 2 price decimals and 0 quantity decimals. For "1,2" the count is
					// 2, and 2 <= 2, so the digit is appended. For "1,25" the count is 3, which
					// fails both article limits and the "< 3" fallback, so nothing more is typed.
					if ((getArticle() != null && (decimalCount <= getArticle().getQteNbDecimales() || decimalCount <= getArticle().getPriceNbDecimales())) || decimalCount < 3) {
						lastTextViewClicked.append(textToAdd);
					}
					calculateTotAmt();

				}
			}
		}
	};

	/**
	 * The total is shown as a hint, quantity times unit price. If either field cannot be parsed,
	 * for example when it is empty or holds only ",", the exception is printed and the hint keeps
	 * its previous value.
	 */
	protected void calculateTotAmt() {
		try {
			BigDecimal qte = getQtyOnScreen();
			BigDecimal puAffiche = getPuByQty(qte);
			ptot.setHint(LMBPriceDisplay.getDisplayablePrice(puAffiche.multiply(qte)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected BigDecimal getQtyOnScreen() {
		// new BigDecimal throws when the unformatted text is not a number; callers catch this.
		return new BigDecimal(LMBNumberDisplay.unformat(qty.getText().toString()));
	}

	/**
	 * This base version ignores qty and simply reads the unit price field.
	 */
	protected BigDecimal getPuByQty(BigDecimal qty) {
		return new BigDecimal(LMBNumberDisplay.unformat(pu.getText().toString()));
	}

	@Override
	protected boolean executeOnBackPressed() {
		Log_User.logClick(Log_User.Element.POPUP_EDIT_LINE_RETOUR);
		end();
		return true;
	}

	/**
	 * Hides the keyboard before finishing, so it does not stay open over the previous screen.
	 */
	private void end() {
		KeyboardUtils.hideKeyboard(this, qty);
		finish();
	}

	/**
	 * Validation steps: a blank label, or a quantity or price that fails to parse, shows a format
	 * error and stops. The price is converted by DeviseHolder for calculations before it is saved.
	 */
	@Override
	public void onClick(View v) {
		Log_User.logClick(Log_User.Element.POPUP_EDIT_LINE_VALIDER);

		if (StringUtils.isBlank(libelle.getText().toString())) {
			displayFormatError(getResources().getString(R.string.libelle));
			return;
		}


		BigDecimal qty;
		try {
			qty = new BigDecimal(LMBNumberDisplay.unformat(this.qty.getText().toString()));
		} catch (Exception e) {
			displayFormatError(getResources().getString(R.string.popup_quantite));
			return;
		}
		BigDecimal pu;
		try {
			pu = DeviseHolder.convertAmtForCalcul(new BigDecimal(LMBNumberDisplay.unformat(this.pu.getText().toString())));
		} catch (Exception e) {
			displayFormatError(getResources().getString(R.string.popup_pu));
			return;
		}

		// Lowering the quantity below the main line's quantity needs a permission when the current
		// seller lacks that right. The save then happens only inside the accepted callback, so
		// return skips the direct save below.
		if(modifLineDatas != null && modifLineDatas.mainLine != null  && !VendeurHolder.getCurrentVendeur().canAdminReduireQteLigneVente()) {
			if (modifLineDatas.mainLine.getQuantity().compareTo(qty) > 0) {
				PermissionsManager.getInstance().askPermissionEditLineQte(this, getDocLine(), new PermissionsManager.OnPermissionAccepted() {
					@Override
					public void accepted(boolean isPermissionOk, LMBVendeur vendeur) {
						if (isPermissionOk) {
							if (saveParams(libelle.getText().toString(), pu, qty)) {
								playAmAndFinish(qty, pu);
							}
						}
					}
				});
				return;
			}
		}

		// saveParams returning false leaves the screen open with nothing further run.
		if (saveParams(libelle.getText().toString(), pu, qty)) {
			playAmAndFinish(qty, pu);
		}
	}

	/**
	 * Builds the marketing triggers from what changed: a price change adds "prix", and a quantity
	 * or option change adds "article". With no trigger the progress indicator is dismissed and the
	 * screen ends at once. Otherwise the checks run, and onDone shows any resulting popups before
	 * the serial number step.
	 */
	private void playAmAndFinish(final BigDecimal qty, BigDecimal pu) {
		final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity()).showInView();
		AMApplicationListener listener = new AMApplicationListener(4l) {
			@Override
			public void onDone(AMApplicationResult result) {
				progressHUD.dismiss();
				if (result.somethingToPop) {
					new AMPopupsManager(new Runnable() {
						@Override
						public void run() {
							checkSNAndFinish(qty);
						}
					}).start(getActivity());
				} else {
					checkSNAndFinish(qty);
				}
			}
		};

		List<AnimationMarketing.Declencheur> declencheurs = new ArrayList<>();
		if (priceChanged(pu)) {
			Log_Dev.vente.i(PopUpEncaissementLine.class, "playAmAndFinish", "Le prix de l'article a \u00e9t\u00e9 chang\u00e9");
			Log_User.logSaisie(Log_User.Element.POPUP_EDIT_LINE_PRIX, pu.toPlainString());
			declencheurs.add(AnimationMarketing.Declencheur.prix);
		}
		if (qteChanged(qty) || optionChanged()) {
			if (qteChanged(qty))
				Log_Dev.vente.i(PopUpEncaissementLine.class, "playAmAndFinish", "La quantit\u00e9 de l'article a \u00e9t\u00e9 chang\u00e9e");
			if (optionChanged())
				Log_Dev.vente.i(PopUpEncaissementLine.class, "playAmAndFinish", "Les options de l'article ont \u00e9t\u00e9 chang\u00e9es");
			Log_User.logSaisie(Log_User.Element.POPUP_EDIT_LINE_QUANTITE, qty.toPlainString());
			declencheurs.add(AnimationMarketing.Declencheur.article);
		}
		if (declencheurs.size() > 0) {
			CheckAnimationMarketingAuto.getInstance().checkAMs(declencheurs, "PopupEncaissementLine " + declencheurs.toString(), listener);
		} else {
			progressHUD.dismiss();
			end();
		}
	}

	private void checkSNAndFinish(BigDecimal qty) {
		// The serial popup opens only when the quantity changed and the article manages serial
		// numbers. It also needs serials to be non-automatic, or prevQty to exceed the line
		// quantity: prevQty 5 against a line quantity of 3 gives 2 > 0, so it opens. The popup
		// ends the screen when it finishes; otherwise the screen ends directly.
		if (qteChanged(qty)
				&& getArticle().haveGestionSN()
				&& (
				!getArticle().getGestionSNAutomatique()
						||
						prevQty.subtract(getDocLine().getQuantity()).compareTo(BigDecimal.ZERO) > 0
		)
		) {

			// The cast assumes the document line is a sale line whenever serial numbers are
			// involved.
			new PopupEditSerials(this, (LMBDocLineVente) getDocLine(), getArticle(), new PopupEditSerials.OnSerialFinish() {
				@Override
				public void onFinish() {
					end();
				}
			}).show();

		} else {

			end();
		}
	}

	protected abstract LMBArticle getArticle();

	protected abstract boolean saveParams(String libelleSelectted, BigDecimal pu, BigDecimal qty);

	protected abstract LMBDocLineStandard getDocLine();

	/**
	 * Generates characteristic fields with a 10 dp right and bottom margin. Its selection
	 * callbacks do nothing here. Without line data, the fields start from all of the article's
	 * option and variant characteristics; otherwise they start from the main line's
	 * characteristics. The resulting map is kept as the optionChanged baseline.
	 */
	protected void initCaracs() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int dpValue = (int) DisplayUtils.convertDpToPixel(10.0f, getActivity());
		lp.setMargins(0, 0, dpValue, dpValue);
		articleCaracsFieldsManager = new ArticleCaracsFieldsManager(getActivity(), getArticle(), caracContainer, caracContainer, lp, LINE_STYLE.BASIC, InputGenerator.STYLE.BASIC, false, new ArticleCaracsFieldsManager.ArticlesCaracsListener() {
			@Override
			public void onCaracSelected(ModelArticleCarac modelArticleCarac) {
			}

			@Override
			public void onFound(List<LMBArticle> articles) {
			}
		});
		articleCaracsFieldsManager.generateFields(getActivity());
		if (modifLineDatas == null) {
			articleCaracsFieldsManager.notifyOnCaracSelected(getArticle().getAllCaracsOptionsDeclinaisons());
		} else {
			articleCaracsFieldsManager.initWithDocLineCarac(modifLineDatas.mainLine.getDocLineCaracs());
		}
		linesCaracsPrev = articleCaracsFieldsManager.getMapCaracs();
	}

	protected abstract LMBTaxe getTva();

	public void addParamsLines() {
	}

	private void displayFormatError(String errorField) {
		// Message is the prefix, the field name in French-locale lower case inside quotes, then
		// the suffix, with a back button.
		MessagePopupNice.show(PopUpEncaissementLine.this, getResources().getString(R.string.error_param_format_prefix) + " '" + errorField.toLowerCase(Locale.FRANCE) + "' " + getResources().getString(R.string.error_param_format_suffix), getResources().getString(R.string.back));
	}

	private void initAppiumIds() {
		Appium.setId(libelle, Appium.AppiumId.MODIF_LINE_POPUP_LIBELLE);
		Appium.setId(qty, Appium.AppiumId.MODIF_LINE_POPUP_QUANTITE);
		Appium.setId(commentaire, Appium.AppiumId.MODIF_LINE_POPUP_COMMENTAIRE);
		Appium.setId(pu, Appium.AppiumId.MODIF_LINE_POPUP_PRIX_UNITAIRE);
		Appium.setId(buttonEncaisser, Appium.AppiumId.MODIF_LINE_POPUP_BUTTON_VALIDER);
		Appium.setId(buttonAnnuler, Appium.AppiumId.MODIF_LINE_POPUP_BUTTON_ANNULER);
		Appium.setId(taxSpinner, Appium.AppiumId.MODIF_LINE_SPINNER_TVA);
	}

	protected abstract boolean qteChanged(BigDecimal qty);

	protected abstract boolean priceChanged(BigDecimal pu);

	/**
	 * Returns the edit-quantity flag of the first add-to-basket instance in the sale line's
	 * quantity details. Any other case returns true: no line data, no edit right, a line that is
	 * not a sale line, or no such instance.
	 */
	protected boolean isVeEditQtyFromDocline(){
		if(modifLineDatas != null && modifLineDatas.canEditQte() &&
				(modifLineDatas.mainLine instanceof LMBDocLineVente)){
			DetailsQte detailsQte = ((LMBDocLineVente)modifLineDatas.mainLine).getDetailsQte();
			if(detailsQte != null){
				List<DetailsQte.Instance> instances = detailsQte.getInstanceList();
				if(!instances.isEmpty()) {
					for (DetailsQte.Instance instance : instances) {
						if (instance instanceof DetailsQte.InstanceAjoutPanier) {
							return ((DetailsQte.InstanceAjoutPanier) instance).getVeEditQty();
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Indique si une caracteristique a change par rapport a linesCaracsPrev
	 */
	protected boolean optionChanged(){
		// Only characteristics present in both the baseline and the current map are compared, with
		// ObjectUtils.notEqual handling null values. A null or empty baseline always gives false.
		if(linesCaracsPrev != null && linesCaracsPrev.size() != 0 && articleCaracsFieldsManager != null){
			for(Map.Entry<LMBCaracteristique, Object> entry : articleCaracsFieldsManager.getMapCaracs().entrySet()){
				if(linesCaracsPrev.containsKey(entry.getKey())) {
					if (ObjectUtils.notEqual(linesCaracsPrev.get(entry.getKey()), entry.getValue())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fixed, uppercase designation choices, with DEFAULT_DESIGNATION first as the placeholder
	 * entry. Arrays.asList gives a fixed-size list, so add and remove throw.
	 */
	public static List<String> getDesignationList() {
		return Arrays.asList(
				DEFAULT_DESIGNATION,
				"ACCESSOIRE BEAUTE",
				"ACCESSOIRE PHOTO",
				"ACCESSOIRE POUSSETTE",
				"ACCESSOIRE SAC",
				"ACCESSOIRE TELEPHONE",
				"ACCESSOIRE VOYAGE",
				"ALIMENTATION",
				"ALLIANCE",
				"APPAREIL PHOTO",
				"ARGENTERIE",
				"BAGUE",
				"BANDOUILIERE",
				"BASKETS",
				"BOISSON ALCOOLISEE",
				"BONNET",
				"BOTTES/BOTTINES",
				"BOUCLE D OREILLE",
				"BOUTONS DE MANCHETTE",
				"BRACELET MONTRE",
				"BRACELET/GOURMETTE",
				"BRIQUET",
				"BROCHE",
				"CAMERA",
				"CARNET/AGENDA",
				"CARTABLE",
				"CASQUE",
				"CEINTURE",
				"CHAINE",
				"CHALE, ETOLE",
				"CHAPEAU/CASQUETTE",
				"CHAUSSETTES/COLLANTS/BAS",
				"CHAUSSONS",
				"CHAUSSURE",
				"CHEMISE",
				"CHEMISIER",
				"COLLIER",
				"COSMETIQUE/SOIN/MAQUILLAG",
				"COSTUME",
				"COUVRE PASSEPORT",
				"CRAVATE/NOEUD PAPILLON",
				"ETUI TELEPHONE",
				"FOULARD, ECHARPE",
				"GANTS",
				"JEANS",
				"JEUX/JOUET",
				"JUPE",
				"LINGE DE LIT",
				"LINGE DE TABLE",
				"LINGE DE TOILETTE",
				"LINGERIE",
				"LITERIE",
				"LIVRES",
				"LUNETTE",
				"MAILLOT DE BAIN",
				"MANTEAU",
				"MOBILIER",
				"MONTRE",
				"PANTALON",
				"PARAPHARMACIE",
				"PARFUM",
				"PARKA/BLOUSON",
				"PENDENTIF, CHARMS",
				"PETIT ELECTROMENAGER",
				"POCHETTE",
				"PORTE-BEBE",
				"PORTE-CARTE",
				"PORTE-CLE",
				"PORTE-DOCUMENT",
				"PORTEFEUILLE",
				"PORTE-MONNAIE",
				"POUSSETTE",
				"PULL",
				"PYJAMA",
				"RIDEAUX",
				"ROBE",
				"SAC A DOS",
				"SAC A MAIN",
				"SAC DE VOYAGE",
				"SHORT",
				"SOLITAIRE",
				"SOUS-V\u00caTEMENTS",
				"STYLO",
				"SWEAT-SHIRT/PULL/GILET",
				"TEE-SHIRT/POLO",
				"TELEPHONE",
				"TROUSSE",
				"USTENSILE CUISINE",
				"VAISSELLE",
				"VALISE",
				"VERRERIE/CRISTALLERIE",
				"VESTE"
		);
	}
}
