package fr.zalritia.commons.activities;

import fr.zalritia.commons.ui.RCFragmentActivity;

/**
 * Full-screen activity of the app that has no tablet or phone frame (launch, login, demo, technical
 * screens): it lays out its own content and keeps every behaviour of RCFragmentActivity.
 */
public abstract class RCActivity extends RCFragmentActivity {
}
