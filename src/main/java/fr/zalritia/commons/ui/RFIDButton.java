/*
 * Drives an RFID toggle button whose click connects RFID when it is idle and runs the start action
 * once connected. A button marked stop-on-click stops the reader on the next click instead. The
 * icon, loading and check child views show the connection state, and updateView syncs alpha,
 * visibility and the check with the RFID device. createForPanier builds a button whose start
 * action adds each scanned article to the current document.
 */
package fr.zalritia.commons.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.rfid.RFID;

import java.util.HashMap;

public class RFIDButton extends PerformedClickListener {

    private View view;
    private View icon;
    private Runnable onStartListener;
    /**
     * When false, a click while RFID is active reruns onStartListener; setStopOnClick turns it on
     * so that such a click stops RFID instead.
     */
    private boolean stopOnClick = false;
    /**
     * Visibility asked for by the caller; updateView applies it only when an RFID device exists
     * and uses GONE otherwise.
     */
    private int visibility = View.VISIBLE;
    private View check;
    private View loading;

    public RFIDButton(View view){
        super(Log_User.Element.RFID_BUTTON_CLICK);
        this.view = view;
        // The button registers itself as the view's click listener, so clicks reach performClick
        // through PerformedClickListener.
        view.setOnClickListener(this);
        // Each child view may be missing from the layout; the show and hide helpers skip a null
        // view.
        this.icon = view.findViewById(R.id.rfidIcon);
        this.check = view.findViewById(R.id.rfidCheck);
        this.loading = view.findViewById(R.id.rfidLoading);
    }

    public void setOnStartListener(Runnable onStartListener){
        this.onStartListener = onStartListener;
    }

    public void updateView() {
        // Dimmed to 0.3 when there is no device or the device is not paired.
        view.setAlpha(RFID.getDevice() == null || !RFID.getDevice().isPaired() ? 0.3f : 1);
        view.setVisibility(RFID.getDevice() == null ? View.GONE : visibility);
        if(RFID.isActive()) {
            showCheck();
        } else {
            hideCheck();
        }
        // Whenever RFID stops, the check mark is hidden; another such callback is added on every
        // updateView call.
        RFID.addOnStop(new RFID.OnStop(getClass().getSimpleName()) {
            @Override
            public void run() {
                RFID.log("RFIDButton :: onStop : " + RFIDButton.this);
                hideCheck();
            }
        });
    }

    /**
     * onStartListener must be set before this runs, since both branches call it.
     */
    public void start(){
        if(RFID.getDevice() != null && !RFID.isActive()){
            // While connecting, the view is disabled and the icon is swapped for the loading
            // indicator, so repeated clicks cannot start a second connection.
            view.setEnabled(false);
            hideIcon();
            showLoading();
            hideCheck();
            RFID.start(new RFID.OnConnection() {
                @Override
                public void run(boolean connected) {
                    view.setEnabled(true);
                    showIcon();
                    hideLoading();
                    if(connected){
                        showCheck();
                        onStartListener.run();
                        view.setAlpha(RFID.getDevice().isPaired() ? 1 : 0.3f);
                    } else {
                        hideCheck();
                        view.setAlpha(0.3f);
                    }
                }
            });
        } else {
            // With no device, or with RFID already active, the start action runs at once without
            // connecting.
            onStartListener.run();
        }
    }

    private void showIcon(){
        showView(icon);
    }

    private void hideIcon(){
        hideView(icon);
    }

    private void showLoading(){
        showView(loading);
    }

    private void hideLoading(){
        hideView(loading);
    }

    private void showCheck(){
        showView(check);
    }

    private void hideCheck(){
        hideView(check);
    }

    private void showView(View view){
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }
    private void hideView(View view){
        if (view != null)
            view.setVisibility(View.GONE);
    }

    @Override
    public void performClick(View v) {
        RFID.log("RFIDButton :: onClick : " + this);
        this.view.setAlpha(1);
        if(RFID.isActive()){
            if(stopOnClick){
                RFID.stop();
                this.view.setEnabled(false);
                this.view.setAlpha(0.3f);
                // After stopping, the button stays disabled and dimmed for 3000 ms on the main
                // thread before it is enabled again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                        view.setAlpha(1);
                    }
                }, 3000);
            } else {
                onStartListener.run();
            }
        } else {
            start();
        }
    }

    public void setStopOnClick(){
        this.stopOnClick = true;
    }

    /**
     * Stored so that later updateView calls restore this value when a device is present.
     */
    public void setVisibility(int visibility){
        this.visibility = visibility;
        view.setVisibility(visibility);
    }

    public int getVisibility(){
        return visibility;
    }

    /**
     * The returned button stops RFID on a click while active; its start action subscribes to scans
     * that add articles to the cart document.
     */
    public static RFIDButton createForPanier(final Activity activity, View view, Panier.RCResultAddArticleListener resultAddArticleListener){
        final Panier.RCResultAddArticleListener rcResultAddArticleListener = resultAddArticleListener;
        RFIDButton rfidButton = new RFIDButton(view);
        rfidButton.setStopOnClick();
        rfidButton.setOnStartListener(new Runnable() {
            @Override
            public void run() {
                RFID.addToPanier(new RFID.IAddToPanier<HashMap<String, Object>>() {
                    @Override
                    public void onArticleScanned(HashMap<String, Object> values, String epc) {
                        LMBArticle article = new LMBArticle(values);
                        // Each scanned EPC becomes an article built from the returned values and
                        // is added as a document line, with the result reported to the given
                        // listener.
                        DocHolder.getInstance().addDocLineStdImplFromEPC(article,
                                epc, new Panier.RCOnResultAddDocLine(activity,
                                        new LMDocument.SourceAddArticle(), article, rcResultAddArticleListener, 0));
                    }
                });
            }
        }
        );
        return rfidButton;
    }
}
