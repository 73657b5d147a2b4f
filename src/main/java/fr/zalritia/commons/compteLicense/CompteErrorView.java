/*
 * Builds the error page in code from the title, message and button text given to the constructor.
 * createView empties the container, puts the page in it and returns the page. The button only
 * calls the listener, which decides where the onboarding goes next.
 */
package fr.zalritia.commons.compteLicense;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Page of the onboarding telling why the account could not be created: a title, the explanation
 * and one button, whose press goes to the OnErrorValidatedListener. It replaces the container's
 * content.
 */
public class CompteErrorView {

    /**
     * Called on every press of the page's button.
     */
    public interface OnErrorValidatedListener {
        void onValidated();
    }

    private final LayoutInflater inflater;
    private final ViewGroup container;
    private final Activity activity;
    private final String title;
    private final String message;
    private final String button;
    private final OnErrorValidatedListener listener;

    public CompteErrorView(LayoutInflater inflater, ViewGroup container, Activity activity, String title, String message, String button, OnErrorValidatedListener listener) {
        this.inflater = inflater;
        this.container = container;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.button = button;
        this.listener = listener;
    }

    /**
     * Each call builds a new page; a second call replaces the first page with a new one.
     */
    public View createView() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView txtTitle = new TextView(activity);
        txtTitle.setText(title);
        txtTitle.setTextSize(22);
        TextView txtMessage = new TextView(activity);
        txtMessage.setText(message);
        Button btn = new Button(activity);
        btn.setText(button);
        btn.setOnClickListener(v -> listener.onValidated());
        view.addView(txtTitle);
        view.addView(txtMessage);
        view.addView(btn);
        // The container is emptied first, so each call leaves only this page in it, whatever page
        // was shown before.
        container.removeAllViews();
        container.addView(view);
        return view;
    }
}
