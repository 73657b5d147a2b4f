/*
 * Shows a single input row for adding a free-entry line (label, quantity, unit price) to the
 * current document, or hides itself entirely when the config flag CAISSE_ENCAISSEMENT_LIBRE_ACTIVE
 * is off. initView builds everything once at construction, reading the Enabled styleable attribute
 * to decide whether the add button adds lines and whether the fields can be edited. The add button
 * and the DONE key on the price keyboard both lead to valider. When price and quantity are filled
 * in, valider builds an LMBArticle from the EncaissementLibre template, adds it through DocHolder,
 * posts the document to the displayer, notifies the listener and clears the inputs.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class EncaissementLibreLayout extends LinearLayoutCompat {

	/**
	 * Kept for the styled-attribute lookup, the disabled-state drawable and hiding the keyboard
	 * from listeners created later.
	 */
	private final Context context;
	private EditText edtEncaissementLibreLib;
	private DecimalEditText edtEncaissementLibreQte;
	private PriceEditText edtEncaissementLibrePrix;
	private ImageView imgEncaissementLibreAdd;
	/**
	 * Defaults to true and is overridden only by the XML Enabled attribute; it decides both which
	 * click listener the add button ends with and whether the three fields stay editable.
	 */
	private boolean isEnabled = true;
	/**
	 * Optional; while null, adding a line notifies no one.
	 */
	private EncaissementLibreListener listener;

	public void setOnListener(EncaissementLibreListener listener) {
		this.listener = listener;
	}

	public interface EncaissementLibreListener {
		void onEncaissementAdded();
	}

	/**
	 * Instances created in code have no attributes, so isEnabled stays true.
	 */
	public EncaissementLibreLayout(Context context) {
		super(context);
		this.context = context;
		initView(null);
	}

	public EncaissementLibreLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {

		if (attrs != null) {
			// The TypedArray is recycled in a finally block so it is released even if reading the
			// attribute throws.
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EncaissementLibreLayout, 0, 0);
			try {
				isEnabled = ta.getBoolean(R.styleable.EncaissementLibreLayout_Enabled, true);
			} finally {
				ta.recycle();
			}
		}

		// Read once per instance, so a later change to this config value does not show or hide an
		// existing row.
		Boolean encaissementLibreActif = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);

		if (encaissementLibreActif) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching, then added below after removeAllViews so the inflated
			// row is this layout's only child.
			View v = inflater.inflate(R.layout.encaissement_libre_layout, this, false);

			edtEncaissementLibreLib = v.findViewById(R.id.accueil_panier_edt_encaissement_libre_lib);
			edtEncaissementLibreLib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log_User.logClick(Log_User.Element.ENCAISSEMENT_LIBRE_LIB);
				}
			});

			edtEncaissementLibrePrix = v.findViewById(R.id.accueil_panier_edt_encaissement_libre_prix);
			edtEncaissementLibrePrix.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log_User.logClick(Log_User.Element.ENCAISSEMENT_LIBRE_PRIX);
				}
			});

			edtEncaissementLibreQte = v.findViewById(R.id.accueil_panier_edt_encaissement_libre_qte);
			edtEncaissementLibreQte.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log_User.logClick(Log_User.Element.ENCAISSEMENT_LIBRE_QTE);
				}
			});


			imgEncaissementLibreAdd = v.findViewById(R.id.accueil_panier_img_encaissement_libre_add);
			// This logging-only listener is what the button keeps when disabled; when enabled it
			// is replaced below, since a View holds a single click listener.
			imgEncaissementLibreAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log_User.logClick(Log_User.Element.ENCAISSEMENT_LIBRE_ADD);
				}
			});

			new LMLogSaisie(edtEncaissementLibreLib, Log_User.Element.ENCAISSEMENT_LIBRE_LIB);
			new LMLogSaisie(edtEncaissementLibreQte, Log_User.Element.ENCAISSEMENT_LIBRE_QTE);
			new LMLogSaisie(edtEncaissementLibrePrix, Log_User.Element.ENCAISSEMENT_LIBRE_PRIX);

			// Disabled rows get a different label background and non-editable fields, and the add
			// button only logs clicks.
			if (isEnabled) {
				imgEncaissementLibreAdd.setOnClickListener(onClickEncaissementLibreAdd);
			} else {
				edtEncaissementLibreLib.setBackground(ContextCompat.getDrawable(this.context, R.drawable.dr_solid_white_rounded));
				edtEncaissementLibreLib.setEnabled(isEnabled);
				edtEncaissementLibrePrix.setEnabled(isEnabled);
				edtEncaissementLibreQte.setEnabled(isEnabled);
			}


			// DONE on the price keyboard takes the same path as the add button; returning false
			// leaves the default editor-action handling in place.
			edtEncaissementLibrePrix.setOnEditorActionListener((textView, actionId, keyEvent) -> {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					KeyboardUtils.hideKeyboard(context, edtEncaissementLibrePrix);
					valider();
				}
				return false;
			});

			setAppiumsIds();

			removeAllViews();
			addView(v);
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the keyboard opened from the price field before validating, so the row ends in the
	 * same state as after the DONE key.
	 */
	private final OnClickListener onClickEncaissementLibreAdd = new LMOnClickListener(Log_User.Element.ENCAISSEMENT_LIBRE_ADD) {
		@Override
		public void onClickDone(View v) {
			KeyboardUtils.hideKeyboard(context, edtEncaissementLibrePrix);
			valider();
		}
	};

	/**
	 * Callers have already checked that price and quantity are not blank. An empty label falls
	 * back to the encaissement_libre resource string, and a comma in the price is turned into a
	 * dot before parsing, so "12,50" is read as "12.50" and then passed to
	 * DeviseHolder.convertAmtForCalcul. The same converted amount is used as the line price and as
	 * the manual tariff.
	 */
	private void addEncaissementLibre() {
		LMBArticle art = new LMBArticle();
		// Starts from a copy of the template article's data, then overrides label and TTC unit
		// price.
		art.setDatas(EncaissementLibre.getEncaissementLibre().getAllDatas());

		String libelle = GetterUtil.getString(edtEncaissementLibreLib.getText().toString().isEmpty() ? CommonsCore.getResourceString(getContext(), R.string.encaissement_libre) : edtEncaissementLibreLib.getText().toString());
		BigDecimal quantity = edtEncaissementLibreQte.getValue();
		BigDecimal unitPrice = DeviseHolder.convertAmtForCalcul(GetterUtil.getBigDecimal(edtEncaissementLibrePrix.getText().toString().replace(",", ".")));

		art.setLibelle(libelle);
		art.setPuTTC(unitPrice);
		art.upsertEncaissementLibreTaxe();

		art.setDatasMustBeEdited(false);
		art.setValorisationMustBeEdited(false);

		DocHolder.getInstance().addDocLineStdImpl(art, unitPrice, new DetailPuObject.TarifManuel(unitPrice), quantity, null);
		// A current document must exist once the line is added; otherwise an AssertionError is
		// thrown instead of posting null to the displayer.
		if(DocHolder.getInstance().getCurrentDoc() == null){
			throw new AssertionError();
		}
		LMBDisplayerManager.getInstance().post(DocHolder.getInstance().getCurrentDoc());

		// The listener runs last, after the document has been updated and posted.
		if(listener != null) listener.onEncaissementAdded();
	}

	/**
	 * For each view, empties the text, drops any pending keyboard composition and removes focus so
	 * the row is ready for the next entry.
	 */
	private void clearTextAndFocus(TextView... edt) {
		for (TextView edit : edt) {
			edit.setText("");
			edit.clearComposingText();
			edit.clearFocus();
		}

	}

	private void setAppiumsIds() {
		Appium.setId(edtEncaissementLibreLib, Appium.AppiumId.ENCAISSEMENT_EDT_ENCAISSEMENT_LIBRE_LIBELLE);
		Appium.setId(edtEncaissementLibreQte, Appium.AppiumId.ENCAISSEMENT_EDT_ENCAISSEMENT_LIBRE_QTE);
		Appium.setId(edtEncaissementLibrePrix, Appium.AppiumId.ENCAISSEMENT_EDT_ENCAISSEMENT_LIBRE_PRIX);
		Appium.setId(imgEncaissementLibreAdd, Appium.AppiumId.ENCAISSEMENT_BTN_AJOUTER_ENCAISSEMENT_LIBRE);
	}

	/**
	 * These setters write straight into the fields, which are only assigned when the config flag
	 * was on at construction.
	 */
	public void setLibelle(String libelle) {
		edtEncaissementLibreLib.setText(libelle);
	}

	/**
	 * toPlainString avoids exponent notation, so a quantity of 1E+1 is shown as "10" rather than
	 * "1E+1".
	 */
	public void setQuantite(BigDecimal quantite) {
		edtEncaissementLibreQte.setText(quantite.toPlainString());
	}

	public void setPrixUnitaire(BigDecimal prixUnitaire) {
		edtEncaissementLibrePrix.setText(prixUnitaire.toPlainString());
	}

	/**
	 * StringUtils.isBlank treats whitespace-only price or quantity as empty, while the label may
	 * stay empty. On failure a short toast is shown and the inputs are kept. The check and the add
	 * run inside the callback handed to ListenerUtils.initListener.
	 */
	public void valider() {
		ListenerUtils.initListener(getContext(),
				() -> {
					if(!StringUtils.isBlank(edtEncaissementLibrePrix.getText()) && !StringUtils.isBlank(edtEncaissementLibreQte.getText())){
						addEncaissementLibre();
						clearTextAndFocus(edtEncaissementLibreLib, edtEncaissementLibreQte, edtEncaissementLibrePrix);
					}
					else{
						RCToast.makeText(getContext(), CommonsCore.getResourceString(getContext(), R.string.erreur_encaissement_libre), Toast.LENGTH_SHORT);
					}
				}
		);
	}


}
