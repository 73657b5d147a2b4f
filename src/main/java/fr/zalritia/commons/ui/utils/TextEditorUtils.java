/*
 * Handles the editor action of a search field. It filters repeated key events and rapid duplicate
 * submissions, hides the keyboard, logs the entry and passes the text to the subclass's
 * executeSearch, with an entry mode chosen from whether a KeyEvent came with the action.
 */
package fr.zalritia.commons.ui.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMDocument;

public class TextEditorUtils {

    public static abstract class SearchWatcher implements TextView.OnEditorActionListener {
        String lastText = "";
        long lastCall = 0;
        private Activity activity;
        private EditText searchBar;
        private Log_User.Element element;
        long downTime;

        public SearchWatcher(Activity activity, EditText searchBar, Log_User.Element element) {
            super();
            this.activity = activity;
            this.searchBar = searchBar;
            this.element = element;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A key event is processed only when its down time differs from the last handled press
            // and its action is down or up; otherwise it is consumed without searching, so the
            // down and up of one press run a single search.
            if (event != null){
                boolean sameDown = (downTime == event.getDownTime());
                if (!sameDown && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)){

                }else{
                    return true;
                }
            }
            String s = searchBar.getText().toString();
            long now = System.currentTimeMillis();
            // For example, the same text submitted 60 ms after the previous search is dropped,
            // while a different text, or the same one 100 ms later, goes through.
            if (s.equals(lastText) && now - lastCall < 100) {//Evite le double appel rapproché
                return true;
            }
            lastCall = now;
            lastText = s;
            KeyboardUtils.hideKeyboard(activity, searchBar);
            // A null event maps to keyed and any event maps to scanned.
            LMDocument.SourceAddArticle.ModeSaisie mod = (event == null ? LMDocument.SourceAddArticle.ModeSaisie.keyed : LMDocument.SourceAddArticle.ModeSaisie.scanned);
            Log_User.logSaisie(element, searchBar.getText().toString(), mod.name());
            executeSearch(searchBar.getText().toString(), mod);
            // The down time is stored only after the search, and only for down or up events, so
            // the other half of the same press is ignored by the check above.
            if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)){
                downTime = event.getDownTime();
            }
            return true;
        }

        protected abstract void executeSearch(String s, LMDocument.SourceAddArticle.ModeSaisie modeSaisie);
    }

}
