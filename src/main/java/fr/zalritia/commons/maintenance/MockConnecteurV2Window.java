/*
 * Shows a form of three fields (message type, JSON body, count) and a button that puts messages in
 * the reception queue. On click, the JSON is parsed first, then the type is checked, and the count
 * is raised to at least 1. An anonymous MockMessage, which answers with the trimmed type and a
 * copy of the JSON, is then asked to insert that many. Any error is shown in a popup and stops the
 * insertion.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.connecteurs.esb2.factory.MockConnecteurV2.MockMessage;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts messages of the back-office connector (v2) in the reception queue as if the server had
 * sent them: the message type, its JSON body and how many copies to insert.
 */
public class MockConnecteurV2Window extends TestWindow {

    public MockConnecteurV2Window(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Message à recevoir (type, contenu JSON, nombre)");
        final EditText edtType = new EditText(activity);
        edtType.setHint("Type de message");
        final EditText edtJson = new EditText(activity);
        edtJson.setHint("{ }");
        edtJson.setMinLines(5);
        final EditText edtNombre = new EditText(activity);
        edtNombre.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtNombre.setText("1");
        Button inserer = new Button(activity);
        inserer.setText("Insérer dans la file de réception");
        // The JSON is checked before the type, so when both are wrong only the JSON error is
        // shown.
        inserer.setOnClickListener(v -> {
            final String type = edtType.getText().toString().trim();
            final JSONObject json;
            try {
                json = new JSONObject(edtJson.getText().toString());
            } catch (JSONException e) {
                MessagePopupNice.show(activity, "JSON invalide : " + e.getMessage());
                return;
            }
            if (type.isEmpty()) {
                MessagePopupNice.show(activity, "Type de message manquant");
                return;
            }
            // A count below 1 becomes 1: "0" or "-3" inserts one message. Whatever getInt returns
            // for an empty or non-numeric entry is raised the same way.
            int nombre = Math.max(1, GetterUtil.getInt(edtNombre.getText().toString()));
            new MockMessage() {
                @Override
                public JSONObject getMessage() throws JSONException {
                    // The body is parsed again from its text on each call, so every call gets its
                    // own object and changes to one copy reach neither the others nor the captured
                    // json.
                    return new JSONObject(json.toString());
                }

                @Override
                public String getRefTypeMessage() {
                    return type;
                }
            }.insertMessage(nombre);
            // The popup repeats the requested count, not a figure returned by the insertion.
            MessagePopupNice.show(activity, nombre + " message(s) " + type + " inséré(s)");
        });
        layout.addView(title);
        layout.addView(edtType);
        layout.addView(edtJson);
        layout.addView(edtNombre);
        layout.addView(inserer);
        return layout;
    }
}
