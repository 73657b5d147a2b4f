/*
 * Supplies the theme values for this application: its name, the styles for activities and popups,
 * colours, selectors, header and menu variants, a fixed set of demo datasets and the permissions
 * given to sellers. A static currentTheme is shared by every instance. The two initialize methods
 * default it to THEME_DEFAULT before applying a style, and getAnnuaireLineSelector reads it, so
 * one of them must run before that read.
 */
package fr.zalritia.rovercash.theme;

import android.app.Activity;
import android.content.Context;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.graphics.componants.BarMenuSelector;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.rovercash.R;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class RCTheme extends RCCommons.AppTheme {

    public static RCTheme create() {
        return new RCTheme();
    }

    /**
     * Static, so it is shared by every RCTheme; it stays null until initializeForActivity or
     * initializeForPopup runs.
     */
    public static ROVERCASH_THEMES currentTheme;

    public enum ROVERCASH_THEMES {
        THEME_DEFAULT,
        THEME_PHONE;
    }

    public RCTheme() {
    }

    @Override
    public String getAppName(Context context) {
        return CommonsCore.getResourceString(context, R.string.rovercash);
    }

    @Override
    public int getAnnuaireLineSelector() {
        // Calls equals on currentTheme, so it must already be set; THEME_PHONE falls through and
        // gets 0 instead of a drawable id.
        if(currentTheme.equals(ROVERCASH_THEMES.THEME_DEFAULT)){
            return R.drawable.annuaire_line_selector_green;
        }
        return 0;
    }

    @Override
    public int getArrondiRounded(Context ctx){
        return CommonsCore.getResourceDrawable(ctx, "dr_contour_rounded_green");
    }

    @Override
    public void initializeForActivity(Activity activity) {
        // Sets the default only when no theme has been chosen, so a theme set earlier is kept.
        if(currentTheme == null){
            currentTheme = ROVERCASH_THEMES.THEME_DEFAULT;
        }
        activity.setTheme(R.style.Theme_Rovercash);
    }




    @Override
    public void initializeForPopup(Activity activity) {
        if(currentTheme == null){
            currentTheme = ROVERCASH_THEMES.THEME_DEFAULT;
        }
    activity.setTheme(R.style.Theme_Popup_Default);
    }


    @Override
    public List<DemoSystem> getDefaultDemos(Context context) {
        // Returns a fixed-size list of four demos, two with the French locale and two with the
        // Spanish one; their labels are string resources resolved with the given context.
        return Arrays.asList(new DemoSystem("pret_a_porter", CommonsCore.getResourceString(context, R.string.pret_a_porter), "", RoverCashLanguage.ROVERCASH_LANGUAGES.FRENCH.getLocale().toString()),
                new DemoSystem("informatique", CommonsCore.getResourceString(context, R.string.informatique), "", RoverCashLanguage.ROVERCASH_LANGUAGES.FRENCH.getLocale().toString()),
                new DemoSystem("ropa", CommonsCore.getResourceString(context, R.string.ropa), "", RoverCashLanguage.ROVERCASH_LANGUAGES.SPANISH.getLocale().toString()),
                new DemoSystem("cigarrillo", CommonsCore.getResourceString(context, R.string.cigarrillo), "", RoverCashLanguage.ROVERCASH_LANGUAGES.SPANISH.getLocale().toString())
                );
        }

    @Override
    public LMBPermission.Permission[] getVendeurPermissions() {

        //On retire les permissions que l'on ne veut pas pour un vendeur
        LMBPermission.Permission[] permissions = ArrayUtils.removeElement(LMBPermission.Permission.values(), LMBPermission.Permission.perm_supprimer_ligne_servie); //permission pour supprimer ligne servie
        // Starts from every Permission value, removes perm_supprimer_ligne_servie, then removes
        // perm_edit_current_bdp; removeElement returns a new array each time and leaves the
        // content unchanged when the element is absent.
        permissions = ArrayUtils.removeElement(permissions, LMBPermission.Permission.perm_edit_current_bdp);
        return permissions;
    }

    @Override
    public BarMenuSelector.BarMenuTheme getBarMenuTheme(){
        return BarMenuSelector.BarMenuTheme.NAV_BOT_GREEN_AND_BLACK;
    }

    @Override
    public LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME getHeaderRightThemePlus() {
        return LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME.PLUS;
    }

    @Override
    public int getColor() {
        return R.color.green;
    }

    @Override
    public int getColorFonce() {
        return R.color.green_fonce;
    }

    @Override
    public int getDatePickerStyle() {
        return R.style.Theme_DatePicker_rc;
    }

    @Override
    public boolean isRoverCash() {
        return true;
    }

}
