/*
 * Launch activity that plays onboarding slides through VideoLancement on first launch, then
 * continues with the base startup. On later launches it goes straight to the base startup. It
 * supplies a loading-screen view whose text and progress fields the base class uses. It lets a
 * notification action take over start(). Back presses and the logged-in seller requirement are
 * overridden, and it adds no extra init tasks.
 */
package fr.zalritia.rovercash;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.commons.InitTasksManager;
import fr.zalritia.commons.activities.RCFirstActivity;
import fr.zalritia.commons.activities.launch.VideoLancement;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;

import java.util.ArrayList;
import java.util.List;

public class RoverCashFirstActivity extends RCFirstActivity {

    @Override
    protected void onCreated() {
        if(VideoLancement.isFirstLaunch()){
            // onEndVideo runs when the slides finish, so base setup is delayed until then.
            new VideoLancement().start(this, getSlideList(), new Runnable() {
                @Override
                public void run() {
                    onEndVideo();
                }
            });
        } else {
            super.onCreated();
        }
    }

    private List<VideoLancement.Slide> getSlideList(){
        List<VideoLancement.Slide> slides = new ArrayList<>();
        // Every slide shares one layout, chosen by AndroidUtils.isTablet; the four slides differ
        // only in image, title and text.
        int slideLayout = AndroidUtils.isTablet(this) ? R.layout.onboarding_slide_rc : R.layout.p_onboarding_slide_rc;
        slides.add(new VideoLancement.Slide(slideLayout, R.drawable.onboarding_image_1, R.string.onboarding_title_slide_1, R.string.onboarding_text_slide_1));
        slides.add(new VideoLancement.Slide(slideLayout, R.drawable.onboarding_image_2, R.string.onboarding_title_slide_2, R.string.onboarding_text_slide_2));
        slides.add(new VideoLancement.Slide(slideLayout, R.drawable.onboarding_image_3, R.string.onboarding_title_slide_3, R.string.onboarding_text_slide_3));
        slides.add(new VideoLancement.Slide(slideLayout, R.drawable.onboarding_image_4, R.string.onboarding_title_slide_4, R.string.onboarding_text_slide_4));
        return slides;
    }

    protected void onEndVideo(){
        // initView runs before base setup on this path only; the non-onboarding path calls
        // super.onCreated() directly.
        initView();
        super.onCreated();
    }

    @Override
    protected View getContentView() {
        // Picks the layout by CommonsCore.isTabMode() rather than the tablet check used for the
        // slides. It also fills the inherited textLoading and progressBar fields.
        RelativeLayout contentView = (RelativeLayout) getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.loading_screen : R.layout.p_loading_screen, null, false);
        textLoading = (TextView) contentView.findViewById(R.id.first_activity_edit_text);
        progressBar = (ProgressBar) contentView.findViewById(R.id.first_activity_progress_bar);
        return contentView;
    }

    @Override
    protected void start() {
        // When the notification handler returns true, the activity finishes and the base start is
        // skipped.
        if(UserNotification.manageNotificationAction(this, getIntent().getExtras()))
            finish();
        else
            super.start();
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Always returns true.
        return true;
    }

    @Override
    public boolean vendeurHasToBeLogged() {
        return false;
    }

    @Override
    protected ArrayList<InitTasksManager.InitTask> getUniqueAppTasks() {
        // Empty list with zero capacity: no app-specific init tasks.
        return new ArrayList<>(0);
    }
}
