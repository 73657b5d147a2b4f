/*
 * Lists the active sellers from the local database and turns a login result into a logged-in
 * seller. onLoginResult stores the selected seller and hands the result to a LoginObject, whose UI
 * hooks all call back into this component. AbstractLoginObject works in two steps. On a background
 * task it handles an OK result: it marks the seller as current and may run a synchronous
 * password-expiry auth request. Back on the main thread it shows a message, handles the auth
 * answer, or completes or rejects the login.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.auth.LMBAuthObject;
import fr.zalritia.core.auth.LMBAuthVendeurTask;
import fr.zalritia.core.config.InfosTerminal;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.RoverCashLogin;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.task.RCAsyncTask;

import java.util.Date;
import java.util.List;

public abstract class LoginComponent extends VendeurIdentificationComponent {
    private LoginObject loginObject = new LoginObject();

    LoginComponent(Activity _activity, ViewGroup _view, boolean showRemember, ViewListener _viewListener) {
		super(_activity, _view, ACTION.login, showRemember, _viewListener);
    }

	@Override
	public void onLoginResult(LMBVendeur mVendeur, RoverCashLogin.LoginResult mLoginResult) {
		this.selectedVendeur = mVendeur;
		loginObject.onLoginResult(activity, mVendeur, mLoginResult);
	}

    @Override
    protected void displayVendeurs() {
		super.displayVendeurs();
		// Only sellers with actif = '1' are counted. When there are none, the password field and
		// the connect button are hidden, a message is shown, and displayVendeurs(list) is not
		// called.
		List<LMBVendeur> vendeurs = UIFront.getListOf(LMBVendeur.class, "SELECT * FROM vendeurs WHERE actif = '1'");
		if(vendeurs.size() == 0){
			txtMessageNoVendeur.setVisibility(View.VISIBLE);
			edtPassword.setVisibility(View.GONE);
			btnConnection.setVisibility(View.GONE);
		} else {
			displayVendeurs(vendeurs);
		}
    }

	protected abstract void displayVendeurs(List<LMBVendeur> vendeurs);

	protected LMBSVProgressHUD progressHUD;

	private class LoginObject extends AbstractLoginObject {

		@Override
		protected void showMessage(String _title, String _message) {
			LoginComponent.this.showMessage(_title, _message);
		}

		@Override
		protected void showProgress(Context context, String _message) {
			LoginComponent.this.showProgress(context, _message);
		}

		@Override
		protected void hideProgress() {
			LoginComponent.this.hideProgress();
		}

		@Override
		protected void hideKeyboard() {
			KeyboardUtils.hideKeyboard(activity, edtPassword);
		}

		@Override
		protected void displayErreurLogin(String message) {
			LoginComponent.this.displayErreurLogin(message);
		}

		@Override
		protected void onLoginOK() {
			LoginComponent.this.onLoginOK();
		}

		@Override
		protected void onVendeurLogged() {
			LoginComponent.this.onVendeurLogged();
		}
	}


	/**
	 * Subclasses supply the UI hooks. onLoginOK is called on the background thread and before the
	 * seller becomes current; onVendeurLogged is called from onPostExecute.
	 */
	public abstract static class AbstractLoginObject {

		public void onLoginResult(Context context, final LMBVendeur mVendeur, final RoverCashLogin.LoginResult mLoginResult) {
			// A null seller does nothing at all, so no progress is shown.
			if (mVendeur == null) return;
			showProgress(context, context.getResources().getString(R.string.authentification_progress));

			RCAsyncTask loginVendeur = new RCAsyncTask("Authentification") {
				@Override
				protected Object doInBackground(Object[] params) {
					//LOGIN
					if (mLoginResult == RoverCashLogin.LoginResult.OK) {

						AbstractLoginObject.this.onLoginOK();
						VendeurHolder.getInstance().setCurrentVendeur(mVendeur);
						boolean isLMB = ProfileHolder.isActiveProfileLMB();
						boolean isSecuriteActive = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_STRATEGIE_SECURITE_ACTIVE);
						// The password counts as expired when its expiration date is earlier than
						// now. The auth request runs only when the profile is LMB, the security
						// strategy is active and the password has expired.
						boolean isPasswordExpired = VendeurHolder.getInstance().getCurrent().getDateExpirationPassword().before(new Date());
						if (isLMB && isSecuriteActive && isPasswordExpired) {
							//AUTH
							return LMBAuthVendeurTask.executeSync(
									context,
									VendeurHolder.getInstance().getCurrent().getLogin()
							);
						}
					}
					// Reached for every non-OK result, and for an OK result that needs no password
					// check. In both cases onPostExecute then takes the LoginResult branch.
					return mLoginResult;
				}

				@Override
				protected void onPostExecute(Object mResult) {
					hideProgress();
					// The three instanceof checks are independent. When the result is an
					// LMBAuthObject, the LoginResult branch is skipped, so onVendeurLogged is not
					// called for that login.
					if (mResult instanceof String) {
						showMessage(context.getResources().getString(R.string.warning), (String) mResult);
					}
					if (mResult instanceof LMBAuthObject) {
						handleAuthObject(context, (LMBAuthObject) mResult);
					}
					if (mResult instanceof RoverCashLogin.LoginResult) {

						// Tests the original mLoginResult, not mResult. On OK it hides the
						// keyboard, sends the terminal info and calls onVendeurLogged; otherwise
						// it shows the text from errorResId.
						if (mLoginResult == RoverCashLogin.LoginResult.OK) {
							hideKeyboard();
							InfosTerminal.sendToLmb();
							AbstractLoginObject.this.onVendeurLogged();
						} else {
							String message = context.getResources().getString(mLoginResult.errorResId);
							displayErreurLogin(message);
						}
					}
				}
			};
			// The task runs on SAFE_THREAD_POOL_EXECUTOR, so doInBackground stays off the main
			// thread.
			loginVendeur.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
		}

		private void handleAuthObject(Context context, LMBAuthObject mResult) {
			// An accepted answer writes the new password and expiration date to the current seller
			// and saves it. Otherwise a yes/no popup is shown, and "yes" opens the
			// expired-password page under the active profile's app URL in the browser.
			if (mResult.isAuthAccepted()) {
				//UpdatePWD
				LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();
				vendeur.setPassword(mResult.getPassword());
				vendeur.setDateExpirationPassword(mResult.getDateExpiration());
				vendeur.save();
				showMessage(context.getResources().getString(R.string.warning), context.getString(R.string.mdp_actualise));
			} else {
				YesNoPopupNice.Listener listener = new YesNoPopupNice.Listener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							BrowserOpener.openToUri(context, ProfileHolder.getInstance().getActiveProfile().getAppUrl() + "/site/mdp_expire.php");
						}
					}
				};
				YesNoPopupNice noPopupNice = new YesNoPopupNice(context.getResources().getString(R.string.login_auth_expiration_password), context.getResources().getString(R.string.warning));
				noPopupNice.setYesButtonText(context.getResources().getString(R.string.yes));
				noPopupNice.setNoButtonText(context.getResources().getString(R.string.no));
				noPopupNice.setOnValidateListener(listener);
				noPopupNice.show(context);
			}
		}

		protected abstract void showMessage(String _title, String _message);

		protected abstract void showProgress(Context context, String _message);

		protected abstract void hideProgress();

		protected abstract void hideKeyboard();

		protected abstract void displayErreurLogin(String message);

		protected abstract void onLoginOK();

		protected abstract void onVendeurLogged();
	}

}
