/*
 * Base activity for tablet screens that builds its layout from subclass hooks, links an optional
 * header logo to the system status screen, and on each resume checks for a pending config reboot
 * and whether the sync or backup alert banner must show. onCreate sets the content view before it
 * calls initContents and then initBasicContents, so both can look up views in the layout just set.
 * Barcode input arrives through onActivityResult (camera or device scan intents) or through the
 * reader started by requestBarcodeScan, and each path ends in onBarCodeScanned, which subclasses
 * override. A nested helper reads a GarviMex card balance and shows it in a popup.
 */
package fr.zalritia.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.zalritia.commons.activities.Accueil;
import fr.zalritia.commons.activities.TabletActivity;
import fr.zalritia.commons.activities.devis.DocumentHeaderCompoundView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.popupView.PopupView;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.garvimex.GarviMexDevice;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Activité étendue pour les appareils de type Tablette.
 * Les layouts sont différents suivant ce dont ont besoin les écrans
 */
public abstract class AbstractTabletActivity extends RCFragmentActivity implements TabletActivity, BarCodeListener {

	/**
	 * Holds the simple name of the runtime subclass, not of this base class.
	 */
	protected final String TAG = this.getClass().getSimpleName();

	protected boolean isShowModifyButton = false;

	private ViewGroup appLogo;
	protected DocumentHeaderCompoundView documentHeader;
	protected ImageView pitSolde;


	/**
	 * Opens the system status screen when the header logo is clicked; it is built with the
	 * GLOBAL_CLICK_HOME element.
	 */
	private View.OnClickListener buttonHomeListener = new PerformedClickListener(Log_User.Element.GLOBAL_CLICK_HOME) {
		@Override
		public void performClick(View v) {
			Accueil.VerificationSysteme.EtatSystemeActivity.open(AbstractTabletActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content must be set first, because initContents and subclass hooks search this view
		// for their children.
		setContentView(getContentView());
		initContents();
		initBasicContents();
	}

	private void initContents(){
		// appLogo stays null when the layout has no view with this id, and every logo method
		// checks for null, so subclasses without a logo are unaffected.
		appLogo = findViewById(getHeaderLogoId());
		if(appLogo != null){
			appLogo.setOnClickListener(buttonHomeListener);
		}
	}

	public void showAppIcon(){
		if(appLogo != null){
			appLogo.setVisibility(View.VISIBLE);
		}
	}

	protected void hideAppIcon() {
		if(appLogo != null){
			appLogo.setVisibility(View.GONE);
		}
	}

	@Override
	public void pop(PopupView popupView) {
		pop(popupView, false);
	}

	@Override
	public void pop(PopupView popupView, boolean justHide) {
		PopupView.popInPopup(this, popupView, true);
	}

	@Override
	public Context getApplicationContext() {
		return super.getApplicationContext();
	}

	/**
	 * Initialisation des éléments commun à TOUTES activités.
	 */
	protected abstract void initBasicContents();

	/**
	 * Context / layout d'inflation pour l'activité
	 */
	protected abstract View getContentView();

	/**
	 * Subclasses with a clickable header logo override this; the default of 0 is used when they
	 * don't.
	 */
	protected int getHeaderLogoId(){
		return 0;
	}
	/**
	 * Id of the sync/backup alert banner looked up on each resume; if the layout lacks it, the
	 * banner update is skipped.
	 */
	protected abstract int getLayoutAlertResId();

	@Override
	public void setPageTitle(String pageTitle) {
		;
	}

	@Override
	public void refreshPageTitle() {
		;
	}

	public void hideMenuButton() {
		;
	}

	public void showMenuButton() {
		;
	}

	public void hideBackButton() {
		;
	}

	public void showBackButton() {
		;
	}

	/**
	 * Affichage du bouton de consultation du solde PIT si besoin
	 */
	protected void showPitGetSolde() {
		// Hidden first, so the button shows only when no modify button is shown and GarviMex is
		// activated.
		pitSolde.setVisibility(View.GONE);
		if (!isShowModifyButton && ReglementMode.GarviMex.isActivated()) {
			pitSolde.setClickable(true);
			pitSolde.setImageResource(R.drawable.pit_loop);
			pitSolde.setVisibility(View.VISIBLE);
			// Each call replaces the listener, and every click starts a fresh balance read.
			pitSolde.setOnClickListener(view -> new ShowPITSolde().start(this));
		}
	}

	protected void initPitSoldeButton(){};

	/**
	 * Shows a cancellable progress popup while a GarviMex device reads the card balance, then
	 * replaces it with a popup giving the balance or the error.
	 */
	public static class ShowPITSolde {

		public void start(Activity activity) {


			GarviMexDevice device = new GarviMexDevice();
			LMBSVProgressHUD inflate = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.garvimex_popup_show_card), true, true);
			inflate.showInView();
			// Tapping the progress popup both dismisses it and stops the device, which cancels the
			// read.
			inflate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					inflate.dismiss();
					device.stop();
				}
			});
			device.getSolde(activity, new TpeHandler.EmptyUITpeListener(), new OperationListener() {
				@Override
				public void onResult(OperationResult operationResult) {
					// The progress popup is dismissed before either branch, so it never stays on
					// screen once a result arrives.
					inflate.dismiss();
					if (operationResult.type == OperationResult.Type.SUCCESS) {
						// The raw "solde" value is shifted left by the current currency's decimal
						// count, e.g. 1250 with 2 decimals gives 12.50.
						BigDecimal bigDecimal = new BigDecimal(String.valueOf(operationResult.getExtras().get("solde"))).movePointLeft(LMBDevise.getCurrentDevise().getNbDecimals());
						MessagePopupNice.show(activity, LMBPriceDisplay.getDisplayablePriceWithDevise(bigDecimal), activity.getResources().getString(R.string.garvimex_popup_solde));
						// Only successful reads are traced in the action history, with the card
						// number and the computed balance.
						new HistoriqueAction.SOLDE_CARTE_CASHLESS_CONSULT(operationResult.getNumeroCarte(), bigDecimal).trace();
					} else {
						// On failure the operation's error label is shown under the same balance
						// title.
						MessagePopupNice.show(activity, operationResult.errorLabel, activity.getResources().getString(R.string.garvimex_popup_solde));
					}

				}
			});
		}
	}

	/**
	 * Results with this request code, an OK status and a non-null intent are read from the
	 * "SCAN_RESULT" extra in onActivityResult.
	 */
	public static final int SCAN_REQUEST_CODE = 49374;

	@Override
	protected void onResume() {
		super.onResume();
		// The reboot check runs before the banner update, every time the activity comes back.
		checkConfigRebootIsNeeded();
		updateAlertSynchroOrSauvegarde();
	}
	private void updateAlertSynchroOrSauvegarde(){
		// The banner is hidden only when both the backup and the sync checks pass; if either fails
		// it is shown.
		boolean isSauvegardeOK = Accueil.VerificationSysteme.AlertOrBlockSauvegarde.IsValid();
		boolean isSynchroOK = Accueil.VerificationSysteme.AlertOrBlockSychro.IsValid();
		View alertLayout = mainLayout.findViewById(getLayoutAlertResId());
		if(alertLayout != null) {
			alertLayout.setVisibility((isSauvegardeOK && isSynchroOK) ? View.GONE : View.VISIBLE);
		}
	}

	/* REBOOT ON BACK CONFIG ******************************************************************/

	private void checkConfigRebootIsNeeded() {
		// Read on every resume, so the reboot prompt reappears each time the activity resumes
		// while this variable stays true.
		boolean booleanValue = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.APP_NEED_CONFIG_REBOOT).booleanValue();
		if (booleanValue) {
			Log_Dev.general.d(this.getClass(), "checkConfigRebootIsNeeded", "Detected needed reboot");
			suggestRebootApp();
		}
	}

	private void suggestRebootApp() {
		YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(getResources().getString(R.string.reboot_text), getResources().getString(R.string.warning));
		yesNoPopupNice.setNoButtonText(getResources().getString(R.string.reboot_not));
		yesNoPopupNice.setYesButtonText(getResources().getString(R.string.restart));
		// The answer is logged either way, but only a yes restarts the app.
		yesNoPopupNice.setOnValidateListener(aBoolean -> {
			Log_User.logClick(Log_User.Element.GLOBAL_VALIDATE_REBOOT_APP, aBoolean);
			if (aBoolean) {
				CommonsCore.restartApp(AbstractTabletActivity.this);
			}
		});
		yesNoPopupNice.show(this);
	}

	/* UTILISATION DU SCANNER ****************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK && intent != null) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			// Blank or missing scan results are dropped without any message.
			if (StringUtils.isNotBlank(contents)) {
				onBarCodeScanned(contents);
			}
		} else {
			// Other results are offered to the device model, which may extract data from its own
			// scanner intent; only when it yields null does the superclass handle the result.
			String data = DeviceModel.get().getDataFromScanIntent(requestCode, intent);
			if (data != null) {
				onBarCodeScanned(data);
			} else {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	/**
	 * Callback du scan de code barre
	 *
	 * @param scanCode
	 */
	@Override
	public void onBarCodeScanned(String scanCode) {
		Log_Dev.general.i(this.getClass(), "onBarcodeScanned", scanCode);
		// The base handling only shows an error toast when edtScanError exists and has focus;
		// subclasses override this to use the code.
		if (edtScanError != null) {
			if (edtScanError.hasFocus()) {
				RCToast.makeText(this, CommonsCore.getResourceString(this, R.string.message_erreur_scan));
			}
		}
	}

	/**
	 * Demande d'utilisation du scanner de l'appareil
	 */
	public final void requestBarcodeScan() {
		// Forwards to this activity's onBarCodeScanned, so overrides get codes from either the
		// device reader or the camera.
		BarCodeListener barCodeListener = new BarCodeListener() {
			@Override
			public void onBarCodeScanned(String barcode) {
				AbstractTabletActivity.this.onBarCodeScanned(barcode);
			}
		};
		// The device's own reader is tried first; the camera scanner starts only when
		// startBarcodeReader returns false.
		if (!DeviceModel.get().startBarcodeReader(this, barCodeListener)) {
			ScannerUtils.startCamera(this, barCodeListener);
		}
	}

	/* ***************************************************************************************/

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
}
