/*
 * Maintenance test window that puts fake catalogue-update messages into the reception queue, so a
 * catalogue import can be run on demand. getView inflates the layout, stores the two input fields
 * and attaches four buttons, each tied to one fixed JSON payload. A click calls lanchImport, which
 * parses that payload and builds the chosen number of LMBMessage copies with ids above the current
 * maximum. It then schedules one batch insert on the main thread after the chosen delay. getView
 * must run before any click, because lanchImport reads the fields that getView sets.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test window whose screen is supplied by getView; the activity it inflates from and shows popups
 * on is inherited from TestWindow.
 */
public class ImportationCatalogueTest extends TestWindow {

	/**
	 * Message count and delay in seconds, read again on every click; both are null until getView
	 * has run.
	 */
	private EditText delayBeforSend, nbMessage;

	public ImportationCatalogueTest(Activity activity) {
		super(activity);
	}

	@Override
	public View getView() {
		// The layout is inflated with no parent and without attaching, so the caller decides where
		// the returned view goes.
		View view = activity.getLayoutInflater().inflate(R.layout.importation_catalogue_test_window, null, false);
		view.findViewById(R.id.import_very_small).setOnClickListener(importVerySmall);
		view.findViewById(R.id.import_small).setOnClickListener(importSmall);
		view.findViewById(R.id.import_mid).setOnClickListener(importMid);
		view.findViewById(R.id.import_big).setOnClickListener(importBig);
		// Keeping these references is the only link lanchImport has to the current screen's
		// inputs.
		delayBeforSend = view.findViewById(R.id.delayBeforeSend);
		nbMessage = view.findViewById(R.id.nbMessage);
		return view;
	}

	/**
	 * Queues the payload described by json as nb copies, then inserts them after delay seconds;
	 * the method returns before anything is written.
	 */
	protected void lanchImport(String json){
		// The popup is shown before parsing, so it appears even if the JSON is rejected and
		// nothing is queued.
		MessagePopupNice.show(activity, "L'importation va être prise en compte");
		try {
			JSONObject jsonObject = new JSONObject(json);
			List<LMBMessage> lmbMessages = new ArrayList<>();

			// 1 and 5 are passed to GetterUtil.getInt as the fallback values for the message count
			// and the delay in seconds.
			int nb = GetterUtil.getInt(nbMessage.getText().toString(), 1);
			int delay = GetterUtil.getInt(delayBeforSend.getText().toString(), 5);

			// Message ids continue after the highest id already in the reception queue
			Long idMax = QueryExecutor.rawSelectLong("SELECT max(id) from esb_reception_queue");
			// With idMax 120 and nb 3 the ids are 121, 122 and 123; with nb at 0 or below the loop
			// adds nothing and an empty list is inserted.
			for(int i=1;i<=nb; i++){
				// Every copy holds the same JSONObject instance and action name; only the id
				// differs between copies.
				lmbMessages.add(new LMBMessage(jsonObject, "catalogue_esclave.update_catalogue", idMax+i, false, ""));
			}

			// Posting to the main looper runs the insert on the UI thread after the delay. The
			// delay is turned into milliseconds in int arithmetic, so 5 seconds becomes 5000 ms.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// The list is captured when the Runnable is built; later clicks build their
					// own lists and do not change this one.
					QueryExecutor.insertList(lmbMessages, 5);
				}
			}, delay*1000);

		} catch (JSONException e) {
			// A parse failure is only printed; no message is built and no insert is scheduled.
			e.printStackTrace();
		}
	}

	/**
	 * Button handlers are field initializers, so they exist before getView attaches them; each one
	 * only picks the payload handed to lanchImport.
	 */
	private View.OnClickListener importVerySmall = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			lanchImport(IMPORT_VERY_SMALL);
		}
	};

	/**
	 * Sends the two-table payload.
	 */
	private View.OnClickListener importSmall = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			lanchImport(IMPORT_SMALL);
		}
	};

	/**
	 * Sends the payload with about half a million articles.
	 */
	private View.OnClickListener importMid = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			lanchImport(IMPORT_MID);
		}
	};

	/**
	 * Sends the largest payload, about twice the mid one.
	 */
	private View.OnClickListener importBig = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			lanchImport(IMPORT_BIG);
		}
	};

	/**
	 * Pretty-printed payload with the widest spread of tables and only small row counts, several
	 * of them 0. Each entry gives the CSV name inside the archive named by filename, the target
	 * table, the write method and nbr_elements. Every entry uses INSERT_OR_REPLACE.
	 */
	private static final String IMPORT_VERY_SMALL = "{\n" +
			"        \"filename\": \"https://downloads.example/ressources/temp/catalogue_update_4.zip\",\n" +
			"        \"datas\": [\n" +
			"                {\n" +
			"                        \"csv_filename\": \"catalogue_categories.csv\",\n" +
			"                        \"table\": \"catalogue_categories\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 2\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles.csv\",\n" +
			"                        \"table\": \"articles\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 4\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_categories.csv\",\n" +
			"                        \"table\": \"articles_categories\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 4\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_tarifs.csv\",\n" +
			"                        \"table\": \"articles_tarifs\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 4\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_caracs.csv\",\n" +
			"                        \"table\": \"articles_caracs\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_tarifs_promo.csv\",\n" +
			"                        \"table\": \"articles_tarifs_promo\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_favoris.csv\",\n" +
			"                        \"table\": \"articles_favoris\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_valorisations.csv\",\n" +
			"                        \"table\": \"articles_valorisations\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 19\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_option_personnalisation_vente_caracs.csv\",\n" +
			"                        \"table\": \"articles_option_personnalisation_vente_caracs\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 13\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"stocks_articles.csv\",\n" +
			"                        \"table\": \"stocks_articles\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 29\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_declinaisons_groupes.csv\",\n" +
			"                        \"table\": \"articles_declinaisons_groupes\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 0\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_compositions.csv\",\n" +
			"                        \"table\": \"articles_compositions\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_compositions_blocs.csv\",\n" +
			"                        \"table\": \"articles_compositions_blocs\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_compositions_listes_art_categs.csv\",\n" +
			"                        \"table\": \"articles_compositions_listes_art_categs\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 0\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_compositions_listes_articles.csv\",\n" +
			"                        \"table\": \"articles_compositions_listes_articles\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 0\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_compositions_regles.csv\",\n" +
			"                        \"table\": \"articles_compositions_regles\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 0\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_liaisons.csv\",\n" +
			"                        \"table\": \"articles_liaisons\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_photos.csv\",\n" +
			"                        \"table\": \"articles_photos\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 4\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"stocks_articles_sn.csv\",\n" +
			"                        \"table\": \"stocks_articles_sn\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 1\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_effets_associes.csv\",\n" +
			"                        \"table\": \"articles_effets_associes\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 14\n" +
			"                },\n" +
			"                {\n" +
			"                        \"csv_filename\": \"articles_codebarres_supp.csv\",\n" +
			"                        \"table\": \"articles_codebarres_supp\",\n" +
			"                        \"method\": \"INSERT_OR_REPLACE\",\n" +
			"                        \"nbr_elements\": 8\n" +
			"                }\n" +
			"        ]\n" +
			"}";

	/**
	 * Compact payload with the same ten tables as IMPORT_BIG. articles_caracs is exactly four rows
	 * per article: 533079 × 4 = 2132316. articles_categories and articles_tarifs match the article
	 * count, and articles_codebarres_supp is somewhat larger at 598814.
	 */
	private static final String IMPORT_MID = "{\"filename\":\"https://downloads.example/ressources/temp/catalogue_update_533k.zip\",\"datas\":[{\"csv_filename\":\"catalogue_categories.csv\",\"table\":\"catalogue_categories\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":11442},{\"csv_filename\":\"articles.csv\",\"table\":\"articles\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":533079},{\"csv_filename\":\"articles_categories.csv\",\"table\":\"articles_categories\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":533079},{\"csv_filename\":\"articles_tarifs.csv\",\"table\":\"articles_tarifs\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":533079},{\"csv_filename\":\"articles_caracs.csv\",\"table\":\"articles_caracs\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":2132316},{\"csv_filename\":\"articles_tarifs_promo.csv\",\"table\":\"articles_tarifs_promo\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":0},{\"csv_filename\":\"articles_option_personnalisation_vente_caracs.csv\",\"table\":\"articles_option_personnalisation_vente_caracs\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1},{\"csv_filename\":\"stocks_articles.csv\",\"table\":\"stocks_articles\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1},{\"csv_filename\":\"articles_declinaisons_groupes.csv\",\"table\":\"articles_declinaisons_groupes\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":0},{\"csv_filename\":\"articles_codebarres_supp.csv\",\"table\":\"articles_codebarres_supp\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":598814}]}";

	/**
	 * Same table list and ratios as IMPORT_MID at about twice the size: 1143607 × 4 = 4574428 for
	 * articles_caracs. catalogue_categories stays at 11442 rows.
	 */
	private static final String IMPORT_BIG = "{\"filename\":\"https://downloads.example/ressources/temp/catalogue_update_1143k.zip\",\"datas\":[{\"csv_filename\":\"catalogue_categories.csv\",\"table\":\"catalogue_categories\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":11442},{\"csv_filename\":\"articles.csv\",\"table\":\"articles\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1143607},{\"csv_filename\":\"articles_categories.csv\",\"table\":\"articles_categories\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1143607},{\"csv_filename\":\"articles_tarifs.csv\",\"table\":\"articles_tarifs\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1143607},{\"csv_filename\":\"articles_caracs.csv\",\"table\":\"articles_caracs\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":4574428},{\"csv_filename\":\"articles_tarifs_promo.csv\",\"table\":\"articles_tarifs_promo\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":0},{\"csv_filename\":\"articles_option_personnalisation_vente_caracs.csv\",\"table\":\"articles_option_personnalisation_vente_caracs\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1},{\"csv_filename\":\"stocks_articles.csv\",\"table\":\"stocks_articles\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1},{\"csv_filename\":\"articles_declinaisons_groupes.csv\",\"table\":\"articles_declinaisons_groupes\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":0},{\"csv_filename\":\"articles_codebarres_supp.csv\",\"table\":\"articles_codebarres_supp\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":1201458}]}";

	/**
	 * Lists only two tables, 7279 categories and 90869 additional barcodes, and no articles, so it
	 * tests a partial update.
	 */
	private static final String IMPORT_SMALL = "{\"filename\":\"https://downloads.example/ressources/temp/catalogue_update_31k.zip\",\"datas\":[{\"csv_filename\":\"catalogue_categories.csv\",\"table\":\"catalogue_categories\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":7279},{\"csv_filename\":\"articles_codebarres_supp.csv\",\"table\":\"articles_codebarres_supp\",\"method\":\"INSERT_OR_REPLACE\",\"nbr_elements\":90869}]}";

}
