/*
 * Plays a sequence of slides in a given activity and remembers that they were seen. start calls
 * show for index 0. show inflates the slide's layout, fills its image, title and text from
 * resource ids, and wires its next button to show index + 1, so each step replaces the activity's
 * content. Past the last slide the PREF_VUE flag is saved as true and onEnd runs; isFirstLaunch
 * reads that same flag.
 */
package fr.zalritia.commons.activities.launch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;

import java.util.List;

/**
 * Presentation slides shown once, at the very first start of the app: each slide (image, title,
 * text) fills the screen, "next" goes to the following one, and after the last one onEnd runs.
 */
public class VideoLancement {

    /**
     * isFirstLaunch and show must use this same key, or the slides would replay at every start.
     */
    static final String PREF_VUE = "video_lancement_vue";

    /**
     * Four resource ids. The layout must contain onboarding_image, onboarding_title,
     * onboarding_text and onboarding_next, which show looks up and uses.
     */
    public static class Slide {
        final int layoutResId;
        final int imageResId;
        final int titleResId;
        final int textResId;

        public Slide(int layoutResId, int imageResId, int titleResId, int textResId) {
            this.layoutResId = layoutResId;
            this.imageResId = imageResId;
            this.titleResId = titleResId;
            this.textResId = textResId;
        }
    }

    public static boolean isFirstLaunch() {
        SharedPreferences preferences = CommonsCore.getSharedPreferences();
        // When no shared preferences are available the answer is false, so the slides are not
        // shown.
        return preferences != null && !preferences.getBoolean(PREF_VUE, false);
    }

    public void start(Activity activity, List<Slide> slides, Runnable onEnd) {
        show(activity, slides, 0, onEnd);
    }

    private void show(Activity activity, List<Slide> slides, int index, Runnable onEnd) {
        // An empty list ends here at once: the flag is saved and onEnd runs without any slide
        // being shown. apply saves the flag asynchronously.
        if (index >= slides.size()) {
            CommonsCore.getSharedPreferences().edit().putBoolean(PREF_VUE, true).apply();
            onEnd.run();
            return;
        }
        Slide slide = slides.get(index);
        View view = activity.getLayoutInflater().inflate(slide.layoutResId, null, false);
        ((ImageView) view.findViewById(R.id.onboarding_image)).setImageResource(slide.imageResId);
        ((TextView) view.findViewById(R.id.onboarding_title)).setText(slide.titleResId);
        ((TextView) view.findViewById(R.id.onboarding_text)).setText(slide.textResId);
        // Each slide captures its own index, so pressing next on slide 1 of 3 shows slide 2, and
        // pressing it on slide 3 ends the sequence.
        view.findViewById(R.id.onboarding_next).setOnClickListener(v -> show(activity, slides, index + 1, onEnd));
        activity.setContentView(view);
    }
}
