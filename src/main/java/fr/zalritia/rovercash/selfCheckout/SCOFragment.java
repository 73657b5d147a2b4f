/*
 * Builds the self-checkout screens, each of which creates its view once and then reuses it. The
 * base class keeps the view made by generateView and gives default no-op hooks. The country screen
 * shows either a logo or a welcome text with a begin button, depending on
 * ApplicationTemplate.isGL(), and adds one clickable flag per SCOUtils.countries entry. Choosing a
 * flag sets the activity locale and opens the basket. The end-of-sale screen goes back to country
 * selection two seconds after refreshView, unless manual finish is set, in which case it waits for
 * end().
 */
package fr.zalritia.rovercash.selfCheckout;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;

abstract class SCOFragment {
    SCOActivity.HeaderMode headerMode;
    protected View framentView;
    protected SCOActivity activity;

    SCOFragment(SCOActivity.HeaderMode headerMode, SCOActivity activity) {
        this.headerMode = headerMode;
        this.activity = activity;
    }

    /**
     * Calls generateView only on the first call and returns the same instance afterwards. Fields
     * that subclasses assign inside generateView stay null until this has run once.
     */
    final View getView(ViewGroup container) {
        if(framentView == null){
            framentView = generateView(container);
        }
        return framentView;
    }

    protected abstract View generateView(ViewGroup container);

    public void onResume(){

    }

    void onBackPressed(){

    }

    public void onSuccessIdentificationClient() {

    }

    /**
     * Subclass versions use the view fields set in generateView, so getView must have been called
     * first.
     */
    protected abstract void refreshView();

    /**
     * Defaults to false; subclasses override it to report that scanning is active.
     */
    public boolean scanActif() {
        return false;
    }

    static class SCOSelectCountry extends SCOFragment {

        private ImageView imgPresentation;

        SCOSelectCountry(SCOActivity activity) {
            super(SCOActivity.HeaderMode.simple, activity);
        }

        @Override
        protected View generateView(ViewGroup container) {
            View mainView = activity.getLayoutInflater().inflate(R.layout.sco_fragment_select_country, container , false);
            imgPresentation = mainView.findViewById(R.id.img_top_logo);
            // On GL the logo is shown and the welcome text and begin button are hidden; otherwise
            // it is the reverse.
            ViewUtils.setViewsVisibleOnCondition(ApplicationTemplate.isGL(), imgPresentation);
            ViewUtils.setViewsVisibleOnCondition(!ApplicationTemplate.isGL(),
                    mainView.findViewById(R.id.txt_sco_welcome),
                    mainView.findViewById(R.id.btn_sco_begin)
            );
            initImgLogo();

            ViewGroup flagsLayout = mainView.findViewById(R.id.sco_country_container);

            // The begin button skips the flag choice and uses the first entry of
            // SCOUtils.countries.
            mainView.findViewById(R.id.btn_sco_begin).setOnClickListener(view -> onCountrySelected(SCOUtils.countries[0]));

            // Adds one flag per country, in array order, so the flag order on screen follows
            // SCOUtils.countries.
            for (SCOUtils.ManageCountries country : SCOUtils.countries) {
                ImageView imageView = getFlagView(country);
                flagsLayout.addView(imageView);
            }

            return mainView;
        }

        private void initImgLogo(){
            if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_IMAGE_ACTIVATED)){
                String currentImgPath = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_IMAGE_FOND);
                if(currentImgPath != null && !currentImgPath.isEmpty()){
                    RCPicasso.get().load("file://" + currentImgPath).noCache().into(imgPresentation);
                } else {
                    RCPicasso.get().load(R.drawable.logo_gl_half).noCache().into(imgPresentation);
                }
            } else {
                RCPicasso.get().load(R.drawable.logo_gl_half).noCache().into(imgPresentation);
            }
        }

        private ImageView getFlagView(final SCOUtils.ManageCountries country) {
            ImageView flag = new ImageView(activity);
            flag.setImageBitmap(LMBPays.getFlag(activity, country.codeIso2));

            // Sizes are raw pixels: 260x210 when GL, otherwise 230x190. Each flag also gets 50 px
            // of padding on the left and right.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ApplicationTemplate.isGL() ? 260 : 230, ApplicationTemplate.isGL() ? 210 : 190);

            flag.setLayoutParams(layoutParams);

            flag.setPadding(50, 0, 50, 0);

            flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCountrySelected(country);
                }
            });

            return flag;
        }

        private void onCountrySelected(SCOUtils.ManageCountries selectedCountry){
            activity.setCurrentLocale(selectedCountry.languages);
            activity.showPanier();
        }

        @Override
        protected void refreshView() {

        }
    }

    public static class SCOEndVente extends SCOFragment {

        /**
         * False means the screen returns to country selection on its own after the delay in
         * refreshView. True means it waits for end().
         */
        private boolean manualEnd = false;

        SCOEndVente(SCOActivity activity) {
            super(SCOActivity.HeaderMode.empty, activity);
        }

        private ImageView imgPresentation;

        @Override
        protected View generateView(ViewGroup container) {
            View mainView = activity.getLayoutInflater().inflate(R.layout.sco_fragment_end_vente, container, false);
            imgPresentation = mainView.findViewById(R.id.img_top_logo);
            initImgLogo();

            return mainView;
        }

        /**
         * Unlike the country screen, when the app is not GL no fallback logo is loaded, so the
         * image view keeps whatever the layout gives it.
         */
        private void initImgLogo(){
            if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_IMAGE_ACTIVATED)){
                String currentImgPath = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_IMAGE_FOND);
                if(currentImgPath != null && !currentImgPath.isEmpty()){
                    RCPicasso.get().load("file://" + currentImgPath).noCache().into(imgPresentation);
                } else {
                    if(ApplicationTemplate.isGL()) {
                        RCPicasso.get().load(R.drawable.logo_gl_half).noCache().into(imgPresentation);
                    }
                }
            } else {
                if(ApplicationTemplate.isGL()) {
                    RCPicasso.get().load(R.drawable.logo_gl_half).noCache().into(imgPresentation);
                }
            }
        }

        @Override
        protected void refreshView() {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one. manualEnd is read when the runnable fires, not when it is
            // posted, so setManualFinish(true) within the 2000 ms stops the automatic return. Each
            // refresh posts a new runnable and none is cancelled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!manualEnd) {
                        activity.showCountry();
                    }
                }
            }, 2000);
        }

        public void setManualFinish(boolean manualEnd) {
            this.manualEnd = manualEnd;
        }

        /**
         * Acts only in manual mode; in automatic mode the delayed runnable in refreshView handles
         * the return.
         */
        public void end() {
            if (manualEnd) {
                activity.showCountry();
            }
        }
    }
}
