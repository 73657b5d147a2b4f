/*
 * Builds one labelled row of client information: a title, a value, an optional left badge and a
 * row of round action icons. Configuration is gathered first through the constructors, addAction
 * and addTextInLeft. getView then inflates a fresh view and initContent fills it, so changes made
 * after getView show only on the next getView. Subclasses can override initContent, using the
 * protected text views that getView assigns beforehand.
 */
package fr.zalritia.commons.activities.phone.ficheClient;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ClientInfoField {

    /**
     * Protected for subclasses' initContent; they point at the view from the latest getView call.
     */
    protected TextView titleTv, valueEdt;
    private String titleStr, valueStr;
    private Context context;
    private List<FieldAction> actions;
    private LinearLayout leftContainer, actionContainer;

    private View leftView;

    public ClientInfoField(Context context, String title, String value) {
        // Starts with a mutable ArrayList so addAction works; the four-argument constructor stores
        // the caller's list, and addAction adds to that same list.
        this(context, title, value, new ArrayList<FieldAction>());
    }

    public ClientInfoField(Context context, String title, String value, List<FieldAction> actions) {
        this.context = context;
        this.titleStr = title;
        this.valueStr = value;
        this.actions = actions;
    }

    public void addAction(FieldAction action) {
        actions.add(action);
    }

    /**
     * Only one left view is kept, so a second call replaces the first. Its content description is
     * the title with spaces removed and lowercased, so "Client Name" gives "clientname". Padding
     * is in raw pixels.
     */
    public void addTextInLeft(String tx){
        TextViewColored textView = new TextViewColored(context, null);
        textView.setText(tx);
        textView.setContentDescription(titleStr.replace(" ", "").toLowerCase());
        textView.setTextAppearance(context, R.style.Bold);
        textView.setTextColor(ContextCompat.getColor(context, R.color.blanc));
        textView.setBackground(ContextCompat.getDrawable(context, R.drawable.dr_contour_max_rounded_green));
        textView.setSolidColor(R.color.violet);
        textView.setPadding(30, 5, 30, 5);
        this.leftView = textView;
    };

    public View getView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new parentless view and repoints the view fields at it.
        View v = inflater.inflate(R.layout.client_info_field, null, false);

        titleTv = v.findViewById(R.id.client_info_field_title);
        valueEdt = v.findViewById(R.id.client_info_field_value);
        leftContainer = v.findViewById(R.id.client_info_field_left_container);
        actionContainer = v.findViewById(R.id.client_info_field_actions_container);

        initContent();

        return v;
    }

    protected void initContent() {
        titleTv.setText(titleStr);
        valueEdt.setText(valueStr);
        // The value's description uses underscores instead, so "Client Name" gives "client_name".
        valueEdt.setContentDescription(titleStr.replace(" ", "_").toLowerCase());
        actionContainer.removeAllViews();
        if (!actions.isEmpty()) {
            for (FieldAction action : actions) {
                View v = action.generate(context);
                actionContainer.addView(v);
            }
        }
        if(leftView != null){
            leftContainer.removeAllViews();
            // leftView is a single instance, so it is detached from the view of an earlier
            // getView() before being added here.
            try {
                if (leftView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) leftView.getParent()).removeView(leftView);
                }
                leftContainer.addView(leftView);
                // Sets 15 px top and bottom margins; the cast requires leftContainer's parent
                // layout to give it LinearLayout.LayoutParams.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftContainer.getLayoutParams();
                layoutParams.setMargins(0, 15, 0, 15);
                leftContainer.setLayoutParams(layoutParams);
            }catch(IllegalStateException ignore){}
        }
    }


    /**
     * One round action icon: its image, a colour resource for its background and its click
     * listener.
     */
    public static class FieldAction {
        Drawable drawable;
        int colorResId;
        View.OnClickListener listener;

        public FieldAction(Drawable drawable, int colorResId, View.OnClickListener listener) {
            this.drawable = drawable;
            this.colorResId = colorResId;
            this.listener = listener;
        }

        /**
         * Private but still callable from the outer class, as Java allows within a nested class.
         * densityDpi holds the 30 dp side of the square icon, used for both width and height, with
         * a 10 dp start margin and 5 dp padding converted to pixels.
         */
        private View generate(Context context) {
            ImageViewColored imageView = new ImageViewColored(context);
            imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.oval_border_light_grey));
            imageView.setSolidColorId(colorResId);
            // The image is drawn with the white colour resource over the solid background colour
            // set above.
            imageView.setImageDrawable(drawable, R.color.blanc);
            int densityDpi = (int) DisplayUtils.convertDpToPixel(30, context);
            int marginLeft = (int) DisplayUtils.convertDpToPixel(10, context);
            int padding = (int) DisplayUtils.convertDpToPixel(5, context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(densityDpi, densityDpi);
            layoutParams.setMarginStart(marginLeft);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setLayoutParams(layoutParams);

            imageView.setOnClickListener(listener);

            return imageView;
        }
    }
}
