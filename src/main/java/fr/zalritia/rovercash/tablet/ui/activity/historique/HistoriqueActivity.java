/*
 * Shows the document history for one document type, taken from the launch intent, by placing a
 * HistoriqueFragment in the activity layout. The type also picks the page title, unless assistance
 * mode is on. A refresh callback from the fragment can send the user on to the payment screen. A
 * completed article return, reported through the activity result, closes the screen.
 */
package fr.zalritia.rovercash.tablet.ui.activity.historique;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.historique.HistoriqueFragment;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.EncaissementActivity;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;

public class HistoriqueActivity extends LMBTabletActivity {

    /**
     * Acts only as a type marker: its class selects the title and is passed on to the fragment.
     */
    private LMDocument docType;
    private boolean assistanceMode;

    @Override
    protected void onVendeurSwitched() {
        if(!VendeurHolder.getCurrentVendeur().canAdminHistorique()) {
            AccueilActivity.open(this);
        }
    }

    @Override
    public String getPageTitle() {
        // Assistance mode resolves its title to text. The other three titles are the decimal text
        // of the resource id, picked by the class of docType and falling back to sales.
        if(assistanceMode) return CommonsCore.getResourceString(this, R.string.titre_assistance_ventes);
        return docType instanceof LMBCommande ? R.string.titre_caisse_historique_cmd+"" : docType instanceof LMBBlc?R.string.titre_caisse_historique_blc+"":R.string.titre_caisse_historique_vente+"" ;
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.histo_activity, container, false);

        FrameLayout fragmentHolder = view.findViewById(R.id.historique_container_fragment);
        // Any failure while reading the extras, such as missing extras or a missing type string,
        // leaves a sales document. If extras is null, assistanceMode stays false.
        Bundle extras = null;
        try {
            extras = getIntent().getExtras();
            assistanceMode = extras.getBoolean("mode_assistance", false);
            String docType = extras.getString("selected_doc_type");
            // matches() needs the whole string to fit the enum name used as a pattern, so "cdc"
            // maps to a LMBCommande and "blc" to a LMBBlc. Any other value gives a sale.
            if(docType.matches(LMDocument.DocTypes.cdc.name())){
                this.docType = new LMBCommande();
            } else if(docType.matches(LMDocument.DocTypes.blc.name())){
                this.docType = new LMBBlc();
            } else{
                this.docType = new LMBVente();
            }
        } catch (Exception ignored){
            this.docType = new LMBVente();
        }
        // The argument is the docType field set above, because the local string went out of scope
        // with the try block.
        new HistoriqueFragment(this, fragmentHolder, docType, assistanceMode, onDataRefreshHisto).show();

        return view;
    }

    OnDataRefresh onDataRefreshHisto = new OnDataRefresh() {
        @Override
        public void onDataRefresh(LMBRefreshData refreshData) {
            // Code 202 swaps this screen for the payment activity, and every other refresh code is
            // ignored.
            switch (refreshData.code){
                // cash register opening finished
                case 202:{
                    startActivity(new Intent(getActivity(), EncaissementActivity.class));
                    finish();
                    break;
                }
                default:{}
            }
        }
    };


    /**
     * Back always closes the screen, and false is returned after finishing.
     */
    @Override
    protected boolean executeOnBackPressed() {
        finish();
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this exact request and result pair closes the history screen; every other result
        // goes to the base class.
        if (requestCode == RetourArticle.CODE_RETOUR_REQUEST && resultCode == RetourArticle.CODE_RETOUR_RESULT) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean managePendingEvents() {
        return true;
    }


}
