/*
 * Builds a configuration window that lists performance test modules, each with a checkbox and zero
 * or more numeric parameter fields, and runs the checked modules one after another in a
 * non-cancelable dialog. initRapport validates the inputs and fills rapportPerformanceList. show
 * opens the dialog and calls launchRapport, which starts the module at index; that module's
 * onFinish callback then launches the next one until all have run. Text results land in TextViews
 * inside container, while CSV results collect in rapportCsvHashMap keyed by module title.
 * saveRapport writes both to a .txt and a .csv file under the Performances folder, and sendByEmail
 * attaches those files to an email chooser.
 */
package fr.zalritia.commons.activities.configurationsNew.performance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportCreateArticle;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportCreateCategorie;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportCreateClient;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportCreateVente;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportInfoDevice;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportPerformance;
import fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance.RapportSelectDatabase;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.ToastPopup;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigHandleRapportDePerformance extends ConfigurationWindow{
	private View mainLayout;
	private LinearLayout container_module, container;
	/**
	 * Assigned only in show, from the dialog layout; init uses a local of the same name for the
	 * window's launch button.
	 */
	private View button_maintenance;
	/**
	 * Built in show from the current date and time, then reused as the first line of the txt file
	 * and, after character replacement, as the file name.
	 */
	private String headerTitle;

	/**
	 * Position in rapportPerformanceList of the module that is running; initRapport resets it and
	 * onFinish advances it.
	 */
	private Integer index = 0;
	private List<ModuleRapport> moduleRapportList = new ArrayList<>();
	/**
	 * CSV text per module title, filled by the listener callbacks; saveRapport falls back to
	 * getCsvVide for any title missing here.
	 */
	private HashMap<String, String> rapportCsvHashMap = new HashMap<>();

	/**
	 * Checked modules with their parameters applied, in the order of moduleRapportList; rebuilt on
	 * every launch.
	 */
	private List<RapportPerformance> rapportPerformanceList = new ArrayList<>();

	public ConfigHandleRapportDePerformance(Activity ctx, ConfigurationWindowManager configWindowManager, int tabId){
		super(ctx, R.string.rapport_performance, configWindowManager, tabId);
	}

	@Override
	public View getView(){
		// Inflated without a parent; init must run after this line because it looks up views
		// inside mainLayout.
		mainLayout = activity.getLayoutInflater().inflate(R.layout.layout_rapport_performance_configurations, null, false);
		init();
		return mainLayout;

	}
	private void init(){
		container_module = mainLayout.findViewById(R.id.container_module);
		TextView button_maintenance = mainLayout.findViewById(R.id.button_maintenance);
		// The order of these calls sets the display order, the run order and the CSV row order.
		// The trailing strings become parameter labels: the category module gets two fields (count
		// and levels), while the device info and database modules get none.
		addModule(new RapportInfoDevice(activity), activity.getString(R.string.information_device));
		addModule(new RapportCreateCategorie(activity), activity.getString(R.string.creation_categ), activity.getString(R.string.nb_categ_a_creer), activity.getString(R.string.nb_niveaux));
		addModule(new RapportCreateArticle(activity), activity.getString(R.string.creation_articles), activity.getString(R.string.nb_articles_a_creer));
		addModule(new RapportCreateClient(activity), activity.getString(R.string.creation_clients), activity.getString(R.string.nb_clients_a_creer));
		addModule(new RapportCreateVente(activity), activity.getString(R.string.creation_ventes), activity.getString(R.string.nb_ventes_a_creer));
		addModule(new RapportSelectDatabase(activity), activity.getString(R.string.recup_element_bdd));

		button_maintenance.setOnClickListener(v -> initRapport());
	}

	private void addModule(RapportPerformance rapportPerformance, String text, String... paramList){
		// Each extra string adds one labelled EditText, and editParams keeps the order of
		// paramList, which is the order in which setParam later receives the values.
		View module = activity.getLayoutInflater().inflate(R.layout.layout_test_performance_device_maintenance_module, null, false);
		final CustomCheckbox checkBox = module.findViewById(R.id.checkbox);
		// Tapping anywhere in the checkbox container toggles the box.
		module.findViewById(R.id.container_checkbox).setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
		((TextView) module.findViewById(R.id.title)).setText(text);
		LinearLayout container_param = module.findViewById(R.id.container_param);
		List<EditText> editParams = new ArrayList<>();
		for(String title : paramList){
			View param = activity.getLayoutInflater().inflate(R.layout.layout_test_performance_device_maintenance_module_param, null, false);
			((TextView) param.findViewById(R.id.titleParam)).setText(title);
			editParams.add((EditText) param.findViewById(R.id.editParam));
			container_param.addView(param);
		}
		ModuleRapport moduleRapport = new ModuleRapport(rapportPerformance, checkBox, editParams);
		moduleRapportList.add(moduleRapport);
		container_module.addView(module);
	}
	private void initRapport(){
		// Clears the state of any earlier run so its results don't mix into this one.
		index = 0;
		rapportCsvHashMap = new HashMap<>();
		rapportPerformanceList = new ArrayList<>();
		for(int k = 0; k < moduleRapportList.size(); k++){
			ModuleRapport moduleRapport = moduleRapportList.get(k);
			if(!moduleRapport.getCheckBox().isChecked()) continue;
			List<Integer> integers = new ArrayList<>();
			List<EditText> editTextList = moduleRapport.getEditTextList();
			if(editTextList.size() != 0){
				for(EditText editText : editTextList){
					// Every field of a checked module must hold a positive integer. A blank field,
					// or anything GetterUtil.getInt reads as zero or less with default 0 (such as
					// -3), shows a toast and aborts the whole launch before any dialog opens.
					if(StringUtils.isBlank(editText.getText().toString()) || GetterUtil.getInt(editText.getText().toString(), 0) <= 0){
						ToastPopup toastPopup = new ToastPopup(activity, activity.getString(R.string.entrer_qte_positive));
						toastPopup.setTextSize(ToastPopup.TEXT_SIZE.SMALL);
						toastPopup.show();
						return;
					}
					integers.add(GetterUtil.getInt(editText.getText().toString()));
				}
			}
			// setParam receives the values as an Object array in field order, e.g. [50, 3] for 50
			// categories on 3 levels; the queued object is whatever setParam returns.
			rapportPerformanceList.add(moduleRapport.getRapportPerformance().setParam(integers.toArray()));
		}
		// With no module checked there is nothing to run, so the user is asked to select one
		// instead.
		if(rapportPerformanceList.size() > 0){
			show();
		}else {
			ToastPopup toastPopup = new ToastPopup(activity, activity.getString(R.string.selectionner_un_module));
			toastPopup.setTextSize(ToastPopup.TEXT_SIZE.SMALL);
			toastPopup.show();
		}
	}


	private void show(){
		View view = LayoutInflater.from(activity).inflate(R.layout.popup_rapport_performance_maintenance, null, false);
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setView(view,0,0,0,0);
		// In this code the dialog is closed only by the save and email buttons.
		dialog.setCancelable(false);
		container = view.findViewById(R.id.rapport_container);
		button_maintenance = view.findViewById(R.id.button_maintenance);
		TextView button_save = view.findViewById(R.id.button_save);
		TextView button_send_email = view.findViewById(R.id.button_send_email);
		TextView header = view.findViewById(R.id.header);

		headerTitle = activity.getString(R.string.rapport_perf_du_, LMBDateDisplay.getDisplayableDateAndTime(new Date()));
		header.setText(headerTitle);

		// Stays hidden until the last module's onFinish makes it visible.
		button_maintenance.setVisibility(View.INVISIBLE);
		button_save.setOnClickListener(v -> {
			dialog.dismiss();
			saveRapport();
		});
		button_send_email.setOnClickListener(v -> {
			dialog.dismiss();
			// Saving runs first, so the files exist before their URIs are attached.
			sendByEmail(saveRapport());
		});
		dialog.show();

		// Starts with index 0, and the list is non-empty because initRapport calls show only in
		// that case.
		launchRapport();
	}

	private List<File> saveRapport(){
		StringBuilder rapportTxt = new StringBuilder();
		rapportTxt.append(headerTitle).append("\n");
		// Copies every child of container in order (titles, results and progress lines alike),
		// each followed by a blank line. Each child is cast to TextView, so container must hold
		// only TextViews.
		for(int i = 0; i < container.getChildCount(); i++){
			TextView textView = (TextView) container.getChildAt(i);
			rapportTxt.append(textView.getText().toString()).append("\n\n");
		}
		StringBuilder rapportCsv = new StringBuilder();
		// Follows moduleRapportList, not the run list, so unchecked or unfinished modules still
		// get a row from getCsvVide.
		for(ModuleRapport moduleRapport : moduleRapportList){
			String title = moduleRapport.getRapportPerformance().getTitle();
			if(rapportCsvHashMap.containsKey(title)){
				rapportCsv.append(rapportCsvHashMap.get(title)).append("\n");
			}else{
				rapportCsv.append(moduleRapport.getRapportPerformance().getCsvVide()).append("\n");
			}
		}
		// Makes a file name from the header by turning spaces into underscores, dropping colons
		// and turning slashes into dashes; for example, "Report 01/02 10:30" becomes
		// "Report_01-02_1030".
		String filename = headerTitle.replace(" ", "_").replace(":", "").replace("/", "-");
		FileUtils.putContent(filename.concat(".txt"), rapportTxt.toString(), AppFileStorage.getAppExternalFolderPath() + "/Performances", false);
		FileUtils.putContent(filename.concat(".csv"), rapportCsv.toString(), AppFileStorage.getAppExternalFolderPath() + "/Performances", false);
		// The returned paths are built from the same folder and names that were passed to
		// putContent.
		return Arrays.asList(new File(AppFileStorage.getAppExternalFolderPath() + "/Performances/" + filename.concat(".txt")), new File(AppFileStorage.getAppExternalFolderPath() + "/Performances/" + filename.concat(".csv")));
	}

	private void sendByEmail(List<File> files){
		// Resets the VM policy so that file:// URIs can be shared
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		// Need to "send multiple" to get more than one attachment
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("vnd.android.cursor.dir/email");
		// The mail is addressed to the email of the active profile.
		String to[] = {ProfileHolder.getActive().getEmail()};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		// the attachment
		ArrayList<Uri> uris = new ArrayList<>();
		for(File file : files){
			uris.add(Uri.fromFile(file));
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// the mail subject
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.rapport_performance));
		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email_title)));
	}

	private void launchRapport(){
		// Adds a bold title, a result view and a progress view for the module at index, then
		// starts it; the listener is what chains the next module.
		RapportPerformance rapportPerformance = rapportPerformanceList.get(index);
		final String key = rapportPerformance.getTitle();
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparam.gravity = Gravity.CENTER;
		lparam.setMargins(10, 10, 10, 10);
		final TextView title = new TypefaceTextView(activity, null);
		title.setLayoutParams(lparam);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		title.setTextColor(activity.getResources().getColor(R.color.noir));
		title.setText(key);
		final TextView rapport = new TypefaceTextView(activity, null);
		lparam.setMargins(10, 10, 10, 0);
		rapport.setLayoutParams(lparam);
		rapport.setTextColor(activity.getResources().getColor(R.color.noir));
		final TextView progression = new TypefaceTextView(activity, null);
		progression.setTextColor(activity.getResources().getColor(R.color.noir));
		progression.setText("0.0%");
		// View updates are posted through runOnUiThread, so these callbacks may arrive off the
		// main thread; the CSV callbacks touch only the map.
		rapportPerformance.setOnRapportChangeListener(new RapportPerformance.OnRapportChangeListener() {

			@Override
			public void onChange(String rapportString){
				activity.runOnUiThread(() -> rapport.setText(rapportString));
			}
			@Override
			public void onChangeCsv(String rapportString){
				// Replaces any CSV already stored for this module's title.
				rapportCsvHashMap.remove(key);
				rapportCsvHashMap.put(key, rapportString);
			}

			@Override
			public void onAddLine(String rapportString){
				// Appends without a separator, so any line break has to come from rapportString
				// itself.
				activity.runOnUiThread(() -> rapport.setText(rapport.getText().toString() + rapportString));
			}

			@Override
			public void onAddLineCsv(String rapportString){
				String string = rapportString;
				// Appends to the CSV already stored for this title, or starts it when there is
				// none yet.
				if(rapportCsvHashMap.containsKey(key)){
					string = rapportCsvHashMap.get(key) + string;
				}
				rapportCsvHashMap.remove(key);
				rapportCsvHashMap.put(key, string);
			}

			@Override
			public void onMajProgression(float progressionValue){
				activity.runOnUiThread(() -> {
					// Turns a 0 to 1 fraction into a percentage rounded to two decimals: 0.123456
					// becomes 1234.56, rounds to 1235 and then displays as 12.35.
					double pourcentage = Math.round(progressionValue * 100 * 100.0) / 100.0;
					progression.setText(pourcentage + "%");
				});
			}

			@Override
			public void onFinish(){
				activity.runOnUiThread(() -> {
					// index changes only on the UI thread, and the next module is launched only
					// from here, so modules run one after another.
					index++;
					if(index < rapportPerformanceList.size()){
						launchRapport();
					}else{
						button_maintenance.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		container.addView(title);
		container.addView(rapport);
		container.addView(progression);
		// start is called after the listener and the views are in place, so even the earliest
		// callbacks find them.
		rapportPerformance.start();
	}

	/**
	 * Pairs a module with its checkbox and parameter fields, so initRapport can read the user's
	 * choices without looking up views again.
	 */
	private class ModuleRapport{
		private RapportPerformance rapportPerformance;
		private CustomCheckbox checkBox;
		private List<EditText> editTextList;

		ModuleRapport(RapportPerformance rapportPerformance, CustomCheckbox checkBox, List<EditText> editTextList){
			this.rapportPerformance = rapportPerformance;
			this.checkBox = checkBox;
			this.editTextList = editTextList;
		}

		RapportPerformance getRapportPerformance(){
			return rapportPerformance;
		}

		CustomCheckbox getCheckBox(){
			return checkBox;
		}

		List<EditText> getEditTextList(){
			return editTextList;
		}
	}

}
