/*
 * Builds a scrolling popup form in code, with one single-line field per client column. The search
 * button returns RESULT_OK with a HashMap from column to trimmed text, holding only the filled
 * fields, then closes the activity.
 */
package fr.zalritia.commons.activities.clients;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Advanced client search: one field per client column (name, first name, phone, mail, postcode,
 * town, loyalty card); the filled ones go back to the caller as "client_params" (column to the
 * text looked for).
 */
public class ClientAdvanceResearchActivity extends RCPopupActivity {

    public static final String CLIENT_PARAMS = "client_params";

    /**
     * Keys are the column names sent back as criteria. The LinkedHashMap keeps the fields in the
     * order they were added.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addField(layout, "nom", getString(R.string.hint_nom), InputType.TYPE_CLASS_TEXT);
        addField(layout, "prenom", getString(R.string.hint_prenom), InputType.TYPE_CLASS_TEXT);
        addField(layout, "tel1", getString(R.string.phone), InputType.TYPE_CLASS_PHONE);
        addField(layout, "mail", getString(R.string.hint_mail), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addField(layout, "cp", getString(R.string.code_postal), InputType.TYPE_CLASS_NUMBER);
        addField(layout, "ville", getString(R.string.hint_ville), InputType.TYPE_CLASS_TEXT);
        addField(layout, "numero_carte_fidelite", getString(R.string.fiche_client_numero_fidelite), InputType.TYPE_CLASS_TEXT);
        Button rechercher = new Button(this);
        rechercher.setText(R.string.rechercher);
        rechercher.setOnClickListener(v -> {
            // The criteria map is a Serializable HashMap, so it travels as an extra. With every
            // field empty, an empty map is still returned with RESULT_OK.
            setResult(RESULT_OK, new Intent().putExtra(CLIENT_PARAMS, getCriteres()));
            finish();
        });
        layout.addView(rechercher);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private void addField(LinearLayout layout, String column, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        // Registering the field under its column is what makes getCriteres read it. A column added
        // twice would keep only its last field in the map, while both fields stay on screen.
        fields.put(column, field);
        layout.addView(field);
    }

    /** The filled fields, by client column. */
    HashMap<String, String> getCriteres() {
        HashMap<String, String> criteres = new HashMap<>();
        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            // Trimming makes a field of spaces count as empty, so it is left out, and " Paris " is
            // sent as "Paris".
            String value = field.getValue().getText().toString().trim();
            if (!value.isEmpty()) {
                criteres.put(field.getKey(), value);
            }
        }
        return criteres;
    }
}
