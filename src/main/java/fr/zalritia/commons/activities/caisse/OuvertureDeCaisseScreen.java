/*
 * Drives the opening of a cash register terminal as a chain of screens hosted by one
 * MultiScreenActivity. The steps are: pick an opening mode, optionally count the drawer,
 * optionally record a cash deposit (apport), then validate. Every inner screen shares the outer
 * OuvertureDeCaisse instance, the apport field and the two print flags, and the validation step
 * reads them all at once. When no drawer is needed, or the drawer is shared, the terminal is
 * opened directly through OuvertureDeCaisse.ouvrir. In every successful path, pending tickets are
 * printed through printQueue before the Panier is opened and the activity finishes.
 */
package fr.zalritia.commons.activities.caisse;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.caisse.componants.OperationDeCaisseScreen;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.SimpleSpinnerAdapter;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleDeCaisseOuverture;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.caisse.OuvertureDeCaisse;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.caisseControle.LMBTerminalModeOuverture;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseContenu;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;
import fr.zalritia.core.printer.DrawerManager;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper;
import fr.zalritia.core.printer.wrappers.RCCaisseMovesWrapper;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OuvertureDeCaisseScreen extends MultiScreenActivity {

	/**
	 * Shows or hides the host activity's back button; screens call it with true only when going
	 * back can lead somewhere meaningful.
	 */
	private final Caisse.CaisseActivity.OnChangeScreenBackButtonListener onChangeScreenBackButtonListener;
	/**
	 * Seller handed to the apport screen and to the final validation call.
	 */
	protected LMBVendeur currentVendeur;
	/**
	 * Deposit recorded by ApportScreen.validateOperationCaisse; it stays null when the apport step
	 * is skipped or never shown, and is passed as is to OuvertureDeCaisse.valider.
	 */
	private ControleDeCaisse apport;
	/**
	 * Single opening state shared by every inner screen; the control screen writes its counts here
	 * and ValidationScreen validates it.
	 */
	private final OuvertureDeCaisse ouvertureDeCaisse = new OuvertureDeCaisse();
	/**
	 * Whether to queue the control report at validation; it is only set to true through
	 * ControleDeCaisseOuvertureScreen.onClickValiderControle.
	 */
	private boolean printControle = false;
	/**
	 * Whether to queue the apport ticket; it defaults to true and is overwritten only when an
	 * apport is validated.
	 */
	private boolean printApport = true;

	public OuvertureDeCaisseScreen(RCFragmentActivity activity, LMBVendeur currentVendeur, Caisse.CaisseActivity.OnChangeScreenBackButtonListener onChangeScreenBackButtonListener) {
		super(activity);
		this.currentVendeur = currentVendeur;
		this.onChangeScreenBackButtonListener = onChangeScreenBackButtonListener;
	}

	@Override
	protected ScreenActivity getMainScreen() {
		// With fewer than two available modes there is nothing to choose, so the first step is
		// decided here without showing the selection screen.
		List<LMBTerminalModeOuverture> availables = LMBTerminalModeOuverture.getAvailables();
		if(availables.size() < 2){
			/*
			Si il y a un tiroir caisse ou que le mode terminal est configuré dans le procédure alors affichage du controle de caisse
			 */
			if(TerminalCaisseHolder.getInstance().needTiroir() && !TerminalCaisseHolder.getInstance().isCaissePartage()){
				// An empty list falls back to a mode built from all active payment types, so the
				// drawer check below still has a mode to work with.
				if(availables.isEmpty()){
					TerminalCaisseHolder.getInstance().setTerminalModeOuverture(TerminalCaisseHolder.getAllReglementsActifs());
					Log_Dev.caisse.e(OuvertureDeCaisseScreen.class, "OuvertureDeCaisseScreen", "Aucun mode d'ouverture de caisse, ouverture avec tous les modes de règlement");
				}else{
					TerminalCaisseHolder.getInstance().setTerminalModeOuverture(availables.get(0));
				}
				// The drawer must be initialised before its control and apport modes are read just
				// below.
				TerminalCaisseHolder.getInstance().initFirstTiroir();
				if(TerminalCaisseHolder.getInstance().getTiroirCaisse().getOuvertureControleMode() != LMBTiroirCaisse.CaisseControleMode.non){
					return new ControleDeCaisseOuvertureScreen();
				}else{
					ouvertureDeCaisse.getControleDeCaisse().ignore();
					return getScreenAfterControle();
				}
			}else{
				// A shared drawer is still initialised, but its count and deposit steps are
				// skipped and the terminal opens immediately.
				if(TerminalCaisseHolder.getInstance().isCaissePartage()){
					TerminalCaisseHolder.getInstance().initFirstTiroir();
				}
				// After starting the direct opening, control falls through to the return below, so
				// the selection screen is still produced while the printer queue drains and the
				// activity finishes.
				openTerminalAndLaunchPanier();
			}
		}
		// Reached when two or more modes exist, so the user must pick one.
		return new ModeOuvertureTerminalScreen(availables);
	}

	/**
	 * Used when the drawer count was ignored, so the apport step receives an empty control.
	 */
	private ScreenActivity getScreenAfterControle(){
		return getScreenAfterControle(new ControleDeCaisse());
	}

	/**
	 * Chooses the deposit screen unless the drawer's apport mode is non, in which case validation
	 * starts at once.
	 */
	private ScreenActivity getScreenAfterControle(ControleDeCaisse controle){
		if(TerminalCaisseHolder.getInstance().getTiroirCaisse().getOuvertureApportMode() != LMBTiroirCaisse.CaisseControleMode.non){
			return new ApportScreen(currentVendeur, controle);
		}else{
			return new ValidationScreen();
		}
	}

	@Override
	public boolean onBackPressed() {
		ScreenActivity curr = getCurrentScreen();
		// The current screen handles back first, for example to restore a hidden choice overlay;
		// only if it declines does the activity-level handling run.
		return curr!= null && curr.onBackPressed() || super.onBackPressed();
	}

	/**
	 * Opens the terminal without a drawer count or deposit, then launches the Panier with
	 * top-closing flags once any queued tickets are printed.
	 */
	private void openTerminalAndLaunchPanier(){
		OuvertureDeCaisse.ouvrir();
		printQueue(new Runnable() {
			@Override
			public void run() {
				Panier.open(getActivity(), CommonsCore.getTopClosingFlags());
				getActivity().finish();
			}
		});
	}

	/**
	 * Runs the callback only after the shared printer queue has been handled; an empty queue runs
	 * it synchronously with no loading state.
	 */
	private void printQueue(Runnable run){
		if(RCSinglePrinterManager.isEmpty()){
			run.run();
		}else {
			setLoading(true);
			RCSinglePrinterManager.Print(new LMBPrintingCallback() {
				@Override
				public void onFailed(String error) {
					// A print failure does not block the opening; the callback still runs, posted
					// to the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setLoading(false);
							run.run();
						}
					});
				}

				@Override
				public void onDone() {
					/*
					En debug avec l'émulateur d'imprimante, on attend 3 secondes avant de continuer
					 */
					if(DebugHolder.isDebugOrStaging() && LMBPrinterUtils.getFavoriPrinter() instanceof LMBEmulatorTicketPrinter){
						// The 3000 ms delay is posted on the main looper, so the callback runs on
						// the UI thread after the wait.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								setLoading(false);
								run.run();
							}
						}, 3000);
					}else{
						setLoading(false);
						run.run();
					}
				}
			});
		}
	}

	/**
	 * Lets the user pick one of several terminal opening modes from a spinner before deciding
	 * whether a drawer is involved.
	 */
	private class ModeOuvertureTerminalScreen extends ScreenActivity{

		private final List<LMBTerminalModeOuverture> terminalsOuvertureModes;
		private Spinner terminalSpinner;
		private TextView nextStep;
		public ModeOuvertureTerminalScreen(List<LMBTerminalModeOuverture> terminalsOuvertureModes) {
			super(OuvertureDeCaisseScreen.this);
			this.terminalsOuvertureModes = terminalsOuvertureModes;
		}

		@Override
		protected int getResLayoutId() {
			return CommonsCore.isTabMode() ? R.layout.caisse_ouverture_terminal : R.layout.p_caisse_ouverture_terminal;
		}

		@Override
		public void onResume() {
			super.onResume();
			hideMenuButton();
			hideBackButton();
		}

		@Override
		protected void initOrientation() {
			OuvertureDeCaisseScreen.this.getActivity()
					.setRequestedOrientation(CommonsCore.isTabMode() ?
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							:
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					);

		}

		@Override
		public void initContent(View view) {
			hideMenuButton();
			hideBackButton();

			terminalSpinner = view.findViewById(R.id.ouverture_terminal_spinner);
			LMBAdvancedSpinnerAdapter adapter = new LMBAdvancedSpinnerAdapter<>(terminalsOuvertureModes);
			terminalSpinner.setAdapter(adapter);

			nextStep = view.findViewById(R.id.terminal_next_step);
			// With no mode at all, the button is turned into a plain message and gets no click
			// listener, so the flow cannot continue from here.
			if(terminalsOuvertureModes.isEmpty()){
				Log_Dev.caisse.i(getClass(), "initContent", "Aucun mode d'ouverture n'est disponible");
				nextStep.setBackground(null);
				nextStep.setTextColor(getActivity().getResources().getColor(R.color.gris_anthracite));
				nextStep.setText(getString(R.string.aucun_mode_ouverture_dispo));
			}else{
				nextStep.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_OUVERTURE_CLICK_NEXT) {
					@Override
					public void performClick(View view) {
						onClickNextStep();
					}
				});
				terminalSpinner.setOnItemSelectedListener(new SimpleSpinnerAdapter.SimpleSelectedItemSelected() {
					@Override
					protected void onItemSelected(int position) {
						refreshButon();
					}
				});
				// Called once up front so the holder and the button reflect the spinner's initial
				// selection before any user change.
				refreshButon();
			}

		}

		/**
		 * Writes the selected mode into TerminalCaisseHolder on every selection, so needTiroir and
		 * onClickNextStep always work from the mode currently shown.
		 */
		private void refreshButon(){
			LMBTerminalModeOuverture item = (LMBTerminalModeOuverture) terminalSpinner.getSelectedItem();

			TerminalCaisseHolder.getInstance().setTerminalModeOuverture(item);

			boolean needTiroir = TerminalCaisseHolder.getInstance().needTiroir();
			nextStep.setText(getString(needTiroir ? R.string.ouverture_terminal_next_step : R.string.ouverture_terminal_open));
			if(Log_Dev.caisse.d()) Log_Dev.caisse.d(getClass(), "refreshButon", "Mode ouverture selectionné : " + item.getLib() + " |necessite un tiroir caisse : "+needTiroir);

			// A drawer-based mode with zero active drawers in tiroir_caisses dims the button to
			// 45% opacity and swaps its action for an explanatory popup.
			if(needTiroir && QueryExecutor.getCountOf("tiroir_caisses", "actif = 1") == 0){
				Log_Dev.caisse.i(getClass(), "refressButon", "Aucun tiroir caisse n'est disponible");
				nextStep.setAlpha(.45f);
				nextStep.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						MessagePopupNice.show(getActivity(), getString(R.string.ouverture_terminal_continue),
								getString(R.string.ouverture_terminal_no_caisse));
					}
				});
			}else{
				nextStep.setAlpha(1);
				nextStep.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_OUVERTURE_CLICK_NEXT) {
					@Override
					public void performClick(View view) {
						onClickNextStep();
					}
				});
			}
		}

		/**
		 * Repeats the routing of getMainScreen for the chosen mode: an unshared drawer goes to the
		 * count or apport step, and anything else opens the terminal directly.
		 */
		private void onClickNextStep(){
			if(TerminalCaisseHolder.getInstance().needTiroir() && !TerminalCaisseHolder.getInstance().isCaissePartage()){
				TerminalCaisseHolder.getInstance().initFirstTiroir();
				if(TerminalCaisseHolder.getInstance().getTiroirCaisse().getOuvertureControleMode() != LMBTiroirCaisse.CaisseControleMode.non){
					setCurrentScreen(new ControleDeCaisseOuvertureScreen());
				}else{
					ouvertureDeCaisse.getControleDeCaisse().ignore();
					setCurrentScreen(getScreenAfterControle());
				}
			}else{
				if(TerminalCaisseHolder.getInstance().isCaissePartage()){
					TerminalCaisseHolder.getInstance().initFirstTiroir();
				}
				openTerminalAndLaunchPanier();
			}
		}
	}

	/**
	 * Affiche le symbole d'une devise et son montant
	 */
	private class DeviseRecap{
		private LMBDevise devise;
		private BigDecimal amt;

		/**
		 * The currency is looked up by id at construction, so generateView needs no further query.
		 */
		private DeviseRecap(Long deviseId, BigDecimal amt){
			this.devise = UIFront.getById(LMBDevise.class, deviseId.longValue());
			this.amt = amt;
		}

		/**
		 * Builds a wrap_content text view with a 16 dp end margin reading symbol, colon, then the
		 * formatted amount in that currency.
		 */
		private View generateView(){
			String text = devise.getSymbole()+" : "+ LMBPriceDisplay.getDisplayablePriceWithDevise(amt, devise);
			View view = new TypefaceTextView(activity, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginEnd(DisplayUtils.convertDpToPixelInt(16, activity));
			view.setLayoutParams(params);
			((TextView)view).setText(text);
			return view;
		}
	}

	/**
	 * Drawer count step of the opening; its control object is the shared ouvertureDeCaisse
	 * control, so the counts reach validation.
	 */
	private class ControleDeCaisseOuvertureScreen extends ControleDeCaisseScreen {

		private LMBTiroirCaisse.CaisseControleMode modeControle;

		public ControleDeCaisseOuvertureScreen() {
			super(OuvertureDeCaisseScreen.this, VendeurHolder.getCurrentVendeur());
		}

		@Override
		public boolean canGoBack() {
			List<LMBTerminalModeOuverture> terminalsOuvertureModes = LMBTerminalModeOuverture.getAvailables();
			return !terminalsOuvertureModes.isEmpty() && terminalsOuvertureModes.size() > 1;
		}

		@Override
		protected void initHeader() {
			// With no buttons the count cannot happen, so the terminal opens and the Panier
			// launches directly, without going through printQueue.
			if(this.boutons.isEmpty()){
				OuvertureDeCaisse.ouvrir();
				Panier.open(getActivity());
				getActivity().finish();
			}else {
				super.initHeader();
			}
		}

		@Override
		protected void initContent(View view) {
			super.initContent(view);
			// The mode is cached here because onBackPressed and the choice overlay read it later.
			modeControle = TerminalCaisseHolder.getInstance().getTiroirCaisse().getOuvertureControleMode();
			if(modeControle != LMBTiroirCaisse.CaisseControleMode.non) {
				initChoix();
			}else{
				OuvertureDeCaisseScreen.this.getActivity()
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				DrawerManager.openDrawer("CONTROL");
			}
		}

		@Override
		protected void initOrientation() {
			getActivity()
					.setRequestedOrientation(CommonsCore.isTabMode() ?
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							:
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					);
		}

		@Override
		public String getTitle() {
			return CommonsCore.getResourceString(getActivity(), R.string.ouverture_terminal_caisse);
		}

		@Override
		protected void createControleDeCaisse() {
			// Points the base screen at the shared control instead of a new one, so ignore() and
			// the counts act on what ValidationScreen validates.
			this.controleCaisse = ouvertureDeCaisse.getControleDeCaisse();
		}

		@Override
		public boolean onBackPressed() {
			// The back button is shown only when going back is allowed and the count is optional.
			onChangeScreenBackButtonListener.onChangeScreenBackButton(canGoBack() && modeControle == LMBTiroirCaisse.CaisseControleMode.optionnelle);
			initOrientation();
			// A visible choice overlay returns false so the activity handles back; otherwise the
			// overlay is restored and the event is consumed.
			if(layoutChoix.getVisibility() == View.VISIBLE) {
				return false;
			}else{
				layoutChoix.setVisibility(View.VISIBLE);
				return true;
			}
		}

		@Override
		protected void onClickValiderControle(ControleDeCaisse controleDeCaisse, boolean printControle) {
			// Proceeds only when nothing is left to count; the received control is not forwarded,
			// and a fresh one with a single cash-in payment type is sent to the apport step.
			if(isNoControleARealiser()){
				OuvertureDeCaisseScreen.this.printControle = isImprimerRapport();
				/*
					Create a new controleDeCaisse from scratch
				 */
				ControleDeCaisse caisse = new ControleDeCaisseOuverture();
				caisse.addControle(new ControleReglementType(ReglementType.getEspeceEntrantID()));
				setCurrentScreen(getScreenAfterControle(caisse));
			}
		}

		@Override
		protected List<Long> getIdReglementsTypesObligatoires() {
			return TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesControle().getIdReglementsTypesObligatoireControleOuverture();
		}

		/*
		Gestions du mode controle
			1°) affichage du choix
		 */

		private void initChoix(){
			layoutChoix = getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.tmp_controle_caisse_ouverture_screen : R.layout.p_tmp_controle_caisse_ouverture_screen, null);
			((ViewGroup)findViewById(R.id.layout)).addView(layoutChoix);
			View ignorer = findViewById(R.id.btn_ignorer);
			ignorer.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_OUVERTURE_CLICK_IGNORER) {
				@Override
				public void performClick(View view) {
					// Ignoring marks the shared control as skipped before moving on, so validation
					// knows no count was done.
					controleCaisse.ignore();
					setCurrentScreen(getScreenAfterControle(), getTitle());
				}
			});
			onChangeScreenBackButtonListener.onChangeScreenBackButton(canGoBack() && modeControle == LMBTiroirCaisse.CaisseControleMode.optionnelle);
			// Ignore is offered only in optional mode; in any other mode the count cannot be
			// skipped from here.
			ignorer.setVisibility(modeControle == LMBTiroirCaisse.CaisseControleMode.optionnelle ? View.VISIBLE : View.GONE);
			DisplayUtils.addRippleEffect(ignorer);

			View valider = findViewById(R.id.btn_valider);
			valider.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_OUVERTURE_CLICK_VALIDER) {
				@Override
				public void performClick(View view) {
					onChangeScreenBackButtonListener.onChangeScreenBackButton(modeControle == LMBTiroirCaisse.CaisseControleMode.optionnelle);
					Log_Dev.caisse.i(ControleDeCaisseOuvertureScreen.class, "initChoix", "Controle d'ouverture de caisse en cours");
					DrawerManager.openDrawer("CONTROL");
					multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					// Hiding the overlay reveals the base counting screen beneath, after the
					// drawer is opened and the screen is forced to landscape.
					layoutChoix.setVisibility(View.GONE);
				}
			});
			DisplayUtils.addRippleEffect(valider);

			TextView especeEntrant = findViewById(R.id.fond_de_caisse_amt);
			LinearLayout deviseEntrant = findViewById(R.id.fond_de_caisse_devises_container);
			deviseEntrant.removeAllViews();
			Long id = DeviseHolder.getInstance().getCurrentDevise().getKeyValue();

			// Expected cash per currency: the current currency goes in the main field and each
			// other currency becomes a DeviseRecap view. For current id 1 and entries {1: 150, 2:
			// 20, -1: 5}, the field shows 150, one recap is added for currency 2, and -1 is logged
			// and skipped.
			for (Map.Entry<Long, BigDecimal> entry : TiroirCaisseContenu.getEspecesTheo().entrySet()) {
				long idDevise = entry.getKey();
				if(idDevise < 0L) {
					Log_Dev.caisse.w(OuvertureDeCaisse.class, "initChoix", "Id devise : "+idDevise);
					continue;
				}
				BigDecimal val = entry.getValue();
				if (id.equals(idDevise)) {
					especeEntrant.setText(LMBPriceDisplay.getDisplayablePrice(val));
				} else {
					deviseEntrant.addView(new DeviseRecap(entry.getKey(), val).generateView());
				}
			}
		}
		/**
		 * Inflated only by initChoix; onBackPressed reads it.
		 */
		private View layoutChoix;
	}

	/**
	 * Deposit step of the opening, using an opening-specific operation type and an optional choice
	 * overlay.
	 */
	private class ApportScreen extends OperationDeCaisseScreen.ApportScreen{

		private View layoutChoix;

		public ApportScreen(LMBVendeur currentVendeur, ControleDeCaisse caisse) {
			super(OuvertureDeCaisseScreen.this, currentVendeur, caisse);
		}

		@Override
		public boolean onBackPressed() {
			initOrientation();
			// The opposite of the control screen: a hidden overlay is shown again and the event
			// consumed; with no overlay, or one already visible, the activity handles back.
			if(layoutChoix != null && layoutChoix.getVisibility() != View.VISIBLE){
				layoutChoix.setVisibility(View.VISIBLE);
				return true;
			}else {
				return false;
			}
		}

		@Override
		protected void initContent(View view) {
			// Operation type and infos are assigned before super.initContent runs, so the base
			// screen starts with the opening-apport type already in place.
			tiroirCaisseOperationType = TiroirCaisseOperation.TiroirCaisseOperationType.apport_transfert_ouverture;
			tiroirCaisseOperationInfos = new TiroirCaisseOperation.TiroirCaisseOperationType.Infos();
			super.initContent(view);
			findViewById(R.id.layoutApportPrelevement).setVisibility(View.GONE);

			LMBTiroirCaisse.CaisseControleMode modeControle = TerminalCaisseHolder.getInstance().getTiroirCaisse().getOuvertureApportMode();
			// getScreenAfterControle routes here only when the apport mode is not non, so the else
			// branch covers every mandatory mode by opening the drawer directly.
			onChangeScreenBackButtonListener.onChangeScreenBackButton(modeControle == LMBTiroirCaisse.CaisseControleMode.optionnelle);
			if(modeControle == LMBTiroirCaisse.CaisseControleMode.optionnelle){
				initChoix();
			}else{
				OuvertureDeCaisseScreen.this.getActivity()
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				DrawerManager.openDrawer("APPORT");
			}

		}

		@Override
		protected void initOrientation() {
			OuvertureDeCaisseScreen.this.getActivity()
					.setRequestedOrientation(CommonsCore.isTabMode() ?
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							:
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					);
		}

		@Override
		protected void validateOperationCaisse() {
			// Wraps the entered content in an opening control; this is the object later passed to
			// OuvertureDeCaisse.valider.
			apport = new ControleDeCaisseOuverture();
			apport.addControle(currentContent.getControle());
			printApport = imprimerRapport();
			setCurrentScreen(new ValidationScreen());
		}

		private void initChoix(){
			layoutChoix = getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.tmp_controle_caisse_apport_screen : R.layout.p_tmp_controle_caisse_apport_screen, null);
			((ViewGroup)findViewById(R.id.layout)).addView(layoutChoix);
			View ignorer = findViewById(R.id.btn_ignorer);
			ignorer.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_APPORT_CLICK_IGNORER) {
				@Override
				public void performClick(View view) {
					// Skipping leaves apport null and printApport at its current value.
					setCurrentScreen(new ValidationScreen());
				}
			});
			DisplayUtils.addRippleEffect(ignorer);

			View valider = findViewById(R.id.btn_valider);
			valider.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_APPORT_CLICK_VALIDATE, "Apport d'ouverture de caisse") {
				@Override
				public void performClick(View view) {
					Log_Dev.caisse.i(OperationDeCaisseScreen.ApportScreen.class, "initChoix", "Apport d'ouverture de caisse en cours");
					multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					DrawerManager.openDrawer("APPORT");
					layoutChoix.setVisibility(View.GONE);
				}
			});
			DisplayUtils.addRippleEffect(valider);

			TextView especeEntrant = findViewById(R.id.fond_de_caisse_amt);
			LinearLayout deviseEntrant = findViewById(R.id.fond_de_caisse_devises_container);
			deviseEntrant.removeAllViews();
			Long id = DeviseHolder.getInstance().getCurrentDevise().getKeyValue();
			// The shared opening control is read here, not the control passed to the constructor.
			List<ControleReglementType> controleReglementTypes = ouvertureDeCaisse.getControleDeCaisse().getControlesReglementType();
			Map<Long, BigDecimal> theo;
			// If the drawer count recorded at least one entry for its first payment type, the
			// counted totals per currency are shown; otherwise the theoretical cash is.
			if(controleReglementTypes.size() > 0 && controleReglementTypes.get(0).getControle().size() > 0) {
				theo = controleReglementTypes.get(0).getTotalsByDevises();
			}else{
				theo = TiroirCaisseContenu.getEspecesTheo();
			}

			// A null map leaves both the main amount field and the currency list unfilled.
			if(theo == null){
				return;
			}

			for (Map.Entry<Long, BigDecimal> entry : theo.entrySet()) {
				long idDevise = entry.getKey();
				if(idDevise < 0L) {
					Log_Dev.caisse.w(OuvertureDeCaisse.class, "initChoix", "Id devise : "+idDevise);
					continue;
				}
				BigDecimal val = entry.getValue();
				if (id.equals(idDevise)) {
					especeEntrant.setText(LMBPriceDisplay.getDisplayablePrice(val));
				} else {
					deviseEntrant.addView(new DeviseRecap(entry.getKey(), val).generateView());
				}
			}
		}
	}

	/**
	 * Final step with an empty layout: it validates the opening, prints, then opens the Panier.
	 */
	private class ValidationScreen extends ScreenActivity{

		public ValidationScreen() {
			super(OuvertureDeCaisseScreen.this);
		}

		@Override
		protected int getResLayoutId() {
			return R.layout.empty;
		}

		@Override
		protected void initContent(View rootview) {
			Log_Dev.caisse.i(ValidationScreen.class, "initContent", "Validation de l'ouverture de caisse en cours");
			setLoading(true);
			// apport may be null here when the deposit step was skipped or never shown.
			ouvertureDeCaisse.valider(getActivity(), currentVendeur, apport, new OuvertureDeCaisse.OuvertureValidationListener() {
				@Override
				public void onFinished(TiroirCaisseControle tiroirCaisseControle, OperationsDeCaisse.ResultValidateProcess validateProcess) {
					Log_Dev.caisse.i(ValidationScreen.class, "initContent#onFinished", "Validation de l'ouverture de caisse réussie");

					handleImpression(tiroirCaisseControle, validateProcess, new Runnable() {
						@Override
						public void run() {
							// Runs only after printQueue has drained the queued tickets, or after
							// a print failure.
							LMBDisplayerManager.refreshStateCaisse();
							Panier.open(getActivity());
							getActivity().finish();
						}
					});

				}

				@Override
				public void onError(String message) {
					Log_Dev.caisse.i(ValidationScreen.class, "initContent#onError", "Echec lors de la validation de l\'ouverture de caisse " + message);
					// On error the activity finishes when the popup is dismissed, so the opening
					// is abandoned instead of retried.
					MessagePopupNice.show(activity,
							message,
							activity.getString(R.string.error), di -> getActivity().finish());
				}
			});
		}

		/**
		 * Queues the control report and at most one apport ticket, then lets printQueue print them
		 * before running the callback.
		 */
		private void handleImpression(TiroirCaisseControle tiroirCaisseControle, OperationsDeCaisse.ResultValidateProcess results, Runnable run){
			if(printControle) {
				RCSinglePrinterManager.Queue(new RCCaisseControleWrapper(tiroirCaisseControle));
			}
			// Requires a non-null, non-empty list of moves so a deposit with no recorded move
			// prints nothing.
			if(printApport && results != null && results.moves != null && results.moves.size() > 0){
				for(int i = 0 ; i < results.moves.size() ; i++) {
					RCCaisseMovesWrapper wrapper = new RCCaisseMovesWrapper(ouvertureDeCaisse.getControleDeCaisse(), OperationsDeCaisse.OperationType.apport, new ArrayList<>(), results.moves, results.moves.get(i), true, results.operation);
					// Only the wrapper for index 0 is queued, carrying the full moves list with
					// the first move; with three moves, three wrappers are built and one ticket is
					// queued.
					if (i == 0) {
						RCSinglePrinterManager.Queue(wrapper);
					}
				}
			}
			// Also runs when nothing was queued, in which case printQueue calls the callback at
			// once.
			printQueue(run);
		}

	}
}
