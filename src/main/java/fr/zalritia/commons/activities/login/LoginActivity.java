/*
 * Runs the login screen. The static open() decides between starting the SCO flow and opening the
 * bridged login activity. The activity builds the subclass layout, warns about a reset canal and
 * checks the back-office version. While logWithSSo is set, each resume asks ServiceSSO to log in.
 * The service's listener either passes results to the current loginComponent or, through
 * logWithSSO, builds a new component into the login container. loginComponent is the shared state
 * here: each logWithSSO callback replaces it, and onStop stops it.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.StringsUtils;

public abstract class LoginActivity extends RCActivity {

	/**
	 * Starts true so the first onResume calls the SSO service. The service's logWithSSO callback
	 * sets it, and an SSO error clears it, after which resumes stop calling the service.
	 */
	private boolean logWithSSo = true;

	public static boolean open(Activity _currentActivity) {
		return open(_currentActivity, true);
	}

	/**
	 * Returns false only when the current activity already is the login activity class, and true
	 * otherwise. SCOFonctionnalities.start is tried first only when _launchSCO is true, SCO start
	 * mode is on and the till needs no opening; if that start returns false, the login activity
	 * opens instead.
	 */
	static public boolean open(Activity _currentActivity, boolean _launchSCO) {

		if (_launchSCO && RoverCashVariableInstance.START_MODE_SCO.get() && !TerminalCaisseHolder.getInstance().needOpenCaisse()) {
			if (SCOFonctionnalities.start(_currentActivity)) {
				return true;
			}
		}
		Class<?> classAS = ActivityBridge.getInstance().getLoginActivity();
		// Keeps the login screen from being started on top of itself.
		if (_currentActivity.getClass() == classAS) return false;
		Log_Dev.activity.i(LoginActivity.class, "open", "Start " + classAS.getSimpleName() + " from " + _currentActivity.getClass().getSimpleName());

		Intent intent = new Intent(_currentActivity, classAS);
		// Clearing the task and starting a new one leaves the login screen as the only activity,
		// so back cannot return to earlier screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		_currentActivity.startActivity(intent);
		return true;
	}

	protected LMBSVProgressHUD progressHUD;
	protected LoginComponent loginComponent;

	@Override
	protected boolean bddHasToBeOpenned() {
		return true;
	}

	@Override
	public boolean vendeurHasToBeLogged() {
		return false;
	}

    @Override
    public boolean managePendingEvents() {
        return true;
    }

	@Override
	protected boolean careAboutSCO() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResLayoutId());
		initContent();
	}

	/**
	 * Called from onCreate and again after an SSO error, so the canal warning and the version
	 * check can both run more than once.
	 */
	protected void initContent() {
		checkCanal();
		initLMBVersion();
	}
	protected abstract int getResLayoutId();
	protected abstract LinearLayout getLoginContainer();
	protected abstract LoginComponent getLoginComponent(boolean logWithSSo);

	protected void onBindView(boolean logWithSSo) {
	}

	private void callLoginService(){

		Log_Dev.activity.i(getClass(), "callLoginService", "hash : " + this.hashCode());

		ServiceSSO.getService().login(getActivity(), new ServiceSSO.ConnectVendeurListener() {
			@Override
			public void onVendeurConnected(LMBVendeur vendeur) {
				// This callback and the others below it, apart from logWithSSO, forward to
				// whichever component the last logWithSSO call installed.
				loginComponent.onVendeurConnected(vendeur);
			}

			@Override
			public void onVendeurNoFound() {
				loginComponent.onVendeurNoFound();
			}

			@Override
			public void logWithSSO(boolean logWithSSo) {
				LoginActivity.this.logWithSSo = logWithSSo;
				LinearLayout loginContainer = getLoginContainer();

				// A new component is built on every call. The old views are removed before the new
				// view is added to fill the container.
				loginComponent = getLoginComponent(logWithSSo);

				loginContainer.removeAllViews();
				View loginView = loginComponent.getView();
				loginView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				loginContainer.addView(loginView);
				// The hook runs after the new view is attached, so subclass code can reach it.
				onBindView(logWithSSo);
			}

			@Override
			public void onSSOError() {
				// Clearing the flag stops later onResume calls from calling the SSO service again,
				// and initContent repeats the startup checks.
				LoginActivity.this.logWithSSo = false;
				loginComponent.onSSOError();
				initContent();
			}

			@Override
			public void onNoConnexion() {
				loginComponent.onNoConnexion();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (logWithSSo) {
			callLoginService();
		}
	}

	protected void checkCanal() {
		if (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CANAL_HAS_BEEN_RESETED)) {
			// The message text depends on the profile: an LMB profile gets the canal text, and any
			// other profile gets the presta text.
			MessagePopupNice.show(this, getResources().getString(ProfileHolder.isActiveProfileLMB() ? R.string.canal_has_been_reseted : R.string.presta_has_been_reseted),
					getResources().getString(R.string.warning));
		}
	}

	@Override
	protected boolean executeOnBackPressed() {
		// Back on the login screen closes the whole app instead of going to a previous screen.
		// Returning true marks the press as handled.
		CommonsCore.closeApp(this);
		return true;
	}

	protected void initLMBVersion() {
		LMBVersionning.getLMBVersion(new LMBVersionning.LMBVersionReceiveListener() {
			@Override
			public void onFail() {
				Log_Dev.general.d(LoginActivity.class, "initLMBVersion#onFail", "Echec de la tâche de récupération de la version LMB");
			}

			@Override
			public void onLicenceReceived(LMBVersionning.Version _lmbVersion) {
				// A version starting with "7." or "8.00" (for example "8.00.3") is logged as an
				// error and shown a specific toast. "8.01" does not match and goes on to the
				// minimum-version comparison.
				if(_lmbVersion.get().startsWith("7.") || _lmbVersion.get().startsWith("8.00")){
					Log_Dev.general.e(LoginActivity.class, "initLMBVersion#onLicenceReceived", getApplicationContext().getResources().getString(R.string.maj_recquired));
					RCToast.makeText(LoginActivity.this, "Attention, la version du BackOffice est trop ancienne pour l'application " + StringsUtils.getApplicationName(LoginActivity.this) + " utilisé. Veuillez utiliser l'ancienne version " + StringsUtils.getApplicationName(LoginActivity.this) + " ou mettre à jour votre BackOffice", Toast.LENGTH_SHORT);
				} else {
					// A negative result means the version is older than LMB_MIN_VERSION_ALLOWED.
					// That case gets only a warning log and a toast.
					if (_lmbVersion.compareTo(LMBVersionning.LMB_MIN_VERSION_ALLOWED) < 0) {
						Log_Dev.general.w(LoginActivity.class, "initLMBVersion#onLicenceReceived", getApplicationContext().getResources().getString(R.string.maj_recquired));
						RCToast.makeText(LoginActivity.this, getApplicationContext().getResources().getString(R.string.maj_recquired), Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}

	protected void hideProgress() {
		if (progressHUD != null) {
			progressHUD.dismiss();
		}
	}

	@Override
	protected void onStop() {
		// The component is null until the SSO service has called logWithSSO, so it is checked
		// before use.
		if (loginComponent != null) {
			loginComponent.onStop();
		}
		super.onStop();
	}
}
