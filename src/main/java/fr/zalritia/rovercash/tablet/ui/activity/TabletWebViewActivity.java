/*
 * Tablet page whose content is an LMBWebView; it has no page title and forwards onResume to the
 * web view. setLocale switches the default locale and this context's resource configuration to the
 * language in the CURRENT_LANGUAGE_ISO variable, but only when it matches a supported language.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.LMBWebView;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.RoverCashLanguage;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TabletWebViewActivity extends LMBTabletActivity {

    private LMBWebView lmbWebView;

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // The wrapper is created here, so onResume relies on getContentLayout having run first.
        lmbWebView = new LMBWebView(this);
        return lmbWebView.getContentLayout(inflater, container);
    }

    public void setLocale(){
        String languageTag = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);
        // Stays null, leaving the locale unchanged, when the tag is blank or matches no supported
        // language; if several match, the last one in enum order wins.
        Locale newLocale = null;
        if(StringUtils.isNotBlank(languageTag)){
            for(RoverCashLanguage.ROVERCASH_LANGUAGES item : RoverCashLanguage.ROVERCASH_LANGUAGES.values()){
                if(languageTag.matches(item.getLocale().toString())){
                    newLocale = item.getLocale();
                }
            }
        }

        if(newLocale == null){
            return;
        }
        Locale.setDefault(newLocale);
        Context context = getActivity();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(newLocale);
        // Both the JVM default and this context's resource configuration are updated, so later
        // lookups through either one use the new language.
        context.getResources().updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        lmbWebView.onResume();
    }
}
