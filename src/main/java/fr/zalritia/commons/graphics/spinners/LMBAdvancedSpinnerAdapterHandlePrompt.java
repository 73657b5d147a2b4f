package fr.zalritia.commons.graphics.spinners;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A titled spinner whose title (the prompt, position 0) can be left out of the opened list:
 * it then only shows while nothing is chosen.
 */
public class LMBAdvancedSpinnerAdapterHandlePrompt<T> extends LMBAdvancedSpinnerAdapter<T> {

    private boolean promptHidden;

    public LMBAdvancedSpinnerAdapterHandlePrompt(String prompt, List<T> items) {
        super(prompt, items);
    }

    public void hidePrompt() {
        promptHidden = true;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (promptHidden && hasTitle() && position == 0) {
            View empty = new View(parent.getContext());
            empty.setVisibility(View.GONE);
            return empty;
        }
        return super.getDropDownView(position, null, parent);
    }
}
