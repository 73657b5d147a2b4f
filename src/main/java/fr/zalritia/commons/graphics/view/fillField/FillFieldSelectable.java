package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.BigCheckbox;
import fr.zalritia.core.Selectable;

public abstract class FillFieldSelectable implements Selectable {

    //<editor-fold desc="VARS" defaultstate="collapsed">
    protected OnToggleListener listener;
    protected View view;
    protected boolean selected = false;
    //</editor-fold>

    //<editor-fold desc="CONSTRUCT" defaultstate="collapsed">
    /** Construct une ligne sélectionnable **/
    public FillFieldSelectable(boolean active){
        selected = active;
    }
    //</editor-fold>

    //<editor-fold desc="REQUIRED" defaultstate="collapsed">
    protected abstract int getLayoutResId();
    protected abstract int getResLibTvId();
    protected abstract void setContent();
    protected abstract void initToggleListener();
    public abstract void setChecked(boolean checked);
    //</editor-fold>

    public final View getView(LayoutInflater inflater, ViewGroup parent){
        // Order matters: setContent finds the child views that initToggleListener then uses.
        // setChecked is only usable after this, since the checkbox is null before.
        view = inflater.inflate(getLayoutResId(), parent, false);
        ((TextView) view.findViewById(getResLibTvId())).setText(getLabel(view.getContext()));
        // The state given to the constructor is applied to the checkbox before listening.
        setContent();
        setChecked(selected);
        initToggleListener();
        return view;
    }


    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    //Désigne un listener qui se déclenche au changement d'état de la ligne
    public void setOnToggleListener(OnToggleListener listener){
        // The listener is read on each change, so it may be set before or after getView.
        this.listener = listener;
    }

    //<editor-fold desc="TYPES" defaultstate="collapsed">
    //Adapter pour la version classique
    public static abstract class Classic extends FillFieldSelectable {
        private CheckBox checkBox;

        public Classic(boolean active) {
            super(active);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.fill_field_selectable_classic;
        }

        @Override
        protected int getResLibTvId(){
            return R.id.selectable_lib;
        }

        @Override
        protected void setContent() {
            checkBox = view.findViewById(R.id.selectable_checkbox);
        }
        @Override
        protected void initToggleListener() {
            //On notifie le listener de la ligne au changement d'état de la case
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Also fires for setChecked calls that change the state; selected is
                    // updated here before the listener is notified.
                    setSelected(isChecked);
                    if (listener != null) {
                        listener.isToggled(isChecked);
                    }
                }
            });
        }
        @Override
        public void setChecked(boolean checked) {
            // The checkbox changes first; its change listener updates selected before notifying.
            checkBox.setChecked(checked);
            setSelected(checked);
        }
    }

    //Adapter pour la version avec grande case à cocher
    public static abstract class Big extends FillFieldSelectable {
        private BigCheckbox checkBox;
        private TextView textView;

        public Big(boolean active) {
            super(active);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.fill_field_selectable_big;
        }

        @Override
        protected int getResLibTvId() {
            return R.id.selectable_lib;
        }

        @Override
        protected void setContent() {
            textView = view.findViewById(R.id.selectable_lib);
            checkBox = view.findViewById(R.id.selectable_checkbox);
        }

        @Override
        protected void initToggleListener() {
            // Tapping the label flips the box, which in turn notifies the toggle listener.
            textView.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
            //On notifie le listener de la ligne au changement d'état du BigCheckbox
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setSelected(isChecked);
                    if (listener != null) {
                        listener.isToggled(isChecked);
                    }
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
            setSelected(checked);
        }
    }
    //</editor-fold>

    //<editor-fold desc="FUNCTS" defaultstate="collapsed">
    public interface OnToggleListener {
        void isToggled(boolean checked);
    }
    //</editor-fold>

}
