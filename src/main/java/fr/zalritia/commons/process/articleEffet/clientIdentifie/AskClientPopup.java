/*
 * Shows a dialog that cannot be cancelled, saying that an article needs an identified client. It
 * lists each configured field, with the fields still missing in red. Its link button opens the
 * client screen if the current seller may administer the client directory, and otherwise shows a
 * toast saying authorisation is required. The cross button, the cancel button and the link button
 * all end in dismiss(), which closes the dialog and then reports false to the callback.
 */
package fr.zalritia.commons.process.articleEffet.clientIdentifie;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.Clients;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.process.effetArticle.effects.ClientIdentifie.RequiredFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AskClientPopup extends Dialog implements View.OnClickListener{

    /**
     * Every configured field, as enum constant names in their configured order; these drive which
     * lines are listed.
     */
    private List<String> iniRrequiredFields;
    /**
     * The subset of fields the client still lacks; it is used only to choose the red or black
     * colour.
     */
    private List<RequiredFields> requiredFields;
    private String articleLib;
    private final Client client;
    private GetResponse<Boolean> onDataInput;

    public AskClientPopup(Activity activity, String articleLib, Client client, List<RequiredFields> requiredFields, String[] requiredfieldNames,
                          GetResponse<Boolean> onDataInput) {
        super(activity);
        setOwnerActivity(activity);
        this.articleLib = articleLib;
        this.client = client;
        // Each name must match a RequiredFields constant exactly, because onCreate passes it to
        // valueOf, which throws IllegalArgumentException on an unknown name.
        this.iniRrequiredFields = Arrays.asList(requiredfieldNames);
        this.requiredFields = requiredFields;
        this.onDataInput = onDataInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_client_popup_layout);
        // With both settings off, the back key and outside touches do nothing, so the dialog ends
        // only through its buttons and so through dismiss().
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        TypefaceTextView title = findViewById(R.id.popup_title);
        title.setText(R.string.fiche_client_obligatoire);

        findViewById(R.id.cross).setOnClickListener(v -> dismiss());
        findViewById(R.id.cancel).setOnClickListener(v -> dismiss());

        Button btn_lien = findViewById(R.id.lien_btn);
        btn_lien.setOnClickListener(this);
        // With no client the button offers to select one; with a client it offers to complete that
        // client's record.
        btn_lien.setText(client == null ? R.string.select_client : R.string.completer_fiche_client);

        TextView askClient_TV = findViewById(R.id.asks_client_tv);
        String asksStr = getContext().getString(R.string.saisie_client_message_base, articleLib);
        askClient_TV.setText(asksStr);

        TextView client_infos_TV = findViewById(R.id.asks_client_infos);
        String infosStr = getContext().getResources().getString(R.string.saisie_client_infos_requises);
        client_infos_TV.setText(infosStr);

        LinearLayout content = findViewById(R.id.additional_content);

        List<RequiredFields> realReqFields = new ArrayList<>();
        for (String rrf : iniRrequiredFields) {
            realReqFields.add(RequiredFields.valueOf(rrf));
        }
        // Fields still missing on the client are shown in red, the others in black
        for (RequiredFields req : realReqFields) {
            String str = String.format("- %s", req.getFieldName(getContext()));
            Spannable wordtoSpan = new SpannableString(str);
            // For example, with configured [address, email] and missing [email], the address line
            // is black and the email line is red.
            int color = requiredFields.contains(req) ? Color.RED : Color.BLACK;
            wordtoSpan.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            TextView reqTV = new TextView(getContext());
            reqTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            reqTV.setLayoutParams(layoutParams);
            reqTV.setGravity(4);
            reqTV.setText(wordtoSpan);
            content.addView(reqTV);
        }
    }

    @Override
    public void dismiss() {
        // The callback runs after the dialog closes and always receives false, whichever button
        // led here.
        super.dismiss();
        onDataInput.onResponse(false);
    }

    @Override
    public void onClick(View v) {
        choixCreationClient();
    }


    private void choixCreationClient(){
        Log_User.logClick(Log_User.Element.PANIER_CLICK_CLIENT);
        if(VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()) {
            // The flag tells the client screen whether a client is already attached.
            Clients.openWithCurrentClient(getOwnerActivity(), client != null);
        } else {
            // The toast is posted to the main looper, so it is shown on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> RCToast.makeText(getContext(), getContext().getResources().getString(R.string.autorisation_requise)));
        }
        // The dialog closes in both branches, so its callback reports false here as well.
        dismiss();
    }

}
