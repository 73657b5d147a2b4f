/*
 * Lists the lines of the current document held by the DocHolder singleton, without keeping its own
 * copy of the lines. refresh() takes a row count of doc lines plus remises, and each getView hands
 * the live current document and the position to a DocLineHolder. notifyDataSetChanged is posted to
 * the UI thread, and only while the activity is neither destroyed nor finishing. Edits made from a
 * row's ExpandMenuHolder call back here, which redraws the list and asks the host to refresh
 * through IAskRefresh.
 */
package fr.zalritia.commons.activities.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.doclineHolder.DocLineHolder;
import fr.zalritia.commons.activities.panier.doclineHolder.ExpandMenuHolder;
import fr.zalritia.commons.activities.phone.PhoneAddRemiseActivity;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter des lignes du document courant (DocHolder).
 */
public class PTicketListAdapter extends BaseAdapter implements DocLineHolder.IDocLineAdapter {

	/**
	 * Each new adapter overwrites this static reference. Being weak, it does not keep the adapter
	 * alive.
	 */
	public static WeakReference<PTicketListAdapter> WEAK_INSTANCE;
	private final IAskRefresh iAskRefresh;
	/**
	 * Counts only change in refreshCount. For example, 3 doc lines plus 1 remise gives 4 rows, and
	 * this stays until the next refresh().
	 */
	private int count;
	protected Boolean isPriceDisplayed;
	private final Activity activity;
	/**
	 * This list belongs to the caller and is only ever cleared in place, never replaced.
	 */
	private List<Integer> selectedLines;

	public PTicketListAdapter(Activity activity, List<Integer> selectedLines, IAskRefresh iAskRefresh) {
		this.activity = activity;
		this.selectedLines = selectedLines;
		this.iAskRefresh = iAskRefresh;
		this.isPriceDisplayed = true;
		WEAK_INSTANCE = new WeakReference<>(this);

		// Called from the constructor so getCount is valid before the list first asks for it.
		refresh();
	}

	public void refresh(){
		refreshCount();
		notifyDataSetChanged();
		// Every refresh also pushes the basket to AfficheurManager.
		AfficheurManager.getINSTANCE().AfficherPanier(activity);
	}

	private void refreshCount(){
		if(DocHolder.getInstance().isNull()){
			count = 0;
		}else{
			count = DocHolder.getInstance().getCurrentDoc().getDocLines().size() + DocHolder.getInstance().getCurrentDoc().getRemises().size();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		Activity refActivity =  PTicketListAdapter.this.activity;
		// Callers may be on any thread. The UI-thread post is skipped once the activity is going
		// away.
		if(refActivity != null && !refActivity.isDestroyed() && !refActivity.isFinishing()) {
			refActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							PTicketListAdapter.super.notifyDataSetChanged();
						}
					}
			);
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows are resolved from DocHolder by position, so there is no item object to return.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DocLineHolder holder;
		// A recycled view without a holder tag is re-inflated, not cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.object_panier_line, parent, false);
			holder = new DocLineHolder(activity, convertView, isPriceDisplayed, this);
			convertView.setTag(holder);
		} else {
			holder = (DocLineHolder) convertView.getTag();
		}

		// The current document is read at bind time, so text follows its latest state even if
		// count is older.
		holder.update(position, DocHolder.getInstance().getCurrentDoc(), isPriceDisplayed);

		return convertView;
	}

	@Override
	public List<LMBDocLine> getDocLines() {
		if(DocHolder.getInstance().isNull()){
			// Without a current document an empty list is returned, so callers need no null check.
			return new ArrayList<>();
		}else{
			return DocHolder.getInstance().getCurrentDoc().getDocLines();
		}
	}

	@Override
	public List<Integer> getSelectedLines() {
		return selectedLines;
	}

	@Override
	public void resetSelectedLines() {
		selectedLines.clear();
	}

	@Override
	public void onItemChanged(int index) {
		notifyDataSetChanged();
		iAskRefresh.askRefreshAll();
	}

	@Override
	public ExpandMenuHolder getExpandMenuHolder(LMDocument doc, LMBDocLineStandard otl) {
		return new ExpandMenuHolder(activity, doc, otl) {
			@Override
			protected void onEndRetour() {
				PTicketListAdapter.this.notifyDataSetChanged();
				PTicketListAdapter.this.iAskRefresh.askRefreshAll();
			}

			@Override
			protected boolean isDisplayRetour() {
				return PTicketListAdapter.this.getIsDisplayRetour();
			}

			@Override
			protected boolean isDisplayOffert() {
				return PTicketListAdapter.this.getIsDisplayOffert();
			}

			@Override
			protected Class getClassPhoneEdit() {
				return PTicketListAdapter.this.getClassPhoneEditActivity();
			}

			@Override
			protected void onUpdateQuantity() {
				PTicketListAdapter.this.notifyDataSetChanged();
				// A quantity change only reports a new amount, instead of asking for a full
				// refresh.
				PTicketListAdapter.this.iAskRefresh.onAmountChanged();
			}

			@Override
			protected void addRemiseLine(LMBVendeur inputVendeur) {
				Intent intent = new Intent(PTicketListAdapter.this.activity, PhoneAddRemiseActivity.class);
				// The remise screen gets the line's index, the unitaire target and the supervising
				// seller.
				intent.putExtra("line_index", doc.getIndexOfDocLine(otl));
				intent.putExtra("remise_target", PhoneAddRemiseActivity.RemiseTarget.unitaire.name());
				intent.putExtra("superviseur", inputVendeur);
				PTicketListAdapter.this.activity.startActivity(intent);
			}

			@Override
			protected void onEndRemoveLine() {
				// Cleared in place, so the list passed to the constructor stays the one
				// getSelectedLines returns.
				PTicketListAdapter.this.selectedLines.clear();
				PTicketListAdapter.this.notifyDataSetChanged();
				PTicketListAdapter.this.iAskRefresh.askRefreshAll();
			}
		};
	}

	protected Class getClassPhoneEditActivity(){
		return ActivityBridge.getInstance().getModifLineActivityClass();
	}


	public void changeIsPriceDisplayed(boolean isPriceDisplayed){
		this.isPriceDisplayed = isPriceDisplayed;
		notifyDataSetChanged();
	}

	/**
	 * These are hooks for subclasses. By default the offert action is hidden and the retour action
	 * is shown.
	 */
	protected boolean getIsDisplayOffert(){
		return false;
	}

	protected boolean getIsDisplayRetour(){
		return true;
	}

	@Override
	public void scrollToPosition(int index) {

	}
}
