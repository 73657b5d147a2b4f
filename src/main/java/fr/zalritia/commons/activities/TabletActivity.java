package fr.zalritia.commons.activities;

/**
 * What a tablet screen offers to the shared screens: a page title in its header.
 */
public interface TabletActivity {

    void setPageTitle(String pageTitle);

    void refreshPageTitle();
}
