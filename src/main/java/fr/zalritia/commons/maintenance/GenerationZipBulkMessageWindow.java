/*
 * Runs a test screen that builds a zip from a catalogue bulk of a chosen size. getView inflates a
 * layout with a count field and a generate button. A click calls launchGeneration, which shows a
 * progress overlay and starts a BulkToZip catalogue task with the count. On success, the overlay
 * closes and a popup lists the zip and message file paths.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.BulkToZip;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;

public class GenerationZipBulkMessageWindow extends TestWindow {

    public enum TypeImport{
        Catalogue
    }

    /**
     * Assigned only in getView and read by launchGeneration, so getView must run before any
     * generation starts.
     */
    private EditText nbElements;

    public GenerationZipBulkMessageWindow(Activity activity){
        super(activity);
    }

    @Override
    public View getView(){
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.generation_bulk_message_test_window, null, false);
        nbElements = view.findViewById(R.id.nbMessage);
        view.findViewById(R.id.generate).setOnClickListener(importVerySmall);
        return view;
    }

    /**
     * Built as a field initializer, so it already exists when getView attaches it.
     */
    private OnClickListener importVerySmall = new OnClickListener() {
        @Override
        public void onClick(View v) {
            launchGeneration();
        }
    };

    protected void launchGeneration(){
        // Declared final so the anonymous success listener can dismiss it.
        final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity, "Generation du zip en cours..");
        progressHUD.showInView();
        // The typed text is converted with GetterUtil.getLong and passed as the element count.
        BulkToZip.CatalogueGLBulkToZip task = new BulkToZip.CatalogueGLBulkToZip(GetterUtil.getLong(nbElements.getText().toString()), new BulkToZip.BulkToZipListener() {
            @Override
            public void onSuccess(File zip, File message) {
                progressHUD.dismiss();
                MessagePopupNice.show(activity, "Zip : " + zip.getPath() + " / message : " + message.getPath(), "Succ\u00e9s");
            }
        });
        // Only starts the task; the listener reports the result later.
        task.execute();

    }

}
