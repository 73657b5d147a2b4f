/*
 * Models a discount ("remise") and its subclasses, one per Origine value handled here, and
 * converts them to and from JSON. toJson writes the shared fields and each subclass adds its own
 * keys. fromStr reads an array back by switching on the stored origine and calling the matching
 * JSON constructor. That constructor runs the private base constructor, which ends with
 * initDatasForVersion. Applied amounts sit in a RemiseApplicationDetails that stays at zero until
 * set. compare orders discounts by application order, then priority, and equals relies on
 * isSameAs.
 */
package fr.zalritia.core.remises;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.fidelity.LMBFideliteProgramme;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.remise.VenteCodeRemise;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subclass supplies generateCopie and getLib. getLib feeds toJson, toString and getLibelle,
 * so every subclass must be able to build a label with the shared context.
 */
public abstract class Remise {

    /**
     * These keys are shared by toJson and the JSON constructor. Reading back only works if both
     * sides keep the same strings.
     */
    public static final String REGLE_APPLICATION = "regle_application";

    public static final String VALEUR = "valeur";
    public static final String CODE_REMISE = "code_remise";

    public static final String LIB_REMISE = "lib_remise";

    public static final String MODE_DE_CALCUL = "mode_de_calcul";
    public static final String ORIGINE = "origine";
    public static final String PLAFOND = "plafond";
    public static final String PRIORITE = "priorite";

    public static final String QUANTITE = "qte";

    /**
     * Written as 1 only when the flag is set, and read back as an int compared to 1. A missing key
     * therefore means false.
     */
    private static final String REMISE_REPARTIE = "remise_repartie";
    public static final String REMISE_ORIGINE = "remise_origine";
    //Le JSONObject correspond à l'exemplaire original de la remise
    private JSONObject remiseOrigine;

    protected Origine origine;
    protected String codeRemise;
    protected Type type;
    protected BigDecimal value;
    /**
     * Both constructors assign regleApplication and plafond. These initial values therefore hold
     * only until a constructor body runs.
     */
    protected RegleApplication regleApplication = RegleApplication.CASCADE;
    protected BigDecimal plafond = new BigDecimal(100);
    protected BigDecimal qte;
    private boolean remiseRepartie = false;
    //Ces données seront affectées au moment de l'application
    private RemiseApplicationDetails remiseApplicationDetails
            = new RemiseApplicationDetails(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    /**
     * compare sorts ascending on getPriorite, so a lower number comes first within the same
     * application order. The public constructor sets 99999, while the JSON constructor defaults to
     * 0 when the key is absent.
     */
    protected int priorite;

    /**
     * plafond is taken as given, with no default of 100 applied here. priorite is set to 99999, so
     * such a discount sorts after any with a lower priority and the same application order.
     */
    public Remise(Origine origine, String codeRemise, Type type, RegleApplication regleApplication, BigDecimal plafond, BigDecimal value) {
        this.origine = origine;
        this.codeRemise = codeRemise;
        this.type = type;
        this.regleApplication = regleApplication;
        this.plafond = plafond;
        this.value = value;
        priorite = 99999;
    }

    /**
     * Reads the shared fields from JSON and then calls initDatasForVersion. That call is virtual,
     * so a subclass's initDatasForVersion2 runs before the subclass's own field initializers and
     * constructor body. Subclasses with field initializers, or that must read their keys for every
     * version, call initDatasForVersion2 again afterwards.
     */
    private Remise(Origine origine, JSONObject jsonObject, int version) {
        this.origine = origine;
        this.codeRemise = GetterUtil.getString(jsonObject, CODE_REMISE);
        this.value = GetterUtil.getBigDecimal(jsonObject, VALEUR);
        // The rule name is uppercased before valueOf, so "cumul" yields CUMUL. A missing key falls
        // back to CASCADE.
        this.regleApplication = RegleApplication.valueOf(GetterUtil.getString(jsonObject, REGLE_APPLICATION, RegleApplication.CASCADE.name()).toUpperCase());
        this.plafond = GetterUtil.getBigDecimal(jsonObject, PLAFOND, new BigDecimal(100));
        // The calculation mode is not uppercased, so it must match TAUX or MONTANT exactly.
        // Otherwise valueOf throws IllegalArgumentException, which fromStr catches.
        this.type = Type.valueOf(GetterUtil.getString(jsonObject, MODE_DE_CALCUL));
        this.remiseApplicationDetails = new RemiseApplicationDetails(jsonObject);
        this.qte = GetterUtil.getBigDecimal(jsonObject, QUANTITE, null);
        this.priorite = GetterUtil.getInt(jsonObject, PRIORITE, 0);
        this.remiseRepartie = GetterUtil.getInt(jsonObject, REMISE_REPARTIE, 0) == 1;
        // Only versions 2 and 3 reach initDatasForVersion2 from here. Any other version leaves
        // subclass fields unset unless the subclass constructor reads them itself.
        initDatasForVersion(jsonObject, version);
    }


    /**
     * generateCopie builds the subclass instance. The copy then gets the object returned by
     * remiseApplicationDetails.getCopie() in place of the zeroed details its constructor created.
     */
    public Remise getCopie() {
        Remise remise = generateCopie();
        remise.setRemiseApplicationDetails(remiseApplicationDetails.getCopie());
        return remise;
    }

    /**
     * Implementations rebuild the discount through a public constructor. Fields those constructors
     * do not take, such as priorite, remiseRepartie and remiseOrigine, start from the
     * constructor's values, for example priorite 99999.
     */
    protected abstract Remise generateCopie();

    public int getPriorite() {
        return priorite;
    }

    public void setPriorite(int priorite) {
        this.priorite = priorite;
    }

    public Origine getRaison() {
        return origine;
    }

    public String getCodeRemise() {
        return codeRemise;
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getQte() {
        return qte;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The int is converted as-is, so 3 becomes a BigDecimal of 3 with scale 0.
     */
    public void setQte(int qte) {
        this.qte = new BigDecimal(qte);
    }

    public void setQte(BigDecimal qte) {
        this.qte = qte;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    /**
     * Setting is one-way: no method clears the flag once set.
     */
    public void setRepartie() {
        remiseRepartie = true;
    }

    public boolean isRemiseRepartie() {
        return remiseRepartie;
    }

    /**
     * A percentage gets "%" and an amount gets the display currency symbol, and the joined text
     * fills one of two resource strings. For example, TAUX with value 15 passes "15%" to
     * vente_code_remise_fixe_tx. BigDecimal keeps its scale, so 15.50 shows as "15.50%".
     */
    public String getInfos(Context context) {
        boolean isTx = getType().equals(Type.TAUX);
        String devise = isTx ? "%" : LMBPriceDisplay.getDisplayableSymboleDevise();

        return context.getResources().getString(isTx ? R.string.vente_code_remise_fixe_tx : R.string.vente_code_remise_fixe_amt, value + devise);
    }

    public abstract String getLib(Context context);

    public void setRemiseApplicationDetails(RemiseApplicationDetails remiseApplicationDetails) {
        this.remiseApplicationDetails = remiseApplicationDetails;
    }

    public boolean isRemisePercent() {
        return type == Type.TAUX;
    }

    public enum Type {
        TAUX,
        MONTANT;
    }

    /**
     * Stores the given object by reference and adds "remise_instance_type" to it, so the caller's
     * JSONObject is changed. toJson later embeds it under REMISE_ORIGINE.
     */
    public void setRemiseOrigine(JSONObject remiseOrigine, RemiseInstanceType remiseInstanceType) {
        this.remiseOrigine = remiseOrigine;
        try {
            remiseOrigine.put("remise_instance_type", remiseInstanceType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RegleApplication getRegleApplication() {
        return regleApplication;
    }

    public BigDecimal getPlafond() {
        return plafond;
    }

    /**
     * These getters return zero until setRemiseApplicationDetails or the JSON constructor supplies
     * real details.
     */
    public BigDecimal getMontantApplique() {
        return remiseApplicationDetails.getMontantApplique();
    }

    public BigDecimal getMontantTTC() {
        return remiseApplicationDetails.getMontantTTC();
    }

    public BigDecimal getMontantHT() {
        return remiseApplicationDetails.getMontantHT();
    }

    /**
     * Chooses the tax-inclusive amount when ttc is true, otherwise the tax-exclusive one.
     */
    public BigDecimal getMontant(boolean ttc) {
        return ttc ? getMontantTTC() : getMontantHT();
    }

    public void updateMontantHT(BigDecimal montantHt) {
        this.remiseApplicationDetails.updateMontantHT(montantHt);
    }

    public BigDecimal getMontantUnitaireTTC() {
        return remiseApplicationDetails.getMontantUnitaireTTC();
    }

    public BigDecimal getMontantUnitaireHT() {
        return remiseApplicationDetails.getMontantUnitaireHT();
    }


    /**
     * Subclasses override this one-argument form to first require the same class and identifier.
     * They then call back here, which reaches the two-argument form without recursion.
     */
    public boolean isSameAs(Remise remise) {
        return isSameAs(remise, false);
    }

    /**
     * The subclasses shown do not override this form. Called directly, it compares only value
     * (when asked), type and origine, with no identifier check.
     */
    public boolean isSameAs(Remise remise, boolean checkValues) {

        // compareTo ignores scale, so values of 10 and 10.00 count as equal.
        if (checkValues && remise.value.compareTo(value) != 0) {
            return false;
        }
        if (remise.type != this.type) {
            return false;
        }
        if (remise.origine != this.origine) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // isSameAs dispatches to the subclass override, so equality includes the subclass
        // identifier checks but never the value.
        if (obj instanceof Remise) {
            return isSameAs((Remise) obj);
        }
        return false;
    }

    /**
     * A percentage shows the raw value plus "%". An amount is formatted by LMBPriceDisplay with
     * its currency.
     */
    public String getDisplayableValue() {
        if (type == Type.TAUX) {
            return value + "%";
        } else {
            return LMBPriceDisplay.getDisplayablePriceWithDevise(value);
        }
    }

    /**
     * Same as getDisplayableValue, except that amounts first go through
     * DeviseHolder.convertAmtForShowing. Percentages are left unconverted.
     */
    public String getDisplayableValueForShowing() {
        if (type == Type.TAUX) {
            return value + "%";
        } else {
            return LMBPriceDisplay.getDisplayablePriceWithDevise(DeviseHolder.convertAmtForShowing(value));
        }
    }

    /**
     * Versions 2 and 3 share the same layout, so both go through initDatasForVersion2.
     */
    protected void initDatasForVersion(JSONObject jsonObject, int version) {
        if (version == 2 || version == 3) {
            initDatasForVersion2(jsonObject);
        }
    }

    /**
     * Empty in the base class. Subclasses override it to read their own keys and call super first.
     */
    protected void initDatasForVersion2(JSONObject jsonObject) {

    }

    /******************************************
     ***
     ***
     *** 							TOOLS
     ***
     ***
     *** 
     *** 
     ***
     *********************************************/

    public int compare(fr.zalritia.core.remises.Remise remise) {
        // Application order decides first, and priority only breaks ties. A RemisePromo (order 0)
        // therefore sorts before a RemiseTarif (order 1) whatever their priorities. Two
        // RemiseTarif with priorities 3 and 99999 give a negative result for the one with 3.
        int ret = Integer.compare(getApplicationOrder(), remise.getApplicationOrder());
        if (ret != 0) {
            return ret;
        } else {
            return Integer.compare(getPriorite(), remise.getPriorite());
        }
    }

    /**
     * The default order is 1, used by RemiseManuelle, RemiseTarif and RemiseFidelite. RemisePromo
     * returns 0 and RemiseAM returns 2.
     */
    public int getApplicationOrder() {
        return 1;
    }

    /**
     * Uses the context from CommonsCore, so it can be called without passing one.
     */
    public String getLibelle() {
        return getLib(CommonsCore.getContext());
    }

    /**
     * Writes the shared fields, including the label from getLib. Subclass overrides call this
     * first and then add or overwrite their own keys. A JSONException stops the remaining puts,
     * and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(VALEUR, value);
            jsonObject.put(MODE_DE_CALCUL, type);
            jsonObject.put(ORIGINE, origine);
            jsonObject.put(CODE_REMISE, codeRemise);
            jsonObject.put(LIB_REMISE, getLib(CommonsCore.getContext()));
            jsonObject.put(REGLE_APPLICATION, regleApplication);
            jsonObject.put(PLAFOND, plafond);
            jsonObject.put(PRIORITE, priorite);
            // The optional keys are written only when set. The JSON constructor then falls back to
            // false, null and no origin copy.
            if (remiseRepartie) {
                jsonObject.put(REMISE_REPARTIE, 1);
            }
            if (qte != null) {
                jsonObject.put(QUANTITE, qte);
            }
            if (remiseOrigine != null) {
                jsonObject.put(REMISE_ORIGINE, remiseOrigine);
            }
            // The application details write their amounts into the same object. Their keys must
            // therefore not clash with the ones above.
            remiseApplicationDetails.updateJSON(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Builds one discount per array entry, choosing the subclass from the stored origine. Entries
     * that fail are skipped or retried, so the result can be shorter than the array.
     */
    public static List<Remise> fromStr(JSONArray jsonArray, int version) {
        List<Remise> remises = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                try {
                    // An unknown origine name throws IllegalArgumentException, which is handled by
                    // the fallback below.
                    Origine origine = Origine.valueOf(GetterUtil.getString(jsonObject, ORIGINE));
                    // REMISE_COTATION matches no case, so such an entry is read without error but
                    // never added to the list.
                    switch (origine) {
                        case REMISE_FIDELITE:
                            remises.add(new RemiseFidelite(jsonObject, version));
                            break;
                        case REMISE_TARIF:
                            remises.add(new RemiseTarif(jsonObject, version));
                            break;
                        case CODE_REMISE:
                            remises.add(new RemiseManuelle(jsonObject, version));
                            break;
                        case REMISE_AM:
                            remises.add(new RemiseAM(jsonObject, version));
                            break;
                        case REMISE_PROMO:
                            remises.add(new RemisePromo(jsonObject, version));
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // The same catch also receives IllegalArgumentException thrown inside a
                    // subclass constructor, for example from an unknown mode_de_calcul. The retry
                    // as RemiseManuelle would then throw again and the entry is dropped. An empty
                    // object is never retried.
                    if (jsonObject.length() > 0) {
                        // Origine inconnue : la remise est reprise comme remise manuelle
                        try {
                            remises.add(new RemiseManuelle(jsonObject, version));
                        } catch (IllegalArgumentException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from getJSONObject ends the loop. Entries already read are kept and
            // returned.
            e.printStackTrace();
        }

        return remises;
    }

    /**
     * getLib runs here, so for a RemiseManuelle, printing can trigger a database lookup.
     */
    @Override
    public String toString() {
        return "" +
                "Remise " + type.toString() + " // " +
                "Lib " + getLib(CommonsCore.getContext()) + " // " +
                "Valeur " + getValue() + " // " +
                "Montant Applique " + getMontantApplique() + " // " +
                "Montant " + getMontantTTC() + " // " +
                "Priorite " + getPriorite() + " // "

                ;
    }

    /*
    STATICS CLASSES
     */

    public static class RemiseAM extends Remise {
        /**
         * JSON keys specific to RemiseAM. LIBELLE holds the stored label alongside the shared
         * LIB_REMISE.
         */
        static final String ID_AM_EFFET = "id_am_effet";
        static final String ID_AM = "id_am";
        public static final String LIBELLE = "ligne_add_lib";
        private long idAM;
        private long idAmEffet;
        private String refInterne;
        private String libelle;
        private int amPriorite;
        private static final String REF_INTERNE = "ref_interne";
        private static final String AM_PRIORITE = "am_priorite";

        /**
         * Defaults to CASCADE, a ceiling of 100 and a quantity of one.
         */
        public RemiseAM(Type type, BigDecimal value, long idAM, long idAmEffet, String refInterne, String libelle, String code, int amPriorite) {
            this(type, value, idAM, idAmEffet, refInterne, libelle, code, RegleApplication.CASCADE, BigDecimal.valueOf(100), BigDecimal.ONE, amPriorite);
        }

        public RemiseAM(Type type, BigDecimal value, long idAM, long idAmEffet, String refInterne, String libelle, String code, RegleApplication regleApplication, BigDecimal maxValue, int amPriorite) {
            this(type, value, idAM, idAmEffet, refInterne, libelle, code, regleApplication, maxValue, BigDecimal.ONE, amPriorite);
        }

        /**
         * qte is assigned after super, which leaves qte unset.
         */
        public RemiseAM(Type type, BigDecimal value, long idAM, long idAmEffet, String refInterne, String libelle, String code, RegleApplication regleApplication, BigDecimal maxValue, BigDecimal qte, int amPriorite) {
            super(Origine.REMISE_AM, code, type, regleApplication, maxValue, value);
            this.idAM = idAM;
            this.idAmEffet = idAmEffet;
            this.refInterne = refInterne;
            this.libelle = libelle;
            this.qte = qte;
            this.amPriorite = amPriorite;
        }

        /**
         * initDatasForVersion2 is called again whatever the version, so the AM fields are read for
         * every version. For versions 2 and 3 they are read twice with the same result.
         */
        public RemiseAM(JSONObject jsonObject, int version) {
            super(Origine.REMISE_AM, jsonObject, version);
            initDatasForVersion2(jsonObject);
        }

        /**
         * Two RemiseAM match only with the same idAM, then the base checks on type and origine
         * apply.
         */
        @Override
        public boolean isSameAs(Remise remise) {
            if (remise instanceof RemiseAM) {
                if (((RemiseAM) remise).idAM == idAM) {
                    return super.isSameAs(remise);
                }
            }
            return false;
        }

        /**
         * The label is taken from LIB_REMISE when present, else from LIBELLE. The base toJson
         * always writes LIB_REMISE from getLib, so JSON produced here is read back through that
         * key. A blank label thus returns as the resource text.
         */
        protected void initDatasForVersion2(JSONObject jsonObject) {
            super.initDatasForVersion2(jsonObject);
            this.idAM = GetterUtil.getLong(jsonObject, ID_AM);
            this.idAmEffet = GetterUtil.getLong(jsonObject, ID_AM_EFFET);
            this.refInterne = GetterUtil.getString(jsonObject, REF_INTERNE);
            this.amPriorite = GetterUtil.getInt(jsonObject, AM_PRIORITE, 0);
            if (jsonObject.has(LIB_REMISE)) {
                this.libelle = GetterUtil.getString(jsonObject, LIB_REMISE);
            } else {
                this.libelle = GetterUtil.getString(jsonObject, LIBELLE);
            }
        }

        /**
         * When the base comparison ties and both are RemiseAM, refInterne decides. It is compared
         * as integers when both parse, otherwise as strings.
         */
        public int compare(Remise remise) {
            int ret = super.compare(remise);
            if (ret == 0 && remise instanceof RemiseAM) {
                try {
                    // Numeric comparison orders "9" before "10", which string comparison would
                    // reverse.
                    return Integer.compare(Integer.parseInt(this.getRefInterne()), Integer.parseInt(((RemiseAM) remise).getRefInterne()));
                } catch (Exception e) {
                    // This branch runs when either value does not parse. For example, "A" against
                    // "10" compares as strings and sorts "A" after. StringUtils.compare puts null
                    // before any non-null string.
                    return StringUtils.compare(this.getRefInterne(), ((RemiseAM) remise).getRefInterne());
                }
            }
            return ret;
        }

        public long getIdAmEffet() {
            return idAmEffet;
        }

        public long getIdAm() {
            return idAM;
        }

        /**
         * Returns amPriorite, not the base priorite, so setPriorite does not change how a RemiseAM
         * sorts. The base toJson still writes the priorite field under PRIORITE, and amPriorite
         * goes under AM_PRIORITE.
         */
        public int getPriorite() {
            return amPriorite;
        }

        public String getRefInterne() {
            return refInterne;
        }

        /**
         * Unlike the other copies, this one carries qte and amPriorite, so its sort order matches
         * the original.
         */
        @Override
        public Remise generateCopie() {
            return new RemiseAM(type, value, idAM, idAmEffet, refInterne, libelle, codeRemise, regleApplication, plafond, qte, amPriorite);
        }

        /**
         * Falls back to the generic "remise" resource when the stored label is blank.
         */
        @Override
        public String getLib(Context context) {
            return StringUtils.isBlank(libelle) ? CommonsCore.getResourceString(context, R.string.remise) : libelle;
        }

        public String getCode() {
            return codeRemise;
        }

        /**
         * Overwrites REGLE_APPLICATION with the enum name as a string and writes PLAFOND again
         * with the same value.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = super.toJson();
            try {
                jsonObject.put(ID_AM, idAM);
                jsonObject.put(ID_AM_EFFET, idAmEffet);
                jsonObject.put(REF_INTERNE, refInterne);
                jsonObject.put(LIBELLE, libelle);
                // A null rule is written as CASCADE, which the JSON constructor then reads back as
                // CASCADE.
                if (regleApplication != null) {
                    jsonObject.put(REGLE_APPLICATION, regleApplication.toString());
                } else {
                    jsonObject.put(REGLE_APPLICATION, RegleApplication.CASCADE.toString());
                }
                jsonObject.put(PLAFOND, plafond);
                jsonObject.put(AM_PRIORITE, amPriorite);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public int getApplicationOrder() {
            return 2;
        }
    }

    /**
     * The discount is tied to a code-remise record through idCodeRemise. That identifier drives
     * both matching and labelling.
     */
    public static class RemiseManuelle extends Remise {

        static final String VENTE_CODE_REMISE = "id_code_remise";
        private long idCodeRemise;

        public RemiseManuelle(Type type, BigDecimal value, RegleApplication regleApplication, BigDecimal maxValue, long idCodeRemise, String code) {
            super(Origine.CODE_REMISE, code, type, regleApplication, maxValue, value);
            this.idCodeRemise = idCodeRemise;
        }

        /**
         * A taux rule becomes TAUX and any other rule becomes MONTANT. The identifier is the
         * record's key value.
         */
        public RemiseManuelle(VenteCodeRemise venteCodeRemise, BigDecimal value) {
            super(Origine.CODE_REMISE,
                    venteCodeRemise.getDataAsString("code_remise"),
                    venteCodeRemise.getRegle() == fr.zalritia.core.model.remise.VenteCodeRemise.Regle.taux ? Type.TAUX : Type.MONTANT,
                    venteCodeRemise.getRegleApplication(),
                    venteCodeRemise.getPlafond(),
                    value);
            this.idCodeRemise = venteCodeRemise.getKeyValue();
        }

        /**
         * Reads idCodeRemise again for every version, not just versions 2 and 3.
         */
        public RemiseManuelle(JSONObject jsonObject, int version) {
            super(Origine.CODE_REMISE, jsonObject, version);
            initDatasForVersion2(jsonObject);
        }

        /**
         * Two RemiseManuelle match only when idCodeRemise is equal, then the base checks apply.
         */
        @Override
        public boolean isSameAs(Remise remise) {
            if (remise instanceof RemiseManuelle) {
                if (((RemiseManuelle) remise).idCodeRemise == idCodeRemise) {
                    return super.isSameAs(remise);
                }
            }
            return false;
        }

        /**
         * Queries the database by id only when the id is positive. Zero or a negative id gives
         * null without a query.
         */
        public VenteCodeRemise getVenteCodeRemise() {
            if (idCodeRemise > 0) {
                return UIFront.getById(new LMBSimpleSelectById<>(VenteCodeRemise.class, idCodeRemise));
            }
            return null;
        }

        protected void initDatasForVersion2(JSONObject jsonObject) {
            super.initDatasForVersion2(jsonObject);
            this.idCodeRemise = GetterUtil.getLong(jsonObject, VENTE_CODE_REMISE);
        }

        /**
         * Carries type, value, rule, ceiling, id and code. Priority restarts at 99999 from the
         * public constructor.
         */
        @Override
        public Remise generateCopie() {
            return new RemiseManuelle(getType(), getValue(), regleApplication, plafond, idCodeRemise, codeRemise);
        }

        /**
         * Each call looks up the record again. Without one, the generic "remise" label is used.
         */
        public String getLib(Context context) {
            VenteCodeRemise code = getVenteCodeRemise();
            if (code != null) {
                return code.getDataAsString("lib");
            } else {
                return CommonsCore.getResourceString(context, R.string.remise);
            }
        }

        /**
         * Adds the code-remise id on top of the base keys.
         */
        @Override
        public JSONObject toJson() {
            JSONObject jsonObject = super.toJson();
            try {
                jsonObject.put(VENTE_CODE_REMISE, idCodeRemise);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * The tariff id and label are read only through the base constructor's version check. Entries
     * of other versions therefore keep idTarif 0 and a null label.
     */
    public static class RemisePromo extends Remise {
        private static final String ID_TARIF = "id_tarif";
        /**
         * Same string as the base LIB_REMISE. toJson here overwrites the label the base wrote from
         * getLib.
         */
        private static final String LIB_REMISE = "lib_remise";
        private long idTarif;
        private String libRemise;


        public RemisePromo(Type type, BigDecimal value, RegleApplication regleApplication, BigDecimal maxValue, long idTarif, String codeRemise, String libRemise) {
            super(Origine.REMISE_PROMO, codeRemise, type, regleApplication, maxValue, value);
            this.idTarif = idTarif;
            this.libRemise = libRemise;
        }

        /**
         * No second read is done here. The fields have no initializers, so values set during the
         * super constructor for versions 2 and 3 survive.
         */
        public RemisePromo(JSONObject jsonObject, int version) {
            super(Origine.REMISE_PROMO, jsonObject, version);
        }

        @Override
        public Remise generateCopie() {
            return new RemisePromo(type, value, regleApplication, plafond, idTarif, codeRemise, libRemise);
        }

        @Override
        public boolean isSameAs(Remise remise) {
            if (remise instanceof RemisePromo) {
                if (((RemisePromo) remise).idTarif == idTarif) {
                    return super.isSameAs(remise);
                }
            }
            return false;
        }

        /**
         * Order 0 makes promotions sort ahead of every other discount in compare.
         */
        @Override
        public int getApplicationOrder() {
            return 0;
        }

        @Override
        public String getLib(Context context) {
            return StringUtils.isBlank(libRemise) ? CommonsCore.getResourceString(context, R.string.remise) : libRemise;
        }

        /**
         * A null libRemise makes put remove lib_remise, as org.json does for null values. The key
         * is then missing from the output even though the base wrote it.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = super.toJson();
            try {
                jsonObject.put(ID_TARIF, idTarif);
                jsonObject.put(LIB_REMISE, libRemise);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        protected void initDatasForVersion2(JSONObject jsonObject) {
            super.initDatasForVersion2(jsonObject);
            this.idTarif = GetterUtil.getLong(jsonObject, ID_TARIF);
            this.libRemise = GetterUtil.getString(jsonObject, LIB_REMISE);
        }
    }

    public static class RemiseTarif extends Remise {
        private static final String ID_TARIF = "id_tarif";
        private static final String LIB_REMISE = "lib_remise";
        private long idTarif;
        private String libRemise;


        public RemiseTarif(Type type, BigDecimal value, RegleApplication regleApplication, BigDecimal maxValue, long idTarif, String codeRemise, String libRemise) {
            super(Origine.REMISE_TARIF, codeRemise, type, regleApplication, maxValue, value);
            this.idTarif = idTarif;
            this.libRemise = libRemise;
        }

        /**
         * As with RemisePromo, idTarif and libRemise are filled only for versions 2 and 3, through
         * the base constructor.
         */
        public RemiseTarif(JSONObject jsonObject, int version) {
            super(Origine.REMISE_TARIF, jsonObject, version);
        }

        @Override
        public Remise generateCopie() {
            return new RemiseTarif(type, value, regleApplication, plafond, idTarif, codeRemise, libRemise);
        }

        @Override
        public boolean isSameAs(Remise remise) {
            if (remise instanceof RemiseTarif) {
                // Two RemiseTarif match only with the same idTarif, then the base checks apply.
                if (((RemiseTarif) remise).idTarif == idTarif) {
                    return super.isSameAs(remise);
                }
            }
            return false;
        }

        /**
         * Falls back to the generic "remise" resource when the stored label is blank.
         */
        public String getLib(Context context) {
            return StringUtils.isBlank(libRemise) ? CommonsCore.getResourceString(context, R.string.remise) : libRemise;
        }

        /**
         * Overwrites the base lib_remise with libRemise. A null value removes the key.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = super.toJson();
            try {
                jsonObject.put(ID_TARIF, idTarif);
                jsonObject.put(LIB_REMISE, libRemise);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        protected void initDatasForVersion2(JSONObject jsonObject) {
            super.initDatasForVersion2(jsonObject);
            this.idTarif = GetterUtil.getLong(jsonObject, ID_TARIF);
            this.libRemise = GetterUtil.getString(jsonObject, LIB_REMISE);
        }
    }

    //Remise basée sur un zalritiaBusiness.consoAdvantage
    public static class RemiseFidelite extends Remise {
        /**
         * JSON keys for the list of consumed advantages and the points they move.
         */
        private static final String ADAVANTAGES = "advantages";
        private static final String QTE_MOVE = "qte_move";
        /**
         * This initializer runs after the super constructor, so any list read during it is
         * replaced by an empty one.
         */
        private List<ConsoAdvantage> advantages = new ArrayList<>();
        /**
         * Has no initializer, so a value read during the super constructor survives. It stays null
         * when built through the four-argument constructor.
         */
        private BigDecimal usedPoints;


        public RemiseFidelite(Type type, BigDecimal value, RegleApplication regleApplication, BigDecimal maxValue) {
            super(Origine.REMISE_FIDELITE, "", type, regleApplication, maxValue, value);
        }

        /**
         * Type and value come from the advantage, which also seeds the list and the used points.
         */
        public RemiseFidelite(ConsoAdvantage consoAdvantage, RegleApplication regleApplication, BigDecimal maxValue) {
            super(Origine.REMISE_FIDELITE, "", consoAdvantage.getRemiseCalcul(), regleApplication, maxValue, consoAdvantage.getAdvantageValue());
            // Looks up the program with actif = 1. Its key becomes codeRemise, and when none is
            // found codeRemise stays "".
            LMBFideliteProgramme prog = UIFront.get(new LMBSimpleSelect<>(LMBFideliteProgramme.class, "actif = " + 1), false);
            if (prog != null) {
                codeRemise = String.valueOf(prog.getKeyValue());
            }
            advantages = new ArrayList<>();
            advantages.add(consoAdvantage);
            usedPoints = consoAdvantage.getQteMove();
        }

        public RemiseFidelite(JSONObject jsonObject, int version) {
            super(Origine.REMISE_FIDELITE, jsonObject, version);
            // Read again here: the advantages read from the super constructor were reset by the
            // field initializer, which runs after it.
            initDatasForVersion2(jsonObject);
        }

        /**
         * Accumulates into the existing value and points. For example, a value of 5 with an
         * advantage worth 3 becomes 8, and 100 points plus a move of 40 become 140.
         */
        public void addConsoAdvantage(ConsoAdvantage consoAdvantage) {
            this.value = this.value.add(consoAdvantage.getAdvantageValue());
            this.advantages.add(consoAdvantage);
            usedPoints = usedPoints.add(consoAdvantage.getQteMove());
        }

        public BigDecimal getUsedPoints() {
            return usedPoints;
        }

        public List<ConsoAdvantage> getAdvantages() {
            return advantages;
        }

        /**
         * No identifier is compared, so any two RemiseFidelite with the same type match.
         */
        @Override
        public boolean isSameAs(Remise remise) {
            if (remise instanceof RemiseFidelite) {
                return super.isSameAs(remise);
            }
            return false;
        }

        /**
         * Built through the four-argument constructor, so the copy starts with an empty advantages
         * list and no used points.
         */
        @Override
        public Remise generateCopie() {
            return new RemiseFidelite(getType(), getValue(), getRegleApplication(), getPlafond());
        }

        public String getLib(Context context) {
            return CommonsCore.getResourceString(context, R.string.encaissement_remise_fidelite);
        }

        /**
         * Each advantage is serialized with its own toJSON into an array, written together with
         * the used points.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = super.toJson();
            try {
                JSONArray advantagesJsons = new JSONArray();
                for (ConsoAdvantage consoAdvantage : advantages) {
                    advantagesJsons.put(consoAdvantage.toJSON());
                }

                jsonObject.put(ADAVANTAGES, advantagesJsons);
                jsonObject.put(QTE_MOVE, usedPoints);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Rebuilds the list from scratch so that repeated calls do not add the same advantages
         * twice.
         */
        protected void initDatasForVersion2(JSONObject jsonObject) {
            super.initDatasForVersion2(jsonObject);
            JSONArray ja = GetterUtil.getJsonArray(jsonObject, ADAVANTAGES);
            this.advantages = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    // An entry that fails to parse is skipped and the others are still read.
                    this.advantages.add(ConsoAdvantage.fromJson(ja.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.usedPoints = GetterUtil.getBigDecimal(jsonObject, QTE_MOVE);
        }

    }

    /**
     * The JSON constructor uppercases the stored name before valueOf, so lowercase names are
     * accepted.
     */
    public enum RegleApplication {
        CASCADE,
        CUMUL,
        MEILLEUR;
    }

    /**
     * fromStr picks the subclass from these names. An unknown name falls back to RemiseManuelle,
     * and REMISE_COTATION has no case there.
     */
    public enum Origine {
        CODE_REMISE,
        REMISE_COTATION,
        REMISE_AM,
        REMISE_TARIF,
        REMISE_PROMO,
        REMISE_FIDELITE,
        ;

    }
}
