/*
 * Turns a list of MenuComponent into the views of a side menu. Each divider becomes a thin grey
 * line that the list treats as disabled. Every other entry becomes a padded 18 sp label whose
 * click listener is the component's own.
 */
package fr.zalritia.commons.graphics.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.MenuComponent;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/** The side menu's entries: each label runs its action when touched; a divider is a thin line. */
public class RCMenuAdapter extends SimpleBaseAdapter<MenuComponent> {


    public RCMenuAdapter(List<MenuComponent> components) {
        super(components);
    }

    /**
     * A disabled position can't be selected or clicked in the list, so dividers take no touches.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isDivider();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuComponent component = getItem(position);
        float density = parent.getResources().getDisplayMetrics().density;
        if (component.isDivider()) {
            View divider = new View(parent.getContext());
            divider.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.gris_clair));
            // One density-independent pixel tall and at least 1 px: density 0.75 rounds to 1 px,
            // and density 3.0 gives 3 px.
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density))));
            return divider;
        }
        TextView text = new TextView(parent.getContext());
        // 16 dp of padding converted to pixels, for example 48 px at density 3.
        int padding = Math.round(16 * density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(18);
        text.setText(component.getLibelle());
        // The click is set on the label itself, so the component's listener runs the action rather
        // than the list's item click.
        text.setOnClickListener(component.getOnClickListener());
        return text;
    }
}
