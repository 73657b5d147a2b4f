/*
 * Stepper that greys its buttons when the value is zero and tints them with the app color
 * otherwise.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;

import java.math.BigDecimal;

public class LessOrMoreColor extends LessOrMoreCase{

    public LessOrMoreColor(Context context) {
        super(context);
    }

    public LessOrMoreColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this int overload recolors; changes through setNb(BigDecimal), the buttons, setMin or
     * setMax keep the previous tint.
     */
    @Override
    public void setNb(int nb) {
        super.setNb(nb);
        if(currentNb.compareTo(BigDecimal.ZERO) == 0){
            setCaseColor(R.color.gris_clair_fonce);
        }else{
            setCaseColor(RCCommons.getColor());
        }
    }

    /**
     * Takes a color resource id and tints only when both buttons are ImageViews; any other layout
     * is left unchanged.
     */
    public void setCaseColor(int colorId){
        if(caseLess instanceof ImageView && caseMore instanceof ImageView){
            ((ImageView)caseLess).setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
            ((ImageView)caseMore).setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
        }
    }
}
