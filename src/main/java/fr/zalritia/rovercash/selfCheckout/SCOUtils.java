/*
 * Shared helpers for the self-checkout screens. They hold a fixed table of four language/country
 * pairs, two builders that color the middle word of a three-part localized prompt, and a spinner
 * adapter that lists the table with a flag and a country label per row. The adapter reads the
 * static countries array directly, so row positions match array indices and reordering the array
 * reorders the spinner.
 */
package fr.zalritia.rovercash.selfCheckout;

import android.app.Activity;
import android.database.DataSetObserver;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.rovercash.R;

class SCOUtils {
    /**
     * Pairs a display language with the two-letter country code used to look up its flag image.
     */
    public static class ManageCountries{
        public RoverCashLanguage.ROVERCASH_LANGUAGES languages;
        public String codeIso2;

        public ManageCountries(RoverCashLanguage.ROVERCASH_LANGUAGES languages, String codeIso2){
            this.languages = languages;
            this.codeIso2 = codeIso2;
        }
    }

    /**
     * Order matters because an index here is the spinner position; for example, position 2 shows
     * the "ES" flag with the SPANISH label.
     */
    public static ManageCountries countries[] = {new ManageCountries(RoverCashLanguage.ROVERCASH_LANGUAGES.FRENCH, "FR"),
                                                            new ManageCountries(RoverCashLanguage.ROVERCASH_LANGUAGES.ENGLISH_GP, "GB"),
                                                            new ManageCountries(RoverCashLanguage.ROVERCASH_LANGUAGES.SPANISH, "ES"),
                                                            new ManageCountries(RoverCashLanguage.ROVERCASH_LANGUAGES.GERMAN, "DE")};

    /**
     * Joins the start text, the lowercased loyalty word and the end text with single spaces, then
     * colors the middle part green.
     */
    public static Spannable getSpanLibFidelity(Activity activity){
        String l1 = CommonsCore.getResourceString(activity, R.string.any_fidelity_card_start);
        String l2 = CommonsCore.getResourceString(activity, R.string.fidelite).toLowerCase();
        String l3 = CommonsCore.getResourceString(activity, R.string.any_fidelity_card_end);
        String total = l1+" "+l2+" "+l3;
        Spannable res = new SpannableString(total);
        // The span runs from l1.length() to l1.length()+l2.length()+1, so it covers the space
        // after l1 and all of l2 but not the space that follows. With l1 of 5 chars and l2 of 8,
        // it spans indices 5 up to 14, exclusive.
        res.setSpan(new ForegroundColorSpan(CommonsCore.getResourceColor(activity, R.color.green_sco)),
                l1.length(),(l1+l2+"1").length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return res;
    }

    /**
     * Built the same way as getSpanLibFidelity, with the lowercased card-type word as the colored
     * middle part.
     */
    public static Spannable getSpanLibCofinoga(Activity activity){
        String l1 = CommonsCore.getResourceString(activity, R.string.insert_card_fidelity_start);
        String l2 = CommonsCore.getResourceString(activity, R.string.card_type_cofinoga).toLowerCase();
        String l3 = CommonsCore.getResourceString(activity, R.string.insert_card_fidelity_end);
        String total = l1+" "+l2+" "+l3;
        Spannable res = new SpannableString(total);
        res.setSpan(new ForegroundColorSpan(CommonsCore.getResourceColor(activity, R.color.green_sco)),
                l1.length(),(l1+l2+"1").length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }

    /**
     * Feeds the countries table to a Spinner. The register and unregister methods keep no
     * observers, so no change notifications are ever delivered.
     */
    static class SCOSpinnerCountryAdapter implements SpinnerAdapter {

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call, and convertView is never reused.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sco_spinner_drop_down_view, parent, false);

            ImageView flag = view.findViewById(R.id.sco_country_spinner_flag);
            TextView dropDownViewText = view.findViewById(R.id.sco_coutry_spinner_lib);
            flag.setImageBitmap(LMBPays.getFlag(parent.getContext(), countries[position].codeIso2));
            dropDownViewText.setText(countries[position].languages.getCountryLib(parent.getContext()));

            return view;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        /**
         * One row per entry in countries, four with the table as declared.
         */
        @Override
        public int getCount() {
            return countries.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * The closed spinner uses the base layout and the open list uses the drop-down layout, and
         * both fill the same flag and label ids from countries[position].
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sco_spinner_base_view, parent, false);

            ImageView flag = view.findViewById(R.id.sco_country_spinner_flag);
            TextView dropDownViewText = view.findViewById(R.id.sco_coutry_spinner_lib);
            flag.setImageBitmap(LMBPays.getFlag(parent.getContext(), countries[position].codeIso2));
            dropDownViewText.setText(countries[position].languages.getCountryLib(parent.getContext()));

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Returns false without consulting getCount.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
