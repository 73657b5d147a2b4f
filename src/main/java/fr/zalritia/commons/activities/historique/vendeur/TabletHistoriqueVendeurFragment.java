/*
 * Builds the tablet history screen on the base fragment. It wires a period selector and a
 * multi-select list of history types. A period change stores from and to, and a type toggle stores
 * the chosen types; both then reload the list. initView itself starts no query.
 */
package fr.zalritia.commons.activities.historique.vendeur;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.PeriodSelectorComponent;
import fr.zalritia.core.model.LMBHistoEventAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabletHistoriqueVendeurFragment extends HistoriqueVendeurFragment{

	public TabletHistoriqueVendeurFragment(Activity activity, ViewGroup container) {
		super(activity, container);
	}

	@Override
	public View initView() {
		mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.historique_vendeur_tab, container, false);

		initContent();
		initVendeurSpinner();
		initTypeSelect();

		return mainLayout;
	}

	@Override
	protected void initContent() {
		super.initContent();
		PeriodSelectorComponent periodSelector = mainLayout.findViewById(R.id.historique_periode_selecteur);
		// Both bounds come from the selector as given, replacing the today range set by the base
		// initContent.
		periodSelector.setOnSelectDateListener((from, to) -> {
			this.from = from;
			this.to = to;
			refreshList(typeSelected);
		});
	}

	private void initTypeSelect(){
		ListView typeList = (ListView) mainLayout.findViewById(R.id.histo_vendeur_type_list);

		// Lists every history type; none is ticked at first, and an empty selection queries all
		// types.
		TypeAdapter adapter = new TypeAdapter(getLayoutInflater(), Arrays.asList(LMBHistoEventAction.HistoType.values()));
		typeList.setAdapter(adapter);
		typeList.setSelection(0);

		// The callback receives the adapter's own selected list, so typeSelected and that list are
		// the same instance and later toggles change it in place.
		adapter.setOnTypeSelected(newTypeSelected -> {
			typeSelected = newTypeSelected;
			refreshActions();
			refreshList(typeSelected);
		});
	}

	private static class TypeAdapter extends BaseAdapter {

		public interface OnTypeSelected {
			void onTypeSelected(List<LMBHistoEventAction.HistoType> selectedTypes);
		}

		private OnTypeSelected onTypeSelected;

		/**
		 * Types toggled on, in click order; shared with the fragment through the callback.
		 */
		private final List<LMBHistoEventAction.HistoType> selected = new ArrayList<>();
		private final LayoutInflater inflater;
		private final List<LMBHistoEventAction.HistoType> types;

		TypeAdapter(LayoutInflater inflater, List<LMBHistoEventAction.HistoType> types){
			this.inflater = inflater;
			this.types = types;
		}

		void setOnTypeSelected(OnTypeSelected onTypeSelected){
			this.onTypeSelected = onTypeSelected;
		}

		@Override
		public int getCount() {
			return types.size();
		}

		@Override
		public Object getItem(int i) {
			return types.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			LMBHistoEventAction.HistoType type = (LMBHistoEventAction.HistoType) getItem(i);
			// A new row is inflated on every call and the recycled view is not reused. The tick
			// mark is set from the current selection.
			ViewGroup item = (ViewGroup) inflater.inflate(R.layout.historique_vendeur_type_item, null, false);
			((TextView) item.findViewById(R.id.histo_vendeur_type_item_txt)).setText(type.name());
			item.findViewById(R.id.histo_vendeur_type_item_selected).setVisibility(selected.contains(type) ? View.VISIBLE : View.INVISIBLE);
			// A tap toggles the type, updates the tick on this row directly, then sends the whole
			// current selection.
			item.setOnClickListener(view1 -> {
				if(selected.contains(type)){
					selected.remove(type);
					item.findViewById(R.id.histo_vendeur_type_item_selected).setVisibility(View.INVISIBLE);
				} else {
					selected.add(type);
					item.findViewById(R.id.histo_vendeur_type_item_selected).setVisibility(View.VISIBLE);
				}
				if(onTypeSelected!=null) {
					onTypeSelected.onTypeSelected(selected);
				}
			});
			return item;
		}

	}

}
