/*
 * Holds one payment recorded for a cash control: its uuid, payment id, payment type id, amount,
 * currency id, barcode and operator name. Currency, type, barcode and operator are fixed once the
 * object is built, while uuid, payment id and amount can be changed later through setters. toJSON
 * flattens every field into a JSONObject with snake_case keys, and the copy constructor builds an
 * independent holder from another one's getters.
 */
package fr.zalritia.core.caisse;

import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ControleReglement {

    ///////////////////// Référence Emetteur //////////////////////////////////
    public final static String CODE_BARRE_REGLEMENT = "code_barre_reglement";
    ///////////////////// Type d'opérateur réglement //////////////////////////////////
    public static final String TYPE_REGLEMENT = "type_reglement";

    /**
     * These three fields stay mutable so a copied payment can take a new uuid, id or amount
     * without changing the other identifying fields.
     */
    private String uuidReglement;
    private final long idDevise;
    private long idReglement;
    private final long idReglementType;
    private BigDecimal montant;
    private final String codeBarreReglement;//identifiant terminal si tpe
    private final String operateurReglement;//ITerminalExternePayement.class.name - ITerminalPhysiquePayement.class.name

    public ControleReglement(String uuidReglement, long idReglement, long idTypeReglement, BigDecimal montant, long idDevise, String codeBarreReglement, String operateurReglement) {
        this.uuidReglement = uuidReglement;
        this.idDevise = idDevise;
        this.idReglement = idReglement;
        this.idReglementType = idTypeReglement;
        this.montant = montant;
        this.codeBarreReglement = codeBarreReglement;
        this.operateurReglement = operateurReglement;
    }

    /**
     * Copies each field through the source's getters. The amount is a BigDecimal, which is
     * immutable, so sharing that reference between the two objects is harmless.
     */
    public ControleReglement(ControleReglement controleReglement){
        uuidReglement = controleReglement.getUuidReglement();
        idDevise = controleReglement.getDeviseID();
        idReglement = controleReglement.getReglementID();
        idReglementType = controleReglement.getReglementTypeID();
        montant = controleReglement.getMontant();
        codeBarreReglement = controleReglement.getCodeBarreReglement();
        operateurReglement = controleReglement.getOperateurReglement();
    }

    public BigDecimal getMontant() {
        return montant;
    }

    public void setMontant(BigDecimal montant){
        this.montant = montant;
    }

    public long getDeviseID() {
        return idDevise;
    }

    /**
     * Looks the currency up by id on every call instead of keeping the result in a field.
     */
    public LMBDevise getDevise() {
        return LMBDevise.getByID(getDeviseID());
    }

    public long getReglementID() {
        return idReglement;
    }

    public long getReglementTypeID() {
        return idReglementType;
    }

    public String getUuidReglement() {
        return uuidReglement;
    }

    public void setUuidReglement(String uuidReglement) {
        this.uuidReglement = uuidReglement;
    }

    /**
     * Reads the same field as getReglementID; the two getters always return the same value.
     */
    public long getIdReglement() {
        return idReglement;
    }

    public void setIdReglement(long idReglement) {
        this.idReglement = idReglement;
    }

    public String getOperateurReglement() {
        return operateurReglement;
    }

    public String getCodeBarreReglement() {
        return codeBarreReglement;
    }


    /**
     * The operator name is stored under the TYPE_REGLEMENT key, while the numeric payment type id
     * goes under id_reglement_type. Every put goes through Utils.JSONUtils, so how nulls or
     * exceptions are handled is decided there.
     */
    public JSONObject toJSON(){
        JSONObject result = new JSONObject();
        Utils.JSONUtils.put(result, "uuid_reglement", uuidReglement);
        Utils.JSONUtils.put(result, "id_devise", idDevise);
        Utils.JSONUtils.put(result, "id_reglement", idReglement);
        Utils.JSONUtils.put(result, "id_reglement_type", idReglementType);
        Utils.JSONUtils.put(result, "montant", montant);
        Utils.JSONUtils.put(result, TYPE_REGLEMENT, operateurReglement);
        Utils.JSONUtils.put(result, CODE_BARRE_REGLEMENT, codeBarreReglement);
        return result;
    }
}
