/*
 * Empties local catalogue tables and deletes every stored article photo on a background thread,
 * then reports back and queues itself as a CUSTOM event carrying type create_catalogue.
 * onPreExecute builds the table list and calls onPurgeBegin. doInBackground runs one DELETE per
 * table and removes each photo through LMBArticlePhoto.localDelete. onPostExecute then calls
 * onPurgeEnded, sets CATALOGUE_AS_BEEN_RESTED to true and queues the event through
 * ConnecteurManager. Run it with execute(), since tables is only set in onPreExecute.
 */
package fr.zalritia.core;

import android.os.AsyncTask;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBPurgeTask extends AsyncTask<Void, Void, Void> implements LMBEventMaker {

	public interface OnCataloguePurgeTaskListener {
		void onPurgeBegin();

		void onPurgeEnded();
	}

	private static final String EVT_CREATE_CATALOGUE = "retrieve_informations";

	private List<String> tables;
	private RoverCashProfile profile;
	private boolean fullDelete;
	private OnCataloguePurgeTaskListener onPurge;


	/**
	 * The listener must not be null, because onPreExecute and onPostExecute call it without a
	 * check.
	 */
	public LMBPurgeTask(RoverCashProfile profile, boolean fullDelete, OnCataloguePurgeTaskListener listener) {
		this.profile = profile;
		this.fullDelete = fullDelete;
		onPurge = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onPurge.onPurgeBegin();

		// Four tables are always added and fullDelete adds two more, so true clears six tables and
		// false clears four.
		tables = new ArrayList<>();
		tables.add("articles");
		tables.add("articles_declinaisons_groupes");
		tables.add("articles_categories");
		tables.add("articles_caracs");
		if(fullDelete) {
			tables.add("catalogue_categories");
			tables.add("catalogue_marques");
		}
	}

	@Override
	protected Void doInBackground(Void... voids) {
		for (String table: tables) {
			DatabaseMaster.getInstance().execSQL("delete from "+table);
		}

		// Photos are read and deleted one by one through localDelete with the profile, not by a
		// table DELETE.
		List<LMBArticlePhoto> photos = UIFront.getListOf(new LMBSimpleSelect(LMBArticlePhoto.class));
		for (LMBArticlePhoto photo: photos) {
			LMBArticlePhoto.localDelete(profile, photo);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		onPurge.onPurgeEnded();
		MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CATALOGUE_AS_BEEN_RESTED, true);
		// Queued after the flag is set; getParams below supplies the payload.
		ConnecteurManager.queueIn(LMBPurgeTask.this, LMBEvent.Type.CUSTOM);
	}


	@Override
	public String getEvtModelName() {
		return EVT_CREATE_CATALOGUE;
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> map = new HashMap<>();
		// true is sent as 1 and false as 0.
		map.put("full_delete", fullDelete ? 1 : 0);
		map.put("type", "create_catalogue");
		return map;
	}

	@Override
	public Map<String, Object> getMapForEDI() {
		return getParams();
	}

	@Override
	public int getIdRefType() {
		return 0;
	}

	@Override
	public String getRefLmb() {
		return null;
	}
}
