/*
 * Builds the row shown under a cart line for one discount. The promo type decides whether the
 * label, the negated amount and a percentage suffix appear, and the whole row is hidden when none
 * of them would be shown.
 */
package fr.zalritia.commons.activities.panier.doclineHolder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.TypePromo;

public class DisplayPromos {

    public static View generateViewPromos(Activity activity, Remise remise){
        View view = View.inflate(activity, R.layout.panier_line_remise_line, null);
        TextView lib = view.findViewById(R.id.remise_line_lib);
        PriceTextView amt = view.findViewById(R.id.remise_line_amt);

        // Stays true only when neither the label nor the amount is set; a percentage display keeps
        // the row visible even then.
        boolean hide = true;
        TypePromo remiseType = TypePromo.getTypeOfRemise(activity, remise);
        if(remiseType.isDisplayLibelle()){
            lib.setText(remise.getLib(activity));
            hide = false;
        }
        if(remiseType.isDisplayMontant()){
            // The TTC amount is negated before conversion, so a positive discount of 5 is shown as
            // a deduction of -5.
            amt.setText(DeviseHolder.convertAmtForShowing(remise.getMontantTTC().negate()).toPlainString());
            hide = false;
        } else {
            amt.setVisibility(View.GONE);
        }
        if(remiseType.isDisplayPourcent()){
            lib.setText(CommonsCore.getResourceString(activity, R.string.text_space_negate_text, lib.getText().toString(), remise.getDisplayableValueForShowing()));
        } else if(hide){
            view.setVisibility(View.GONE);
        }
        return view;
    }
}
