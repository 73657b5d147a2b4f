/*
 * Phone directory adapter whose client selection sets the chosen client on the current sale
 * through ListenerUtils. On success it moves the activity to page 2 of RCPhoneAccueilActivity;
 * onError does nothing.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import fr.zalritia.commons.activities.phone.adapter.PAnnuairePagingAdapter;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPhoneAccueilActivity;

public class RCPAnnuairePagingAdapter extends PAnnuairePagingAdapter {

	public RCPAnnuairePagingAdapter(Activity activity, AbsListView listView, View headerView, String alphabet) {
		super(activity, listView, headerView, alphabet);
	}

	@Override
	protected void initSelectClientListener(Client c) {
		ListenerUtils.setClientForCurrentVente(activity, c, new ListenerUtils.SelectClientListener() {
			@Override
			public void onSuccess(Client client) {
				// The qualified RCPAnnuairePagingAdapter.this.activity reaches the adapter's
				// activity field from inside the anonymous listener. The page index 2 goes to
				// goToPage as is.
				RCPhoneAccueilActivity.goToPage(RCPAnnuairePagingAdapter.this.activity, 2);
			}

			@Override
			public void onError(LMDocument.ResultSetClient resultSetClient) {

			}
		});
	}
}
