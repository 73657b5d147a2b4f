/*
 * Compound view that pairs a ViewPager with a row of page-indicator dots inflated from
 * custom_view_pager_view. The constructors read the page count and the nav position from XML
 * attributes, pick the top or bottom nav layout and add one dot per page, with dot 0 filled.
 * setListFragments then supplies the fragments through an internal FragmentStatePagerAdapter and
 * starts listening for page changes. Each selection fills the new dot, empties the old one,
 * updates pageSelected and notifies the optional OnPageChangedListener. The dot count comes from
 * the attribute, not the fragment list, and onPageSelected indexes dots by page position, so the
 * two counts should agree.
 */
package fr.zalritia.commons.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.List;

public class CustomViewPagerCompoundView extends ConstraintLayout {

    /**
     * Values of the PositionNav attribute; idPosition stays at 0, meaning bottom, when the
     * attribute is absent.
     */
    private static final int POSITION_BOTTOM = 0;
    private static final int POSITION_TOP = 1;

    private Context context;
    private ViewPager mPager;
    private LinearLayout layoutNav;
    private List<Fragment> lstFragments;
    protected OnPageChangedListener onPageChangedListener;
    /**
     * Index of the dot currently drawn full; it starts at 0 to match the dot filled in
     * initializeViews.
     */
    private int pageSelected = 0;

    private int nbPages;
    private int idPosition;

    private final ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Example: moving from page 0 to page 2 fills dot 2, empties dot 0 and sets pageSelected
        // to 2.
        @Override
        public void onPageSelected(int position) {
            ((ImageViewColored)layoutNav.getChildAt(position)).setColor(ContextCompat.getColor(context, RCCommons.getColor()));
            ((ImageViewColored)layoutNav.getChildAt(position)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.nav_full));
            // When the same page is selected again, only its dot is refilled and nothing is
            // emptied.
            if(pageSelected != position){
                ((ImageViewColored)layoutNav.getChildAt(pageSelected)).setColor(ContextCompat.getColor(context, R.color.gris_clair));
                ((ImageViewColored)layoutNav.getChildAt(pageSelected)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.nav_empty));
                pageSelected = position;
            }
            // The listener fires on every selection, including reselection of the current page.
            if(onPageChangedListener != null)
                onPageChangedListener.onChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public CustomViewPagerCompoundView(Context context) {
        super(context);
        initComponent(context, null);
    }

    public CustomViewPagerCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context, attrs);
    }


    public CustomViewPagerCompoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context, attrs);
    }

    private void initComponent(Context context, AttributeSet attributeSet){
        this.context = context;

        // With the one-argument constructor the attribute set is null, so NombrePages falls back
        // to 1 and PositionNav to bottom.
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CustomViewPagerCompoundView, 0, 0);
        try {
            nbPages = a.getInteger(R.styleable.CustomViewPagerCompoundView_NombrePages, 1);
            if(a.hasValue(R.styleable.CustomViewPagerCompoundView_PositionNav)) {
                idPosition = a.getInt(R.styleable.CustomViewPagerCompoundView_PositionNav, POSITION_BOTTOM);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        initializeViews();
    }

    private void initializeViews(){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views directly to this
        // ConstraintLayout.
        inflater.inflate(R.layout.custom_view_pager_view, this);

        mPager = (ViewPager)findViewById(R.id.view_pager);

        // Only the chosen nav layout is made visible and filled with dots; the other is left as
        // the layout defines it.
        if(idPosition == POSITION_TOP) {
            layoutNav = (LinearLayout) findViewById(R.id.layout_nav_top);
        }
        else {
            layoutNav = (LinearLayout) findViewById(R.id.layout_nav_bot);
        }

        layoutNav.setVisibility(VISIBLE);

        for(int i=0 ; i<nbPages ; i++){
            ImageViewColored navImage = new ImageViewColored(context);
            if(i == 0){
                navImage.setColor(ContextCompat.getColor(context, RCCommons.getColor()));
                navImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.nav_full));
            } else {
                navImage.setColor(ContextCompat.getColor(context, R.color.gris_clair));
                navImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.nav_empty));
            }
            // Each dot is 14dp wide and 16dp tall with a 12dp right margin, converted to pixels
            // for this context.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.convertDpToPixelInt(14, context), DisplayUtils.convertDpToPixelInt(16, context));
            layoutParams.setMargins(0, 0, DisplayUtils.convertDpToPixelInt(12, context), 0);
            navImage.setLayoutParams(layoutParams);
            layoutNav.addView(navImage);
        }

    }

    /**
     * Reads lstFragments at call time, so the list set in setListFragments decides page count and
     * content.
     */
    private class SliderAdapter extends FragmentStatePagerAdapter {

        private SliderAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public Fragment getItem(int position) {
            return lstFragments.get(position);
        }

        @Override
        public int getCount() {
            return lstFragments.size();
        }
    }

    public void setListFragments(List<Fragment> lstFragments, FragmentManager fragmentManager){
        // The listener is detached while the adapter and current item are reset, so that setup
        // does not run the dot update, and is attached again afterwards.
        mPager.removeOnPageChangeListener(onPageChange);
        this.lstFragments = lstFragments;
        SliderAdapter mPagerAdapter = new SliderAdapter(fragmentManager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(onPageChange);
    }

    public void setOnPageChangedListener(OnPageChangedListener listener){
        this.onPageChangedListener = listener;
    }

    public interface OnPageChangedListener{
        void onChanged();
    }

    public List<Fragment> getAllFragments() {
        return this.lstFragments;
    }

    public int getPageSelected() {
        return pageSelected;
    }

    /**
     * Needs setListFragments to have run first, since lstFragments is otherwise unset.
     */
    public Fragment getCurrentFragment(){
        return lstFragments.get(pageSelected);
    }

    /**
     * When the page changes, the dots and pageSelected are updated through onPageChange.
     */
    public void goToPage(int nb){
        this.mPager.setCurrentItem(nb);
    }

}
