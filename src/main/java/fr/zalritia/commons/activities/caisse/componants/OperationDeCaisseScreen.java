/*
 * Builds the screens that move money into or out of the cash drawer, the two cases selected by
 * operationType, and checks and submits what the user enters. The screen's content panes each
 * produce a ControleReglementType, and these are merged into one shared ControleDeCaisse.
 * validateOperationCaisse hands that ControleDeCaisse, along with the chosen
 * TiroirCaisseOperationType and its Infos, to OperationsDeCaisse.validateOperationInThread. On
 * success it can queue a printout, then shows a popup whose end runs onFinished. For a
 * prelevement, PrelevementScreen first shows a dialog built by ViewChoixTypeApportPrelevement that
 * fixes the operation type and its text inputs. Only afterwards does the base initContent build
 * the header tabs, which depend on that type.
 */
package fr.zalritia.commons.activities.caisse.componants;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.activities.caisse.componants.cheques.BaseChequeScreen;
import fr.zalritia.commons.activities.caisse.views.ControleView;
import fr.zalritia.commons.activities.caisse.views.SousPrelevementView;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.graphics.spinners.SimpleSpinnerAdapter;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.ValidationPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.terminal.MultiProcessPopup;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.caisse.CaisseReglementDeviseTotal;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleOperateurReglement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.RCCaisseMovesWrapper;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType.apport_transfert_caisse;
import static fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType.prelevement_transfert_caisse;

/**
 * Base for the deposit and withdrawal screens. Subclasses fix operationType, and
 * tiroirCaisseOperationType with its Infos must be set before initHeader runs, because the header
 * branches on it.
 */
public abstract class OperationDeCaisseScreen extends ScreenActivity {
	protected ViewGroup container;

	protected LMBVendeur currentVendeur;
	protected OperationsDeCaisse.OperationType operationType;
	protected ControleDeCaisse controleDeCaisse;
	protected TiroirCaisseOperation.TiroirCaisseOperationType tiroirCaisseOperationType;
	/**
	 * Starts as an empty Infos and is replaced either by the prelevement popup's Infos or, for an
	 * apport, by the cash view's Infos at validation.
	 */
	protected TiroirCaisseOperation.TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos = new TiroirCaisseOperation.TiroirCaisseOperationType.Infos();
	/**
	 * Not read on this screen except to pass it to each RCCaisseMovesWrapper built after a
	 * successful validation.
	 */
	protected List<CaisseReglementDeviseTotal> totalDevisesMoves;
	protected Runnable onFinished;

	/**
	 * Every header tab, including the synthesis tab; each tab's click wrapper walks this list to
	 * deselect all tabs before the tab's own listener runs.
	 */
	protected List<BoutonOperationDeCaisse> boutons = new ArrayList<>();
	/**
	 * The pane currently in container, or null while the synthesis view is shown or before any
	 * pane is set; saveCurrentControle and the lifecycle forwards skip a null pane.
	 */
	protected ReglementTypeScreen currentContent;
	/**
	 * Caches one pane per payment kind, so going back to a tab shows the same pane with what was
	 * already entered instead of building a new one.
	 */
	protected Map<ReglementsTypes, ReglementTypeScreen> contentByType = new HashMap<>();

	/**
	 * Read by validateOperationCaisse to decide whether to queue a printout; it is set from the
	 * synthesis toggle or from the cash view just before validation.
	 */
	private boolean imprimerRapport = false;

	public OperationDeCaisseScreen(MultiScreenActivity multiScreenActivity, OperationsDeCaisse.OperationType operationType, LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves, ControleDeCaisse controleDeCaisse) {
		super(multiScreenActivity);

		this.operationType = operationType;
		this.currentVendeur = vendeur;
		this.totalDevisesMoves = totalDevisesMoves;
		this.controleDeCaisse = controleDeCaisse;
	}

	public void setOnFinished(Runnable onFinished){
		this.onFinished = onFinished;
	}

	@Override
	public String getTitle() {
		// The title is the operationType's string resource in upper case.
		return getString(operationType.resId).toUpperCase();
	}

	@Override
	protected int getResLayoutId() {
		return R.layout.apport_prelevement_activity;
	}

	@Override
	protected void initContent(View root) {
		initHeader();
		initView();
	}

	protected void initHeader() {
		container = findViewById(R.id.layoutContainer);
		ViewGroup header = findViewById(R.id.header);
		// Only a prelevement can show header tabs; any other operationType hides the header and
		// relies on initView for its content.
		if (operationType == OperationsDeCaisse.OperationType.prelevement) {
			// A transfer withdrawal gets one tab per active incoming payment type, plus a
			// synthesis tab that reviews everything before validation.
			if (tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_transfert_caisse){
				findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
				header.removeAllViews();
				// Type IDs whose lookup returns null, or whose kind hasContent rejects, produce no
				// tab.
				List<Long> idsReglementsTypes = ReglementType.getEntrantsActifID();
				for (Long aLong : idsReglementsTypes) {
					ReglementType type = ReglementType.get(aLong);
					if(type != null) {
						BoutonReglementType boutonType = new BoutonReglementType(type);
						if (boutonType.hasContent()) {
							boutonType.initView();
							header.addView(boutonType.getView());
							boutons.add(boutonType);
						}
					}
				}
				// The first tab is selected and shown at once; updateContent does not block here
				// because currentContent is still null at this point.
				if (boutons.get(0) instanceof BoutonReglementType)
					updateContent((BoutonReglementType) boutons.get(0));

				// The synthesis tab first saves the open pane's controls into controleDeCaisse, so
				// the summary includes them. It then clears currentContent without pausing that
				// pane, so the next tab click skips checkControle.
				BoutonOperationDeCaisse boutonSynthese = new BoutonOperationDeCaisse(getActivity().getString(R.string.synthese).toUpperCase());
				boutonSynthese.initView();
				boutonSynthese.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CONTROLE_CLICK_SYNTHESE) {
					@Override
					public void performClick(View v) {
						saveCurrentControle();
						currentContent = null;
						container.removeAllViews();
						container.addView(new SyntheseScreen(getActivity(), controleDeCaisse) {
							@Override
							protected void onClickValider() {
								// The print choice is read from the synthesis toggle at the moment
								// of validation, before the operation is submitted.
								imprimerRapport = getImprimerRapport();
								validateOperationCaisse();
							}
						}.getView());
						// The click wrapper has already deselected every tab, so only the
						// synthesis tab ends up marked.
						boutonSynthese.setSelected(true);
					}
				});
				header.addView(boutonSynthese.getView());
				boutons.add(boutonSynthese);

			} else {
				// A withdrawal that is not a transfer has no tabs and shows only the cash pane.
				findViewById(R.id.layoutHeader).setVisibility(View.GONE);
				ReglementTypeScreen content = createEspecesContent();
				setContent(content);
			}
		}
		else{
			findViewById(R.id.layoutHeader).setVisibility(View.GONE);
		}
	}

	protected void initView() {
		// Only an apport gets a pane here; a prelevement was handled in initHeader, and any other
		// operationType leaves container empty.
		if (operationType == OperationsDeCaisse.OperationType.apport) {
			setContent(createEspecesContent());
		}
	}

	private ReglementTypeScreen createEspecesContent() {
		// Without a MonnayeurModel the user counts cash by hand in ControleEspecesScreen; when one
		// exists, MonnayeurOperationsScreen is used instead.
		return MonnayeurModel.get() == null ? new ControleEspecesScreen() : new MonnayeurOperationsScreen(this, currentVendeur, operationType);
	}

	private ReglementTypeScreen createChequesContent(long idReglementType, BaseChequeScreen.ChequeType chequeType){
		// Cheques, restaurant tickets and the other kinds sharing this pane differ only by the
		// ChequeType passed in.
		return new PrelevementChequeScreen(getActivity(), getLayoutInflater(), idReglementType, chequeType);
	}


	/**
	 * The steps run in order: the outgoing pane's controls are saved before it is paused, then the
	 * new pane is resumed and its view replaces whatever container held.
	 */
	protected void setContent(ReglementTypeScreen content) {
		saveCurrentControle();
		if (currentContent != null)
			currentContent.onPause();
		currentContent = content;
		currentContent.onResume();
		container.removeAllViews();
		container.addView(content.getView());
	}

	public void finish() {
		// Runs onFinished on the UI thread; nothing happens when no callback was set.
		if (onFinished != null)
			getActivity().runOnUiThread(onFinished);
	}

	protected void saveCurrentControle() {
		// Merges the open pane's current controls into the shared ControleDeCaisse; with no open
		// pane there is nothing to save.
		if (currentContent != null) {
			controleDeCaisse.addControle(currentContent.getControle());
		}
	}

	private void updateContent(BoutonReglementType bouton) {
		// Switching is refused while the open pane's checkControle returns false, leaving the
		// current pane in place; when the synthesis view is showing, currentContent is null and
		// the switch always happens.
		if (currentContent == null || currentContent.checkControle()) {
			bouton.setSelected(true);
			ReglementTypeScreen content = bouton.createContent();
			setContent(content);
		}
	}

	protected boolean imprimerRapport() {
		return imprimerRapport;
	}

	public void setImprimeRapport(boolean imprimerRapport) {
		this.imprimerRapport = imprimerRapport;
	}

	protected void validateOperationCaisse(){
		// Hides the keyboard, shows a progress HUD, and runs the Classic process built from
		// operationType, tiroirCaisseOperationType and its Infos against controleDeCaisse on a
		// worker. The callbacks below dismiss the HUD first.
		KeyboardUtils.hideKeyboard(getActivity());

		final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity()).showInView(400);
		OperationsDeCaisse.ValidateOperationProcess.Classic process = new OperationsDeCaisse.ValidateOperationProcess.Classic(operationType, tiroirCaisseOperationType, tiroirCaisseOperationInfos);
		OperationsDeCaisse.validateOperationInThread(process, controleDeCaisse, new OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess() {
			@Override
			public void onSuccess(OperationsDeCaisse.ResultValidateProcess result) {
				progressHUD.dismiss();
				// True when the result carries at least one move; for example, a result with two
				// moves gives true, and one with a null or empty list gives false.
				boolean aActuMvt = result.moves != null && result.moves.size() > 0;
				// A correction counts as success even with no moves; any other type with no moves
				// shows a warning naming an apport or a prelevement, chosen by operationType.
				if (operationType == OperationsDeCaisse.OperationType.correction
						|| aActuMvt) {
					if (aActuMvt) {
						for (int i = 0 ; i < result.moves.size() ; i++) {
							RCCaisseMovesWrapper wrapper = new RCCaisseMovesWrapper(controleDeCaisse, operationType, tiroirCaisseOperationType, tiroirCaisseOperationInfos,
									totalDevisesMoves, result.moves, result.moves.get(i), result.operation);
							// Only the wrapper for the first move is queued, and only when
							// printing was requested.
							if (imprimerRapport() && i == 0) {
								RCSinglePrinterManager.Queue(wrapper);
							}
						}
					}
					RCSinglePrinterManager.Print();
					// When the validation popup ends, finish() runs onFinished; the popup itself
					// is shown through runOnUiThread.
					final ValidationPopup popup = new ValidationPopup(getActivity(), result.getMessage(getActivity()));
					popup.setOnEnd(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							popup.show();
						}
					});
				} else {
					new MessagePopupNice(
							CommonsCore.getResourceString(getActivity(), operationType == OperationsDeCaisse.OperationType.apport ? R.string.impossible_valider_apport : R.string.impossible_valider_prelevement),
							CommonsCore.getResourceString(getActivity(), R.string.warning)
					).show(getActivity());
				}
			}

			@Override
			public void onError(OperationsDeCaisse.ResultValidateProcess result) {
				progressHUD.dismiss();
				// The error popup's heading text depends on operationType: apport and correction
				// have their own strings, and prelevement or any other type falls to the default.
				int resId;
				switch (operationType) {
					case apport:
						resId = R.string.impossible_acceder_apport_fond;
						break;
					case correction:
						resId = R.string.impossible_acceder_correction_caisse;
						break;
					default:
						resId = R.string.impossible_acceder_prelevement_fond;
						break;
				}

				MessagePopupNice.show(getActivity(), result.getMessage(getActivity()), getActivity().getString(resId));
			}
		});
	}

	@Override
	protected void onPause() {
		// Forwards the screen's pause to the open pane, if there is one.
		super.onPause();
		if (currentContent != null)
			currentContent.onPause();
	}

	@Override
	protected void onResume() {
		// Forwards the screen's resume to the open pane, if there is one.
		super.onResume();
		if (currentContent != null)
			currentContent.onResume();
	}

	/**
	 * A pane for one payment kind. getView builds the view lazily by calling initView once, so a
	 * subclass must assign view inside initView, or getView keeps calling initView and returning
	 * null.
	 */
	public static abstract class ReglementTypeScreen {
		protected View view;
		protected LayoutInflater inflater;

		public ReglementTypeScreen(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public View getView() {
			if (view == null)
				initView();
			return view;
		}

		public void onBackPressed() {
		}

		public void onResume() {
		}

		public void onPause() {
		}

		public void initView() {
		}

		/**
		 * Méthode qui permet de vérifier que l'utilisateur à bien entré le contrôle dans la caisse courante. Par défaut on considère cela acquis.
		 *
		 * @return cela doit retourner false tant que le contrôle n'a pas été effectué par l'utilisateur, et true dès qu'il est ok.
		 */
		public boolean checkControle() {
			return true;
		}

		/**
		 * Returns the controls entered in this pane; saveCurrentControle and the cash pane's own
		 * validation add the result to the shared ControleDeCaisse.
		 */
		public abstract ControleReglementType getControle();
	}

	/**
	 * A header tab bound to one ReglementType; clicking it asks updateContent to show that type's
	 * pane.
	 */
	private class BoutonReglementType extends BoutonOperationDeCaisse {
		private ReglementType type;

		private BoutonReglementType(ReglementType type) {
			super(type.getLibelle());
			this.type = type;
		}

		@Override
		protected void initView() {
			super.initView();
			setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CLICK_TYPE_REGLEMENT, type.getLibelle()) {
				@Override
				public void performClick(View v) {
					updateContent(BoutonReglementType.this);
				}
			});
		}

		/**
		 * Lists the payment kinds that createContent can build a pane for; any other kind gets no
		 * tab in initHeader.
		 */
		private boolean hasContent() {
			ReglementsTypes types = type.getReglementTypes();
			switch (types) {
				case esp_entrant:
				case chq_entrant:
				case kdo_chq_entrant:
				case tr:
				case tr_entrant:
				case tv:
				case tv_entrant:
					return true;
			}
			return false;
		}

		/**
		 * Returns the cached pane for this kind or builds and caches a new one. For example,
		 * clicking the chq_entrant tab twice returns the same PrelevementChequeScreen both times.
		 * tv and tv_entrant share the BANCAIRE layout, while tr and tr_entrant use RESTAURANT.
		 */
		private ReglementTypeScreen createContent() {
			ReglementTypeScreen content = null;
			ReglementsTypes types = type.getReglementTypes();
			if(contentByType.containsKey(types)){
				content = contentByType.get(types);
			}
			else{
				switch (types) {
					case esp_entrant:
						content = createEspecesContent();
						break;
					case chq_entrant:
					case tv:
					case tv_entrant:
						content = createChequesContent(type.getKeyValue(), BaseChequeScreen.ChequeType.BANCAIRE);
						break;
					case kdo_chq_entrant:
						content = createChequesContent(type.getKeyValue(), BaseChequeScreen.ChequeType.CADEAU);
						break;
					case tr:
					case tr_entrant:
						content = createChequesContent(type.getKeyValue(), BaseChequeScreen.ChequeType.RESTAURANT);
						break;
				}
				// Each kind accepted by hasContent maps to a case above, so the cached value is
				// non-null for every tab built in initHeader.
				contentByType.put(types, content);
			}
			return content;
		}
	}

	/**
	 * The hand-counted cash pane; its own validate button submits the whole operation directly
	 * instead of going through the synthesis view.
	 */
	private class ControleEspecesScreen extends ReglementTypeScreen {

		private Tmp_ApportEspecesView controleEspecesView;

		private ControleEspecesScreen() {
			super(multiScreenActivity.getLayoutInflater());
		}

		@Override
		public void initView() {
			// onUpdated is empty; only onValidate drives the operation.
			controleEspecesView  = new Tmp_ApportEspecesView(getActivity(), new Tmp_ControleEspecesView.ControleEspecesListener() {
				@Override
				public void onUpdated() {

				}

				@Override
				public void onValidate(ControleReglementType controleReglementType) {
					// For an apport, the operation type and Infos are picked inside the cash view
					// and copied here; a prelevement keeps the values chosen in the popup.
					if (operationType == OperationsDeCaisse.OperationType.apport) {
						tiroirCaisseOperationType = controleEspecesView.getTiroirCaisseOperationType();
						tiroirCaisseOperationInfos = controleEspecesView.getTiroirCaisseOperationInfos();
					}
					// The controls are added explicitly because this path calls
					// validateOperationCaisse without going through saveCurrentControle.
					controleDeCaisse.addControle(controleReglementType);
					imprimerRapport = controleEspecesView.getImprimerRapport();
					validateOperationCaisse();
				}
			});
			view = controleEspecesView;
			controleEspecesView.setControleDeCaisse(controleDeCaisse);
			controleEspecesView.setOperationType(tiroirCaisseOperationType, operationType, currentVendeur);
		}

		@Override
		public ControleReglementType getControle() {
			// Reads from the view created in initView, so this must not be called before getView.
			return controleEspecesView.getControle();
		}

	}

	/**
	 * A header tab made of a label and an underline; initView must run before setSelected,
	 * setOnClickListener or getView, since each uses the inflated views.
	 */
	private class BoutonOperationDeCaisse {
		private View view;
		private TextView txtLabel;
		private View underline;
		private String label;

		protected BoutonOperationDeCaisse(String label) {
			this.label = label;
		}

		protected void initView() {
			this.view = getLayoutInflater().inflate(R.layout.bouton_controle_reglement_type, null);
			// The content description is built from the label through
			// formatStrToContentDescription.
			this.view.setContentDescription("bouton_header_"+ DisplayUtils.formatStrToContentDescription(this.label));
			this.txtLabel = this.view.findViewById(R.id.txt);
			this.txtLabel.setText(this.label);
			this.underline = this.view.findViewById(R.id.underline);
			DisplayUtils.addRippleEffect(this.view);
		}

		protected void setSelected(boolean selected) {
			// A selected tab has a bold label and a visible underline; an unselected one uses
			// INVISIBLE rather than GONE, so the tab's height does not change.
			this.txtLabel.setTypeface(Typeface.create(txtLabel.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL));
			this.underline.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}

		public void setOnClickListener(final PerformedClickListener listener) {
			// Clears the selection of every tab in boutons before delegating, so the given
			// listener only needs to mark its own tab.
			this.view.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CLICK_TYPE_REGLEMENT) {
				@Override
				public void performClick(View v) {
					for (BoutonOperationDeCaisse bouton : boutons)
						bouton.setSelected(false);
					listener.performClick(v);
				}
			});
		}

		public View getView() {
			return view;
		}
	}

	/**
	 * A read-only summary of every control in controleDeCaisse: one row per payment type and per
	 * currency with a non-zero total, each row expandable to its sub-controls. The validate action
	 * is the overridable onClickValider.
	 */
	public static class SyntheseScreen {

		private Activity activity;
		protected View view;
		protected ControleDeCaisse controleDeCaisse;
		private ToggleButonRC toggleImpression;

		protected SyntheseScreen(Activity activity, ControleDeCaisse controleDeCaisse) {
			this.activity = activity;
			this.controleDeCaisse = controleDeCaisse;
			// getLayoutID and populateViews are called from this constructor, so an override of
			// either runs before the subclass's own fields are initialised.
			this.view = activity.getLayoutInflater().inflate(getLayoutID(), null, false);
			// Vendors without the right to see cash-drawer amounts get the theoretical and gap
			// columns set INVISIBLE, which keeps the columns aligned.
			boolean canSee = VendeurHolder.getCurrentVendeur().canVisualiserMontantsCaisse();
			View txtControleTheo = view.findViewById(R.id.controle_theo);
			if (txtControleTheo != null)
				txtControleTheo.setVisibility(canSee ? View.VISIBLE : View.INVISIBLE);
			View txtControleEcart = view.findViewById(R.id.controle_ecart);
			if (txtControleEcart != null)
				txtControleEcart.setVisibility(canSee ? View.VISIBLE : View.INVISIBLE);
			ViewGroup container = view.findViewById(R.id.containerControles);
			container.removeAllViews();
			toggleImpression = view.findViewById(R.id.toggleImpression);
			// Printing defaults to on; the listener only logs changes, and getImprimerRapport
			// reads the state when validation happens.
			toggleImpression.setToggle(true);
			toggleImpression.setOnToggleListener((value, isOn) ->
					Log_User.logToggle(Log_User.Element.CAISSE_CHECK_IMPRESSION, isOn)
			);
			populateViews(container);
			// Only the last row's separator is made visible.
			if (container.getChildCount() > 0) {
				container.getChildAt(container.getChildCount() - 1).findViewById(R.id.separator).setVisibility(View.VISIBLE);
			}
			TextView btnValidateControle = view.findViewById(R.id.btnValidateControle);
			btnValidateControle.setContentDescription("validate_prelevement");
			btnValidateControle.setText(R.string.validate_prelevement);
			btnValidateControle.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CONTROLE_CLICK_SYNTHESE) {
				@Override
				public void performClick(View v) {
					onClickValider();
				}
			});
			DisplayUtils.addRippleEffect(btnValidateControle);
		}

		protected int getLayoutID() {
			return R.layout.caisse_synthese_prelevement;
		}

		protected void populateViews(ViewGroup container) {
			LayoutInflater inflater = activity.getLayoutInflater();
			for (ControleReglementType controleReglementType : controleDeCaisse.getControlesReglementType()) {
				ReglementType typeReglement = ReglementType.get(controleReglementType.getReglementTypeID());
				Map<Long, BigDecimal> totalsByDevises = controleReglementType.getTotalsByDevises();
				for (long idDevise : totalsByDevises.keySet()) {
					BigDecimal amount = totalsByDevises.get(idDevise);
					final LMBDevise devise = LMBDevise.getByID(idDevise);
					// Zero totals are skipped; for example, a cheque control with 0 in one
					// currency and 50 in another yields a single row for the 50.
					if (amount.compareTo(BigDecimal.ZERO) == 0)
						continue;
					View item = inflater.inflate(R.layout.caisse_synthese_prelevement_item, container, false);
					((TextView) item.findViewById(R.id.txt_valeur)).setText(typeReglement.getLibelle());
					((TextView) item.findViewById(R.id.txtPreleve)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(amount, devise));
					final ViewGroup layoutSousControle = item.findViewById(R.id.layout_sous_controle);
					// The sub-control views for this payment type are added under the row, each
					// labelled with the row's currency.
					ControleView.generateSousControleViews(activity, controleDeCaisse, typeReglement, (previousControle, nextControle) -> {
						SousPrelevementView sousPrelevementView = new SousPrelevementView(activity, previousControle, devise);
						layoutSousControle.addView(sousPrelevementView.getView());
					});
					// Tapping a row expands the sub-control panel when it is not visible, and
					// collapses it otherwise.
					item.setOnClickListener((item2) -> {
						AnimationUtils.expandOrCollapse(layoutSousControle, layoutSousControle.getVisibility() != View.VISIBLE);
					});
					container.addView(item);
				}
			}
		}

		public View getView() {
			return view;
		}

		public boolean getImprimerRapport() {
			return toggleImpression.isToggle();
		}

		/**
		 * Does nothing here; the instance created in initHeader overrides it to read the print
		 * toggle and validate.
		 */
		protected void onClickValider() {

		}

		public static class ItemView {
			protected View view;

			public View getView() {
				return view;
			}
		}
	}

	/**
	 * A cheque pane cut down for withdrawals: the title and theoretical block are hidden, and it
	 * has no add-cheque row, no scanner and no toggle. The amount label reads as the withdrawn
	 * amount.
	 */
	public static class PrelevementChequeScreen extends BaseChequeScreen {

		private ChequeType chequeType;

		public PrelevementChequeScreen(Activity activity, LayoutInflater inflater, long idTypeReglement, ChequeType chequeType) {
			super(activity, inflater, idTypeReglement);
			this.chequeType = chequeType;
		}

		@Override
		public void initView() {
			super.initView();
			this.view.findViewById(R.id.txtTitre).setVisibility(View.GONE);
			this.view.findViewById(R.id.layoutTheorique).setVisibility(View.GONE);
			txtTitreMontantControle.setText(CommonsCore.getResourceString(txtTitreMontantControle.getContext(), R.string.montant_preleve));
		}

		@Override
		protected void initCheques() {
			// The three ChequeType values each load their own list; the value from createContent
			// decides which one runs.
			if (chequeType == ChequeType.CADEAU)
				initChequesCadeau();
			if (chequeType == ChequeType.BANCAIRE)
				initChequesBancaire();
			if (chequeType == ChequeType.RESTAURANT)
				initChequesRestaurant();
		}

		@Override
		protected void addLayoutAjouterCheque() {
			// nothing
		}

		@Override
		protected void initScanner() {
			// nothing
		}

		@Override
		protected ToggleButonRC initToggle() {
			return null;
		}
	}

	/**
	 * Shows the type chooser in a dialog. The dialog is created and shown inside createView, which
	 * runs during construction, so the dismiss listener can fire before the constructor returns.
	 */
	public static class PopupChoixTypePrelevement extends ViewChoixTypeApportPrelevement {

		private Dialog dialog;
		private Runnable onValidateListener;
		private MultiProcessPopup.OnDismissListener onDismissListener;

		PopupChoixTypePrelevement(LMBVendeur vendeur, Context context, MultiProcessPopup.OnDismissListener onDismissListener){
			// This must be assigned before createView runs, because createView calls the dismiss
			// listener when no type is available.
			this.onDismissListener = onDismissListener;
			createView(context, OperationsDeCaisse.OperationType.prelevement, vendeur);
		}

		@Override
		protected View createView(Context context, OperationsDeCaisse.OperationType operationType, LMBVendeur vendeur) {
			super.createView(context, operationType, vendeur);
			dialog = DialogUtils.createAndShow(context,view, false, false, R.style.CustomDialog);
			// The parent returns a GONE view when the vendor has no allowed type; the dialog is
			// then closed at once and onDismissListener lets the caller continue without a chosen
			// type.
			if(view.getVisibility() == View.GONE){
				dialog.dismiss();
				onDismissListener.onDismiss();
			}
			final TextView txtError = view.findViewById(R.id.txtErreur);
			txtError.setText("");
			View btnValide = view.findViewById(R.id.btn_valider);
			btnValide.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CHOIX_TYPE_PRELEVEMENT_VALIDATE) {
				@Override
				public void performClick(View v) {
					// Checks the selected type against the Infos typed so far; on success the
					// dialog closes and the validate callback runs, otherwise the evaluation's
					// message is written to txtErreur and the dialog stays open.
					TiroirCaisseOperationType.ResultEvaluate eval = tiroirCaisseOperationType.evaluate(tiroirCaisseOperationInfos);
					if(eval.success){
						dialog.dismiss();
						if(onValidateListener != null){
							onValidateListener.run();
						}
					}
					else{
						txtError.setText(eval.type.getMessage(context));
					}
				}
			});
			DisplayUtils.addRippleEffect(btnValide);
			return view;
		}

		@Override
		protected int getLayoutID() {
			// Tablet and phone layouts are chosen by CommonsCore.isTabMode().
			return CommonsCore.isTabMode() ? R.layout.popup_choix_type_apport_prelevement : R.layout.p_popup_choix_type_apport_prelevement;
		}

		public void setOnValidateListener(Runnable onValidate){
			this.onValidateListener = onValidate;
		}

		public void setOnCancelListener(Runnable onCancel){
			// The close cross and the cancel button share this listener: dismiss the dialog, then
			// run onCancel.
			final PerformedClickListener listener = new PerformedClickListener(Log_User.Element.POPUP_CHOIX_TYPE_PRELEVEMENT_CROSS) {
				@Override
				public void performClick(View v) {
					dialog.dismiss();
					onCancel.run();
				}
			};
			View btn = view.findViewById(R.id.btnClose);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
			btn = view.findViewById(R.id.btnAnnuler);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
			DisplayUtils.addRippleEffect(btn);
		}
	}

	/**
	 * Builds the view for choosing the operation type and keeps the selected type plus the Infos
	 * filled from its text inputs; a caller reads them through getType and getInfos.
	 */
	public static class ViewChoixTypeApportPrelevement {
		/**
		 * This constant is false. It gates the network lookup of other drawers, the visibility of
		 * the transfer spinner, and the disabling of transfer types in isEnabled.
		 */
		private final static boolean AVANT_RETRO_PEDALAGE_TRANSFERT_DE_CAISSE = false;
		/**
		 * Starts equal to the flag and is cleared once a non-empty drawer list arrives; isEnabled
		 * reads it for transfer types.
		 */
		private boolean modeDegrade = AVANT_RETRO_PEDALAGE_TRANSFERT_DE_CAISSE;

		protected View view;
		protected TiroirCaisseOperationType tiroirCaisseOperationType;
		protected TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos = new TiroirCaisseOperationType.Infos();

		private OnSelectedApportCaisse onSelectedApportCaisse;
		private Spinner spinnerTransfertCaisse;
		private SimpleSpinnerAdapter adapterTransfertCaisse;
		private TypeSpinnerAdapter spinnerAdapter;

		/**
		 * Prevents the first selection callback from being logged as a user choice; later
		 * callbacks are logged.
		 */
		private boolean firstTimeSpinner = true;

		public static View create(Context context, OperationsDeCaisse.OperationType operationType, LMBVendeur vendeur) {
			ViewChoixTypeApportPrelevement util = new ViewChoixTypeApportPrelevement();
			return util.createView(context, operationType, vendeur);
		}

		protected View createView(Context context, OperationsDeCaisse.OperationType operationType, LMBVendeur vendeur) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(getLayoutID(), null, false);
			// The allowed types depend on whether this is an apport and on the vendor; an empty
			// list returns a GONE view with no spinners or listeners set up.
			final List<TiroirCaisseOperationType> types = TiroirCaisseOperationType.getTypesClassic(operationType == OperationsDeCaisse.OperationType.apport, vendeur);
			if (types.isEmpty()) {
				view.setVisibility(View.GONE);
				return view;
			}
			((TextView) view.findViewById(R.id.titre_type)).setText(operationType == OperationsDeCaisse.OperationType.apport
					? R.string.type_apport
					: R.string.type_prelevement
			);

			spinnerTransfertCaisse = view.findViewById(R.id.spinnerTransfertCaisse);
			// The transfer spinner starts with one empty entry, dimmed to 0.3 and disabled, until
			// a drawer list arrives in onResponse.
			List<String> list = Arrays.asList("");
			adapterTransfertCaisse = new SimpleSpinnerAdapter(inflater, spinnerTransfertCaisse, list);
			adapterTransfertCaisse.setBaseLayoutID(R.layout.simple_spinner_base_phone);
			adapterTransfertCaisse.setPopupBackgroundID(R.drawable.dr_transparent_contour_rounded_grey_5_background_white);
			adapterTransfertCaisse.build();
			spinnerTransfertCaisse.setAlpha(0.3f);
			spinnerTransfertCaisse.setEnabled(false);
			spinnerTransfertCaisse.setClickable(false);

			Spinner spinnerType = view.findViewById(R.id.spinnerTypeApportPrelevement);
			spinnerType.setContentDescription("spinner_type");
			spinnerAdapter = new TypeSpinnerAdapter(inflater, spinnerType, types);
			spinnerAdapter.setBaseLayoutID(R.layout.simple_spinner_base_phone);
			spinnerAdapter.setPopupBackgroundID(R.drawable.dr_transparent_contour_rounded_grey_5_background_white);
			// build() may move the selection to the first enabled type (see
			// TypeSpinnerAdapter.build).
			spinnerAdapter.build();
			spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(!firstTimeSpinner) {
						Log_User.logClick(Log_User.Element.CAISSE_CHOOSE_APPORT_TYPE, types.get(position).getLibelle(context));
					}
					else{
						firstTimeSpinner = false;
					}
					onTypeSelected(types.get(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// Called directly, so the type and the view's visibility are set even before any
			// spinner callback arrives.
			onTypeSelected(types.get(0));

			//EDITTEXT
			final TextView txtInput = view.findViewById(R.id.txtInputApportPrelevement);
			final TextView txtInputReference = view.findViewById(R.id.txtInputApportPrelevementReference);
			// Each edit in either field rewrites the Infos entry for the current type. For
			// example, with prelevement_achat, "ACME" in the main field and "F12" in the reference
			// field, it stores {"ACME","F12"}; for any other type only {text} is stored.
			SimpleTextWatcher txtWatcher = new SimpleTextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String text = txtInput.getText().toString();
					if (tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_achat) {
						String reference = txtInputReference.getText().toString();
						tiroirCaisseOperationInfos.addTo(tiroirCaisseOperationType, new String[]{text, reference});
					} else
						tiroirCaisseOperationInfos.addTo(tiroirCaisseOperationType, new String[]{text});
				}
			};
			txtInput.addTextChangedListener(txtWatcher);
			txtInputReference.addTextChangedListener(txtWatcher);

			// The drawer lists are fetched only when the flag is true, picking the endpoint by
			// operationType.
			if(AVANT_RETRO_PEDALAGE_TRANSFERT_DE_CAISSE) {
				if (operationType == OperationsDeCaisse.OperationType.apport) {
					getCaissesForApport();
				} else if (operationType == OperationsDeCaisse.OperationType.prelevement) {
					getCaissesForPrelevement();
				}
			}
			return view;
		}

		protected int getLayoutID() {
			return CommonsCore.isTabMode() ? R.layout.view_choix_type_apport_prelevement : R.layout.p_view_choix_type_apport_prelevement;
		}

		public void setOnSelectedApportCaisse(OnSelectedApportCaisse onSelectedApportCaisse) {
			this.onSelectedApportCaisse = onSelectedApportCaisse;
		}

		public TiroirCaisseOperationType getType() {
			return tiroirCaisseOperationType;
		}

		public TiroirCaisseOperationType.Infos getInfos() {
			return tiroirCaisseOperationInfos;
		}

		/**
		 * Applies a newly selected type: it shows the destination drawer label, shows or hides the
		 * inputs, sets hints, and in the flag-off branch stores the destination drawer ID for
		 * transfer types.
		 */
		private void onTypeSelected(TiroirCaisseOperationType tiroirCaisseOperationType) {
			this.tiroirCaisseOperationType = tiroirCaisseOperationType;
			// Stays empty for non-transfer types, which hides the destination label.
			String descTiroir = "";
			if(tiroirCaisseOperationType == apport_transfert_caisse){
				descTiroir = TerminalCaisseHolder.getInstance().getTiroirCaisse().getLibCaisseApportDestination();
			}
			else if (tiroirCaisseOperationType == prelevement_transfert_caisse){
				descTiroir = TerminalCaisseHolder.getInstance().getTiroirCaisse().getLibCaissePrelevementDestination();
			}
			TextView txtDescTiroir = view.findViewById(R.id.txt_label_caisse_destination);
			if(descTiroir.isEmpty()){
				txtDescTiroir.setVisibility(View.GONE);
			}
			else{
				txtDescTiroir.setVisibility(View.VISIBLE);
				txtDescTiroir.setText(descTiroir);
			}
			TextView txtInput = view.findViewById(R.id.txtInputApportPrelevement);
			// The flag branch further down sets this spinner's visibility again, and that second
			// value is the one that remains.
			view.findViewById(R.id.spinnerTransfertCaisse).setVisibility(tiroirCaisseOperationType == apport_transfert_caisse || tiroirCaisseOperationType == prelevement_transfert_caisse ? View.VISIBLE : View.GONE);
			View btnScan = view.findViewById(R.id.btnScan);
			btnScan.setVisibility(tiroirCaisseOperationType == TiroirCaisseOperationType.apport_transfert_caisse ? View.GONE : View.GONE);
			txtInput.setAlpha(1);
			txtInput.setEnabled(true);
			// The free-text input is hidden for the two transfer types and shown for every other
			// type.
			txtInput.setVisibility(tiroirCaisseOperationType == prelevement_transfert_caisse || tiroirCaisseOperationType ==apport_transfert_caisse ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.txtInputApportPrelevementReference).setVisibility(tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_achat ? View.VISIBLE : View.GONE);
			// Hints are set only for the types below; any other type keeps whatever hint the input
			// already had.
			if (tiroirCaisseOperationType == TiroirCaisseOperationType.apport_retrait_bancaire) {
				txtInput.setHint(R.string.reference_retrait);
			}
			if (tiroirCaisseOperationType == TiroirCaisseOperationType.apport_externe || tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_externe) {
				txtInput.setHint(R.string.commentaire);
			}
			if (tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_remise_bancaire) {
				txtInput.setHint(R.string.reference_remise);
			}
			if (tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_achat) {
				txtInput.setHint(R.string.fournisseur);
			}
			if(AVANT_RETRO_PEDALAGE_TRANSFERT_DE_CAISSE) {
				view.findViewById(R.id.spinnerTransfertCaisse).setVisibility(tiroirCaisseOperationType == TiroirCaisseOperationType.apport_transfert_caisse || tiroirCaisseOperationType == TiroirCaisseOperationType.prelevement_transfert_caisse ? View.VISIBLE : View.GONE);
			}else{
				view.findViewById(R.id.spinnerTransfertCaisse).setVisibility(View.GONE);
				// -1 means no destination. For example, apport_transfert_caisse with a configured
				// apport drawer ID of 12 stores {"12"} in the Infos; a non-transfer type stores
				// nothing here.
				long id = -1;
				if (tiroirCaisseOperationType == TiroirCaisseOperationType.apport_transfert_caisse)
					id = TerminalCaisseHolder.getInstance().getTiroirCaisse().getTiroirCaisseApportID();
				if (tiroirCaisseOperationType == prelevement_transfert_caisse)
					id = TerminalCaisseHolder.getInstance().getTiroirCaisse().getTiroirCaissePrelevementID();
				if(id >= 0) {
					tiroirCaisseOperationInfos.addTo(tiroirCaisseOperationType, new String[]{String.valueOf(id)});
				}
			}
		}

		/**
		 * Runs only for an LMB profile. It GETs the transfer list and passes the body to
		 * onResponse; failures are ignored, and executeGet is posted to the main looper.
		 */
		private void getCaissesForApport(){
			if (!RoverCashProfile.getActiveProfile().isLMBProfile()) {
				return;
			}

			String url = ApiUtil.APIs.CAISSE + "/transferts";
			LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, url, new httpResponseListenerNew() {
				@Override
				public void onSuccess(HttpResponseNew response) {
					onResponse(response.body);
				}

				@Override
				public void onFailed(int errorCode, String errorMessage) {

				}
			});
			Handler mainLooper = new Handler(Looper.getMainLooper());
			try {
				mainLooper.post(new Runnable() {
					@Override
					public void run() {
						request.executeGet();
					}
				});
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Missing or empty data leaves the transfer spinner disabled. Otherwise it fills the
		 * spinner with a placeholder at index 0 plus one entry per drawer, enables it, clears
		 * modeDegrade, and rebuilds the type adapter so isEnabled is evaluated again.
		 */
		private void onResponse(JSONObject response) {
			JSONArray data = Utils.JSONUtils.getJSONArray(response,"data");
			if(data == null || data.length() <= 0){
				//pas de caisse
				return;
			}
			modeDegrade = false;
			List<SimpleSpinnerAdapter.SpinnerItem> list = new ArrayList<>();
			list.add(new SimpleSpinnerAdapter.SpinnerItem() {
				@Override
				public String toString() {
					return "Choisir..";
				}
			});
			for(int i = 0 ; i < data.length() ; i++){
				JSONObject object = Utils.JSONUtils.getJSONObject(data, i);
				final String name = Utils.JSONUtils.getString(object, "code_barre_caisse_transfert");
				final String montant = LMBPriceDisplay.getDisplayablePriceWithDevise(GetterUtil.getBigDecimal(Utils.JSONUtils.getString(object, "montant")), LMBDevise.getCurrentDevise());
				list.add(new SimpleSpinnerAdapter.SpinnerItem() {
					@Override
					public String toString() {
						// Each entry shows the transfer's barcode and its amount formatted in the
						// current currency.
						return name + "     -    " + montant;
					}
				});
			}
			adapterTransfertCaisse.setItems(list);
			spinnerTransfertCaisse.setAlpha(1);
			spinnerTransfertCaisse.setEnabled(true);
			spinnerTransfertCaisse.setClickable(true);
			spinnerTransfertCaisse.setOnItemSelectedListener(new SimpleSpinnerAdapter.SimpleSelectedItemSelected() {
				@Override
				protected void onItemSelected(int index) {
					// Index 0 is the placeholder and is ignored; index i maps to data element i -
					// 1, so picking index 2 reads the ID of element 1.
					if(index == 0)return;
					long id = Utils.JSONUtils.getLong(Utils.JSONUtils.getJSONObject(data, index - 1),"id_tiroir_caisse_transfert" );
					onTransfertSelected(id);
				}
			});
			if(spinnerAdapter != null) {
				spinnerAdapter.build();
			}
		}

		/**
		 * Fetches the chosen transfer while a HUD is shown. On success the response goes to
		 * onSelectedApportCaisse and the drawer ID is stored in the Infos; on failure an error
		 * popup appears and the spinner resets to the placeholder.
		 */
		private void onTransfertSelected(long id) {
			Context context = view.getContext();
			final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(context).showInView(300);
			final Context fContext = context;
			final long idCaisse = id;
			String url = ApiUtil.APIs.CAISSE + "/transferts/" + id;
			new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, url, new httpResponseListenerNew() {
				@Override
				public void onSuccess(HttpResponseNew response) {
					onResponse(response.body);
				}

				@Override
				public void onFailed(int errorCode, String errorMessage) {
					progressHUD.dismiss();
					MessagePopupNice.show(fContext, CommonsCore.getResourceString(fContext, R.string.error_occur));
					spinnerTransfertCaisse.setSelection(0);
				}

				private void onResponse(JSONObject response) {
					if(onSelectedApportCaisse != null) {
						onSelectedApportCaisse.run(response);
					}
					tiroirCaisseOperationInfos.addTo(tiroirCaisseOperationType, new String[]{String.valueOf(idCaisse)});
					progressHUD.dismiss();
				}
			}).executeGet();
		}

		/**
		 * Runs only for an LMB profile. It GETs the drawer list, labels entries with "lib", and on
		 * selection stores id_tiroir_caisse in the Infos directly, with no second request, unlike
		 * the apport path.
		 */
		private void getCaissesForPrelevement(){
			if (!RoverCashProfile.getActiveProfile().isLMBProfile()) {
				return;
			}
			String url = ApiUtil.APIs.CAISSE + "/list";
			LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, url, new httpResponseListenerNew() {
				@Override
				public void onSuccess(HttpResponseNew response) {
					onResponse(response.body);
				}

				@Override
				public void onFailed(int errorCode, String errorMessage) {

				}

				private void onResponse(JSONObject response) {
					JSONArray data = Utils.JSONUtils.getJSONArray(response, "data");
					if (data == null || data.length() <= 0) {
						//pas de caisse
						return;
					}
					modeDegrade = false;
					List<SimpleSpinnerAdapter.SpinnerItem> list = new ArrayList<>();
					list.add(new SimpleSpinnerAdapter.SpinnerItem() {
						@Override
						public String toString() {
							return "Choisir..";
						}
					});
					for (int i = 0; i < data.length(); i++) {
						JSONObject object = Utils.JSONUtils.getJSONObject(data, i);
						final String name =  Utils.JSONUtils.getString(object, "lib");
						list.add(new SimpleSpinnerAdapter.SpinnerItem() {
							@Override
							public String toString() {
								return name;
							}
						});
					}
					adapterTransfertCaisse.setItems(list);
					spinnerTransfertCaisse.setAlpha(1);
					spinnerTransfertCaisse.setEnabled(true);
					spinnerTransfertCaisse.setClickable(true);
					spinnerTransfertCaisse.setOnItemSelectedListener(new SimpleSpinnerAdapter.SimpleSelectedItemSelected() {
						@Override
						protected void onItemSelected(int index) {
							if (index == 0) return;
							long id = GetterUtil.getLong(Utils.JSONUtils.getJSONObject(data, index - 1), "id_tiroir_caisse");
							onTransfertSelected(id);
						}
					});
					if (spinnerAdapter != null) {
						spinnerAdapter.build();
					}
				}

				private void onTransfertSelected(long id) {
					final long idCaisse = id;
					tiroirCaisseOperationInfos.addTo(tiroirCaisseOperationType, new String[]{String.valueOf(idCaisse)});
				}
			});
			Handler mainLooper = new Handler(Looper.getMainLooper());
			try {
				mainLooper.post(new Runnable() {
					@Override
					public void run() {
						request.executeGet();
					}
				});
			}
			catch (Exception e){
				e.printStackTrace();
			}

		}

		public interface OnSelectedApportCaisse {
			void run(JSONObject caisse);
		}


		/**
		 * Spinner adapter over operation types that shows each type's label and dims the types
		 * isEnabled rejects.
		 */
		private class TypeSpinnerAdapter extends SimpleSpinnerAdapter{
			private TiroirCaisseOperationType itemSelected;
			public TypeSpinnerAdapter(LayoutInflater inflater, Spinner spinnerType, List<TiroirCaisseOperationType> types) {
				super(inflater, spinnerType, types);
				// Starts as the first type; the adapter compares selections against it.
				itemSelected = types.get(0);
			}

			@Override
			public void build() {
				super.build();
				if(!isEnabled(itemSelected)){
					for (Object item : items) {
						if(isEnabled((TiroirCaisseOperationType) item)){
							spinner.setSelection(items.indexOf(item), false);
							return;
						}
					}
				}
			}



			public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						TiroirCaisseOperationType selected = (TiroirCaisseOperationType)items.get(position);
						if(selected == itemSelected){
							return;
						}
						if(isEnabled(selected)){
							listener.onItemSelected(parent, view, position, id);
						}
						else{
							spinner.setSelection(items.indexOf(itemSelected));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						listener.onNothingSelected(parent);
					}
				});
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TiroirCaisseOperationType type = (TiroirCaisseOperationType) items.get(position);
				final boolean isOK =  isEnabled(type);
				// A disabled type is drawn at 0.3 alpha, and its content description is "type_"
				// plus the enum name.
				view.setAlpha(isOK ? 1f : 0.3f);
				view.setClickable(!isOK);
				view.setEnabled(!isOK);
				view.setContentDescription("type_" + type.name());
				return view;
			}

			/**
			 * A type is enabled when the flag is off, when it is not a transfer type, or when the
			 * app is not degraded and the network is up. With the flag on and modeDegrade still
			 * true, both transfer types are disabled.
			 */
			private boolean isEnabled(TiroirCaisseOperationType type) {
				return(!AVANT_RETRO_PEDALAGE_TRANSFERT_DE_CAISSE
						|| (type != apport_transfert_caisse && type != prelevement_transfert_caisse)
						|| (!modeDegrade && CommonsCore.isNetworkAvailable(getContext()))
				);
			}

			@Override
			protected String getTextBaseView(Object object) {
				// The spinner shows the type's localised label.
				TiroirCaisseOperationType type = (TiroirCaisseOperationType)object;
				return type.getLibelle(getContext());
			}
		}
	}

	/**
	 * Deposit screen; constructors without a ControleDeCaisse get a new one, and those without
	 * totals get an empty list.
	 */
	public static class ApportScreen extends OperationDeCaisseScreen {
		public ApportScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves, ControleDeCaisse controleDeCaisse) {
			super(multiScreenActivity, OperationsDeCaisse.OperationType.apport, vendeur, totalDevisesMoves, controleDeCaisse);
		}

		public ApportScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves) {
			this(multiScreenActivity, vendeur, totalDevisesMoves, new ControleDeCaisse());
		}

		public ApportScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur, ControleDeCaisse controleDeCaisse) {
			this(multiScreenActivity, vendeur, new ArrayList<>(), controleDeCaisse);
		}
	}

	/**
	 * Withdrawal screen; its constructors fill in missing arguments the same way as ApportScreen.
	 */
	public static class PrelevementScreen extends OperationDeCaisseScreen {
		public PrelevementScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves, ControleDeCaisse controleDeCaisse) {
			super(multiScreenActivity, OperationsDeCaisse.OperationType.prelevement, vendeur, totalDevisesMoves, controleDeCaisse);
		}

		public PrelevementScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves) {
			this(multiScreenActivity, vendeur, totalDevisesMoves, new ControleDeCaisse());
		}

		public PrelevementScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur, ControleDeCaisse controleDeCaisse) {
			this(multiScreenActivity, vendeur, new ArrayList<>(), controleDeCaisse);
		}

		/**
		 * Hides the screen and asks for the withdrawal type first; the base initContent only runs
		 * once a type is known, because initHeader branches on tiroirCaisseOperationType.
		 */
		@Override
		protected void initContent(View root) {
			screenView.setVisibility(View.INVISIBLE);
			final PopupChoixTypePrelevement popupChoixTypePrelevement = new PopupChoixTypePrelevement(currentVendeur, getActivity(), new MultiProcessPopup.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Reached when no type is available; tiroirCaisseOperationType stays unset, so
					// initHeader falls into the cash-only branch.
					PrelevementScreen.super.initContent(root);
					screenView.setVisibility(View.VISIBLE);
				}
			});
			popupChoixTypePrelevement.setOnValidateListener(new Runnable() {
				@Override
				public void run() {
					// The chosen type and Infos are copied before building the content, so the
					// header can decide whether to show the per-payment-type tabs.
					tiroirCaisseOperationType = popupChoixTypePrelevement.getType();
					tiroirCaisseOperationInfos = popupChoixTypePrelevement.getInfos();
					PrelevementScreen.super.initContent(root);
					screenView.setVisibility(View.VISIBLE);
				}
			});
			popupChoixTypePrelevement.setOnCancelListener(new Runnable() {
				@Override
				public void run() {
					// Cancelling the type choice leaves the screen through the activity's back
					// handling.
					getActivity().onBackPressed();
				}
			});
		}

	}
}
