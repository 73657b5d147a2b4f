/*
 * Phone till screen that hosts a shared Caisse.CaisseActivity and sends back presses to it. On
 * every resume the content view is rebuilt from the layout that object inflates.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.caisse;

import android.os.Bundle;

import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.ui.RCFragmentActivity;

public class RCPhoneCaisseActivity extends RCFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setContentView(caisseActivity.getContentLayout(getLayoutInflater(), null));
	}

	@Override
	protected boolean executeOnBackPressed() {
		caisseActivity.onBackPressed();
		return true;
	}

	/**
	 * getParentActivity ties the shared object to this activity. The screen-back-button callback
	 * is left empty, so visibility changes have no effect on this screen.
	 */
	private Caisse.CaisseActivity caisseActivity = new Caisse.CaisseActivity(new Caisse.CaisseActivity.OnChangeScreenBackButtonListener() {
		@Override
		public void onChangeScreenBackButton(boolean visible) {
		}
	}){
		@Override
		public RCFragmentActivity getParentActivity(){
			return RCPhoneCaisseActivity.this;
		}
	};
}
