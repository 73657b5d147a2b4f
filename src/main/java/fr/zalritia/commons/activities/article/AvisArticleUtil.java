/*
 * Shows a dialog with three text fields built in code, and on OK turns their text into a new
 * LMBAvisArticle passed to the listener. Cancel closes the dialog without calling the listener.
 * The review is only built in memory here.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.LMBAvisArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A review of an article typed by the seller (title, mark from 1 to 5, text), for the current
 * client when there is one; the listener gets the new review to attach and save.
 */
public class AvisArticleUtil {

    public interface OnAvisCreatedListener {
        void avisCreated(LMBAvisArticle newAvis);
    }

    public static void addAvisArticle(Activity activity, OnAvisCreatedListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText titre = new EditText(activity);
        titre.setHint(R.string.avis_titre);
        final EditText note = new EditText(activity);
        note.setHint(R.string.avis_note);
        // The number keyboard limits what can be typed, but an empty field still reaches the parse
        // below.
        note.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText corps = new EditText(activity);
        corps.setHint(R.string.commentaire);
        layout.addView(titre);
        layout.addView(note);
        layout.addView(corps);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.avis_article)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    LMBAvisArticle avis = new LMBAvisArticle();
                    avis.setData("titre", titre.getText().toString());
                    // The text is parsed with 5 as the fallback value, then clamped to the range 1
                    // to 5: 0 gives 1, 9 gives 5 and 3 stays 3.
                    avis.setData("note", Math.max(1, Math.min(5, GetterUtil.getInt(note.getText().toString(), 5))));
                    avis.setData("corps", corps.getText().toString());
                    // Without a current client the review gets no id_client entry.
                    Client client = DocHolder.getInstance().getCurrentClient();
                    if (client != null) {
                        avis.setData("id_client", client.getKeyValue());
                    }
                    listener.avisCreated(avis);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
