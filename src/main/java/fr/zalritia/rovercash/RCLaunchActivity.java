/*
 * Launch screen that inflates the tablet loading layout in tab mode and the phone layout
 * otherwise, with no parent view.
 */
package fr.zalritia.rovercash;

import android.view.View;

import fr.zalritia.commons.activities.launch.LaunchActivity;
import fr.zalritia.core.CommonsCore;

public class RCLaunchActivity extends LaunchActivity {

	@Override
	protected View getContentView() {
		return getLayoutInflater().inflate( (CommonsCore.isTabMode())? R.layout.loading_screen : R.layout.p_loading_screen, null);
	}

}
