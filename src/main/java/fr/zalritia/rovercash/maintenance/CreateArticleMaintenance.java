/*
 * Maintenance window with a number field and a button. Each click creates n articles, the i-th
 * labelled "Article test i" and priced i, each saved and then sent as a CREATE event. Clicking
 * again creates a new series with the same labels.
 */
package fr.zalritia.rovercash.maintenance;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.commons.maintenance.TestWindow;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

/**
 * Maintenance tool: creates the number of test articles asked for ("Article test n", priced n
 * euros), saved and sent like an article created by hand.
 */
class CreateArticleMaintenance extends TestWindow {

    CreateArticleMaintenance(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText nombre = new EditText(activity);
        nombre.setInputType(InputType.TYPE_CLASS_NUMBER);
        nombre.setHint("Nombre d'articles");
        Button creer = new Button(activity);
        creer.setText("Créer");
        creer.setOnClickListener(v -> {
            // For n below 1 the loop does not run, and the toast still reports n.
            int n = GetterUtil.getInt(nombre.getText().toString());
            // All creations run inside the click handler, on the main thread.
            for (int i = 1; i <= n; i++) {
                LMBArticle article = new LMBArticle();
                article.setLibelle("Article test " + i);
                // Example: the third article is priced 3.
                article.setPuTTC(BigDecimal.valueOf(i));
                article.save(false);
                article.send(LMBEvent.Type.CREATE);
            }
            // The toast reports the number asked for.
            RCToast.makeText(activity, n + " articles créés");
        });
        layout.addView(nombre);
        layout.addView(creer);
        return layout;
    }
}
