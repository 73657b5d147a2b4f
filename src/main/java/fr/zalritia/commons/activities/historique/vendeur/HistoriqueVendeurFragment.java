/*
 * Shows a list of history events, filtered by date range, seller and event type, for phone and
 * tablet subclasses. A subclass inflates mainLayout and then calls initContent, which binds the
 * views, sets the range to today and fills the seller spinner. Each refreshList starts an
 * AsyncTask that runs one SQL query per chosen history type, merges the rows and sorts them newest
 * first. It then wraps each row in an item with ready-made display strings. On the UI thread,
 * queryManagerListener swaps the waiting view for the list or shows a no-result header, and a
 * scroll listener keeps the top header on the first visible row's day.
 */
package fr.zalritia.commons.activities.historique.vendeur;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.model.LMBHistoAbstract;
import fr.zalritia.core.model.LMBHistoEventAction;
import fr.zalritia.core.model.LMBHistoVendeur;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.core.utils.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class HistoriqueVendeurFragment extends LMBRefreshFragments {

	/**
	 * Query bounds read by each refreshList call; initContent sets them to the start and last
	 * second of the current day, and subclasses overwrite them from their date pickers.
	 */
	protected Date from;
	protected Date to;
	protected LinearLayout mainLayout;
	protected ListView actionlist;
	protected View waitingView;

	protected TextView headerLeft;
	protected TextView headerMid;
	protected TextView headerRight;

	/**
	 * Set only by onListLoaded and read by position in the item-click and scroll listeners, so it
	 * must hold the same list the adapter shows; it is null until the first load.
	 */
	private List<HistoriqueVendeurItem> listeActions;

	/**
	 * Seller id filter; getWhereClause adds a seller condition only when it is greater than 0, so
	 * 0 means all sellers.
	 */
	protected long vendeur = 0;

	/**
	 * History types to query; null or empty means every type.
	 */
	protected List<LMBHistoEventAction.HistoType> typeSelected;

	HistoriqueVendeurFragment(Activity activity, ViewGroup container) {
		super(activity, container, null);
	}

	@Override
	public Integer getIdFragment() {
		return VENDEUR_HISTO_FRAGMENT_ID;
	}

	/**
	 * Precondition: mainLayout must already be inflated, since every view here is looked up in it.
	 */
	protected void initContent() {
		actionlist = (ListView) mainLayout.findViewById(R.id.histo_vendeur_action_list);
		waitingView = mainLayout.findViewById(R.id.histo_vendeur_loading);

		headerLeft = (TextView) mainLayout.findViewById(R.id.histo_vendeur_header_left);
		headerMid = (TextView) mainLayout.findViewById(R.id.histo_vendeur_header_mid);
		headerRight = (TextView) mainLayout.findViewById(R.id.histo_vendeur_header_right);

		Calendar cal = Calendar.getInstance();
		from = DateUtils.getDateAtFirstHourOfDay(cal.getTime());
		to = DateUtils.getDateAtLastSecondOfDay(cal.getTime());

		initVendeurSpinner();
	}

	/**
	 * Each call starts a new task that captures the current from, to and vendeur values.
	 */
	protected void refreshList(List<LMBHistoEventAction.HistoType> typeSelected){
		new HistoriqueVendeurQueryManager(activity, from, to, vendeur, typeSelected, queryManagerListener).execute();
	}

	private void refreshHeader(String left, String mid, String right){
		headerLeft.setText(left);
		headerMid.setText(mid);
		headerRight.setText(right);
	}

	protected void initVendeurSpinner(){
		Spinner spinnerVendeur = mainLayout.findViewById(R.id.histo_vendeur_spinner);
		List<LMBVendeur> vendeurs = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class));
		// The first spinner entry is labelled with the "all" string; the item id reported on
		// selection becomes the seller filter in onVendeurSelected.
		spinnerVendeur.setAdapter(new LMBAdvancedSpinnerAdapter<>(CommonsCore.getResourceString(activity, R.string.all), vendeurs));
		spinnerVendeur.setOnItemSelectedListener(onVendeurSelected);
	}

	/**
	 * Empty hook called just before refreshList when the seller or types change; subclasses may
	 * override it.
	 */
	protected void refreshActions() {

	}

	/**
	 * AsyncTask invokes both callbacks on the UI thread, so they may touch views directly.
	 */
	private HistoriqueVendeurQueryManager.OnQueryManagerListener queryManagerListener = new HistoriqueVendeurQueryManager.OnQueryManagerListener() {

		private AdapterView.OnItemClickListener onItemClick;

		@Override
		public void onPreExecute() {
			actionlist.setVisibility(View.GONE);
			waitingView.setVisibility(View.VISIBLE);
			// Reads listeActions at click time, so the position maps to the currently loaded list;
			// only rows whose object is a sale open a ticket.
			onItemClick = (adapterView, view, position, id) -> {
				HistoriqueVendeurItem i = listeActions.get(position);
				LMBMetaModel corresp = i.histo.getObjet();
				if(corresp instanceof LMBVente){
					DocActionUtils.showTicket(activity, ((LMBVente) corresp));
				}
			};
		}

		@Override
		public void onListLoaded(Object o) {
			// The task's result is always the List<HistoriqueVendeurItem> built by
			// generateListeActions, which makes this unchecked cast hold.
			listeActions = (List<HistoriqueVendeurItem>) o;

			HistoriqueVendeurLineAdapter adapter = new HistoriqueVendeurLineAdapter(listeActions, getLayoutInflater());
			if(!listeActions.isEmpty()) {
				mainLayout.findViewById(R.id.histo_vendeur_line_second_header).setVisibility(View.VISIBLE);
				actionlist.setAdapter(adapter);
				actionlist.setOnScrollListener(onHistoScrolling);
				actionlist.setVisibility(View.VISIBLE);
				if(DebugHolder.DEBUG.get()){
					// Row clicks that open tickets are wired only in debug mode.
					actionlist.setOnItemClickListener(onItemClick);
				}
			} else {
				// The previous adapter stays attached but hidden, and the header shows the
				// no-result message.
				actionlist.setVisibility(View.INVISIBLE);
				refreshHeader("", CommonsCore.getResourceString(activity, R.string.no_result_header), "");
			}
			waitingView.setVisibility(View.GONE);
		}

	};

	/**
	 * Static, so it keeps no implicit fragment reference; the context is held weakly and the
	 * listener strongly.
	 */
	private static class HistoriqueVendeurQueryManager extends AsyncTask<Void, Void, Object> {

		public interface OnQueryManagerListener {
			void onPreExecute();
			void onListLoaded(Object result);
		}

		private WeakReference<Context> contextRef;
		private Date from;
		private Date to;
		private OnQueryManagerListener queryListener;
		private long idVendeur;
		private List<LMBHistoEventAction.HistoType> typeSelected;

		HistoriqueVendeurQueryManager(Context context, Date from, Date to, long idVendeur, List<LMBHistoEventAction.HistoType> typeSelected, OnQueryManagerListener queryListener){
			this.contextRef = new WeakReference<Context>(context);
			this.from = from;
			this.to = to;
			this.idVendeur = idVendeur;
			this.typeSelected = typeSelected;
			this.queryListener = queryListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			queryListener.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... voids) {
			return executeRequest();
		}

		@Override
		protected void onPostExecute(Object o) {
			queryListener.onListLoaded(o);
		}

		private String getRequest(LMBHistoEventAction.HistoType histoCat){

			// Builds, per type, "SELECT * FROM <table> INNER JOIN historique_events_actions ON
			// <table>.<ref> = historique_events_actions.<ref> WHERE … ORDER BY <date>"; the
			// ascending order is replaced by the merged sort in generateListeActions.
			StringBuilder request = new StringBuilder("SELECT * FROM ");
			request.append(histoCat.getSQLTable()+" INNER JOIN historique_events_actions"
					+" ON "+histoCat.getSQLTable()+"."+LMBHistoAbstract.REF_HISTO_EVENT_ACTION+" = "
					+"historique_events_actions."+LMBHistoEventAction.REF_HISTO_EVENT_ACTION);
			request.append(" WHERE " +getWhereClause(histoCat));
			request.append(" ORDER BY "+ LMBHistoAbstract.DATE);

			return request.toString();
		}

		private String getWhereClause(LMBHistoEventAction.HistoType histoCat){
			// Produces "<type column> = '<enum name>' AND <date filter>", and with idVendeur 12
			// also appends " AND <user id column> = 12"; values are concatenated into the SQL
			// text.
			StringBuilder whereClause = new StringBuilder(LMBHistoEventAction.REF_TYPE_EVENT);
			whereClause.append(" = '"+histoCat.name()+"'");

			whereClause.append(" AND ");

			DateFilter dateFilter = new DateFilter(histoCat.getSQLTable(), "date", from, to);
			whereClause.append(dateFilter.generateSqlitePart());

			if(idVendeur>0){
				whereClause.append(" AND ");
				whereClause.append(LMBHistoVendeur.ID_USER);
				whereClause.append(" = ");
				whereClause.append(idVendeur);
			}
			return whereClause.toString();
		}

		private Object executeRequest(){
			List<LMBHistoAbstract> returned = new ArrayList<>();

			// Types are matched by enum name against typeSelected; each matching type costs one
			// query.
			for(LMBHistoEventAction.HistoType histoCat : LMBHistoEventAction.HistoType.values()){
				// An empty or missing selection means every type is queried
				boolean add = true;
				if(typeSelected!=null && !typeSelected.isEmpty()){

					boolean isIn = false;
					for(LMBHistoEventAction.HistoType histoType : typeSelected){
						if(histoType.name().equals(histoCat.name())){
							isIn = true;
							break;
						}
					}
					add = isIn;
				}

				if(add) {
					String request = getRequest(histoCat);
					List<LMBHistoAbstract> liste = UIFront.getListOf(LMBHistoAbstract.class, request);

					returned.addAll(liste);
				}
			}

			return generateListeActions(returned);
		}

		private List<HistoriqueVendeurItem> generateListeActions(List<LMBHistoAbstract> liste){
			// The comparator negates compareTo to sort descending, so rows at 10:00 and 9:00 come
			// out 10:00 first; every row needs a non-null date.
			Collections.sort(liste, (lmbHistoAbstract, t1) -> -lmbHistoAbstract.getDate().compareTo(t1.getDate()));
			List<HistoriqueVendeurItem> returned = new ArrayList<>();
			for(LMBHistoAbstract histo : liste){
				// contextRef.get() returns null once the context has been collected, and that null
				// is passed to the item.
				HistoriqueVendeurItem item = new HistoriqueVendeurItem(contextRef.get(), histo);
				returned.add(item);
			}
			return returned;
		}
	}

	private static class HistoriqueVendeurLineAdapter extends BaseAdapter {

		private final List<HistoriqueVendeurItem> liste;
		private final LayoutInflater inflater;

		HistoriqueVendeurLineAdapter(List<HistoriqueVendeurItem> liste, LayoutInflater inflater){
			this.liste = liste;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return liste.size();
		}

		@Override
		public Object getItem(int i) {
			return liste.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Holder holder;
			if(view == null){
				// Inflates a row only when no recycled view is offered; otherwise it reuses the
				// Holder stored in the tag.
				view = inflater.inflate(R.layout.histo_vendeur_line, viewGroup, false);
				holder = new Holder(view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			HistoriqueVendeurItem item = liste.get(i);
			holder.txtHeure.setText(item.time);

			if(item.vendeur!=null){
				holder.txtVendeur.setText(item.vendeur.getNomComplet());
			} else {
				// Sellers missing from the cached map show "N/A".
				holder.txtVendeur.setText("N/A");
			}

			// The " - " fallback from a failed getNomObjet is trimmed here, so it shows as "- …".
			holder.txtElement.setText(item.element.trim());

			if(item.action!=null) {
				holder.txtAction.setText(item.action);
			} else {
				holder.txtAction.setText("");
			}

			if(item.infos!=null && !item.infos.isEmpty()){
				holder.txtInfos.setText(item.infos);
				// Rows with details toggle their expanded panel on tap; the listener replaces any
				// listener left by a previous binding of this recycled view.
				holder.line.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						holder.isExpanded = !holder.isExpanded;
						AnimationUtils.expandOrCollapse(holder.infos, holder.isExpanded);
					}
				});
			} else {
				holder.txtInfos.setText("");
				holder.line.setOnClickListener(null);
				holder.line.setClickable(false);
				// isExpanded belongs to the recycled view, not the item, so a row without details
				// must collapse a panel left open by the previous item it showed.
				if(holder.isExpanded){
					holder.isExpanded = false;
					AnimationUtils.expandOrCollapse(holder.infos, false);
				}
			}

			// A day header appears only when the day differs from the previous row; row 0 never
			// gets one because the fragment's top header shows the first visible day. With days
			// Mon, Mon, Sun, only the third row shows a header.
			if(i>0 && !isSameDay(item, liste.get(i-1))){
				holder.header.setVisibility(View.VISIBLE);
				holder.headerTxt.setText(item.day);
			} else {
				holder.header.setVisibility(View.GONE);
			}

			return view;
		}

		private static boolean isSameDay(HistoriqueVendeurItem item, HistoriqueVendeurItem item1) {
			// Compares formatted date strings, so two rows share a day when the date formatter
			// prints them the same.
			return item.day.equals(item1.day);
		}

		private static class Holder {

			boolean isExpanded = false;

			View header;
			TextView headerTxt;
			View line;
			TextView txtHeure;
			TextView txtVendeur;
			TextView txtElement;
			TextView txtAction;
			View infos;
			TextView txtInfos;

			public Holder(View v) {
				header = v.findViewById(R.id.histo_vendeur_line_header);
				headerTxt = (TextView) v.findViewById(R.id.histo_vendeur_header_txt);
				line = v.findViewById(R.id.histo_vendeur_line);
				txtHeure = (TextView) v.findViewById(R.id.histo_vendeur_heure);
				txtVendeur = (TextView) v.findViewById(R.id.histo_vendeur_nom);
				txtElement = (TextView) v.findViewById(R.id.histo_vendeur_element);
				txtAction = (TextView) v.findViewById(R.id.histo_vendeur_action);
				infos = v.findViewById(R.id.histo_vendeur_infos);
				txtInfos = (TextView) v.findViewById(R.id.histo_vendeur_infos_txt);
			}
		}
	}

	/**
	 * Built on the background thread so that getView only copies ready strings.
	 */
	private static class HistoriqueVendeurItem {

		/**
		 * Loaded once when the class is first used, so sellers added later are not found and
		 * display as "N/A".
		 */
		private static final HashMap<Long, LMBVendeur> vendeurs = UIFront.getMapOfByID(new LMBSimpleSelect(LMBVendeur.class));

		public LMBHistoAbstract histo;
		public String day;
		public String time;
		public LMBVendeur vendeur;
		public String element;
		public String action;
		public String infos;

		HistoriqueVendeurItem(Context context, LMBHistoAbstract histo){
			this.histo = histo;
			Date histoDate = histo.getDate();

			day = LMBDateFormatters.getDateFormatter().format(histoDate);
			time = LMBDateFormatters.getTimeFormatter(true).format(histoDate);

			vendeur = vendeurs.get(histo.getDataAsLong(LMBHistoVendeur.ID_USER));

			// Each text is computed separately, so one failure does not lose the others; a failure
			// yields " - ", followed by the exception message in debug mode only.
			try {
				element = histo.getNomObjet();
			} catch (Exception e) {
				element = " - "+ (DebugHolder.DEBUG.get()?e.getMessage():"");
			}

			try {
				action = histo.getDescription(context);
			} catch (Exception e) {
				action = " - "+ (DebugHolder.DEBUG.get()?e.getMessage():"");
			}

			try {
				infos = histo.getInfos(context);
			} catch (Exception e) {
				infos = " - "+ (DebugHolder.DEBUG.get()?e.getMessage():"");
			}
		}



	}

	private AbsListView.OnScrollListener onHistoScrolling = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {

		}

		@Override
		public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			// The first visible position i picks the item whose day is shown in the left header.
			if(!listeActions.isEmpty()){
				HistoriqueVendeurItem dayItem = (HistoriqueVendeurItem) actionlist.getAdapter().getItem(i);
				refreshHeader(dayItem.day.toString(), "", "");
			} else {
				refreshHeader("", CommonsCore.getResourceString(activity, R.string.no_result_header), "");
			}
		}
	};

	private AdapterView.OnItemSelectedListener onVendeurSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIndex, long vendeurId) {
			// The selected row id becomes the seller filter before the list is reloaded.
			vendeur = vendeurId;
			refreshActions();
			refreshList(typeSelected);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};


}
