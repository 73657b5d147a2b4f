/*
 * Runs a dialog where the user enters the serial numbers for one sale document line, by typing,
 * scanning or picking from a search list. PopupSerialViewModel holds the selected and searchable
 * serials. The dialog wires the view model's two adapters and reacts to its quantity observer,
 * which hides the input once enough serials are entered. Typed text and scanner input both go
 * through tryAddSerial, which checks the length against the article's format before adding. onStop
 * releases the scanner and calls OnSerialFinish, so the caller is told when the dialog stops.
 */
package fr.zalritia.commons.activities.popup.serial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

public class PopupEditSerials extends Dialog implements BarCodeListener {

	private ScannerUtils scannerUtils;
	private final LMBArticle article;
	private PopupSerialViewModel viewModel;

	//IHM
	private TextView txtAjouter;
	private TextView qteSaisie,numTv;
	private RecyclerView numRecycler;
	private View sep2;

	/**
	 * Enter reads the current field text and sends it through tryAddSerial. Returning true
	 * consumes the action, while any other action returns false and keeps the default handling.
	 */
	TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (KeyboardUtils.pressedEnter(actionId, event)) {
				String s = searchEditT.getText().toString();
				tryAddSerial(s);
				return true;
			}
			return false;
		}
	};

	private final LMBDocLineVente docline;
	private final OnSerialFinish onSerialFinish;
	private EditText searchEditT;

	/**
	 * The context is cast to Activity, so any other context throws ClassCastException. The owner
	 * activity is later used to start the scanner, show toasts and launch barcode scanning.
	 */
	public PopupEditSerials(Context context, LMBDocLineVente docline, LMBArticle article, OnSerialFinish onSerialFinish) {
		super(context);
		setOwnerActivity((Activity)context);
		this.onSerialFinish = onSerialFinish;
		this.article = article;
		this.docline = docline;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_edit_serials);
		// In tab mode the dialog fills the whole window instead of wrapping its content.
		if (CommonsCore.isTabMode()) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		setCanceledOnTouchOutside(false);
		// When serial entry is mandatory the back key cannot close the dialog, but the cross
		// button still can.
		setCancelable(!article.getGestionSNObligatoire());

		viewModel = new PopupSerialViewModel(docline, article);

		txtAjouter = findViewById(R.id.popup_edit_serials_search);
		searchEditT = findViewById(R.id.popup_edit_serials_recherche);
		scannerUtils = new ScannerUtils(PopupEditSerials.this);
		TextView tvSaisieObligatoire = findViewById(R.id.tv_saisie_obligatoire);
		TextView libArticle = findViewById(R.id.popup_edit_serials_lib_article);
		ImageView crossImg = findViewById(R.id.popup_edit_serials_lib_cross);
		TextView numVoulu = findViewById(R.id.popup_edit_serials_num_voulu);
		qteSaisie = findViewById(R.id.popup_edit_serials_num_saisie);
		ImageView articleImg = findViewById(R.id.popup_edit_serials_img_article);
		numTv = findViewById(R.id.popup_edit_serials_num_serie);
		sep2 = findViewById(R.id.separator2);
		numRecycler = findViewById(R.id.popup_edit_serials_num_serie_recycler);
		ImageView rechercheImg = findViewById(R.id.popup_edit_serials_recherche_img);
		RecyclerView searchRecycler = findViewById(R.id.popup_edit_serials_recherche_recycler);
		Button validateButton = findViewById(R.id.popup_edit_serials_validate);

		LMBArticlePhoto photo = article.getPhoto();
		if(photo != null) {
			RCPicasso.get().display(photo, articleImg);
			articleImg.setPadding(0,0,0,0);
		}
		libArticle.setText(article.getLibelle());

		crossImg.setOnClickListener(v -> {
			// The cross only refuses when more serials are selected than the quantity; fewer is
			// accepted. For example, with quantity 3, four selected shows a toast and two closes.
			// intValue truncates, so a quantity of 2.5 counts as 2.
			if(viewModel.getSizeSelectedSerials() > docline.getQuantity().intValue()) {
				Toast.makeText(getContext(), R.string.error_nombre_article_serial, Toast.LENGTH_LONG).show();
			} else {
				KeyboardUtils.hideKeyboard(getContext(), searchEditT);
				dismiss();
			}

		});

		numVoulu.setText(docline.getQuantity().toPlainString());

		// Receives the selected count as an Integer and ignores any other argument. At 3 of 3 the
		// input is hidden and focus moves to Validate. Below that count the input is shown again
		// and the Enter listener is reattached.
		Observer observer = (o, arg) -> {
			if (arg instanceof Integer) {
				qteSaisie.setText(arg.toString());
				if (((int) arg) >= docline.getQuantity().intValue()) {
					Log_Dev.vente.i(getClass(), "onCreate", "Tous les numéros de série ont été renseignés");
					if(txtAjouter != null) {
						txtAjouter.setVisibility(View.GONE);
					}

					searchEditT.setVisibility(View.GONE);

					validateButton.setFocusable(true);
					validateButton.requestFocus();
				} else {
					if(txtAjouter != null) {
						txtAjouter.setVisibility(View.VISIBLE);
					}

					searchEditT.setVisibility(View.VISIBLE);
					searchEditT.requestFocus();
					searchEditT.setOnEditorActionListener(onEditorActionListener);
				}
			}
		};
		viewModel.setQteObserver(observer);

		DividerItemDecoration separator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
		// The same divider instance decorates both the selected list and the search list.
		separator.setDrawable(getContext().getResources().getDrawable(R.drawable.serial_adapter_divider, null));

		numRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		// After a removal the count drops, and at zero the selected section is hidden. The search
		// list is then refreshed against whatever text is currently typed.
		viewModel.initNumAdapter(new ItemRemovedListener() {
			@Override
			public void onItemRemoved() {
				viewModel.removeSerial();
				if(viewModel.getSizeSelectedSerials() == 0){
					setTopVisibility(false);
				}

				List<String> list = viewModel.searchFilteredSerialTerms(searchEditT.getText().toString());
				updateSearchSerials(list);
			}
		});
		numRecycler.addItemDecoration(separator);
		numRecycler.setAdapter(viewModel.getNumAdapter());
		// The selected section starts visible only if the line already holds serials when the
		// dialog opens.
		setTopVisibility(viewModel.getNumAdapter().getItemCount() > 0);

		// The scanner started here is destroyed in onStop.
		scannerUtils.start(getOwnerActivity());
		searchEditT.requestFocus();
		searchEditT.setOnEditorActionListener(onEditorActionListener);

		rechercheImg.setOnClickListener(v -> viewModel.scanBarCode(getOwnerActivity(), v, PopupEditSerials.this));

		searchRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		searchRecycler.addItemDecoration(separator);
		// Picking a search result adds it directly, without the length check that tryAddSerial
		// applies. It then removes the serial from the search list and clears the field.
		viewModel.initSearchAdapter(new SearchSerialAdapter.OnClickItem() {
			@Override
			public void onSelectSerial(String serial) {
				addSerialToSelected(serial);
				viewModel.removeFromSearch(serial);
				searchEditT.setText("");
			}
		});
		searchRecycler.setAdapter(viewModel.getSearchAdapter());

		validateButton.setOnClickListener(v -> {
			// Acceptance is decided entirely by viewModel.validate(). The cross button applies its
			// own, looser count check.
			if(viewModel.validate()) {
				Log_Dev.vente.i(getClass(), "validate#onClick", "Validation des numéro de série validé");
				KeyboardUtils.hideKeyboard(getContext(), searchEditT);
				dismiss();
			} else {
				Log_Dev.vente.i(getClass(), "validate#onClick", "Validation des numéro de série non validées");
				Toast.makeText(getContext(), R.string.error_nombre_article_serial, Toast.LENGTH_LONG).show();
			}

		});

		tvSaisieObligatoire.setVisibility(article.getGestionSNObligatoire()?View.VISIBLE:View.GONE);
	}

	/**
	 * Blank input is ignored. Any format value of -1 or below disables the length check. For
	 * example, with format 10, "ABC123" (length 6) shows an error toast naming 10, while a
	 * 10-character serial is added. The field is cleared and the keyboard hidden before the serial
	 * is added.
	 */
	private void tryAddSerial(String s) {
		if (StringUtils.isNotBlank(s)) {
			if(article.getGestionSNFormat() > -1 && article.getGestionSNFormat() != s.length()) {
				Log_Dev.vente.i(getClass(), "tryAddSerial", "Numéro de série non ajouté / mauvais format : "+s);
				RCToast.makeText(getOwnerActivity(), CommonsCore.getResourceString(getOwnerActivity(), R.string.error_format_serial, GetterUtil.getString(article.getGestionSNFormat())));
			} else {
				Log_Dev.vente.i(getClass(), "tryAddSerial", "Numéro de série ajouté : "+s);
				searchEditT.setText("");
				KeyboardUtils.hideKeyboard(getContext(), searchEditT);
				addSerialToSelected(s);
				viewModel.removeFromSearch(s);
			}
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
		// The scanner is released before the caller is notified.
		scannerUtils.destroy();
		onSerialFinish.onFinish();
    }

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onBarCodeScanned(String seriale) {
		tryAddSerial(seriale);
	}

	private void addSerialToSelected(String serial){
		// The size is read before adding, so the section is only shown on the change from zero to
		// one.
		if(viewModel.getSizeSelectedSerials() == 0){
			setTopVisibility(true);
		}
		viewModel.addSelectedSerial(serial);
	}
	private void updateSearchSerials(List<String> listSearchSerial){
		viewModel.updateSearchSerials(listSearchSerial);
	}
	private void setTopVisibility(boolean visible){
		numTv.setVisibility(visible ? View.VISIBLE : View.GONE);
		// sep2 is null-checked here, while numTv and numRecycler are not.
		if(sep2!=null){
			sep2.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		numRecycler.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Implemented by the caller and invoked from onStop.
	 */
	public interface OnSerialFinish {
		void onFinish();
	}

	/**
	 * Handed to the view model's selected-serial adapter and fired when an entry is removed from
	 * it.
	 */
	interface ItemRemovedListener {
		void onItemRemoved();
	}
}
