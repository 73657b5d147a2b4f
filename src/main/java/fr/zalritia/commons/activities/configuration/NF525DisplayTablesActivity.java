/*
 * Lists the NF database tables in a browsing window, placed in this screen's container after it is
 * cleared.
 */
package fr.zalritia.commons.activities.configuration;

import android.os.Bundle;
import android.view.ViewGroup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.maintenance.TestMenuActivity;
import fr.zalritia.core.nf525.ModelNF;

public class NF525DisplayTablesActivity extends RCActivity {

    private ViewGroup view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nf525_display_table);
        initContent();
        loadContent();
    }

    private void initContent() {
        view = findViewById(R.id.container_nf525);
    }

    private void loadContent() {
        // The table names from ModelNF are copied into an array for the window.
        TestMenuActivity.VoirBddWindow vb = new TestMenuActivity.VoirBddWindow(this, ModelNF.getTables().toArray(new String[ModelNF.getTables().size()]));
        view.removeAllViews();
        view.addView(vb.getView());
    }
}
