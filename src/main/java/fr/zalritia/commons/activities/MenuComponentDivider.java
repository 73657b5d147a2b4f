package fr.zalritia.commons.activities;

/**
 * Separator line between two groups of the side menu; it does nothing when tapped.
 */
public class MenuComponentDivider extends MenuComponent {

    public MenuComponentDivider() {
        super("", null);
    }

    @Override
    public boolean isDivider() {
        return true;
    }
}
