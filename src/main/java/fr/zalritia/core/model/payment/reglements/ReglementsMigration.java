package fr.zalritia.core.model.payment.reglements;

import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;

/**
 * Finds the payment type of a payment stored with a system mode reference (ref_reglement_mode)
 * rather than a mode id.
 */
public class ReglementsMigration {

    /**
     * Null for a null or unknown reference, or when the matching type is not configured.
     */
    public static ReglementType get(String refReglementMode) {
        ReglementsTypes type;
        try {
            switch (ReglementMode.RefModesSystem.valueOf(refReglementMode)) {
                case r_mn: type = ReglementsTypes.esp_sortant; break;
                case non_rendu_monnaie: type = ReglementsTypes.nrm_sortant; break;
                case ua_clt: type = ReglementsTypes.usage_av_client; break;
                case ca_clt: type = ReglementsTypes.cavc; break;
                case non_paye: type = ReglementsTypes.non_paye; break;
                case nrb_sortant: type = ReglementsTypes.nrb_sortant; break;
                case chq_fidelite: type = ReglementsTypes.fid_chq_entrant; break;
                default: return null;
            }
        } catch (Exception e) {
            return null;
        }
        return ReglementType.get(type.name());
    }
}
