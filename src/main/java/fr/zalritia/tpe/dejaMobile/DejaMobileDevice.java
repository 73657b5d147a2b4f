/*
 * Launches an external payment app for a debit and turns the intent it returns into the handler's
 * result. startCheckAppairage only checks that the app's package is installed. onStartActivity
 * checks the operation and network, then starts the app's activity with the amount.
 * onActivityResult fills the card number, card type, amount and raw extras into
 * getHandler().getResult(), then reports success or an error. Subclasses supply the device type
 * and may override packageName, className or activityName.
 */
package fr.zalritia.tpe.dejaMobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceOutter;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class DejaMobileDevice extends PaymentDeviceOutter {

    public DejaMobileDevice(PaymentDeviceType deviceType) {
        super(deviceType);
    }

    /**
     * Package whose installation is checked and which the intent targets; className is separate so
     * a subclass can change one without the other.
     */
    protected String packageName(){
        return "com.dejamobile.cbp.sps.app";
    }

    protected String className(){
        return "com.dejamobile.cbp.sps.app";
    }

    protected String activityName(){
        return "POSActivity";
    }

    /**
     * The callback runs only when the package from packageName() is installed; codeAppairage is
     * not read.
     */
    @Override
    protected void startCheckAppairage(Runnable callback, String codeAppairage) {
        if(Utils.isPackageInstalled(RCTpe.getContext().getPackageManager(), packageName())){
            callback.run();
        }
        else{
            getHandler().error("L'application n'est pas installé sur l'appareil.");
        }
    }

    @Override
    protected void onStartActivity(Activity lAct, PayCodes.PaymentOperation paymentOperation, long montantEnC3, Currency currency, String label) {
        // Only DEBIT is supported; any other operation ends with an error before anything is
        // launched.
        if(paymentOperation != PayCodes.PaymentOperation.DEBIT){
            Log_Dev.e(getClass(), "onStartActivity", "Erreur lors de l'envoi du paiement : Pas de crédit avec ce TPE");
            getHandler().error("Fonctionnalité incompatible");
            return;
        }
        if (!Utils.EthernetUtils.isNetworkAvailable(RCTpe.getContext())) {
            Log_Dev.e(getClass(), "onStartActivity", "Erreur lors de l'envoi du paiement : Pas de connexion internet");
            getHandler().error(getString(fr.zalritia.tpe.R.string.no_internet));
            return;
        }
        try {
            Intent intent = new Intent();
            // The component is packageName() plus className() + ".POSActivity". The amount travels
            // as the long minor-unit value in the "Amount" extra, with 5 as the request code.
            intent.setClassName(packageName(), className() + "." + activityName());
            intent.putExtra("Amount", montantEnC3);
            lAct.startActivityForResult(intent, 5);
            Log_Dev.i(getClass(), "onStartActivity", "Appel de l'application de paiement avec : " + packageName() + " pour le montant " + montantEnC3);
        } catch (Exception e) {
            Log_Dev.e(getClass(), "onStartActivity", "Erreur lors de l'envoi du paiement : " + e.getMessage());
            getHandler().error(getString(R.string.error_occur));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent is treated as an abandon whatever resultCode is.
        if (data == null) {
            Log_Dev.e(getClass(), "onActivityResult", "Erreur lors de l'envoi du paiement : Retour null");
            getHandler().error("Abandon");
            return;
        }

        Bundle bundle = data.getExtras();
        if(bundle != null){
            Log_Dev.i(getClass(), "onActivityResult", "Retour " + bundle);
        }

        // get returns "" for a missing key, so the card number and the AID lookup get an empty
        // string rather than null.
        getHandler().getResult().setNumeroCarte(get(data, "pan"));
        getHandler().getResult().setCardType(CardType.cardTypeFromAID(get(data, "aid"), CardType.cb));

        // The amount is set only when both amount and currency are non-blank. It is parsed as a
        // long in C3 units and converted to a BigDecimal using the currency found by its symbol.
        String sMontant = get(data, "amount");
        if(!Utils.isBlank(sMontant)){
            String sCurrency = get(data, "currency");
            if(!Utils.isBlank(sCurrency)) {
                BigDecimal montant = PaymentDevice.montantFromMontantC3(Long.parseLong(sMontant), RCTpe.getCurrencyBySymbol(sCurrency));
                getHandler().getResult().setMontant(montant);
            }
        }

        // Every key is copied even when absent, stored as "", and before the outcome is known, so
        // refused and aborted payments keep these extras too.
        addExtra(data, "authorized");
        addExtra(data, "terminalId");
        addExtra(data, "scheme");
        addExtra(data, "status");
        addExtra(data, "userId");
        addExtra(data, "merchantId");
        addExtra(data, "applicationLabel");
        addExtra(data, "date");
        addExtra(data, "mode");
        addExtra(data, "transactionId");
        addExtra(data, "currency");
        addExtra(data, "transactionType");
        addExtra(data, "authCode");
        addExtra(data, "authMode");
        addExtra(data, "receiptId");
        addExtra(data, "emv");
        addExtra(data, "declineCause");
        addExtra(data, "declineError");
        addExtra(data, "formatedString");

        // The receipt is printed whenever it is present, whatever the outcome below; otherwise
        // formatedStringEmpty is set to "true".
        String ticket = data.getStringExtra("formatedString");
        if(!Utils.isBlank(ticket)){
            RCTpe.printTicketClient(ticket);
        }
        else{
            getHandler().getResult().addExtra("formatedStringEmpty", "true");
        }
        // Success needs RESULT_OK and authorized true. RESULT_OK with authorized false or missing
        // becomes "Refusé", and any other code becomes "Abandon".
        if (resultCode == Activity.RESULT_OK) {
            Log_Dev.i(getClass(), "onActivityResult", "Retour OK ");
            if (data.getBooleanExtra("authorized", false)) {
                getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
            } else {
                // Refuse => erreur
                getHandler().error("Refusé");
            }
        } else {
            Log_Dev.e(getClass(), "onActivityResult", "Erreur lors de l'envoi du paiement : Retour KO");
            getHandler().error("Abandon");
        }
    }

    private void addExtra(Intent intent, String key){
        getHandler().getResult().addExtra(key, get(intent, key));
    }

    /**
     * Tries Serializable first, which also catches Strings and boxed values (a boolean gives
     * "true"), then String, then Parcelable. A missing key or any exception yields "", never null.
     */
    private static String get(Intent intent, String key){
        try{
            Serializable serializable = intent.getSerializableExtra(key);
            if(serializable != null){
                return String.valueOf(serializable);
            }
            String stringExtra = intent.getStringExtra(key);
            if(stringExtra != null){
                return stringExtra;
            }
            Parcelable parcelable = intent.getParcelableExtra(key);
            if(parcelable != null){
                return String.valueOf(parcelable);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
