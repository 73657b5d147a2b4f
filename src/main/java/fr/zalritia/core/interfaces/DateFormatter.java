package fr.zalritia.core.interfaces;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Champ de saisie d'une date jj/mm/aaaa : seuls les chiffres sont tapés, les "/" sont placés
 * d'eux-mêmes.
 */
public class DateFormatter {

	private static final String PATTERN = "dd/MM/yyyy";
	private final EditText editText;

	public DateFormatter(Context context) {
		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PATTERN.length())});
		editText.setHint(PATTERN.toLowerCase(Locale.FRANCE));
		editText.addTextChangedListener(new SimpleTextWatcher() {
			private boolean formatting = false;

			@Override
			public void afterTextChanged(Editable s) {
				if (formatting) {
					return;
				}
				formatting = true;
				String digits = s.toString().replaceAll("[^0-9]", "");
				StringBuilder formatted = new StringBuilder();
				for (int i = 0; i < digits.length() && i < 8; i++) {
					if (i == 2 || i == 4) {
						formatted.append('/');
					}
					formatted.append(digits.charAt(i));
				}
				if (!formatted.toString().equals(s.toString())) {
					s.replace(0, s.length(), formatted);
				}
				formatting = false;
			}
		});
	}

	public View getView() {
		return editText;
	}

	public void setDate(Date date) {
		editText.setText(date == null ? "" : new SimpleDateFormat(PATTERN, Locale.FRANCE).format(date));
	}

	/** Texte saisi, au format jj/mm/aaaa quand la saisie est complète. */
	public String getValue() {
		return editText.getText().toString();
	}

	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	public void requestFocus() {
		editText.requestFocus();
	}
}
