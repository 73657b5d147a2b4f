/*
 * Builds a maintenance screen that lists LyfPay test actions as clickable rows. getView inflates
 * the layout, rebuilds the action list and then attaches an adapter. The adapter turns each
 * LyfPayAction into a button row whose click runs that action's own listener. The two wired
 * actions each send a LyfPayHttpRequest: a GET on a test path and a POST of a fixed JSON payment
 * request. Either outcome is reported in a short toast on the host activity.
 */
package fr.zalritia.rovercash.maintenance;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.commons.maintenance.TestWindow;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LyfPayHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

public class LyfPayWindow extends TestWindow {

    private View mainLayout;
    private List<LyfPayAction> actions;

    LyfPayWindow(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        // Inflated with a null parent, so the root is not attached here; the caller places the
        // returned view.
        mainLayout = activity.getLayoutInflater().inflate(R.layout.lyf_pay_window, null, false);
        // Must run before the adapter is set, because ActionsAdapter reads actions for its count
        // and rows. Each call replaces the list rather than appending to it, so repeated getView
        // calls never duplicate rows.
        initActions();
        ((ListView)mainLayout.findViewById(R.id.lay_pay_action_list)).setAdapter(new ActionsAdapter());
        return mainLayout;
    }

    /**
     * Insertion order is row order: position 0 is "Get all Pos", 1 the test GET and 2 the payment
     * POST.
     */
    private void initActions() {
        actions = new ArrayList<>();
        actions.add(new LyfPayAction("Get all Pos", getAllPos));
        actions.add(new LyfPayAction("Get testUrl", getTestUrl));
        actions.add(new LyfPayAction("Post requestPayment", postRequestPayment));
    }

    private View.OnClickListener getAllPos = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private View.OnClickListener getTestUrl = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LyfPayHttpRequest request = new LyfPayHttpRequest("/testUrl");
            // The listener is registered before executeGet so it is in place when the response
            // comes back. For a code of 404 and an error of "Not Found", the failure toast reads
            // "404 Not Found".
            request.setResponseListener(new httpResponseListenerNew() {
                @Override
                public void onFailed(int responseCode, String error) {
                    Toast.makeText(activity, responseCode+" "+error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(HttpResponseNew result) {
                    Toast.makeText(activity, result.toString(), Toast.LENGTH_SHORT).show();
                }
            });
            request.executeGet();
        }
    };

    private View.OnClickListener postRequestPayment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LyfPayHttpRequest request = new LyfPayHttpRequest("/paymentRequests");
            request.setResponseListener(new httpResponseListenerNew() {
                @Override
                public void onFailed(int responseCode, String error) {
                    Toast.makeText(activity, responseCode+" "+error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(HttpResponseNew result) {
                    Toast.makeText(activity, result.toString(), Toast.LENGTH_SHORT).show();
                }
            });
            // The body is one fixed JSON string with nested creditor, debtor and technicalData
            // objects. The amount, balance and redeemable bounds are JSON numbers rather than
            // strings.
            request.executePost("{\"amount\" : 1000," +
                    "\"creditor\" : {\"identificationType\" : \"POS_ID\",\"identificationValue\" : \"00000000-0000-0000-0000-000000000000\"},\n" +
                    "\"currency\" : \"EUR\"," +
                    "\"debtor\" : {\"identificationType\" : \"CONSUMER_PHONE_NUMBER\",\"identificationValue\" : \"+33612345678\"}," +
                    "\"externalOrderReference\" : \"789789756\"," +
                    "\"externalReference\" : \"123456789123456789\"," +
                    "\"technicalData\" : {\"message\" : {\"fromCreditor\" : \"Merci de votre confiance. A bientôt dans nos magasins.\"}," +
                    "\"externalLoyalty\" : {\"account\" : {\"balance\" : 12000,\"externalReference\" : \"123456890-AAAX\",\"redeemable\" : {\"min\" : 250,\"max\" : 5000}}," +
                    "\"name\" : \"ProgramName\",\"type\" : \"ProgramType\",\"value\" : \"0491234567891\"}}}");
        }
    };

    /**
     * Pairs a row label with the listener that runs when that row is clicked.
     */
    private class LyfPayAction{
        String lib;
        View.OnClickListener listener;

        public LyfPayAction(String lib, View.OnClickListener listener) {
            this.lib = lib;
            this.listener = listener;
        }
    }

    private class ActionsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new row is inflated on every call without reusing convertView. The action's
            // listener is set on the whole row, so a click anywhere on it runs the action.
            View view = activity.getLayoutInflater().inflate(R.layout.rc_test_menu_button, null, false);
            TextViewColored menuTxt = view.findViewById(R.id.menu_txt_view);
            LyfPayAction componant = actions.get(i);
            menuTxt.setText(componant.lib);
            view.setOnClickListener(componant.listener);
            return view;
        }
    }
}
