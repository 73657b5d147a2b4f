package fr.zalritia.commons.activities.devis;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.client.PopupMenuDevisBuilder;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBDevis;

import java.util.List;

public class DevisAdapter extends BaseAdapter {
	private final List<LMBDevis> lstDevis;
	private final Activity activity;
	private final Runnable onGoToVente;

	public DevisAdapter(Activity activity, List<LMBDevis> lstDevis, Runnable onGoToVente) {
		this.activity = activity;
		this.lstDevis = lstDevis;
		this.onGoToVente = onGoToVente;
	}

	@Override
	public int getCount() {
		return this.lstDevis.size();
	}

	@Override
	public Object getItem(int position) {
		return this.lstDevis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return this.lstDevis.get(position).getKeyValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LMBDevis devis = this.lstDevis.get(position);
		final DevisHolder holder;

		if (convertView == null) {
			LayoutInflater inflater =  activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.devis_line, parent, false);

			holder = new DevisHolder() ;
			holder.date = convertView.findViewById(R.id.txt_date);
			holder.ref = convertView.findViewById(R.id.txt_ref_commande);
			holder.client = convertView.findViewById(R.id.txt_client);
			holder.statut = convertView.findViewById(R.id.txt_statut);
			holder.montant = convertView.findViewById(R.id.txt_montant);
			holder.btnActions = convertView.findViewById(R.id.btn_actions);

			convertView.setTag(holder);
		}
		else {
			holder = (DevisHolder) convertView.getTag();
		}

		if(devis.getCreationDate() != null){
			holder.date.setText(LMBDateDisplay.getDisplayableDate(devis.getCreationDate()));
		}
		else {
			holder.date.setText(CommonsCore.getResourceString(activity, R.string.date_non_renseignee));
		}
		holder.ref.setText(devis.getReference());
		holder.client.setText(devis.getClientName(activity));
		holder.statut.setText(devis.getStatut().getDisplayableLib(activity));
		holder.montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(devis.getMontantTTC()));
		holder.btnActions.setOnClickListener(new LMOnClickListener(Log_User.Element.DEVIS_GENERATE_DEVIS_ITEM_EXPEND_ACTION) {
			@Override
			public void onClickDone(View clickedView) {
				holder.btnActions.setRotation(holder.btnActions.getRotation() + 180);
				PopupMenuDevisBuilder popupMenuDevis = new PopupMenuDevisBuilder(activity, holder.btnActions, devis, new Runnable() {
					@Override
					public void run() {
						if(onGoToVente != null){
							onGoToVente.run();
						}else {
							activity.onBackPressed();
						}
					}
				});
				popupMenuDevis.setDefaultOnMenuItemClickListener();
				popupMenuDevis.setOnDismissListener(menu -> {
					holder.btnActions.setRotation(holder.btnActions.getRotation() + 180);
				});
				popupMenuDevis.show();
			}
		});
		return convertView;
	}

	private class DevisHolder{
		TextView date;
		TextView ref;
		TextView client;
		TextView statut;
		TextView montant;
		ImageView btnActions;
	}
}
