package fr.zalritia.commons.activities.devis;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.adapter.UIRecherche;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.DatePeriodeSelecteur;
import fr.zalritia.commons.graphics.componants.SearchBar;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.query.document.DocumentDateFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DevisActivity {

	private final Runnable onGoToVente;
	private final RCFragmentActivity activity;
	private ViewGroup layout_2;
	private UIRecherche uiRecherche;
	private Button btnGenererDevis;
	private LinearLayout statusContainer;
	private List<String> selectedStatus;
	private ListView listViewDevis;
	private SearchBar searchBar;
	private final SearchBar.SearchListener searchListener = new SearchBar.SearchListener() {
		@Override
		public void launchSearch(String search) {
			Log_User.logSaisie(Log_User.Element.DEVIS_BARRE_RECHERCHE, search);
			executeDocumentResearch();
		}

		@Override
		public void onBarCodeScanned(String search) {
			Log_User.logSaisie(Log_User.Element.DEVIS_BARRE_RECHERCHE, search);
			executeDocumentResearch();
		}

		@Override
		public void onSearchCleared() {
			executeDocumentResearch();
		}
	};
	private Date from;
	private Date to;

	public DevisActivity(RCFragmentActivity activity) {
		this(activity, null);
	}

	public DevisActivity(RCFragmentActivity activity, Runnable onGoToVente) {
		this.activity = activity;
		this.onGoToVente = onGoToVente;
	}

	public View getContentLayout(LayoutInflater layoutInflater, ViewGroup container) {
		layout_2 = (ViewGroup) layoutInflater.inflate(R.layout.layout_devis_activity, container, false);
		initContent();
		return layout_2;
	}

	private void initContent() {
		LinearLayout searchContainer = layout_2.findViewById(R.id.search_container_devis);
		searchBar = new SearchBar(activity, searchContainer, CommonsCore.getResourceString(activity, R.string.hint_document_search), searchListener);
		searchBar.init();

		DatePeriodeSelecteur opeNodePeriode = layout_2.findViewById(R.id.histo_operation_listener);
		this.from = new Date();
		this.to = new Date();
		opeNodePeriode.setOnPeriodeSelectedListener((from, to) -> {
			Log_User.logClick(Log_User.Element.DEVIS_GENERATE_DEVIS_PERIODE, from, to);
			this.from = from;
			this.to = to;
			executeDocumentResearch();
		});

		btnGenererDevis = layout_2.findViewById(R.id.btn_generer_devis);
		if(VendeurHolder.getCurrentVendeur().canAdminEnregistrerDevisClient()) {
			btnGenererDevis.setVisibility(View.VISIBLE);
			btnGenererDevis.setOnClickListener(new LMOnClickListener(Log_User.Element.DEVIS_GENERATE_DEVIS) {
				@Override
				public void onClickDone(View view) {
					DocHolder.getInstance().setCurrentDocument(new LMBDevis());
					if(onGoToVente != null){
						onGoToVente.run();
					}else {
						activity.onBackPressed();
					}
				}
			});
		} else {
			btnGenererDevis.setVisibility(View.GONE);
		}

		statusContainer = layout_2.findViewById(R.id.list_status_container);
		uiRecherche = new UIRecherche(searchBar.getSearchEdt(), layout_2.findViewById(R.id.layout_loading_devis), layout_2.findViewById(R.id.txt_loading), false);
		listViewDevis = layout_2.findViewById(R.id.lst_view_devis);

		initStatuts();
		executeDocumentResearch();
	}

	private void initStatuts() {
		selectedStatus = new ArrayList<>();
		selectedStatus.add(LMBDevis.DevisStatut.ensaisie.toString());
		// liste des status affichés
		for (LMBDevis.DevisStatut statut : LMBDevis.DevisStatut.values()) {
			statusContainer.addView(generateStatutCheckbox(statut));
		}
	}

	private CustomCheckbox generateStatutCheckbox(withDisplayableLib statut) {
		CustomCheckbox checkbox = (CustomCheckbox) activity.getLayoutInflater().inflate(R.layout.devis_statut_checkbox, null, false);
		checkbox.setText(statut.getDisplayableLib(activity));
		checkbox.setChecked(selectedStatusContains(statut));
		checkbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Si le statut est sélectionné, on l'ajoute à la liste
            if (isChecked) {
                selectedStatus.add(statut.toString());
            }
            // Sinon, on le supprime
            else {
                selectedStatus.remove(statut.toString());
            }
            Log_User.logClick(Log_User.Element.DOCS_AVANT_VENTE_DOC_STATUS, statut, isChecked ? "checked":"unchecked");
            executeDocumentResearch();
        });
		return checkbox;
	}

	private boolean selectedStatusContains(withDisplayableLib statut) {
		for (String status : selectedStatus) {
			if (status.matches(statut.toString())) {
				return true;
			}
		}
		return false;
	}

	private void executeDocumentResearch() {
		new SearchDevis(new ArrayList<>(selectedStatus), searchBar.getText(), from, to, new OnDevisSearched() {
			@Override
			public void onLaunchSearch() {
				listViewDevis.setVisibility(View.GONE);
				uiRecherche.setLoading(CommonsCore.getResourceString(activity, R.string.recherche_en_cours));
			}

			@Override
			public void onSearched(List<LMBDevis> devis) {
				uiRecherche.onEnd();
				listViewDevis.setVisibility(View.VISIBLE);
				listViewDevis.setAdapter(new DevisAdapter(activity, devis, onGoToVente));
			}
		}).execute();
	}

	private static class SearchDevis extends AsyncTask<Void, Void, List<LMBDevis>> {
		private final List<String> selectedStatus;
		private final String searchTerms;
		private final Date from;
		private final Date to;
		private final OnDevisSearched onDevisSearched;

		private SearchDevis(List<String> selectedStatus, String searchTerms, Date from, Date to, OnDevisSearched onDevisSearched) {
			this.selectedStatus = selectedStatus;
			this.searchTerms = searchTerms;
			this.from = from;
			this.to = to;
			this.onDevisSearched = onDevisSearched;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			onDevisSearched.onLaunchSearch();
		}

		@Override
		protected List<LMBDevis> doInBackground(Void... params) {
			StringBuilder queryBuilder = new StringBuilder("(");

			for (int i = 0; i < selectedStatus.size(); i++) {
				if (i > 0) {
					queryBuilder.append(" OR ");
				}
				queryBuilder.append("devis.devis_statut = ").append(DatabaseUtils.sqlEscapeString(selectedStatus.get(i)));
			}
			if (selectedStatus.isEmpty()) {
				queryBuilder.append("0");
			}

			queryBuilder.append(")");

			if(StringUtils.isNotBlank(searchTerms)){
				queryBuilder.append(" AND (ref_devis like ").append(DatabaseUtils.sqlEscapeString("%"+searchTerms));
				queryBuilder.append(" OR nom_client like ").append(DatabaseUtils.sqlEscapeString("%"+searchTerms+"%"));
				queryBuilder.append(")");
			}

			queryBuilder.append(" AND ").append(new DocumentDateFilter(LMBDevis.class, from, to, true).generateSqlitePart());

			return UIFront.getListOf(new LMBSimpleSelect(LMBDevis.class, queryBuilder.toString()));
		}

		@Override
		protected void onPostExecute(List<LMBDevis> devis) {
			super.onPostExecute(devis);
			onDevisSearched.onSearched(devis);
		}
	}

	private interface OnDevisSearched {
		void onLaunchSearch();
		void onSearched(List<LMBDevis> devis);
	}
}
