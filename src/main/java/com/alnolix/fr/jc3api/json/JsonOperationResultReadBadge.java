/*
 * Result of a read-badge operation that adds ISO1 and ISO2 strings, the detected badge type and
 * the badge data to the inherited status fields. Each field is serialized under its capitalized
 * JSON name. All four added setters store their argument unchanged. getInstance builds a fresh
 * object and fills every field, starting with status and info.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultReadBadge extends JsonOperationResult {

    /**
     * ISO1.
     */
    @SerializedName("ISO1")
    private String iso1;

    /**
     * ISO2.
     */
    @SerializedName("ISO2")
    private String iso2;

    /**
     * TypeBadge.
     */
    @SerializedName("TypeBadge")
    private JsonEnums.ReadBadgeTypeBadges typeBadge;

    /**
     * DataBadge.
     */
    @SerializedName("DataBadge")
    private String dataBadge;

    /**
     * @return ISO1.
     */
    public String getIso1() {
        return iso1;
    }

    /**
     * @param iso1 ...
     */
    public void setIso1(String iso1) {
        this.iso1 = iso1;
    }

    /**
     * @return ISO2.
     */
    public String getIso2() {
        return iso2;
    }

    /**
     * @param iso2 ...
     */
    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    /**
     * @return TypeBadge.
     */
    public JsonEnums.ReadBadgeTypeBadges getTypeBadge() {
        return typeBadge;
    }

    /**
     * @param typeBadge ...
     */
    public void setTypeBadge(JsonEnums.ReadBadgeTypeBadges typeBadge) {
        // Any ReadBadgeTypeBadges value, or null, is accepted here; the four-kind restriction in
        // JsonCommandReadBadge covers only the requested badge kinds, not the reported one.
        this.typeBadge = typeBadge;
    }

    /**
     * @return DataBadge.
     */
    public String getDataBadge() {
        return dataBadge;
    }

    /**
     * @param dataBadge ...
     */
    public void setDataBadge(String dataBadge) {
        this.dataBadge = dataBadge;
    }

    /**
     * Instantiates a JsonOperationResultReadBadge object.
     */
    public static JsonOperationResultReadBadge getInstance(JsonEnums.OperationStatuses status,
                                                           String statusInfo,
                                                           String iso1,
                                                           String iso2,
                                                           JsonEnums.ReadBadgeTypeBadges typeBadge,
                                                           String dataBadge) {
        // Each call returns a new object. The parameters map one to one onto the setters, in the
        // order the fields are declared, after status and info.
        JsonOperationResultReadBadge operationResult = new JsonOperationResultReadBadge();

        operationResult.setStatus(status);
        operationResult.setStatusInfo(statusInfo);
        operationResult.setIso1(iso1);
        operationResult.setIso2(iso2);
        operationResult.setTypeBadge(typeBadge);
        operationResult.setDataBadge(dataBadge);

        return operationResult;
    }
}
