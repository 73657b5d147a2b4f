/*
 * Builds a vertical form of four single-line fields and a save button. On click the name must be
 * non-blank, and the trimmed mail must be empty or a valid address; either failure shows a toast
 * and keeps the form open. A passing form becomes a new LMBClient with trimmed values, which is
 * saved and sent, then made the current client before the subclass's onClientSaved runs.
 */
package fr.zalritia.commons.ui;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.commons.lang3.StringUtils;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.clients.LMBClient;

/**
 * Creates a client in a few fields (name required, first name, mail, phone), saves it, puts it on
 * the current sale, then calls onClientSaved.
 */
public abstract class CreationClientRapide {

    /**
     * Used by field to create the EditTexts; the activity passed to generateView builds the
     * layout, button and toasts.
     */
    private final Activity activity;

    public CreationClientRapide(Activity activity) {
        this.activity = activity;
    }

    protected abstract void onClientSaved();

    public View generateView(Activity activity, ViewGroup root) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The four fields are read only when save is clicked, through these captured references.
        final EditText nom = field(layout, R.string.hint_nom, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        final EditText prenom = field(layout, R.string.hint_prenom, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText mail = field(layout, R.string.hint_mail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText tel = field(layout, R.string.phone, InputType.TYPE_CLASS_PHONE);
        Button save = new Button(activity);
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            String mailText = mail.getText().toString().trim();
            // Checked on the raw text, so a name made only of spaces is refused.
            if (StringUtils.isBlank(nom.getText())) {
                RCToast.makeText(activity, activity.getString(R.string.required_input, activity.getString(R.string.hint_nom)));
                return;
            }
            if (!mailText.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mailText).matches()) {
                RCToast.makeText(activity, activity.getString(R.string.invalid_mail));
                return;
            }
            LMBClient client = new LMBClient();
            client.setNom(nom.getText().toString().trim());
            client.setPrenom(prenom.getText().toString().trim());
            client.setMail(mailText);
            client.setTel1(tel.getText().toString().trim());
            client.saveAndSend();
            // Set before the callback so onClientSaved already finds the new client on the sale.
            DocHolder.getInstance().setCurrentClient(client);
            onClientSaved();
        });
        layout.addView(save);
        return layout;
    }

    private EditText field(LinearLayout layout, int hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }
}
