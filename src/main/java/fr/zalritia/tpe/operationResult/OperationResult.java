package fr.zalritia.tpe.operationResult;

import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*******************************************************************************
 * OperationResult
 *     <p>
 *     Classe encapsulant le résultat d'une opération. Elle contient
 *     notamment des informations spécifiques aux deviceType.
 *     <p>
 ******************************************************************************/
public final class OperationResult {

    /**
     * Keys for the extras map. OPERATION_UUID is filled in by the constructor whenever an
     * operation is given.
     */
    public static final String MERCHANT_NUMBER = "merchant_number";
    public static final String OPERATION_UUID = "operation_uuid";
    public static final String VALEUR_SAISIE = "valeur_saisie";
    /**
     * Public fields; toJSON leaves out type while it is null and puts errorLabel only through
     * putIfNotNull.
     */
    public Type type;
    public String errorLabel;
    private BigDecimal montant;
    private CardType cardType;
    private String numeroCarte;
    private String numeroOperation;
    private int[] transactionsOffline; // Numéro des transactions
    private PaymentDevice.Operation operation;
    private String numeroFidelite;
    private BigDecimal montantDon;
    private String df71;

    /**
     * Initialised here and never reassigned, so toJSON always has a map to serialise.
     */
    private Map<String, String> extras = new HashMap<>();

    private String gaxCode;
    private String gaxType;
    private String ticketClient;
    private String ticketMerchant;
    private String signature;

    public enum Type {
        SUCCESS,
        ERROR,
        CANCEL
    }

    /**
     * Constructeur
     *
     * @param operation
     * @param montant
     */
    public OperationResult(PaymentDevice.Operation operation, BigDecimal montant) {
        // A null operation is accepted. The result is still built, but the UUID extra is skipped
        // and a warning with the call stack is logged.
        this.operation = operation;
        this.montant = montant;
        if (operation != null) {
            extras.put(OPERATION_UUID, operation.getUUID());
        } else {
            Log_Dev.w(OperationResult.class, "<init>", "Operation null\n" + Utils.getLogStack());
        }
    }

    public OperationResult(PaymentDevice.Operation operation) {
        // Without an operation the amount defaults to BigDecimal.ZERO rather than null.
        this(operation, operation != null ? operation.getMontant() : BigDecimal.ZERO);
    }

    /**
     * Changement du type de resultat
     *
     * @param type
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Changement du montant
     *
     * @param montant
     */
    public void setMontant(BigDecimal montant) {
        this.montant = montant;
    }

    /**
     * Renvoie le montant de l'opération
     */
    public BigDecimal getMontant() {
        return montant;
    }

    /**
     * Ajout du numéro de carte pour cet opération.
     *
     * @param numeroCarte
     */
    public void setNumeroCarte(String numeroCarte) {
        this.numeroCarte = numeroCarte;
    }

    /**
     * Récupération du numero de carte utilisé pour cette opération
     */
    public String getNumeroCarte() {
        return this.numeroCarte;
    }

    /**
     * Ajout du numero de l'opération
     *
     * @param numero numero de l'opération
     */
    public void setNumeroOperation(String numero) {
        this.numeroOperation = numero;
    }

    public String getNumeroOperation() {
        return this.numeroOperation;
    }

    public void setTransactionsOffline(int[] transactions) {
        this.transactionsOffline = transactions;
    }

    public int[] getTransactionsOffline() {
        return this.transactionsOffline;
    }

    public void setNumeroFidelite(String numeroFidelite) {
        this.numeroFidelite = numeroFidelite;
    }

    public String getNumeroFidelite() {
        return this.numeroFidelite;
    }

    public void setDF71(String df71) {
        this.df71 = df71;
    }

    public String getDF71() {
        return this.df71;
    }

    /**
     * Ajout d'un code gax à cette opération
     *
     * @param gaxCode
     */
    @Deprecated
    public void setGaxCode(String gaxCode) {
        // The value is trimmed before storage, so callers must pass a non-null code.
        this.gaxCode = gaxCode.trim();
    }

    /**
     * Récupère le code gax, si il a été ajouté
     *
     * @return le code gax
     */
    @Deprecated
    public String getGaxCode() {
        return this.gaxCode;
    }

    /**
     * Récupère le montant du don
     *
     * @return le montant du don
     */
    public BigDecimal getMontantDon() {
        return montantDon;
    }

    public void setMontantDon(BigDecimal montantDon) {
        this.montantDon = montantDon;
    }

    /**
     * Ajout un moyen de paiement associé au code gax
     *
     * @param gaxType
     */
    public void setGaxType(String gaxType) {
        // The value is trimmed before storage, so callers must pass a non-null type. The untrimmed
        // value is what gets logged.
        this.gaxType = gaxType.trim();
        Log_Dev.i(PaymentDevice.class, "setGaxType", gaxType);
    }

    /**
     * Récupère le moyen de paiement associé au code gax
     *
     * @return le moyen de paiement associé
     */
    public String getGaxType() {
        return this.gaxType;
    }

    /**
     * Ajout le ticket client
     *
     * @param ticketClient
     */
    public void setTicketClient(String ticketClient) {
        this.ticketClient = ticketClient;
    }

    public String getTicketClient() {
        return this.ticketClient;
    }

    /**
     * Ajout le ticket merchant
     *
     * @param ticketMerchant
     */
    public void setTicketMerchant(String ticketMerchant) {
        this.ticketMerchant = ticketMerchant;
    }

    public String getTicketMerchant() {
        return this.ticketMerchant;
    }

    /**
     * Ajoute la signature
     *
     * @param signature
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return this.signature;
    }

    /**
     * Changement du CardType associé à cette opération.
     *
     * @param cardtype
     */
    public void setCardType(CardType cardtype) {
        this.cardType = cardtype;
    }

    /**
     * Récupération du CardType
     */
    public CardType getCardType() {
        return this.cardType;
    }

    /**
     * Getter de l'opération
     *
     * @return l'opération associée à ce résultat
     */
    public PaymentDevice.Operation getOperation() {
        // Created lazily so callers never receive null, even for a result built without an
        // operation. The new operation is kept, so later calls return the same instance.
        if (operation == null) {
            operation = new PaymentDevice.Operation();
        }
        return operation;
    }

    /**
     * Permet d'ajouter des informations spécifiques au résultat
     * de l'opération
     *
     * @param key
     * @param value
     */
    public void addExtra(String key, String value) {
        // A key already present is replaced, including OPERATION_UUID.
        extras.put(key, value);
    }

    /**
     * Même chose que {@see #addExtra} mais
     * permet d'ajouter une liste d'informations
     *
     * @param extras
     */
    public void addExtras(Map<String, String> extras) {
        // Entries from the given map overwrite existing entries with the same key.
        this.extras.putAll(extras);
    }

    /**
     * Récupération des informations de l'opération
     */
    public Map<String, String> getExtras() {
        // Returns the internal map itself, so changes made through it show up in this result and
        // in toJSON.
        return extras;
    }

    /**
     * Only amount, error label, extras, card type and type are written; enums are written by
     * name(). Card number, tickets, signature and the other fields are not included.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        Utils.JSONUtils.putIfNotNull(o, "montant", montant);
        Utils.JSONUtils.putIfNotNull(o, "error", errorLabel);
        Utils.JSONUtils.putIfNotNull(o, "extras", Utils.JSONUtils.mapToJSON(extras));

        if (cardType != null) {
            Utils.JSONUtils.putIfNotNull(o, "cardType", cardType.name());
        }
        if (type != null) {
            Utils.JSONUtils.putIfNotNull(o, "type", type.name());
        }

        return o;
    }
}
