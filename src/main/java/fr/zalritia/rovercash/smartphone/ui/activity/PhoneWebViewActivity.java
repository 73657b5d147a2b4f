/*
 * Phone screen that shows an LMBWebView under a header with a back arrow, with no right header
 * image and no menu. The view's layout is built in getContentLayout, and onResume is forwarded to
 * the view. setLocale applies the stored current-language ISO code to the default locale and to
 * this activity's resource configuration, but only when that code matches a supported language.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.LMBWebView;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.RoverCashLanguage;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PhoneWebViewActivity extends LMBPhoneActivity {

    /**
     * Created in getContentLayout and used in onResume, so onResume relies on getContentLayout
     * having already run.
     */
    private LMBWebView lmbWebView;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup root) {
        hideHeaderImgRight();
        hideMenu();
        setHeaderOnBackArrow();
        lmbWebView = new LMBWebView(this);
        return lmbWebView.getContentLayout(inflater, root);
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    /**
     * Looks up the stored ISO code and, if a supported language matches it, makes that language's
     * locale the default for the JVM and for this activity's resources.
     */
    public void setLocale() {
        String isoLanguage = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);
        Locale languageLocale = null;
        if(StringUtils.isNotBlank(isoLanguage)){
            for (RoverCashLanguage.ROVERCASH_LANGUAGES language : RoverCashLanguage.ROVERCASH_LANGUAGES.values()) {
                // String.matches treats the locale text as a regular expression that must match
                // the whole ISO code. For example, a code of "fr_FR" matches a locale whose
                // toString is "fr_FR", but a code of "fr" does not. If more than one language
                // matches, the loop keeps the last one.
                if(isoLanguage.matches(language.getLocale().toString())){
                    languageLocale = language.getLocale();
                }
            }
        }
        // A blank code or no matching language leaves the current locale unchanged.
        if (languageLocale == null) {
            return;
        }
        Locale.setDefault(languageLocale);
        Context context = getActivity();
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        configuration.setLocale(languageLocale);
        // Pushing the changed configuration into the resources makes later resource lookups use
        // the chosen language.
        context.getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        lmbWebView.onResume();
    }
}
