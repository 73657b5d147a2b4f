/*
 * History view limited to LMBVente sales with assistance mode off. It hides the header's left
 * text, both separators and the right layout, shows the current vendeur, and leaves out the
 * summary.
 */
package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.utils.ViewUtils;

//Gestion de l'historique.
public class SelectVenteView extends HistoriqueView {


    public SelectVenteView(Activity activity, OnClickLineListener onClickLineListener) {
        super(activity, new LMBVente(), false, onClickLineListener);
    }

    @Override
    public View initView() {
        View view = super.initView();
        ViewUtils.setViewsVisibility(View.GONE, mainLayout.findViewById(R.id.txt_header_left), mainLayout.findViewById(R.id.separator_header_left), mainLayout.findViewById(R.id.separator_header_right), mainLayout.findViewById(R.id.layout_header_right));

        return view;
    }

    protected boolean displayCurrentVendeur(){
        return true;
    }

    protected boolean displayResume(){
        return false;
    }

}
