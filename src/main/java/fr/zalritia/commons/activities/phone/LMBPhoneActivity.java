/*
 * Builds a phone screen frame entirely in code: a DrawerLayout holds a vertical column of header,
 * content container and footer, plus a ListView side menu on the right. onCreate builds these
 * views, sets the title from getActivityTitle, puts the subclass view from getContentLayout into
 * contentContainer and then calls initAll. Public methods show, hide and fill the header and
 * footer parts, and showWaiting and dismissWaiting cover the content with an overlay. The
 * navigation helpers close the drawer before starting another screen, and a back press closes an
 * open drawer before anything else.
 */
package fr.zalritia.commons.activities.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import fr.zalritia.commons.R;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.appBridge.ActivityBridge;

/**
 * Phone screen frame, the phone twin of AbstractTabletActivity: a header (back arrow and its
 * text, title and subtitle, right image that opens the side menu), the subclass content
 * (getContentLayout) and a footer (left image, text, right image). The side menu is the ListView
 * menuView in a drawer on the right.
 */
public abstract class LMBPhoneActivity extends RCFragmentActivity {

    /** The images the right of the header can show. */
    public enum IMAGE_RIGHT_HEADER_THEME {
        /**
         * Each theme maps to a drawable, some from the platform and some from the app's resources.
         */
        PLUS(android.R.drawable.ic_input_add),
        WAITING_TICKET(android.R.drawable.ic_menu_recent_history),
        COUPON(android.R.drawable.ic_menu_agenda),
        REMISE(android.R.drawable.ic_menu_edit),
        FAVORIS_STAR_FULL(R.drawable.star_full),
        FAVORIS_STAR_EMPTY(R.drawable.star_empty);

        /**
         * Read by setHeaderRightTheme, which passes it on to setHeaderRightImageDrawable.
         */
        final int drawableResId;

        IMAGE_RIGHT_HEADER_THEME(int drawableResId) {
            this.drawableResId = drawableResId;
        }
    }

    /**
     * Set in onCreate, like the private views below; the setters of this class must not run before
     * onCreate, or they reach null fields.
     */
    protected DrawerLayout drawerLayout;
    protected ListView menuView;
    protected ViewGroup contentContainer;
    /**
     * Created on the first showWaiting and reused afterwards.
     */
    private View waitingView;
    private View header, footer, backArrow, menuButton;
    private TextView txtBack, txtTitle, txtSubTitle, txtFooter;
    private ImageView imgRight, imgFooterLeft, imgFooterRight;

    protected abstract String getActivityTitle();

    protected abstract View getContentLayout(LayoutInflater inflater, ViewGroup container);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLayout = new DrawerLayout(this);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Colours here are ARGB ints with full alpha.
        headerLayout.setBackgroundColor(0xFF2E7D32);
        backArrow = new TextView(this);
        ((TextView) backArrow).setText("<");
        // The back arrow and its text start hidden; setHeaderOnBackArrow shows them.
        backArrow.setVisibility(View.GONE);
        txtBack = new TextView(this);
        txtBack.setVisibility(View.GONE);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        txtTitle = new TextView(this);
        txtTitle.setTextSize(18);
        txtSubTitle = new TextView(this);
        // The subtitle stays hidden until setActivitySubTitle is given a non-null text.
        txtSubTitle.setVisibility(View.GONE);
        titles.addView(txtTitle);
        titles.addView(txtSubTitle);
        imgRight = new ImageView(this);
        menuButton = new TextView(this);
        ((TextView) menuButton).setText("\u2261");
        ((TextView) menuButton).setTextSize(24);
        headerLayout.addView(backArrow);
        headerLayout.addView(txtBack);
        // Zero width with weight 1 gives the titles all the width left over, which pushes the
        // image and the menu button to the right edge.
        headerLayout.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        headerLayout.addView(imgRight);
        headerLayout.addView(menuButton);
        // Hidden, empty views carrying the ids tablet_service_state and button_pit_solde, so that
        // findViewById with those ids finds a view in this frame.
        View serviceState = new View(this);
        serviceState.setId(R.id.tablet_service_state);
        serviceState.setVisibility(View.GONE);
        headerLayout.addView(serviceState);
        View pitSolde = new View(this);
        pitSolde.setId(R.id.button_pit_solde);
        pitSolde.setVisibility(View.GONE);
        headerLayout.addView(pitSolde);
        header = headerLayout;

        contentContainer = new FrameLayout(this);

        LinearLayout footerLayout = new LinearLayout(this);
        footerLayout.setGravity(Gravity.CENTER_VERTICAL);
        imgFooterLeft = new ImageView(this);
        txtFooter = new TextView(this);
        txtFooter.setGravity(Gravity.CENTER);
        imgFooterRight = new ImageView(this);
        footerLayout.addView(imgFooterLeft);
        footerLayout.addView(txtFooter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        footerLayout.addView(imgFooterRight);
        footer = footerLayout;

        main.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the content fill the height between the header and the
        // footer.
        main.addView(contentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        main.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        menuView = new ListView(this);
        menuView.setBackgroundColor(0xFFFFFFFF);
        drawerLayout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DrawerLayout.LayoutParams menuParams = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The menu is attached at the right, and every open, close and isDrawerOpen call in this
        // class uses Gravity.RIGHT to match.
        menuParams.gravity = Gravity.RIGHT;
        drawerLayout.addView(menuView, menuParams);
        menuButton.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.RIGHT));

        // Steps run in this order: content view, title, subclass content, then initAll last, so
        // initialisation in subclasses finds the frame and the content in place.
        setContentView(drawerLayout);
        setHeaderTitle(getActivityTitle());
        View content = getContentLayout(getLayoutInflater(), contentContainer);
        // A null content leaves the container empty; setContentLayout can fill it later.
        if (content != null) {
            contentContainer.addView(content);
        }
        initAll();
    }

    /** Sets the screen up once its frame is built; the side menu is filled here. */
    protected void initAll() {
        initDrawerMenu();
    }

    /** Fills the side menu (menuView); subclasses add their entries. */
    protected void initDrawerMenu() {
    }

    @Override
    protected boolean executeOnBackPressed() {
        // An open menu is closed first and the press is consumed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeMainDrawer();
            return true;
        }
        return super.executeOnBackPressed();
    }

    public void closeMainDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /** Replaces the content between the header and the footer with the given view. */
    public void setContentLayout(View content) {
        // This also removes the waiting overlay; the next showWaiting adds it back because its
        // parent is then null.
        contentContainer.removeAllViews();
        contentContainer.addView(content);
    }

    public void startLMBPhoneActivity(Intent intent) {
        // The drawer is closed first so that it is not left open when the user comes back to this
        // screen.
        closeMainDrawer();
        startRCFragmentActivity(intent);
    }

    public void startLMBPhoneActivityForResult(Intent intent, int requestCode) {
        closeMainDrawer();
        startRCFragmentActivity(intent, requestCode);
    }

    public void setHeaderTitle(String title) {
        txtTitle.setText(title);
    }

    public void setActivityTitle(String title) {
        setHeaderTitle(title);
    }

    public void setActivitySubTitle(String subTitle) {
        txtSubTitle.setText(subTitle);
        // A null subtitle hides the line; an empty string still shows an empty line.
        txtSubTitle.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);
    }

    public void setSubTitleClick(View.OnClickListener listener) {
        txtSubTitle.setOnClickListener(listener);
    }

    /** The back arrow finishes the screen through the back handling. */
    public void setHeaderOnBackArrow() {
        setHeaderOnBackArrow(true);
    }

    public void setHeaderOnBackArrow(boolean withBackText) {
        backArrow.setVisibility(View.VISIBLE);
        txtBack.setVisibility(withBackText ? View.VISIBLE : View.GONE);
        // Both the arrow and its text act as the back key.
        setBackArrowListener(v -> onBackPressed());
    }

    public void setBackArrowListener(View.OnClickListener listener) {
        backArrow.setOnClickListener(listener);
        txtBack.setOnClickListener(listener);
    }

    public void hideTxtBack() {
        txtBack.setVisibility(View.GONE);
    }

    public void hideMenu() {
        menuButton.setVisibility(View.GONE);
        // Locking the drawer closed stops a swipe from opening it; no method of this class unlocks
        // it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** The header keeps its title and back arrow but loses the menu (while choosing in a group). */
    public void hideHeaderMenu() {
        hideMenu();
        hideHeaderImgRight();
    }

    /** Opens the article edition of the application, empty: a new article. */
    public void launchCreateArticle() {
        // The article screen is started with no extras.
        startActivity(new Intent(this, ActivityBridge.getInstance().getEditOrCreateArticeActivity()));
    }

    public void hideHeaderImgRight() {
        imgRight.setVisibility(View.GONE);
    }

    public void setHeaderRightImageDrawable(int drawableResId, boolean visible) {
        imgRight.setImageResource(drawableResId);
        imgRight.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME theme, boolean visible) {
        setHeaderRightImageDrawable(theme.drawableResId, visible);
    }

    public void setHeaderRightThemePlus(boolean visible) {
        setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME.PLUS, visible);
    }

    public void setHeaderRightImgListener(View.OnClickListener listener) {
        imgRight.setOnClickListener(listener);
    }

    public void updateImgRightHeight(int width, int height) {
        // Relies on imgRight having layout params, which it gets once onCreate adds it to the
        // header; the sizes are in pixels.
        ViewGroup.LayoutParams params = imgRight.getLayoutParams();
        params.width = width;
        params.height = height;
        imgRight.setLayoutParams(params);
    }

    public void hideFooter() {
        footer.setVisibility(View.GONE);
    }

    public void showFooter() {
        footer.setVisibility(View.VISIBLE);
    }

    public void hideFooterLeftImg() {
        imgFooterLeft.setVisibility(View.GONE);
    }

    public void hideFooterRightImg() {
        imgFooterRight.setVisibility(View.GONE);
    }

    /**
     * Covers the content with a progress wheel that takes the touches, while a long operation
     * (a payment with a terminal, for example) runs.
     */
    public void showWaiting() {
        // Posted with runOnUiThread so that background work can call it directly.
        runOnUiThread(() -> {
            if (waitingView == null) {
                FrameLayout overlay = new FrameLayout(this);
                overlay.setBackgroundColor(0x66000000);
                // A clickable overlay takes the touches, so the content underneath does not react
                // while waiting.
                overlay.setClickable(true);
                overlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                waitingView = overlay;
            }
            // The overlay is added only when detached, so repeated calls never add it twice.
            if (waitingView.getParent() == null) {
                contentContainer.addView(waitingView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Brought to the front so it stays above content views added after it.
            waitingView.bringToFront();
            waitingView.setVisibility(View.VISIBLE);
        });
    }

    public void dismissWaiting() {
        runOnUiThread(() -> {
            if (waitingView != null) {
                // The overlay is only hidden and stays attached; the next showWaiting makes it
                // visible again.
                waitingView.setVisibility(View.GONE);
            }
        });
    }

    /** Shows the footer as one button: its text and what a touch on it does. */
    public void initFooterTextAndListener(String text, View.OnClickListener listener) {
        setFooterText(text);
        setFooterTextListener(listener);
    }

    public void setFooterText(String text) {
        // Setting any footer text also shows the footer, undoing an earlier hideFooter.
        showFooter();
        txtFooter.setText(text);
    }

    public void setFooterTextSize(float size) {
        txtFooter.setTextSize(size);
    }

    public void setFooterTextListener(View.OnClickListener listener) {
        txtFooter.setOnClickListener(listener);
    }
}
