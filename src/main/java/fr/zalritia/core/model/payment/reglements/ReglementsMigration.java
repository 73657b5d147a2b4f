package fr.zalritia.core.model.payment.reglements;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;

/**
 * Payments recorded before payment types existed only carry the reference of their mode
 * (ref_reglement_mode: ESP, CB, CHQ...). This maps those references to today's payment types;
 * a reference that is already a type name maps to that type.
 */
public final class ReglementsMigration {
    private static final Map<String, ReglementsTypes> OLD_REFS = new HashMap<>();

    static {
        OLD_REFS.put("esp", ReglementsTypes.esp_entrant);
        OLD_REFS.put("especes", ReglementsTypes.esp_entrant);
        OLD_REFS.put("cb", ReglementsTypes.cb_entrant);
        OLD_REFS.put("carte", ReglementsTypes.cb_entrant);
        OLD_REFS.put("chq", ReglementsTypes.chq_entrant);
        OLD_REFS.put("cheque", ReglementsTypes.chq_entrant);
        OLD_REFS.put("vir", ReglementsTypes.vir_entrant);
        OLD_REFS.put("prb", ReglementsTypes.prb_entrant);
        OLD_REFS.put("tr", ReglementsTypes.tr_entrant);
        OLD_REFS.put("tv", ReglementsTypes.tv_entrant);
        OLD_REFS.put("ta", ReglementsTypes.ta_entrant);
        OLD_REFS.put("tna", ReglementsTypes.tna_entrant);
        OLD_REFS.put("kdo", ReglementsTypes.kdo_chq_entrant);
        OLD_REFS.put("av", ReglementsTypes.usage_av_client);
        OLD_REFS.put("avoir", ReglementsTypes.usage_av_client);
        OLD_REFS.put("fid", ReglementsTypes.fid_pts_entrant);
        OLD_REFS.put("rendu", ReglementsTypes.esp_sortant);
    }

    private ReglementsMigration() {
    }

    /** The payment type of an old mode reference; null when it means nothing known. */
    public static ReglementType get(String refReglementMode) {
        if (refReglementMode == null || refReglementMode.trim().isEmpty()) {
            return null;
        }
        String ref = refReglementMode.trim();
        try {
            return ReglementType.get(ReglementsTypes.valueOf(ref));
        } catch (IllegalArgumentException ignored) {
        }
        ReglementsTypes type = OLD_REFS.get(ref.toLowerCase(Locale.ROOT));
        return type == null ? null : ReglementType.get(type);
    }
}
