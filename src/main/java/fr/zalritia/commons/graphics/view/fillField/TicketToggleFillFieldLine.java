package fr.zalritia.commons.graphics.view.fillField;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.activities.encaissement.displayDatas.TicketOptionManager;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.core.logger.Log_User;

/**
 * A ticket option of the payment screen switched on or off (print the ticket, send it...): its
 * title and visibility come from the option manager; a subclass's layout is added under the
 * switch. Saving runs onValidate when the option is on.
 */
public abstract class TicketToggleFillFieldLine extends FillFieldLine<Boolean> {

    private final Activity activity;
    protected final TicketOptionManager optionManager;
    protected ToggleButtonAnimation toggle;
    protected boolean isExpanded = true;

    public TicketToggleFillFieldLine(Activity activity, TicketOptionManager optionManager, Log_User.Element element) {
        super(null, optionManager.isActive(), element);
        this.activity = activity;
        this.optionManager = optionManager;
    }

    /** A layout shown under the switch (0: none). */
    protected int getResLayoutId() {
        return 0;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(optionManager.getTitle(activity));
        line.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        toggle = new ToggleButtonAnimation(activity);
        toggle.setToggled(Boolean.TRUE.equals(value));
        toggle.setOnToggledListener((button, toggled) -> {
            value = toggled;
            if (element != null) {
                Log_User.logToggle(element, toggled);
            }
            onToggled(toggled);
        });
        line.addView(toggle);
        layout.addView(line);
        if (getResLayoutId() != 0) {
            layout.addView(inflater.inflate(getResLayoutId(), layout, false));
        }
        return layout;
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup container) {
        View view = super.generateView(inflater, container);
        initOtherContent();
        refresh();
        return view;
    }

    /** Run once the view is built. */
    protected void initOtherContent() {
    }

    /** Called when the user switches it. */
    protected void onToggled(boolean toggled) {
    }

    /** Called on save when the option is on. */
    protected abstract void onValidate();

    @Override
    public Boolean getValue() {
        return toggle != null ? toggle.isToggled() : Boolean.TRUE.equals(value);
    }

    @Override
    public void save(Boolean value) {
        if (Boolean.TRUE.equals(value)) {
            onValidate();
        }
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
        refresh();
    }

    /** Shown while the bloc is expanded and the option manager allows it. */
    public void refresh() {
        if (fieldView != null) {
            fieldView.setVisibility(isExpanded && optionManager.isVisible() ? View.VISIBLE : View.GONE);
        }
    }
}
