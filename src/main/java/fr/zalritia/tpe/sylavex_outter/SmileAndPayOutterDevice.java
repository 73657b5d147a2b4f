/*
 * Connects the register to the Smile and Pay app and its HTTP API. It checks that the app is
 * installed, prompts for a login and password stored in a ConfigMonetiqueSmileAndPay, registers
 * that configuration, then authenticates against the API with the cashier code.
 * startExecuteConfiguration and startExecuteInitialisation call each other until the stored
 * configuration is valid, so the credential prompt reappears until acceptable input arrives or the
 * user cancels. Payments reuse the intent exchange inherited from SylavexOutterDevice. The nested
 * configuration class persists the credentials under params_config.
 */
package fr.zalritia.tpe.sylavex_outter;

import android.app.Activity;

import fr.zalritia.tpe.ConfigMonetique;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SmileAndPayOutterDevice extends SylavexOutterDevice {
    /**
     * Returned by getPackageName. Only the override of startCheckAppairage below checks it,
     * because the parent's check looks at its own package constant.
     */
    private static final String APPLICATION_PACKAGE_NAME = "com.sylavex.smileandpay";
    /**
     * Used when Utils.isDebugOrStaging is true. The production base URL below is used otherwise.
     */
    private static final String API_TEST_URL = "http://203.0.113.7:8085";
    private static final String API_PROD_URL = "https://mobile-api.smileandpay.com";

    public SmileAndPayOutterDevice() {
        super(PaymentDeviceType.SMILE_AND_PAY_OUTTER);
    }

    @Override
    protected String getPackageName(){
        return APPLICATION_PACKAGE_NAME;
    }

    @Override
    protected void startCheckAppairage(Runnable runnable, String uuid) {
        // The continuation runs only when the app is installed. Otherwise the handler gets an
        // error and the chain stops here.
        boolean isAppInstalled = Utils.isPackageInstalled(RCTpe.getContext().getPackageManager(), getPackageName());
        if(isAppInstalled) {
            runnable.run();
        } else {
            getHandler().error("L'application \"Smile and Pay\" n'est pas installé sur l'appareil.");
        }
    }

    @Override
    protected void startCreateConfigMonetique(PaymentDevice.ConfigMonetiqueListener listener) {
        // The listener receives the new configuration only after the user confirms the prompt,
        // through the runnable handed to updateConfigMonetique.
        ConfigMonetiqueSmileAndPay config = new ConfigMonetiqueSmileAndPay();
        updateConfigMonetique(config, new Runnable() {
            @Override
            public void run() {
                listener.onResult(config);
            }
        });
    }

    @Override
    protected void updateConfigMonetique(ConfigMonetique config, Runnable runnable) {
        // The argument must be a ConfigMonetiqueSmileAndPay, otherwise this cast throws
        // ClassCastException.
        final ConfigMonetiqueSmileAndPay configMonetique = (ConfigMonetiqueSmileAndPay) config;

        // Both lists are read by index, so each label takes the max length at the same position.
        // Their order must also match result[0] and result[1] below.
        List<String> labels = Arrays.asList("Login", "Password");
        List<Integer> maxLengths = Arrays.asList(1, 128);

        getHandler().input("", labels.toArray(new String[labels.size()]), null, maxLengths.toArray(new Integer[maxLengths.size()]),
                new PaymentDevice.Result<String[]>() {
                    @Override
                    public void run(String[] result) {
                        configMonetique.login = result[0];
                        configMonetique.password = result[1];
                        String uuid = config.getUUID();
                        String cfgStr = String.valueOf(config);
                        Log_Dev.i(SmileAndPayOutterDevice.class, "updateConfigMonetique", "Nouvelle config monétique : "+uuid+" - "+cfgStr);
                        // The UUID is recorded and the configuration is added to the manager
                        // before the continuation runs. This way, code that saves or initialises
                        // afterwards works on the new credentials.
                        setConfigMonetiqueUUID(config.getUUID());

                        RCTpe.ConfigMonetiqueManager.add(config);

                        runnable.run();
                    }

                    @Override
                    public void cancel() {
                        // Cancelling reports an error and never runs the continuation, so
                        // configuration and initialisation stop.
                        getHandler().error("Annulation");
                    }
                });

        getHandler().setCancelable(true);
    }

    @Override
    protected boolean needConfigMonetique() {
        return true;
    }

    @Override
    public boolean needInitialisation() {
        return true;
    }

    @Override
    protected void startExecuteConfiguration(final Activity mainActivity, final String caissier) {
        checkConfigMonetique(new Runnable() {
            @Override
            public void run() {
                // This runs once the inherited checkConfigMonetique calls back. Invalid stored
                // credentials trigger the prompt, and the configuration is saved before
                // initialisation so the credentials persist even if authentication then fails.
                final ConfigMonetiqueSmileAndPay config = (ConfigMonetiqueSmileAndPay) getConfigMonetique();
                if(!config.isValid()) {
                    updateConfigMonetique(config, new Runnable() {
                        @Override
                        public void run() {
                            config.save();
                            startExecuteInitialisation(mainActivity, caissier);
                        }
                    });
                } else {
                    startExecuteInitialisation(mainActivity, caissier);
                }
            }
        });
    }

    /**
     * Authentification auprès de l'API Smile and Pay (autenticate/third-party).
     */
    @Override
    public void startExecuteInitialisation(Activity mainActivity, String caissier){
        // An invalid configuration sends control back to startExecuteConfiguration, which prompts
        // and then returns here. Only a configuration with non-blank login and password reaches
        // the HTTP call.
        boolean isValid = ((ConfigMonetiqueSmileAndPay) getConfigMonetique()).isValid();
        if(!isValid){
            startExecuteConfiguration(mainActivity, caissier);
        } else {
            String url;
            if(Utils.isDebugOrStaging()) {
                url = API_TEST_URL;
            } else {
                url = API_PROD_URL;
            }

            // The body has the form {"user": login, "password": password, "thirdParty": {"code":
            // caissier, "type": "CAISSE"}}.
            JSONObject req = buildRequest(caissier);

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), req.toString());
            Request request = new Request.Builder()
                    .url(url.concat("/autenticate/third-party"))
                    .post(requestBody)
                    .build();

            // enqueue is asynchronous, so OkHttp runs these callbacks on a background thread and
            // the handler is called from there.
            getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures and the 300-second call timeout both end here.
                    Log_Dev.e(SmileAndPayOutterDevice.class, "startExecuteInitialisation.onResponse", e.getMessage());
                    getHandler().error("Service Tap and Pay indisponible");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body must be a JSON object with a boolean status. A missing key or a
                        // non-JSON body throws JSONException and yields the generic error, and a
                        // false status forwards the server's message.
                        String responseBody = response.body().string();
                        JSONObject json = new JSONObject(responseBody);
                        if(!json.getBoolean("status")) {
                            String message = json.getString("message");
                            Log_Dev.e(SmileAndPayOutterDevice.class, "startExecuteInitialisation.onResponse", message);
                            getHandler().error(message);
                        }
                    } catch (JSONException e) {
                        Log_Dev.e(SmileAndPayOutterDevice.class, "startExecuteInitialisation.onResponse", e.getMessage());
                        getHandler().error(getString(R.string.error_occur));
                    }
                }
            });
        }
    }

    /**
     * If a put throws, the error is reported, but the object filled so far is still returned and
     * posted by the caller.
     */
    private JSONObject buildRequest(String caissier) {
        ConfigMonetiqueSmileAndPay configMonetique = (ConfigMonetiqueSmileAndPay) getConfigMonetique();
        JSONObject req = new JSONObject();
        JSONObject jsonThirdParty;
        try {
            req.put("user", configMonetique.login);
            req.put("password", configMonetique.password);
            jsonThirdParty = new JSONObject();
            jsonThirdParty.put("code", caissier);
            jsonThirdParty.put("type", "CAISSE");
            req.put("thirdParty", jsonThirdParty);
        } catch (JSONException e) {
            Log_Dev.e(SmileAndPayOutterDevice.class, "buildRequest", e.getMessage());
            getHandler().error(getString(R.string.error_occur));
        }
        return req;
    }

    public static boolean appSmileAndPayInstalled() {
        return Utils.appInstalledOnDevice(APPLICATION_PACKAGE_NAME);
    }

    private OkHttpClient getHttpClient(){
        // A new client is built for each request. callTimeout bounds the whole call, from
        // connecting to reading the body.
        return new OkHttpClient.Builder().callTimeout(300, TimeUnit.SECONDS).build();
    }

    /**
     * Holds the credentials for the SmileAndPay protocol. They are persisted inside params_config
     * under the keys login and pass.
     */
    public static class ConfigMonetiqueSmileAndPay extends ConfigMonetique {
        protected static final String LOGIN =  "login";
        protected static final String PASS =  "pass";

        public static final String PROTOCOLE = "SmileAndPay";

        public String login;
        public String password;

        public ConfigMonetiqueSmileAndPay(){
            super(PROTOCOLE);
        }

        @Override
        public void update(JSONObject object) {
            // The parent reads the common fields first. The credentials then come from the
            // params_config sub-object, using the same keys that paramsToJSON writes, so a save
            // and reload round-trips both values.
            super.update(object);
            JSONObject paramsConfig = Utils.JSONUtils.getJSONObject(object, "params_config");

            login = Utils.JSONUtils.getString(paramsConfig, LOGIN);
            password = Utils.JSONUtils.getString(paramsConfig, PASS);
        }

        @Override
        public JSONObject paramsToJSON() {
            JSONObject params = new JSONObject();
            Utils.JSONUtils.put(params, LOGIN, login);
            Utils.JSONUtils.put(params, PASS, password);
            return params;
        }

        @Override
        protected String createName() {
            // For login "shop1", the name is "Configuration SmileAndPay : shop1".
            return "Configuration "+PROTOCOLE+" : "+login;
        }

        @Override
        public boolean isValid() {
            // A blank login or password fails before the parent's own checks are run.
            if(Utils.isBlank(login)) return false;
            if(Utils.isBlank(password)) return false;
            return super.isValid();
        }
    }
}
