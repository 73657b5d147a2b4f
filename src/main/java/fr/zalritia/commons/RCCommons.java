/*
 * Keeps one application-wide AppTheme in a static field and exposes its colours, styles,
 * permissions and screen setup through static methods that forward to it. init must run before any
 * forwarder, because each one dereferences the field and throws NullPointerException while it is
 * unset. The other helpers work from their arguments: tinted drawables default to the theme
 * colour, and the printer icon, the synchronisation tint and the stored language depend only on
 * what is passed.
 */
package fr.zalritia.commons;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.List;

import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.graphics.componants.BarMenuSelector;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.state.LMBState;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/**
 * The application's look, given once by the application (init): colours, styles and the app name
 * that the shared screens read through the static methods.
 */
public class RCCommons {

    private static AppTheme appTheme;

    /** Layouts inflated by name: the name followed by a number (stars_colored_3). */
    public enum LAYOUT_RESOURCES {
        STARS_COLORED("stars_colored_");

        /**
         * This public field is separate from Enum.name(): STARS_COLORED.name is "stars_colored_",
         * while STARS_COLORED.name() is "STARS_COLORED".
         */
        public final String name;

        LAYOUT_RESOURCES(String name) {
            this.name = name;
        }
    }

    /**
     * Subclassed by the application, which must supply the abstract members. getPaleColor,
     * getTimePickerStyle and getThemeDefault have defaults that a subclass may override.
     */
    public static abstract class AppTheme {
        public abstract String getAppName(Context context);

        public abstract int getAnnuaireLineSelector();

        public abstract int getArrondiRounded(Context ctx);

        public abstract void initializeForActivity(Activity activity);

        public abstract void initializeForPopup(Activity activity);

        public abstract List<DemoSystem> getDefaultDemos(Context context);

        public abstract LMBPermission.Permission[] getVendeurPermissions();

        public abstract BarMenuSelector.BarMenuTheme getBarMenuTheme();

        public abstract LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME getHeaderRightThemePlus();

        /** A colour resource id. */
        public abstract int getColor();

        public abstract int getColorFonce();

        public abstract int getDatePickerStyle();

        public abstract boolean isRoverCash();

        public int getPaleColor() {
            return R.color.gris_clair_clair;
        }

        /**
         * Falls back to the date picker style, so a theme that overrides only getDatePickerStyle
         * styles both pickers alike.
         */
        public int getTimePickerStyle() {
            return getDatePickerStyle();
        }

        public int getThemeDefault() {
            return R.style.Theme_Rovercash;
        }
    }

    /**
     * Replaces any earlier theme for every caller; passing null makes the forwarders throw again.
     */
    public static void init(AppTheme theme) {
        appTheme = theme;
    }

    /**
     * Returns null before init, whereas the forwarding methods throw instead.
     */
    public static AppTheme getAppTheme() {
        return appTheme;
    }

    public static void initializeForActivity(Activity activity) {
        appTheme.initializeForActivity(activity);
    }

    public static void initializeForPopup(Activity activity) {
        appTheme.initializeForPopup(activity);
    }

    public static String getAppName(Context context) {
        return appTheme.getAppName(context);
    }

    public static int getColor() {
        return appTheme.getColor();
    }

    public static int getColorFonce() {
        return appTheme.getColorFonce();
    }

    public static int getPaleColor() {
        return appTheme.getPaleColor();
    }

    public static int getDatePickerStyle() {
        return appTheme.getDatePickerStyle();
    }

    public static int getTimePickerStyle() {
        return appTheme.getTimePickerStyle();
    }

    public static int getThemeDefault() {
        return appTheme.getThemeDefault();
    }

    public static int getArrondiRounded(Context context) {
        return appTheme.getArrondiRounded(context);
    }

    public static int getAnnuaireLineSelector() {
        return appTheme.getAnnuaireLineSelector();
    }

    public static boolean isRoverCash() {
        return appTheme.isRoverCash();
    }

    public static List<DemoSystem> getDefaultDemos(Context context) {
        return appTheme.getDefaultDemos(context);
    }

    public static LMBPermission.Permission[] getVendeurPermissions() {
        return appTheme.getVendeurPermissions();
    }

    public static BarMenuSelector.BarMenuTheme getBarMenuTheme() {
        return appTheme.getBarMenuTheme();
    }

    public static LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME getHeaderRightThemePlus() {
        return appTheme.getHeaderRightThemePlus();
    }

    /** The drawable tinted with the theme colour. */
    public static Drawable getColoredDrawable(Context context, int drawableId) {
        // Uses keepAlpha true, so the colour is multiplied in: white pixels take the theme colour
        // exactly and black pixels stay black.
        return getColoredDrawable(context, drawableId, getColor(), true);
    }

    /**
     * The drawable tinted with colorId; with keepAlpha false the drawable's shape is filled by the
     * colour (SRC_IN), otherwise the colour is multiplied into it.
     */
    public static Drawable getColoredDrawable(Context context, int drawableId, int colorId, boolean keepAlpha) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // A null drawable is returned as null, so callers must check the result.
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state; without it, the colour filter could also tint
        // other drawables loaded from the same resource, since they share constant state.
        drawable = drawable.mutate();
        // colorId must be a colour resource id, which ContextCompat resolves to an ARGB int; a raw
        // colour value would not resolve as a resource.
        drawable.setColorFilter(ContextCompat.getColor(context, colorId), keepAlpha ? PorterDuff.Mode.MULTIPLY : PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** The icon of a printer's connection. */
    public static int getResPrinter(LMBAbstractTicketPrinter.CONNEXION_TYPE type) {
        // Null, and any connection type other than BT or USB, fall back to the generic printing
        // icon.
        if (type == null) {
            return R.drawable.printing;
        }
        switch (type) {
            case BT:
                return R.drawable.bluetooth;
            case USB:
                return R.drawable.usb_logo;
            default:
                return R.drawable.printing;
        }
    }

    /** The brand's logo, 0 when the app holds none for it. */
    public static int getResourceImageBrand(LMBAbstractTicketPrinter.DEVICE_MARQUE marque) {
        return 0;
    }

    /** The extras menu button shows the synchronisation state by its colour. */
    public static void utilsNineButtonStateSetter(ImageView button, LMBState state) {
        // Does nothing when either argument is null, so the button keeps its current tint.
        if (button == null || state == null) {
            return;
        }
        int colorId;
        switch (state) {
            case NOT_CONNECTED_TO_INTERNET:
                colorId = R.color.red;
                break;
            case SYNCHRONISING_BLOCKING:
                colorId = R.color.violet;
                break;
            case SYNCHRONISING_NOT_BLOCKING:
                colorId = R.color.blue;
                break;
            // Any other state removes the tint, so the button shows its own colours instead of
            // keeping the previous state's colour.
            default:
                button.clearColorFilter();
                return;
        }
        // SRC_IN paints the whole visible shape of the button image in the state colour and keeps
        // its transparency.
        button.setColorFilter(ContextCompat.getColor(button.getContext(), colorId), PorterDuff.Mode.SRC_IN);
    }

    /** Stores the chosen language in the database's settings. */
    public static void updateBDDLanguage(Context context, RoverCashLanguage.ROVERCASH_LANGUAGES language) {
        // Saves the Locale's toString form, such as fr_FR for a locale with language fr and
        // country FR; a null language throws NullPointerException before anything is stored.
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO, language.getLocale().toString());
    }
}
