/*
 * Builds the phone history screen on the base fragment, showing only seller events. initContent
 * either hides the spinner and shows a search button that opens the seller popup, when the
 * configuration flag is set, or uses the spinner. It also wires two date pickers. A seller picked
 * in the popup comes back through onVendeurChoisi, which goes through refresh(), where -1 and any
 * other refresh code reset the filter to all sellers. Each change reloads the list.
 */
package fr.zalritia.commons.activities.historique.vendeur;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.popup.PopupRechercheVendeur;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBHistoEventAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class PhoneHistoriqueVendeurFragment extends HistoriqueVendeurFragment{

	/**
	 * Code that marks refresh data carrying a seller id as its obj.
	 */
	static final int CODE_REFRESH_VENDEUR = 99;

	PhoneHistoriqueVendeurFragment(Activity activity, ViewGroup container) {
		super(activity, container);
	}

	public static PhoneHistoriqueVendeurFragment create(Activity activity, ViewGroup container) {
		return new PhoneHistoriqueVendeurFragment(activity, container);
	}

	/** The seller chosen in PopupRechercheVendeur (-1 for all). */
	public void onVendeurChoisi(long idVendeur) {
		refresh(new LMBRefreshData(CODE_REFRESH_VENDEUR, idVendeur));
	}

	private TextView btnSearch;

	@Override
	public View initView() {
		mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.historique_vendeur_phone, container, false);

		initContent();
		// initContent has already set typeSelected, so the first load asks only for seller events.
		refreshList(typeSelected);

		return mainLayout;
	}

	@Override
	protected void initContent() {
		super.initContent();

		if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.VENDEUR_POPUP_SEARCH_ACTIVATED)){
			// The spinner was filled by the base initContent and is only hidden here.
			mainLayout.findViewById(R.id.histo_vendeur_spinner).setVisibility(View.GONE);
			btnSearch = (TextView) mainLayout.findViewById(R.id.button_search);
			btnSearch.setVisibility(View.VISIBLE);
			btnSearch.setOnClickListener(view -> PopupRechercheVendeur.open(getActivity(), -1L));
		} else {
			initVendeurSpinner();
		}

		initDateSelecteur();

		// Restricts every query from this screen to the vendeur history type.
		typeSelected = new ArrayList<>();
		typeSelected.add(LMBHistoEventAction.HistoType.vendeur);
	}

	private void initDateSelecteur(){
		View dateFromSelecteur = mainLayout.findViewById(R.id.p_date_picker_from);
		View dateToSelecteur = mainLayout.findViewById(R.id.p_date_picker_to);

		TextView dateFromText = ((TextView)dateFromSelecteur.findViewById(R.id.date_picker_text));
		TextView dateToText = ((TextView)dateToSelecteur.findViewById(R.id.date_picker_text));

		@SuppressWarnings("unused")
		RCDatePicker dateFromPicker = new RCDatePicker(getActivity(), dateFromSelecteur, dateFromText, Calendar.getInstance().getTime(), from -> {
			PhoneHistoriqueVendeurFragment.this.from = from;
			refreshList(typeSelected);
		});

		@SuppressWarnings("unused")
		RCDatePicker dateToPicker = new RCDatePicker(getActivity(), dateToSelecteur, dateToText, Calendar.getInstance().getTime(), date -> {
			// The end date goes through getDateAtLastHourOfDay before being stored, while the
			// start date is stored unchanged.
			PhoneHistoriqueVendeurFragment.this.to = DateUtils.getDateAtLastHourOfDay(date);
			refreshList(typeSelected);
		});

	}

	@Override
	public void refresh(LMBRefreshData data){
		if(data.code == CODE_REFRESH_VENDEUR){
			// obj must be a boxed Long for this cast to unbox.
			long idVendeur = (long) data.obj;
			if(idVendeur==-1){
				// -1 from the popup means all sellers, mapped to 0, the value for which no seller
				// condition is added.
				vendeur = 0;
				btnSearch.setText(R.string.rechercher);
			} else {
				vendeur = idVendeur;
				// Loads the seller only to put its pseudo on the search button.
				LMBVendeur v = UIFront.getById(new LMBSimpleSelectById(LMBVendeur.class, idVendeur));
				btnSearch.setText(v.getPseudo());
			}
		} else {
			vendeur = 0;
			btnSearch.setText(R.string.rechercher);
		}
		refreshList(typeSelected);
	}
}
