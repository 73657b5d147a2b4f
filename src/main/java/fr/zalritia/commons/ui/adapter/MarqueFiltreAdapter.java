/*
 * Binds a list of brands to checkbox rows for a catalogue filter. The selection state lives on
 * each LMBConstructeur. A row shows isSelected, and a click on either the checkbox or the rest of
 * the row writes the new state back through setSelected and then tells the OnMarqueFiltreChecked
 * listener. Each row also gets a test id built from the brand label with an _on or _off suffix.
 */
package fr.zalritia.commons.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.BigCheckbox;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;

import java.util.List;

public class MarqueFiltreAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<LMBConstructeur> lstMarques;
    /**
     * Does nothing; the constructor replaces it with the listener it is given.
     */
    private OnMarqueFiltreChecked onCheckedListener = new OnMarqueFiltreChecked() {
        @Override
        public void onChecked(boolean checked, LMBConstructeur marque) {
        }
    };

    public MarqueFiltreAdapter(Context context, List<LMBConstructeur> lstMarques, OnMarqueFiltreChecked onCheckedListener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lstMarques = lstMarques;
        this.onCheckedListener = onCheckedListener;
    }

    @Override
    public int getCount() {
        return lstMarques.size();
    }

    /**
     * Rows are not looked up through getItem or getItemId; getView reads lstMarques by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MarqueHolder holder;

        // A recycled view without a MarqueHolder tag is inflated afresh rather than reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.marque_filtre_adapter, parent, false);
            holder = new MarqueHolder();
            holder.view = convertView;
            holder.chk = (BigCheckbox) convertView.findViewById(R.id.marque_check);
            holder.lib = (TextView) convertView.findViewById(R.id.marque_libelle);

            convertView.setTag(holder);
        }
        else {
            holder = (MarqueHolder) convertView.getTag();
        }

        holder.chk.setChecked(lstMarques.get(position).isSelected());
        // toUpperCase uses the default locale.
        holder.lib.setText(lstMarques.get(position).getLibelle().toUpperCase());

        // Listeners are set on every bind because a recycled row may now show a different
        // position. A click on the checkbox itself takes the state the checkbox now shows as the
        // new value.
        holder.chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean active = holder.chk.isChecked();
                Log_User.logClick(Log_User.Element.CATALOGUE_TOGGLE_BRAND, holder.lib.getText(), active);
                Appium.setId(holder.view, Appium.AppiumId.CATALOGUE_FILTRE_ITEM, lstMarques.get(position).getLibelle() + (active ? "_on" : "_off"));
                onFiltreChecked(position, active);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click elsewhere on the row flips the checkbox here and then reports the
                // flipped state.
                boolean active = !holder.chk.isChecked();
                Log_User.logClick(Log_User.Element.CATALOGUE_TOGGLE_BRAND, holder.lib.getText(), active);
                holder.chk.setChecked(active);
                Appium.setId(holder.view, Appium.AppiumId.CATALOGUE_FILTRE_ITEM, lstMarques.get(position).getLibelle() + (active ? "_on" : "_off"));
                onFiltreChecked(position, active);
            }
        });
        
        // Reflects the state just bound, so the test id stays in step when a row is recycled.
        Appium.setId(convertView, Appium.AppiumId.CATALOGUE_FILTRE_ITEM, lstMarques.get(position).getLibelle() + (holder.chk.isChecked() ? "_on" : "_off"));

        return convertView;
    }

    /**
     * Updates the model before notifying, so the listener already sees the new selection on the
     * brand.
     */
    private void onFiltreChecked(int position, boolean active) {
        lstMarques.get(position).setSelected(active);
        onCheckedListener.onChecked(active, lstMarques.get(position));
    }

    private class MarqueHolder {
        BigCheckbox chk;
        TextView lib;
        View view;
    }

    public interface OnMarqueFiltreChecked {
        void onChecked(boolean checked, LMBConstructeur marque);
    }

}
