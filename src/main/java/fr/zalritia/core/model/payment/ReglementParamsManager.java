/*
 * Turns a payment mode's custom JSON parameters into typed settings. Each nested subclass reads
 * its own keys in init and exposes them through getters, so init must run before any getter, or
 * the fields are still null. Bad input is absorbed rather than thrown: unknown echeances operators
 * become divers, unknown card names become CardType.none, and gift-cheque entries that cannot be
 * parsed are skipped after a printed stack trace. The echeances operator enum also pairs each
 * operator with a factory that builds its EcheancesConfig and its terminal payment result.
 */
package fr.zalritia.core.model.payment;

import android.content.Context;

import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.marketPlace.payment.alma.AlmaConfig;
import fr.zalritia.core.marketPlace.payment.alma.AlmaPaymentRequest;
import fr.zalritia.core.marketPlace.payment.pledg.PledgConfig;
import fr.zalritia.core.marketPlace.payment.pledg.PledgPaymentRequest;
import fr.zalritia.core.model.payment.reglements.ReglementCarteCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReglementParamsManager {
    /**
     * Receives the mode's customParams object; each subclass reads only the keys it needs and
     * overwrites its earlier state.
     */
    public abstract void init(JSONObject customParams);

    public static class MobileMoneyParamsManager extends ReglementParamsManager {
        private ReglementMobileMoney.Operateur operateur;

        @Override
        public void init(JSONObject customParams) {
            // Maps the "operateurs" string through ReglementMobileMoney.Operateur.get, which
            // decides how an unknown value is handled.
            operateur = ReglementMobileMoney.Operateur.get(GetterUtil.getString(customParams, "operateurs"));
        }

        public ReglementMobileMoney.Operateur getOperateur() {
            return operateur;
        }
    }

    public static class EcheancesParamsManager extends ReglementParamsManager {
        private Operateur operateur;

        /**
         * Each operator carries a reglementID code and an optional factory; alma and pledg share
         * "3410", while divers uses "0000" and has no factory.
         */
        public enum Operateur {
            alma("3410", new PaymentResultFactory.AlmaFactory()),
            pledg("3410", new PaymentResultFactory.PledgFactory()),
            divers("0000", null);

            private PaymentResultFactory factory;
            public String reglementID;

            Operateur(String reglementID, PaymentResultFactory factory) {
                this.reglementID = reglementID;
                this.factory = factory;
            }

            public EcheancesConfig createConfig(ReglementMode reglementMode) {
                // divers has no factory, so callers get null for it and must check for that before
                // using the config.
                if (this.factory == null) {
                    return null;
                }
                return factory.createConfig(reglementMode);
            }

            /**
             * Returns null for divers, and otherwise builds the operator-specific result from the
             * terminal's JSON.
             */
            public EcheancesResult.IPaymentResult createPaymentResult(JSONObject resultJson) {
                if (this.factory == null) {
                    return null;
                }
                return factory.create(resultJson);
            }

            /**
             * valueOf throws on a null name and on an unknown name, and both are caught, so "alma"
             * gives alma while "Alma", "x" or null give divers, because enum names are
             * case-sensitive.
             */
            public static Operateur get(String fromJson) {
                try {
                    return valueOf(fromJson);
                } catch (Exception ignored) {
                }
                return divers;
            }
        }

        /**
         * Each concrete factory fixes the EcheancesConfig and IPaymentResult classes used by one
         * operator.
         */
        private abstract static class PaymentResultFactory {
            protected abstract EcheancesResult.IPaymentResult create(JSONObject terminalResult);

            protected abstract EcheancesConfig createConfig(ReglementMode reglementMode);

            private static class PledgFactory extends PaymentResultFactory {
                @Override
                protected EcheancesResult.IPaymentResult create(JSONObject terminalResult) {
                    // The result is built with a fixed 200 status and a true flag, whatever
                    // terminalResult contains.
                    return new PledgPaymentRequest.PledgPaymentResult(200, terminalResult, true);
                }

                @Override
                protected EcheancesConfig createConfig(ReglementMode reglementMode) {
                    return new PledgConfig(reglementMode);
                }
            }

            private static class AlmaFactory extends PaymentResultFactory {
                @Override
                protected EcheancesResult.IPaymentResult create(JSONObject terminalResult) {
                    // Same shape as the Pledg factory, with a fixed 200 status and a true flag,
                    // but wrapped in the Alma result type.
                    return new AlmaPaymentRequest.AlmaPaymentResult(200, terminalResult, true);
                }

                @Override
                protected EcheancesConfig createConfig(ReglementMode reglementMode) {
                    return new AlmaConfig(reglementMode);
                }
            }
        }

        @Override
        public void init(JSONObject customParams) {
            // Unknown or missing "operateurs" values fall back to divers through Operateur.get.
            operateur = Operateur.get(GetterUtil.getString(customParams, "operateurs"));
        }

        public Operateur getOperateur() {
            return operateur;
        }
    }

    public static class CheqCadeauParamsManager extends ReglementParamsManager {

        /**
         * Null until init runs, so support() and enableFreeInput() throw NullPointerException if
         * called before it.
         */
        List<ReglementChequeCadeau.Operateurs> supportedOperateurs;
        @Override
        public void init(JSONObject customParams) {
            JSONArray opJA = GetterUtil.getJsonArray(customParams, "types_cheqs");
            // A fresh list on every init, so calling init again replaces the earlier set of
            // operators instead of adding to it.
            supportedOperateurs = new ArrayList<>();
            for (int i = 0; i < opJA.length() ; i++){
                try {
                    // Each entry must match an enum constant name exactly, and a failing entry is
                    // logged and dropped while the loop goes on; ["ancien","xyz"] yields [ancien].
                    supportedOperateurs.add(ReglementChequeCadeau.Operateurs.valueOf(GetterUtil.getString(opJA.get(i))));
                } catch (IllegalArgumentException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean support(ReglementChequeCadeau.Operateurs operateur){
            return supportedOperateurs.contains(operateur);
        }

        public boolean enableFreeInput(){
            // Free input is allowed when either the ancien or the autre operator is configured.
            return support(ReglementChequeCadeau.Operateurs.ancien) || support(ReglementChequeCadeau.Operateurs.autre);
        }

        public List<ReglementChequeCadeau.Operateurs> getSupportedOperateurs(){
            return supportedOperateurs;
        }

    }

    public static class CarteCadeauParamsManager extends ReglementParamsManager {
        private ReglementCarteCadeau.Operateur operateur;

        @Override
        public void init(JSONObject customParams) {
            operateur = ReglementCarteCadeau.Operateur.get(GetterUtil.getString(customParams, "operateurs"));
        }

        public ReglementCarteCadeau.Operateur getOperateur() {
            return operateur;
        }
    }

    public static class CardParamsManager extends ReglementParamsManager {

        private List<CardType> supportedTypes;
        private CardType defautType;
        private boolean isGestionLibelle;
        private String libelles;

        @Override
        public void init(JSONObject customParams) {
            JSONArray typesJA = GetterUtil.getJsonArray(customParams, "types_carte");
            String defautS = GetterUtil.getString(customParams, "type_carte_defaut");
            supportedTypes = new ArrayList<>();
            for (int i = 0; i < typesJA.length() ; i++){
                try {
                    // Unlike the gift-cheque list, unknown names are kept as CardType.none rather
                    // than dropped, so the list can hold none, even several times.
                    supportedTypes.add(getType(typesJA.getString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An unknown default name also becomes CardType.none.
            defautType = getType(defautS);
            // Only the exact value 1 turns label management on; a missing key reads as 0, which
            // leaves it off.
            isGestionLibelle = GetterUtil.getInt(customParams, "gestion_libelle", 0) == 1;
            // Kept as raw JSON text and parsed again on each getLibelle call.
            libelles = GetterUtil.getString(customParams, "libelles");
        }

        /**
         * Maps a card type name to its constant, and any name that throws IllegalArgumentException
         * becomes CardType.none.
         */
        private static CardType getType(String ref){
            try{
                return CardType.valueOf(ref);
            }catch (IllegalArgumentException e){
                return CardType.none;
            }

        }

        public List<CardType> getSupportedTypes() {
            return supportedTypes;
        }

        public CardType getDefautType() {
            return defautType;
        }

        /**
         * With label management on, libelles is read as an object keyed by card type name; for
         * cardType X and {"X":{"libelle":"Perso"}} this returns "Perso". An empty label or a JSON
         * parse failure falls back to the card type's own label from the context.
         */
        public String getLibelle(Context context, CardType cardType){
            String libelleDefaut = cardType.getLibelle(context);
            if(isGestionLibelle) {
                try {
                    JSONObject types = new JSONObject(libelles);
                    JSONObject type = Utils.JSONUtils.getJSONObject(types, cardType.toString());
                    String lib = Utils.JSONUtils.getString(type, "libelle");
                    if(lib.isEmpty())
                        return cardType.getLibelle(context);
                    return lib;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return libelleDefaut;
        }
    }

}
